/*
 * Drives the screen where the current route's MAT carry units (MCUs) are scanned to confirm them,
 * and where reason codes are collected for units left unconfirmed. Scanned text arrives through
 * the EditText watcher or the editor action and goes to scanAction, which checks it against the
 * database on a worker thread, writes MCU status and transaction rows, then shows a timed status
 * message on the UI thread. Unconfirmed MCUs, reloaded from the database into matCarryUnitDTOList,
 * drive the progress circle. They also drive a reason-code dialog loop, started from the menu or
 * the back button, that runs until every unconfirmed MCU has a type 429 or 422 transaction and
 * then opens the route details. Dialog callbacks act on currentMatCarryUnitDTO, currentAction and
 * lastScannedIDCode, which the latest scan sets.
 */
package abs.ra.activity.mattransport;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.customviews.AutoResizeTextView;
import abs.ra.customviews.CircularProgressBar;
import abs.ra.dao.ConfirmMatCarryUnit;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.ConfirmMatCarryUnitReasonCodeDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.LoadMatCarryUnitAsExtraUnitProcess;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Class that holds the logic for the Confirm MAT Carry Units: opens dialogs and do the necessary logic when the user confirm if he confirms / receives the MCUs
 */

public class ConfirmMatCarryUnitActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener, ConfirmMatCarryUnitReasonCodeDialog.ConfirmMatCarryUnitReasonCodeListener {

    /**
     * Used only as the log tag when a transaction insert fails in createTransaction or
     * createTransactionForMissingMatCarryUnits.
     */
    private static final String TAG = ConfirmMatCarryUnitActivity.class.getName();
    /**
     * Intent extra key. When it is true, confirming through the menu with nothing left to confirm
     * only finishes this activity and does not start a new RouteDetailsActivity.
     */
    public static final String CALLED_FROM_ROUTE_DETAILS = "calledFromRouteDetails";
    /**
     * Stays false unless the extra is present; initData reads it.
     */
    private boolean calledFromRouteDetails;
    /**
     * Values for currentAction. A scan of a known, non-new MCU sets ACTION_UNLOAD and a scan of an
     * unknown code sets ACTION_EXTRA_UNIT. Only ACTION_EXTRA_UNIT is tested, in actionYes.
     */
    private static final int ACTION_UNLOAD = 1;
    private static final int ACTION_EXTRA_UNIT = 2;

    // activity components
    private TextView txtRouteNumber, txtRouteDescription, txtRouteDate, txtCircleLeftToBeScanned;
    private AutoResizeTextView txtScanningStatus;
    private CircularProgressBar progressBarTotal;
    private ImageView ivStatus;
    private EditText etIDCode;
    private RecyclerView confirmedMatCarryUnitList;
    private ImageView keyboardImage;

    // data containers
    private RouteDTO currentRoute;
    /**
     * MCU of the latest scan that passed the range check. It is written on the scanning thread and
     * read by createTransaction and by the reason-code callback, which first sets it to the
     * dialog's MCU.
     */
    private MatCarryUnitDTO currentMatCarryUnitDTO;
    private int currentAction;
    /**
     * Each scan replaces this with a new thread, so onDestroy can interrupt only the most recent
     * one.
     */
    private Thread scanningThread;
    /**
     * Unconfirmed MCUs of the current route. refreshProgress, the menu handler and the reason-code
     * callback reload it; the back handler and the dialog loop iterate it.
     */
    private List<MatCarryUnitDTO> matCarryUnitDTOList;
    private boolean keyboardDisplayed;
    /**
     * Created lazily on the first confirmed extra unit and reused for later ones.
     */
    private AsyncTaskManager taskManager;

    /**
     * Code of the last unknown scan, stored before the yes/no dialog opens because the countdown
     * timer clears the field before the user can answer.
     */
    private String lastScannedIDCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: initViews fills the view fields that initListeners, initData and
        // refreshData dereference, and initData loads currentRoute, which later transactions need.
        super.onCreate(savedInstanceState);

        // The callback is created enabled, so the back button always reaches the handler while
        // unconfirmed MCUs remain.
        registerOnBackPressed();
        setContentView(R.layout.activity_confirm_mat_carry_unit);
        // ADJUST_NOTHING keeps the layout from resizing or panning when the soft keyboard is
        // toggled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        initViews();
        initListeners();
        initData();
        refreshData();
    }

    // android back button
    private void registerOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While unconfirmed MCUs remain, back starts the reason-code loop instead of
                // leaving. Otherwise the callback disables itself and dispatches back again, so
                // the default back behaviour runs instead of re-entering this handler.
                if (matCarryUnitDTOList != null && !matCarryUnitDTOList.isEmpty()) {
                    openConfirmMatCarryUnitReasonCodeDialog();
                } else {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (scanningThread != null && !scanningThread.isInterrupted()) {
            scanningThread.interrupt();
        }
        super.onDestroy();
    }

    private void initData() {
        if (getIntent().hasExtra(CALLED_FROM_ROUTE_DETAILS)) {
            // The extra is read as a Serializable and cast, so it must have been put as a Boolean.
            calledFromRouteDetails = (Boolean) getIntent().getSerializableExtra(CALLED_FROM_ROUTE_DETAILS);
        }
        // The route is looked up by the app-wide current route ID. The lines below dereference it
        // without a null check, so that route must exist in the database.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        txtScanningStatus.setVisibility(View.INVISIBLE);
        txtRouteNumber.setText(String.valueOf(currentRoute.getRouteNumber()));
        txtRouteDescription.setText(currentRoute.getRouteDescription());
        // The driving date is stored as a long and converted to a local date only for display.
        txtRouteDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(currentRoute.getDrivingDate())));

        // Starts with an empty scan field so the watcher sees no leftover newline.
        etIDCode.setText(null);
    }

    // get the views from the layout and initialize them
    private void initViews() {
        // info section
        txtRouteNumber = (TextView) findViewById(R.id.txtRouteNumber);
        txtRouteDescription = (TextView) findViewById(R.id.txtRouteDescription);
        txtRouteDate = (TextView) findViewById(R.id.txtRouteDate);

        // progress section
        progressBarTotal = (CircularProgressBar) findViewById(R.id.progressBarTotal);
        txtCircleLeftToBeScanned = (TextView) findViewById(R.id.txtCircleLeftToBeScanned);
        ivStatus = (ImageView) findViewById(R.id.ivStatus);

        // scanning section
        etIDCode = (EditText) findViewById(R.id.etIDCode);
        keyboardImage = (ImageView) findViewById(R.id.keyboardImage);
        confirmedMatCarryUnitList = (RecyclerView) findViewById(R.id.confirmedMatCarryUnitList);
        txtScanningStatus = (AutoResizeTextView) findViewById(R.id.txtScanningStatus);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        initGarmentDeliveryRecyclerView();
    }

    private void initGarmentDeliveryRecyclerView() {
        // Fixed size is declared because items never change the list's own dimensions; each
        // refresh swaps in a whole new adapter.
        confirmedMatCarryUnitList.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        confirmedMatCarryUnitList.setLayoutManager(layoutManager);
        confirmedMatCarryUnitList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        confirmedMatCarryUnitList.setItemAnimator(new DefaultItemAnimator());
    }

    private void initListeners() {
        // The watcher catches newline-terminated input from scanners that send Enter as a
        // character.
        etIDCode.addTextChangedListener(new EditTextWatcher());

        // initialize ID Code scanning
        etIDCode.setOnEditorActionListener((v, actionId, event) -> {
            // scanned ID Code is received as text with a terminated key
            // automatically trigger the scan action
            scanAction(etIDCode.getText().toString().replaceAll("\\s", ""));

            // Returning false leaves default editor handling in place. Whitespace was stripped
            // before scanning, so " 12 34 " is scanned as "1234".
            return false;
        });

        // Initial focus makes scanner input land in the field without a tap.
        etIDCode.requestFocus();

        // handle click on keyboardImage to show/hide keyboard
        keyboardImage.setOnClickListener(view -> {
            // Toggles on the local flag only; hideKeyboard resets it.
            if (!keyboardDisplayed) {
                Utils.showKeyboardForced(this);
                keyboardDisplayed = true;
            } else {
                hideKeyboard();
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Any view's window token works here; the flag is reset even when the input method
            // service is unavailable.
            imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
        }
        keyboardDisplayed = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_confirm_mat_carry_unit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The menu confirm reloads the unconfirmed MCUs first. With none left it marks the active
        // soil MCU and leaves; otherwise it starts the reason-code loop.
        if (id == R.id.action_confirm_mat_carry_unit_reason_code) {
            matCarryUnitDTOList = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getAllNotConfirmedMatCarryUnitsForCurrentRoute();
            if (matCarryUnitDTOList == null || matCarryUnitDTOList.isEmpty()) {
                markActiveSoilMCU();
                // Opened from route details, finishing alone is enough; otherwise the route
                // details screen is started before this one finishes.
                if (!calledFromRouteDetails) {
                    startActivity(new Intent(RouteAssistantApp.getContext(), RouteDetailsActivity.class));
                }
                finish();
            } else {
                openConfirmMatCarryUnitReasonCodeDialog();
            }
        }

        // The base result is returned even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * With exactly one soil MCU on the route, that unit gets activeLoading 1 and is saved. With
     * zero or several, for example two, every MCU of the route is marked as not active loading, so
     * no unit is active.
     */
    private void markActiveSoilMCU() {
        List<MatCarryUnitDTO> allRouteSoilMCU = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitsForSoilForCurrentRoute();
        if (allRouteSoilMCU.size() == 1) {
            allRouteSoilMCU.get(0).setActiveLoading(1);
            DatabaseHelper.getInstance().getMatCarryUnitDBManager().update(allRouteSoilMCU.get(0));
        } else {
            DatabaseHelper.getInstance().getMatCarryUnitDBManager().updateAllMatCarryUnitsForCurrentRouteAsNotActiveLoading();

        }
    }

    /**
     * This is one step of the dialog loop. For a list A, B where A already has a 429 transaction,
     * the dialog opens for B and the method returns; the callback records a 429 for B and calls
     * this method again. When no MCU lacks both types, the screen closes and route details opens.
     */
    private void openConfirmMatCarryUnitReasonCodeDialog() {
        // ask a reason code for the first MCU without a transaction of type 429 or 422
        for (MatCarryUnitDTO matCarryUnit : matCarryUnitDTOList) {
            if (!(DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionForSpecificTypeForMatCarryUnits(matCarryUnit.getContainerID(), 429) ||
                    DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionForSpecificTypeForMatCarryUnits(matCarryUnit.getContainerID(), 422))) {
                showMCUReasonCodeDialog(matCarryUnit);
                return ;
            }
        }
        // finish only schedules the close, so the soil-MCU update and the startActivity below
        // still run.
        finish();
        markActiveSoilMCU();
        Intent intent = new Intent(RouteAssistantApp.getContext(), RouteDetailsActivity.class);
        // CLEAR_TOP clears the activities above an existing RouteDetailsActivity in the task
        // instead of stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void showMCUReasonCodeDialog(MatCarryUnitDTO matCarryUnit) {
        // The dialog keeps the MCU and hands it back through
        // actionYesConfirmMatCarryUnitReasonCode.
        ConfirmMatCarryUnitReasonCodeDialog matCarryUnitReasonCodeDialog = new ConfirmMatCarryUnitReasonCodeDialog();
        matCarryUnitReasonCodeDialog.setCurrentMatCarryUnit(matCarryUnit);
        matCarryUnitReasonCodeDialog.show(getSupportFragmentManager(), "confirmMatCarryUnitDialog");
    }

    // refresh all data for this activity
    public void refreshData() {
        // The list shows every MCU of the route with details, while the progress counts only
        // unconfirmed ones.
        populateMatCarryUnitsList();
        refreshProgress();
    }

    // refresh the progress meter and the information about the left Mat Carry Units to be Scanned
    @SuppressLint("SetTextI18n")
    private void refreshProgress() {
        // This also refreshes matCarryUnitDTOList, which the back handler and the dialog loop
        // depend on.
        matCarryUnitDTOList = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getAllNotConfirmedMatCarryUnitsForCurrentRoute();
        if (matCarryUnitDTOList != null && !matCarryUnitDTOList.isEmpty()) {
            ivStatus.setVisibility(View.INVISIBLE);
            txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
            progressBarTotal.setVisibility(View.VISIBLE);
            // The circle shows the remaining count, for example "3" for three unconfirmed MCUs. A
            // null or empty list shows the checked icon instead.
            txtCircleLeftToBeScanned.setText(String.valueOf((matCarryUnitDTOList.size())));
        } else {
            progressBarTotal.setVisibility(View.INVISIBLE);
            txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
            ivStatus.setVisibility(View.VISIBLE);
            ivStatus.setImageResource(R.drawable.ic_checked);
        }
    }

    private void populateMatCarryUnitsList() {
        List<ConfirmMatCarryUnit> detailedMatCarryUnitsForCurrentRoute = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getDetailedMatCarryUnitsForCurrentRoute();
        // A new adapter is built on every refresh instead of updating the old one, so the whole
        // list is rebound.
        ConfirmMatCarryUnitAdapter matCarryUnitAdapter = new ConfirmMatCarryUnitAdapter(detailedMatCarryUnitsForCurrentRoute);
        confirmedMatCarryUnitList.setAdapter(matCarryUnitAdapter);
    }

    // handle the action of scanning an ID Code
    private void scanAction(String idCode) {
        // A scan that arrives while the field is disabled belongs to a scan already in progress.
        if (!etIDCode.isEnabled()) {
            return;
        }
        hideKeyboard();
        etIDCode.setEnabled(false);
        // Database work runs on this thread; every view change is posted back with runOnUiThread.
        scanningThread = new Thread() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // The field stays disabled until the status message's timer ends in
                    // showScanMessage, so a second scan cannot start meanwhile.
                    hideKeyboard();
                    // disable the editText while the status message is displayed
                    etIDCode.setEnabled(false);
                });

                // do all necessary logic
                // and obtain the status code. Messages for the codes will be displayed bellow
                ScanStatusMessage validateMessage = ConfirmMatCarryUnitActivity.this.validateIDCode(idCode);

                // show the scan message
                runOnUiThread(() -> showScanMessage(validateMessage));
            }
        };

        scanningThread.start();
    }

    // handle the logic for validating an ID Code
    private ScanStatusMessage validateIDCode(String idCode) {
        // A code outside the configured primary-ID range for pack type 3 returns the invalid-scan
        // message before any database change.
        boolean isValid = DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 3);
        if (!isValid) {
            return ScanStatusMessage.MESSAGE_MAT_CARRY_INVALID_SCAN;
        }

        // The code is matched only against MCUs of the current route; null means the unit is
        // unknown here.
        currentMatCarryUnitDTO = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute(idCode);
        if (currentMatCarryUnitDTO != null) {
            // Status 0 (NEW) is moved to 1 (received) and saved before the receive transaction is
            // written.
            if (currentMatCarryUnitDTO.getStatus() == 0) {
                // set MCU status to received
                currentMatCarryUnitDTO.setStatus(1);
                DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(currentMatCarryUnitDTO);

                // if a type 420 transaction already exists for this MCU,
                // remove the type 420 and 422 transactions associated with that MCU
                if (DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionForSpecificTypeForMatCarryUnits(currentMatCarryUnitDTO.getContainerID(), 420)) {
                    // Earlier 420 and 422 rows for this container are removed so that the 420
                    // written next replaces them.
                    DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(currentMatCarryUnitDTO.getContainerID(), 420);
                    DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(currentMatCarryUnitDTO.getContainerID(), 422);
                }

                // create a RECEIVE MCU transaction
                createTransaction(420, null);

            }  else { // MCU is not new: ask for a reason code
                // A scan of a unit that is not new opens the reason-code dialog for it; because
                // its status is non-zero, the callback takes its first branch.
                currentAction = ACTION_UNLOAD;
                showMCUReasonCodeDialog(currentMatCarryUnitDTO);
            }

            // This runs for both new and non-new scans: any type 429 row for the scanned container
            // is dropped.
            if (DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionForSpecificTypeForMatCarryUnits(currentMatCarryUnitDTO.getContainerID(), 429)) {
                DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(currentMatCarryUnitDTO.getContainerID(), 429);
            }
        } else {
            // An unknown code becomes an extra-unit question. The validated idCode is stored for
            // actionYes.
            currentAction = ACTION_EXTRA_UNIT;
            lastScannedIDCode = idCode;
            showConfirmationDialog(getResources().getString(R.string.msgAreYouSureWouWantToAddExtraUnit));
        }
        // MESSAGE_OK is returned for every in-range scan, including those that only opened a
        // dialog.
        updateConfirmedMatCarryUnitList();
        return ScanStatusMessage.MESSAGE_OK;
    }

    private void showConfirmationDialog(String message) {
        // Yes and No come back through actionYes and actionNo on this activity.
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        dialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        dialog.setBntNoMessage(getResources().getString(R.string.msgNo));

        Bundle bundle = new Bundle();
        // Title and message are passed as fragment arguments under these keys.
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        bundle.putString("PARAM_MESSAGE", message);
        dialog.setArguments(bundle);

        // The message text doubles as the fragment tag.
        dialog.show(getSupportFragmentManager(), message);
    }

    // call necessary RefreshData operations from UI Thread
    private void updateConfirmedMatCarryUnitList() {
        // Posting to the UI thread lets the scanning thread call this.
        runOnUiThread(this::populateMatCarryUnitsList);
    }

    // text watcher that is triggered whenever a character is entered by either scanner or keyboard
    class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // prevent additional action for confirmation if triggered by hardware keyboard
            // detect if key enter is pressed is the {\n} character at the end of the string
            if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
                // cut the \n character
                String eanCodeWithoutInvisibleSign = etIDCode.getText().toString();
                // The last character, the terminator, is cut: "ABC\n" becomes "ABC".
                eanCodeWithoutInvisibleSign = eanCodeWithoutInvisibleSign.substring(0, eanCodeWithoutInvisibleSign.length() - 1);
                // The listener is removed so that the setText below does not re-enter this
                // watcher, and it is added back afterwards.
                etIDCode.removeTextChangedListener(this);

                // sometimes the symbol is CR and scan actions are triggered twice: remove the extra information from the scan
                String[] split = eanCodeWithoutInvisibleSign.split("\n");
                // Only the first line is kept when the terminator arrived twice: "ABC\nABC\n"
                // becomes "ABC\nABC" after the cut and then "ABC".
                String idCode = (split.length > 0 ? split[0] : eanCodeWithoutInvisibleSign).replace("\r", "");
                etIDCode.setText(idCode);
                etIDCode.addTextChangedListener(this);

                // trigger the scan action if triggered by hardware keyboard
                scanAction(etIDCode.getText().toString());
            }
        }
    }

    // display the message from a scan on the screen and do any additional necessary actions
    private void showScanMessage(ScanStatusMessage scanStatusMessage) {
        // The message text and background come from the status enum; progress and icon are hidden
        // while it shows.
        txtScanningStatus.setVisibility(View.VISIBLE);
        progressBarTotal.setVisibility(View.INVISIBLE);
        txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
        txtScanningStatus.setText(scanStatusMessage.getMessageResourceID());
        txtScanningStatus.setBackgroundResource(scanStatusMessage.getMessageBackgroundID());
        ivStatus.setVisibility(View.INVISIBLE);

        // count down timer
        // for displaying the scan message for a certain period
        // and reverting all information on the screen to the default state at its end
        CountDownTimer countDownTimer = new CountDownTimer(scanStatusMessage.getDuration(), 1000) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // hide scanning status message
                txtScanningStatus.setVisibility(View.INVISIBLE);
                // refreshProgress runs after these lines, so it decides the final visibility of
                // the circle versus the check icon.
                progressBarTotal.setVisibility(View.VISIBLE);
                txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
                ivStatus.setVisibility(View.INVISIBLE);

                // refresh all elements to the default state
                refreshProgress();

                // empty the scan field
                etIDCode.setText("");
                // The field is emptied before it is re-enabled; the empty text holds no newline,
                // so the watcher does not start a scan.
                etIDCode.setEnabled(true);
                etIDCode.requestFocus();
            }
        };

        countDownTimer.start();
    }

    @Override
    public void actionYes() {
        // Only an unknown-unit confirmation starts the load; both actions refresh progress and the
        // list afterwards.
        if (currentAction == ACTION_EXTRA_UNIT) {
            if (taskManager == null) {
                taskManager = new AsyncTaskManager();
            }
            // The scanned code and the route's original ID are sent, reusing one task manager
            // across extra units.
            LoadMatCarryUnitAsExtraUnitProcess.callLoadMatCarryUnitAsExtraUnitProcess(this, true, lastScannedIDCode, currentRoute.getOriginalRouteID(), taskManager);
        }
        refreshProgress();
        updateConfirmedMatCarryUnitList();
    }

    // helper method
    // create and set for the transaction a transactionType, a mobileDevice,
    // a systemUser = to the current User
    // a route = to the current Route
    // string1 = MatCarryUnit_IDCode, long1 = MatCarryUnit ID and long2 = container_id
    // the transaction is added to the transaction queue
    private void createTransaction(int transactionType, ReasonCodeDTO reasonCodeDto) {
        // The transaction is route-level, with no stop, status 0, the current user and device, and
        // the fields of currentMatCarryUnitDTO. Exceptions are logged and swallowed, so a failed
        // insert does not stop the scan flow.
        try {
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setStopDto(null);
            transactionDTO.setStopID(null);

            transactionDTO.setType(transactionType);
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus(0);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            // longDate1 holds the current local date-time converted to a long, next to the
            // creation timestamp.
            transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
            // scanned IDCode of the MCU
            transactionDTO.setString1(currentMatCarryUnitDTO.getIdCode());
            // assigned ID of the MatCarryUnit
            transactionDTO.setLong1(currentMatCarryUnitDTO.getId());
            // container_id of the MatCarryUnit
            transactionDTO.setLong2(currentMatCarryUnitDTO.getContainerID());
            // A null reason code is passed for the receive (420) transaction.
            transactionDTO.setReasonCodeDTO(reasonCodeDto);

            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    // helper method
    // create and set for the transaction a transactionType, a mobileDevice,
    // a systemUser = to the current User,
    // a route = to the current Route,
    // the transaction is added to the transaction queue
    private void createTransactionForMissingMatCarryUnits(MatCarryUnitDTO matCarryUnitDTO, ReasonCodeDTO reasonCodeDto) {
        // This builds the same shape as createTransaction, but the type is always 429 and the MCU
        // is passed in instead of read from currentMatCarryUnitDTO.
        try {
            TransactionDTO transactionDTO = new TransactionDTO();

            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setStopDto(null);
            transactionDTO.setStopID(null);

            transactionDTO.setType(429);
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus(0);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setReasonCodeDTO(reasonCodeDto);
            transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));
            // scanned IDCode of the MCU
            transactionDTO.setString1(matCarryUnitDTO.getIdCode());
            // assigned ID of the MatCarryUnit
            transactionDTO.setLong1(matCarryUnitDTO.getId());
            // container_id of the MatCarryUnit
            transactionDTO.setLong2(matCarryUnitDTO.getContainerID());

            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }


    /**
     * Declining the extra-unit question changes nothing; the scanned code is simply dropped.
     */
    @Override
    public void actionNo() {
    }

    /**
     * The branch is chosen by the dialog's MCU status, and the first branch sets
     * currentMatCarryUnitDTO to the dialog's MCU before acting on it, so both refer to one unit.
     */
    @Override
    public void actionYesConfirmMatCarryUnitReasonCode(ReasonCodeDTO reasonCodeDTO, MatCarryUnitDTO matCarryUnitDTO) {
        // the selected MCU is not a new one: handle the currently scanned MCU
        if (matCarryUnitDTO.getStatus() != 0) {
            currentMatCarryUnitDTO = matCarryUnitDTO;
            // set status of the current MCU as initial value
            if (currentMatCarryUnitDTO.getStatus() == 1) {
                // set MCU status to NEW
                currentMatCarryUnitDTO.setStatus(0);
                // A received unit (status 1) goes back to NEW and gets a 422 transaction carrying
                // the chosen reason.
                DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(currentMatCarryUnitDTO);

                createTransaction(422, reasonCodeDTO);

            } else if (currentMatCarryUnitDTO.getStatus() == 2){
                // A status 2 unit is removed completely: its 421 transactions, its content rows,
                // its MAT ID rows and then the unit itself.
                DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(currentMatCarryUnitDTO.getContainerID(), 421);
                DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().deleteAllRecordsForMatCarryUnit(currentMatCarryUnitDTO.getId());
                DatabaseHelper.getInstance().getMatIDDBManager().deleteAllRecordsForMatCarryUnit(currentMatCarryUnitDTO.getId());
                DatabaseHelper.getInstance().getMatCarryUnitDBManager().delete(currentMatCarryUnitDTO);
            }
            refreshProgress();
            updateConfirmedMatCarryUnitList();
        } else {    // the selected MCU is new -> add a missing transaction for it and continue with the next unconfirmed MCU
            // Any earlier 429 row is removed first, so each container keeps only the latest
            // reason.
            DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(matCarryUnitDTO.getContainerID(), 429);
            createTransactionForMissingMatCarryUnits(matCarryUnitDTO, reasonCodeDTO);
            // The list is reloaded before the next loop step so the loop works from the current
            // database state.
            matCarryUnitDTOList = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getAllNotConfirmedMatCarryUnitsForCurrentRoute();
            openConfirmMatCarryUnitReasonCodeDialog();
        }
    }

    /**
     * Cancelling stops the loop, and the activity stays open.
     */
    @Override
    public void actionNoConfirmMatCarryUnitReasonCode() {
    }
}
