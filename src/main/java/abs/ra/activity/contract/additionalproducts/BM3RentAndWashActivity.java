/*
 * Drives the billing screen for a rent-and-wash contract product. It shows the contract's rent,
 * wash, replacement and SRC values as editable fields beside struck-through originals, and it
 * derives a rental cost from the rent and the circulating inventory count. initViewAndData loads
 * the current contract product and builds the delivery helper, initListeners wires the field
 * watchers, and every onResume repopulates the screen through refreshData. On save,
 * createBillingTransaction writes a customer product and a billing transaction record in one
 * database transaction. The class shares the inherited fields currentContractProd,
 * customerProductDTO, editValuesLoaded and deliveryFullProcessing with BMGeneralActivity.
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

public class BM3RentAndWashActivity extends BMGeneralActivity {

    /**
     * Section containers whose visibility is set in showRequiredFields and refreshData, and the
     * static labels filled from the contract product.
     */
    private LinearLayout layoutBillingMethod;
    private TextView txtSeasonalItem;
    private LinearLayout layoutFinishing;
    private LinearLayout layoutRental;
    private LinearLayout layoutCirculatingInv;
    private LinearLayout layoutRentalCost;
    private LinearLayout layoutWash;
    private LinearLayout layoutReplacement;
    private LinearLayout layoutSrc;

    private TextView txtProductDesc;
    private TextView txtBillingMethod;
    private TextView txtFinishingMethod;

    /**
     * Each editable price is paired with a TextView showing the contract's original value. That
     * label is struck through in refreshData and shown only while the entered value differs from
     * the contract value.
     */
    private AccessRestrictedEditText editRentalAmount;
    private TextView txtOriginalRental;
    private EditText editRentalCost;

    private EditText editCirculatingInv;

    private AccessRestrictedEditText editWash;
    private TextView txtOriginalWash;

    private AccessRestrictedEditText editReplacementAmount;
    private TextView txtOriginalReplacement;

    private AccessRestrictedEditText editSrc;
    private TextView txtOriginalSrc;


    @Override
    protected void onResume() {
        // refreshData runs on every resume, not only the first. The editValuesLoaded guard inside
        // it keeps the user's typed values from being reset when returning to this screen.
        super.onResume();

        refreshData();
    }


    @Override
    protected void initViewAndData() {
        layoutBillingMethod = (LinearLayout) findViewById(R.id.layoutBilling);
        txtSeasonalItem = (TextView) findViewById(R.id.txtSeasonalItem);
        layoutFinishing = (LinearLayout) findViewById(R.id.layoutFinishing);
        layoutRental = (LinearLayout) findViewById(R.id.layoutRent);
        layoutCirculatingInv = (LinearLayout) findViewById(R.id.layoutCirculatingInv);
        layoutRentalCost = (LinearLayout) findViewById(R.id.layoutRentalCost);
        layoutWash = (LinearLayout) findViewById(R.id.layoutWash);
        layoutReplacement = (LinearLayout) findViewById(R.id.layoutReplacement);
        layoutSrc = (LinearLayout) findViewById(R.id.layoutSrc);

        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtBillingMethod = (TextView) findViewById(R.id.txtBillingMethod);
        txtFinishingMethod = (TextView) findViewById(R.id.txtFinishingMethod);
        txtOriginalRental = (TextView) findViewById(R.id.txtOriginalRental);
        txtOriginalReplacement = (TextView) findViewById(R.id.txtOriginalReplacement);
        txtOriginalSrc = (TextView) findViewById(R.id.txtOriginalSRC);
        txtOriginalWash = (TextView) findViewById(R.id.txtOriginalWash);

        editRentalAmount = (AccessRestrictedEditText) findViewById(R.id.editRentalAmount);
        // Rent, wash and replacement use the app-wide price decimal count. SRC below is fixed at 2
        // decimals, matching how its original value is formatted in refreshData.
        editRentalAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editRentalCost = (EditText) findViewById(R.id.editRentalCost);

        editCirculatingInv = (EditText) findViewById(R.id.editCirculatingInv);

        editWash = (AccessRestrictedEditText) findViewById(R.id.editWash);
        editWash.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});
        editReplacementAmount = (AccessRestrictedEditText) findViewById(R.id.editReplacementAmount);
        editReplacementAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editSrc = (AccessRestrictedEditText) findViewById(R.id.editSrc);
        editSrc.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 2)});

        // currentContractProd must be loaded here, before the delivery helper, insurance init and
        // every later refreshData call, all of which read it. The delivery screen id is narrowed
        // to int for the DeliveryFullProcessing constructor.
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));
        initInsuranceFields();

        initAndPopulateGainReason();
    }


    private void refreshData() {
        showRequiredFields();

        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());

        // The finishing section is revealed only when the description is something other than "-".
        // Nothing here hides it again, so it stays as the layout or an earlier call left it.
        if (!"-".equals(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription())) {
            layoutFinishing.setVisibility(View.VISIBLE);
            txtFinishingMethod.setText(currentContractProd.getFinishingMethodDTO().getFinishingMethodDescription());
        }

        // The billing description is looked up from both the billing screen id and the inventory
        // billing type.
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));

        // The edit fields are seeded from the contract only on the first refresh. editValuesLoaded
        // is set after the SRC and replacement fields are filled below. A null rent price leaves
        // the field empty rather than showing 0.
        if (!editValuesLoaded) {
            editRentalAmount.setText(currentContractProd.getRentPrice() != null ? Utils.formatDouble(currentContractProd.getRentPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        }
        // The strike-through flag is OR-ed into the existing paint flags so other flags survive.
        // Repeating this on each resume is harmless because the bit is already set.
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalReplacement.setPaintFlags(txtOriginalReplacement.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalSrc.setPaintFlags(txtOriginalSrc.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalWash.setPaintFlags(txtOriginalWash.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        if (!editValuesLoaded) {
            editCirculatingInv.setText("0");
        }
        // The rental cost is recomputed every refresh, even when the inputs were kept, so it
        // always matches the current rent and circulating inventory text.
        editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

        if (!editValuesLoaded) {
            editWash.setText(currentContractProd.getWashPrice() != null ? Utils.formatDouble(currentContractProd.getWashPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
        }

        // Original labels show a null contract price as "$ 0" formatted, while the matching edit
        // fields stay empty for null.
        txtOriginalRental.setText("$ " + Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalReplacement.setText("$ " + Utils.formatDouble(currentContractProd.getReplacementPrice() != null ? currentContractProd.getReplacementPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalSrc.setText("$ " + Utils.formatDouble(currentContractProd.getSrc(), 2));
        txtOriginalWash.setText("$ " + Utils.formatDouble(currentContractProd.getWashPrice() != null ? currentContractProd.getWashPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));

        // The SRC section is shown only when the contract SRC is positive. Its field is still
        // seeded, so createCustomerProduct reads a formatted value even when the section is
        // hidden.
        layoutSrc.setVisibility(currentContractProd.getSrc() > 0 ? View.VISIBLE : View.GONE);
        if (!editValuesLoaded) {
            editSrc.setText(Utils.formatDouble(currentContractProd.getSrc(), 2));

            editReplacementAmount.setText(currentContractProd.getReplacementPrice() != null ? Utils.formatDouble(currentContractProd.getReplacementPrice(), RouteAssistantApp.getNoOfPriceDecimals()) : "");
            editValuesLoaded = true;
        }

        deliveryFullProcessing.refreshData();

        // The rent, wash and replacement fields follow the contract's billing-editable flag, while
        // SRC follows the logistics-editable flag instead.
        editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        editWash.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        editSrc.setContractAndHeaderSettings(currentContractProd.getContractDTO().isLogisticsEditable());
        editReplacementAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());

        refreshInsuranceFieldsData();
    }


    @Override
    protected void initListeners() {
        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The rental cost is updated before the original-price check, so the cost reflects
                // each keystroke. For example, rent price 5.00 with "4" typed makes the struck
                // label visible. With a null rent price, typing "0" keeps it invisible and only a
                // value above 0 shows it.
                editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));
                double newEnteredValue = Utils.getDouble(editRentalAmount.getText().toString());
                txtOriginalRental.setVisibility((currentContractProd.getRentPrice() != null && currentContractProd.getRentPrice() != newEnteredValue) || (currentContractProd.getRentPrice() == null && newEnteredValue > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editCirculatingInv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Circulating inventory changes also rebuild the options menu, so menu items are
                // recomputed against the new quantity.
                editRentalCost.setText(Utils.formatDouble(getRentalCost(), RouteAssistantApp.getNoOfPriceDecimals()));

                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editReplacementAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newEnteredValue = Utils.getDouble(editReplacementAmount.getText().toString());
                // Replacement uses the same null-aware rule as rent: the struck label is shown
                // when the value differs from a non-null contract price, or is positive when the
                // contract price is null.
                txtOriginalReplacement.setVisibility((currentContractProd.getReplacementPrice() != null && currentContractProd.getReplacementPrice() != newEnteredValue) || (currentContractProd.getReplacementPrice() == null && newEnteredValue > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editSrc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newEnteredValue = Utils.getDouble(editSrc.getText().toString());
                // The contract SRC is a primitive here, so there is no null branch. Clearing the
                // field makes Utils.getDouble's result the value compared against it.
                txtOriginalSrc.setVisibility(currentContractProd.getSrc() != newEnteredValue ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        editWash.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                double newEnteredValue = Utils.getDouble(editWash.getText().toString());
                txtOriginalWash.setVisibility((currentContractProd.getWashPrice() != null && currentContractProd.getWashPrice() != newEnteredValue) || (currentContractProd.getWashPrice() == null && newEnteredValue > 0) ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        initInsuranceListeners();
    }


    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal label appears only when the product has a season type id. The other
        // sections are always shown on this screen.
        txtSeasonalItem.setVisibility(currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutCirculatingInv.setVisibility(View.VISIBLE);
        layoutRentalCost.setVisibility(View.VISIBLE);
        layoutWash.setVisibility(View.VISIBLE);
        layoutReplacement.setVisibility(View.VISIBLE);

        showAndPopulateInsuranceFields();
        deliveryFullProcessing.showRequiredFields();
    }


    /**
     * Multiplies the rent field by the circulating inventory field. For example, "2.50" and "4"
     * give 10.0. Empty or non-numeric text in either field makes Double.parseDouble throw
     * NumberFormatException, which yields 0 instead of failing the watcher.
     */
    private double getRentalCost() {
        try {
            double rentalAmount = Double.parseDouble(editRentalAmount.getText().toString());
            double circulationInv = Double.parseDouble(editCirculatingInv.getText().toString());
            return rentalAmount * circulationInv;
        } catch (NumberFormatException e) {
            return 0;
        }
    }


    @Override
    protected void createBillingTransaction() {
        try {
            // The customer product insert and the billing transaction write run inside one ORMLite
            // transaction, so an exception in either rolls back both. The exception is then logged
            // and not rethrown, so the caller gets no signal of failure.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {

                        @Override
                        public Void call() throws Exception {
                            // This must run first, because it fills customerProductDTO, which the
                            // following setters read.
                            createCustomerProduct();

                            TransactionDTO transactionDTO = createNewBillingTransaction();
                            // The eight double slots are stored as pairs: contract value then
                            // customer value, for rent, replacement and wash. Slot 7 holds the
                            // contract SRC and slot 8 the customer's SRC.
                            transactionDTO.setDouble1(currentContractProd.getRentPrice());
                            transactionDTO.setDouble2(customerProductDTO.getRentPrice());
                            transactionDTO.setDouble3(currentContractProd.getReplacementPrice());
                            transactionDTO.setDouble4(customerProductDTO.getReplacementPrice());
                            transactionDTO.setDouble5(currentContractProd.getWashPrice());
                            transactionDTO.setDouble6(customerProductDTO.getWashPrice());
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
    protected void createCustomerProduct() {
        // Starts from the minimal customer product object, then sets each of the four prices from
        // the contract value and the parsed field text through getCorrectPrice. SRC is stored in
        // the sysReplPerc property.
        createCustomerProductObjectWithMinData();

        customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(),
                Utils.getDouble(editRentalAmount.getText().toString())));
        customerProductDTO.setReplacementPrice(getCorrectPrice(currentContractProd.getReplacementPrice(),
                Utils.getDouble(editReplacementAmount.getText().toString())));
        customerProductDTO.setSysReplPerc(getCorrectPrice(currentContractProd.getSrc(),
                Utils.getDouble(editSrc.getText().toString())));
        customerProductDTO.setWashPrice(getCorrectPrice(currentContractProd.getWashPrice(),
                Utils.getDouble(editWash.getText().toString())));

        // create inserts a new row rather than updating, so each call adds another customer
        // product record.
        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }


    public long getCircInventory() {
        // Returns 0 when Utils.isNumber rejects the text, for example when the field is empty.
        // Otherwise the text is parsed as a long.
        return Utils.isNumber(editCirculatingInv.getText().toString()) ? Long.parseLong(editCirculatingInv.getText().toString()) : 0;
    }


    @Override
    protected boolean areAllFieldsFilled() {
        // An empty circulating inventory field always blocks completion. "0" blocks it only for
        // products that are not uniquely coded. Only the exact text "0" is matched here, not
        // variants like "00".
        if (("0".equals(editCirculatingInv.getText().toString()) && !currentContractProd.isUniquelyCoded()) || "".equals(editCirculatingInv.getText().toString())) {
            return false;
        }

        // The delivery checks run before the inherited checks. The first failing check returns
        // false and skips the rest.
        if (!deliveryFullProcessing.areAllFieldsFilled()) {
            return false;
        }

        return super.areAllFieldsFilled();
    }


    @Override
    public boolean areThereLastMinuteRestrictionsToApply() {
        // The four restricted fields are checked in a fixed order, returning true at the first one
        // whose last-minute decrease restriction applies. False is returned only when none of them
        // do.
        if (editRentalAmount.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }
        if (editReplacementAmount.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }
        if (editSrc.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }
        if (editWash.areLastMinuteDecreaseRestrictionsApplied()) {
            return true;
        }

        return false;
    }


}
