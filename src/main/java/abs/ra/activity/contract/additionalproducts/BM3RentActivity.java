/*
 * Runs a billing screen for a rental contract product. It loads the product by the current id and
 * shows rows for billing method, finishing method, rental, circulating inventory, total cost,
 * replacement and SRC. The total is kept as rental times circulating inventory while the user
 * types. The edit fields are filled from the product only once, so later resumes keep what the
 * user typed, and each struck-through original price appears only when the entered value differs
 * from it. On save, a customer product and a billing transaction are written in one database
 * transaction that records original and entered prices side by side. refreshData reads
 * currentContractProd and deliveryFullProcessing, which initViewAndData assigns, so
 * initViewAndData must have run first.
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
 * Handle information for BM3 type screen which is Billing Method with finishing method, rental, replacement, SRC and Total cost rows
 */
public class BM3RentActivity extends BMGeneralActivity{

    private LinearLayout layoutBillingMethod;
    private TextView txtProductDesc;
    private TextView txtBillingMethod;
    private LinearLayout layoutFinishing;
    private TextView txtFinishingMethod;
    /**
     * Rental, replacement and SRC use AccessRestrictedEditText so each can be locked by a contract
     * flag and checked for last-minute decrease restrictions.
     */
    private AccessRestrictedEditText editRentalAmount;
    private LinearLayout layoutRental;
    private EditText editCirculatingInv;
    private LinearLayout layoutCirculatingInv;
    private EditText editTotalCostAmount;
    private LinearLayout layoutTotalCost;
    private AccessRestrictedEditText editReplacementAmount;
    private LinearLayout layoutReplacement;
    private AccessRestrictedEditText editSrc;
    private LinearLayout layoutSrc;
    private TextView txtSeasonalItem;
    private TextView txtOriginalRental;
    private TextView txtOriginalReplacement;
    private TextView txtOriginalSrc;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so visibility and read-only labels are reapplied each time the
        // screen comes back.
        refreshData();
    }

    @Override
    protected void initViewAndData() {
        layoutBillingMethod = (LinearLayout)findViewById(R.id.layoutBilling);
        txtSeasonalItem = (TextView)findViewById(R.id.txtSeasonalItem);
        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutTotalCost = (LinearLayout) findViewById(R.id.layoutTotalCost);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
        layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
        txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);

        editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
        // Rental, total cost and replacement allow 7 digits with the app's configured number of
        // price decimals.
        editRentalAmount.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
        editTotalCostAmount = (EditText) findViewById(R.id.editTotalCostAmount);
        editTotalCostAmount.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editSrc = (AccessRestrictedEditText) findViewById(R.id.editSrc);
        editSrc.setFilters(new InputFilter[]{
                new DecimalDigitsInputFilter(7, 2) //SRC always uses 2 decimals
        });

        // Later steps read this product, and the values it holds are the originals that entered
        // prices are compared against.
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());

        // The delivery screen id is narrowed to int for the DeliveryFullProcessing constructor.
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));
        initInsuranceFields();
        initAndPopulateGainReason();
    }

    private void refreshData() {
        //Show / hide proper fields according to setup from DB
        showRequiredFields();

        //populate data in all view elements
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(),
                currentContractProd.getInventoryBillingType()));
        // The finishing row is only ever made visible here, and only when the description is not
        // the placeholder "-".
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }
        // Guarded by editValuesLoaded so user edits aren't overwritten on resume. A null rent
        // price leaves the field empty rather than showing 0.
        if (!editValuesLoaded) {
            editRentalAmount.setText(currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
            // By default circulating Inventory is 0
            editCirculatingInv.setText("0");
        }
        // Recomputed from the current field text, which after the first load may be user input
        // rather than product values.
        editTotalCostAmount.setText(Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
        //Init strikethrough lines
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags()| Paint.STRIKE_THRU_TEXT_FLAG);

        // A null rent or replacement price is shown as 0 in the struck-through original label.
        txtOriginalRental.setText("$ " + Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalSrc.setText("$ " + Utils.formatDouble(currentContractProd.getSrc(), 2)); //SRC always uses 2 decimals
        // The SRC row is shown only when the product has a positive SRC, and it is hidden
        // otherwise.
        layoutSrc.setVisibility(currentContractProd.getSrc() > 0 ? View.VISIBLE : View.GONE);
        if (!editValuesLoaded) {
            editSrc.setText(Utils.formatDouble(currentContractProd.getSrc(), 2)); //SRC always uses 2 decimals
            editReplacementAmount.setText(currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
            // Set only after the last edit field is filled, so every guarded field is loaded
            // exactly once.
            editValuesLoaded = true;
        }
        deliveryFullProcessing.refreshData();
        // Rental and replacement follow the contract's billing-editable flag, while SRC follows
        // the logistics-editable flag.
        editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        refreshInsuranceFieldsData();
        editSrc.setContractAndHeaderSettings(currentContractProd.getContractDTO().isLogisticsEditable());
        editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
    }

    @Override
    protected void initListeners() {
        //Text change listeners
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Update total cost amount
                editTotalCostAmount.setText(Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
                //update strikethrough line visibility
                double rentalAmount = Utils.getDouble(editRentalAmount.getText().toString());
                // Unboxing makes this a numeric comparison. For example, with an original of 10.0,
                // typing "10.00" keeps the label invisible and typing "12" shows it. With a null
                // original, only an amount above 0 shows it.
                txtOriginalRental.setVisibility(((currentContractProd.getRentPrice() != null && currentContractProd.getRentPrice() != rentalAmount)
                                                || (currentContractProd.getRentPrice() == null && rentalAmount > 0))
                        ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Update total cost amount
                editTotalCostAmount.setText(Utils.formatDouble(getTotalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
                // Only this field rebuilds the options menu, because areAllFieldsFilled depends on
                // circulating inventory.
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //update strikethrough line visibility
                double replAmount = Utils.getDouble(editReplacementAmount.getText().toString());
                // Follows the same rule as the rental label. A null original replacement counts as
                // changed only when the entered amount is above 0.
                txtOriginalReplacement.setVisibility(((currentContractProd.getReplacementPrice() != null && currentContractProd.getReplacementPrice() != replAmount)
                                                    || (currentContractProd.getReplacementPrice() == null && replAmount > 0))
                                    ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        editSrc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double srcAmount = Utils.getDouble(editSrc.getText().toString());
                // Product SRC is a plain double, so any difference from the typed value shows the
                // original.
                txtOriginalSrc.setVisibility(currentContractProd.getSrc() != srcAmount ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
        initInsuranceListeners();
    }

    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal label appears only when the product has a season type id.
        txtSeasonalItem.setVisibility(currentContractProd.getSeasonTypeID() != null ?
                View.VISIBLE : View.GONE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);

        // Insurance and delivery rows are set up after the core rows, each by its own helper.
        showAndPopulateInsuranceFields();

        deliveryFullProcessing.showRequiredFields();
    }

    /**
     * Both fields are parsed with Double.parseDouble, so an empty or non-numeric field gives 0.
     * For example, "12.5" and "4" give 12.5 × 4 = 50 through Utils.multiplyDoubles.
     */
    private double getTotalCost() {
        try {
            return Utils.multiplyDoubles(Double.parseDouble(editRentalAmount.getText().toString()),
                    Double.parseDouble(editCirculatingInv.getText().toString()));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    @Override
    protected void createBillingTransaction() {
        try {
            // Both inserts run in one transaction, so if any step throws, both are rolled back.
            // The exception is only logged, and the caller is not told the save failed.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // The customer product must exist first, because its stored prices are
                            // copied into the transaction below.
                            createCustomerProduct();
                            TransactionDTO trans = createNewBillingTransaction();
                            // The slots hold original then entered rent (1, 2), original then
                            // entered replacement (3, 4), and original SRC then entered SRC (7,
                            // 8).
                            trans.setDouble1(currentContractProd.getRentPrice());
                            trans.setDouble2(customerProductDTO.getRentPrice());
                            trans.setDouble3(currentContractProd.getReplacementPrice());
                            trans.setDouble4(customerProductDTO.getReplacementPrice());
                            trans.setDouble7(currentContractProd.getSrc());
                            trans.setDouble8(customerProductDTO.getSysReplPerc());
                            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(trans);

                            return null;
                        }
                    });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
     }

    @Override
     protected void createCustomerProduct() {
        //Create customer product with current price
         createCustomerProductObjectWithMinData();

         // Each entered value is passed to getCorrectPrice together with the contract's original
         // price to decide what is stored.
         customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
         customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
         customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSrc(), Utils.getDouble(editSrc.getText().toString())));

         // A new customer product row is created on every call, not updated.
         DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
     }

    public long getCircInventory() {
        // Gives 0 when the text is not a number, for example when the field is empty.
        return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // An empty field is always rejected. "0" is rejected unless the product is uniquely coded.
        // Only the exact text "0" is caught, so "00" passes this check.
        if ((("0".equals(editCirculatingInv.getText().toString()) && !currentContractProd.isUniquelyCoded()) || ("".equals(editCirculatingInv.getText().toString())))) {  //Circulating inventory of 0 is only accepted for uniquely coded products
            return false;
        }
        // Checks run in order: local fields, then delivery fields, then the base class checks.
        if (!deliveryFullProcessing.areAllFieldsFilled()) return false;
        return super.areAllFieldsFilled();
    }

    @Override
    public boolean areThereLastMinuteRestrictionsToApply() {
        // Returns true if any of the three restricted fields has a last-minute decrease
        // restriction applied, checking rental, replacement, then SRC.
        if (editRentalAmount.areLastMinuteDecreaseRestrictionsApplied()) return true;
        if (editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied()) return true;
        return editSrc.areLastMinuteDecreaseRestrictionsApplied();
    }
}
