/*
 * Lets a user exchange a wearer's current inventory item for a different product, and possibly a
 * different size. onCreate loads the current wearer, stop, customer, route and wearer inventory
 * using the ids held in RouteAssistantApp, and takes the chosen product and size from the intent.
 * It then fills the spinners for finishing method, emblem template, reason code and grade. Saving
 * validates the form, then shows either a merchandise buyout charge dialog or a reason code
 * question dialog. The reason code dialog's OK callback runs processStyleExchange, which in one
 * database transaction creates the new inventory and an exchange transaction and retires the old
 * inventory, then moves on to scanning or back to the wearer screen. Two text watchers keep
 * changes per week and max inventory in step, and the laundry code decides which field drives the
 * other.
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
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.Utils;
import abs.ra.util.WearerUtils;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Serves as the QuestionReasonCodeDialog listener, so the dialog's OK and No answers either carry
 * out the exchange or cancel it. The DTO fields below are loaded once in onCreate and read again
 * on the save path.
 */
public class ExchangeStyleActivity extends AppCompatActivity implements QuestionReasonCodeDialog.QuestionReasonCodeDialogListener {
    private static final String TAG = ExchangeStyleActivity.class.getName();
    private CustomerDTO currentCustomer;
    private WearerDTO currentWearer;
    private WearerInventoryDTO currentWearerInventory;
    private StopDTO currentStop;
    private RouteDTO currentRoute;
    private ProductDTO currentProduct;
    /**
     * Size chosen on the previous screen. It stays null when no sizeID extra was passed, and the
     * labels then show currentSize instead.
     */
    private SizeDTO selectedSize;
    /**
     * Size of the inventory being exchanged, taken from currentWearerInventory rather than from
     * the intent.
     */
    private SizeDTO currentSize;
    private ProductDTO selectedProduct;
    private FinishingMethodDTO selectedFm;
    private EmblemTemplateDTO selectedEmbTempl;
    private Spinner spinnerFinishingMethod;
    private Spinner spinnerReason;
    private ReasonCodeDTO selectedReasonCode;
    private List<ReasonCodeDTO> reasonCodeList;
    private List<EmblemTemplateDTO> emblemTemplateList;
    /**
     * Emblem template of an existing modify-inventory transaction for the current inventory, if
     * there is one. When set, it takes precedence over the inventory's own template in the
     * default-template check.
     */
    private EmblemTemplateDTO emblemTemplateIfTransactionExists;
    private Spinner spinnerEmblemTemplate;
    private EditText editMaxInventory;
    private EditText editChangesWeek;
    private EditText editRemark;
    private Button btnAddAnotherProduct;
    private WearerFunctionDTO wearerFunctionDTO;
    private List<GradeDTO> gradeList;
    private Spinner spinnerGrade;
    private GradeDTO selectedGrade;
    private ArrayAdapter<GradeDTO> adapterGrade;
    /**
     * Grade last chosen by determineAndSelectDefaultGrade. createInventoryTransaction records the
     * chosen grade only when it differs from this one.
     */
    private GradeDTO defaultGrade;
    /**
     * Product id from the productID intent extra. It is also used to look up finishing methods and
     * default emblem templates for the new product.
     */
    long selectedProductID;
    /**
     * Fields that must be filled before saving, each mapped to its message. The LinkedHashMap
     * keeps insertion order, which is the order they are checked in.
     */
    private Map<EditText, String> requiredFields;
    /**
     * True when the MERCHANDISEBUYOUTCHARGE module is active.
     */
    private boolean hasMerchandiseBuyoutCharge;
    /**
     * False only when the buyout module is active and the product being exchanged is an MBYO
     * product for this customer. In that case saving shows the buyout charge dialog instead of the
     * reason code dialog.
     */
    private boolean existNonMBYO;
    /**
     * Set inside processStyleExchange before the transaction record is built, because
     * createInventoryTransaction and updateCurrentWearerInventory both read it.
     */
    private boolean isMBYO;
    /**
     * Result of the last processStyleExchange call. onOkReasonCodeDialog navigates away only when
     * it is true.
     */
    private boolean exchangeSucceeded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_wearer_exchangestyle);

            Intent in = getIntent();
            // The productID extra is required, since unboxing a missing extra into a primitive
            // long throws. That exception is caught by the catch at the end of onCreate and
            // logged.
            selectedProductID = (long) in.getSerializableExtra("productID");
            // -1 marks that no size was chosen. In that case selectedSize stays null.
            long selectedSizeID = (long) -1;
            if (in.hasExtra("sizeID"))
                selectedSizeID = (long) in.getSerializableExtra("sizeID");
            // -1 means no replacement quantity was passed. Any value of 0 or more replaces the
            // current max inventory in the form below.
            int replQty = -1;
            if (in.hasExtra("replaceQty"))
                replQty = (int) in.getSerializableExtra("replaceQty");

            TextView txtCustomerNameHeader = findViewById(R.id.txtCustomerNameHeader);
            TextView txtAccountNoHeader = findViewById(R.id.txtAccountNoHeader);
            TextView txtExchangeStyleWearerNumber = findViewById(R.id.txtExchangeStyleWearerNumber);
            TextView txtExchangeStyleWearerName = findViewById(R.id.txtExchangeStyleWearerName);
            TextView txtExchangeStyleExchangeProduct = findViewById(R.id.txtExchangeStyleExchangeProduct);
            TextView txtExchangeStyleProductDesc = findViewById(R.id.txtExchangeStyleProductDesc);
            TextView txtExchangeStyleProductCode = findViewById(R.id.txtExchangeStyleProductCode);
            TextView txtExchangeStyleSizeCode = findViewById(R.id.txtExchangeStyleSizeCode);

            spinnerFinishingMethod = findViewById(R.id.spinnerExchangeStyleFinMethod);
            spinnerEmblemTemplate = findViewById(R.id.spinnerExchangeStyleEmblTemplate);
            spinnerReason = findViewById(R.id.spinnerExchangeStyleReason);
            spinnerGrade = findViewById(R.id.spinnerExchangeStyleGrade);
            editChangesWeek = findViewById(R.id.editExchangeStyleChgWeek);
            editMaxInventory = findViewById(R.id.editExchangeStyleMaxInv);
            editRemark = findViewById(R.id.editExchangeStyleRemark);

            btnAddAnotherProduct = findViewById(R.id.btnAddAnotherProduct);

            // These ids were stored in RouteAssistantApp before this screen opened. currentProduct
            // and currentSize come from the inventory record, not from the intent.
            currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
            currentWearerInventory = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            currentProduct = currentWearerInventory.getProductDTO();
            currentSize = currentWearerInventory.getSizeDTO();
            wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());

            selectedProduct = DatabaseHelper.getInstance().getProductDbMgr().queryForId(selectedProductID);
            if (selectedSizeID != -1) {
                selectedSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID);
            }
            // Only finishing methods configured for this customer and the newly selected product
            // are offered.
            List<FinishingMethodDTO> fmList = DatabaseHelper.getInstance().getFinishingMethodDBMgr().getFmForCustomerAndProduct(currentCustomer.getId(), selectedProductID);
            reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
            emblemTemplateList = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
            emblemTemplateIfTransactionExists = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getEmblemTemplateForModifyWearerInventoryTransaction(currentCustomer.getId(), currentWearerInventory.getId());

            if (currentWearer != null && currentCustomer != null) {
                txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
                txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
                txtExchangeStyleWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
                txtExchangeStyleWearerName.setText(currentWearer.getFullName());
            }

            // The exchange label shows the old size and product. The size code shows the new size,
            // or the old one when no size was chosen.
            if (currentProduct != null && currentSize != null) {
                txtExchangeStyleExchangeProduct.setText(currentSize.getSizeDescription() + " " + currentProduct.getProductDescription());
                txtExchangeStyleProductDesc.setText(selectedProduct.getProductDescription());
                txtExchangeStyleProductCode.setText(selectedProduct.getProductCode());
                txtExchangeStyleSizeCode.setText(selectedSize == null ? currentSize.getSizeDescription() : selectedSize.getSizeDescription());
            }

            ArrayAdapter<FinishingMethodDTO> dataAdapter = new ArrayAdapter<>(
                    this, android.R.layout.simple_spinner_dropdown_item, fmList);

            // attaching data adapter to spinner
            spinnerFinishingMethod.setAdapter(dataAdapter);

            // Android reports an initial selection once the spinner is laid out, so this also runs
            // for the first finishing method. Each selection moves the emblem template spinner to
            // the default for that method and may show the non-default template notice.
            spinnerFinishingMethod.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(android.widget.AdapterView<?> arg0,
                                           View arg1, int position, long id) {
                    selectedFm = (FinishingMethodDTO) spinnerFinishingMethod.getItemAtPosition(position);
                    refreshEmblemTemplateCombo(selectedFm.getID());
                    showEmblemTemplateMessageIfPreviousWasNotDefault();
                }

                @Override
                public void onNothingSelected(android.widget.AdapterView<?> arg0) {

                }
            });

            // With no active templates for the customer, the whole emblem section is hidden and
            // the template spinner gets no adapter.
            if (emblemTemplateList.isEmpty()) {
                findViewById(R.id.layoutEmblemTemplate).setVisibility(View.GONE);
            } else {
                populateEmblemTemplateCombo();
            }

            editChangesWeek.setText("" + currentWearerInventory.getChangesPerWeek());
            // Max inventory is never edited by hand. It is filled from replaceQty or the current
            // inventory, and outside AUS it is recomputed from changes per week.
            editMaxInventory.setEnabled(false);
            editRemark.requestFocus();

            // For the AUS laundry code, changes per week is read-only and is derived from max
            // inventory by the watcher set up in initListeners.
            if (CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())) {

                editChangesWeek.setEnabled(false);
            }
            // These setText calls run before initListeners attaches the watchers, so the initial
            // values do not trigger either derivation.
            if (replQty > -1) {
                editMaxInventory.setText("" + replQty);
            } else {
                editMaxInventory.setText("" + currentWearerInventory.getMaxInv());
            }

            reasonCodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
            // The reason spinner's first selection also triggers determineAndSelectDefaultGrade,
            // which can take the reason code into account.
            fillReasonCodesAndAddListener();

            // Grades come back ordered by priority and appear in that order in the spinner.
            gradeList = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();
            fillGradersWithData();

            initListeners();
            createRequiredFieldsMap();

            hasMerchandiseBuyoutCharge = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
            // existNonMBYO defaults to true, so without the buyout module saving always goes to
            // the reason code dialog.
            this.existNonMBYO = true;
            if (this.hasMerchandiseBuyoutCharge) {
                this.existNonMBYO = !DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(this.currentWearerInventory.getCustomerID(), this.currentWearerInventory.getProductDTO().getId());
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
        } catch (Exception e) {
            // Any setup failure is logged and not rethrown.
            RaLog.e(TAG, "Failed to start ExchangeStyleActivity", e);
        }
    }

    /**
     * Compares the template currently on the old inventory (or on its pending modify transaction)
     * with the default template for the old product and finishing method. A non-null template that
     * differs from the default shows an info dialog, and a null template shows nothing. This runs
     * on every finishing method selection, so the notice can appear more than once.
     */
    private void showEmblemTemplateMessageIfPreviousWasNotDefault() {
        long defaultEmbTemplateId = DatabaseHelper.getInstance().getCustProdDBMgr().getDefaultEmbTempForCustProdFm(this.currentWearerInventory.getCustomerID(), this.currentWearerInventory.getProductDTO().getId(), this.currentWearerInventory.getFinishingMethodDTO().getID());
        EmblemTemplateDTO currentEmbTemp = this.emblemTemplateIfTransactionExists == null ? this.currentWearerInventory.getEmblemTemplateDTO() : this.emblemTemplateIfTransactionExists;

        if (currentEmbTemp != null && currentEmbTemp.getId() != defaultEmbTemplateId) {
            SimpleMessageDialog simpleMessage = new SimpleMessageDialog();

            Bundle arguments = new Bundle();
            arguments.putString("PARAM_TITLE", this.getString(R.string.titleInfo));
            arguments.putString("PARAM_MESSAGE", this.getString(R.string.txtDefaultTemplate));
            simpleMessage.setArguments(arguments);
            simpleMessage.show(getSupportFragmentManager(), "");
        }
    }

    /**
     * Wires the add-product button, the inventory text watchers and the emblem template listener.
     * Called once from onCreate, after the initial field values are set.
     */
    private void initListeners() {
        if (btnAddAnotherProduct != null)
            btnAddAnotherProduct.setOnClickListener(view -> {
                Intent selectProdIntent = new Intent(getApplicationContext(), SelectProductActivity.class);
                // The global transaction type is set to 304 before the product selection screen
                // opens.
                RouteAssistantApp.setCurrentTransactionType(304);
                startActivity(selectProdIntent);
            });

        editMaxInventory.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence changeSeq, int arg1, int arg2, int arg3) {
                // -1 means no valid number was entered. For AUS this leaves changes per week
                // empty.
                int maxInv = -1;
                if (editMaxInventory.getText() != null) {
                    try {
                        maxInv = Integer.parseInt(changeSeq.toString());
                    } catch (NumberFormatException nfe) {
                        // Valid number not entered
                    }
                }

                if (CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())) {
                    // Halves max inventory and rounds down, with 1 for 1 or 2 and 0 for 0.
                    // Examples: 0 gives 0, 2 gives 1, 6 gives 3, and 7 gives (7-1)/2 = 3.
                    int changesPerWeek = maxInv == 0 ? 0 : maxInv <= 2 ? 1 : maxInv % 2 == 0 ? maxInv / 2 : (maxInv - 1) / 2;
                    editChangesWeek.setText(maxInv > -1 ? String.valueOf(changesPerWeek) : "");
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Outside AUS the derivation runs the other way. Only one of the two derivations changes
        // the other field in a given mode, so the watchers do not feed back into each other.
        if (!CustomerCode.AUS.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            // derive max inventory from changes per week
            editChangesWeek.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

                }

                @Override
                public void onTextChanged(CharSequence changeSeq, int arg1, int arg2, int arg3) {
                    try {
                        int changesPerWeek = Integer.parseInt(changeSeq.toString());
                        // Example: 3 changes per week gives 3*2+1 = 7 max inventory.
                        int maxInventory = changesPerWeek * 2 + 1;
                        editMaxInventory.setText(String.valueOf(maxInventory));
                    } catch (NumberFormatException nfe) {
                        // Non-numeric or empty input clears max inventory as well.
                        editMaxInventory.setText("");
                    }

                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });
        }

        spinnerEmblemTemplate.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> arg0,
                                       View arg1, int position, long id) {
                // This listener is the only place selectedEmbTempl is updated. The setSelection
                // calls in refreshEmblemTemplateCombo reach it through the spinner.
                selectedEmbTempl = (EmblemTemplateDTO) spinnerEmblemTemplate.getItemAtPosition(position);
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> arg0) {

            }
        });
    }

    /**
     * With no grades, shows a single placeholder string, leaves adapterGrade null and attaches no
     * listener. Later code handles that case by checking for GradeDTO items or a null adapter.
     */
    private void fillGradersWithData() {
        if (gradeList.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            adapter.add(getResources().getString(R.string.txtNoGradeDefined));
            spinnerGrade.setAdapter(adapter);
            spinnerGrade.setSelection(0);
        } else {
            adapterGrade = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, gradeList);
            spinnerGrade.setAdapter(adapterGrade);

            spinnerGrade.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(position);
                }

                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                }
            });
        }
        // Outside AUSCUSTOM, a grade already held in selectedGrade is reselected. Otherwise,
        // including when no grade is held, the default is determined and selected.
        if (selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")) {
            spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
        } else {
            determineAndSelectDefaultGrade();
        }
    }

    /**
     * With no reason codes, the spinner holds a placeholder string, and validateObject rejects
     * that on save.
     */
    private void fillReasonCodesAndAddListener() {
        if (reasonCodeList.isEmpty()) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            adapter.add(getResources().getString(R.string.txtNoReasonDefined));
            spinnerReason.setAdapter(adapter);
            spinnerReason.setSelection(0);
        } else {
            ArrayAdapter<ReasonCodeDTO> adapter =
                    new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasonCodeList);
            spinnerReason.setAdapter(adapter);

            spinnerReason.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                    Object item = spinnerReason.getItemAtPosition(position);
                    // Any item that is not a ReasonCodeDTO clears the reason code before the
                    // default grade is recomputed.
                    if (item instanceof ReasonCodeDTO) {
                        selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(position);
                    } else {
                        selectedReasonCode = null;
                    }
                    // Every reason change re-derives the default grade, which replaces any grade
                    // picked by hand.
                    determineAndSelectDefaultGrade();
                }

                public void onNothingSelected(android.widget.AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_exchangestyle_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void refreshEmblemTemplateCombo(long finishingMethodId) {
        // The default is the one configured for the customer, the new product and the given
        // finishing method.
        long defaultEmblemTemplateId = this.getDefaultEmblemTemplateID(finishingMethodId);

        int index = 0;
        boolean found = false;
        for (EmblemTemplateDTO emblemTemplate : emblemTemplateList) {
            if (emblemTemplate.getId() == defaultEmblemTemplateId) {
                found = true;
                break;
            }

            index++;
        }
        // fall back to the first entry when the default template is not in the list
        if (!found)
            index = 0;

        spinnerEmblemTemplate.setSelection(index);
        if(RouteAssistantApp.hasModule("UNFCUSTOM")) {

            // A sort group that is empty or "3" counts as not a variant. Any other value,
            // including null, counts as a variant. The check uses the old product, not
            // selectedProduct.
            boolean isProductSortGroupVariant = !(("").equals(currentProduct.getProductSortGroup()) || ("3").equals(currentProduct.getProductSortGroup()));
            // A default id of -1 is treated as meaning there is no default template.
            if (!emblemTemplateList.isEmpty() && isProductSortGroupVariant && (defaultEmblemTemplateId == -1)) {
                // Variant product without a default emblem template for the chosen finishing method:
                // highlight the emblem template spinner.
                ((RelativeLayout) findViewById(R.id.relativeLayoutSpinnerEmblemTemplate)).setBackgroundColor(Utils.getColor(R.color.textColorOrange));
            }
        }
    }

    /**
     * The blank EmblemTemplateDTO is appended to the list the adapter already holds, so it shows
     * as the last option. createNewWearerInventory stores a selected template with a negative id
     * as no template.
     */
    private void populateEmblemTemplateCombo() {
        ArrayAdapter<EmblemTemplateDTO> dataAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_dropdown_item, emblemTemplateList);
        emblemTemplateList.add(new EmblemTemplateDTO());
        spinnerEmblemTemplate.setAdapter(dataAdapter);
    }

    /**
     * Looks up the default for the new product. showEmblemTemplateMessageIfPreviousWasNotDefault
     * instead uses the old inventory's product and finishing method.
     */
    private long getDefaultEmblemTemplateID(long finishingMethodId) {
        return DatabaseHelper.getInstance().getCustProdDBMgr().getDefaultEmbTempForCustProdFm(currentCustomer.getId(), selectedProductID, finishingMethodId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Saving never runs the exchange directly. It continues only in the dialog callbacks.
        if (id == R.id.action_saveExchangeStyle) {
            if (validateObject()) {
                if (this.hasMerchandiseBuyoutCharge && !this.existNonMBYO) {
                    showMerchaniseBuyoutChargeDialog();
                } else {
                    showQuestionReasonCodeDialog();
                }
            }
            // Returns false once the save action is handled, instead of passing it on to the
            // superclass.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the whole exchange inside one ORMLite database transaction. A failure in any step rolls
     * back every write and leaves exchangeSucceeded false.
     */
    protected void processStyleExchange() {
        exchangeSucceeded = false;
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                public Void call() throws Exception {
                    // The new inventory is created first so that the transaction can refer to it.
                    final WearerInventoryDTO createdWearerInventory = createNewWearerInventory();    // create and save new wearer inventory
                    // isMBYO is set here, before the transaction is built, because
                    // createInventoryTransaction and updateCurrentWearerInventory both read it.
                    ExchangeStyleActivity.this.isMBYO = DatabaseHelper.getInstance().getCustProdDBMgr().isCustomerProductMBYO(ExchangeStyleActivity.this.currentWearerInventory.getCustomerID(), ExchangeStyleActivity.this.currentWearerInventory.getProductDTO().getId());
                    final TransactionDTO created = createInventoryTransaction(createdWearerInventory);
                    createdWearerInventory.setTransaction(created);

                    // Saves the link from the new inventory to its transaction, which until now
                    // existed only in memory.
                    DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(createdWearerInventory);
                    updateCurrentWearerInventory(created);    // link the old inventory to the exchange transaction
                    WearerUtils.processDamagedItemsAsReturned(currentWearerInventory);

                    // mark the garment IDs of the old inventory as to be returned
                    if (RouteAssistantApp.hasModule("SMARTBARCODES")) {
                        DatabaseHelper.getInstance().getGarmentIDDBMgr().updateGarmentIDDTOToBeReturned(currentWearerInventory.getWearerInventoryID(), "Y");
                    }

                    return null;
                }
            });
            exchangeSucceeded = true;
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    private void updateCurrentWearerInventory(TransactionDTO transactionExch) {
        // update the old product inventory with the new transaction and its loss status
        currentWearerInventory.setTransaction(transactionExch);

        // MBYO products: the old inventory keeps loss status 0 and nothing is to be returned
        if (this.hasMerchandiseBuyoutCharge && this.isMBYO) {
            this.currentWearerInventory.setLossStatus(0);
            this.currentWearerInventory.setQtyToBeReturned(0);
        } else {
            // Example: with 5 pieces in circulation, the old inventory gets loss status 1 and 5
            // pieces to be returned.
            this.currentWearerInventory.setLossStatus(1);
            this.currentWearerInventory.setQtyToBeReturned(currentWearerInventory.getCircInv());
        }

        DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(currentWearerInventory);
    }

    /**
     * Checks required fields first, then checks that a real reason code rather than the
     * placeholder is selected. Of these two checks, only the reason code failure shows a toast in
     * this method.
     */
    public boolean validateObject() {
        if (!Utils.areAllRequiredFieldsFilled(requiredFields)) {
            return false;
        }

        if (spinnerReason != null && !(spinnerReason.getSelectedItem() instanceof ReasonCodeDTO)) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }

        return true;
    }

    /**
     * Builds and saves the replacement inventory from the selected product, size, finishing
     * method, template and grade, plus the form fields. It starts with 0 pieces in circulation and
     * inventory id 0, and stays active until the maximum date. It runs inside
     * processStyleExchange's transaction, so a parse failure on the numeric fields rolls
     * everything back.
     */
    public WearerInventoryDTO createNewWearerInventory() {
        WearerInventoryDTO wearerInventoryDTO = new WearerInventoryDTO();
        wearerInventoryDTO.setCustomerID(this.currentCustomer.getId());
        wearerInventoryDTO.setWearerDTO(this.currentWearer);
        wearerInventoryDTO.setWearerEmploymentID(this.currentWearer.getWearerEmploymentID());
        wearerInventoryDTO.setWearerInventoryID(0L);
        wearerInventoryDTO.setProductDTO(selectedProduct);
        wearerInventoryDTO.setSizeDTO(selectedSize);
        wearerInventoryDTO.setFinishingMethodDTO(selectedFm);
        // A null selection, or a selected template with a negative id, stores no template.
        wearerInventoryDTO.setEmblemTemplateDTO(selectedEmbTempl == null || selectedEmbTempl.getId() < 0 ? null : selectedEmbTempl);
        wearerInventoryDTO.setMaxInv(Integer.parseInt(this.editMaxInventory.getText().toString()));
        wearerInventoryDTO.setCircInv(0);
        wearerInventoryDTO.setChangesPerWeek(Integer.parseInt(this.editChangesWeek.getText().toString()));
        // Uses the earlier of the route driving date and today. Example: a driving date after
        // today yields today, while a past driving date is kept.
        wearerInventoryDTO.setDateActive(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
        wearerInventoryDTO.setDateInactive(ABSDateUtils.getMaxDateLong());
        // When the grade spinner shows the placeholder, no special grade is stored.
        if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
            selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
            wearerInventoryDTO.setSpecialGrade(selectedGrade);
        }
        wearerInventoryDTO.setRemark(this.editRemark.getText().toString());
        wearerInventoryDTO.setActiveYN(true);

        DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(wearerInventoryDTO);

        return wearerInventoryDTO;
    }

    /**
     * Builds and saves the exchange transaction for the new inventory. Failures are logged and
     * rethrown unchecked, so the surrounding database transaction rolls back.
     */
    private TransactionDTO createInventoryTransaction(WearerInventoryDTO inventory) {
        try {
            // retrieve the current WearerInventory (currently assigned to the wearer)
            WearerInventoryDTO currentWearerInventoryRecord = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());
            CustomerProductDTO customerProduct = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), inventory);

            TransactionDTO transaction = new TransactionDTO();
            transaction.setType(RouteAssistantApp.getCurrentTransactionType());
            // Off-cycle transactions get status 1 and no stop. Normal ones get status 0 and the
            // current stop.
            transaction.setStatus(RouteAssistantApp.isOffCycleMode() ? 1 : 0);
            transaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            if (!RouteAssistantApp.isOffCycleMode()) {
                transaction.setStopID(currentStop.getOriginalID());
                transaction.setStopDto(currentStop);
            }
            transaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transaction.setRouteID(currentRoute.getOriginalRouteID());
            transaction.setRouteDto(currentRoute);
            transaction.setCustomerID(currentCustomer.getId());
            transaction.setWearerDto(currentWearer);
            transaction.setWearerID(currentWearer.getWearerID());
            transaction.setWearerInvDto(inventory);
            // The transaction holds the new inventory object, but its wearer inventory id is taken
            // from the record currently assigned, read fresh by id.
            transaction.setWearerInvID(currentWearerInventoryRecord.getWearerInventoryID());
            if (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO) {
                selectedReasonCode = (ReasonCodeDTO) this.spinnerReason.getSelectedItem();
            }
            transaction.setReasonCodeDTO(selectedReasonCode);
            transaction.setLongDate1(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
            transaction.setLongDate2(ABSDateUtils.getMaxDateLong());
            // Rent price of the customer product, or 0.0 when there is no customer product or it
            // has no price.
            transaction.setDouble1(customerProduct != null && customerProduct.getRentPrice() != null ? customerProduct.getRentPrice().doubleValue() : 0.0);
            transaction.setString7(inventory.getRemark());
            // Long1 to Long6 carry max inventory, changes per week, and the product, size,
            // finishing method and emblem template ids. Long6 is null when there is no template.
            transaction.setLong1(((long) inventory.getMaxInv()));
            transaction.setLong2(((long) inventory.getChangesPerWeek()));
            transaction.setLong3(inventory.getProductDTO().getId());
            transaction.setLong4(inventory.getSizeDTO().getId());
            transaction.setLong5(inventory.getFinishingMethodDTO().getID());
            transaction.setLong6(inventory.getEmblemTemplateDTO() == null ? null : Long.valueOf(inventory.getEmblemTemplateDTO().getId()));
            // Long9 and Long10 are forced to 0 for MBYO products when the buyout module is active.
            // Otherwise they copy the new inventory's to-be-returned quantity and loss status.
            transaction.setLong9(this.hasMerchandiseBuyoutCharge && this.isMBYO ? 0L : (long) inventory.getQtyToBeReturned());
            transaction.setLong10(this.hasMerchandiseBuyoutCharge && this.isMBYO ? 0L : (long) inventory.getLossStatus());
            if (spinnerGrade.getSelectedItem() instanceof GradeDTO) {
                selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
                // Double3 is set to the grade id only when the chosen grade differs from the
                // default, or when no default was determined.
                if (defaultGrade == null || selectedGrade.getId() != defaultGrade.getId()) {
                    transaction.setDouble3(((double) selectedGrade.getId()));
                }
            }
            DatabaseHelper.getInstance().getTransactionDBManager().create(transaction);
            return transaction;
        } catch (Exception e) {
            RaLog.e(TAG, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOkReasonCodeDialog(ReasonCodeDTO reasonCode, boolean scanNow) {
        processStyleExchange();
        if (!exchangeSucceeded) {
            return;
        }
        if (scanNow) {
            RouteAssistantApp.setCurrentTransactionType(804);
            Intent intent = new Intent(this, ScanReturnedItemsActivity.class);
            intent.putExtra("backToWearerActivity", true);
            intent.putExtra("scanReturnedItems", true);
            intent.putExtra("wearerInventoryForSmartBarcode", this.currentWearerInventory.getWearerInventoryID());
            startActivity(intent);
        } else {
            openWearerScreen();
        }
    }

    @Override
    public void onNoReasonCodeDialog() {
        // NO - don't scan - reset the status of the associated repl/dmg transactions
        WearerUtils.updateReplDamageTransactionsWithStatus(this.currentWearerInventory, 0);
        // No exchange is written on this path. The user goes back to the product view, and this
        // screen is finished.
        Intent intentWearerActivity = new Intent(getApplicationContext(), ViewWearerProductActivity.class);
        intentWearerActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentWearerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentWearerActivity);

        finish();
    }

    /**
     * Builds the same confirmation message as showQuestionReasonCodeDialog, naming the old and new
     * product codes and sizes and the wearer. The new size falls back to the current size when
     * none was chosen.
     */
    public void showMerchaniseBuyoutChargeDialog() {
        MerchandiseBuyoutChargeDialog newFragment = new MerchandiseBuyoutChargeDialog();

        Bundle arguments = new Bundle();
        arguments.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeStyle));
        arguments.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange)
                + " " + currentProduct.getProductCode() + " size " + currentSize.getSizeDescription()
                + " with " + selectedProduct.getProductCode() + " size " + (selectedSize == null ? currentSize : selectedSize).getSizeDescription()
                + " for " + currentWearer.getFullName() + "?");
        newFragment.setArguments(arguments);

        newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.titleExchangeStyle));
    }

    public void showQuestionReasonCodeDialog() {
        final QuestionReasonCodeDialog newFragment = new QuestionReasonCodeDialog();
        newFragment.setComesFromExchOrIncrActivity(true);
        newFragment.setBtnNoMessage(getResources().getString(R.string.msgNo));
        newFragment.setBtnYesScanNowMessage(getResources().getString(R.string.btnYesScanNowMessage));
        newFragment.setBtnYesScanLaterMessage(getResources().getString(R.string.btnYesScanLaterMessage));

        // The scan now button is hidden in off-cycle mode, where the transaction carries no stop.
        newFragment.setShowBtnYesScanNow(!RouteAssistantApp.isOffCycleMode());

        Bundle arguments = new Bundle();
        arguments.putString("PARAM_TITLE", getResources().getString(R.string.titleExchangeStyle));
        arguments.putString("PARAM_MESSAGE", getResources().getString(R.string.questionExchange)
                + " " + currentProduct.getProductCode() + " size " + currentSize.getSizeDescription()
                + " with " + selectedProduct.getProductCode() + " size " + (selectedSize == null ? currentSize : selectedSize).getSizeDescription()
                + " for " + currentWearer.getFullName() + "?");
        newFragment.setArguments(arguments);

        newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.titleExchangeStyle));
    }

    //The exchange is done successfully now we are going to open the Wearer screen
    public void openWearerScreen() {
        Intent intentWearerActivity = new Intent(getApplicationContext(), WearerInventoryActivity.class);
        // CLEAR_TOP removes activities above an existing wearer inventory screen in the task, and
        // finish closes this one, so Back does not return here.
        intentWearerActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentWearerActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentWearerActivity);

        finish();
    }

    /**
     * A special grade on the old inventory always wins. Otherwise the database picks a grade from
     * the customer, the current reason code, the wearer function and the inventory. The spinner is
     * moved only when grades exist.
     */
    public void determineAndSelectDefaultGrade() {

        if (currentWearerInventory.getSpecialGrade() != null) {
            defaultGrade = currentWearerInventory.getSpecialGrade();
        } else {
            defaultGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(
                    this.currentCustomer,
                    this.selectedReasonCode,
                    this.wearerFunctionDTO,
                    this.currentWearerInventory);
        }
        if (adapterGrade != null) {
            spinnerGrade.setSelection(adapterGrade.getPosition(defaultGrade));
        }
        // selectedGrade follows the default, so a later call to fillGradersWithData sees it.
        selectedGrade = defaultGrade;
        if(RouteAssistantApp.hasModule("AUSCUSTOM")) {
            //When the AUSCUSTOM module is active, the Grade field is kept disabled without background.
            spinnerGrade.setEnabled(false);
            spinnerGrade.setBackground(null);
        }
    }

    /**
     * Changes per week is checked before max inventory.
     */
    private void createRequiredFieldsMap() {
        requiredFields = new LinkedHashMap<>();
        requiredFields.put(editChangesWeek, getResources().getString(R.string.msgChgWeekFilled));
        requiredFields.put(editMaxInventory, getResources().getString(R.string.msgMaxInvFilled));
    }
}
