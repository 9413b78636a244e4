/*
 * Shows and edits the billing terms of the current contract product, loaded by its id from the
 * database, and saves them as a customer product plus a billing transaction. initViewAndData binds
 * the views, loads currentContractProd and builds a DeliveryFullProcessing helper. Each onResume
 * runs refreshData, which sets row visibility, fills the labels and seeds the edit boxes once,
 * then refreshes the insurance fields and the delivery helper. Text watchers keep the
 * struck-through original values and the total cost in step with the edits.
 * createBillingTransaction writes both records in a single ORMLite database transaction.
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

/**
 * Fields used here but not declared here, such as editCirculatingInv, editBillingQty,
 * currentContractProd, editValuesLoaded and customerProductDTO, belong to BMGeneralActivity.
 */
public class BM1DeliveredNoFrequencyActivity extends BMGeneralActivity{

    /**
     * These three boxes hold the edited SRC, rent and replacement values; their editability comes
     * from contract flags, and areThereLastMinuteRestrictionsToApply queries all three.
     */
    private AccessRestrictedEditText editSrc;
    private AccessRestrictedEditText editRentalAmount;
    private AccessRestrictedEditText editReplacementAmount;

    private EditText editTotalCostAmount;
    private TextView txtProductDesc;
    private TextView txtFinishingMethod;
    /**
     * The original-value labels get a strike-through in updateFields, and the watchers make them
     * visible only while the edited value differs from the contract value.
     */
    private TextView txtOriginalRental;
    private TextView txtOriginalSrc;
    private TextView txtOriginalReplacement;
    private TextView txtSeasonalItem;
    private TextView txtBillingMethod;

    private LinearLayout layoutBillingMethod;
    private LinearLayout layoutFinishing; 
    private LinearLayout layoutRental;
    private LinearLayout layoutCirculatingInv;
    private LinearLayout layoutBillingQty;
    private LinearLayout layoutTotalCost;
    private LinearLayout layoutReplacement;
    private LinearLayout layoutSrc;

    /**
     * Refreshing on every resume redraws the screen from currentContractProd; the edit boxes keep
     * what the user typed because of the editValuesLoaded guard in updateFields.
     */
    protected void onResume() {
        super.onResume();
        refreshData();
    };

    @Override
	public void initViewAndData(){
    	layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
    	txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
    	layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
    	layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
    	layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
    	layoutBillingQty = (LinearLayout) findViewById(R.id.layoutBillingQty);
    	layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
    	layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
    	layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);

    	txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
    	txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
    	txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
        editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
        // Rent and replacement accept as many decimals as the app's price setting allows, while
        // SRC below is fixed at 2, matching the two-decimal formatting used for SRC in
        // updateFields.
        editRentalAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()) });
        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
    	editBillingQty = (EditText) findViewById(R.id.editBillingQty);
        editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals()) });
        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
        txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);
        editSrc = (AccessRestrictedEditText) findViewById(R.id.editSrc);
        editSrc.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(7, 2) });

    	// The contract product is loaded once here, and every later method reads this same object.
    	currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());

        // The delivery screen id is narrowed to int; refreshData, showRequiredFields and
        // areAllFieldsFilled all delegate part of their work to this helper.
        deliveryFullProcessing = new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId());
        initInsuranceFields();
        initAndPopulateGainReason();
    }

    /**
     * showRequiredFields must run before updateFields: it makes layoutSrc visible, and
     * updateFields then hides it again when SRC is not above zero.
     */
    private void refreshData(){
    	showRequiredFields();
    	updateFields();
        refreshInsuranceFieldsData();
        deliveryFullProcessing.refreshData();
    }

    private void showRequiredFields(){
    	layoutBillingMethod.setVisibility(View.VISIBLE);
    	// The seasonal label appears only when the contract product has a season type id.
    	txtSeasonalItem.setVisibility(currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
    	layoutRental.setVisibility(View.VISIBLE);
    	layoutCirculatingInv.setVisibility(View.VISIBLE);
    	layoutBillingQty.setVisibility(View.VISIBLE);
    	layoutTotalCost.setVisibility(View.VISIBLE);
    	layoutReplacement.setVisibility(View.VISIBLE);
    	layoutSrc.setVisibility(View.VISIBLE);
        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    private void updateFields(){
    	txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
    	txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));
    	// The finishing row is made visible only when the description is not "-"; nothing here
    	// hides it, so otherwise it keeps its layout default.
    	if(!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())){
    		layoutFinishing.setVisibility(View.VISIBLE);
    		txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
    	}
    	// OR-ing in the flag adds the strike-through while keeping the paint flags already set.
    	txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    	// A null rent price is shown as zero, so the label always shows a number.
    	txtOriginalRental.setText("$ " + Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));

    	txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    	txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        // The edit boxes are seeded from the contract only on the first refresh; editValuesLoaded
        // is set only after SRC is seeded, so later resumes keep the user's edits.
        if (!editValuesLoaded) {
            editReplacementAmount.setText(currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
            editRentalAmount.setText(currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        }
        // Rent and replacement follow the contract's billing-editable flag, and SRC follows the
        // logistics-editable flag.
        editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());

        txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSrc.setText(Utils.formatDouble(currentContractProd.getSrc(), 2) + "%");
    	layoutSrc.setVisibility(currentContractProd.getSrc() > 0 ? View.VISIBLE : View.GONE);
    	if (!editValuesLoaded) {
    		editSrc.setText(Utils.formatDouble(currentContractProd.getSrc(), 2));
    		editValuesLoaded = true;
    	}
    	editSrc.setContractAndHeaderSettings(currentContractProd.getContractDTO().isLogisticsEditable());
    }

    @Override
    public void initListeners(){
        super.initListeners();
    	// Any change to the rent recomputes the total cost and the visibility of the original rent
    	// label.
    	editRentalAmount.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	updateTotalCostAmount();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

    	editReplacementAmount.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	double replacementEditedAmount = Utils.getDouble(editReplacementAmount.getText().toString());
            	// The original replacement shows when the contract price is set and differs, or
            	// when it is null and the edit is above zero; for example, a contract price of
            	// 25.0 with "25" typed leaves it invisible, while "30" shows it. INVISIBLE keeps
            	// the label's space in the layout.
            	txtOriginalReplacement.setVisibility(((currentContractProd.getReplacementPrice() != null && replacementEditedAmount != currentContractProd.getReplacementPrice()) || (currentContractProd.getReplacementPrice() == null && (replacementEditedAmount > 0))) ? View.VISIBLE : View.INVISIBLE);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

    	editCirculatingInv.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Every keystroke in circulating inventory causes the options menu to be rebuilt.
            	invalidateOptionsMenu();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });

    	editSrc.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// The values are compared by exact double equality, so with SRC 5.0 typing "5" or
            	// "5.00" hides the original label, while "5.1" shows it.
            	txtOriginalSrc.setVisibility(currentContractProd.getSrc() != Utils.getDouble(editSrc.getText().toString()) ? View.VISIBLE : View.INVISIBLE);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void afterTextChanged(Editable s) {}
        });
        initInsuranceListeners();
    }

    @Override
    protected void updateTotalCostAmount() {
    	double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
    	int qty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt((editBillingQty.getText().toString())) : 0;
    	editTotalCostAmount.setText(Utils.formatDouble((qty * rentalAmount), RouteAssistantApp.getNoOfPriceDecimals()));
    	// Worked through, this is the same rule as the replacement watcher: the label is hidden
    	// when the contract price is set and equals the edit, or when it is null and the edit is
    	// not above zero.
    	txtOriginalRental.setVisibility(((currentContractProd.getRentPrice() == null || rentalAmount == currentContractProd.getRentPrice()) && (currentContractProd.getRentPrice() != null || !(rentalAmount > 0))) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void createBillingTransaction(){
        try {
			 // The customer product insert and the transaction write commit or roll back together;
			 // any exception is only logged, so the caller gets no sign of failure.
			 TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
			        new Callable<Void>() {
			    public Void call() throws Exception {
			    	createCustomerProduct();

			        TransactionDTO transactionDTO = createNewBillingTransaction();
			        // Each pair holds the contract value and then the value saved on the customer
			        // product: double1 and double2 for rent, double3 and double4 for replacement,
			        // and double7 and double8 for SRC.
			        transactionDTO.setDouble1(currentContractProd.getRentPrice());
			        transactionDTO.setDouble2(customerProductDTO.getRentPrice());
			        transactionDTO.setDouble3(currentContractProd.getReplacementPrice());
			        transactionDTO.setDouble4(customerProductDTO.getReplacementPrice());
			    	transactionDTO.setDouble7(currentContractProd.getSrc());
                    transactionDTO.setDouble8(customerProductDTO.getSysReplPerc());
			        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

			        return null;
			    	}
	         });
	      } catch (Exception e) {
	    	  RaLog.e("", e.getMessage(), e);
	     }
    }

    @Override
    protected void createCustomerProduct(){
    	// Each edited value is passed with its contract value through getCorrectPrice, SRC
    	// included, before the customer product row is inserted.
    	createCustomerProductObjectWithMinData();

    	customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
    	customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
    	customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSrc(), Utils.getDouble(editSrc.getText().toString())));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    /**
     * Empty or non-numeric input returns 0 rather than throwing.
     */
    public long getCircInventory(){
    	return (Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0);
    }

    public long getBillingQty(){
    	return (Utils.isNumber(editBillingQty.getText().toString()) ? Long.parseLong(editBillingQty.getText().toString()) : 0);
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // Only an exact "0" or an empty box is rejected, so input such as "00" passes this check.
        if("0".equals(editCirculatingInv.getText().toString()) || "".equals(editCirculatingInv.getText().toString()))
        	return false;
        else if(editBillingQty.isEnabled() && ("0".equals(editBillingQty.getText().toString()) || "".equals(editBillingQty.getText().toString())))
        	return false;
        else if(!deliveryFullProcessing.areAllFieldsFilled())
        	return false;
        else
            return super.areAllFieldsFilled();
    };

    public boolean areThereLastMinuteRestrictionsToApply(){
    	// This returns true when any of the three restricted boxes reports a last-minute decrease
    	// restriction, checking them in order and stopping at the first match.
    	if(editRentalAmount.areLastMinuteDecreaseRestrictionsApplied())
    		return true;
    	else if(editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied())
    		return true;
    	else if(editSrc.areLastMinuteDecreaseRestrictionsApplied())
    		return true;
    	return false;
    }
}
