/*
 * Replaces one item of a wearer's inventory. It loads the wearer, stop, customer, route and
 * inventory line by the IDs held in RouteAssistantApp, shows their details with a reason-code
 * spinner, and writes a replacement transaction on save. Saving first requires a real reason code,
 * then shows the merchandise buyout charge dialog or the yes/no reason question. The choice
 * depends on the module flag and whether the customer product is buyout. A yes answer runs
 * processReplaceWearerInventory and then moves on to scanning returned items or to the wearer
 * inventory screen.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.MerchandiseBuyoutChargeDialog;
import abs.ra.fragment.QuestionReasonCodeDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.WearerUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements the question dialog listener, so the dialog's yes and no answers call back into
 * onOkReasonCodeDialog and onNoReasonCodeDialog.
 */
public class ReplaceWearerInventoryActivity extends BasicActivity implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener {

    private TextView txtAccountNumber;
    private TextView txtCurrentSize;
    private TextView txtChgWeek;
    private TextView txtMaxInv;
    private TextView txtFinMethod;
    private TextView txtCustomerName;
    private TextView txtEmblemTempl;
    private TextView txtWearerNrAndName;
    private TextView txtProductDesc;

    /**
     * Reason chosen in the spinner. It stays null until a selection arrives, and
     * createInventoryTransaction rereads it from the spinner.
     */
    private ReasonCodeDTO selectedReasonCode;
    private Spinner spinnerReason;
    private TextView txtGrade;
    private EditText editRemark;

    /**
     * Loaded once in onCreate and read by display, dialogs and transaction code. Only
     * createInventoryTransaction queries the inventory row again.
     */
    private WearerInventoryDTO currentWearerInventory;
    private CustomerDTO currentCustomer;
    private WearerDTO currentWearer;
    private StopDTO currentStop;
    private RouteDTO currentRoute;
    private ProductDTO currentProduct;
    private SizeDTO currentSize;
    private FinishingMethodDTO currentFinishingMethod;
    private EmblemTemplateDTO currentEmblemTemplate;
    private GradeDTO currentGrade;

    /**
     * Set only inside processReplaceWearerInventory, before createInventoryTransaction reads it
     * for Long9 and Long10, so that order of calls must hold.
     */
    private boolean isMBYO;
    /**
     * True when the MERCHANDISEBUYOUTCHARGE module is present. Every buyout branch checks this
     * first, so without the module isMBYO and existNonMBYO have no effect.
     */
    private boolean hasMerchandiseBuyoutCharge;
    /**
     * True when the customer product is not merchandise buyout. It stays false without the module,
     * which the save branch tolerates by checking the module first.
     */
    private boolean existNonMBYO;
    /**
     * True once processReplaceWearerInventory has committed its database transaction.
     */
    private boolean replaceSaved;

    /**
     * Screen Initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_replace_wearer_inventory);

        hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");

        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        txtWearerNrAndName = findViewById(R.id.txtWearerNrReplaceComplete);
        txtProductDesc = findViewById(R.id.txtProductDescReplaceComplete);
        txtCurrentSize = findViewById(R.id.txtCurrentSizeReplaceComplete);
        txtFinMethod = findViewById(R.id.txtFinMethodReplaceComplete);
        txtEmblemTempl = findViewById(R.id.txtEmblemTemplReplaceComplete);
        txtChgWeek = findViewById(R.id.txtChgWeekReplaceComplete);
        txtMaxInv = findViewById(R.id.txtMaxInvReplaceComplete);
        spinnerReason = findViewById(R.id.spinnerReasonReplaceComplete);
        txtGrade = findViewById(R.id.txtGradeReplaceComplete);
        editRemark = findViewById(R.id.editRemarkReplaceComplete);

        // currentWearer and currentWearerInventory are dereferenced below without null checks, so
        // their stored IDs must resolve to rows.
        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
        currentProduct = currentWearerInventory.getProductDTO();
        currentSize = currentWearerInventory.getSizeDTO();

        WearerFunctionDTO currentWearerFunction = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());
        currentFinishingMethod = currentWearerInventory.getFinishingMethodDTO();
        currentEmblemTemplate = currentWearerInventory.getEmblemTemplateDTO();

        // selectedReasonCode has not been set by the spinner yet at this point, and the grade is
        // not recomputed when the reason changes later.
        currentGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer,
                selectedReasonCode, currentWearerFunction, currentWearerInventory);

        // Only reason codes for transaction type 312 are offered.
        List<ReasonCodeDTO> reasonCodes = DatabaseHelper.getInstance().getAdjustmentReasonDBManager()
                .getAllReasonCodesByTransactionType(312L);
        // With no reason codes, the spinner holds a single message string. That string is not a
        // ReasonCodeDTO, so validateObject rejects every save on this screen.
        if (reasonCodes == null || reasonCodes.isEmpty()) {
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            arrayAdapter.add(getResources().getString(R.string.txtNoReasonDefined));
            this.spinnerReason.setAdapter(arrayAdapter);
            this.spinnerReason.setSelection(0);
        } else {
            ArrayAdapter<ReasonCodeDTO> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                    reasonCodes);
            this.spinnerReason.setAdapter(arrayAdapter);
            this.spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long idx) {
                    // The instanceof check keeps a non-reason entry from being cast.
                    if (spinnerReason.getItemAtPosition(position) instanceof ReasonCodeDTO) {
                        selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(position);
                    } else {
                        selectedReasonCode = null;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        TextWatcher inputTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        this.editRemark.addTextChangedListener(inputTextWatcher);

        // Queried once at startup; the result decides which confirmation dialog appears on save.
        if (hasMerchandiseBuyoutCharge) {
            existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(),
                    currentWearerInventory.getProductDTO().getId());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_replace_inventory_line_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Controls initialization
     */
    @Override
    public void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void initListeners() {
    }

    @Override
    public void mapObjectToView() {
        // Without a wearer or customer, the header and detail fields are left unfilled.
        if (this.currentWearer == null || this.currentCustomer == null) {
            return;
        }

        this.txtCustomerName.setText(this.currentCustomer.getCustomerName());
        this.txtAccountNumber.setText(String.valueOf(this.currentCustomer.getCustomerNumber()));
        this.txtWearerNrAndName.setText(this.currentWearer.getWearerNumber() + " "
                + this.currentWearer.getFullName());
        this.txtProductDesc.setText(this.currentProduct.getProductDescription());
        this.txtCurrentSize.setText(this.currentSize.getSizeDescription());
        // Finishing method and emblem template may be absent and then show as empty text.
        this.txtFinMethod.setText((this.currentFinishingMethod != null ? this.currentFinishingMethod
                .getFinishingMethodDescription() : ""));
        this.txtEmblemTempl.setText((this.currentEmblemTemplate != null ? this.currentEmblemTemplate
                .getTemplateDescription() : ""));
        this.txtChgWeek.setText(currentWearerInventory.getChangesPerWeek() + "");
        this.txtMaxInv.setText(currentWearerInventory.getMaxInv() + "");
        // String concatenation uses the grade's toString, and prints null when no default grade
        // was found.
        this.txtGrade.setText(currentGrade + "");
    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    // Button Event Handler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save validates first. With the module on and a buyout product, the buyout charge dialog
        // appears; otherwise the yes/no reason question does.
        if (item.getItemId() == R.id.action_saveReplace) {
            if (validateObject()) {
                if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
                    showMerchaniseBuyoutChargeDialog();
                } else {
                    showQuestionReasonCodeDialog();
                }
            }
        }
        // The item is always passed on to the base class, including after save has been handled.
        return super.onOptionsItemSelected(item);
    }

    protected void processReplaceWearerInventory() {
        replaceSaved = false;
        try {
            // All writes below share one ORMLite transaction, so an exception thrown out of call
            // rolls the inventory update and damaged-item processing back together.
            TransactionManager.callInTransaction(
                    DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            // Computed first because the transaction built on the next step copies
                            // buyout-dependent values into Long9 and Long10.
                            isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(
                                    currentWearerInventory.getCustomerID(),
                                    currentWearerInventory.getProductDTO().getId());

                            // Create new transaction and Save
                            TransactionDTO transaction = createInventoryTransaction();
                            if (transaction == null) {
                                throw new IllegalStateException("Replacement transaction was not stored");
                            }
                            currentWearerInventory.setTransaction(transaction);

                            // Loss status and quantity to return depend on merchandise buyout
                            if (hasMerchandiseBuyoutCharge && isMBYO) {
                                // With the module on and a buyout product, the line records loss
                                // status 0 and nothing to return.
                                currentWearerInventory.setLossStatus(0);
                                currentWearerInventory.setQtyToBeReturned(0);
                            } else {
                                // Otherwise everything in circulation is due back, e.g. circInv 3
                                // gives qtyToBeReturned 3 with loss status 1.
                                currentWearerInventory.setLossStatus(1);
                                currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
                            }

                            // Update Wearer Inventory set Qty to be returned to Inventory = Circ Inv, loss status
                            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);

                            // Runs after the update inside the same transaction and receives the
                            // same in-memory line with its new loss status and return quantity.
                            WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);
                            return null;
                        }
                    });
            replaceSaved = true;
        } catch (Exception e) {
            // Failures are logged and shown, and the dialog callback then stays on this screen.
            RaLog.e("", e.getMessage(), e);
            CustomToast.showLong(getApplicationContext(), "Replacement could not be saved");
        }

    }

    /**
     * Create a transaction and save
     */
    private TransactionDTO createInventoryTransaction() {
        // Returns the stored transaction, or null if anything throws, because exceptions are
        // caught and logged here instead of reaching the enclosing database transaction.
        try {
            // Reloads the inventory row by its ID rather than using currentWearerInventory.
            WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                    .queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            TransactionDTO t = new TransactionDTO();

            t.setType(RouteAssistantApp.getCurrentTransactionType());
            // Off-cycle transactions get status 1 and no stop; on-route ones get status 0 and are
            // tied to the current stop.
            t.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
            t.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            if(!RouteAssistantApp.isOffCycleMode()){
                t.setStopID(currentStop.getOriginalID());
                t.setStopDto(currentStop);
            }
            t.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            t.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            t.setRouteID(currentRoute.getOriginalRouteID());
            t.setRouteDto(currentRoute);
            t.setCustomerID(currentCustomer.getId());

            t.setWearerDto(this.currentWearer);
            t.setWearerID(this.currentWearer.getWearerID());
            t.setWearerInvDto(wearerInventoryDTO);
            t.setWearerInvID(wearerInventoryDTO.getWearerInventoryID());

            // Rereads the spinner so the saved reason matches what is shown even if no selection
            // callback fired.
            if (this.spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
                this.selectedReasonCode = (ReasonCodeDTO) this.spinnerReason.getSelectedItem();
            }

            t.setReasonCodeDTO(this.selectedReasonCode);
            // Takes the earlier of the route's driving date and today: a driving date of tomorrow
            // becomes today, while yesterday's driving date stays yesterday.
            t.setLongDate1(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
            t.setLongDate2(ABSDateUtils.getMaxDateLong());
            t.setString7(editRemark.getText().toString());
            // The numbered fields snapshot the line: Long1 max inventory, Long2 changes per week,
            // and Long3 to Long5 the product, size and finishing method IDs.
            t.setLong1((long) wearerInventoryDTO.getMaxInv());
            t.setLong2((long) wearerInventoryDTO.getChangesPerWeek());
            t.setLong3(wearerInventoryDTO.getProductDTO().getId());
            t.setLong4(wearerInventoryDTO.getSizeDTO().getId());
            t.setLong5(wearerInventoryDTO.getFinishingMethodDTO() != null
                    ? Long.valueOf(wearerInventoryDTO.getFinishingMethodDTO().getID())
                    : null);
            // Long6 stays null when the line has no emblem template.
            t.setLong6(wearerInventoryDTO.getEmblemTemplateDTO() != null
                    ? Long.valueOf(wearerInventoryDTO.getEmblemTemplateDTO().getId())
                    : null);

            // Merchandise buyout items carry no quantity to return and no loss status
            t.setLong9(hasMerchandiseBuyoutCharge && isMBYO ? 0
                    : wearerInventoryDTO.getQtyToBeReturned());
            t.setLong10(hasMerchandiseBuyoutCharge && isMBYO ? 0
                    : wearerInventoryDTO.getLossStatus());

            // The transaction is stored here, before the inventory line that refers to it is
            // updated.
            DatabaseHelper.getInstance().getTransactionDBManager().create(t);

            return t;
        } catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCodeDTO, boolean fromScanReturnedItemsButton) {
        // The replacement is written before navigating, whichever yes button was pressed.
        processReplaceWearerInventory();
        if (!replaceSaved) {
            return;
        }
        if (fromScanReturnedItemsButton) {
            // The app-wide current transaction type is set to 804 before the scan screen starts.
            RouteAssistantApp.setCurrentTransactionType(804);
            Intent intent = new Intent(ReplaceWearerInventoryActivity.this, ScanReturnedItemsActivity.class);
            intent.putExtra("backToWearerActivity", true);
            intent.putExtra("scanReturnedItems", true);
            // Passes the replaced line's ID along with two boolean flags to the scan screen.
            intent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
            startActivity(intent);
        } else {
            openWearerScreen();
        }
    }

    @Override
    public void onNoReasonCodeDialog() {
        // A no answer writes no replacement transaction here. It only calls
        // updateReplDamageTransactionsWithStatus with status 0 for this line, then returns to the
        // product view.
        WearerUtils.updateReplDamageTransactionsWithStatus(currentWearerInventory, 0);
        Intent intent = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
        // CLEAR_TOP removes activities above an existing instance of the target, and finish closes
        // this screen, so Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Open Wearer screen
     */
    public void openWearerScreen() {
        // Same navigation pattern as the no path, but targeting the wearer inventory screen.
        Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void showQuestionReasonCodeDialog() {

        QuestionReasonCodeDialog dialog = new QuestionReasonCodeDialog();
        dialog.setComesFromExchOrIncrActivity(true);
        dialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
        dialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        dialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        // The scan-now choice is hidden in off-cycle mode, leaving scan later and no.
        dialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getResources().getString(R.string.titleReplaceWearerInventory));
        // The message joins the replace question, the localized word "for" and the wearer's full
        // name, ending with a question mark.
        b.putString("PARAM_MESSAGE", getResources().getString(R.string.questionReplace)
                + " " + getString(R.string.txtFor) + " " + currentWearer.getFullName() + "?");
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleReplaceWearerInventory));
    }

    public void showMerchaniseBuyoutChargeDialog() {
        MerchandiseBuyoutChargeDialog dialog = new MerchandiseBuyoutChargeDialog();
        Bundle b = new Bundle();
        b.putString("PARAM_TITLE", getResources().getString(R.string.titleReplaceWearerInventory));
        // Uses the same title and question text as showQuestionReasonCodeDialog but sets none of
        // its button options.
        b.putString("PARAM_MESSAGE", getResources().getString(R.string.questionReplace)
                + " " + getString(R.string.txtFor) + " " + currentWearer.getFullName() + "?");
        dialog.setArguments(b);
        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleReplaceWearerInventory));

    }


    public boolean validateObject() {
        // Passes only when the selected spinner entry is a ReasonCodeDTO; a null spinner skips the
        // check and passes.
        if (this.spinnerReason != null && !(this.spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }
        return true;
    }
}
