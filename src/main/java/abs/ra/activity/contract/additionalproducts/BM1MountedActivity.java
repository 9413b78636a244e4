/*
 * Shows a mounted contract product with editable rent, billing quantity and replacement amounts
 * and a computed total, then creates the customer product and its billing transaction.
 * initViewAndData binds the views, puts DecimalDigitsInputFilter on the price fields using the
 * configured price decimals, and loads the contract product. Each resume runs refreshData, which
 * shows the sections, fills the fields and refreshes insurance and delivery data. The edit fields
 * are seeded from the contract only once, guarded by the inherited editValuesLoaded flag, so typed
 * values survive later resumes. Typing a rent recomputes the total, and createBillingTransaction
 * saves the customer product and one billing transaction in a single database transaction.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class BM1MountedActivity extends BMGeneralActivity {
	private LinearLayout	layoutBillingMethod;
	private TextView        txtSeasonalItem;
	private LinearLayout	layoutFinishing;
	private LinearLayout	layoutRental;
	private LinearLayout	layoutBillingQty;
	private LinearLayout	layoutTotalCost;
	private LinearLayout	layoutReplacement;

	private TextView		txtProductDesc;
	private TextView		txtBillingMethod;
	private AccessRestrictedEditText	editRentalAmount;
	private EditText		editTotalCostAmount;
	private TextView		txtFinishingMethod;
	private AccessRestrictedEditText	editReplacementAmount;
	private TextView		txtOriginalRental;
	private TextView		txtOriginalReplacement;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; the editValuesLoaded guard in updateFields keeps user-typed
		// amounts from being reset by these repeated calls.
		refreshData();
	}

	@Override
	protected void initViewAndData() {
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
		layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
		layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
		layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
		layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);

		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);

		editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
		editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		// editBillingQty is declared in the base class; getBillingQty, updateTotalCostAmount and
		// areAllFieldsFilled read its text.
		editBillingQty = (EditText) findViewById(R.id.editBillingQty);
		editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
		editTotalCostAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
		editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
		txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
		txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
		// The delivery helper is built from the product's delivery screen id narrowed to int;
		// refreshData, showRequiredFields and areAllFieldsFilled delegate to it.
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int)currentContractProd.getDeliveryScreenId()));

		initInsuranceFields();
		initAndPopulateGainReason();
		
	}

	private void refreshData() {
		showRequiredFields();
		updateFields();

		refreshInsuranceFieldsData();
		
		deliveryFullProcessing.refreshData();
	}

	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		txtSeasonalItem.setVisibility((currentContractProd.getSeasonTypeID() != null) ? View.VISIBLE:View.GONE);			
		layoutRental.setVisibility(View.VISIBLE);
		layoutBillingQty.setVisibility(View.VISIBLE);
		layoutTotalCost.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		
		showAndPopulateInsuranceFields();

		deliveryFullProcessing.showRequiredFields();
	}

	private void updateFields() {
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
		// A description of "-" means no finishing method, so the finishing row is not made visible
		// here.
		if(!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())){
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}

		txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// Seeds the edit fields only on the first refresh. Quantity starts at "0", so
		// areAllFieldsFilled fails until the user enters one while the field is enabled. Setting
		// the rent text fires its watcher, which recomputes the total.
		if (!editValuesLoaded) {
			editRentalAmount.setText((currentContractProd.getRentPrice() != null) ? Utils.formatDouble(currentContractProd.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
			editBillingQty.setText("0");
			editReplacementAmount.setText((currentContractProd.getReplacementPrice() != null) ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
			editValuesLoaded = true;
		}
		// The struck-through labels are refreshed each time from the contract, with a missing
		// price shown as 0.
		txtOriginalRental.setText("$ " + Utils.formatDouble((currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalReplacement.setText("$ " + Utils.formatDouble((currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
		editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
		editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
	}

	@Override
	protected void initListeners() {
		// Base listeners are installed first; this class adds the rent and replacement watchers on
		// top of them.
		super.initListeners();
		editRentalAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each rent edit recomputes the total and the visibility of the struck-through
				// original rent.
				updateTotalCostAmount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		editReplacementAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double newVal = Utils.getDouble(editReplacementAmount.getText().toString());
				// The original replacement label shows when the typed value differs from the
				// contract price, e.g. contract 40 and typed 35; with no contract price it shows
				// only above zero.
				txtOriginalReplacement.setVisibility(((currentContractProd.getReplacementPrice() != null && newVal != currentContractProd.getReplacementPrice()) || (currentContractProd.getReplacementPrice() == null && newVal > 0))?View.VISIBLE:View.INVISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		initInsuranceListeners();
	}

	/**
	 * A non-numeric quantity counts as 0, so rent 2.50 with quantity 4 gives 10.00 at two price
	 * decimals, while a blank quantity gives 0.00. The original rent label shows when the typed
	 * rent differs from the contract's, or exceeds zero when the contract has none.
	 */
	@Override
	protected void updateTotalCostAmount(){
		double rentPrice = Utils.getDouble(editRentalAmount.getText().toString());
		int qty = Utils.isNumber(editBillingQty.getText().toString())?Integer.parseInt(editBillingQty.getText().toString()):0;
		editTotalCostAmount.setText(Utils.formatDouble(qty * rentPrice, RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalRental.setVisibility(((currentContractProd.getRentPrice() != null && rentPrice != currentContractProd.getRentPrice()) || (currentContractProd.getRentPrice() == null && rentPrice > 0))?View.VISIBLE:View.INVISIBLE);
	}
	
	@Override
	protected void createCustomerProduct() {
		createCustomerProductObjectWithMinData();
		// getCorrectPrice combines the contract and typed values for both rent and replacement
		// before the new customer product is inserted.
		customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
		customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}
	
	@Override
	protected void createBillingTransaction() {
		try {
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							// Always inserts a new customer product first, so customerProductDTO
							// holds the saved prices read below; any exception rolls back both
							// inserts and is only logged.
							createCustomerProduct();

							TransactionDTO transacTion = createNewBillingTransaction();
							// The contract prices go in double1 and double3, and the saved
							// customer prices in double2 and double4.
							transacTion.setDouble1(currentContractProd.getRentPrice());
							transacTion.setDouble2(customerProductDTO.getRentPrice());
							transacTion.setDouble3(currentContractProd.getReplacementPrice());
							transacTion.setDouble4(customerProductDTO.getReplacementPrice());
							DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transacTion);
							return null;
						}
					});
		} catch (Exception ex) {
			RaLog.e("", ex.getMessage(), ex);
		}
	}
	
	public long getBillingQty(){
		// Non-numeric text yields 0 instead of a parse exception.
		return (Utils.isNumber(editBillingQty.getText().toString())) ? Long.parseLong(editBillingQty.getText().toString()) : 0;
	}
	
	@Override
	protected boolean areAllFieldsFilled(){
		// A blank or literal "0" quantity blocks completion only while the field is enabled; after
		// that, delivery and base class checks must still pass.
		if(editBillingQty.isEnabled() && ("0".equals(editBillingQty.getText().toString()) || "".equals(editBillingQty.getText().toString()))){
			return false;
		}
		
		if(!deliveryFullProcessing.areAllFieldsFilled()){
			return false;
		}
		
		return super.areAllFieldsFilled();
	}
	
	@Override
	public boolean areThereLastMinuteRestrictionsToApply(){
		// A restriction on either field is enough; the rent field is checked first.
		if(editRentalAmount.areLastMinuteDecreaseRestrictionsApplied()){
			return true;
		}
		return editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied();
	}
}
