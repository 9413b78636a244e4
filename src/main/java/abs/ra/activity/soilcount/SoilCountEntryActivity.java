/*
 * Lets the user enter soil, ruin and lost counts for each soil-count product of the current stop,
 * one product at a time by list index, and stores each product's counts as a transaction. onCreate
 * binds the views and listeners once, and onResume reloads the route, stop, product list and
 * configuration before filling the views for the product at position. Previous, Next and the Save
 * menu item all enter validateEnteredQty, which checks the counts against inventory and a
 * deviation percentage and may show dialogs. When nothing blocks, nextAction either saves and
 * moves to another product or leaves for the next activity. The fields isPrevButtonPressed,
 * isNextButtonPressed, saveAndExit, isAllowedNextProduct and warningDialogsCount carry that intent
 * into the dialog callbacks, which finish the move later.
 */
package abs.ra.activity.soilcount;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;

/**
 * Implements the yes/no listener so the mandatory-count warning shown from the Next button reports
 * back through actionYes and actionNo.
 */
public class SoilCountEntryActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    private static final String TAG = SoilCountEntryActivity.class.getName();

    //private fields
    private boolean isSoilCountMandatory;
    /**
     * True only when AUTOSOILCOUNTOPTIONS is 1 and the product is auto-soil; the numeric soil
     * field is then hidden and its +/- buttons are kept disabled.
     */
    private boolean isAutoSoilCount;
    /**
     * From the SOILCOUNTLOSS setting; it turns on the ruin and lost rows, their validation and
     * their storage in long3/long4.
     */
    private boolean isSoilCountLoss;
    /**
     * Result of the last inventory check on the soil quantity. The confirmation dialog's Yes
     * clears it and No sets it, and the deviation dialog's Yes advances only while it is false.
     */
    private boolean isSoilCountExceeded;
    /**
     * Reset to true at each button press and cleared when ruin or lost exceeds inventory, so
     * goToNextProductOrActivity does not move for that attempt.
     */
    private boolean isAllowedNextProduct;
    /**
     * Together with isNextButtonPressed this records which button started the current validation;
     * both false means the Save menu item started it and the screen is left.
     */
    private boolean isPrevButtonPressed;
    private boolean isNextButtonPressed;
    /**
     * Set true when validation starts and cleared when ruin or lost exceeds inventory. It gates
     * nextAction and whether goToNextActivity really starts the next screen.
     */
    private boolean saveAndExit;
    /**
     * srcLoss and srcRuin come from the first and second characters of SRCPROTECTSAGAINSTONRA;
     * each one locks its field for products with a positive sysReplPerc.
     */
    private boolean srcLoss;
    private boolean srcRuin;
    /**
     * Zero means no hint-size override has been applied yet. Once it is set in pixels, the ruin
     * watcher uses it to restore normal size and enabled state on both ruin and lost fields.
     */
    private float textSize = 0;
    /**
     * The actual* quantities are parsed from the edit fields by updateActualQty; -1 means the
     * field was empty or not a number, and it is saved as null.
     */
    private int actualSoilQty;
    private int actualRuinQty;
    private int actualLostQty;
    /**
     * Index into soilCountProducts, taken from the "position" intent extra (default 0); it must be
     * a valid index when initProduct runs.
     */
    private int position;
    /**
     * Counts finished checks within one validation. Passed deviation checks add one, and each
     * answered deviation dialog adds one; the move happens when the count reaches 3 with loss
     * counts on, or 1 without them.
     */
    private int warningDialogsCount;
    private int autoSoilCountOptions;
    /**
     * 0 makes exceeded counts warnings the user can confirm; any other value shows OK-only dialogs
     * that reset the field to 0.
     */
    private int soilDeviationOptions;
    private LinearLayout layoutIncreaseInvChanges;
    private LinearLayout layoutIncreaseRuinCounts;
    private LinearLayout layoutIncreaseLostCounts;
    private TextView txtInventory;
    private TextView txtProductDescription;
    private TextView txtSizeDescription;
    private TextView txtProductCode;
    private TextView txtProductAutosoil;
    private TextView txtNextDelDate;
    private TextView txtNextDelQty;
    private EditText editSoilCountQty;
    private TextView editSoilCountAutoSoil;
    private EditText editRuinCountQty;
    private EditText editLostCountQty;
    private Button btnPrevious;
    private Button btnNext;
    private Button btnMinusSoilCountQty;
    private Button btnPlusSoilCountQty;
    private Button btnMinusRuinCountQty;
    private Button btnPlusRuinCountQty;
    private Button btnMinusLostCountQty;
    private Button btnPlusLostCountQty;
    private List<SoilCountProduct> soilCountProducts;
    private SoilCountProduct currentSoilCountProduct;
    private InputMethodManager inputMethodManager;
    /**
     * Null until onPrepareOptionsMenu runs, which is why soilCountQtyTextChanged checks it before
     * use.
     */
    private MenuItem itemSave;
    private RouteDTO currentRoute;
    private StopDTO currentStop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and listeners are bound once here; all data loading happens in onResume, so
        // returning to this screen shows fresh database values.
        setContentView(R.layout.activity_soil_count_entry);
        initComponents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes to the front, reloading the product at the current
        // position along with any transaction stored for it.
        refreshData();
    }

    private void refreshData() {
        initData();
    }

    /**
     * load data in UI -- components
     */
    private void initComponents() {
        txtProductDescription = findViewById(R.id.txtProdDescription);
        txtSizeDescription = findViewById(R.id.txtSizeDescription);
        txtProductCode = findViewById(R.id.txtProdCode);
        txtInventory = findViewById(R.id.txtInventory);
        txtNextDelDate = findViewById(R.id.txtNextDelDate);
        txtNextDelQty = findViewById(R.id.txtNextDelQty);
        txtProductAutosoil = findViewById(R.id.txtProductAutosoil);
        editSoilCountQty = findViewById(R.id.editSoilCountQty);
        editSoilCountAutoSoil = findViewById(R.id.editSoilCountAutoSoil);
        btnMinusSoilCountQty = findViewById(R.id.btnMinusSoilCountQty);
        btnPlusSoilCountQty = findViewById(R.id.btnPlusSoilCountQty);
        editRuinCountQty = findViewById(R.id.editRuinCountQty);
        btnMinusRuinCountQty = findViewById(R.id.btnMinusRuinCountQty);
        btnPlusRuinCountQty = findViewById(R.id.btnPlusRuinCountQty);
        editLostCountQty = findViewById(R.id.editLostCountQty);
        btnMinusLostCountQty = findViewById(R.id.btnMinusLostCountQty);
        btnPlusLostCountQty = findViewById(R.id.btnPlusLostCountQty);
        btnPrevious = findViewById(R.id.btnPrevious);
        btnNext = findViewById(R.id.btnNext);
        layoutIncreaseRuinCounts = findViewById(R.id.layoutIncreaseRuinCounts);
        layoutIncreaseLostCounts = findViewById(R.id.layoutIncreaseLostCounts);
        layoutIncreaseInvChanges = findViewById(R.id.layoutIncreaseInvChanges);
        Intent intent = getIntent();
        // Index of the product to open first, chosen by the launching screen; 0 when the extra is
        // absent.
        position = intent.getIntExtra("position", 0);
        // Kept for updateEditFieldState, which raises the soft keyboard on the soil field.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Listeners are attached before any data is loaded, so the setText calls in initProduct
        // already run the text watchers.
        addButtonsListeners();
    }

    /**
     * initialize and load data
     */
    private void initData() {
        // Route and stop are looked up by the IDs the application currently holds; both are later
        // copied into every saved transaction.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        soilCountProducts = DatabaseHelper.getInstance().getSoilTicketLineDBManager().getSoilCountProductList();
        // The src flags are read only when loss counts are on; otherwise they keep their earlier
        // values (false for a new activity).
        isSoilCountLoss = RouteAssistantApp.getBooleanConfigurationValue("SOILCOUNTLOSS");
        if (isSoilCountLoss)
            getSrcProtectsAgainstOnRA();
        soilDeviationOptions = RouteAssistantApp.getIntegerConfigurationValue("SOILDEVIATIONOPTIONS");
        autoSoilCountOptions = RouteAssistantApp.getIntegerConfigurationValue("AUTOSOILCOUNTOPTIONS");
        // initProduct depends on the list and the two option values loaded just above, so this
        // order is required.
        initProduct();
        enableDisableButtons();
        // Marks the stop as having opened soil counting, persisting it only the first time.
        if (!currentStop.isSoilCountBtnVisited()) {
            updateStopSoilCountBtnVisited();
        }
    }

    /**
     * Locks the ruin and/or lost field with a hint at 12sp when loss counts are on, the product
     * has a positive sysReplPerc and the matching src flag is set. It runs after initProduct and
     * after every ruin or lost edit, so it reapplies the lock after a watcher has re-enabled the
     * fields.
     */
    private void setSrcHintMessage() {
        if (isSoilCountLoss) {
            if (currentSoilCountProduct.getSysReplPerc() > 0) {
                // Setting textSize tells the ruin watcher to restore the normal size on the next
                // edit.
                textSize = getApplicationContext().getResources().getDimension(R.dimen.textDeliverPickUpSize);
                if (srcRuin) {
                    btnPlusRuinCountQty.setEnabled(false);
                    editRuinCountQty.setGravity(Gravity.CENTER);
                    editRuinCountQty.setHint(R.string.srcLabelLostRuin);
                    editRuinCountQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    editRuinCountQty.setEnabled(false);
                }
                if (srcLoss) {
                    btnPlusLostCountQty.setEnabled(false);
                    editLostCountQty.setGravity(Gravity.CENTER);
                    editLostCountQty.setHint(R.string.srcLabelLostRuin);
                    editLostCountQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    editLostCountQty.setEnabled(false);
                }
            }
        }
    }

    /**
     * initialize and load data Product
     */
    private void initProduct() {
        currentSoilCountProduct = soilCountProducts.get(position);
        // Mandatory only when all of these hold: no soil-count transaction exists yet for this
        // product, RAMANDATORYSOILCOUNT is 1, settlement is active, and the product is not
        // auto-soil. For example, an auto-soil product is never mandatory whatever the settings.
        isSoilCountMandatory = !DatabaseHelper.getInstance().getTransactionDBManager().existsSoilCountPerSoilTicketTransaction(currentSoilCountProduct.getId())
                && RouteAssistantApp.getIntegerConfigurationValue("RAMANDATORYSOILCOUNT") == 1 && RouteAssistantApp.getSettlementActive()
                && !currentSoilCountProduct.isAutoSoil();
        isAutoSoilCount = autoSoilCountOptions == 1 && currentSoilCountProduct.isAutoSoil();

        txtProductDescription.setText(currentSoilCountProduct.getProductDescription());
        txtSizeDescription.setText(currentSoilCountProduct.getSizeDescription());
        txtProductCode.setText(currentSoilCountProduct.getProductCode());

        // The UNFCUSTOM module swaps the inventory line for next-delivery date and quantity.
        boolean unfCustomPinnacle = RouteAssistantApp.hasModule("UNFCUSTOM");
        // The inventory text is set whenever there is no next-delivery date to show; with the
        // module present it is still hidden by the visibility line below.
        if (!initNextDelInfo(unfCustomPinnacle)) {

            txtInventory.setText(getResources().getString(R.string.txtWearerInventory) + ": " +
                    currentSoilCountProduct.getInventory());
        }

        txtNextDelDate.setVisibility(unfCustomPinnacle ? View.VISIBLE : View.GONE);
        txtNextDelQty.setVisibility(unfCustomPinnacle ? View.VISIBLE : View.GONE);
        txtInventory.setVisibility(unfCustomPinnacle ? View.GONE : View.VISIBLE);

        // INVISIBLE rather than GONE keeps the label's space in the layout when the count is not
        // mandatory.
        txtProductAutosoil.setVisibility(isSoilCountMandatory && !isAutoSoilCount ?  View.VISIBLE : View.INVISIBLE);
        editSoilCountQty.setVisibility(isAutoSoilCount ? View.GONE : View.VISIBLE);
        editSoilCountAutoSoil.setVisibility(isAutoSoilCount ? View.VISIBLE : View.GONE);

        // Right alignment is restored here because setSrcHintMessage may have centred these fields
        // for the previous product.
        editRuinCountQty.setGravity(Gravity.RIGHT);
        editLostCountQty.setGravity(Gravity.RIGHT);

        // Prefills from the stored transaction: long2 is soil, long3 ruin and long4 lost; ruin and
        // lost are shown only when loss counts are on. The setText calls fire the watchers, which
        // set the +/- button states.
        if (currentSoilCountProduct.getTransactionDTO() != null) {
            editSoilCountQty.setText(currentSoilCountProduct.getTransactionDTO().getLong2() != null ? String.valueOf(currentSoilCountProduct.getTransactionDTO().getLong2()) : "");
            editRuinCountQty.setText(isSoilCountLoss && currentSoilCountProduct.getTransactionDTO().getLong3() != null ? String.valueOf(currentSoilCountProduct.getTransactionDTO().getLong3()) : "");
            editLostCountQty.setText(isSoilCountLoss && currentSoilCountProduct.getTransactionDTO().getLong4() != null ? String.valueOf(currentSoilCountProduct.getTransactionDTO().getLong4()) : "");
        } else {
            editSoilCountQty.setText("");
            editRuinCountQty.setText("");
            editLostCountQty.setText("");
        }

        // With zero inventory the ruin and lost fields are disabled under a no-inventory hint and
        // cannot be increased; validateEnteredQty also skips every check for such a product.
        if (currentSoilCountProduct.getInventory() == 0) {
            textSize = getApplicationContext().getResources().getDimension(R.dimen.textDeliverPickUpSize);
            setHintTextSize(getString(R.string.hintNoInventory), false, 12, TypedValue.COMPLEX_UNIT_SP);
            btnPlusRuinCountQty.setEnabled(false);
            btnPlusLostCountQty.setEnabled(false);
        }

        setSrcHintMessage();

        // Billing screen ID 12 turns the soil field into a disabled, cleared two-line hint, so its
        // quantity reads as empty (-1). The else branch restores numeric entry for the next
        // product shown.
        if (currentSoilCountProduct.getBillingScreenID() == 12) {
            editSoilCountQty.setEnabled(false);
            editSoilCountQty.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editSoilCountQty.setMaxLines(2);
            editSoilCountQty.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            editSoilCountQty.setText("");
            editSoilCountQty.setHint(getString(R.string.stdDelivery));
            editSoilCountQty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            btnPlusSoilCountQty.setEnabled(false);
        } else {
            editSoilCountQty.setEnabled(true);
            editSoilCountQty.setGravity(Gravity.RIGHT);
            editSoilCountQty.setInputType(InputType.TYPE_CLASS_NUMBER);
            editSoilCountQty.setHint("");
            editSoilCountQty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getApplicationContext().getResources().getDimension(R.dimen.textDeliverPickUpSize));
        }
        // Per-product flow state starts fresh each time a product is displayed.
        isAllowedNextProduct = true;
        warningDialogsCount = 0;
    }

    /**
     * Returns true only when the module flag is set and the product has a positive next-delivery
     * date. The date is stored as a long and formatted with the device settings at the start of
     * that day; with the flag set but no date, both texts are cleared.
     */
    private boolean initNextDelInfo(boolean unfCustomPinnacle) {
        if (unfCustomPinnacle) {
            long nextDelDate = currentSoilCountProduct.getNextDelDate();
            if (nextDelDate > 0) {
                String strNextDelDate = ABSDateUtils.formatDateUsingDeviceSettings(
                        this, ABSDateUtils.fromLongToLocalDate(nextDelDate).atStartOfDay(), false);

                txtNextDelDate.setText(getResources().getString(R.string.txtNextDelDate) +
                        " " + strNextDelDate);

                txtNextDelQty.setText(getResources().getString(R.string.txtNextDelQty) +
                        ":" + currentSoilCountProduct.getNextDelQty());

                return true;
            } else {
                txtNextDelDate.setText("");
                txtNextDelQty.setText("");
            }
        }
        return false;
    }

    /**
     * Reads the two-character protection setting; for example "YN" gives srcLoss true and srcRuin
     * false. Values shorter than two characters or a missing setting leave both flags unchanged.
     */
    private void getSrcProtectsAgainstOnRA() {
        final ConfigurationDTO srcProtectsAgainstOnRA = RouteAssistantApp.getConfigurationObject("SRCPROTECTSAGAINSTONRA");
        if (srcProtectsAgainstOnRA != null) {
            final String configValue = srcProtectsAgainstOnRA.getPropertyValue();
            if (configValue.length() >= 2) {
                srcLoss = "Y".equals(configValue.substring(0, 1));
                srcRuin = "Y".equals(configValue.substring(1, 2));
            }
        }
    }

    /**
     * Creates options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_soilcount_entry_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handle action item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save starts the same validation with neither button flag set, so a successful pass ends
        // in goToNextActivity instead of moving between products.
        if (item.getItemId() == R.id.action_save) {
            saveAndExit = true;
            btnPreviousActionOnClickListener(false, false);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Add +/- button for RUIN and LOSS quantity on click listener
     */
    public void addRuinLossCountButtonsListeners() {
        //ruin count minus button listener
        btnMinusRuinCountQty.setOnClickListener(view -> {
            // Parses the current text and subtracts one, for example 3 becomes 2; the watcher
            // keeps this button enabled only while the field holds a value above 0.
            editRuinCountQty.requestFocus();
            editRuinCountQty.setText(String.valueOf(Integer.parseInt(editRuinCountQty.getText().toString()) - 1));
        });
        //ruin count plus button listener
        btnPlusRuinCountQty.setOnClickListener(view -> {
            editRuinCountQty.requestFocus();
            // Reads the current value through Utils.getInteger and writes it back plus one, for
            // example 4 becomes 5; the watcher disables this button once the value reaches 9999.
            int value = 0;
            if (editRuinCountQty.getText() != null) {
                String currentTotalQty = editRuinCountQty.getText().toString();
                value = Utils.getInteger(currentTotalQty);
            }
            value++;
            editRuinCountQty.setText(String.valueOf(value));
        });
        //lost count minus button listener
        btnMinusLostCountQty.setOnClickListener(view -> {
            editLostCountQty.requestFocus();
            editLostCountQty.setText(String.valueOf(Integer.parseInt(editLostCountQty.getText().toString()) - 1));
        });
        //lost count plus button listener
        btnPlusLostCountQty.setOnClickListener(view -> {
            editLostCountQty.requestFocus();
            int value = 0;
            if (editLostCountQty.getText() != null) {
                String currentTotalQty = editLostCountQty.getText().toString();
                value = Utils.getInteger(currentTotalQty);
            }
            value++;
            editLostCountQty.setText(String.valueOf(value));
        });

        editRuinCountQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or non-numeric text maps to -1, which disables minus and keeps plus
                // enabled; 9999 disables plus.
                int currentRuinCountQty = Utils.getInteger(editRuinCountQty.getText().toString(), -1);
                btnMinusRuinCountQty.setEnabled(currentRuinCountQty > 0);
                btnPlusRuinCountQty.setEnabled(currentRuinCountQty < 9999);
                // While textSize is nonzero, every ruin edit re-enables both ruin and lost fields,
                // clears their hints and restores the size; afterTextChanged then reapplies any
                // src lock.
                if (textSize != 0)
                    setHintTextSize("", true, textSize, TypedValue.COMPLEX_UNIT_PX);
                // Moves the cursor to the end so typing continues after text set by the buttons or
                // by initProduct.
                editRuinCountQty.setSelection(editRuinCountQty.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reapplies the src lock after the watcher above may have re-enabled the field.
                setSrcHintMessage();
            }
        });

        editLostCountQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same range rule as the ruin field: minus only above 0, plus only below 9999;
                // this watcher does not reset hint sizes.
                int currentLostCountQty = Utils.getInteger(editLostCountQty.getText().toString(), -1);
                btnMinusLostCountQty.setEnabled(currentLostCountQty > 0);
                btnPlusLostCountQty.setEnabled(currentLostCountQty < 9999);
                editLostCountQty.setSelection(editLostCountQty.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                setSrcHintMessage();
            }
        });
    }

    /**
     * Add +/- button on click listener
     */
    public void addButtonsListeners() {

        //soil count minus button listener
        btnMinusSoilCountQty.setOnClickListener(view -> decreaseSoilCountQtyValue());
        //soil count plus button listener
        btnPlusSoilCountQty.setOnClickListener(view -> increaseSoilCountQty());

        editSoilCountQty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sets the +/- states as the text changes; afterTextChanged then updates the Save
                // item.
                soilCountQtyOnTextChanged(editSoilCountQty, btnMinusSoilCountQty,  btnPlusSoilCountQty);
            }

            @Override
            public void afterTextChanged(Editable s) {
                soilCountQtyTextChanged();
            }
        });

        //prev button on click listener
        btnPrevious.setOnClickListener(view -> btnPreviousActionOnClickListener(true, false));
        //next button on click listener
        btnNext.setOnClickListener(view -> btnNextActionOnClickListener(false, true));

        addRuinLossCountButtonsListeners();
    }

    /**
     * Set enable and disable the button when the text of the edit field changes
     */
    private void soilCountQtyOnTextChanged(EditText editText, Button minusButtont, Button plusButton) {

        // Auto-soil products disable both buttons whatever the text; otherwise the same 0 to 9999
        // rule as the ruin and lost fields applies.
        if(isAutoSoilCount) {
            minusButtont.setEnabled(false);
            plusButton.setEnabled(false);
        } else {
            int qty = Utils.getInteger(editText.getText().toString(), -1);
            minusButtont.setEnabled(qty > 0);
            plusButton.setEnabled(qty < 9999);
        }

        // Keeps the cursor at the end of the text after each change.
        editText.setSelection(editText.getText().length());
    }

    /**
     * Keeps Save disabled while a mandatory soil count is empty and re-enables it as soon as text
     * appears.
     */
    private void soilCountQtyTextChanged() {
        // if MANDATORY SoilCount produt and text is empty then the button SAVE must be disabled
        if (itemSave != null) {
            if (isSoilCountMandatory && editSoilCountQty.getText().toString().trim().length() == 0) {
                disableItemSave();
            } else {
                enableItemSave();
            }
        }
    }

    /**
     * Increase the value of +/- button on click listener
     */
    private void increaseSoilCountQty() {
        // Same increment rule as the ruin and lost plus buttons, for example 0 becomes 1.
        editSoilCountQty.requestFocus();
        int value = 0;
        if (editSoilCountQty.getText() != null) {
            String currentTotalQty = editSoilCountQty.getText().toString();
            value = Utils.getInteger(currentTotalQty);
        }
        value++;
        editSoilCountQty.setText(String.valueOf(value));
    }

    /**
     * Decrease the value of +/- button on click listener
     */
    private void decreaseSoilCountQtyValue() {
        editSoilCountQty.requestFocus();
        // Subtracts one from the parsed text; the watcher enables this button only while the value
        // is above 0.
        editSoilCountQty.setText(String.valueOf(Integer.parseInt(editSoilCountQty.getText().toString()) - 1));
    }

    /**
     * Add prev button on click listener
     *
     * @param bPrevPressed call prev button
     * @param bNextPressed call next button
     */
    private void btnPreviousActionOnClickListener(boolean bPrevPressed, boolean bNextPressed) {
        // Common entry into validation for Previous, for Next when not blocked, and for the Save
        // menu item.
        isAllowedNextProduct = true;
        setStatusButtonPressed(bPrevPressed, bNextPressed);
        validateEnteredQty();
    }

    /**
     * Also resets warningDialogsCount, so deviation dialogs count from zero for this attempt.
     */
    private void setStatusButtonPressed(boolean bPrevPressed, boolean bNextPressed) {
        isPrevButtonPressed = bPrevPressed;
        isNextButtonPressed = bNextPressed;
        warningDialogsCount = 0;
    }
    /**
     * Add next button on click listener
     *
     * @param bPrevPressed call prev button
     * @param bNextPressed call next button
     */
    private void btnNextActionOnClickListener(boolean bPrevPressed, boolean bNextPressed) {
        isAllowedNextProduct = true;
        // An empty mandatory count first asks for confirmation. The button flags are stored
        // beforehand so that actionYes can continue the same validation.
        if (isSoilCountMandatory && editSoilCountQty.getText().toString().trim().isEmpty()) {
            setStatusButtonPressed(bPrevPressed, bNextPressed);
            displayQuestionYesNoDialogSoilCountNeeded();
        } else {
            btnPreviousActionOnClickListener(bPrevPressed, bNextPressed);
        }
    }

    /**
     * Handle next button
     */
    private void nextButtonAction() {
        // On the last product (for example position 4 of 5) the counts are saved and the screen is
        // left; otherwise the next product is shown.
        if (position >= soilCountProducts.size() - 1) {
            createOrUpdateSoilCountTrans();
            saveAndExit = true;
            goToNextActivity();
        } else {
            selectNext();
        }
    }

    /**
     * Show the SoilCount Product activity or the Stop Actions activity
     */
    private void goToNextActivity() {
        Intent intent = null;
        // Goes back to the product list while more than one product exists and at least one still
        // has no transaction; otherwise goes to stop actions. CLEAR_TOP removes screens stacked
        // above the target.
        if (soilCountProducts.stream().anyMatch(p -> p.getTransactionDTO() == null) && soilCountProducts.size() > 1) {
            intent = new Intent(getApplicationContext(), SoilCountProductActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), StopActionsActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Saves again so a save started from the menu also persists the current product.
        createOrUpdateSoilCountTrans();
        // Reloads the current product view before leaving and starts the next screen only when
        // saveAndExit is set; the flag is then cleared.
        if (saveAndExit) {
            initProduct();
            enableDisableButtons();
            startActivity(intent);
            saveAndExit = false;
        }
    }

    /**
     * Check if ruin and loss count is exceeded. Returns true if exceeded
     *
     * @return boolean
     */
    private boolean checkExceededCountRuinLoss() {
        boolean isExceeded = false;
        // Ruin and lost are each checked against inventory, and each may show its own OK dialog,
        // so both can appear in one pass. An exceeded value blocks the move and the exit.
        if (isSoilCountLoss) {

            if (isNotValidQty(actualRuinQty, R.string.msgRuinInventoryExceeded, 2)) {
                isAllowedNextProduct = false;
                saveAndExit = false;
                isExceeded = true;
            } else {
                isExceeded = false;
            }

            if (isNotValidQty(actualLostQty, R.string.msgLostInventoryExceeded, 3)) {
                isAllowedNextProduct = false;
                saveAndExit = false;
                isExceeded = true;
            }
        }
        return isExceeded;
    }

    /**
     * Check if deviation is exceeded
     *
     * @param isExceeded is true after validate actual quantity if exceeds
     * @return boolean
     */
    private boolean checkExceededDeviation(boolean isExceeded) {

        //validate count quantities manually
        boolean isDeviationExceeded = !isExceeded && isNotValidDeviation(actualSoilQty, soilDeviationOptions == 0 ? R.string.msgDeviationExceeded : R.string.msgDeviationCannotBeExceeded, 1);

        if (isSoilCountLoss) {
            if (isNotValidDeviation(actualRuinQty, soilDeviationOptions == 0 ? R.string.msgRuinDeviationExceeded : R.string.msgRuinDeviationCannotBeExceeded, 2)) {
                isDeviationExceeded = true;
            }
            if (isNotValidDeviation(actualLostQty, soilDeviationOptions == 0 ? R.string.msgLostDeviationExceeded : R.string.msgLossDeviationCannotBeExceeded, 3)) {
                isDeviationExceeded = true;
            }
        }
        return isDeviationExceeded;
    }

    private void validateEnteredQty() {
        // Assumes the move will go ahead; only an exceeded ruin or lost count clears this flag.
        saveAndExit = true;
        updateActualQty();

        // Products with zero inventory skip every check and move on directly.
        if (currentSoilCountProduct.getInventory() > 0) {
            //validate if Ruin and Loss count is exceeded
            boolean isCountExceeded = (soilDeviationOptions == 0) && checkExceededCountRuinLoss();
            //validate count quantity
            isSoilCountExceeded = isNotValidQty(actualSoilQty, soilDeviationOptions == 0 ? R.string.msgInventoryExceeded : R.string.msgDeviationCannotBeExceeded, 1);
            if (isCountExceeded) {
                // if count is exceeded => dialog already showed in checkExceededCountRuinLoss()
                return;
            }
            //validate deviation
            boolean isDeviationExceeded = checkExceededDeviation(isSoilCountExceeded);
            //stop next action if dialog is shown
            if (isSoilCountExceeded) {
                // if count is exceeded => dialog already showed in isNotValidQty()
                return;
            }
            //stop next action if dialog is shown
            if (isDeviationExceeded) {
                // if deviation is exceeded => dialog already showed in isNotValidDeviation()
                return;
            }

        }
        if (saveAndExit) {
            nextAction();
        }

    }


    /**
     * Handle next action
     */
    private void nextAction() {
        // The flag not chosen is cleared so that goToNextProduct takes the intended direction;
        // with neither flag set, the screen is left.
        if (isPrevButtonPressed) {
            isNextButtonPressed = false;
            goToNextProduct();
        } else {
            if (isNextButtonPressed) {
                isPrevButtonPressed = false;
                goToNextProduct();
            } else {
                goToNextActivity();
            }
        }
    }

    /**
     * Handle if go Next Product or Activity
     */
    public void goToNextProductOrActivity() {
        // Called from dialog callbacks once the user has answered. The save path leaves only while
        // saveAndExit is still set and then re-arms it; the button path moves unless an exceeded
        // ruin or lost count cleared isAllowedNextProduct, and then resets that flag.
        if (!isNextButtonPressed && !isPrevButtonPressed) {

            if (saveAndExit) {
                goToNextActivity();
            }
            saveAndExit = true;

        } else {
            if (isAllowedNextProduct) {
                goToNextProduct();
            }
            isAllowedNextProduct = true;
        }
    }

    /**
     * Check if qty is greater than 0 and exceeds the deviation percentage. Returns true if qty exceeds the deviation percentage
     *
     * @param actualQty qty to be validated
     * @param msg       the message
     * @param countType type of count
     * @return boolean
     */
    private boolean isNotValidDeviation(int actualQty, int msg, int countType) {
        // Empty (-1) or zero counts pass and add to the counter, so the deviation dialogs'
        // thresholds of 3 or 1 also count the checks that passed.
        if (actualQty == -1 || actualQty == 0) {
            warningDialogsCount++;
            return false;
        }
        //validate if deviation is enabled
        if (RouteAssistantApp.getSoilDeviationPercentage() != 0 && currentSoilCountProduct.getInventory() != 0) {
            // Example: inventory 20, count 5, configured 25. Then 5/20*100 = 25, which is at least
            // 25, so a dialog is shown and the method returns true.
            if ((((double) actualQty / currentSoilCountProduct.getInventory()) * 100) >= RouteAssistantApp.getSoilDeviationPercentage()) {

                if (soilDeviationOptions == 0) {
                    showDeviationPercentageDialog(msg, countType);
                } else {
                    showInventoryExceededDialog(msg, countType);
                }

                return true;
            }
        }
        warningDialogsCount++;
        return false;

    }

    /**
     * Check if entered qty exceeds the inventory. Returns true if entered qty is greater than the inventory
     *
     * @param actualQty qty to be validated
     * @param msg       the message
     * @param countType type of count
     * @return boolean
     */
    private boolean isNotValidQty(int actualQty, int msg, int countType) {
        // Empty (-1) is never treated as exceeding; a count equal to inventory passes, for example
        // 10 of 10.
        if (actualQty == -1)
                return false;
        if (actualQty>currentSoilCountProduct.getInventory()) {
            // Only the soil count under option 0 gets the confirmable Yes/No dialog; ruin, lost
            // and option 1 get the OK-only dialog that resets the field.
            if (countType == 1 && soilDeviationOptions == 0) {
                showInventoryExceededDialog(countType);
            } else {
                showInventoryExceededDialog(msg, countType);
            }

            return true;
        }
        return false;
    }

    /**
     * Show dialog if entered quantity exceeds the inventory or the deviation
     *
     * @param msg the message
     */
    private void showInventoryExceededDialog(int msg, int countType) {
        AlertDialog.Builder alertDialogInventoryExceeded = new AlertDialog.Builder(this);
        alertDialogInventoryExceeded.setTitle(getResources().getString(R.string.titleInventoryExceeded));
        //verify dialog message
        if (soilDeviationOptions == 1)
            alertDialogInventoryExceeded.setMessage(getResources().getString(msg) + " " + RouteAssistantApp.getSoilDeviationPercentage() + getResources().getString(R.string.msgExceedsInventory));
        else
            alertDialogInventoryExceeded.setMessage(getResources().getString(msg));

        alertDialogInventoryExceeded.setCancelable(true);
        alertDialogInventoryExceeded.setPositiveButton(
                getResources().getString(R.string.msgOkay),
                (dialog, which) -> {
                    // OK only resets the offending field to 0; it does not advance, so the user
                    // has to press the button again.
                    resetCountQtyPerView(countType);
                    dialog.dismiss();
                });
        AlertDialog alert = alertDialogInventoryExceeded.create();
        alert.show();
    }

    /**
     * Show dialog asking to confirm a quantity that exceeds the inventory
     *
     * @param countType the type
     */
    private void showInventoryExceededDialog(int countType) {
        AlertDialog.Builder alertDialogInventoryExceeded = new AlertDialog.Builder(this);
        alertDialogInventoryExceeded.setTitle(getResources().getString(R.string.titleInventoryExceeded));

        alertDialogInventoryExceeded.setMessage(getResources().getString(R.string.msgInventoryExceeded));
        alertDialogInventoryExceeded.setCancelable(true);
        alertDialogInventoryExceeded.setPositiveButton(
                getResources().getString(R.string.msgYes),
                (dialog, which) -> {
                    // Yes accepts the soil count over inventory. Quantities are re-read and the
                    // move runs before the flags are reset, so those flags then apply to whatever
                    // product is displayed afterwards.
                    updateActualQty();
                    warningDialogsCount = 0;
                    goToNextProductOrActivity();
                    isSoilCountExceeded = false;
                    isAllowedNextProduct = true;
                    saveAndExit = true;
                    dialog.dismiss();
                });
        alertDialogInventoryExceeded.setNegativeButton(
                getResources().getString(R.string.msgNo),
                (dialog, which) -> {
                    // No zeroes the soil field, refocuses it with the keyboard and marks it
                    // exceeded, so the user stays on this product.
                    resetCountQtyPerView(countType);
                    updateEditFieldState();
                    updateActualQty();
                    isSoilCountExceeded = true;
                    warningDialogsCount = 0;
                    dialog.cancel();
                });
        AlertDialog alert = alertDialogInventoryExceeded.create();
        alert.show();
    }

    /**
     * Show Deviation Percentage dialog
     *
     * @param msg the message
     */
    private void showDeviationPercentageDialog(int msg, int countType) {
        AlertDialog.Builder alertDialogInventoryExceeded = new AlertDialog.Builder(this);
        alertDialogInventoryExceeded.setTitle(getResources().getString(R.string.titleDeviationExceeded));

        // The message ends with the configured deviation percentage.
        alertDialogInventoryExceeded.setMessage(getResources().getString(msg) +
                getResources().getString(R.string.msgDeviationValue) + " " +
                RouteAssistantApp.getSoilDeviationPercentage() + "%");
        alertDialogInventoryExceeded.setCancelable(true);
        alertDialogInventoryExceeded.setPositiveButton(
                getResources().getString(R.string.msgYes),
                (dialog, which) -> {
                    updateActualQty();
                    ++warningDialogsCount;
                    // Every check in the pass must finish before the move: 3 checks with loss
                    // counts on (soil, ruin, lost), otherwise 1. Example: soil passes (count 1),
                    // then answering Yes to the ruin and lost dialogs makes 2 and 3, so the move
                    // happens. A soil count still flagged as exceeded blocks it.
                    int warnCount = isSoilCountLoss ? 3 : 1;
                    if (!isSoilCountExceeded && warningDialogsCount == warnCount) {
                        warningDialogsCount = 0;
                        goToNextProductOrActivity();
                    }
                    dialog.dismiss();
                });
        alertDialogInventoryExceeded.setNegativeButton(
                getResources().getString(R.string.msgNo),
                (dialog, which) -> {
                    // No zeroes the field being checked and adds to the same counter; it moves on
                    // at the threshold without checking isSoilCountExceeded.
                    resetCountQtyPerView(countType);
                    updateEditFieldState();
                    updateActualQty();
                    ++warningDialogsCount;
                    if (warningDialogsCount == (isSoilCountLoss ? 3 : 1)) {
                        goToNextProductOrActivity();
                    }
                    dialog.cancel();
                });
        AlertDialog alert = alertDialogInventoryExceeded.create();
        alert.show();
    }

    private void resetCountQtyPerView(int countType) {
        // 1 is soil, 2 ruin and 3 lost, matching the countType values passed by the checks; other
        // values do nothing. setText fires the field's watcher.
        switch (countType) {
            case 1:
                editSoilCountQty.setText(String.valueOf(0));
                break;
            case 2:
                editRuinCountQty.setText(String.valueOf(0));
                break;
            case 3:
                editLostCountQty.setText(String.valueOf(0));
                break;
        }
    }

    /**
     * Handle if go Next or Previous product
     */
    private void goToNextProduct() {
        // Relies on nextAction having cleared the other flag, so Previous ends in selectPrevious.
        if (isNextButtonPressed) {
            nextButtonAction();
        } else {
            selectPrevious();
        }
    }

    /**
     * Create or Update SoilCount Transaction
     */
    private void createOrUpdateSoilCountTrans() {
        // Re-reads the fields so the transaction matches what is on screen, even after a dialog
        // changed a value.
        updateActualQty();
        try {
            // The read, then the create, update or delete, run in one database transaction. Any
            // exception is logged and swallowed, and the screen carries on.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(),
                    () -> {
                        // An empty field (-1) is stored as null rather than as a number.
                        Long actualQtySoil = actualSoilQty == -1 ? null : (long) actualSoilQty;
                        Long actualQtyRuin = actualRuinQty == -1 ? null : (long) actualRuinQty;
                        Long actualQtyLost = actualLostQty == -1 ? null : (long) actualLostQty;
                        if (currentSoilCountProduct != null) {
                            TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getSoilCountTransaction(currentSoilCountProduct.getId());
                            if (transactionDTO == null) {
                                transactionDTO = new TransactionDTO();
                            }
                            // Stores the counts when at least one of them is present; ruin and
                            // lost count only when loss counts are on. Otherwise the existing
                            // record is deleted, so clearing every field removes the saved count.
                            if (actualSoilQty != -1 || (isSoilCountLoss && (actualRuinQty != -1 || actualLostQty != -1))) {
                                populateSoilCountTransaction(actualQtyRuin, actualQtyLost, actualQtySoil, transactionDTO);
                            } else {
                                //delete transaction if quantities are empty
                                if (transactionDTO != null) {
                                    DatabaseHelper.getInstance().getTransactionDBManager().delete(transactionDTO);
                                }
                                currentSoilCountProduct.setTransactionDTO(null);
                            }
                        }
                        return null;
                    });
        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * Populate SoilCount Transaction
     *
     * @param actualQtyRuin the ruin qty
     * @param actualQtyLost the lost qty
     * @param actualQtySoil the actual qty
     * @param transactionDTO the transaction
     */
    private void populateSoilCountTransaction(Long actualQtyRuin, Long actualQtyLost, Long actualQtySoil, TransactionDTO transactionDTO) {
        transactionDTO.setRouteDto(currentRoute);
        // Links both the local route and stop objects and their original IDs.
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setStopDto(currentStop);
        transactionDTO.setStopID(currentStop.getOriginalID());
        transactionDTO.setType(403);
        // The status is 1 only when the stop's status is 1; otherwise it is 0.
        transactionDTO.setStatus(currentStop.getStatus() == StopDTO.STOPSTATUS_VISITED ? 1 : 0);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        // long1 holds the product ID that getSoilCountTransaction later uses to find this record.
        transactionDTO.setLong1(currentSoilCountProduct.getId());
        transactionDTO.setLong2(actualQtySoil);
        // With loss counts off, long3 and long4 keep whatever an existing record already held.
        if (isSoilCountLoss) {
            transactionDTO.setLong3(actualQtyRuin);
            transactionDTO.setLong4(actualQtyLost);
        }
        transactionDTO.setLongDate1(ABSDateUtils.getLocalDateLong());
        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);

        // Attaching the saved record lets initProduct prefill from it and lets goToNextActivity
        // see that this product has been counted.
        currentSoilCountProduct.setTransactionDTO(transactionDTO);
    }

    /**
     * Enable and Disabled the button
     */
    private void enableDisableButtons() {
        // Previous is disabled on the first product, and Next reads as Done on the last.
        btnPrevious.setEnabled(position != 0);
        btnNext.setText(position == soilCountProducts.size() - 1 ? getResources().getString(R.string.lblDone) : getResources().getString(R.string.btnNext));

        layoutIncreaseInvChanges.setVisibility(View.VISIBLE);
        enableMinusPlusButtons(editSoilCountQty,  btnMinusSoilCountQty,  btnPlusSoilCountQty);

        layoutIncreaseRuinCounts.setVisibility(isSoilCountLoss ? View.VISIBLE : View.GONE);
        layoutIncreaseLostCounts.setVisibility(isSoilCountLoss ? View.VISIBLE : View.GONE);

        if(isSoilCountLoss) {
            enableMinusPlusButtons(editRuinCountQty,  btnMinusRuinCountQty,  btnPlusRuinCountQty);
            enableMinusPlusButtons(editLostCountQty,  btnMinusLostCountQty,  btnPlusLostCountQty);
        }

        updateEditFieldState();
    }

    private void enableMinusPlusButtons(EditText editText, Button minusButton, Button plusButton) {
        // An empty field disables minus and leaves plus unchanged; a button that initProduct
        // locked (auto-soil, zero inventory, src protection) stays disabled.
        if (editText.getText() != null && !"".equals(editText.getText().toString())) {
            minusButton.setEnabled(minusButton.isEnabled() && Long.parseLong(editText.getText().toString()) > 0);
            plusButton.setEnabled(plusButton.isEnabled() && Long.parseLong(editText.getText().toString()) < 9999L);
        } else {
            minusButton.setEnabled(false);
        }
    }

    /**
     * Update the edit text field
     */
    private void updateEditFieldState() {
        // Focuses the soil field with its text selected, so typing replaces the value, and asks
        // for the soft keyboard.
        editSoilCountQty.requestFocus();
        editSoilCountQty.selectAll();
        inputMethodManager.showSoftInput(editSoilCountQty, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Applies the same hint, enabled state and text size to both ruin and lost fields.
     */
    private void setHintTextSize(String hint, boolean enable, float textSize, int unit) {
        editLostCountQty.setHint(hint);
        editRuinCountQty.setHint(hint);
        editLostCountQty.setEnabled(enable);
        editRuinCountQty.setEnabled(enable);
        editLostCountQty.setTextSize(unit, textSize);
        editRuinCountQty.setTextSize(unit, textSize);
    }

    /**
     * Handle action select previous product
     */
    private void selectPrevious() {
        // Saves the current product before moving; the position never goes below 0.
        createOrUpdateSoilCountTrans();
        if (position > 0) {
            position--;
        }
        initProduct();
        enableDisableButtons();
    }

    /**
     * Handle action select next product
     */
    private void selectNext() {
        // Saves and then advances; nextButtonAction calls this only when the current product is
        // not the last.
        createOrUpdateSoilCountTrans();
        position++;
        initProduct();
        enableDisableButtons();
    }

    private void updateActualQty() {
        // Empty or non-numeric text becomes -1.
        actualSoilQty = Utils.getInteger(editSoilCountQty.getText().toString(), -1);
        // With loss counts off, the ruin and lost quantities keep their earlier values, which
        // createOrUpdateSoilCountTrans then ignores.
        if (isSoilCountLoss) {
            actualRuinQty = Utils.getInteger(editRuinCountQty.getText().toString(), -1);
            actualLostQty = Utils.getInteger(editLostCountQty.getText().toString(), -1);
        }
    }

    /**
     * Display question dialog used for SoilCount.
     */
    private void displayQuestionYesNoDialogSoilCountNeeded() {
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.no));
        // The confirming button is labelled with the Next text; the title and message are passed
        // as arguments under PARAM_TITLE and PARAM_MESSAGE.
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.btnNext));

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.soilCountNeeded));
        questionYesNoDialog.setArguments(args);
        questionYesNoDialog.show(getSupportFragmentManager(), "");
    }

    @Override
    public void actionYes() {
        // Continues the validation that btnNextActionOnClickListener prepared by setting the
        // button flags.
        validateEnteredQty();
    }

    /**
     * Declining leaves the user on the current product with the count still empty.
     */
    @Override
    public void actionNo() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps the item so text changes can enable or disable Save later; this method only
        // disables it, and re-enabling happens in soilCountQtyTextChanged.
        itemSave = menu.findItem(R.id.action_save);
        // if MANDATORY SoilCount produt and text is empty then the button SAVE must be disabled
        if (isSoilCountMandatory && editSoilCountQty.getText().toString().trim().length() == 0) {
            disableItemSave();
        }
        return true;
    }

    private void disableItemSave() {
        itemSave.setEnabled(false);
        Drawable d = itemSave.getIcon();
        // mutate keeps the dimming on this icon instance only; alpha 95 out of 255 shows the item
        // as disabled.
        d.mutate().setAlpha(95);
        itemSave.setIcon(d);
    }

    private void enableItemSave() {
        itemSave.setEnabled(true);
        // Replaces the icon with a freshly loaded one at full opacity, undoing the dimming.
        itemSave.setIcon(ContextCompat.getDrawable(this, R.drawable.check256));

    }

    private void updateStopSoilCountBtnVisited() {
        currentStop.setSoilCountBtnVisited(true);
        // Persists the visited flag immediately so it holds beyond this screen.
        DatabaseHelper.getInstance().getStopDbMgr().update(currentStop);
    }
}
