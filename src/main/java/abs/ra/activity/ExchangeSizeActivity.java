/*
 * Lets the user swap a wearer's inventory line for a different size of the same product, while
 * keeping its finishing method, quantities and changes per week. onCreate loads the current
 * wearer, stop, customer, route and inventory line by the ids held in RouteAssistantApp. It also
 * fills the reason, grade and emblem template spinners, and mapObjectToView shows the values.
 * Saving validates the reason, then opens either the merchandise buyout dialog or the reason-code
 * question dialog. When the question dialog is confirmed, processSizeExchange runs in one ORMLite
 * database transaction. It creates the new inventory line and a transaction record, links both
 * inventory lines to that record, and marks the old line's circulating items for return unless the
 * product is buyout-charged.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.returntostock.ScanReturnedItemsActivity;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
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
import abs.ra.util.Utils;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Receives the outcome of the question dialog: onOkReasonCodeDialog saves the exchange, and
 * onNoReasonCodeDialog leaves without creating a new inventory line.
 */
public class ExchangeSizeActivity extends BasicActivity implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener {

    private static final String TAG = ExchangeSizeActivity.class.getName();
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtWearerNrAndName;
    private TextView txtProductDesc;
    private TextView txtCurrentSize;
    private TextView txtNewSize;
    private TextView txtFinMethod;
    private TextView txtChgWeek;
    private TextView txtMaxInv;

    private Spinner spinnerGrade;
    private Spinner spinnerReason;

    private ArrayAdapter<GradeDTO> adapterGrade;
    private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
    private Spinner spinnerEmblemTemplate;
    private EditText editRemark;

    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private ProductDTO currentProduct;
    private WearerInventoryDTO currentWearerInventory;
    private WearerDTO currentWearer;
    private StopDTO currentStop;
    /**
     * Kept equal to the remark field by a text watcher and written back into the field on every
     * mapObjectToView, so typed text survives a redraw of the view.
     */
    private String currentRemark = "";
    private SizeDTO currentSize;
    /**
     * Set only when the launching intent carries a sizeID extra; it stays null otherwise.
     */
    private SizeDTO selectedSize;
    private GradeDTO selectedGrade;
    private FinishingMethodDTO currentFinishingMethod;
    private EmblemTemplateDTO selectedEmbTempl;
    /**
     * Template of an existing modify-inventory transaction for this line; when present,
     * refreshEmblemTemplateCombo preselects it ahead of the line's own template.
     */
    private EmblemTemplateDTO emblemTemplateIfTransactionExists;
    private List<EmblemTemplateDTO> emblemTemplateList;
    /**
     * -1 means no replaceQty extra was passed, so the current line's max inventory is shown and
     * copied instead.
     */
    private int replaceQty = -1;

    private WearerFunctionDTO wearerFunctionDTO;
    /**
     * Set by determineAndSelectDefaultGrade; createInventoryTransaction records the chosen grade
     * only when its id differs from this one.
     */
    private GradeDTO defaultGrade;
    private ReasonCodeDTO selectedReasonCode;
    private boolean hasMerchandiseBuyoutCharge;
    /**
     * True unless the buyout module is active and the customer product is buyout-charged; together
     * with hasMerchandiseBuyoutCharge it picks the dialog shown on save.
     */
    private boolean existNonMBYO;
    /**
     * Computed inside the save transaction, before createInventoryTransaction runs, because that
     * method reads it to zero the return quantity and loss status.
     */
    private boolean isMBYO;
    /**
     * True only when the last processSizeExchange call committed its database transaction.
     */
    private boolean sizeExchangeSaved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_size_exchange);

        // The module check is read once here and reused by the save path and the transaction code.
        hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
        Intent intent = getIntent();
        // -1 marks that no size was preselected, and in that case no size lookup is done.
        long preSelectedSize = -1;
        if (intent.hasExtra("sizeID"))
            preSelectedSize = (long) (intent.getSerializableExtra("sizeID"));

        if (intent.hasExtra("replaceQty"))
            replaceQty = (int) intent.getSerializableExtra("replaceQty");

        txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
        txtWearerNrAndName = (TextView) findViewById(R.id.txtSizeExchangeWearerNr);
        txtProductDesc = (TextView) findViewById(R.id.txtProductDesc);
        txtCurrentSize = (TextView) findViewById(R.id.txtCurrentSize);
        txtNewSize = (TextView) findViewById(R.id.txtNewSize);
        txtFinMethod = (TextView) findViewById(R.id.txtFinMethod);
        spinnerEmblemTemplate = (Spinner) findViewById(R.id.spinnerExchangeSizeEmblemTemplate);
        txtChgWeek = (TextView) findViewById(R.id.txtChgWeek);
        txtMaxInv = (TextView) findViewById(R.id.txtMaxInv);
        spinnerReason = (Spinner) findViewById(R.id.spinnerSizeExchangeStyleReason);
        spinnerGrade = (Spinner) findViewById(R.id.spinnerExchangeSizeGrade);
        editRemark = (EditText) findViewById(R.id.editSizeExchangeStyleRemark);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // All context entities come from ids already stored in RouteAssistantApp, so those ids
        // must be set before this screen starts; the wearer lookup must succeed because its
        // function id is read below.
        currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

        // Product, current size and finishing method all come from the line being exchanged; only
        // the size, emblem template, grade and remark can differ on the new line.
        currentProduct = currentWearerInventory.getProductDTO();
        currentSize = currentWearerInventory.getSizeDTO();
        wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());

        currentRemark = currentWearerInventory.getRemark();

        if (preSelectedSize != -1) {
            selectedSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(preSelectedSize);
        }
        currentFinishingMethod = currentWearerInventory.getFinishingMethodDTO();

        // This list is later extended with a blank entry by refreshEmblemTemplateCombo, so its
        // size here decides whether the emblem section is shown at all.
        emblemTemplateList = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
        emblemTemplateIfTransactionExists = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().
                getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), currentWearerInventory.getId());

        //If no emblem template is available for this customer then hide spinner for emblemtemplate.
        if (emblemTemplateList.isEmpty())
            ((LinearLayout) findViewById(R.id.layoutEmblemTemplate)).setVisibility(View.GONE);
        else
            refreshEmblemTemplateCombo();

        // Reasons are filtered by the current transaction type, so the same screen lists different
        // reasons in different flows.
        List<ReasonCodeDTO> adjustmentReasons = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());

        // With no reasons defined, a plain string placeholder fills the spinner; isObjectValid
        // then always rejects saving because the selected item is not a ReasonCodeDTO, and
        // adapterReasonCode stays null.
        if (adjustmentReasons.isEmpty()) {
            ArrayAdapter<String> adaptorReason = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adaptorReason.add(getResources().getString(R.string.txtNoReasonDefined));
            spinnerReason.setAdapter(adaptorReason);
            spinnerReason.setSelection(0);
        } else {
            adapterReasonCode = new ArrayAdapter<ReasonCodeDTO>(this, android.R.layout.simple_spinner_dropdown_item, adjustmentReasons);
            spinnerReason.setAdapter(adapterReasonCode);
            // Changing the reason recomputes the default grade, because the grade manager takes
            // the reason code as one of its inputs.
            spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (spinnerReason.getItemAtPosition(position) instanceof ReasonCodeDTO) {
                        selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(position);
                    } else {
                        selectedReasonCode = null;
                    }
                    determineAndSelectDefaultGrade();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        List<GradeDTO> grades = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();

        // With no grades defined, a string placeholder is shown and adapterGrade stays null;
        // determineAndSelectDefaultGrade checks for that before selecting.
        if (grades.isEmpty()) {
            ArrayAdapter<String> adaptorGrade = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
            adaptorGrade.add(getResources().getString(R.string.txtNoGradeDefined));
            spinnerGrade.setAdapter(adaptorGrade);
            spinnerGrade.setSelection(0);
        } else {
            adapterGrade = new ArrayAdapter<GradeDTO>(this, android.R.layout.simple_spinner_dropdown_item, grades);
            spinnerGrade.setAdapter(adapterGrade);
            spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedGrade = (GradeDTO) (spinnerGrade.getItemAtPosition(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        // Only onTextChanged does work: it copies the whole field text into currentRemark on each
        // edit.
        TextWatcher textWatcherRemark = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                currentRemark = editRemark.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        editRemark.addTextChangedListener(textWatcherRemark);
        // Defaults to true so that, without the buyout module, save always goes to the question
        // dialog.
        existNonMBYO = true;
        if (hasMerchandiseBuyoutCharge) {
            existNonMBYO = !(DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(), currentWearerInventory.getProductDTO().getId()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_size_exchange_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void init() {
    }

    @Override
    public void initListeners() {
    }

    /**
     * Fills the header and product fields only when both the wearer and the customer were found;
     * otherwise the view keeps its layout defaults.
     */
    @Override
    public void mapObjectToView() {
        if (currentWearer != null && currentCustomer != null) {
            txtCustomerName.setText(currentCustomer.getCustomerName());
            txtAccountNumber.setText(String.valueOf(currentCustomer.getCustomerNumber()));
            txtWearerNrAndName.setText(currentWearer.getWearerNumber() + " " + currentWearer.getFullName());
            txtProductDesc.setText(currentProduct.getProductDescription());
            txtCurrentSize.setText(currentSize.getSizeDescription());
            txtNewSize.setText((selectedSize != null) ? selectedSize.getSizeDescription() : "");
            txtFinMethod.setText((currentFinishingMethod != null) ? currentFinishingMethod.getFinishingMethodDescription() : "");
            txtChgWeek.setText("" + currentWearerInventory.getChangesPerWeek());
            // Shows replaceQty when it was passed, for example 3, and otherwise the current line's
            // max inventory, matching what createNewWearerInventory will store.
            txtMaxInv.setText((replaceQty != -1) ? ("" + replaceQty) : ("" + currentWearerInventory.getMaxInv()) + "");

            // if there is a selectedReasonCode, select it in the spinnerReason
            if (selectedReasonCode != null) {
                spinnerReason.setSelection(adapterReasonCode.getPosition(selectedReasonCode));
                spinnerReason.setEnabled(false);
            }

            // Under the AUSCUSTOM module the grade is always recomputed and the user's earlier
            // choice is not restored.
            if (selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
                spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
            } else {
                determineAndSelectDefaultGrade();
            }
            editRemark.setText(currentRemark);
        }
    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    /**
     * Save returns false after opening a dialog; the actual database work happens only in the
     * dialog callback, onOkReasonCodeDialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save) {
            if (isObjectValid()) {
                // Buyout-charged products get the merchandise buyout dialog instead of the
                // question dialog.
                if (hasMerchandiseBuyoutCharge && !existNonMBYO) {
                    showMerchaniseBuyoutChargeDialog();
                } else {
                    showQuestionReasonCodeDialog();
                }
            }
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The steps run in order: create the new line, check buyout status, create the transaction,
     * link it to both lines, and then update the old line's return state. callInTransaction rolls
     * all of them back if call throws, and the error is only logged.
     */
    protected void processSizeExchange() {
        sizeExchangeSaved = false;
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                public Void call() throws Exception {
                    WearerInventoryDTO newWearerInventory = createNewWearerInventory();
                    isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(currentWearerInventory.getCustomerID(), currentWearerInventory.getProductDTO().getId());
                    TransactionDTO trans = createInventoryTransaction(newWearerInventory);
                    // The new line is created first so the transaction can reference it, and it is
                    // then updated to point back at that transaction.
                    newWearerInventory.setTransaction(trans);
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(newWearerInventory);
                    currentWearerInventory.setTransaction(trans);
                    // For buyout-charged products the old line is not flagged for return;
                    // otherwise its whole circulating inventory becomes the quantity to be
                    // returned, for example 5 circulating gives 5 to return.
                    if (hasMerchandiseBuyoutCharge && isMBYO) {
                        currentWearerInventory.setLossStatus(0);
                        currentWearerInventory.setQtyToBeReturned(0);
                    } else {
                        currentWearerInventory.setLossStatus(1);
                        currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
                    }
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
                    // Runs after the old line is saved, so it works on the updated loss status and
                    // return quantity.
                    WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);
                    return null;
                }
            });
            sizeExchangeSaved = true;
        } catch (Exception ex) {
            RaLog.e(TAG, ex);
        }
    }

    /**
     * Builds and persists the replacement line. It copies customer, wearer, product, finishing
     * method and changes per week from the current line, and it starts with zero circulating
     * inventory and an open-ended inactive date.
     */
    public WearerInventoryDTO createNewWearerInventory() {
        WearerInventoryDTO newWearerInventory = new WearerInventoryDTO();
        newWearerInventory.setCustomerID(currentCustomer.getId());
        newWearerInventory.setWearerDTO(currentWearer);
        newWearerInventory.setWearerEmploymentID(currentWearer.getWearerEmploymentID());
        // A zero WearerInventoryID leaves the new line without an id from the existing inventory.
        newWearerInventory.setWearerInventoryID(0);
        newWearerInventory.setProductDTO(currentProduct);
        newWearerInventory.setSizeDTO(selectedSize);
        newWearerInventory.setFinishingMethodDTO(currentFinishingMethod);
        // A template with a negative id, such as the blank spinner entry, is stored as no
        // template.
        newWearerInventory.setEmblemTemplateDTO(selectedEmbTempl == null || selectedEmbTempl.getId() < 0 ? null : selectedEmbTempl);
        newWearerInventory.setMaxInv((replaceQty == -1) ? currentWearerInventory.getMaxInv() : replaceQty);
        newWearerInventory.setCircInv(0);
        newWearerInventory.setChangesPerWeek(currentWearerInventory.getChangesPerWeek());
        // Active date is the route's driving date, capped at today: a driving date later than
        // today gives today, and an earlier one is kept.
        newWearerInventory.setDateActive(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
        newWearerInventory.setDateInactive(ABSDateUtils.getMaxDateLong());

        // The grade is set only when a real GradeDTO is selected; with the placeholder spinner the
        // new line gets no special grade.
        if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
            selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
            newWearerInventory.setSpecialGrade(selectedGrade);
        }
        newWearerInventory.setRemark(editRemark.getText().toString());
        newWearerInventory.setActiveYN(true);

        DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(newWearerInventory);
        return newWearerInventory;
    }

    private TransactionDTO createInventoryTransaction(WearerInventoryDTO newWearerInventory) {
        try {
            // Fetch current wearer inventory
            WearerInventoryDTO currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), newWearerInventory);
            // Create transaction and save
            TransactionDTO inventoryTransaction = new TransactionDTO();
            inventoryTransaction.setType(RouteAssistantApp.getCurrentTransactionType());
            // Off-cycle mode gives a different status and leaves the stop fields unset, since no
            // stop applies there.
            inventoryTransaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
            inventoryTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            if (!RouteAssistantApp.isOffCycleMode()) {
                inventoryTransaction.setStopID(currentStop.getOriginalID());
                inventoryTransaction.setStopDto(currentStop);
            }
            inventoryTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            inventoryTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            inventoryTransaction.setRouteID(currentRoute.getOriginalRouteID());
            inventoryTransaction.setRouteDto(currentRoute);
            inventoryTransaction.setCustomerID(currentCustomer.getId());
            inventoryTransaction.setWearerDto(currentWearer);
            inventoryTransaction.setWearerID(currentWearer.getWearerID());
            // The transaction carries the new line as its inventory object and the old line's
            // WearerInventoryID, tying the two together.
            inventoryTransaction.setWearerInvDto(newWearerInventory);
            inventoryTransaction.setWearerInvID(currentWearerInventory.getWearerInventoryID());
            // The reason is read again from the spinner at save time, so the spinner's current
            // item wins over the value kept from the listener.
            if (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
                selectedReasonCode = (ReasonCodeDTO) spinnerReason.getSelectedItem();
            }
            inventoryTransaction.setReasonCodeDTO(selectedReasonCode);
            // Uses the same capped driving date as the new line's active date, so the two always
            // agree.
            inventoryTransaction.setLongDate1(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
            inventoryTransaction.setLongDate2(ABSDateUtils.getMaxDateLong());

            // Rent price comes from the customer product matched to the new line, and falls back
            // to 0 when either is missing.
            inventoryTransaction.setDouble1(customerProduct != null && customerProduct.getRentPrice() != null ? customerProduct.getRentPrice().doubleValue() : 0D);
            inventoryTransaction.setString7(newWearerInventory.getRemark());
            // Generic slots hold the new line's max inventory, changes per week, product, size,
            // finishing method and optional emblem template ids.
            inventoryTransaction.setLong1((long) newWearerInventory.getMaxInv());
            inventoryTransaction.setLong2((long) newWearerInventory.getChangesPerWeek());
            inventoryTransaction.setLong3(newWearerInventory.getProductDTO().getId());
            inventoryTransaction.setLong4(newWearerInventory.getSizeDTO().getId());
            inventoryTransaction.setLong5(newWearerInventory.getFinishingMethodDTO().getID());
            inventoryTransaction.setLong6(newWearerInventory.getEmblemTemplateDTO() != null ? newWearerInventory.getEmblemTemplateDTO().getId() : null);

            // Buyout-charged products record zero for both the return quantity and the loss
            // status; otherwise the new line's own values are copied.
            Long qtyToBeReturned = (hasMerchandiseBuyoutCharge && isMBYO) ? 0L : (long) newWearerInventory.getQtyToBeReturned();
            inventoryTransaction.setLong9(qtyToBeReturned);
            Long lossStatus = (hasMerchandiseBuyoutCharge && isMBYO) ? 0L : (long) newWearerInventory.getLossStatus();
            inventoryTransaction.setLong10(lossStatus);

            // The grade is recorded only when it differs from the default, for example default id
            // 2 and chosen id 5 store 5.0 in double3, while choosing 2 leaves it unset.
            if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
                selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
                if (defaultGrade == null || selectedGrade.getId() != defaultGrade.getId()) {
                    inventoryTransaction.setDouble3(Double.valueOf(selectedGrade.getId()));
                }
            }

            DatabaseHelper.getInstance().getTransactionDBManager().create(inventoryTransaction);

            return inventoryTransaction;

        } catch (Exception ex) {
            RaLog.e(TAG, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Save is allowed only when the reason spinner holds a real ReasonCodeDTO; a placeholder or
     * empty selection shows a toast and blocks it.
     */
    public boolean isObjectValid() {
        if ((spinnerReason != null) && (!(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO))) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }
        return true;
    }

    /**
     * next is true when the user chose to scan now; otherwise the wearer inventory screen is
     * reopened.
     */
    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCodeDTO, boolean next) {
        processSizeExchange();
        if (!sizeExchangeSaved) {
            return;
        }

        if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
            // With the SMARTBARCODES module, garment ids of the old line are marked to be returned
            // after the exchange is saved.
            DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(currentWearerInventory.getWearerInventoryID(), "Y");
        }
        if (next) {
            // The transaction type is switched before the scan screen starts, and the old line's
            // id is passed so scanning targets its garments.
            RouteAssistantApp.setCurrentTransactionType(804);
            Intent scanMultipleDevIntent = new Intent(getApplicationContext(), ScanReturnedItemsActivity.class);
            scanMultipleDevIntent.putExtra("backToWearerActivity", true);
            scanMultipleDevIntent.putExtra("scanReturnedItems", true);
            scanMultipleDevIntent.putExtra("wearerInventoryForSmartBarcode", currentWearerInventory.getWearerInventoryID());
            startActivity(scanMultipleDevIntent);
        } else {
            openWearerScreen();
        }
    }

    /**
     * The user declined, so replacement-damage transactions on the current line get status 0 and
     * the product view is reopened without saving an exchange.
     */
    @Override
    public void onNoReasonCodeDialog() {
        WearerUtils.updateReplDamageTransactionsWithStatus(currentWearerInventory, 0);
        Intent intent = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The scan-now button is hidden in off-cycle mode, so there the user can only scan later or
     * decline.
     */
    public void showQuestionReasonCodeDialog() {
        QuestionReasonCodeDialog dialog = new QuestionReasonCodeDialog();
        dialog.setComesFromExchOrIncrActivity(true);
        dialog.setBtnNoMessage(getResources().getString(R.string.msgNo));
        dialog.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        dialog.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));
        dialog.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeSize));
        // The question names both sizes, so selectedSize must be set by the time save is pressed.
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange)
                + " size " + currentSize.getSizeDescription() + " with size " + selectedSize.getSizeDescription()
                + " for " + currentWearer.getFullName() + "?");
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleExchangeStyle));

    }

    /**
     * Shown instead of the question dialog when the product is buyout-charged; it gets the same
     * title and message, without the question mark.
     */
    public void showMerchaniseBuyoutChargeDialog() {
        MerchandiseBuyoutChargeDialog dialog = new MerchandiseBuyoutChargeDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeSize));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange)
                + " size " + currentSize.getSizeDescription() + " with size " + selectedSize.getSizeDescription()
                + " for " + currentWearer.getFullName());
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), getResources().getString(R.string.titleExchangeStyle));

    }

    /**
     * Clears the back stack above the wearer inventory screen and finishes this one, so Back does
     * not return to the finished exchange.
     */
    public void openWearerScreen() {
        Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The line's own special grade takes priority; only without one is a default derived from
     * customer, reason, wearer function and inventory line.
     */
    public void determineAndSelectDefaultGrade() {
        if (currentWearerInventory.getSpecialGrade() != null)
            defaultGrade = currentWearerInventory.getSpecialGrade();
        else
            defaultGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(
                    currentCustomer, selectedReasonCode, wearerFunctionDTO, currentWearerInventory);

        // no grade adapter when no grades are defined
        if (adapterGrade != null)
            spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
        selectedGrade = defaultGrade;
        // Under AUSCUSTOM the grade cannot be changed by the user, and the spinner loses its
        // background to look read-only.
        if (RouteAssistantApp.hasModule("AUSCUSTOM")) {
            spinnerGrade.setEnabled(false);
            spinnerGrade.setBackground(null);
        }
    }

    /**
     * Preselects the template of an existing transaction, otherwise the line's own template,
     * otherwise the position found for -1.
     */
    private void refreshEmblemTemplateCombo() {
        Long selectedEmblemTemplateID = -1L; // -1 = empty spinner
        // If it already exists a transaction, use the embtemplate of that transaction.
        if (emblemTemplateIfTransactionExists != null) {
            selectedEmblemTemplateID = emblemTemplateIfTransactionExists.getId();
        } else if (currentWearerInventory.getEmblemTemplateDTO() != null) {
            selectedEmblemTemplateID = currentWearerInventory.getEmblemTemplateDTO().getId();
        }

        // A blank entry is appended to the list that also backs the adapter, so the user can
        // choose no template.
        emblemTemplateList.add(new EmblemTemplateDTO());
        int selectedItem = 0;
        for (EmblemTemplateDTO embTemp : emblemTemplateList) {
            // The loop stops at the first match; for example, with three templates plus the blank
            // entry and a match on the second, selectedItem is 1.
            if (embTemp.getId() == selectedEmblemTemplateID) {
                break;
            }
            selectedItem++;
        }
        // When nothing matches, the loop ends at the list size and the selection falls back to the
        // first entry.
        if (selectedItem >= emblemTemplateList.size()) {
            selectedItem = 0;
        }

        ArrayAdapter<EmblemTemplateDTO> emblemTempAdapter = new ArrayAdapter<EmblemTemplateDTO>(this, android.R.layout.simple_spinner_dropdown_item, emblemTemplateList);
        spinnerEmblemTemplate.setAdapter(emblemTempAdapter);
        spinnerEmblemTemplate.setSelection(selectedItem);

        if (RouteAssistantApp.hasModule("UNFCUSTOM")) {
            // Products whose sort group is neither empty nor "3" are treated as rental here; a
            // rental line with no emblem template gets an orange highlight under UNFCUSTOM.
            boolean isRental = (!"".equals(currentProduct.getProductSortGroup()) && !"3".equals(currentProduct.getProductSortGroup()));
            if (!emblemTemplateList.isEmpty() && isRental && selectedEmblemTemplateID == -1) {
                ((RelativeLayout) findViewById(R.id.relativeLayoutSpinnerEmblemTemplate)).setBackgroundColor(Utils.getColor(R.color.textColorOrange));
            }
        }

        // selectedEmbTempl is set only through this listener, and createNewWearerInventory reads
        // it later to choose the new line's emblem template.
        spinnerEmblemTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedEmbTempl = (EmblemTemplateDTO) (spinnerEmblemTemplate.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

}
