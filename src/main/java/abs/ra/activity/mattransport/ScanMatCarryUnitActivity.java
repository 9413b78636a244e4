/*
 * Lets the user scan or type the ID code of a mat carry unit at the current stop, then change that
 * unit's usage or status with four buttons. A code entered through the keyboard's editor action or
 * ended by a line break goes to scanAction. scanAction runs validateIDCode on a worker thread.
 * Each result is posted back to the UI thread, which sets the button states and shows a status
 * banner for two seconds. Each button action saves the changed unit, replaces its scan
 * transaction, shows a dialog and clears currentMatCarryUnitDTO, which is the state all these
 * methods share.
 */
package abs.ra.activity.mattransport;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.customviews.AutoResizeTextView;
import abs.ra.dao.MatCarryUnitContentDTO;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.DeliveryUtils;
import abs.ra.util.Utils;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

public class ScanMatCarryUnitActivity extends AppCompatActivity {
    private static final String TAG = abs.ra.activity.mattransport.ScanMatCarryUnitActivity.class.getName();

    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtRouteNumber;
    private TextView txtRouteDescription;
    private TextView txtRouteDate;
    private TextView txtLastScannedIDValue;
    private EditText etIDCode;
    private ImageView keyboardImage;
    private AutoResizeTextView txtScanningStatus;
    private Button btnMarkAsSoil, btnMarkAsClean, btnRegularContainer, btnMatCarryUnit;

    /**
     * True only after the keyboard image forced the keyboard open; hideKeyboard resets it, so it
     * tracks this screen's own toggling rather than the real keyboard state.
     */
    private boolean keyboardDisplayed;

    private RouteDTO currentRoute;
    private StopDTO currentStop;
    /**
     * Unit found by the last valid scan. It is null before any scan, after an invalid or unknown
     * code, and after every button action; all enable rules and actions read it.
     */
    private MatCarryUnitDTO currentMatCarryUnitDTO;

    /**
     * Holds only the most recent scan; each scan replaces the reference, so onDestroy can
     * interrupt only the latest worker.
     */
    private Thread scanningThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_mat_carry_unit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Views must be looked up before listeners are attached and before initData writes to
        // them.
        initViews();
        initListeners();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_scan_mat_carry_unit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_deliver_pickup) {
            DeliveryUtils.openDeliveryScreen(this);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Interrupting only sets the flag; validateIDCode never checks it, so a lookup already
        // running still finishes and posts its UI updates.
        if ((scanningThread != null) && (!scanningThread.isInterrupted())) {
            scanningThread.interrupt();
        }

        super.onDestroy();
    }

    private void initData() {
        // Route and stop are loaded from the IDs the application holds, and their getters are
        // called without null checks, so both must exist when this screen opens.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
        txtRouteNumber.setText(String.valueOf(currentRoute.getRouteNumber()));
        txtRouteDescription.setText(currentRoute.getRouteDescription());
        txtRouteDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(currentRoute.getDrivingDate())));
        // The watcher is already attached, so this clear fires afterTextChanged, which finds no
        // line break and does nothing.
        etIDCode.setText(null);
        // Scanning is disabled for stops with access mode 3
        etIDCode.setEnabled(!(currentStop.getAccessMode() == StopDTO.MODE_END_ROUTE_VIEW_ONLY_ACCESS));
        txtScanningStatus.setVisibility(View.INVISIBLE);
    }

    private void initViews() {
        txtCustomerName = (TextView) findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = (TextView) findViewById(R.id.txtAccountNoHeader);
        txtRouteNumber = (TextView) findViewById(R.id.txtRouteNumber);
        txtRouteDescription = (TextView) findViewById(R.id.txtRouteDescription);
        txtRouteDate = (TextView) findViewById(R.id.txtRouteDate);
        txtLastScannedIDValue = (TextView) findViewById(R.id.txtLastScannedIDValue);
        etIDCode = (EditText) findViewById(R.id.etIDCode);
        keyboardImage = (ImageView) findViewById(R.id.keyboardImage);
        btnMarkAsSoil = (Button) findViewById(R.id.btnMarkAsSoil);
        btnMarkAsClean = (Button) findViewById(R.id.btnMarkAsClean);
        btnRegularContainer = (Button) findViewById(R.id.btnRegularContainer);
        btnMatCarryUnit = (Button) findViewById(R.id.btnMatCarryUnit);
        txtScanningStatus = (AutoResizeTextView) findViewById(R.id.txtScanningStatus);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void initListeners() {
        etIDCode.addTextChangedListener(new EditTextWatcher());
        // Removes all whitespace before scanning, so "AB 12" becomes "AB12". Returning false
        // leaves the editor action to the default handling as well.
        etIDCode.setOnEditorActionListener((v, actionId, event) -> {
            String idCode = etIDCode.getText().toString();
            idCode = idCode.replaceAll("\\s", "");
            scanAction(idCode);
            return false;
        });
        // Focus goes to the ID field so scanned or typed input lands there without a tap.
        etIDCode.requestFocus();

        keyboardImage.setOnClickListener(v -> {
            if (!keyboardDisplayed) {
                Utils.showKeyboardForced(ScanMatCarryUnitActivity.this);
                keyboardDisplayed = true;
            } else {
                hideKeyboard();
            }
        });

        btnMarkAsClean.setOnClickListener(v -> {
            actionBtnMarkAsClean();
        });

        btnMarkAsSoil.setOnClickListener(v -> {
            actionBtnMarkAsSoil();
        });

        btnRegularContainer.setOnClickListener(v -> {
            actionBtnChangeToRegularContainer();
        });

        btnMatCarryUnit.setOnClickListener(v -> {
            actionBtnChangeToMatCarryUnit();
        });
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // The keyboard image's window token stands for this activity's window.
            im.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0); // hide keyboard
        }
        // The flag is cleared even when no input method service is returned.
        keyboardDisplayed = false;
    }

    private void scanAction(final String idCode) {
        // Validation runs off the UI thread because it queries the database; every view change
        // inside is posted back with runOnUiThread.
        scanningThread = new Thread() {
            @Override
            public void run() {
                // Hide keyboard and disable input
                runOnUiThread(() -> {
                    hideKeyboard();
                    // Input stays disabled until showScanMessage's timer re-enables it, so a
                    // second code cannot start a scan during the two-second banner.
                    etIDCode.setEnabled(false);
                });

                // validateIDCode posts its own button update first. Both posts come from this
                // thread, so the buttons are updated before the banner appears.
                final ScanStatusMessage message = validateIDCode(idCode);
                runOnUiThread(() -> showScanMessage(message));
            }
        };
        scanningThread.start();
    }

    /**
     * Gives one of three results. A code outside the range for pack type 3 is an invalid scan. A
     * code in range but not found for the current route is not found. Otherwise the result is OK.
     * The last-scanned label changes only on OK, so failed scans leave the previous value shown.
     */
    private ScanStatusMessage validateIDCode(String idCode) {
        // Check if existing 1D-Code is within correct range (pack type 3)
        if (!DatabaseHelper.getInstance().getUniqueIdConfigDBManager().isPrimayIDInRangeForPackType(idCode, 3)) {
            // Clearing before the button update disables all four buttons, so a unit from an
            // earlier scan cannot be changed after an invalid code.
            runOnUiThread(() -> {
                currentMatCarryUnitDTO = null;
                setAvailabilityForButtons();
            });
            return ScanStatusMessage.MESSAGE_MAT_CARRY_INVALID_SCAN;
        }

        final MatCarryUnitDTO matCarryUnitDTO = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getMatCarryUnitByIDCodeForCurrentRoute(idCode);

        // Here the lookup found nothing, so the field is cleared and the update that follows
        // disables every button.
        if (matCarryUnitDTO == null) {
            runOnUiThread(() -> {
                currentMatCarryUnitDTO = null;
                setAvailabilityForButtons();
            });
            return ScanStatusMessage.MESSAGE_NOT_FOUND;
        } else {
            runOnUiThread(() -> {
                currentMatCarryUnitDTO = matCarryUnitDTO;
                setAvailabilityForButtons();
                txtLastScannedIDValue.setText(idCode);
            });
            return ScanStatusMessage.MESSAGE_OK;
        }
    }

    /**
     * Derives each button's state from the scanned unit and its content list. With no unit the
     * list stays empty and every button ends disabled. Example: usage 2, status 1, no contents
     * enables Mark as clean and Regular container and disables Mat carry unit. This also runs on
     * the UI thread after each action, so it queries the database there.
     */
    public void setAvailabilityForButtons() {
        List<MatCarryUnitContentDTO> matCarryUnitContentDTOs = new ArrayList<>();
        if (currentMatCarryUnitDTO != null) {
            // Contents are loaded only for a scanned unit. Any content blocks marking clean,
            // switching to a regular container, and marking a clean unit as soil.
            matCarryUnitContentDTOs = DatabaseHelper.getInstance().getMatCarryUnitContentDBManager().getMatCarryUnitContentListForMatCarryUnit(currentMatCarryUnitDTO.getId());
        }

        enableMarkAsSoilButton(matCarryUnitContentDTOs);

        // Usage 2 = soil, status 3 = regular container
        btnMarkAsClean.setEnabled((currentMatCarryUnitDTO != null && currentMatCarryUnitDTO.getUsage() == 2 &&
                currentMatCarryUnitDTO.getStatus() != 3 && matCarryUnitContentDTOs.isEmpty()));

        // Unlike Mark as clean, usage is ignored here: any unit that is not already status 3 and
        // is empty qualifies.
        btnRegularContainer.setEnabled((currentMatCarryUnitDTO != null && currentMatCarryUnitDTO.getStatus() != 3 &&
                matCarryUnitContentDTOs.isEmpty()));

        // Enable button "btnMatCarryUnit" only for regular containers
        btnMatCarryUnit.setEnabled((currentMatCarryUnitDTO != null && currentMatCarryUnitDTO.getStatus() == 3));
    }

    /**
     * Enables Mark as soil in two cases. The first is a soil unit (usage 2) that is not the
     * route's active loading unit; this check ignores status and contents. The second is an empty
     * usage-1 unit that is not status 3. Example: scanned soil unit id 7 while the active loading
     * unit is id 7 gives disabled; if the active unit is id 9, it gives enabled.
     */
    private void enableMarkAsSoilButton(List<MatCarryUnitContentDTO> matCarryUnitContentDTOs) {
        // Determine if the current mat carry unit is marked as soil
        boolean currentMatCarryUnitBroken = false;
        if (currentMatCarryUnitDTO != null && currentMatCarryUnitDTO.getUsage() == 2) {
            currentMatCarryUnitBroken = true;
        }

        // Determine, if the current mat carry unit is active loading for soil
        boolean currentMatCarryUnitActiveLoading;
        // This query runs even when nothing is scanned; its result only matters when the unit is
        // soil.
        MatCarryUnitDTO activeLoadingMatCarryUnitDTO = DatabaseHelper.getInstance().getMatCarryUnitDBManager().getActiveLoadingMatCarryUnit();
        currentMatCarryUnitActiveLoading = currentMatCarryUnitBroken && activeLoadingMatCarryUnitDTO != null && currentMatCarryUnitDTO != null && currentMatCarryUnitDTO.getId() ==
                activeLoadingMatCarryUnitDTO.getId();

        // Enable button "btnMarkAsSoil" for soil mat carry units which are not active for loading and for empty clean mat carry units
        boolean enableBtnMarkAsSoil = (currentMatCarryUnitBroken && !currentMatCarryUnitActiveLoading) || (
                (currentMatCarryUnitDTO != null && currentMatCarryUnitDTO.getUsage() == 1 &&
                        currentMatCarryUnitDTO.getStatus() != 3 && matCarryUnitContentDTOs.isEmpty()));
        btnMarkAsSoil.setEnabled(enableBtnMarkAsSoil);
    }

    /**
     * Assumes a unit is scanned, which the button's enable rule ensures. Active loading is cleared
     * for the route's units before it is set here, so this unit becomes the active one. A new 425
     * transaction is written only when the unit was usage 1. Re-marking a soil unit just moves
     * active loading to it.
     */
    public void actionBtnMarkAsSoil() {
        // Read before setUsage(2) below overwrites the usage.
        boolean markedAsClean = (currentMatCarryUnitDTO.getUsage() == 1);

        // Unmark 'active for loading' from other carry units
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().updateAllMatCarryUnitsForCurrentRouteAsNotActiveLoading();

        // Mark as soil, activeLoading
        currentMatCarryUnitDTO.setUsage(2);
        currentMatCarryUnitDTO.setActiveLoading(1);

        // Save mat carry unit
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(currentMatCarryUnitDTO);

        if (markedAsClean) {
            // Delete old scan transaction
            DatabaseHelper.getInstance().getTransactionDBManager().deleteScanMatCarryUnitTransaction(currentMatCarryUnitDTO.getContainerID(), 425);

            // Create new scan transaction
            createTransaction(425);
        }

        // Show info message
        String infoMessage = getResources().getString(R.string.msgMatCaryUnitMarkedAsSoil);
        showSimpleMessageDialog(infoMessage);

        // Clears the selection and disables all buttons, so each further change needs a new scan.
        resetCurrentValues();
    }

    /**
     * Reachable only for an empty soil unit that is not status 3. It also drops active loading and
     * replaces this container's 426 transaction.
     */
    public void actionBtnMarkAsClean() {
        // Mark as clean
        currentMatCarryUnitDTO.setUsage(1);
        currentMatCarryUnitDTO.setActiveLoading(0);

        // Save mat carry unit
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(currentMatCarryUnitDTO);

        // Delete old scan transaction
        DatabaseHelper.getInstance().getTransactionDBManager().deleteScanMatCarryUnitTransaction(currentMatCarryUnitDTO.getContainerID(), 426);

        // Create new scan transaction
        createTransaction(426);

        // Show info message
        String infoMessage = getResources().getString(R.string.msgMatCaryUnitMarkedAsClean);
        showSimpleMessageDialog(infoMessage);

        resetCurrentValues();
    }

    /**
     * Any non-regular empty unit can reach this. Active loading is dropped and the container's 427
     * transaction is replaced.
     */
    public void actionBtnChangeToRegularContainer() {
        // Mark as regular container
        currentMatCarryUnitDTO.setStatus(3);
        currentMatCarryUnitDTO.setActiveLoading(0);

        // Save mat carry unit
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(currentMatCarryUnitDTO);

        // Delete old scan transaction
        DatabaseHelper.getInstance().getTransactionDBManager().deleteScanMatCarryUnitTransaction(currentMatCarryUnitDTO.getContainerID(), 427);

        // Create new scan transaction
        createTransaction(427);

        // Show info message
        String infoMessage = getResources().getString(R.string.msgMatCaryUnitChangedToRegularContainer);
        showSimpleMessageDialog(infoMessage);

        resetCurrentValues();
    }

    /**
     * Reachable only for status 3 units. It sets status 2, usage 2 and active loading after
     * clearing active loading on the route, and always replaces the container's 428 transaction.
     */
    public void actionBtnChangeToMatCarryUnit() {
        // Unmark 'active for loading' from other carry units
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().updateAllMatCarryUnitsForCurrentRouteAsNotActiveLoading();

        // Mark as soil mat carry unit, activeLoading
        currentMatCarryUnitDTO.setStatus(2);
        currentMatCarryUnitDTO.setUsage(2);
        currentMatCarryUnitDTO.setActiveLoading(1);

        // Save mat carry unit
        DatabaseHelper.getInstance().getMatCarryUnitDBManager().createOrUpdate(currentMatCarryUnitDTO);

        // Delete old scan transaction
        DatabaseHelper.getInstance().getTransactionDBManager().deleteScanMatCarryUnitTransaction(currentMatCarryUnitDTO.getContainerID(), 428);

        // Create new scan transaction
        createTransaction(428);

        // Show info message
        String infoMessage = getResources().getString(R.string.msgRegularContainerChangedToMatCarryUnit);
        showSimpleMessageDialog(infoMessage);

        resetCurrentValues();
    }

    public void resetCurrentValues() {
        currentMatCarryUnitDTO = null;
        setAvailabilityForButtons();
    }

    /**
     * Must run before resetCurrentValues, because it reads the container ID and ID code from
     * currentMatCarryUnitDTO. Route and stop are stored both as objects and as their original IDs.
     * Any exception is only logged. The unit has already been saved and the old transaction
     * deleted by then, so a failure here leaves the change without a new transaction.
     */
    private void createTransaction(int transactionType) {
        try {
            // Create transaction
            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            transactionDTO.setStopDto(currentStop);
            transactionDTO.setStopID(currentStop.getOriginalID());
            transactionDTO.setType(transactionType);
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus(0);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

            // LongDate1 stores the current (local time) date
            transactionDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime()));

            // Long2 stores the containerID
            transactionDTO.setLong2(currentMatCarryUnitDTO.getContainerID());

            // String1 stores the IDCode
            transactionDTO.setString1(currentMatCarryUnitDTO.getIdCode());

            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    private void showSimpleMessageDialog(String message) {
        SimpleMessageDialog newFragment = new SimpleMessageDialog();

        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleInfo));
        args.putString("PARAM_MESSAGE", message);
        newFragment.setArguments(args);

        // The title comes from titleInfo; the fragment tag is empty.
        newFragment.show(getSupportFragmentManager(), "");
    }

    /**
     * Shows either an error or an ok message.
     */
    private void showScanMessage(ScanStatusMessage message) {
        txtScanningStatus.setVisibility(View.VISIBLE);
        txtScanningStatus.setText(message.getMessageResourceID());
        txtScanningStatus.setBackgroundResource(message.getMessageBackgroundID());
        // Runs 2000 ms with ticks ignored. onFinish hides the banner and clears the field, which
        // the watcher ignores because it holds no line break. It then re-enables input that
        // scanAction had disabled.
        new CountDownTimer(2000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                txtScanningStatus.setVisibility(View.INVISIBLE);
                etIDCode.setText("");
                etIDCode.setEnabled(true);
                etIDCode.requestFocus();
            }
        }.start();
    }

    /**
     * Works on etIDCode's current text rather than the Editable passed in.
     */
    class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A line break in the input triggers the scan
            if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
                // Avoid that 'afterTextChanged' for this string will get called recursive
                String textIDCode = etIDCode.getText().toString();
                // Drops the last character, assumed to be the line break. Example: "ABC\n" becomes
                // "ABC". With "ABC\nDEF\n", this gives "ABC\nDEF", and the split below keeps
                // "ABC".
                textIDCode = textIDCode.substring(0, textIDCode.length() - 1);
                // The watcher is detached around setText and reattached after it, so the
                // replacement text is not seen by this watcher.
                etIDCode.removeTextChangedListener(this);
                String[] splits = textIDCode.split("\n");
                if (splits.length > 0) {
                    textIDCode = splits[0].replace("\r", "");
                }
                // Unlike the editor-action path, only carriage returns are removed here. For
                // "ABC\r\n" the result is "ABC".
                etIDCode.setText(textIDCode);
                etIDCode.addTextChangedListener(this);

                // Reads back the text just set, which is the first line of the input.
                scanAction(etIDCode.getText().toString());
            }
        }
    }
}
