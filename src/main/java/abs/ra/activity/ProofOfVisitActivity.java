/*
 * Checks a proof-of-visit barcode, entered by hand or by camera scan, against the expected value
 * and records it as a transaction. In the normal flow the expected value is the current stop's
 * barcode; when the intent flag "deliveryFlow" is set, it is the current consumption point's
 * barcode. Stop, route and any earlier transaction are loaded once in onCreate and kept in fields
 * that the save methods reuse, so a second save updates the same transaction. A timer started at
 * the first typed character measures how fast the text arrived, which decides the scanned/typed
 * flag. A match continues to unload, stop or delivery-product screens; a mismatch asks the user
 * through a yes/no dialog.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.delivery.DeliveryProductActivity;
import abs.ra.dao.ConfigurationDTO;
import abs.ra.dao.ConsumptionPointDTO;
import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.StopDataDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.CustomerCode;
import abs.ra.util.PermissionsUtil;
import abs.ra.util.Utils;
import abs.ra.zxing.ZXingScannerActivity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.j256.ormlite.dao.Dao;

/**
 * Activity to scan the Proof of Visit Barcode or input it manually. <br/>
 * Without the delivery flow the barcode is checked against the current stop; in the delivery flow
 * it is checked against the currently selected Consumption Point.
 */
public class ProofOfVisitActivity extends AppCompatActivity implements
        QuestionYesNoDialog.QuestionYesNoDialogListener, PermissionsUtil.PermissionListener {

    private static final String TAG = ProofOfVisitActivity.class.getName();
    /**
     * Only the stop barcode is cut to this length before saving. The consumption point save stores
     * the full trimmed text.
     */
    private static final int BARCODE_MAX_LENGTH = 24;

    private Activity currentAct;
    private TextView customerNameProof;
    private TextView accountNumberProof;
    private EditText editBarcodeProof;
    private TextView txtDeliveryPointDescriptionProof;
    private TextView txtDepartmentConsPointDescriptionProof;
    private ScrollView scrollViewDelivDriverInstructions;
    private TextView txtDriverInstructionsConsPointLevel;
    private TextView txtWarningBarcodeScanned;
    private Button btnScanBarcode;
    private MenuItem itemSave = null;

    /**
     * Defaults apply when the bypass configuration is missing or shorter than two characters: stop
     * mismatches may continue, consumption point mismatches may not.
     */
    private boolean bypassStopPov = true;
    private boolean bypassConsumptionPointPov;

    private StopDTO currentStop;
    private StopDataDTO currentStopData;
    private RouteDTO currentRoute;
    /**
     * Holds the transaction already stored for this stop or consumption point, or null. The save
     * methods update it when present and create it otherwise, then keep it here, so later saves
     * update rather than insert.
     */
    private TransactionDTO transactionDTO;
    private final Handler myHandler = new Handler(Looper.myLooper());
    /**
     * startTime is set when the field first holds one non-blank character; timeInMillis is the
     * elapsed time since then and is read by isBarCodeScanned.
     */
    private long startTime;
    private long timeInMillis;
    private boolean deliveryFlow = false;
    private ConsumptionPointDTO currentConsumptionPoint;
    private DeliveryPointDTO currentDeliveryPoint;

    /**
     * Re-posts itself with no delay, so timeInMillis keeps tracking elapsed time on every pass of
     * the looper until the callbacks are removed in a scanning action or in onDestroy.
     */
    private final Runnable updateTimerMethod = new Runnable() {

        public void run() {
            timeInMillis = SystemClock.uptimeMillis() - startTime;
            myHandler.postDelayed(this, 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerOnBackPressed();
        setContentView(R.layout.activity_proof_of_visit);
        Intent intent = getIntent();
        // deliveryFlow must be read before initViewAndData, because it decides which barcode and
        // transaction type are loaded.
        if (intent.hasExtra("deliveryFlow")) {
            deliveryFlow = (boolean) intent.getSerializableExtra("deliveryFlow");
        }

        initViewAndData();
        initListeners();
    }

    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In the normal flow, leaving while a signature is required and no signature
                // transaction exists for the stop opens SignActivity first.
                if (!deliveryFlow) {
                    if (currentStopData.isSignatureRequired()
                            && !DatabaseHelper.getInstance().getTransactionDBManager()
                            .exitsTransactionSignForStop(currentStop)) {
                        Intent i = new Intent(getApplicationContext(), SignActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
                currentAct.finish();
                // The callback is disabled before re-dispatching. Otherwise onBackPressed would
                // call this same callback again instead of the default back handling.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    protected void onDestroy() {
        // Stops the self-reposting timer so it does not keep running after the activity is gone.
        myHandler.removeCallbacks(updateTimerMethod);
        super.onDestroy();
    }

    public void initViewAndData() {
        currentAct = this;
        // The stop, stop data and route are looked up by the IDs held in RouteAssistantApp. Later
        // code dereferences currentStop and currentRoute without null checks.
        this.currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp
                .getCurrentStopID());
        this.currentStopData = DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID());
        this.currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(
                RouteAssistantApp.getCurrentRouteID());
        editBarcodeProof = findViewById(R.id.editBarcodeProof);
        btnScanBarcode = findViewById(R.id.btnScanBarcode);
        customerNameProof = findViewById(R.id.customerNameProof);
        accountNumberProof = findViewById(R.id.accountNumberProof);
        txtDeliveryPointDescriptionProof = findViewById(R.id.txtDeliveryPointDescriptionProof);
        txtDepartmentConsPointDescriptionProof = findViewById(R.id.txtDepartmentConsPointDescriptionProof);
        scrollViewDelivDriverInstructions = findViewById(R.id.scrollViewtxtDelivDriverInstrustions);
        txtDriverInstructionsConsPointLevel = findViewById(R.id.txtDriverInstructionsConsPointLevel);
        txtWarningBarcodeScanned = findViewById(R.id.txtWarningBarcodeScanned);
        // In the delivery flow the consumption and delivery points are loaded as well, and the
        // earlier transaction is searched per consumption point rather than per stop.
        if (deliveryFlow) {
            this.currentConsumptionPoint = DatabaseHelper.getInstance().getConsumptionPointDBManager().queryForId(RouteAssistantApp
                    .getCurrentConsumptionPointID());
            this.currentDeliveryPoint = DatabaseHelper.getInstance().getDeliveryPointDBManager().queryForId(RouteAssistantApp
                    .getCurrentDeliveryPointID());
            // 220: consumption point POV transaction type
            transactionDTO = DatabaseHelper.getInstance()
                    .getTransactionDBManager().getTransactionsForConsPoint(currentStop.getId(),
                            220, currentConsumptionPoint.getId());
        } else {
            // 206: stop POV barcode transaction type
            transactionDTO = DatabaseHelper.getInstance()
                    .getTransactionDBManager().getStopTransactionByType(currentStop.getId(), 206);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getBypassStatus();
    }

    private void getBypassStatus() {
        ConfigurationDTO bypassTrueConfig = RouteAssistantApp.getConfigurationObject("RAPOVSCANBYPASSALLOWED");
        // The property value is read as two Y/N flags: the first character controls the stop, the
        // second the consumption point. For example "YN" allows bypass for stops and refuses it
        // for consumption points. Any character other than "Y" counts as no.
        if (bypassTrueConfig != null && bypassTrueConfig.getPropertyValue().length() >= 2) {
            String bypassTrueString = bypassTrueConfig.getPropertyValue();
            this.bypassStopPov = "Y".equals(bypassTrueString.substring(0, 1));
            this.bypassConsumptionPointPov = "Y".equals(bypassTrueString.substring(1, 2));
        }
    }

    public void initListeners() {
        editBarcodeProof.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action triggers validation; returning true consumes it, false lets
                // the editor handle it.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (deliveryFlow) {
                        return performConsPointScanningAction();
                    } else {
                        return performScanningAction();
                    }
                } else {
                    return false;
                }
            }
        });

        editBarcodeProof.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                onEditBarcodeProofChange();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The hardware Enter key, as sent by many barcode scanners, runs the same validation. Only
        // ACTION_DOWN is handled, so one key press validates once.
        editBarcodeProof.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (deliveryFlow) {
                    return performConsPointScanningAction();
                } else {
                    return performScanningAction();
                }
            }
            return false;
        });

        btnScanBarcode.setOnClickListener(v -> {
            // Devices without a camera feature do nothing on the button; otherwise the permission
            // check leads to onPermissionGranted, which opens the scanner.
            if (isCameraAvailable()) {
                // Check for permission
                PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
            }
        });
    }

    private void onEditBarcodeProofChange() {
        // The timer restarts whenever the trimmed text becomes exactly one character, including
        // after deleting back to one character.
        if (editBarcodeProof.getText().toString().trim().length() == 1) {
            startTime = SystemClock.uptimeMillis();
            myHandler.postDelayed(updateTimerMethod, 0);
        }
        if (deliveryFlow) {
            // The save item is visible only in the delivery flow (set in onPrepareOptionsMenu). It
            // is enabled with the check icon while the field has text. When the field is empty it
            // is disabled and faded to alpha 95 of 255. mutate() keeps the alpha change from
            // affecting other users of the same drawable.
            if (itemSave.isVisible()) {
                if (editBarcodeProof.getText().toString().trim().length() > 0) {
                    itemSave.setEnabled(true);
                    itemSave.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.check256));
                }
                else {
                    itemSave.setEnabled(false);
                    //the icon will be disabled
                    Drawable icon = itemSave.getIcon();
                    icon.mutate().setAlpha(95);
                    itemSave.setIcon(icon);
                }
            }
        }
    }

    public void refreshData() {
        try {
            if (this.currentStop != null) {
                customerNameProof.setText(this.currentStop.getCustomername());
                accountNumberProof.setText(String.valueOf(this.currentStop.getCustomerNumber()));
                txtDeliveryPointDescriptionProof.setText(String.valueOf(currentStop.getDeliveryPointDesc()));
                // In the delivery flow the delivery point text is overwritten with the current
                // delivery point's description, and department plus consumption point are shown.
                if (deliveryFlow && currentConsumptionPoint != null) {
                    txtDeliveryPointDescriptionProof.setText(String.valueOf(currentDeliveryPoint.getDeliveryPointDescription()));
                    txtDepartmentConsPointDescriptionProof.setVisibility(View.VISIBLE);
                    // The department is refreshed because an ORMLite foreign field may hold only
                    // its id until refreshed; its description is read next.
                    DatabaseHelper.getInstance().getDepartmentDBMgr().refresh(currentConsumptionPoint.getDepartment());
                    txtDepartmentConsPointDescriptionProof.setText(currentConsumptionPoint.getDepartment().getDepartmentDescription().concat(" ").concat(currentConsumptionPoint.getConsPointDescription()));
                    // Driver instructions are shown unless they equal the empty string.
                    if (!"".equals(currentConsumptionPoint.getDriverInstruction())) {
                        scrollViewDelivDriverInstructions.setVisibility(View.VISIBLE);
                        txtDriverInstructionsConsPointLevel.setText(String.valueOf(currentConsumptionPoint.getDriverInstruction()));
                    } else {
                        scrollViewDelivDriverInstructions.setVisibility(View.GONE);
                    }
                }
                // An earlier transaction shows a warning line with its date. It is grey when the
                // stored barcode equals the expected one from getPOVBarcode and red when it
                // differs.
                if (transactionDTO != null) {
                    txtWarningBarcodeScanned.setVisibility(View.VISIBLE);
                    if (transactionDTO.getString1().equals(getPOVBarcode())) {
                        txtWarningBarcodeScanned.setTextColor(Utils.getColor(R.color.textColorGrey));
                        txtWarningBarcodeScanned.setText(getResources().getString(R.string.msgValidBarcodeScanned).concat(" ").
                                concat(ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDateTime(transactionDTO.getLongDate1()), true)).
                                concat("."));
                    } else {
                        txtWarningBarcodeScanned.setTextColor(Utils.getColor(R.color.textColorRed));
                        txtWarningBarcodeScanned.setText(getResources().getString(R.string.msgInvalidBarcodeScanned).concat(" ").
                                concat(ABSDateUtils.formatDateUsingDeviceSettings(currentAct, ABSDateUtils.fromLongToLocalDateTime(transactionDTO.getLongDate1()), true)).
                                concat("."));
                    }
                } else {
                    txtWarningBarcodeScanned.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure while filling the views is logged and leaves the screen partly filled
            // rather than closing it.
            RaLog.e(TAG, "", e);
        }
    }

    /**
     * "Yes" in the mismatch dialog clears the field and refocuses it, so the user can try again.
     */
    @Override
    public void actionYes() {
        // Clears the barcode
        editBarcodeProof.getText().clear();
        editBarcodeProof.requestFocus();
    }

    /**
     * "No" stores the mismatching barcode anyway. The screen then moves on only when the matching
     * bypass flag allows it; otherwise it stays open with the saved value.
     */
    @Override
    public void actionNo() {
        if (deliveryFlow) {
            saveConsPointPovBarcodeTransaction();
            if (bypassConsumptionPointPov) {
                openDeliveryProductActivity();
            }
        } else {
            savePovBarcodeTransaction();
            if (bypassStopPov) {
                openUnloadActivityOrStopActions(false);
            }
        }
    }

    private boolean savePovBarcodeTransaction() {
        boolean transactionsParsed = false;
        String barcodeNumber = "";
        try {
            String value = editBarcodeProof.getText().toString().trim();
            // Keeps at most BARCODE_MAX_LENGTH characters: a 30-character input stores its first
            // 24. Shorter input is stored whole.
            barcodeNumber = value.substring(0, Math.min(value.length(), BARCODE_MAX_LENGTH));
        } catch (Exception e) {
        }

        // Updating an existing transaction always marks it "N" in String2. Only a new transaction
        // is classified by isBarCodeScanned.
        if (transactionDTO != null) {
            transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setString1(barcodeNumber);
            transactionDTO.setString2("N");
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        } else {
            transactionDTO = new TransactionDTO();
            transactionDTO.setType(206);
            transactionDTO.setStatus(0);
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setStopID(currentStop.getOriginalID());
            transactionDTO.setStopDto(currentStop);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setString1(barcodeNumber);
            transactionDTO.setString2(isBarCodeScanned() ? "Y" : "N");
        }
        Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance().getTransactionDBManager()
                .createOrUpdate(transactionDTO);
        // Success means createOrUpdate reported exactly one changed row; a null status or any
        // other count returns false.
        if (status != null) {
            if (status.getNumLinesChanged() == 1) {
                transactionsParsed = true;
            }
        }
        return transactionsParsed;
    }

    public void openUnloadActivityOrStopActions(boolean delayed) {
        boolean unloadActive = false;
        try {
            ConfigurationDTO optionDto = RouteAssistantApp.getConfigurationObject("UNLOAD_ACTIVE");
            if (optionDto != null) {
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // value, or a missing entry, leaves unload inactive.
                unloadActive = Boolean.parseBoolean(optionDto.getPropertyValue());
            }
        } catch (Exception e) {
            RaLog.e(TAG,e.getMessage(),e);
        }
        // The unload screen is opened only for the DFD customer code with unload active and at
        // least one transport item on the stop; every other case just closes this screen.
        if (CustomerCode.DFD.getCode().equals(RouteAssistantApp.getLaundryCode())) {
            if (unloadActive && currentStop.getTransportItemsList() != null && !currentStop.getTransportItemsList().isEmpty()) {
                if (delayed) {
                    // With delayed set, the switch happens after 2500 ms, so the screen and its
                    // success toast stay visible that long.
                    new Handler(Looper.myLooper()).postDelayed(() -> {
                        Intent intent = new Intent(getApplicationContext(), UnloadActivity.class);
                        startActivity(intent);
                        currentAct.finish();
                    }, 2500);
                } else {
                    Intent intent = new Intent(getApplicationContext(), UnloadActivity.class);
                    startActivity(intent);
                    currentAct.finish();
                }
            } else {
                if (delayed) {
                    new Handler(Looper.myLooper()).postDelayed(() -> currentAct.finish(), 2500);
                } else {
                    currentAct.finish();

                }
            }
        } else {
            if (delayed) {
                new Handler(Looper.myLooper()).postDelayed(() -> currentAct.finish(), 2500);
            } else {
                currentAct.finish();
            }
        }
    }

    public boolean isBarCodeScanned() {
        // Treats entry as scanned when the whole text arrived within a time limit that grows with
        // its length. For example "ABC123" has length 6, falls in the up-to-10 bucket and counts
        // as scanned only if timeInMillis is at most 400 ms. An empty field uses the 100 ms
        // bucket.
        int length = editBarcodeProof.getText().toString().trim().length();
        if (length <= 3) {
            return !(timeInMillis > 100);
        } else if (length <= 5) {
            return !(timeInMillis > 200);
        } else if (length <= 10) {
            return !(timeInMillis > 400);
        } else {
            return !(timeInMillis > 600);
        }
    }

    public boolean performScanningAction() {
        // Validation runs only when the stop has a non-empty POV barcode and the field is not
        // blank; otherwise false is returned and the key or editor event is not consumed.
        if (currentStop.getPovBarCode() != null && !"".equals(currentStop.getPovBarCode()) && !"".equals(editBarcodeProof.getText().toString().trim())) {
            // The timer is stopped here, so timeInMillis stays fixed for the saves and the scanned
            // check that follow.
            myHandler.removeCallbacks(updateTimerMethod);
            RaLog.d(TAG, "Time in Milliseconds=" + timeInMillis + "Scanned? " + isBarCodeScanned());
            // With no earlier transaction, a match saves and always continues, even if the save
            // reported no changed row. With an earlier transaction, it continues only after a
            // successful save.
            if (transactionDTO == null) {
                if (!currentStop.getPovBarCode().equals(editBarcodeProof.getText().toString().trim())) {
                    askForValidBarcodeDuringScan();
                } else {
                    Utils.closeKeyboard(this);
                    if (savePovBarcodeTransaction()) {
                        CustomToast.showLong(currentAct, getResources().getString(R.string.msgBarcodeScannedOk));
                    }
                    openUnloadActivityOrStopActions(true);
                }
            } else {
                if (currentStop.getPovBarCode().equals(editBarcodeProof.getText().toString().trim())) {
                    if (savePovBarcodeTransaction()) {
                        CustomToast.showLong(currentAct, getResources().getString(R.string.msgBarcodeScannedOk));
                        openUnloadActivityOrStopActions(true);
                    }
                } else {
                    askForValidBarcodeDuringScan();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both flows show the same Yes/No dialog with a flow-specific message; the answer comes back
     * through actionYes or actionNo.
     */
    public void askForValidBarcodeDuringScan() {
        QuestionYesNoDialog fragment = new QuestionYesNoDialog();
        fragment.setBntNoMessage(getResources().getString(R.string.msgNo));
        fragment.setBntYesMessage(getResources().getString(R.string.msgYes));
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        if (deliveryFlow) {
            bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgProofCPInvalid));
        } else {
            bundle.putString("PARAM_MESSAGE", getResources().getString(R.string.msgProofInvalidScanMessage));
        }
        fragment.setArguments(bundle);
        fragment.show(getSupportFragmentManager(), getResources().getString(R.string.msgProofInvalidScanMessage));
    }

    public boolean isCameraAvailable() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scanner result is used. The text is put in the field and Done is fired
        // on it, so the same validation runs as for manual entry.
        if (resultCode == RESULT_OK) {
            String scanContent = data.getStringExtra("SCAN_RESULT");
            editBarcodeProof.setText(scanContent);
            editBarcodeProof.selectAll();
            Utils.playScanningSound();
            editBarcodeProof.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Unlike the stop save, the text is not truncated, and a new transaction also records the
     * current consumption point ID in long1.
     */
    private boolean saveConsPointPovBarcodeTransaction() {
        boolean transactionsParsed = false;
        String string1 = "";
        try {
            string1 = editBarcodeProof.getText().toString().trim();
        } catch (Exception e) {
        }
        // An existing consumption point transaction is updated in place and marked "N", like the
        // stop version.
        if (transactionDTO != null) {
            transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setString1(string1);
            transactionDTO.setString2("N");
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        } else {
            transactionDTO = new TransactionDTO();
            transactionDTO.setType(220);
            transactionDTO.setStatus(0);
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setStopID(currentStop.getOriginalID());
            transactionDTO.setStopDto(currentStop);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setLong1(RouteAssistantApp.getCurrentConsumptionPointID());
            transactionDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setString1(string1);
            transactionDTO.setString2(isBarCodeScanned() ? "Y" : "N");
        }
        Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance().getTransactionDBManager()
                .createOrUpdate(transactionDTO);
        if (status != null) {
            if (status.getNumLinesChanged() == 1) {
                transactionsParsed = true;
            }
        }
        return transactionsParsed;
    }

    public boolean performConsPointScanningAction() {
        // The consumption point is reloaded on each attempt, because the current consumption point
        // ID may have changed since onCreate.
        currentConsumptionPoint = DatabaseHelper.getInstance()
                .getConsumptionPointDBManager().queryForId(RouteAssistantApp.getCurrentConsumptionPointID());
        if (currentConsumptionPoint != null && currentConsumptionPoint.getPovBarcode() != null && !"".equals(currentConsumptionPoint.getPovBarcode())
                && !"".equals(editBarcodeProof.getText().toString().trim())) {
            myHandler.removeCallbacks(updateTimerMethod);
            RaLog.d(TAG, "Time in Milliseconds=" + timeInMillis + "Scanned? " + isBarCodeScanned());
            // A mismatch opens the dialog; a match shows the success toast before saving and opens
            // the product screen only if the save changed one row.
            if (!currentConsumptionPoint.getPovBarcode().equals(editBarcodeProof.getText().toString().trim())) {
                askForValidBarcodeDuringScan();
            } else {
                Utils.closeKeyboard(this);
                CustomToast.showLong(currentAct, getResources().getString(R.string.msgBarcodeScannedOk));
                if (saveConsPointPovBarcodeTransaction()) {
                    openDeliveryProductActivity();
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Gives the expected barcode for the warning line in refreshData: the consumption point's in
     * the delivery flow ("" when none is loaded), the stop's otherwise.
     */
    public String getPOVBarcode() {
        if (deliveryFlow) {
            return currentConsumptionPoint != null ? currentConsumptionPoint.getPovBarcode() : "";
        } else {
            return this.currentStop.getPovBarCode();
        }
    }

    public void openDeliveryProductActivity() {
        Intent intent = new Intent(getApplicationContext(), DeliveryProductActivity.class);
        // Finishing before starting the next activity removes this screen from the back stack, so
        // back from the product screen does not return here.
        finish();
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_proofofvisit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Keeps a reference to the save item so onEditBarcodeProofChange can enable it; it starts
        // disabled and faded until text is entered.
        itemSave = menu.findItem(R.id.action_povsave);
        itemSave.setVisible(deliveryFlow);
        itemSave.setEnabled(false);
        //the icon will be disabled
        Drawable icon = itemSave.getIcon();
        icon.mutate().setAlpha(95);
        itemSave.setIcon(icon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_povsave) {
            // A mismatch shows the invalid-barcode toast and saves and continues only when
            // consumption point bypass is allowed. A null expected barcode takes the match branch.
            if (currentConsumptionPoint.getPovBarcode() != null
                    && !currentConsumptionPoint.getPovBarcode().equals(editBarcodeProof.getText().toString().trim())) {
                CustomToast.showLong(currentAct, getResources().getString(R.string.msgProofInvalidBarcode));
                if (bypassConsumptionPointPov && saveConsPointPovBarcodeTransaction()) {
                    openDeliveryProductActivity();
                }
            } else {
                CustomToast.showLong(currentAct, getResources().getString(R.string.msgBarcodeScannedOk));
                if (saveConsPointPovBarcodeTransaction()) {
                    openDeliveryProductActivity();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPermissionGranted(PermissionsUtil former) {
        ZXingScannerActivity.openZXingScannerActivity(this);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strings, int[] grantResults) {
        // Permission answers are passed to PermissionsUtil, which calls onPermissionGranted when
        // the camera request was granted.
        PermissionsUtil.actionOnPermissionGranted(i, grantResults, this, PermissionsUtil.REQUEST_CAMERA);
    }
}
