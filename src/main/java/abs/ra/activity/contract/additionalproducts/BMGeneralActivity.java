/*
 * Base screen for adding a contract product to the current customer. It builds a customer product,
 * a billing transaction and its insurance rows, then hands delivery to a DeliveryFullProcessing.
 * Subclasses supply views and data through initViewAndData, which must set editBillingQty and
 * currentContractProd before onCreate reads them. A save runs clearFocusOnFields, then the
 * quantity-limit count, then an optional yes/no dialog, then createTransactions. Insurance widgets
 * follow a fixed order: initInsuranceFields finds the views and loads insurances,
 * showAndPopulateInsuranceFields fills the prices, refreshInsuranceFieldsData and
 * initInsuranceListeners then compare edits against those prices.
 */
package abs.ra.activity.contract.additionalproducts;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.contract.beans.BillingScreenDefinitionEnum;
import abs.ra.activity.contract.processes.QMGMaximumCheckProcess;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProdInsPDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RSContractProdDTO;
import abs.ra.dao.RSContractProdInsPDTO;
import abs.ra.dao.RSContractProdQMGLDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.DecimalDigitsInputFilter;
import abs.ra.util.Utils;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Abstract screen shared by add-product activities; it also handles the yes/no answer to the
 * garment-days question raised during a save.
 */
public abstract class BMGeneralActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {
    /** Set once a subclass has filled the edit fields, so a resume keeps what the user typed. */
    protected boolean editValuesLoaded;
    protected EditText editMMP;
    protected EditText editMLP;
    protected EditText editGSP;
    protected EditText editGMP;
    protected EditText editGLP;
    protected EditText editGRP;
    protected EditText editImageCareIns;

    /**
     * The contract values loaded by showAndPopulateInsuranceFields: percentages for MMP and MLP,
     * prices for the rest. They stay 0 for types absent from the contract, and the struck-through
     * originals and change checks compare against them.
     */
    protected double mmpPrice;
    protected  double mlpPrice;
    protected  double gspPrice;
    protected  double gmpPrice;
    protected  double imageCarePrice;
    protected double glpPrice;
    protected  double grpPrice;

    /**
     * Labels showing the contract value struck through; they become visible only while the
     * matching edit field holds a different number.
     */
    protected TextView txtOriginalMMP;
    protected TextView txtOriginalMLP;
    protected TextView txtOriginalGSP;
    protected TextView txtOriginalGMP;
    protected TextView txtOriginalGLP;
    protected TextView txtOriginalGRP;
    protected TextView txtOriginalImageCreIns;
    protected TextView txtImageCareInsuranceType;


    protected LinearLayout layoutMaterialMaintenanceProtection;
    protected LinearLayout layoutMaterialLossProtection;
    protected LinearLayout layoutGarmentSetupProtection;
    protected LinearLayout layoutGarmentLossProtection;
    protected LinearLayout layoutGarmentMaintenanceProtection;
    protected LinearLayout layoutGarmentRepairProtection;
    protected LinearLayout layoutProductInsuranceType;
    protected LinearLayout layoutImageCareInsurance;

    /**
     * Insurance rows loaded by initInsuranceFields; null until that runs, and every insurance
     * method skips its loop while it is null.
     */
    protected List<RSContractProdInsPDTO> rsContractProdInsurances;

    protected List<ReasonCodeDTO> gainReasonList;
    /**
     * Set directly when only one gain reason exists (the spinner is then hidden), otherwise
     * updated from spinner selections.
     */
    protected ReasonCodeDTO selectedGainReason;
    protected LinearLayout layoutGainReason;
    protected Spinner spinnerGainReason;
    protected ArrayAdapter<ReasonCodeDTO> adapterGainReason;
    protected CustomerProductDTO customerProductDTO;
    protected CustomerDTO currentCustomerDTO;
    /**
     * Injected through setDeliveryFullProcessing; saving, the start date and the delivery comment
     * all read it, so it must be set before any of them run.
     */
    protected DeliveryFullProcessing deliveryFullProcessing;
    protected RSContractProdQMGLDTO currentContractProdQMGLimit;
    protected  RSContractProdDTO currentContractProd;
    protected EditText editBillingQty;
    /**
     * Counts limit violations found during the current save attempt; clearFocusOnFields resets it
     * and createAddProductTransactions proceeds only while it is 0.
     */
    protected int noOfMaxExceeded;
    /**
     * Optional field: subclasses may leave it null, and only then is no circulating-inventory
     * check attached.
     */
    protected EditText editCirculatingInv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold the toolbar and the save and delete menu targets that the menu code
        // looks up.
        setContentView(R.layout.activity_billing_and_delivery);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Views and contract data must exist before listeners are attached, because initListeners
        // dereferences editBillingQty directly.
        initViewAndData();
        initListeners();

        // The customer is loaded after the listeners are attached; this works because the focus
        // listeners only read it later, when a field loses focus.
        currentCustomerDTO = DatabaseHelper.getInstance().getCustomerDBManager()
                .queryForId(RouteAssistantApp.getCurrentCustomerID());

        // Depends on initViewAndData having set currentContractProd; the limit is keyed by the
        // customer's contract QM group and this contract product.
        currentContractProdQMGLimit = DatabaseHelper.getInstance().getRSContractProdQmglDBManager()
                .retrieveContractProdQMGroupLimit(currentCustomerDTO.getContractQMGroupId(),
                        currentContractProd.getId());

    }

    /**
     * Must find the views, load currentContractProd and set editBillingQty; editCirculatingInv may
     * stay null.
     */
    protected abstract void initViewAndData();

    /**
     * Attaches the quantity listeners: any text change recalculates totals, and leaving a quantity
     * field runs the contract maximum check.
     */
    protected void initListeners() {
        editBillingQty.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke and on setText calls, including the reset to 0 made by
                // the focus listener.
                updateTotalCostAmount();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
        });

        editBillingQty.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                // The check runs only for customers with a positive contract QM group id. Type 1
                // marks the billing quantity. When the limit is exceeded the field is reset to
                // "0", which in turn refires the text watcher and recalculates totals.
                if (currentCustomerDTO.getContractQMGroupId() > 0 && isMaxContractQtyExceeded(Utils.getInteger(editBillingQty.getText().toString()), 1)) {
                    editBillingQty.setText(String.valueOf(0));
                }
            }
        });
        if (editCirculatingInv != null) {
            editCirculatingInv.setOnFocusChangeListener((v, hasFocus) -> {
                if (!hasFocus) {
                    // Same rule for circulating inventory, passed as type 2; a violation resets
                    // the field to "0".
                    if (currentCustomerDTO.getContractQMGroupId() > 0 && isMaxContractQtyExceeded(Utils.getInteger(editCirculatingInv.getText().toString()), 2)) {
                        editCirculatingInv.setText(String.valueOf(0));
                    }
                }
            });
        }
    }

    /**
     * Creates a fresh QMGMaximumCheckProcess on each call with this activity and the loaded limit,
     * and returns its verdict. Every true result also increments noOfMaxExceeded, which then
     * blocks the save in progress.
     */
    public boolean isMaxContractQtyExceeded(Integer qtyEntered, int type){
        boolean maximumContractQuantityExceeded =
                new QMGMaximumCheckProcess(this, currentContractProdQMGLimit).
                        isMaxContractQtyExceeded(qtyEntered.intValue(), type);
        if (maximumContractQuantityExceeded) {
            ++noOfMaxExceeded;
        }
        return maximumContractQuantityExceeded;
    }

    /**
     * Empty hook called on every billing-quantity edit; subclasses override it to recompute
     * totals.
     */
    protected void updateTotalCostAmount(){

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_billing_delivery_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles only the save item; everything else goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_saveProduct) {
            // Returning false here leaves the screen unchanged and creates no transactions.
            if (areThereLastMinuteRestrictionsToApply()){
                return false;
            }

            createAddProductTransactions();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Save path: clearing focus first fires any pending focus-loss limit checks, so
     * noOfMaxExceeded reflects current input. A nonzero count stops the save silently, since the
     * limit process was already invoked when the check ran.
     */
    protected void createAddProductTransactions() {
        clearFocusOnFields();

        if (noOfMaxExceeded == 0) {
            // Merchandise type 2 combined with route days that are null or empty asks for
            // confirmation first; a yes continues through actionYes, and a no leaves the screen
            // open with nothing saved.
            if (currentContractProd.getProductDTO().getTypeOfMerchandise() == 2
                    && (currentCustomerDTO.getGarmentRouteDays() == null
                    || "".equals(currentCustomerDTO.getGarmentRouteDays()))) {
                noGarmentsForThisCustomerQuestion();
            } else {
                createTransactions();
            }
        }
    }

    /**
     * The counter is reset before focus is cleared, so only violations found by checks fired
     * during this save attempt are counted.
     */
    private void clearFocusOnFields() {
        noOfMaxExceeded = 0;
        if (editBillingQty != null) {
            editBillingQty.clearFocus();
        }
        if (editCirculatingInv != null) {
            editCirculatingInv.clearFocus();
        }
        // Also clears focus in the delivery section; deliveryFullProcessing must therefore be
        // non-null here.
        deliveryFullProcessing.clearFocusOnTextFields();
    }
    /**
     * Fills a new customer product with the fields every subclass shares. It takes the product,
     * size, finishing method, screen ids and description from the contract product, and the start
     * date and comment from delivery processing. It is active from the start date until the
     * maximum date, and its plpc id is set to -1.
     */
    protected void createCustomerProductObjectWithMinData(){
        customerProductDTO = new CustomerProductDTO();
        customerProductDTO.setPlpcID(-1L);
        customerProductDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
        customerProductDTO.setProductDTO(currentContractProd.getProductDTO());
        customerProductDTO.setSizeDTO(currentContractProd.getSizeDTO());
        customerProductDTO.setFinMethodDTO(currentContractProd.getFinishingMethodDTO());
        // Uses the same start date as the billing transaction's longDate1, so both records agree.
        customerProductDTO.setDateActive(ABSDateUtils.fromLocalDateToLong(deliveryFullProcessing.getStartDate()));
        customerProductDTO.setDateInactive(ABSDateUtils.getMaxDateLong());
        customerProductDTO.setEmblemTemplateDTO(null);
        customerProductDTO.setActiveYn(true);
        customerProductDTO.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        customerProductDTO.setCustomCode(null);
        customerProductDTO.setCustomDescription(currentContractProd.getProductDescription());
        customerProductDTO.setConfirmOnPDAYN(false);
        customerProductDTO.setStraightEvenReturnYN(false);
        customerProductDTO.setSizeBillingGroup(null);
        customerProductDTO.setBillingScreenId((int) currentContractProd.getBillingScreenId());
        customerProductDTO.setDeliveryScreenId((int) currentContractProd.getDeliveryScreenId());
        customerProductDTO.setBillingComment(deliveryFullProcessing.getDeliveryComment());
        customerProductDTO.setContractProductId(currentContractProd.getId());
        customerProductDTO.setSeasonTypeID(currentContractProd.getSeasonTypeID());
    }

    /**
     * Subclasses must assign customerProductDTO here, typically starting from
     * createCustomerProductObjectWithMinData, before the billing transaction is built.
     */
    protected abstract void createCustomerProduct();

    /**
     * Called whenever invalidateOptionsMenu runs, for example after a gain reason change, so save
     * availability tracks the current input.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemSave = menu.findItem(R.id.action_saveProduct);

        if (areAllFieldsFilled()) {
            menuItemSave.setEnabled(true);
            // A fresh check icon is loaded each time, so the dimming set by the disabled branch
            // does not carry over.
            menuItemSave.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.check256));
        } else {
            menuItemSave.setEnabled(false);
            Drawable drawableSave = menuItemSave.getIcon();
            // mutate() gives this icon its own drawable state, so the alpha of 70 out of 255 does
            // not dim other users of the same drawable resource.
            drawableSave.mutate().setAlpha(70);
            menuItemSave.setIcon(drawableSave);

        }

        MenuItem menuItemDelete = menu.findItem(R.id.action_deleteProduct);
        // Deletion is never offered on this add screen.
        menuItemDelete.setVisible(false);


        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Default rule: the save is allowed unless the app-wide flag for an exceeded decrease
     * adjustment is set; subclasses can add their own field checks.
     */
    protected boolean areAllFieldsFilled(){
        return !RouteAssistantApp.isExceedDecreaseAdjustment();
    }

    /**
     * Builds a billing transaction of type 500 for the current route, customer, user and contract
     * product. Building it also persists one insurance row per contract insurance through
     * populateInsuranceType, so each call writes new rows. customerProductDTO must already be set,
     * because it is attached to the transaction and to those rows.
     */
    protected TransactionDTO createNewBillingTransaction(){
        TransactionDTO billingTransaction = new TransactionDTO();
        RouteDTO currentRouteDTO = RouteAssistantApp.getCurrentRoute();

        billingTransaction.setRouteDto(currentRouteDTO);
        billingTransaction.setRouteID(currentRouteDTO.getOriginalRouteID());

        // In off-cycle mode no stop is attached, and status becomes 1 instead of 0.
        if(!RouteAssistantApp.isOffCycleMode()) {
            StopDTO currentStopDTO = RouteAssistantApp.getCurrentStop();
            billingTransaction.setStopID(currentStopDTO.getOriginalID());
            billingTransaction.setStopDto(currentStopDTO);
        }

        billingTransaction.setType(500);
        billingTransaction.setStatus(RouteAssistantApp.isOffCycleMode()? 1 : 0);
        billingTransaction.setMobileDeviceData(RouteAssistantApp.getMobileDeviceData());
        billingTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        billingTransaction.setExportedTimestamp(null);
        billingTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        billingTransaction.setCustomerID(RouteAssistantApp.getCurrentCustomerID());

        billingTransaction.setLongDate1(ABSDateUtils.fromLocalDateToLong(deliveryFullProcessing.getStartDate()));
        // long1 carries the contract product id and long2 its billing screen id.
        billingTransaction.setLong1(currentContractProd.getId());
        billingTransaction.setLong2(currentContractProd.getBillingScreenId());
        // With several reasons, long7 takes the spinner's current item. With exactly one, it takes
        // that entry, because the spinner then has no adapter. With no reasons, long7 is not set.
        if (gainReasonList != null && !gainReasonList.isEmpty()) {
            long adjustmentReasonID = gainReasonList.size() > 1 ? ((ReasonCodeDTO)spinnerGainReason.getSelectedItem()).
                    getReasonCodeID() : gainReasonList.get(0).getReasonCodeID();
            billingTransaction.setLong7(adjustmentReasonID);
        }
        billingTransaction.setString1(deliveryFullProcessing.getDeliveryComment());
        billingTransaction.setCustomerProductDTO(customerProductDTO);
        populateInsuranceType(billingTransaction);
        return billingTransaction;
    }

    /**
     * Writes each contract insurance both into the transaction's numbered slots and into a new
     * stored customer insurance row linked to customerProductDTO. For each type the first double
     * is the contract value and the second is the value typed in the screen. MMP, GSP and image
     * care share string2, double11 and double12, and MLP and GMP share string3, double13 and
     * double14, so when both members of a pair occur, the later list entry sets the shared slots.
     */
    protected void populateInsuranceType(TransactionDTO billingTransactionDTO) {
        if(rsContractProdInsurances != null) {
            for (RSContractProdInsPDTO rsContractProdInsPDTO : rsContractProdInsurances) {
                CustomerProdInsPDTO customerProdInsPDTO = new CustomerProdInsPDTO();
                customerProdInsPDTO.setCustomerProduct(customerProductDTO);
                customerProdInsPDTO.setInsuranceTypeCode(rsContractProdInsPDTO.getInsuranceTypeCode());
                if(rsContractProdInsPDTO.getInsuranceTypeCode().equals("MMP")) {
                    billingTransactionDTO.setString2(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble11(rsContractProdInsPDTO.getPercentage());
                    billingTransactionDTO.setDouble12(Utils.getDouble(editMMP.getText().toString()));
                    // MMP and MLP are stored as percentages on the row; every other type below is
                    // stored as a price.
                    customerProdInsPDTO.setPercentage(billingTransactionDTO.getDouble12());
                } else if( rsContractProdInsPDTO.getInsuranceTypeCode().equals("MLP")) {
                    //MLP - Material Lost Protection
                    billingTransactionDTO.setString3(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble13(rsContractProdInsPDTO.getPercentage());
                    billingTransactionDTO.setDouble14(Utils.getDouble(editMLP.getText().toString()));
                    customerProdInsPDTO.setPercentage(billingTransactionDTO.getDouble14());
                } else if (rsContractProdInsPDTO.getInsuranceTypeCode().equals("GSP")) {
                    //GSP - Garment Setup Protection
                    billingTransactionDTO.setString2(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble11(gspPrice);
                    billingTransactionDTO.setDouble12(Utils.getDouble(editGSP.getText().toString()));
                    customerProdInsPDTO.setPrice(billingTransactionDTO.getDouble12());
                } else if (rsContractProdInsPDTO.getInsuranceTypeCode().equals("GMP")) {
                    //GMP - Garment Maintenance Protection
                    billingTransactionDTO.setString3(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble13(gmpPrice);
                    billingTransactionDTO.setDouble14(Utils.getDouble(editGMP.getText().toString()));
                    customerProdInsPDTO.setPrice(billingTransactionDTO.getDouble14());
                } else if (rsContractProdInsPDTO.getInsuranceTypeCode().equals("GLP")) {
                    //GLP - Garment Loss Protection
                    billingTransactionDTO.setString4(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble15(glpPrice);
                    billingTransactionDTO.setDouble16(Utils.getDouble(editGLP.getText().toString()));
                    customerProdInsPDTO.setPrice(billingTransactionDTO.getDouble16());
                } else if (rsContractProdInsPDTO.getInsuranceTypeCode().equals("GRP")) {
                    //GRP - Garment Repair Protection
                    billingTransactionDTO.setString5(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble17(grpPrice);
                    billingTransactionDTO.setDouble18(Utils.getDouble(editGRP.getText().toString()));
                    customerProdInsPDTO.setPrice(billingTransactionDTO.getDouble18());
                } else if (rsContractProdInsPDTO.getInsuranceTypeCode() != null && !rsContractProdInsPDTO.getInsuranceTypeCode().isEmpty()) {
                    //IMAGE CARE INSURANCE TYPE
                    billingTransactionDTO.setString2(rsContractProdInsPDTO.getInsuranceTypeCode());
                    billingTransactionDTO.setDouble11(imageCarePrice);
                    billingTransactionDTO.setDouble12(Utils.getDouble(editImageCareIns.getText().toString()));
                    customerProdInsPDTO.setPrice(billingTransactionDTO.getDouble12());
                }
                // Every list entry produces a stored row, even one whose code matched no branch;
                // such a row has a type code but no value.
                DatabaseHelper.getInstance().getCustomerProdInsPDBManager().create(customerProdInsPDTO);
            }
        }
    }

    /**
     * Loads the reasons of type "G" and decides how they are shown. With none, the section is
     * hidden and nothing is selected. With one, the section is hidden and that reason is chosen
     * directly. With two or more, they feed the spinner.
     */
    protected void initAndPopulateGainReason() {
        layoutGainReason =  (LinearLayout) findViewById(R.id.layoutGainReason);
        spinnerGainReason = (Spinner) findViewById(R.id.spinnerGainReason);
        gainReasonList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllGainLostReasonsByType("G");
        if (gainReasonList != null && !gainReasonList.isEmpty()) {
            layoutGainReason.setVisibility(View.VISIBLE);
            if (gainReasonList.size() == 1) {
                layoutGainReason.setVisibility(View.GONE);
                selectedGainReason = gainReasonList.get(0);
            } else {
                adapterGainReason = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item, gainReasonList);
                spinnerGainReason.setAdapter(adapterGainReason);
            }
        } else {
            layoutGainReason.setVisibility(View.GONE);
        }

        // The listener is attached even when the spinner has no adapter; in that case it never
        // fires.
        spinnerGainReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The menu is refreshed only when a reason was already set, so the first automatic
                // selection after the adapter is bound does not trigger a redraw.
                if (selectedGainReason != null) invalidateOptionsMenu();
                selectedGainReason = (ReasonCodeDTO) spinnerGainReason.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setDeliveryFullProcessing(DeliveryFullProcessing deliveryFullProcessing){
        this.deliveryFullProcessing = deliveryFullProcessing;
    }

    public DeliveryFullProcessing getDeliveryFullProcessing(){
        return this.deliveryFullProcessing;
    }

    /**
     * The quantity is copied from delivery processing only when the product uses the SAL billing
     * screen; otherwise the field keeps its value.
     */
    public void setBillingQty(){
        if (currentContractProd.getBillingScreenId() == BillingScreenDefinitionEnum.SAL.getScreenId()) {
            editBillingQty.setText(String.valueOf(getDeliveryFullProcessing().getBillingQty()));
        }
    }

    /**
     * Shows the insurance section only when the contract has insurances, then reveals and fills
     * one row per type. MMP and MLP take percentages and are locked by app modules. Garment and
     * image care types take prices and are editable only if the owning contract allows insurance
     * edits.
     */
    protected void showAndPopulateInsuranceFields(){
        layoutProductInsuranceType.setVisibility(rsContractProdInsurances!=null && !rsContractProdInsurances.isEmpty()? View.VISIBLE : View.GONE);
        if(rsContractProdInsurances!=null) {
            for (RSContractProdInsPDTO rsContractProdInsuranceDTO : rsContractProdInsurances) {
                if (rsContractProdInsuranceDTO.getInsuranceTypeCode().equals("MMP")) {
                    layoutMaterialMaintenanceProtection.setVisibility(View.VISIBLE);
                    mmpPrice = rsContractProdInsuranceDTO.getPercentage();
                    editMMP.setText(Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editMMP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMMPREADONLY"));
                } else if (rsContractProdInsuranceDTO.getInsuranceTypeCode().equals("MLP")) {
                    layoutMaterialLossProtection.setVisibility(RouteAssistantApp.hasModule("BUDGETPROTECTIONMLP") ? View.VISIBLE : View.GONE);
                    mlpPrice = rsContractProdInsuranceDTO.getPercentage();
                    editMLP.setText(Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                    editMLP.setEnabled(!RouteAssistantApp.hasModule("INSURANCEMLPREADONLY"));
                } else {
                    if (rsContractProdInsuranceDTO.getInsuranceTypeCode().equals("GMP")) {
                        layoutGarmentMaintenanceProtection.setVisibility(View.VISIBLE);
                        gmpPrice = rsContractProdInsuranceDTO.getPrice();
                        editGMP.setText(Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                        editGMP.setEnabled(rsContractProdInsuranceDTO.getContractProdDTO().getContractDTO().isInsuranceEditable());
                    } else if (rsContractProdInsuranceDTO.getInsuranceTypeCode().equals("GSP")) {
                        layoutGarmentSetupProtection.setVisibility(View.VISIBLE);
                        gspPrice = rsContractProdInsuranceDTO.getPrice();
                        editGSP.setText(Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                        editGSP.setEnabled(rsContractProdInsuranceDTO.getContractProdDTO().getContractDTO().isInsuranceEditable());

                    } else if (rsContractProdInsuranceDTO.getInsuranceTypeCode().equals("GLP")) {
                        layoutGarmentLossProtection.setVisibility(View.VISIBLE);
                        glpPrice = rsContractProdInsuranceDTO.getPrice();
                        editGLP.setText(Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                        editGLP.setEnabled(rsContractProdInsuranceDTO.getContractProdDTO().getContractDTO().isInsuranceEditable());
                    } else if (rsContractProdInsuranceDTO.getInsuranceTypeCode().equals("GRP")) {
                        layoutGarmentRepairProtection.setVisibility(View.VISIBLE);
                        grpPrice = rsContractProdInsuranceDTO.getPrice();
                        editGRP.setText(Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
                        editGRP.setEnabled(rsContractProdInsuranceDTO.getContractProdDTO().getContractDTO().isInsuranceEditable());
                        //IMAGE CARE INSURANCE TYPE
                    } else if(rsContractProdInsuranceDTO.getInsuranceTypeCode() != null && !rsContractProdInsuranceDTO.getInsuranceTypeCode().isEmpty()) {
                        layoutImageCareInsurance.setVisibility(View.VISIBLE);
                        imageCarePrice = rsContractProdInsuranceDTO.getPrice();
                        txtImageCareInsuranceType.setText(rsContractProdInsuranceDTO.getInsuranceTypeCode());
                        editImageCareIns.setText(Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()));
                        editImageCareIns.setEnabled(rsContractProdInsuranceDTO.getContractProdDTO().getContractDTO().isInsuranceEditable());
                    }
                }
            }
        }
    }

    /**
     * Must run before showAndPopulateInsuranceFields, refreshInsuranceFieldsData and
     * initInsuranceListeners, since they use these views and the list loaded at its end. Every
     * value field receives the same DecimalDigitsInputFilter, built with 7 and the configured
     * price decimals.
     */
    protected void initInsuranceFields(){
        layoutProductInsuranceType = (LinearLayout) findViewById(R.id.layoutProductInsuranceType);
        layoutMaterialMaintenanceProtection = (LinearLayout) findViewById(R.id.layoutMaterialMaintenanceProtection);
        layoutGarmentSetupProtection = (LinearLayout) findViewById(R.id.layoutGarmentSetupProtection);
        layoutGarmentMaintenanceProtection = (LinearLayout) findViewById(R.id.layoutGarmentMaintenanceProtection);
        layoutGarmentLossProtection = (LinearLayout) findViewById(R.id.layoutGarmentLossProtection);
        layoutGarmentRepairProtection = (LinearLayout) findViewById(R.id.layoutGarmentRepairProtection);
        layoutImageCareInsurance = (LinearLayout) findViewById(R.id.layoutImageCareInsurance);
        layoutMaterialLossProtection = (LinearLayout) findViewById(R.id.layoutMaterialLossProtection);
        editMMP = (EditText) findViewById(R.id.editMMP);
        editMMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editGSP = (EditText) findViewById(R.id.editGSP);
        editGSP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editGMP = (EditText) findViewById(R.id.editGMP);
        editGMP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editGLP = (EditText) findViewById(R.id.editGLP);
        editGLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editGRP = (EditText) findViewById(R.id.editGRP);
        editGRP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editImageCareIns = (EditText) findViewById(R.id.editImageCareIns);
        editImageCareIns.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        editMLP = (EditText) findViewById(R.id.editMLP);
        editMLP.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, RouteAssistantApp.getNoOfPriceDecimals())});

        // ORIGINAL PRICE
        txtOriginalMMP = (TextView) findViewById(R.id.txtOriginalMMP);
        txtOriginalGSP = (TextView) findViewById(R.id.txtOriginalGSP);
        txtOriginalGMP = (TextView) findViewById(R.id.txtOriginalGMP);
        txtOriginalGLP = (TextView) findViewById(R.id.txtOriginalGLP);
        txtOriginalGRP = (TextView) findViewById(R.id.txtOriginalGRP);
        txtOriginalImageCreIns = (TextView) findViewById(R.id.txtOriginalImageCreIns);
        txtImageCareInsuranceType = (TextView) findViewById(R.id.txtImageCareInsuranceType);
        txtOriginalMLP = (TextView) findViewById(R.id.txtOriginalMLP);

        // getContractInsurances takes no argument here, so the set of insurances comes entirely
        // from that DAO method.
        rsContractProdInsurances = DatabaseHelper.getInstance().getContractProdInsPDBManager().getContractInsurances();
    }

    /**
     * Strikes through the original-value labels and writes the contract values into them, with "%"
     * for the two percentage types and "$" for the price types. It should run after
     * showAndPopulateInsuranceFields; otherwise every label shows 0.
     */
    protected void refreshInsuranceFieldsData() {

        // Each setPaintFlags call ORs in the strike-through flag on top of the flags read from a
        // label, so the other paint flags are kept.
        txtOriginalMMP.setPaintFlags(txtOriginalMMP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGSP.setPaintFlags(txtOriginalGSP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGMP.setPaintFlags(txtOriginalGMP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGLP.setPaintFlags(txtOriginalGLP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalGRP.setPaintFlags(txtOriginalGRP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalImageCreIns.setPaintFlags(txtOriginalImageCreIns.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        txtOriginalMLP.setPaintFlags(txtOriginalMLP.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);


        txtOriginalMMP.setText("% " + Utils.formatDouble(mmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGSP.setText("$ " + Utils.formatDouble(gspPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGMP.setText("$ " + Utils.formatDouble(gmpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGLP.setText("$ " + Utils.formatDouble(glpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalGRP.setText("$ " + Utils.formatDouble(grpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalImageCreIns.setText("$ " +Utils.formatDouble(imageCarePrice, RouteAssistantApp.getNoOfPriceDecimals()));
        txtOriginalMLP.setText("% " + Utils.formatDouble(mlpPrice, RouteAssistantApp.getNoOfPriceDecimals()));
    }

    /**
     * Attaches one watcher per insurance field. Each watcher shows its struck-through original
     * only while the parsed input differs from the stored contract value.
     */
    protected void initInsuranceListeners(){
        editMMP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double val = Utils.getDouble(editMMP.getText().toString());
                // The comparison is an exact double comparison: with 5.0 stored, typing "5" shows
                // nothing, while "5.01" reveals the original. INVISIBLE keeps the label's space so
                // the row does not shift.
                txtOriginalMMP.setVisibility(mmpPrice != val ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editGSP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double val = Utils.getDouble(editGSP.getText().toString());
                txtOriginalGSP.setVisibility(gspPrice != val ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editGMP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double val = Utils.getDouble(editGMP.getText().toString());
                txtOriginalGMP.setVisibility(gmpPrice != val ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editGLP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                double val = Utils.getDouble(editGLP.getText().toString());
                txtOriginalGLP.setVisibility(glpPrice != val ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editGRP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                double val = Utils.getDouble(editGRP.getText().toString());
                txtOriginalGRP.setVisibility(grpPrice != val ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editImageCareIns.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                double val = Utils.getDouble(editImageCareIns.getText().toString());
                txtOriginalImageCreIns.setVisibility(imageCarePrice != val ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editMLP.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                double val = Utils.getDouble(editMLP.getText().toString());
                txtOriginalMLP.setVisibility(mlpPrice != val ? View.VISIBLE : View.INVISIBLE);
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
     * Returns null when there is no contract price. Otherwise it returns the list price if that
     * price, formatted to the configured decimals and parsed back, equals the contract price
     * exactly, and the contract price in every other case. For example, with a list price of
     * 12.3456 and a contract price of 12.35, the full 12.3456 is returned whenever formatting
     * yields "12.35".
     */
    protected Double getCorrectPrice(Double listPrice, Double contractPrice) {

        if (contractPrice == null) return null;

        if (listPrice != null && Double.parseDouble(Utils.formatDouble(listPrice.doubleValue(), RouteAssistantApp.getNoOfPriceDecimals())) == contractPrice.doubleValue()) {
            return listPrice;
        }

        return contractPrice;
    }

    /**
     * Shows the yes/no warning. Its answer comes back through actionYes or actionNo on this
     * activity, which is the dialog's listener.
     */
    private void noGarmentsForThisCustomerQuestion() {
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntYesMessage(getResources().getString(R.string.yes));
        dialog.setBntNoMessage(getResources().getString(R.string.no));
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        b.putString("PARAM_MESSAGE", getResources().getString(R.string.msgCustomerDoesNotAlreadyHaveGarmentDays));
        dialog.setArguments(b);
        // The message string doubles as the fragment tag.
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.msgCustomerDoesNotAlreadyHaveGarmentDays));
    }

    /**
     * Confirming the warning continues the save that createAddProductTransactions paused.
     */
    @Override
    public void actionYes(){
        createTransactions();
    }

    /**
     * Declining leaves the screen open and creates nothing.
     */
    @Override
    public void actionNo(){

    }

    /**
     * Final save step: the subclass writes the billing transaction, then delivery processing
     * receives the same customerProductDTO, so createBillingTransaction must leave it set. The
     * screen then confirms with a toast and closes.
     */
    public void createTransactions(){
        createBillingTransaction();
        try {
            deliveryFullProcessing.createDeliveryTransaction(customerProductDTO);
        } catch (RuntimeException e) {
            // logged by createDeliveryTransaction: nothing is confirmed and the screen stays open
            return;
        }
        CustomToast.showLong(getApplicationContext(), getString(R.string.msgNewProductSaved));
        // super.onBackPressed closes the screen through the framework's own back handling,
        // skipping any subclass override of onBackPressed.
        super.onBackPressed();
    }

    /**
     * Queries the database again on each call, using the app's current contract product id, rather
     * than returning currentContractProd.
     */
    public RSContractProdDTO getCurrentContractProdForRSCRestrictedEditText(){
        RSContractProdDTO contractProd = DatabaseHelper.getInstance().getContractProdDBManager()
                .queryForId(RouteAssistantApp.getCurrentContractProductId());
        return contractProd;
    }

    /**
     * Must build and store the billing transaction, usually through createNewBillingTransaction;
     * customerProductDTO has to be set when it returns, because createTransactions passes it on to
     * delivery.
     */
    protected abstract void createBillingTransaction();

    /**
     * Hook that lets a subclass veto the save at the last moment; by default nothing is blocked.
     */
    public boolean areThereLastMinuteRestrictionsToApply(){
        return false;
    }
}
