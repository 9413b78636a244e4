/*
 * Shows a garment contract product for a customer and records the rent changes the user checks on
 * it. On each resume, refreshData reloads the change rows and rebuilds one rent line per row. A
 * customer product id of -1 means a new customer product, which gets all contract changes; an
 * existing one gets only its remaining changes. Check states come in through setChangesValue into
 * changesList. createBillingTransaction then, inside one database transaction, creates or updates
 * the customer product with the replacement price and writes one billing transaction per checked
 * entry.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdChngDTO;
import abs.ra.dao.RSContractProdChngDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.UIContractFactory;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

public class BM1GarmentsActivity extends BMGeneralActivity {
	private LinearLayout		layoutBillingMethod;
	private TextView			txtSeasonalItem;
	private LinearLayout		layoutFinishing;
	private LinearLayout		layoutChanges;
	private LinearLayout		layoutChangesRent;
	private LinearLayout		layoutReplacement;
	private AccessRestrictedEditText			editReplacementAmount;
	private TextView	txtProductDesc;
	private TextView	txtSurcharge;
	private TextView	txtBillingMethod;
	private TextView 	txtFinishingMethod;
	private TextView	txtOriginalReplacement;

	/**
	 * Checked change rows keyed by their getChanges() value, so two rows with the same value share
	 * one slot and the later put wins; key -1 marks a row that only alters the customer product's
	 * rent price, handled separately in createBillingTransaction.
	 */
	private SparseArray<RSContractProdChngDTO> changesList = new SparseArray<RSContractProdChngDTO>();
	/**
	 * Rows shown as rent lines; null until the first refreshData, which replaces the list on every
	 * resume.
	 */
	private List<RSContractProdChngDTO> rsContractProdChngList;
	private CustomerDTO currentCustomer;

	@Override
	protected void onResume() {
		super.onResume();
		// Runs refreshData on every resume, so the rent lines are rebuilt and the replacement
		// amount is reset to the contract value each time the screen returns.
		refreshData();
	}
	
	@Override
	protected void initListeners() {
		editReplacementAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The struck-through original price shows only when the typed value differs from
				// the contract's: contract 25.00 and typed 30 shows it, typed 25 hides it; with no
				// contract price it shows for any value above zero, and INVISIBLE keeps its layout
				// space.
				double newVal = Utils.getDouble(editReplacementAmount.getText().toString());
				txtOriginalReplacement.setVisibility(((currentContractProd.getReplacementPrice() != null && newVal != currentContractProd.getReplacementPrice()) || (currentContractProd.getReplacementPrice() == null && newVal > 0))?View.VISIBLE:View.INVISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		initInsuranceListeners();
	}
	
	@Override
	protected void initViewAndData() {
		layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
		txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
		layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
		layoutChanges = (LinearLayout) findViewById(R.id.layoutChanges);
		layoutChangesRent = (LinearLayout) findViewById(R.id.layoutChangesRent);
		layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
		txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
		txtSurcharge = (TextView) findViewById(R.id.txtSurcharge);
		txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
		txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
		editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
		txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
		// Both records come from ids held in RouteAssistantApp; currentContractProd and
		// currentCustomer are read throughout refreshData and createBillingTransaction, so they
		// must be loaded before those run.
		currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
		currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
		// The delivery helper is built from the product's delivery screen id narrowed to int;
		// refreshData, showRequiredFields and areAllFieldsFilled all delegate to it.
		setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int)currentContractProd.getDeliveryScreenId()));

		initInsuranceFields();
		initAndPopulateGainReason();
		
	}

	private void refreshData(){
		showRequiredFields();
		// An id of -1 means no customer product exists yet, so every contract product change is
		// offered; otherwise the existing customer product is loaded and only its remaining
		// changes are listed, with non-contract products allowed according to the customer
		// setting.
		if(RouteAssistantApp.getCurrentCustomerProductId() == -1){
			rsContractProdChngList = DatabaseHelper.getInstance().getContractProdChngDBManager().getContractProductChanges();
		} else {
			customerProductDTO = DatabaseHelper.getInstance().getCustProdDBMgr().queryForId(RouteAssistantApp.getCurrentCustomerProductId());
			rsContractProdChngList = DatabaseHelper.getInstance().getContractProdChngDBManager().getRemainingContractProdChng(customerProductDTO, currentCustomer.isAllowNonContractProducts());
		}
		
		txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
		txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
		// A description of "-" means no finishing method, so the finishing row is not made visible
		// here.
		if(!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())){
			layoutFinishing.setVisibility(View.VISIBLE);
			txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
		}
		
		//get different garments changes 
		if(layoutChangesRent.getChildCount() > 0){
			// Old lines are cleared first because this runs on every resume and would otherwise
			// stack duplicate lines.
			layoutChangesRent.removeAllViews();
		}
		// With no change rows, one placeholder line is built with a null change and the last flag
		// true, so the section is never left empty.
		if(rsContractProdChngList.isEmpty()){
			View line = UIContractFactory.createNewRentLine(BM1GarmentsActivity.this, null, currentContractProd, true);
			layoutChangesRent.addView(line);
		}
		for(RSContractProdChngDTO contractProdChng : rsContractProdChngList){
			View line = UIContractFactory.createNewRentLine(BM1GarmentsActivity.this, contractProdChng, currentContractProd, false);
			layoutChangesRent.addView(line);
		}
		
		refreshInsuranceFieldsData();
		// Insurance fields are locked only for an existing customer product whose plpc id is set,
		// that is, not -1.
		if(RouteAssistantApp.getCurrentCustomerProductId() != -1 && customerProductDTO != null && customerProductDTO.getPlpcID() != -1){
			disableInsuranceFieldsData();
		}
		
		txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		// Setting the text fires the watcher from initListeners, which hides or shows the
		// struck-through label; a null contract price is shown as 0. Any amount typed before a
		// pause is overwritten here.
		editReplacementAmount.setText(Utils.formatDouble((currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
		txtOriginalReplacement.setText("$ " + Utils.formatDouble((currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
		// Whether the field accepts edits follows the contract's billing-editable flag; the same
		// field reports the last-minute decrease restrictions used by
		// areThereLastMinuteRestrictionsToApply.
		editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
		
		deliveryFullProcessing.refreshData();
	}

	private void disableInsuranceFieldsData() {
		editMMP.setEnabled(false);
		editGSP.setEnabled(false);
		editGMP.setEnabled(false);
		editGLP.setEnabled(false);
		editGRP.setEnabled(false);
		editImageCareIns.setEnabled(false);
	}

	private void showRequiredFields() {
		layoutBillingMethod.setVisibility(View.VISIBLE);
		txtSeasonalItem.setVisibility((currentContractProd.getSeasonTypeID() != null) ? View.VISIBLE:View.GONE);			
		layoutChanges.setVisibility(View.VISIBLE);
		layoutReplacement.setVisibility(View.VISIBLE);
		txtSurcharge.setVisibility((currentCustomer.isSizeBillingGroup() && currentContractProd.isSizeBillingGroup())?View.VISIBLE:View.GONE);
		
		showAndPopulateInsuranceFields();

		deliveryFullProcessing.showRequiredFields();
	}

	@Override
	protected void createBillingTransaction() {
		try {
			// All writes run in one ORMLite transaction, so an exception rolls back the customer
			// product, change and billing records together; the exception is then only logged and
			// not passed to the caller.
			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
					new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							// The customer product must exist before the loop, because the change
							// records and rent updates below reference customerProductDTO.
							if(RouteAssistantApp.getCurrentCustomerProductId() == -1){
								createCustomerProduct();
							} else {
								customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
								DatabaseHelper.getInstance().getCustProdDBMgr().update(customerProductDTO);
							}

							// One billing transaction is written per checked entry; with an empty
							// changesList only the customer product is saved.
							for(int i = 0; i < changesList.size(); i++) {
								int key = changesList.keyAt(i);
								TransactionDTO transacTion = createNewBillingTransaction();
								RSContractProdChngDTO contractProdChngDTO = changesList.get(key);
								// A real change value is stored as its own customer product change
								// record and copied to long4; the -1 entry instead writes the new
								// rent, or the old one when none was typed, onto the customer
								// product itself.
								if(contractProdChngDTO.getChanges() != -1){
									createCustomerProdChng(contractProdChngDTO);
									//save customer product change as long 4 value
									transacTion.setLong4((long) contractProdChngDTO.getChanges());
								}else{
									customerProductDTO.setRentPrice((contractProdChngDTO.getNewRentPrice() != null) ? contractProdChngDTO.getNewRentPrice() : contractProdChngDTO.getRentPrice());
									DatabaseHelper.getInstance().getCustProdDBMgr().update(customerProductDTO);
								}	
								// double1 and double2 hold the old and effective new rent, double3
								// and double4 the contract and customer replacement prices; for
								// example rent 10 with new rent 12 gives 10 and 12.
								transacTion.setDouble1(contractProdChngDTO.getRentPrice());
								transacTion.setDouble2((contractProdChngDTO.getNewRentPrice() != null) ? contractProdChngDTO.getNewRentPrice() : contractProdChngDTO.getRentPrice());
								transacTion.setDouble3(currentContractProd.getReplacementPrice());
								transacTion.setDouble4(customerProductDTO.getReplacementPrice());
								DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transacTion);
							}
							return null;
						}
					});
		} catch (Exception ex) {
			RaLog.e("", ex.getMessage(), ex);
		}
	}

	@Override
	protected void createCustomerProduct() {
		createCustomerProductObjectWithMinData();
		customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
		DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
	}
	
	// create a change record linked to the current customer product
	private void createCustomerProdChng(RSContractProdChngDTO contractProdChng) {
		CustomerProdChngDTO customerProdChngDTO = new CustomerProdChngDTO();
		customerProdChngDTO.setCustomerProduct(customerProductDTO);
		customerProdChngDTO.setChanges(contractProdChng.getChanges());
		// The new rent is stored only when it is set and differs from the old one: rent 10 with
		// new 12 stores 12, while new 10 or null stores 10.
		customerProdChngDTO.setRentPrice((contractProdChng.getNewRentPrice() != null && contractProdChng.getNewRentPrice().doubleValue() != contractProdChng.getRentPrice().doubleValue()
				) ? contractProdChng.getNewRentPrice() : 
					contractProdChng.getRentPrice());
		DatabaseHelper.getInstance().getCustomerProdChngDBManager().create(customerProdChngDTO);
	}
	
	@Override
	protected boolean areAllFieldsFilled(){
		// Delivery checks run first, then at least one checked change is required before the base
		// class checks; a null or empty changesList returns false.
		if(!deliveryFullProcessing.areAllFieldsFilled()){
			return false;
		}
		if(changesList != null && changesList.size() > 0){
			return super.areAllFieldsFilled();
		}
		return false;
	}
	
	public void setChangesValue(boolean isChecked , RSContractProdChngDTO contractProdChngDTO){
		// Unchecking removes by change value, which does nothing if the key is absent; checking
		// adds or replaces the entry for that value.
		if(!isChecked){
			changesList.remove(contractProdChngDTO.getChanges());
		}else{
			changesList.put(contractProdChngDTO.getChanges(), contractProdChngDTO);
		}
	}

	public List<RSContractProdChngDTO> getRsContractProdChngList() {
		return rsContractProdChngList;
	}

	@Override
	public boolean areThereLastMinuteRestrictionsToApply(){
		// Only the replacement field is consulted, as it is this screen's only restricted edit
		// field.
		return editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied();
	}
}
