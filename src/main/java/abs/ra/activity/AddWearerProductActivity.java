/*
 * Lets the user add one product in a chosen size to the current wearer's inventory, with finishing
 * method, emblem template, reason code, grade, changes per week, max inventory and remark.
 * onCreate loads the current wearer, stop, customer and route from the ids in RouteAssistantApp,
 * fills the spinners and wires listeners. Two text watchers keep changes per week and max
 * inventory in step, following a configured relation. Saving validates the form, then in one
 * database transaction writes a WearerInventoryDTO and a TransactionDTO that records it. It then
 * goes back to product selection or on to a wearer or inventory list.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.AccessRestrictedControlWearerInventory;
import abs.ra.dao.ConfigurationDTO;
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
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.j256.ormlite.misc.TransactionManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AddWearerProductActivity extends AppCompatActivity {

    private static final String TAG = AddWearerProductActivity.class.getName();

    /**
     * The two actions share one save routine; actionPicked holds one of these so the save knows
     * which screen to open afterwards.
     */
    private static final int ACTION_SAVE = 0;
    private static final int ACTION_ADD_ANOTHER = 1;

    /**
     * The product and size ids come from the launching intent and stay fixed for the life of the
     * screen.
     */
    private long selectedProductID;
    private long selectedSizeID;
    private FinishingMethodDTO selectedFm;
    private EmblemTemplateDTO selectedEmbTempl;
    private ReasonCodeDTO selectedReasonCode;

    private Spinner spinnerFinishingMethod;
    private Spinner spinnerEmblemTemplate;
    private Spinner spinnerReason;
    private Spinner spinnerGrade;
    private EditText editChangesWeek;
    private EditText editMaxInventory;
    private EditText editRemark;
    private Button btnAddAnotherProduct;

    private CustomerDTO currentCustomer;
    private RouteDTO currentRoute;
    private StopDTO currentStop;
    private WearerDTO currentWearer;
    /**
     * Set only when the WEARERINVENTORYCONTROL module is active and a finishing method is
     * selected; a control max above zero caps the max inventory accepted by isValidateOK.
     */
    private CustomerProductDTO customerProductExtended;
    /**
     * Read only for the rent price on the transaction, which falls back to 0 while this is null.
     */
    private CustomerProductDTO customerProduct;

    private MenuItem itemSave;
    private ArrayAdapter<ReasonCodeDTO> adapterReasonCode;
    private ArrayAdapter<GradeDTO> adapterGrade;
    private GradeDTO selectedGrade;
    private GradeDTO defaultGrade;

    private AccessRestrictedControlWearerInventory wearerInventoryControlMax;

    /**
     * Maps each required EditText to the message for it, in insertion order; it is built by
     * createRequiredFieldsMap and checked at the start of the save transaction.
     */
    private Map<EditText, String> requiredFields;
    private int actionPicked;
    /**
     * Set from the addProduct extra; with transaction type 300 it sends the user to the inventory
     * list rather than the wearer list after saving.
     */
    private boolean addProductForAddWearer = false;
    /**
     * Parsed from CHANGESWEEKRELATEDTOMAX; it stays 0 when that setting is absent. The watchers
     * treat 1 as changes = max/2 and max = changes*2+1, 2 as copying the value across, and 3 as an
     * editable changes field with no automatic sync.
     */
    private int changesWeekRelatedToMax;
    private ConfigurationDTO changesWeekRelatedToMaxSS;
    /**
     * Parsed from ISCHANGESWEEKRELATEDTOMAXDEFAULT; it also makes changes per week editable and
     * required.
     */
    private boolean isChangesWeekRelatedToMaxDefault;
    private WearerFunctionDTO wearerFunctionDTO;
    /**
     * Handshake flag between the two text watchers: when one watcher writes into the other field,
     * that field's watcher runs at once, finds the flag false, sets it back to true and writes
     * nothing, so the fields cannot keep updating each other.
     */
    private boolean keepChangingText = true;
    /**
     * True until a field loses focus while the other holds a value; while true, or while both
     * fields are empty, typing in one field fills the other.
     */
    private boolean firstTime = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            registerOnBackPressed();
            setContentView(R.layout.activity_wearer_add_product);

            Intent intent = getIntent();
            // Both extras must be present as Long values; unboxing a missing one throws, and the
            // catch below only logs it.
            selectedProductID = (long) intent.getSerializableExtra("productID");
            selectedSizeID = (long) intent.getSerializableExtra("sizeID");

            if(intent.hasExtra("reasonCodeID")){
                long reasonCodeID = (long) intent.getSerializableExtra("reasonCodeID");
                selectedReasonCode = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().queryForId(reasonCodeID);
            }

            if(intent.hasExtra("addProduct")){
                addProductForAddWearer = (boolean) intent.getSerializableExtra("addProduct");
            }

            // Context is taken from the ids kept in RouteAssistantApp, not from the intent.
            currentWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());
            currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
            currentCustomer = DatabaseHelper.getInstance().getCustomerDBManager().queryForId(RouteAssistantApp.getCurrentCustomerID());
            currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

            ProductDTO currentProduct = DatabaseHelper.getInstance().getProductDbMgr().queryForId(selectedProductID);
            SizeDTO currentSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID);
            // The wearer's function is kept because determineAndSelectDefaultGrade passes it when
            // it works out the default grade.
            wearerFunctionDTO = DatabaseHelper.getInstance().getWearerFunctionDBMgr().queryForId(currentWearer.getFunctionID());

            // Must run before the enabling check below, which reads the values it parses.
            loadSettings();

            TextView txtCustomerNameHeader = findViewById(R.id.txtCustomerNameHeader);
            TextView txtAccountNoHeader = findViewById(R.id.txtAccountNoHeader);
            TextView txtWearerNumber = findViewById(R.id.txtAddWearerProductWearerNumber);
            TextView txtWearerName = findViewById(R.id.txtAddWearerProductWearerName);
            TextView txtProductDesription = findViewById(R.id.txtAddWearerProductProductDesc);
            TextView txtProductCode = findViewById(R.id.txtAddWearerProductProductCode);
            TextView txtSizeCode = findViewById(R.id.txtAddWearerProductSizeCode);
            spinnerFinishingMethod = findViewById(R.id.spinnerAddWearerProductFinMethod);
            spinnerEmblemTemplate = findViewById(R.id.spinnerAddWearerProductEmblTemplate);
            spinnerReason = findViewById(R.id.spinnerAddWearerProductReason);
            spinnerGrade = findViewById(R.id.spinnerAddWearerProductGrade);
            editChangesWeek = findViewById(R.id.editAddWearerProductChgWeek);
            editMaxInventory = findViewById(R.id.editAddWearerProductMaxInv);
            editRemark = findViewById(R.id.editAddWearerProductRemark);
            wearerInventoryControlMax = findViewById(R.id.txtWearerProductControlMaxInv);
            wearerInventoryControlMax.setEnabled(false);
            // Changes per week is editable only in mode 3 or when the default flag is set. Without
            // the setting, the field keeps the enabled state from the layout.
            if(changesWeekRelatedToMaxSS != null) {
                editChangesWeek.setEnabled(isChangesWeekRelatedToMaxDefault || changesWeekRelatedToMax == 3);
            }
            // A disabled field shows no hint, so it does not look like input is expected.
            if (!editChangesWeek.isEnabled()) {
                editChangesWeek.setHint("");
            }
            btnAddAnotherProduct = findViewById(R.id.btnAddAnotherProduct);

            // The spinners must have adapters before the refresh, because
            // refreshEmblemTemplateCombo reads the finishing method spinner's current item.
            fillSpinnersWithData();
            // selectedFm is normally still null here, so the control max lookup is skipped until
            // the finishing method spinner reports its selection and refreshes again.
            refreshAfterSelectingFinishingMethod();

            if (currentWearer != null && currentCustomer != null) {
                txtCustomerNameHeader.setText(currentCustomer.getCustomerName());
                txtAccountNoHeader.setText(String.valueOf(currentCustomer.getCustomerNumber()));
                txtWearerNumber.setText(String.valueOf(currentWearer.getWearerNumber()));
                txtWearerName.setText(currentWearer.getFullName());
            }

            if (currentProduct != null && currentSize != null) {
                txtProductDesription.setText(currentProduct.getProductDescription());
                txtProductCode.setText(currentProduct.getProductCode());
                txtSizeCode.setText(currentSize.getSizeDescription());
            }

            // A reason code handed in by the intent is preselected and locked, so every product
            // added in this run keeps the same reason.
            if(selectedReasonCode != null) {
                spinnerReason.setSelection(adapterReasonCode.getPosition(selectedReasonCode));
                spinnerReason.setEnabled(false);
            }

            // A grade already chosen is kept, except under AUSCUSTOM; otherwise the default grade
            // for the customer, reason and function is computed and selected.
            if(selectedGrade != null && !RouteAssistantApp.hasModule("AUSCUSTOM")){
                spinnerGrade.setSelection(adapterGrade.getPosition(selectedGrade));
            }else{
                determineAndSelectDefaultGrade();
            }

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            initListeners();
        }
        catch (Exception e) {
            RaLog.e(TAG, "Failed to start AddWearerProductActivity", e);
        }
        // Outside the try, so the required fields map is built even when setup above failed part
        // way.
        createRequiredFieldsMap();
    }

    /**
     * Adds the reverse slide animation to back navigation.
     */
    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Disabling itself first lets the dispatcher's onBackPressed fall through to the
                // default back handling instead of calling this callback again.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });
    }

    /**
     * Save starts disabled every time the menu is prepared; the max inventory watcher enables it
     * once a parseable number is entered.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        enableItemSave(false);
        return true;
    }

    /**
     * itemSave is assigned in onCreateOptionsMenu; before the menu has been created (text restored
     * after a recreation) this does nothing, and onPrepareOptionsMenu then starts save disabled.
     */
    private void enableItemSave(boolean x) {
        if (itemSave == null) return;
        itemSave.setEnabled(x);
        Drawable menuItemIcon = itemSave.getIcon();
        // mutate() gives this item its own drawable state, so changing the alpha does not dim
        // other users of the same icon; 255 is fully opaque and 70 marks it as disabled.
        menuItemIcon.mutate().setAlpha(x ? 255 : 70);
        itemSave.setIcon(menuItemIcon);
    }

    private void loadSettings() {
        changesWeekRelatedToMaxSS = RouteAssistantApp.getConfigurationObject("CHANGESWEEKRELATEDTOMAX");
        if (changesWeekRelatedToMaxSS != null)
            changesWeekRelatedToMax = Integer.valueOf(changesWeekRelatedToMaxSS.getPropertyValue());

        ConfigurationDTO isChangesWeekRelatedToMaxDefaultSS = RouteAssistantApp.getConfigurationObject("ISCHANGESWEEKRELATEDTOMAXDEFAULT");
        if (isChangesWeekRelatedToMaxDefaultSS != null)
            isChangesWeekRelatedToMaxDefault = Boolean.valueOf(isChangesWeekRelatedToMaxDefaultSS.getPropertyValue());
    }

    /**
     * Runs once in onCreate and again on every finishing method selection, because both the emblem
     * templates' default and the control max depend on the finishing method.
     */
    private void refreshAfterSelectingFinishingMethod() {
        refreshEmblemTemplateCombo();
        // Cleared first, so a control max from the previous finishing method never carries over
        // when the module is off or no method is selected.
        customerProductExtended = null;

        if (RouteAssistantApp.hasModule("WEARERINVENTORYCONTROL") && selectedFm != null) {
            customerProductExtended = DatabaseHelper.getInstance().getCustProdDBMgr().getCustomerProductExtended(selectedProductID, selectedSizeID, selectedFm.getID());
        }

        // Example: a control max of 5 shows "/ 5" beside the max inventory field and sets the
        // limit the view checks against; 0 or no record hides the label and sets the limit to 0.
        if (customerProductExtended != null && customerProductExtended.getControlMaxInventory() > 0) {
            wearerInventoryControlMax.setWearerInventoryControl(customerProductExtended.getControlMaxInventory());
            wearerInventoryControlMax.setText("/ " + customerProductExtended.getControlMaxInventory());
            wearerInventoryControlMax.setVisibility(View.VISIBLE);
        } else {
            wearerInventoryControlMax.setWearerInventoryControl(0);
            wearerInventoryControlMax.setVisibility(View.GONE);
        }
    }

    private void fillSpinnersWithData() {
        // Fill spinnerFinishingMethod
        List<FinishingMethodDTO> fmList = DatabaseHelper.getInstance().getFinishingMethodDBMgr().getFmForCustomerAndProduct(currentCustomer.getId(), selectedProductID);

        ArrayAdapter<FinishingMethodDTO> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, fmList);
        spinnerFinishingMethod.setAdapter(dataAdapter);

        spinnerFinishingMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Stores the selection and rebuilds what depends on it.
                selectedFm = (FinishingMethodDTO) spinnerFinishingMethod.getItemAtPosition(pos);

                refreshAfterSelectingFinishingMethod();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Fill spinnerReason
        List<ReasonCodeDTO> reasoncodeList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesByTransactionType(RouteAssistantApp.getCurrentTransactionType());
        // With no reason codes a single placeholder string is shown; isReasonCodeFilled rejects it
        // because it is not a ReasonCodeDTO, so saving stays blocked.
        if (reasoncodeList != null && !reasoncodeList.isEmpty()){
            adapterReasonCode = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, reasoncodeList);
            spinnerReason.setAdapter(adapterReasonCode);

            spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    selectedReasonCode = (ReasonCodeDTO) spinnerReason.getItemAtPosition(pos);
                    // Every reason change recomputes the default grade and selects it, replacing
                    // any grade the user had picked.
                    determineAndSelectDefaultGrade();
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        }else{
            ArrayAdapter<String> noReason = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

            noReason.add(getResources().getString(R.string.txtNoReasonDefined));

            spinnerReason.setAdapter(noReason);
            spinnerReason.setSelection(0);
        }

        // Fill spinnerGrade
        List<GradeDTO> grades = DatabaseHelper.getInstance().getGradeDBManager().getAllGradesOrderByPriority();

        // With no grades, a placeholder string is shown; mapViewToObject and
        // createInventoryTransaction skip the grade because the selected item is not a GradeDTO.
        if (grades != null && !grades.isEmpty()){
            adapterGrade = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, grades);
            spinnerGrade.setAdapter(adapterGrade);

            spinnerGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    selectedGrade = (GradeDTO) spinnerGrade.getItemAtPosition(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {}
            });
        }else{
            ArrayAdapter<String> noGrade = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

            noGrade.add(getResources().getString(R.string.txtNoGradeDefined));

            spinnerGrade.setAdapter(noGrade);
            spinnerGrade.setSelection(0);
        }
    }

    private void initListeners() {
        // Same validation and save as the menu's save item; only the screen opened afterwards
        // differs.
        btnAddAnotherProduct.setOnClickListener(v -> {
            if (isValidateOK()) {
                actionPicked = ACTION_ADD_ANOTHER;
                saveWearerAndWearerInventoryAndTransaction();
            }
        });

        editMaxInventory.addTextChangedListener(new EditMaxInventoryTxtWatcher());

        // When either field loses focus, firstTime becomes true again only if both fields are
        // empty, so auto-fill resumes only after both are cleared.
        editMaxInventory.setOnFocusChangeListener((view, b) -> {
            if (!b) firstTime = areChangesPerWeekAndManInvReseted();
        });
        editChangesWeek.setOnFocusChangeListener((view, b) -> {
            if (!b) firstTime = areChangesPerWeekAndManInvReseted();
        });
        editChangesWeek.addTextChangedListener(new EditChangesWeekTextWatcher());
    }

    /**
     * Reports whether both fields are empty.
     */
    public boolean areChangesPerWeekAndManInvReseted() {
        return editChangesWeek.getText().toString().isEmpty() && editMaxInventory.getText().toString().isEmpty();
    }

    private void refreshEmblemTemplateCombo() {
        FinishingMethodDTO spinnerFm = (FinishingMethodDTO) spinnerFinishingMethod.getSelectedItem();

        // -1 stands for no finishing method selected and is passed to the default emblem template
        // lookup.
        long selectedFinishinMethodID = spinnerFm != null
                ? spinnerFm.getID()
                : -1;

        List<EmblemTemplateDTO> emblemTemplates = DatabaseHelper.getInstance().getEmblemTemplateDBMgr().getAllActiveEmblemTemplatesForCustomer(currentCustomer.getId());
        // Adds a blank entry to the returned list, which must therefore be mutable;
        // mapViewToObject stores no emblem template when the selected entry's id is -1.
        emblemTemplates.add(new EmblemTemplateDTO());
        long defaultEmbTempID = DatabaseHelper.getInstance().getCustProdDBMgr().getDefaultEmbTempForCustProdFm(currentCustomer.getId(), selectedProductID, selectedFinishinMethodID);
        // Finds the position of the default template. Example: ids [5, 9, blank] with default 9
        // gives index 1; with no match the index stays 0, the first template.
        int i = 0, indexOfDefaultEmbTemp = 0;
        for (Iterator<EmblemTemplateDTO> iterator = emblemTemplates.listIterator(); iterator.hasNext(); i++) {
            if (iterator.next().getId() == defaultEmbTempID) {
                indexOfDefaultEmbTemp = i;
                break;
            }
        }
        // A new adapter is built on every refresh, so the list reflects the current finishing
        // method's default.
        ArrayAdapter<EmblemTemplateDTO> dataAdapter = new ArrayAdapter<EmblemTemplateDTO>(this, android.R.layout.simple_spinner_dropdown_item, emblemTemplates);
        spinnerEmblemTemplate.setAdapter(dataAdapter);
        spinnerEmblemTemplate.setSelection(indexOfDefaultEmbTemp);

        spinnerEmblemTemplate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                selectedEmbTempl = (EmblemTemplateDTO) spinnerEmblemTemplate.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_addwearerproduct_menu, menu);

        // Kept for enableItemSave; onPrepareOptionsMenu runs after this and sets the item's
        // initial disabled state.
        itemSave = menu.findItem(R.id.action_saveWearerProduct);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_saveWearerProduct) {
            // Returns false without saving when validation fails; the failing check has already
            // shown its toast.
            if (isValidateOK()) {
                actionPicked = ACTION_SAVE;
                saveWearerAndWearerInventoryAndTransaction();
                return true;
            }
            return false;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the reason code first, then the control max; required fields and their minimum values
     * are checked later, inside the save transaction.
     */
    private boolean isValidateOK() {
        if (!isReasonCodeFilled()){
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgReasonCode));
            return false;
        }
        // An empty max inventory is reported by the required fields check
        if (customerProductExtended != null && customerProductExtended.getControlMaxInventory() > 0 && !editMaxInventory.getText().toString().isEmpty() && Integer.parseInt(editMaxInventory.getText().toString()) > customerProductExtended.getControlMaxInventory()) {
            CustomToast.showLong(getApplicationContext(), getResources().getString(R.string.msgMaxInventoryCannotExceedControl));
            return false;
        }
        return true;
    }

    public Object mapViewToObject() {
        // Core attributes (not editable)
        WearerDTO selectedWearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());

        WearerInventoryDTO wearerInventory = new WearerInventoryDTO();
        wearerInventory.setWearerDTO(selectedWearer);
        wearerInventory.setWearerEmploymentID(selectedWearer.getWearerEmploymentID());
        wearerInventory.setCustomerID(currentCustomer.getId());
        ProductDTO selectedProduct = DatabaseHelper.getInstance().getProductDbMgr().queryForId(selectedProductID);
        wearerInventory.setProductDTO(selectedProduct);
        SizeDTO selectedSize = DatabaseHelper.getInstance().getSizeDBMgr().queryForId(selectedSizeID);
        wearerInventory.setSizeDTO(selectedSize);

        // Editable attributes
        selectedFm = (FinishingMethodDTO) spinnerFinishingMethod.getSelectedItem();
        wearerInventory.setFinishingMethodDTO(selectedFm);

        selectedEmbTempl =
                ((EmblemTemplateDTO) spinnerEmblemTemplate.getSelectedItem()).getId() != -1
                        ? (EmblemTemplateDTO) spinnerEmblemTemplate.getSelectedItem()
                        : null;
        wearerInventory.setEmblemTemplateDTO(selectedEmbTempl);

        // Both fields must hold integers here; the required fields check at the start of the save
        // transaction runs first.
        wearerInventory.setChangesPerWeek(Integer.parseInt(editChangesWeek.getText().toString()));
        wearerInventory.setMaxInv(Integer.parseInt(editMaxInventory.getText().toString()));

        // Default attributes
        wearerInventory.setCircInv(0);
        // Active from the earlier of the route's driving date and today. Example: a driving date
        // after today gives today; one before today gives the driving date. Inactive is set to the
        // maximum date, so the entry stays open.
        wearerInventory.setDateActive(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
        wearerInventory.setDateInactive(ABSDateUtils.getMaxDateLong());
        wearerInventory.setActiveYN(true);
        // Remark
        wearerInventory.setRemark(!"".equals(editRemark.getText().toString()) ? editRemark.getText().toString() : "");

        // The grade is set only when a real grade is selected, not the placeholder string.
        if(spinnerGrade.getSelectedItem() instanceof GradeDTO){
            selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
            wearerInventory.setSpecialGrade(selectedGrade);
        }

        return wearerInventory;
    }

    /**
     * Runs inside one TransactionManager transaction, in order: required fields check, activating
     * the wearer for type 300, building and inserting the inventory row, inserting the transaction
     * record, and then navigation.
     */
    private void saveWearerAndWearerInventoryAndTransaction() {
        try {
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    // Each required field must hold a number of at least 1; otherwise the callable
                    // returns and nothing is written or opened.
                    if (!Utils.areAllRequiredNumberFieldsFilledWithMinimumValue(requiredFields, 1)) return null;

                    if (RouteAssistantApp.getCurrentTransactionType() == 300) {
                        updateCurrentNewWearer();
                    }

                    WearerInventoryDTO selectedWearerInvetory = (WearerInventoryDTO) mapViewToObject();

                    if (selectedWearerInvetory != null) {
                        // Must come before createInventoryTransaction, which finds the new row
                        // through the id this call stores in RouteAssistantApp.
                        createNewWearerInventory(selectedWearerInvetory);
                        createInventoryTransaction();

                        if (actionPicked == ACTION_ADD_ANOTHER) {
                            openSelectProductScreen();
                        }
                        else if (actionPicked == ACTION_SAVE) {
                            openWearersOrWearerInventoryScreen();
                        }
                    }
                    return null;
                }
            });
        }
        catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
    }

    /**
     * For transaction type 300, marks the current wearer active from the earlier of the driving
     * date and today, the same date used for the new inventory row.
     */
    private void updateCurrentNewWearer() {
        try {
            // get the current wearer
            WearerDTO wearerDTO = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(RouteAssistantApp.getCurrentWearerID());

            if (wearerDTO != null) {
                wearerDTO.setActiveYN(true);
                wearerDTO.setDateActive(Math.min(currentRoute.getDrivingDate(), ABSDateUtils.getLocalDateLong()));
                DatabaseHelper.getInstance().getWearerDBMgr().update(wearerDTO);
            }
        }
        catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
        }
    }

    /**
     * After the insert, the row's generated id is kept as the current wearer inventory id for
     * later steps and screens.
     */
    private void createNewWearerInventory(WearerInventoryDTO selectedWearerInvetory) {
        try {
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().create(selectedWearerInvetory);
            RouteAssistantApp.setCurrentWearerInventoryID(selectedWearerInvetory.getId());
        }
        catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the transaction record from the inventory row just saved. The numbered string, long
     * and double slots carry the wearer and product details, as the end-of-line comments show.
     */
    private void createInventoryTransaction() {
        try {
            WearerInventoryDTO wInv = DatabaseHelper.getInstance().getWearerInventoryDBMgr().queryForId(RouteAssistantApp.getCurrentWearerInventoryID());

            TransactionDTO t = new TransactionDTO();

            t.setType(RouteAssistantApp.getCurrentTransactionType());
            t.setStatus(1);
            t.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            // Stop data is attached only outside off-cycle mode.
            if(!RouteAssistantApp.isOffCycleMode()) {
                t.setStopID(currentStop.getOriginalID());
                t.setStopDto(currentStop);
            }
            t.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            t.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            t.setRouteID(currentRoute.getOriginalRouteID());
            t.setRouteDto(currentRoute);
            t.setCustomerID(currentCustomer.getId());

            t.setWearerDto(currentWearer);
            t.setWearerID(currentWearer.getWearerID());
            t.setWearerInvDto(wInv);
            t.setWearerInvID(wInv.getWearerInventoryID());

            // Only a real ReasonCodeDTO is recorded; the placeholder string is skipped.
            if(spinnerReason.getSelectedItem()  instanceof ReasonCodeDTO){
                selectedReasonCode = (ReasonCodeDTO) spinnerReason.getSelectedItem();
                t.setReasonCodeDTO(selectedReasonCode);
            }

            // Same date rule as the inventory's active date, so the record and the row agree.
            t.setLongDate1(currentRoute.getDrivingDate() > ABSDateUtils.getLocalDateLong() ? ABSDateUtils.getLocalDateLong() : currentRoute.getDrivingDate());
            t.setLongDate2(ABSDateUtils.getMaxDateLong());

            t.setString1(currentWearer.getFullName());  // Wearer fullname
            t.setString2(currentWearer.getEmblemName());    // Emblem name
            t.setString3(currentWearer.getLastName());  // Last name
            t.setString4(currentWearer.getFirstName()); // First name
            t.setString5(currentWearer.getRemark());    // Wearer remark
            t.setString6(null);
            t.setString7(wInv.getRemark()); // WearerInventory remark
            t.setString8(currentWearer.getAdminNumber());   // Admin number
            t.setString9(currentWearer.getBankCode());  // Bank code
            t.setString10(currentWearer.getLockerCode());   // Locker code

            t.setLong1((long) wInv.getMaxInv());    // Max inv
            t.setLong2((long) wInv.getChangesPerWeek());    // Changes/week
            t.setLong3(wInv.getProductDTO().getId());    // Product id
            t.setLong4(wInv.getSizeDTO().getId());    // Size id
            t.setLong5(wInv.getFinishingMethodDTO().getID());    // Finishing method id
            // Null when no emblem template was chosen, matching the null stored on the inventory
            // row.
            t.setLong6(wInv.getEmblemTemplateDTO() != null ? wInv.getEmblemTemplateDTO().getId() : null);    // Emblem template id
            t.setLong7(currentWearer.getWearerNumber());    // Wearer number
            t.setLong8(currentWearer.getDepartmentID());    // DepartmentID
            t.setLong10(currentWearer.getFunctionID());   // FunctionID

            // The consumption point is recorded only for transaction type 300 and only when
            // consumption points are shown.
            if (RouteAssistantApp.showWearerConsumptionPoint() && RouteAssistantApp.getCurrentTransactionType() == 300)
                t.setLong11(RouteAssistantApp.getCurrentConsumptionPointID());

            // When genders exist, the wearer's gender code is looked up, with "N" used for a null
            // or empty code.
            if (!DatabaseHelper.getInstance().getGenderDBManager().queryForAll().isEmpty())
                t.setLong12(DatabaseHelper.getInstance().getGenderDBManager().getGenderByCode((currentWearer.getGender() != null && !currentWearer.getGender().isEmpty()) ? currentWearer.getGender() : "N").getId());

            t.setDouble1(this.customerProduct != null ? (customerProduct.getRentPrice() != null ? customerProduct.getRentPrice().doubleValue() : 0) : 0);    // Rent price
            t.setDouble2(currentWearer.getLockerID());  // Locker ID

            // Double3 is set only when the chosen grade differs from the computed default, so it
            // stays unset when the default grade is kept.
            if(spinnerGrade.getSelectedItem() instanceof GradeDTO){
                selectedGrade = (GradeDTO) spinnerGrade.getSelectedItem();
                if(defaultGrade == null || selectedGrade.getId() != defaultGrade.getId())
                    t.setDouble3((double) selectedGrade.getId());
            }

            DatabaseHelper.getInstance().getTransactionDBManager().create(t);

            // Update the wearer, add this last transaction
            if (RouteAssistantApp.getCurrentTransactionType() != 302) {
                currentWearer.setTransaction(t);
                DatabaseHelper.getInstance().getWearerDBMgr().update(currentWearer);
            }

            // Update the wearer inventory, add this last transaction
            wInv.setTransaction(t);
            DatabaseHelper.getInstance().getWearerInventoryDBMgr().update(wInv);
        }
        catch (Exception e) {
            RaLog.e("", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public void openSelectProductScreen() {
        Intent intent = new Intent(getApplicationContext(), SelectProductActivity.class);

        // CLEAR_TOP returns to an existing product selection screen in the task instead of
        // stacking a new one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // For type 300 the reason code id is sent under the same extra key that onCreate reads to
        // preselect and lock the reason.
        if(selectedReasonCode != null && RouteAssistantApp.getCurrentTransactionType() == 300)
            intent.putExtra("reasonCodeID", selectedReasonCode.getReasonCodeID());

        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void openWearersOrWearerInventoryScreen()
    {
        // Type 302, or type 300 when adding a product to a wearer, goes to the wearer inventory
        // list; every other case goes to the wearers list.
        if (RouteAssistantApp.getCurrentTransactionType() == 302 ||
                (RouteAssistantApp.getCurrentTransactionType() == 300 && addProductForAddWearer)) {
            Intent intent = new Intent(getApplicationContext(), WearerInventoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else {
            Intent intent = new Intent(getApplicationContext(), WearersActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * True only when a real reason code is selected, never the placeholder string or a missing
     * spinner.
     */
    private boolean isReasonCodeFilled(){
        return (spinnerReason != null) && (spinnerReason.getSelectedItem() instanceof ReasonCodeDTO);
    }

    /**
     * Computes the default grade for the customer, current reason and wearer function, selects it
     * when grades are listed and remembers it as defaultGrade, which createInventoryTransaction
     * compares against. Under AUSCUSTOM the spinner is locked and its background removed, so the
     * default cannot be changed.
     */
    public void determineAndSelectDefaultGrade() {
        GradeDTO defaultAuthorizedGrade = DatabaseHelper.getInstance().getGradeDBManager().determineDefaultGrade(currentCustomer, selectedReasonCode, wearerFunctionDTO, null);
        this.defaultGrade = defaultAuthorizedGrade;
        if (adapterGrade != null)
            this.spinnerGrade.setSelection(adapterGrade.getPosition(defaultAuthorizedGrade));
        this.selectedGrade = this.defaultGrade;
        if(RouteAssistantApp.hasModule("AUSCUSTOM")){
            this.spinnerGrade.setEnabled(false);
            this.spinnerGrade.setBackground(null);
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so changes per week, when required, is checked and
     * reported before max inventory. It is required under the same rule that enables the field in
     * onCreate, so also when the CHANGESWEEKRELATEDTOMAX setting is absent.
     */
    private void createRequiredFieldsMap() {
        requiredFields = new LinkedHashMap<>();
        if (changesWeekRelatedToMaxSS == null || isChangesWeekRelatedToMaxDefault || changesWeekRelatedToMax == 3) {
            requiredFields.put(editChangesWeek, getResources().getString(R.string.msgChgWeekFilled));
        }
        requiredFields.put(editMaxInventory, getResources().getString(R.string.msgMaxInvFilled));
    }

    /**
     * Keeps changes per week following max inventory and enables save only while max inventory
     * parses as an integer.
     */
    private class EditMaxInventoryTxtWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            // Reset first, so the control view shows 0 whenever the text does not parse.
            wearerInventoryControlMax.setWearerInventoryValue(0);
            if (editMaxInventory.getText() != null) {
                try {
                    int maxInv = Integer.parseInt(text.toString());
                    if (keepChangingText) {
                        keepChangingText = false;
                        // Mode 2 copies the max across. It fills the other field on first entry,
                        // while both fields are empty, or whenever the default flag is off.
                        if (changesWeekRelatedToMax == 2 && (firstTime || areChangesPerWeekAndManInvReseted() || !isChangesWeekRelatedToMaxDefault)) {
                            editChangesWeek.setText(String.valueOf(maxInv));
                        } else if (changesWeekRelatedToMax == 1 && (firstTime || areChangesPerWeekAndManInvReseted() || !isChangesWeekRelatedToMaxDefault)) {
                            // Mode 1 halves the max with integer division, but never below 1: max
                            // 7 gives 3, max 1 gives 1, and max 0 gives 0.
                            editChangesWeek.setText(maxInv == 1 ? "1" : String.valueOf(maxInv / 2));
                        }
                    } else {
                        keepChangingText = true;
                    }
                    wearerInventoryControlMax.setWearerInventoryValue(maxInv);
                    enableItemSave(true);
                } catch (NumberFormatException e) {
                    enableItemSave(false);
                    if (keepChangingText) {
                        keepChangingText = false;
                        editChangesWeek.setText("");
                    } else {
                        keepChangingText = true;
                    }
                    firstTime = areChangesPerWeekAndManInvReseted();
                    wearerInventoryControlMax.setWearerInventoryValue(0);
                }
            } else {
                enableItemSave(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    }

    /**
     * The reverse direction: changes per week drives max inventory. Unlike the max watcher, it
     * ignores the default flag.
     */
    private class EditChangesWeekTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            try {
                int changesPerWeek = Integer.parseInt(text.toString());
                if (keepChangingText) {
                    keepChangingText = false;
                    // Mode 2 copies the value across, on first entry or while both fields are
                    // empty.
                    if (changesWeekRelatedToMax == 2 && (firstTime || areChangesPerWeekAndManInvReseted())) {
                        editMaxInventory.setText(String.valueOf(changesPerWeek));
                    } else if (changesWeekRelatedToMax == 1 && (firstTime || areChangesPerWeekAndManInvReseted()) || changesWeekRelatedToMaxSS == null) {
                        // Example: 3 changes gives a max of 7 (3*2+1) and 0 gives 0. Typing 3 in
                        // mode 1 then makes the max watcher run and return at once, because the
                        // flag is false.
                        editMaxInventory.setText(String.valueOf(changesPerWeek == 0 ? 0 : changesPerWeek * 2 + 1));
                    }
                } else {
                    keepChangingText = true;
                }
            } catch (NumberFormatException e) {
                if (keepChangingText) {
                    keepChangingText = false;
                    editMaxInventory.setText("");
                } else {
                    keepChangingText = true;
                }
                firstTime = areChangesPerWeekAndManInvReseted();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    }
}
