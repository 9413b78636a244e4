/*
 * Runs the BM-1 billing screen for a contract's service product. On resume it shows the rental
 * rate, service quantity and total cost fields and fills their texts. Edits to the rate or
 * quantity recompute the total and whether the struck-through original rental shows. When billing
 * is created, one ORMLite database transaction creates a customer product, then a billing
 * transaction, then one UIS item and one linked unit transaction per unit of quantity. The order
 * inside that transaction matters: later steps read the customer product and the billing
 * transaction id that earlier steps store in fields.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.customviews.AccessRestrictedEditText;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.UISItemDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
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
 * BM-1 screen from Additional Products made for service products
 */
public class BM1ServiceActivity extends BMGeneralActivity {

    private static final String TAG = BM1ServiceActivity.class.getName();


    //GUI
    private TextView txtSeasonalItem;
    private TextView txtBillingMethod;
    private TextView txtProductDesc;
    private LinearLayout layoutRental;
    private LinearLayout layoutBillingQty;
    private LinearLayout layoutTotalCost;
    private LinearLayout layoutDelivery;
    private View          divider;
    private EditText      editTotalCostAmount;
    private AccessRestrictedEditText editRentalAmount;
    private TextView      txtOriginalRental;

    /**
     * Id of the billing transaction saved by createBillingTrans; each per-unit transaction stores
     * it in long15, so it is only meaningful after createBillingTrans has run in the same database
     * transaction.
     */
    private long billingTransactionID;

    private LinearLayout layoutBillingMethod;
    /**
     * Stop and route are captured once in initViewAndData; the route goes on every unit
     * transaction, the stop only outside off-cycle mode.
     */
    private StopDTO currentStop;
    private RouteDTO currentRoute;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so visibility and texts are reapplied each time the screen returns
        // to the foreground, not only on first creation.
        refreshData();
    }


    private void refreshData() {
        //check which fields are required to be shown
        showRequiredFields();
        updateFields();
    }

    /**
     * Method used to init the view and the data used on screen
     */
    @Override
    protected void initViewAndData() {
        currentStop = RouteAssistantApp.getCurrentStop();
        currentRoute = RouteAssistantApp.getCurrentRoute();
        //initialize the current contract product
        currentContractProd = DatabaseHelper.getInstance().getContractProdDBManager().queryForId(RouteAssistantApp.getCurrentContractProductId());
        //initialize the current customer
        currentCustomerDTO = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());

        // Reloads the linked product's columns from the database before the product is attached to
        // UIS items and its id is copied into unit transactions.
        DatabaseHelper.getInstance().getProductDbMgr().refresh(currentContractProd.getProductDTO());
        // The delivery screen id is stored as a long on the contract product and narrowed to int
        // for the delivery processing helper.
        setDeliveryFullProcessing(new DeliveryFullProcessing(this, (int) currentContractProd.getDeliveryScreenId()));
        layoutBillingMethod = findViewById(R.id.layoutBilling);

        txtSeasonalItem = findViewById(R.id.txtSeasonalItem);

        TextView inputLabelBillingQty = findViewById(R.id.billingQuantity);
        // The shared billing quantity label is relabelled, because on this screen the quantity
        // counts service units.
        inputLabelBillingQty.setText(getApplicationContext().getResources().getString(R.string.serviceQty));
        txtBillingMethod = findViewById(R.id.txtBillingMethod);
        txtProductDesc = findViewById(R.id.txtProductDesc);
        layoutRental = findViewById(R.id.layoutRent);
        layoutBillingQty = findViewById(R.id.layoutBillingQty);
        layoutTotalCost = findViewById(R.id.layoutTotalCost);
        editRentalAmount = findViewById(R.id.editRentalAmount);
        editBillingQty = findViewById(R.id.editBillingQty);
        layoutDelivery = findViewById(R.id.layout_delivery);
        divider = findViewById(R.id.dividerBillingDelivery);
        layoutGainReason = findViewById(R.id.layoutGainReason);

        //limit the rental amount to 7 digits and the configured number of price decimals
        InputFilter[] fArray = new InputFilter[1];
        // setFilters replaces any filters already on the field, so this single decimal filter is
        // the only one applied to the rental amount.
        fArray[0] = new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals());
        editRentalAmount.setFilters(fArray);
        // A missing contract rent price starts the field at 0, formatted with the configured price
        // decimals.
        editRentalAmount.setText(Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalRental = findViewById(R.id.txtOriginalRental);

        editTotalCostAmount = findViewById(R.id.editTotalCostAmount);
    }

    /**
     * Method used to set the listeners for the components used on screen
     */
    @Override
    protected void initListeners() {
        //changes made to billing quantity editText
        editBillingQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke in quantity or rate recomputes the total immediately, with no
                // separate confirm step.
                updateTotalCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editRentalAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateTotalCostAmount();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Checks if all the required fields are filled
     *
     * @return true if the rental amount and billing quantity are filled and the general checks pass
     */
    @Override
    protected boolean areAllFieldsFilled() {
        // Either field being empty blocks billing before the superclass checks run; the superclass
        // result decides otherwise.
        if ("".equals(editRentalAmount.getText().toString()) ||
                "".equals(editBillingQty.getText().toString())) {
            return false;
        }
        return super.areAllFieldsFilled();
    }

    @Override
    protected void createBillingTransaction() {
        try {
            // callInTransaction commits only if call() returns normally and rolls back on an
            // exception, so a failure in any of the three steps leaves none of their rows saved.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Order is required: createBillingTrans reads the replacement price
                            // set by createCustomerProduct, and the unit entries read
                            // billingTransactionID set by createBillingTrans.
                            createCustomerProduct();
                            createBillingTrans();
                            createUISItemDTOAndTransactionEntries();
                            return null;
                        }
                    });

        } catch (Exception e) {
            // The exception is only logged, not rethrown, so callers of createBillingTransaction
            // get no failure signal beyond the rollback.
            RaLog.e(TAG, e);
        }
    }

    /**
     * Updates the text for the different views from the screen
     */
    private void updateFields() {
        //set method text
        txtBillingMethod.setText(BillingScreenDefinitionEnum.getDescription(currentContractProd.getBillingScreenId(), currentContractProd.getInventoryBillingType()));

        //set contract product view
        txtProductDesc.setText(currentContractProd.getContractProductMinInfo());

        //set Original Rental View start
        String strOriginalRentAmount = Utils.formatDouble(currentContractProd.getRentPrice() != null ? currentContractProd.getRentPrice() : 0, RouteAssistantApp.getNoOfPriceDecimals());
        // The strike-through flag is ORed into the current paint flags so other flags already on
        // the view are kept.
        txtOriginalRental.setPaintFlags(txtOriginalRental.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        strOriginalRentAmount = "$ " + strOriginalRentAmount;
        txtOriginalRental.setText(strOriginalRentAmount);
        //set Original Rental View end

        //Setting the contract permission settings. Start
        editRentalAmount.setContractAndHeaderSettings(currentContractProd.getContractDTO().isBillingEditable());
        //Setting the contract permission settings. End
    }

    /**
     * Shows the required fields for this billing method
     */
    private void showRequiredFields() {
        layoutBillingMethod.setVisibility(View.VISIBLE);
        // The seasonal label is shown only when the contract product has a season type id.
        txtSeasonalItem.setVisibility(currentContractProd.getSeasonTypeID() != null ? View.VISIBLE : View.GONE);
        layoutRental.setVisibility(View.VISIBLE);
        layoutBillingQty.setVisibility(View.VISIBLE);
        layoutTotalCost.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE hides these views while keeping their layout space.
        divider.setVisibility(View.INVISIBLE);
        layoutDelivery.setVisibility(View.INVISIBLE);
        layoutGainReason.setVisibility(View.INVISIBLE);
    }

    /**
     * To be called in case that the qty or the billing rate are modified
     */
    @Override
    protected void updateTotalCostAmount() {
        double rentRate = Utils.getDouble(editRentalAmount.getText().toString());
        // A quantity that is not a number counts as 0, so the total becomes 0; for example
        // quantity 3 and rate 12.50 give 37.5, shown with the configured decimals.
        int produceQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;
        double totalAmount = produceQty * rentRate;

        editTotalCostAmount.setText(Utils.formatDouble(totalAmount, RouteAssistantApp.getNoOfPriceDecimals()));

        //the original rental is shown only when the entered rate differs from the contract rent price
        txtOriginalRental.setVisibility((currentContractProd.getRentPrice() == null
                || rentRate == currentContractProd.getRentPrice().doubleValue())
                && (currentContractProd.getRentPrice() != null || !(rentRate > 0.0)) ? View.INVISIBLE : View.VISIBLE);
    }


    /**
     * Creates a customerproduct object
     */
    @Override
    protected void createCustomerProduct() {
        // The superclass fills the base fields of customerProductDTO, which this method then
        // completes and saves.
        createCustomerProductObjectWithMinData();
        //Save the Billing Rental Rate
        customerProductDTO.setRentPrice(getCorrectPrice(currentContractProd.getRentPrice(), Utils.getDouble(editRentalAmount.getText().toString())));
        customerProductDTO.setReplacementPrice(currentContractProd.getReplacementPrice());

        DatabaseHelper.getInstance().getCustProdDBMgr().create(customerProductDTO);
    }


    /**
     * Creates the transaction for billing
     */
    private void createBillingTrans() {
        TransactionDTO transactionDTO = createNewBillingTransaction();

        //Save Rent Price
        transactionDTO.setDouble1(currentContractProd.getRentPrice());
        //Save Billing Rental Rate
        transactionDTO.setDouble2(Utils.getDouble(editRentalAmount.getText().toString()));
        //Save Original Replacement value
        transactionDTO.setDouble3(currentContractProd.getReplacementPrice());
        // Uses the replacement price just copied onto the customer product, so
        // createCustomerProduct must run first.
        transactionDTO.setDouble4(customerProductDTO.getReplacementPrice());
        transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate())); //now

        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
        // The saved row is refreshed before its id is read, since that id links every unit
        // transaction back to this billing transaction.
        DatabaseHelper.getInstance().getTransactionDBManager().refresh(transactionDTO);
        billingTransactionID = transactionDTO.getId();
    }


    /**
     * Creates a uisitem and transaction entry needed to keep track of billingQuantity
     */
    private void createUISItemDTOAndTransactionEntries() {
        //create qty of UISItemDTO and TransactionDTO as per the billingQty
        int produceQty = Utils.isNumber(editBillingQty.getText().toString()) ? Integer.parseInt(editBillingQty.getText().toString()) : 0;

        // One UIS item and one unit transaction are written per unit, so quantity 3 yields three
        // pairs and quantity 0 or a non-numeric entry yields none.
        for (int it = 0; it < produceQty; it++) {
            UISItemDTO uisItemDTO = new UISItemDTO();
            uisItemDTO.setCustomerDTO(currentCustomerDTO);
            //no RFID for BM1
            uisItemDTO.setIdCode(null);
            uisItemDTO.setLocation(currentContractProd.getProductDescription());
            uisItemDTO.setProductDTO(currentContractProd.getProductDTO());
            uisItemDTO.setPlpcId(-1L);
            uisItemDTO.setStatusCode("2");
            uisItemDTO.setServiceStatusCode("23");
            uisItemDTO.setMobileDeviceDataDTO(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            DatabaseHelper.getInstance().getUISItemDBManager().create(uisItemDTO);
            // Refreshing after create makes the item's id available for long16 on the matching
            // unit transaction below.
            DatabaseHelper.getInstance().getUISItemDBManager().refresh(uisItemDTO);

            TransactionDTO billingUnitTransactionDTO = new TransactionDTO();
            billingUnitTransactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            billingUnitTransactionDTO.setRouteDto(currentRoute);
            // In off-cycle mode no stop is attached and the status is 1 instead of 0.
            if (!RouteAssistantApp.isOffCycleMode()) {
                billingUnitTransactionDTO.setStopID(currentStop.getOriginalID());
                billingUnitTransactionDTO.setStopDto(currentStop);
            }
            billingUnitTransactionDTO.setCustomerID(currentCustomerDTO.getId());
            billingUnitTransactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            billingUnitTransactionDTO.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
            billingUnitTransactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            billingUnitTransactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            billingUnitTransactionDTO.setType(851);

            //Setting the string fields
            billingUnitTransactionDTO.setString1(null);
            billingUnitTransactionDTO.setString2(null);
            billingUnitTransactionDTO.setString3(null);

            //Setting the long fields
            billingUnitTransactionDTO.setLong1(currentContractProd.getProductDTO().getId());
            billingUnitTransactionDTO.setLong2(currentContractProd.getSizeDTO().getId());
            billingUnitTransactionDTO.setLong3(currentContractProd.getFinishingMethodDTO().getID());
            // long15 links the unit to the billing transaction and long16 links it to the UIS item
            // created in this same pass of the loop.
            billingUnitTransactionDTO.setLong15(billingTransactionID);
            billingUnitTransactionDTO.setLong16(uisItemDTO.getId());

            DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(billingUnitTransactionDTO);
        }
    }


    @Override
    public boolean areThereLastMinuteRestrictionsToApply() {
        // Whether last-minute restrictions apply is decided entirely by the rental amount field's
        // own decrease restriction state.
        return editRentalAmount.areLastMinuteDecreaseRestrictionsApplied();
    }
}
