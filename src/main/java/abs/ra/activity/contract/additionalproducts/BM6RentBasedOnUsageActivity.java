/*
 * Adds a rent-billed product whose charge depends on weekly usage. Rental and replacement prices
 * are seeded from the contract product, and weekly usage starts at 0. On save it stores a customer
 * product and a billing transaction in one database transaction. onResume calls refreshData, which
 * sets visibility, then texts and first-time seeding, then refreshes the delivery section. Saving
 * from the menu first warns when a BM6 product has weekly usage "0", then saves the same way once
 * the warning is acknowledged.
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

import android.app.AlertDialog;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

public class BM6RentBasedOnUsageActivity extends BMGeneralActivity {

    /**
     * Tag passed to RaLog when the save transaction fails.
     */
    public static final String TAG = BM6RentBasedOnUsageActivity.class.getName();

    private LinearLayout layoutBillingMethod, layoutRental, layoutReplacement, layoutWeeklyUsage;
    private AccessRestrictedEditText editRentalAmount, editReplacementAmount, editWeeklyUsage;
    private TextView txtProductDesc, txtBillingMethod, txtOriginalWeeklyUsage, txtOriginalRental, txtOriginalReplacement, txtSeasonalItem;

    @Override
    protected void initViewAndData() {
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);

        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
        layoutWeeklyUsage = (LinearLayout) findViewById(R.id.layoutWeeklyUsage);
        // Bound here so showRequiredFields can hide the gain-reason row on this screen.
        layoutGainReason = (LinearLayout) findViewById(R.id.layoutGainReason);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);

        editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        // Weekly usage gets no decimal filter; it is read back as a whole number with
        // Utils.getInteger.
        editWeeklyUsage = (AccessRestrictedEditText) findViewById(R.id.editWeeklyUsage);

        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
        txtOriginalWeeklyUsage = (TextView) findViewById(R.id.txtOriginalWeeklyUsage);

        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        // The contract product must be loaded before the delivery section, which is keyed on its
        // delivery screen id cast to int.
        deliveryFullProcessing = new DeliveryFullProcessing(this, (int)currentContractProd.getDeliveryScreenId());

        initInsuranceFields();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void refreshData() {
        showRequiredFields();
        updateFields();
        deliveryFullProcessing.refreshData();
    }

    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        txtSeasonalItem.setVisibility(currentContractProd.getSeasonTypeID() != null ?
                View.VISIBLE : View.GONE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);
        layoutWeeklyUsage.setVisibility(View.VISIBLE);

        // The gain-reason row is hidden on every refresh, whatever the layout declares.
        layoutGainReason.setVisibility(View.GONE);
        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }

    private void updateFields() {
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(
                currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));

        // OR-ing the strike-through flag is idempotent, so repeating it on each resume is
        // harmless.
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalWeeklyUsage.setPaintFlags(txtOriginalWeeklyUsage.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // First refresh only: a null replacement or rent price is seeded as 0 in the configured
        // price decimals.
        if (!editValuesLoaded) {
            editReplacementAmount.setText(Utils.formatDouble(currentContractProd.getReplacementPrice() != null ?
                    currentContractProd.getReplacementPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        }
        txtOriginalReplacement.setText("$ " +
                Utils.formatDouble(currentContractProd.getReplacementPrice() != null ?
                        currentContractProd.getReplacementPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        if (!editValuesLoaded) {
            editRentalAmount.setText(Utils.formatDouble(currentContractProd.getRentPrice() != null ?
                    currentContractProd.getRentPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));
        }
        txtOriginalRental.setText("$ " +
                Utils.formatDouble(currentContractProd.getRentPrice() != null ?
                        currentContractProd.getRentPrice() : 0d, RouteAssistantApp.getNoOfPriceDecimals()));

        // Both prices follow the contract's billing-edit permission; weekly usage gets no such
        // setting here.
        editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        // The flag flips after the last seeded field in this same call, so all three edits are
        // seeded once and later resumes keep user input.
        if (!editValuesLoaded) {
            editWeeklyUsage.setText(String.valueOf(0));
            editValuesLoaded = true;
        }
        // The original weekly usage is always 0, so the struck-through value reads 0 and shows as
        // soon as a non-zero count is entered.
        txtOriginalWeeklyUsage.setText(String.valueOf(0));

    }

    @Override
    public void initListeners() {
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rental edits call updateTotalCostAmount and do not toggle txtOriginalRental,
                // unlike the replacement and weekly usage watchers.
                updateTotalCostAmount();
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

                // Visible when a non-null contract replacement price differs from the entry, or
                // when there is none and a positive amount is entered.
                txtOriginalReplacement.setVisibility(
                        (currentContractProd.getReplacementPrice() != null &&
                                (actualEnteredVal != currentContractProd.getReplacementPrice()) ||
                                (currentContractProd.getReplacementPrice() == null && actualEnteredVal > 0)) ?
                                View.VISIBLE : View.INVISIBLE);
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        editWeeklyUsage.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-zero parsed count, e.g. 5, shows the struck-through 0; returning to 0
                // hides it.
                int actualEnteredVal = Utils.getInteger(editWeeklyUsage.getText().toString());

                txtOriginalWeeklyUsage.setVisibility(
                        (actualEnteredVal != 0) ?
                                View.VISIBLE : View.INVISIBLE);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void createCustomerProduct() {
        createCustomerProductObjectWithMinData();
        // Rent and replacement go through getCorrectPrice with the contract value and the parsed
        // entry; weekly usage is stored as parsed, with no contract value to reconcile.
        customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(),
                Utils.getDouble(editRentalAmount.getText().toString())));
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(),
                Utils.getDouble(editReplacementAmount.getText().toString())));
        customerProductDTO.setWeeklyUsage(Utils.getInteger(editWeeklyUsage.getText().toString()));

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }

    @Override
    protected void createBillingTransaction() {
        try {
            // The lambda is the Callable; ORMLite commits only when it returns, rolls back if
            // either insert throws, and the exception is just logged.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), () -> {

                // Creates and stores customerProductDTO first, because the transaction below reads
                // its rent, replacement and weekly usage.
                createCustomerProduct();

                TransactionDTO newTransaction = createNewBillingTransaction();

                // Long8 is fixed at 0 and Long9 carries the weekly usage; Double1/2 hold contract
                // and customer rent, Double3/4 contract and customer replacement.
                newTransaction.setLong8(0L);
                newTransaction.setLong9((long) customerProductDTO.getWeeklyUsage());
                newTransaction.setDouble1(currentContractProd.getRentPrice());
                newTransaction.setDouble2(customerProductDTO.getRentPrice());

                newTransaction.setDouble3(currentContractProd.getReplacementPrice());
                newTransaction.setDouble4(customerProductDTO.getReplacementPrice());

                DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(newTransaction);
                return null;
            });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    @Override
    protected boolean areAllFieldsFilled() {
        // Only an empty weekly usage blocks saving here; "0" passes and is handled by the warning
        // in onOptionsItemSelected.
        if ("".equals(editWeeklyUsage.getText().toString())) {
            return false;
        }
        if(!deliveryFullProcessing.areAllFieldsFilled()){
            return false;
        }
        return super.areAllFieldsFilled();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_saveProduct) {
            // Warn before saving a BM6 product without weekly usage
            if (currentContractProd.getBillingScreenId() == BillingScreenDefinitionEnum.BM6.getScreenId() &&
                    "0".equals(editWeeklyUsage.getText().toString())) {
                // The check compares raw text, so only the exact string "0" raises the dialog; it
                // cannot be dismissed by cancelling, and its OK button still saves, so the warning
                // informs but never blocks.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BM6RentBasedOnUsageActivity.this);
                alertDialog.setTitle(getResources().getString(R.string.titleWarning));
                alertDialog.setMessage(getResources().getString(R.string.msgNoWeeklyUsageHasBeenSet));
                alertDialog.setCancelable(false);
                alertDialog.setNeutralButton(getResources().getString(R.string.ok), (dialog, which) -> {
                    createAddProductTransactions();
                    dialog.dismiss();
                }).show();
            } else {
                createAddProductTransactions();
            }
            // True marks the save item handled in both branches, even while the dialog is still
            // waiting for OK.
            return true;
        }

        // Menu items other than save fall through to the base handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean areThereLastMinuteRestrictionsToApply() {
        // Fields are checked in the order rental, replacement, weekly usage, returning true as
        // soon as one reports restrictions.
        if (editRentalAmount.areLastMinuteDecreaseRestrictionsApplied()){
            return true;
        }
        if (editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied()){
            return true;
        }
        if (editWeeklyUsage.areLastMinuteDecreaseRestrictionsApplied()){
            return true;
        }
        return false;
    }
}
