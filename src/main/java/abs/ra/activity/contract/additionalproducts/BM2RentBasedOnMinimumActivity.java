/*
 * Edits a contract product that is billed as rent with a minimum-usage charge, on the shared
 * billing-and-delivery layout, building on BMGeneralActivity. onCreate binds the views, loads
 * currentContractProd using the app's current contract product id, and attaches the text watchers.
 * Each onResume then shows the rows and refreshes the labels. Edits made in the fields are written
 * to the form only once, guarded by fieldsPopulated. The watchers recompute the minimum cost as
 * circulating inventory × rent × minimum usage / 100, and show each struck-through contract value
 * only while its edited field differs from it. createBillingTransaction stores a customer product
 * built from the edits, together with a billing transaction that pairs contract and customer
 * values, inside one ORMLite database transaction.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.concurrent.Callable;

public class BM2RentBasedOnMinimumActivity extends BMGeneralActivity {

    /**
     * Becomes true at the end of the first updateFields, so later onResume refreshes keep the
     * user's edits instead of reloading the contract values.
     */
    private boolean fieldsPopulated;

    /**
     * These four fields take their editability from the contract settings, and
     * areThereLastMinuteRestrictionsToApply checks them for decrease restrictions.
     */
    private AccessRestrictedEditText editRentalAmount;
    private AccessRestrictedEditText editMinUsage;
    private AccessRestrictedEditText editSrc;
    private AccessRestrictedEditText editReplacementAmount;
    private LinearLayout layoutBillingMethod;
    private TextView txtSeasonalItem;
    private LinearLayout layoutFinishing;
    private LinearLayout layoutRental;
    private LinearLayout layoutCirculatingInv;
    private LinearLayout layoutMinimumUsage;
    private LinearLayout layoutMinimumCost;
    private LinearLayout layoutSRC;
    private LinearLayout layoutReplacement;
    private TextView txtProductDesc;
    private TextView txtBillingMethod;
    private TextView txtFinishingMethod;
    /**
     * Circulating inventory has no contract value. It starts at "0" and must become nonzero before
     * areAllFieldsFilled passes.
     */
    private EditText editCirculatingInv;
    /**
     * Holds the derived minimum cost written by updateMinimumCostAmount. showRequiredFields
     * disables it.
     */
    private EditText editMinimumCost;
    /**
     * These labels hold the contract values drawn with a strikethrough. Each is made visible only
     * while the matching field differs from the contract.
     */
    private TextView txtOriginalRental;
    private TextView txtOriginalMinUsage;
    private TextView txtOriginalSRC;
    private TextView txtOriginalReplacement;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_and_delivery);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Views and currentContractProd must be set before initListeners runs, because the
        // watchers read both.
        initViewAndData();
        initListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first display and again whenever the screen returns. The views
        // and the product are therefore always loaded by the time this is called.
        refreshData();
    }

    @Override
    protected void initViewAndData() {

        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutMinimumUsage = (LinearLayout) findViewById(R.id.layoutMinUsage);
        layoutMinimumCost = (LinearLayout) findViewById(R.id.layoutMinimumCost);
        layoutSRC = (LinearLayout) findViewById(R.id.layoutSrc);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
        editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
        // Rental and replacement use the app's configured number of price decimals, while SRC uses
        // a fixed 2. setFilters replaces any filters the layout declared.
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
        editMinUsage = (AccessRestrictedEditText) findViewById(R.id.editMinUsage);
        editMinimumCost = (EditText) findViewById(R.id.editMinimumCost);
        editSrc = (AccessRestrictedEditText) findViewById(R.id.editSrc);
        editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});
        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
        txtOriginalSRC = (TextView) findViewById(R.id.txtOriginalSRC);
        txtOriginalMinUsage = (TextView) findViewById(R.id.txtOriginalMinUsage);

        // setDeliveryFullProcessing needs the product's delivery screen id, so the product is
        // queried first.
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));

        initInsuranceFields();
        initAndPopulateGainReason();
    }

    /**
     * The order matters here. showRequiredFields makes the SRC row visible, and updateFields then
     * hides it again when the contract SRC is not positive; swapping the two calls would leave the
     * row always shown.
     */
    private void refreshData() {
        showRequiredFields();
        updateFields();
        refreshInsuranceFieldsData();
        deliveryFullProcessing.refreshData();
    }

    private void updateFields() {
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(),
                currentContractProd.getInventoryBillingType()));
        // The finishing row is shown only when the description is not "-". Nothing here hides it,
        // so otherwise it keeps the layout's default visibility.
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }
        // Setting text here fires the watchers attached in onCreate, so updateMinimumCostAmount
        // runs on the first fill. Because circulating inventory is "0", the minimum cost starts at
        // zero.
        if (!fieldsPopulated) {
            editRentalAmount.setText((currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : ""));
            editCirculatingInv.setText("0");
            editMinUsage.setText(String.valueOf(currentContractProd.getMinimumTurnAround()));
        }
        // This runs on every refresh and overrides the VISIBLE set just before by
        // showRequiredFields.
        layoutSRC.setVisibility((currentContractProd.getSrc() > 0) ? View.VISIBLE : View.GONE);
        if (!fieldsPopulated) {
            editSrc.setText(Utils.formatDouble(currentContractProd.getSrc(), 2));

            editReplacementAmount.setText((currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice().doubleValue(), RouteAssistantApp.getNoOfPriceDecimals()) : ""));
            fieldsPopulated = true;
        }

        // A null contract price is shown as 0 in the configured decimals. For example, with 2
        // decimals it reads "$ 0.00".
        txtOriginalRental.setText("$ " + Utils.formatDouble((currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice().doubleValue() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalSRC.setText(" $" + Utils.formatDouble(currentContractProd.getSrc(), 2));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble((currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice().doubleValue() : 0), RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalMinUsage.setText(currentContractProd.getMinimumTurnAround() + "%");

        // Rent and replacement follow the contract's billing-editable flag, while minimum usage
        // and SRC follow its logistics-editable flag.
        editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        editMinUsage.setContractAndHeaderSettings(currentContractProd.getContractDTO().isLogisticsEditable());
        editSrc.setContractAndHeaderSettings(currentContractProd.getContractDTO().isLogisticsEditable());
        editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
    }

    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);

        // The seasonal label appears only when the product has a season type id.
        txtSeasonalItem.setVisibility((currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE));

        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutMinimumUsage.setVisibility(View.VISIBLE);
        layoutMinimumCost.setVisibility(View.VISIBLE);

        layoutSRC.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);

        // The field is disabled because its value is always computed from rent, circulating
        // inventory and minimum usage.
        editMinimumCost.setEnabled(false);

        //strikethrough
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // OR-ing the flag keeps the existing paint flags, and repeating it on each resume changes
        // nothing.
        txtOriginalSRC.setPaintFlags(txtOriginalSRC.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalMinUsage.setPaintFlags(txtOriginalMinUsage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The insurance and delivery sections handle their own rows, so each is shown through its
        // own helper.
        showAndPopulateInsuranceFields();

        deliveryFullProcessing.showRequiredFields();
    }

    @Override
    protected void initListeners() {

        // All watchers act in onTextChanged, and their before and after callbacks are left empty.
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateMinimumCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateMinimumCostAmount();
                // circulating inventory affects areAllFieldsFilled(), so the options menu is rebuilt
                BM2RentBasedOnMinimumActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editMinUsage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                updateMinimumCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editSrc.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This uses exact double equality against the contract SRC, so the struck value
                // hides only when the parsed number matches it exactly.
                double newValue = Utils.getDouble(editSrc.getText().toString());
                txtOriginalSRC.setVisibility((newValue == currentContractProd.getSrc()) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newValue = Utils.getDouble(editReplacementAmount.getText().toString());
                // When the contract has a replacement price, any difference shows the struck
                // value. When it has none, only a positive entry shows it: typing 12 shows "$ 0…",
                // and typing 0 keeps it hidden.
                txtOriginalReplacement.setVisibility(
                        ((currentContractProd.getReplacementPrice() != null && newValue != currentContractProd.getReplacementPrice().doubleValue()) || (currentContractProd.getReplacementPrice() == null && newValue > 0)) ?
                                View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        initInsuranceListeners();
    }

    /**
     * Any field that is not numeric counts as 0. For example, rent 2.5, inventory 10 and usage 80
     * give 10 × 2.5 × 80 / 100 = 20.0.
     */
    private void updateMinimumCostAmount() {
        double rentValue = Utils.getDouble(editRentalAmount.getText().toString());
        int circInv;
        if (Utils.isNumber(editCirculatingInv.getText().toString())) {
            circInv = Integer.parseInt(editCirculatingInv.getText().toString());
        } else {
            circInv = 0;
        }
        int minUsage;
        if (Utils.isNumber(editMinUsage.getText().toString())) {
            minUsage = Integer.parseInt(editMinUsage.getText().toString());
        } else {
            minUsage = 0;
        }
        // Minimum usage is a percentage, as its "%" label shows, so the product is divided by 100.
        // The double rentValue makes the whole expression floating point.
        double newAmount = ((circInv * rentValue * minUsage) / 100);
        editMinimumCost.setText(Utils.formatDouble(newAmount, RouteAssistantApp.getNoOfPriceDecimals()));

        // This follows the same rule as the replacement watcher: a null contract rent shows the
        // struck value only for a positive entry.
        txtOriginalRental.setVisibility(
                ((currentContractProd.getRentPrice() != null && rentValue != currentContractProd.getRentPrice().doubleValue()) || (currentContractProd.getRentPrice() == null && rentValue > 0)) ?
                        View.VISIBLE : View.INVISIBLE);
        // The struck minimum usage hides only when the parsed integer equals the contract's
        // minimum turnaround.
        txtOriginalMinUsage.setVisibility((minUsage == currentContractProd.getMinimumTurnAround()) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void createBillingTransaction() {
        try {
            // Both the customer product and the transaction row are written in one database
            // transaction, so a failure in either undoes both.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {

                            // This must run first, because the even-numbered slots below read
                            // customerProductDTO, which createCustomerProduct fills and saves.
                            createCustomerProduct();

                            TransactionDTO newTransaction = createNewBillingTransaction();
                            // Odd-numbered slots hold contract values and the next even slot holds
                            // the customer value: rent, replacement, minimum usage, then SRC.
                            newTransaction.setDouble1(currentContractProd.getRentPrice());
                            newTransaction.setDouble2(customerProductDTO.getRentPrice());
                            newTransaction.setDouble3(currentContractProd.getReplacementPrice());
                            newTransaction.setDouble4(customerProductDTO.getReplacementPrice());
                            newTransaction.setDouble5((double) (currentContractProd.getMinimumTurnAround()));
                            newTransaction.setDouble6((double) (customerProductDTO.getMinimumTurnAround()));
                            newTransaction.setDouble7(currentContractProd.getSrc());
                            newTransaction.setDouble8(customerProductDTO.getSysReplPerc());

                            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(newTransaction);
                            return null;
                        }
                    }
            );
        } catch (Exception e) {
            // The exception is logged with an empty tag and not rethrown, so the caller gets no
            // sign that the save failed.
            RaLog.e("", e.getMessage(), e);
        }
    }

    @Override
    protected void createCustomerProduct() {
        // This builds customerProductDTO with its base data. Each edited value is then combined
        // with the contract value through getCorrectPrice.
        createCustomerProductObjectWithMinData();

        customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
        customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSrc(), Utils.getDouble(editSrc.getText().toString())));
        // A non-numeric minimum usage is saved as 0.
        customerProductDTO.setMinimumTurnAround(Utils.isNumber(editMinUsage.getText().toString()) ? Integer.parseInt(editMinUsage.getText().toString()) : 0);

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    /**
     * Returns 0 when the text is not numeric. It parses with Long, whereas areAllFieldsFilled
     * parses the same text with Integer.
     */
    public long getCircInventory() {
        return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // Rejects non-numeric text and zero, so the initial "0" blocks completion until a count is
        // entered. The circulating-inventory watcher rebuilds the menu whenever this result may
        // change.
        if (!Utils.isNumber(editCirculatingInv.getText().toString()) || Integer.parseInt(editCirculatingInv.getText().toString()) == 0 || "".equals(editCirculatingInv.getText().toString())) {
            return false;
        }

        // After the inventory check, the delivery section's check runs, followed by the
        // superclass's.
        if (!deliveryFullProcessing.areAllFieldsFilled()) {
            return false;
        }

        return super.areAllFieldsFilled();
    }

    @Override
    public boolean areThereLastMinuteRestrictionsToApply() {
        if (editRentalAmount.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }
        if (editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }
        if (editSrc.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }
        return editMinUsage.areLastMinuteDecreaseRestrictionsApplied();
    }
}
