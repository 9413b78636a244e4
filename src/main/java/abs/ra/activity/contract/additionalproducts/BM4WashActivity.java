/*
 * Adds a wash-billed product to a contract and saves the result. It loads the current contract
 * product, then fills editable wash, replacement and SRC prices and a circulating inventory count.
 * On save it writes a customer product and a billing transaction inside one database transaction.
 * Every resume runs refreshData, but the edit fields are seeded from the contract only while
 * editValuesLoaded is false, so later resumes keep what the user typed. Text watchers show each
 * struck-through contract price only while the entry differs from it. Delivery and insurance
 * sections go through DeliveryFullProcessing and inherited helpers.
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

public class BM4WashActivity extends BMGeneralActivity {

    /**
     * Layouts are toggled in showRequiredFields and refreshData; the AccessRestrictedEditText
     * fields also get contract edit permissions in refreshData.
     */
    private LinearLayout layoutBillingMethod, layoutFinishing, layoutCirculatingInv, layoutWash, layoutSrc, layoutReplacement;
    private EditText editCirculatingInv;
    private AccessRestrictedEditText editWash, editSrc, editReplacementAmount;
    /**
     * The txtOriginal views hold the contract's value in strike-through and are made visible by
     * the watchers only when the matching entry differs.
     */
    private TextView txtProductDesc, txtBillingMethod, txtFinishingMethod, txtOriginalWash, txtOriginalSrc, txtOriginalReplacement, txtSeasonalItem;

    @Override
    protected void onResume() {
        // The base resume runs first, then the screen is re-rendered, so each return here
        // re-evaluates visibility, texts and edit permissions.
        super.onResume();
        refreshData();
    }

    @Override
    protected void initViewAndData() {
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);

        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
        layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
        txtOriginalWash = (TextView) findViewById(R.id.txtOriginalWash);
        txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);

        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);
        editWash = (AccessRestrictedEditText) findViewById(R.id.editWash);
        // Wash and replacement use the app-wide price decimal count, while SRC below is fixed at
        // two decimals, matching how refreshData formats each value.
        editWash.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editSrc = (AccessRestrictedEditText) findViewById(R.id.editSrc);
        editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        // Every other method reads this product, so it is loaded here; the delivery section is
        // built from its delivery screen id cast to int.
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int)currentContractProd.getDeliveryScreenId()));

        initInsuranceFields();
        initAndPopulateGainReason();
    }

    private void refreshData() {
        showRequiredFields();

        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));

        // A finishing description of "-" means there is none, so the row is only made visible and
        // filled for any other description.
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }

        // OR-ing the strike-through flag is idempotent, so repeating it on every resume changes
        // nothing after the first time.
        txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // First refresh only: circulating inventory starts at "0", and a null contract wash or
        // replacement price is seeded as 0 in the configured price decimals.
        if (!editValuesLoaded) {
            editCirculatingInv.setText("0");
            editWash.setText(Utils.formatDouble(currentContractProd.getWashPrice() != null ?
                    currentContractProd.getWashPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
            editReplacementAmount.setText(Utils.formatDouble(
                    currentContractProd.getReplacementPrice() != null ?
                            currentContractProd.getReplacementPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        }
        // The struck-through originals are rewritten on every resume even when the edits are not,
        // so they always show the stored contract values.
        txtOriginalSrc.setText("$ " + Utils.formatDouble(currentContractProd.getSrc(), 2));
        txtOriginalWash.setText("$ " + Utils.formatDouble(currentContractProd.getWashPrice() != null ?
                currentContractProd.getWashPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(
                currentContractProd.getReplacementPrice() != null ?
                        currentContractProd.getReplacementPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        // The SRC row appears only when the contract SRC is positive; at 0 it is gone, though its
        // edit is still seeded and saved.
        layoutSrc.setVisibility(
                currentContractProd.getSrc() > 0 ? View.VISIBLE : View.GONE);
        // editValuesLoaded flips only here, after both seeding blocks ran in this same call, so
        // the first resume seeds all four fields and later resumes seed none.
        if (!editValuesLoaded) {
            editSrc.setText(Utils.formatDouble(currentContractProd.getSrc(), 2));
            editValuesLoaded = true;
        }

        refreshInsuranceFieldsData();
        deliveryFullProcessing.refreshData();

        // Wash and replacement follow the contract's billing-edit permission, SRC follows its
        // logistics-edit permission.
        editWash.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        editSrc.setContractAndHeaderSettings(currentContractProd.getContractDTO().isLogisticsEditable());
        editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
    }

    @Override
    protected void initListeners() {
        editSrc.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The parsed entry is compared with the contract SRC, e.g. contract 3.00 with
                // entry 2.5 shows the struck-through original, entry 3 hides it again.
                double actualEnteredVal = Utils.getDouble(editSrc.getText().toString());

                txtOriginalSrc.setVisibility(
                        currentContractProd.getSrc() != actualEnteredVal ?
                                View.VISIBLE : View.INVISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        editWash.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double actualEnteredVal = Utils.getDouble(editWash.getText().toString());

                // && binds tighter than ||: visible when the contract has a wash price differing
                // from the entry, or has none and the entry is positive; a null price with entry 0
                // stays hidden.
                txtOriginalWash.setVisibility(
                        (currentContractProd.getWashPrice() != null &&
                                currentContractProd.getWashPrice() != actualEnteredVal ||
                                (currentContractProd.getWashPrice() == null && actualEnteredVal > 0)) ?
                                View.VISIBLE : View.INVISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Invalidating the options menu on each change makes it be prepared again against
                // the new circulating inventory text.
                invalidateOptionsMenu();
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double actualEnteredVal = Utils.getDouble(editReplacementAmount.getText().toString());

                // Same rule as wash: with a null contract replacement price the original only
                // shows once a positive amount is typed.
                txtOriginalReplacement.setVisibility(
                        (currentContractProd.getReplacementPrice() != null &&
                                actualEnteredVal != currentContractProd.getReplacementPrice() ||
                        (currentContractProd.getReplacementPrice() == null && actualEnteredVal > 0)) ?
                                View.VISIBLE : View.INVISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        initInsuranceListeners();
    }

    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal label is shown only for products with a season type; the SRC row's
        // visibility is decided later in refreshData.
        txtSeasonalItem.setVisibility(
                currentContractProd.getSeasonTypeID() != null ?
                        View.VISIBLE : View.GONE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutWash.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);

        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    @Override
    protected void createBillingTransaction() {
        // callInTransaction commits only if the callable returns normally; an exception from
        // either insert rolls both back and is logged here, not rethrown.
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                public Void call() throws Exception {

                    // Must run first: it builds and stores customerProductDTO, whose values the
                    // transaction below records next to the contract originals.
                    createCustomerProduct();

                    TransactionDTO newTransaction = createNewBillingTransaction();
                    // Each pair stores the contract value, then the customer value: Double9/10
                    // wash, Double3/4 replacement, Double7/8 SRC.
                    newTransaction.setDouble9(currentContractProd.getWashPrice());
                    newTransaction.setDouble10(customerProductDTO.getWashPrice());

                    newTransaction.setDouble3(currentContractProd.getReplacementPrice());
                    newTransaction.setDouble4(customerProductDTO.getReplacementPrice());

                    newTransaction.setDouble7(currentContractProd.getSrc());
                    newTransaction.setDouble8(customerProductDTO.getSysReplPerc());

                    DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(newTransaction);
                    return null;
                }
            });
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
    }

    @Override
    protected void createCustomerProduct() {
        createCustomerProductObjectWithMinData();

        // Each price passes getCorrectPrice the contract value and the entry parsed with
        // Utils.getDouble; the SRC result is stored through setSysReplPerc.
        customerProductDTO.setWashPrice(getCorrectPrice(currentContractProd.getWashPrice(), Utils.getDouble(editWash.getText().toString())));
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(), Utils.getDouble(editReplacementAmount.getText().toString())));
        customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSrc(), Utils.getDouble(editSrc.getText().toString())));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    public long getCircInventory() {
        // Text that Utils.isNumber rejects yields 0; otherwise it is parsed as a long, e.g. "12"
        // gives 12.
        return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // A circulating inventory of exactly "0" or empty blocks saving before the delivery
        // section and the base checks are consulted.
        if ("0".equals(editCirculatingInv.getText().toString()) || "".equals(editCirculatingInv.getText().toString())) {
            return false;
        }
        if(!deliveryFullProcessing.areAllFieldsFilled()){
            return false;
        }
        return super.areAllFieldsFilled();
    }

    @Override
    public boolean areThereLastMinuteRestrictionsToApply() {
        // Fields are checked in the order wash, replacement, SRC, stopping at the first one that
        // reports restrictions; the result is false only if none does.
        if (editWash.areLastMinuteDecreaseRestrictionsApplied()){
            return true;
        }
        if (editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied()){
            return true;
        }
        if (editSrc.areLastMinuteDecreaseRestrictionsApplied()){
            return true;
        }
        return false;
    }
}
