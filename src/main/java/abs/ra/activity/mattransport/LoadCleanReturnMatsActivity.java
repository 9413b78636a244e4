/*
 * Runs a scan screen that loads every mat from getMatsForLoadCleanReturn, accepts scanned ID codes
 * and records each accepted mat as a transaction tied to the carry unit named in the intent. Each
 * scan is checked on a short-lived background thread against the database and the in-memory lists,
 * and a timed status message is then posted to the UI thread. scannedMatIDDTOList is shared with
 * the adapter and drives the progress circle, while matIDDTOForUndo decides which yes/no dialog an
 * answer belongs to. Saving early asks first and, on yes, writes transactions for the remaining
 * undeliverable mats.
 */
package abs.ra.activity.mattransport;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.deliveryscan.ScanStatusMessage;
import abs.ra.customviews.CircularProgressBar;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MatIDDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class LoadCleanReturnMatsActivity extends AppCompatActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    public static final int ACTIVITY_REQUEST_CODE = 3;
    /**
     * Result code that closeActivity passes to setResult on every exit through save.
     */
    public static final int ACTIVITY_RESULT_CODE = 404;
    /**
     * Intent extra key whose value must be a serialized long carry unit ID; initData casts it
     * straight to long.
     */
    public static final String MAT_CARRY_UNIT_NAME = "MCU";

    private static final String TAG = RouteDetailsActivity.class.getName();

    private TextView txtRouteNumber;
    private TextView txtRouteDescription;
    private TextView txtRouteDate;
    private TextView txtCircleLeftToBeScanned;
    private EditText etIDCode;
    private RecyclerView matsRecyclerView;
    private LinearLayout msgScanningLayout;
    private TextView txtScanningStatus;
    private ImageView keyboardImage;
    private CircularProgressBar progressBarTotal;
    private ImageView ivStatus;
    private TextView txtLastScannedIDValue;

    LoadCleanReturnMatsAdapter recyclerViewAdapter;

    /**
     * Tracks the keyboard button's toggle state; hideKeyboard resets it, so it is false again
     * after every scan.
     */
    private boolean keyboardDisplayed;
    /**
     * Every mat expected on this screen, loaded once in initData; its size is the progress total.
     */
    private List<MatIDDTO> allMatIDDTOList;
    /**
     * Subset of allMatIDDTOList holding the same object instances, so contains and remove find
     * them; the adapter renders this very list.
     */
    private List<MatIDDTO> scannedMatIDDTOList;
    /**
     * Loaded only when the intent carries a positive ID; createCleanReturnTransaction copies its
     * ID, container ID and ID code into each scan transaction.
     */
    private MatCarryUnitDTO currentMatCarryUnitDTO;
    /**
     * Set when an already scanned mat is scanned again and cleared once the undo dialog is
     * answered; while it is non-null, actionYes and actionNo treat the answer as undo rather than
     * save.
     */
    private MatIDDTO matIDDTOForUndo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_load_clean_return_mats);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Views must exist before initData fills them and before initListeners attaches to
        // etIDCode.
        initViews();
        // Runs on every creation of the screen, before any mat list is read, removing the current
        // route's disconnect transactions through the transaction manager.
        DatabaseHelper.getInstance().getTransactionDBManager().deleteAllDisconnectTransactionsForCurrentRoute();
        initData();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the progress circle each time the screen comes back to the foreground.
        refresh();
    }

    private void initListeners() {
        //Setting listeners
        etIDCode.addTextChangedListener(new EditTextWatcher());
        // The editor action submits the text with all whitespace removed, once for an Enter key
        // press and its release; an action from the soft keyboard (no key event) is left to the
        // default handling as well.
        etIDCode.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                scanAction(etIDCode.getText().toString().replaceAll("\\s",""));
            }
            return keyEvent != null;
        });
        etIDCode.requestFocus();

        keyboardImage.setOnClickListener(view -> {
            // The button toggles: the first press forces the keyboard open and the next press
            // hides it.
            if (!keyboardDisplayed) {
                Utils.showKeyboardForced(LoadCleanReturnMatsActivity.this);
                keyboardDisplayed = true;
            }else {
                hideKeyboard();
            }
        });
    }

    private void initData() {
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        txtRouteNumber.setText(String.valueOf(currentRoute.getRouteNumber()));
        txtRouteDescription.setText(currentRoute.getRouteDescription());
        txtRouteDate.setText(String.valueOf(ABSDateUtils.fromLongToLocalDate(currentRoute.getDrivingDate())));

        // Requires the extras bundle and this extra to be present; the cast unboxes the serialized
        // value to a long.
        long currentMatCarryUnitID = (long) getIntent().getExtras().getSerializable(MAT_CARRY_UNIT_NAME);
        // Zero or a negative value loads no carry unit, so currentMatCarryUnitDTO stays null.
        if (currentMatCarryUnitID > 0) {
            currentMatCarryUnitDTO = DatabaseHelper.getInstance().getMatCarryUnitDBManager().queryForId(currentMatCarryUnitID);
        }

        allMatIDDTOList = DatabaseHelper.getInstance().getMatIDDBManager().getMatsForLoadCleanReturn();

        scannedMatIDDTOList = new ArrayList<>();
        // Mats that already carry a clean-return transaction count as scanned from the start, so
        // reopening the screen keeps earlier scans.
        scannedMatIDDTOList.addAll(allMatIDDTOList.stream()
                .filter(matIDDTO -> matIDDTO.getCleanReturnMatTransaction() != null)
                .collect(Collectors.toList()));

        // The adapter keeps this list by reference; later adds and removes appear once
        // notifyDataSetChanged is called.
        recyclerViewAdapter = new LoadCleanReturnMatsAdapter(scannedMatIDDTOList);
        matsRecyclerView.setAdapter(recyclerViewAdapter);

        msgScanningLayout.setVisibility(View.INVISIBLE);

        etIDCode.setText(null);
    }

    private void initViews() {
        txtRouteNumber = (TextView) findViewById(R.id.txtRouteNumber);
        txtRouteDescription = (TextView) findViewById(R.id.txtRouteDescription);
        txtRouteDate = (TextView) findViewById(R.id.txtRouteDate);
        txtCircleLeftToBeScanned = (TextView) findViewById(R.id.txtCircleLeftToBeScanned);
        etIDCode = (EditText) findViewById(R.id.etIDCode);
        matsRecyclerView = (RecyclerView) findViewById(R.id.matsRecyclerView);
        msgScanningLayout = (LinearLayout) findViewById(R.id.msgScanningLayout);
        txtScanningStatus = (TextView) findViewById(R.id.txtScanningStatus);
        keyboardImage = findViewById(R.id.keyboardImage);
        progressBarTotal = findViewById(R.id.progressBarTotal);
        ivStatus = findViewById(R.id.ivStatus);
        txtLastScannedIDValue = findViewById(R.id.txtLastScannedIDValue);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        initGarmentDeliveryRecyclerView();
    }

    private void initGarmentDeliveryRecyclerView() {
        // Fixed size tells RecyclerView that content changes do not resize the view itself.
        matsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        matsRecyclerView.setLayoutManager(layoutManager);
        matsRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        matsRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_load_clean_return_mats_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle;

        // If fewer mats are scanned than expected, the warning dialog opens and its Yes arrives in
        // actionYes with matIDDTOForUndo null; if every mat is scanned, the screen closes at once
        // without writing extra transactions.
        if (item.getItemId() == R.id.btnSaveCleanReturnMats) {
            if (allMatIDDTOList.size() > scannedMatIDDTOList.size()) {
                QuestionYesNoDialog dialog = new QuestionYesNoDialog();
                bundle = new Bundle();
                bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
                bundle.putString("PARAM_MESSAGE", getString(R.string.msgSaveCleanReturnMats));
                dialog.setBntYesMessage(getString(R.string.msgYes));
                dialog.setBntNoMessage(getString(R.string.msgNo));
                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), TAG);
            } else {
                closeActivity();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void refresh() {
        refreshProgress();
    }

    private void refreshProgress() {
        int totalCount = allMatIDDTOList.size();
        int scannedCount = scannedMatIDDTOList.size();

        if (totalCount == 0) {
            progressBarTotal.setProgressWithAnimation(0f);
        } else {
            // Example: 3 of 4 scanned gives 0.75 × 100 = 75 percent; the float cast avoids integer
            // division, which would give 0.
            progressBarTotal.setProgressWithAnimation(((float) scannedCount / totalCount) * 100);
        }

        // If scanned product is last product
        if (scannedCount >= totalCount) {
            // An empty mat list also reaches this branch, so zero expected mats shows the
            // all-scanned image.
            progressBarTotal.setVisibility(View.INVISIBLE);
            txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);

            // Show success scanning image
            ivStatus.setVisibility(View.VISIBLE);
            ivStatus.setImageResource(ScanStatusMessage.MESSAGE_ALL_SCANNED.getCircleImageResourceID());
        }

        // Remaining count, e.g. 4 − 3 = 1; it is set even while the circle is hidden, so it is
        // current when clearAndRefreshUI shows it again.
        txtCircleLeftToBeScanned.setText(String.valueOf(totalCount - scannedCount));
    }

    /**
     * This method is used to validate the scan operation.
     */
    private void scanAction(String string) {
        // A new single-thread executor per scan keeps the database lookup off the UI thread;
        // calling shutdown after submit lets the queued task finish and then releases the thread.
        ExecutorService es = Executors.newSingleThreadExecutor();

        es.submit(() -> {
            runOnUiThread(() -> {
                hideKeyboard();
                // Input stays disabled until clearAndRefreshUI enables it again, either when the
                // status message timer ends or when the undo dialog is answered No.
                etIDCode.setEnabled(false);
            });

            ScanStatusMessage scanStatusMessage = validateIDCode(string);

            // A repeat scan shows no status message yet; the screen waits for actionYes or
            // actionNo instead.
            if (scanStatusMessage == ScanStatusMessage.MESSAGE_UNDO_CLEAN_LOAD_SCAN) {
                runOnUiThread(this::showUndoScanDialog);
            } else {
                runOnUiThread(() -> showScanMessage(scanStatusMessage));
            }
        });

        es.shutdown();
    }

    private void showUndoScanDialog() {
        QuestionYesNoDialog dialog = new QuestionYesNoDialog();
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        bundle.putString("PARAM_MESSAGE", "Are you sure you want to undo the scan and remove the mat from the pallet?");
        dialog.setBntYesMessage(getString(R.string.msgYes));
        dialog.setBntNoMessage(getString(R.string.msgNo));
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), TAG);
    }

    private void showScanMessage(ScanStatusMessage scanStatusMessage) {
        msgScanningLayout.setVisibility(View.VISIBLE);
        progressBarTotal.setVisibility(View.INVISIBLE);
        txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);

        // Show status image
        ivStatus.setVisibility(View.VISIBLE);
        ivStatus.setImageResource(scanStatusMessage.getCircleImageResourceID());

        // Show status message
        txtScanningStatus.setBackgroundResource(scanStatusMessage.getMessageBackgroundID());
        txtScanningStatus.setText(scanStatusMessage.getMessageResourceID());

        //Counter
        new CountDownTimer(scanStatusMessage.getDuration(), 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                clearAndRefreshUI();
            }
        }.start();
    }

    /**
     * Restores the progress view that showScanMessage hid, recomputes progress from the lists and
     * readies the input for the next scan.
     */
    private void clearAndRefreshUI() {
        msgScanningLayout.setVisibility(View.INVISIBLE);
        progressBarTotal.setVisibility(View.VISIBLE);
        txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
        ivStatus.setVisibility(View.INVISIBLE);

        // Refresh progress
        refreshProgress();

        // Handle Edit Text
        etIDCode.setText("");
        etIDCode.setEnabled(true);
        etIDCode.requestFocus();
    }

    /**
     * Runs on the scan thread and returns one status: not found when no mat has this code, not
     * expected when the mat is outside allMatIDDTOList, undo when it is already scanned, and
     * otherwise OK after recording the scan.
     */
    private ScanStatusMessage validateIDCode(String idCode) {
        // Update last scanned ID
        updateLastScannedID(idCode);

        // Look up the mat for the scanned ID code
        MatIDDTO matIDDTO = DatabaseHelper.getInstance().getMatIDDBManager().getMatIDDTOForIDCode(idCode);
        if(matIDDTO == null) {
            return ScanStatusMessage.MESSAGE_NOT_FOUND;
        }

        // Matched by ID, so the instance taken from allMatIDDTOList is the one that
        // scannedMatIDDTOList holds or will hold.
        MatIDDTO expectedMat = allMatIDDTOList.stream()
                .filter(iddto -> iddto.getId() == matIDDTO.getId())
                .findFirst()
                .orElse(null);
        if (expectedMat == null) {
            return ScanStatusMessage.MESSAGE_MAT_NOT_EXPECTED_FOR_CLEAN_MAT_RETURN;
        }

        // A second scan of the same mat is remembered for the undo dialog instead of being added
        // again, so the scanned list never holds duplicates.
        if (scannedMatIDDTOList.contains(expectedMat)) {
            matIDDTOForUndo = expectedMat;
            return ScanStatusMessage.MESSAGE_UNDO_CLEAN_LOAD_SCAN;
        } else {
            // The list changes and the adapter is notified together on the UI thread.
            runOnUiThread(() -> {
                scannedMatIDDTOList.add(expectedMat);
                recyclerViewAdapter.notifyDataSetChanged();
            });
            // Attaching the transaction to the mat is also what the initData filter checks the
            // next time the screen opens.
            createCleanReturnTransaction(expectedMat);
        }

        return ScanStatusMessage.MESSAGE_OK;
    }

    /**
     * Deletes the stored transaction row by its ID; a mat without a transaction is left alone.
     */
    private void deleteCleanReturnTransaction(MatIDDTO matIDDTO) {
        if (matIDDTO.getCleanReturnMatTransaction() != null) {
            DatabaseHelper.getInstance().getTransactionDBManager().deleteById(matIDDTO.getCleanReturnMatTransaction().getId());
        }
    }

    private void createCleanReturnTransaction(MatIDDTO matIDDTO) {
        // The route is read fresh from the database for each scan.
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        TransactionDTO transactionDTO = new TransactionDTO();
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        // Type code 430 with status 0; long1 to long4 and string1 to string2 hold the carry unit's
        // ID, container ID and ID code (left empty when no carry unit was loaded) together with the
        // mat's ID, unique item ID and ID code.
        transactionDTO.setType(430);
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        transactionDTO.setStatus(0);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setLong1(currentMatCarryUnitDTO != null ? currentMatCarryUnitDTO.getId() : null);
        transactionDTO.setLong2(currentMatCarryUnitDTO != null ? currentMatCarryUnitDTO.getContainerID() : null);
        transactionDTO.setLong3(matIDDTO.getId());
        transactionDTO.setLong4(matIDDTO.getUniqueItemID());
        // longDate1 reuses the creation timestamp, so both fields hold the same instant.
        transactionDTO.setLongDate1(transactionDTO.getCreationTimestamp());
        transactionDTO.setString1(currentMatCarryUnitDTO != null ? currentMatCarryUnitDTO.getIdCode() : null);
        transactionDTO.setString2(matIDDTO.getIdCode());

        //Save the transaction
        DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);

        // Update the mat with the transaction
        matIDDTO.setCleanReturnMatTransaction(transactionDTO);
    }

    /**
     * Called from the scan thread, so the label update is posted to the UI thread.
     */
    private void updateLastScannedID(String scannedID) {
        runOnUiThread(() -> {
            txtLastScannedIDValue.setText(scannedID);
        });
    }

    class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Handles input that ends with a newline: the last character is cut, only the first
            // line is kept, and the text is set again with this watcher detached so setText does
            // not re-enter afterTextChanged. Example: AB12 plus a newline becomes AB12, and AB12,
            // newline, CD34, newline also becomes AB12.
            if (etIDCode.getText().toString().contains("\n") || etIDCode.getText().toString().contains("\r\n")) {
                String value = etIDCode.getText().toString();
                value = value.substring(0, (value.length() - 1)).replace("\r", "");
                etIDCode.removeTextChangedListener(this);

                String[] arr = value.split("\n");
                String str = value;
                if(arr.length > 0 ) {
                     str = arr[0];
                }
                etIDCode.setText(str);
                etIDCode.addTextChangedListener(this);

                //process the string
                scanAction(etIDCode.getText().toString());
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses the keyboard button's window token, which belongs to this activity's window.
            imm.hideSoftInputFromWindow(keyboardImage.getWindowToken(), 0);
        }

        keyboardDisplayed = false;
    }

    @Override
    public void actionYes() {
        // A non-null undo mat means the undo dialog was answered: the mat is dropped from the
        // list, its transaction is deleted and the OK message is shown, and that message's timer
        // then resets the UI. Otherwise this answers the save warning.
        if (matIDDTOForUndo != null) {
            scannedMatIDDTOList.remove(matIDDTOForUndo);
            recyclerViewAdapter.notifyDataSetChanged();
            deleteCleanReturnTransaction(matIDDTOForUndo);
            matIDDTOForUndo = null;
            showScanMessage(ScanStatusMessage.MESSAGE_OK);
        } else {
            createDisconnectTransactionsForRemainingMats();
            closeActivity();
        }
    }

    private void createDisconnectTransactionsForRemainingMats() {
        // The database manager decides which mats count as remaining; scannedMatIDDTOList is not
        // consulted.
        List<MatIDDTO> remainingUndeliverableMats = DatabaseHelper.getInstance().getMatIDDBManager().getRemainingUndeliverableMats();

        for (MatIDDTO matIDDTO : remainingUndeliverableMats) {
            RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

            TransactionDTO transactionDTO = new TransactionDTO();
            transactionDTO.setRouteDto(currentRoute);
            transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
            // Type code 431 records only the mat's ID, unique item ID and ID code, with no carry
            // unit fields.
            transactionDTO.setType(431);
            transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
            transactionDTO.setStatus(0);
            transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
            transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
            transactionDTO.setLong1(matIDDTO.getId());
            transactionDTO.setLong2(matIDDTO.getUniqueItemID());
            transactionDTO.setLongDate1(transactionDTO.getCreationTimestamp());
            transactionDTO.setString1(matIDDTO.getIdCode());

            //Save the transaction
            DatabaseHelper.getInstance().getTransactionDBManager().create(transactionDTO);
        }
    }

    private void closeActivity() {
        // No data intent is attached, so the caller receives only the result code.
        setResult(ACTIVITY_RESULT_CODE);
        finish();
    }

    @Override
    public void actionNo() {
        // No to the save warning does nothing here; No to the undo clears the pending mat and
        // resets the UI, leaving the mat scanned.
        if (matIDDTOForUndo != null) {
            matIDDTOForUndo = null;
            clearAndRefreshUI();
        }
    }
}
