/*
 * Shows a customer stop's garments to deliver and reads their RFID tags through a Bluetooth
 * reader. Each new tag becomes a delivery scan transaction, which updates the sorted product list
 * and the progress circle. Reader messages reach the ReadingHandler, which validates the id code,
 * writes the transaction and queues the code in scannedUIs. ScanningThread waits on that queue and
 * drains it only after the reader has been quiet for over a second, updating the status text and
 * refreshing the list. onStart connects and onStop disconnects, and the options menu marks or
 * unmarks the stop as completed without a scanner through the arrival transaction's long2.
 */
package abs.ra.activity.deliveryscan;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.TSLBluetoothDeviceActivity;
import abs.ra.activity.ViewDeliveryScannedProductsActivity;
import abs.ra.customviews.CircularProgressBar;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.NoScanBarcodeDialog;
import abs.ra.reading.rfid.InventoryModel;
import abs.ra.reading.rfid.ReadingHandler;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.responders.LoggerResponder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class DeliveryScanMultiReadActivity extends TSLBluetoothDeviceActivity implements NoScanBarcodeDialog.NoScanBarcodeDialogListener {

    private static final String TAG = DeliveryScanMultiReadActivity.class.getName();
    private TextView txtCustomerName;
    private TextView txtAccountNumber;
    private TextView txtCircleLeftToBeScanned;
    private RecyclerView garmentDeliveryList;
    private CircularProgressBar progressBarTotal;
    private ImageView ivStatus;
    private ImageView connectivityIndicator;
    private TextView txtWorkingIndicator;
    private Button btnReconnect;
    private SeekBar sbPowerLevel;
    private TextView txtAntennaPower;
    private StopDTO currentStop;
    private GarmentDeliveryScanAdapter garmentScanAdapter;
    /**
     * Products to deliver, shared by the UI thread and the reading path; updateProductsList
     * changes and re-sorts it under its own lock before posting a UI refresh.
     */
    private final List<GarmentDeliveryProduct> garmentDeliveryProducts = new ArrayList<>();
    private RouteDTO currentRoute;
    /**
     * Id codes read but not yet drained; its monitor also wakes ScanningThread from its timed
     * wait, so every add or stop request is followed by notifyAll.
     */
    private final List<String> scannedUIs = new ArrayList<>();
    /**
     * Time the last read sound played; new tags less than 100 ms later play no sound.
     */
    private long lastSoundTimeout;
    /**
     * Single permit, taken only around removing the head of scannedUIs.
     */
    private Semaphore sem = new Semaphore(1);
    private ScanningThread scanningThread;
    /**
     * Set by the connection callbacks and cleared by ScanningThread on a lost link; the reconnect
     * button acts only while it is false.
     */
    private boolean readerConnected;
    /**
     * Flipped on every doWhileConnecting call, so the connecting indicator alternates between
     * shown and hidden.
     */
    private boolean showConnecting;
    private InventoryModel mModel;
    /**
     * Time of the latest EPC line, repeats included; ScanningThread drains nothing until this is
     * more than 1000 ms old.
     */
    private long lastItemsScannedItemTime;
    private ReadingHandler readingHandler;
    /**
     * Set for each new tag and cleared by ScanningThread when it refreshes, giving one list
     * rebuild per burst of reads.
     */
    private boolean somethingScanned = false;
    private List<ReasonCodeDTO> reasonCodeDTOList;
    /**
     * Arrival transaction of type 200 for this route and stop; a non-null long2 means the stop was
     * completed without the scanner.
     */
    private TransactionDTO arriveAtStopTrans;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before listeners and data fill them, and initData must run before
        // refreshData because the product list and stop come from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_multi_read);
        initViews();
        initListeners();
        initData();
        refreshData();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The reader is not needed once the stop is completed without the scanner, so no
        // connection is attempted then.
        if (arriveAtStopTrans == null || arriveAtStopTrans.getLong2() == null) {
            configureCommanderAndStartConnectingThread();
        }
    }

    @Override
    public void onStop() {
        // Stops and joins the scanning thread and releases the reader each time the activity
        // leaves the foreground; onStart reconnects.
        disconnectBluetoothDevice();
        super.onStop();
    }

    private void initViews() {
        txtCustomerName = findViewById(R.id.txtCustomerNameHeader);
        txtAccountNumber = findViewById(R.id.txtAccountNoHeader);
        txtCircleLeftToBeScanned = findViewById(R.id.txtCircleLeftToBeScanned);

        garmentDeliveryList = findViewById(R.id.garmentDeliveryList);
        progressBarTotal = findViewById(R.id.progressBarTotal);
        ivStatus = findViewById(R.id.ivStatus);
        connectivityIndicator = findViewById(R.id.connectivityIndicator);
        txtWorkingIndicator = findViewById(R.id.txtWorkingIndicator);
        sbPowerLevel = findViewById(R.id.sbPowerLevel);
        // With the listener's lower clamp, the usable power range is 2 to 30.
        sbPowerLevel.setMax(30);
        txtAntennaPower = findViewById(R.id.txtAntennaPower);
        btnReconnect = findViewById(R.id.btnReconnect);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initGarmentDeliveryRecyclerView();
    }

    private void initListeners() {
        sbPowerLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moving the bar to 0 or 1 snaps it back to 2, and the label shows 2.
                if (progress < 2) {
                    seekBar.setProgress(2);
                    txtAntennaPower.setText(getString(R.string.txtAntennaPower, 2));
                } else
                    txtAntennaPower.setText(getString(R.string.txtAntennaPower, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Power is saved and sent only when the drag ends, not at every step. The bar is
                // enabled only by doAfterConnection, so mModel exists by then.
                RouteAssistantApp.getDevicePreferences().setAntennaPower(seekBar.getProgress());
                setOutputPower();
            }
        });

        btnReconnect.setOnClickListener(v -> {
            // A live connection is left alone. Otherwise the old one is torn down, and a 200 ms
            // pause separates that from the new attempt.
            if (!readerConnected) {
                disconnectBluetoothDevice();
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignore) {
                }
                // Hidden while connecting; doAfterConnectionFailed or ScanningThread shows it
                // again on failure.
                v.setVisibility(View.GONE);
                configureCommanderAndStartConnectingThread();
            }
        });
    }

    private void initGarmentDeliveryRecyclerView() {
        garmentDeliveryList.setHasFixedSize(true);
        LinearLayoutManager garmentDeliveryListLayoutManager = new LinearLayoutManager(getApplicationContext());
        garmentDeliveryList.setLayoutManager(garmentDeliveryListLayoutManager);
        garmentDeliveryList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        garmentDeliveryList.setItemAnimator(new DefaultItemAnimator());
    }

    private void initData() {
        // Stop and route come from ids kept on the application, and the products from the delivery
        // database manager.
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        garmentDeliveryProducts.addAll(DatabaseHelper.getInstance().getDeliveryPickUpDBManager().getGarmentDeliveryProducts());
        // 200: arrived-at-stop transaction type
        arriveAtStopTrans = DatabaseHelper.getInstance().getTransactionDBManager().getStopTransactionByType(currentRoute.getId(),
                currentStop.getId(), 200);

        // Sorted before the first display; updateProductsList re-sorts after every insert.
        DeliveryScanHelper.sortProductList(garmentDeliveryProducts);
        txtCustomerName.setText(currentStop.getCustomername());
        txtAccountNumber.setText(String.valueOf(currentStop.getCustomerNumber()));
        sbPowerLevel.setProgress(DatabaseHelper.getInstance().getDevicePreferencesDbManager().getDevicePreferences().getAntennaPower());
        // The power slider stays disabled until doAfterConnection decides whether it may be used.
        sbPowerLevel.setEnabled(false);
        reasonCodeDTOList = DatabaseHelper.getInstance().getAdjustmentReasonDBManager().getAllReasonCodesForNoScanDelivery();
    }

    private void refreshProgress() {
        // Percentage scanned, e.g. 3 of 12 gives 3 / 12 * 100 = 25f; a total of 0 shows 0 instead
        // of dividing by zero.
        int totalNumberOfToBeDelivered = DeliveryScanHelper.getTotalNumberOfToBeDelivered(garmentDeliveryProducts);
        int numberOfScannedItems = DeliveryScanHelper.getNumberOfScannedItems(garmentDeliveryProducts);
        if (totalNumberOfToBeDelivered == 0) {
            progressBarTotal.setProgressWithAnimation(0f);
        } else {
            progressBarTotal.setProgressWithAnimation((float) numberOfScannedItems / (float) totalNumberOfToBeDelivered * 100f);
        }
        // Completed without the scanner shows the completed-without-scanner image in place of the
        // circle, whatever the counts are.
        if (arriveAtStopTrans != null && arriveAtStopTrans.getLong2() != null) {
            progressBarTotal.setVisibility(View.INVISIBLE);
            txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
            ivStatus.setVisibility(View.VISIBLE);
            ivStatus.setImageResource(ScanStatusMessage.MESSAGE_COMPLETED_WITHOUT_SCANNER.getCircleImageResourceID());
        } else {
            // Once scanned reaches or exceeds the total, the circle is replaced by ivStatus; its
            // image is not changed here.
            if (numberOfScannedItems >= totalNumberOfToBeDelivered) {
                progressBarTotal.setVisibility(View.INVISIBLE);
                txtCircleLeftToBeScanned.setVisibility(View.INVISIBLE);
                ivStatus.setVisibility(View.VISIBLE);
            }
        }
        txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(garmentDeliveryProducts)));
    }

    /**
     * Rebuilds the adapter from the shared list and then recomputes progress; ScanningThread calls
     * this after a burst of reads.
     */
    private void refreshData() {
        populateGarmentDeliveryList();
        refreshProgress();
        txtCircleLeftToBeScanned.setText(String.valueOf(DeliveryScanHelper.getNumberLeftToScan(garmentDeliveryProducts)));
    }

    private void populateGarmentDeliveryList() {
        garmentScanAdapter = new GarmentDeliveryScanAdapter(garmentDeliveryProducts);
        garmentDeliveryList.setAdapter(garmentScanAdapter);
    }

    private void configureCommanderAndStartConnectingThread() {
        // Connects only with multi-read enabled and a non-blank saved address; an address of
        // spaces is skipped.
        final String blueToothDeviceAddress = RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress();
        if (RouteAssistantApp.getDevicePreferences().isMultiread() && blueToothDeviceAddress != null && !blueToothDeviceAddress.trim().isEmpty()) {
            final AsciiCommander commander = getCommander();
            commander.addResponder(new LoggerResponder());
            commander.addSynchronousResponder();
            // The model is reused across reconnects, but the handler is reattached because
            // disconnectBluetoothDevice clears it.
            if (mModel == null) {
                mModel = new InventoryModel();
            }
            mModel.setCommander(getCommander());
            mModel.setHandler(getScannerHandler());
            mModel.setEnabled(true);
            // With Bluetooth switched off nothing connects and no indicator changes.
            if (mBluetoothAdapter.isEnabled()) {
                connectToTSLDevice();
                new TSLAsyncTaskConnecting().execute();
            }
        }
    }

    private void disconnectBluetoothDevice() {
        // Disabling the model and detaching the handler first stops new tag messages from queueing
        // while the thread winds down.
        if (mModel != null) {
            mModel.setEnabled(false);
            mModel.setHandler(null);
        }
        if (scanningThread != null) {
            scanningThread.setShouldStop();
            try {
                // Wakes the thread from its timed wait so it sees shouldStop; join still waits
                // until the queue is empty, because the loop runs while entries remain.
                synchronized (scannedUIs) {
                    scannedUIs.notifyAll();
                }
                scanningThread.join();
            } catch (InterruptedException ignore) {
            }
            scanningThread = null;
        }
        // Cleared after the join, so the next session starts with an empty queue.
        scannedUIs.clear();

        // A connected reader is disconnected directly and a connecting one on a separate thread;
        // other states need nothing.
        if (RouteAssistantApp.getDevicePreferences().isMultiread() && (RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress() != null)) {
            if (getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED) {
                disconnectDeviceNew();
            } else if (getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTING) {
                new DisconnectingThread().start();
            }
        }
    }

    @Override
    protected void doWhileConnecting() {
        // Called repeatedly while a connection attempt runs; the toggle makes the indicator blink.
        runOnUiThread(() -> {
            if (showConnecting) {
                connectivityIndicator.setVisibility(View.VISIBLE);
                txtWorkingIndicator.setVisibility(View.VISIBLE);
                txtWorkingIndicator.setText(getResources().getString(R.string.lblConnecting));
                showConnecting = false;
            } else {
                connectivityIndicator.setVisibility(View.INVISIBLE);
                txtWorkingIndicator.setVisibility(View.INVISIBLE);
                showConnecting = true;
            }
        });
    }

    @Override
    protected void doAfterConnection() {
        // Any earlier scanning thread is told to stop and interrupted before a fresh one starts,
        // so only one drains the queue.
        readerConnected = true;
        if (scanningThread != null && !scanningThread.isInterrupted()) {
            scanningThread.setShouldStop();
            scanningThread.interrupt();
        }
        // Clears the inherited collection that addUniqueItemScanned fills, so this connection
        // starts with none recorded.
        uniqueItemsScanned.clear();
        scanningThread = new ScanningThread();
        scanningThread.setPriority(Thread.MAX_PRIORITY);
        scanningThread.start();
        runOnUiThread(() -> {
            // The slider is usable only when the stop was not completed without the scanner.
            sbPowerLevel.setEnabled(arriveAtStopTrans == null || arriveAtStopTrans.getLong2() == null);
            connectivityIndicator.setVisibility(View.VISIBLE);
            btnReconnect.setVisibility(View.GONE);
            txtWorkingIndicator.setText(getResources().getString(R.string.lblConnected));
            txtWorkingIndicator.setVisibility(View.VISIBLE);
            alertOnDevice();
            stopAlertOnDevice();
            // Sends the saved antenna power to the newly connected reader.
            setOutputPower();
        });
    }

    @Override
    public void doAfterConnectionFailed() {
        readerConnected = false;
        btnReconnect.setVisibility(View.VISIBLE);
        txtWorkingIndicator.setVisibility(View.GONE);
        connectivityIndicator.setVisibility(View.VISIBLE);
        sbPowerLevel.setEnabled(false);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtCheckStatus), Toast.LENGTH_LONG).show();
    }

    private void setOutputPower() {

        // Pushes the power to the command, applies it to the reader, then persists the
        // preferences.
        mModel.getCommand().setOutputPower(RouteAssistantApp.getDevicePreferences().getAntennaPower());
        mModel.updateConfiguration();
        DatabaseHelper.getInstance().getDevicePreferencesDbManager().update(RouteAssistantApp.getDevicePreferences());
    }

    @Override
    public void onOKNoScanBarcode() {
        // Confirming a no-scan completion closes this screen.
        finish();
    }

    private ReadingHandler getScannerHandler() {
        // Created once and reused, so reconnects reattach the same handler.
        if (readingHandler == null) {
            readingHandler = new ReadingHandler<DeliveryScanMultiReadActivity>(this) {
                @Override
                public void handleMessage(Message msg, DeliveryScanMultiReadActivity target) {
                    // 2: tag id received
                    if (msg.what == 2) {
                        // Other message types are ignored, as are null payloads.
                        final String message = (String) msg.obj;
                        if (message == null)
                            return;
                        // Only EPC lines count as tag reads; getBarCode turns the line into the id
                        // code all later steps use.
                        if (message.startsWith("EPC:")) {
                            // Stamped before the duplicate check, so repeated reads of a known tag
                            // still hold off the drain.
                            lastItemsScannedItemTime = System.currentTimeMillis();
                            String idCode = getBarCode(message);
                            // createTransactionIfValid runs for each code seen for the first time,
                            // before the code is queued.
                            if (!isAlreadyScanned(idCode)) {
                                createTransactionIfValid(idCode);
                                // The add and notifyAll share the lock ScanningThread waits on, so
                                // a waiting thread wakes at once.
                                synchronized (scannedUIs) {
                                    scannedUIs.add(idCode);
                                    runOnUiThread(() -> {
                                        txtWorkingIndicator.setText(getResources().getString(R.string.lblReading));
                                        txtWorkingIndicator.setVisibility(View.VISIBLE);
                                    });
                                    scannedUIs.notifyAll();
                                }
                                somethingScanned = true;
                                if (RouteAssistantApp.getDevicePreferences().isSoundNotification()) {
                                    // Throttles sound, e.g. new tags at 0 ms and 60 ms give one
                                    // sound, a third at 150 ms another.
                                    if ((System.currentTimeMillis() - lastSoundTimeout) > 100L) {
                                        playSound();
                                        lastSoundTimeout = System.currentTimeMillis();
                                    }
                                }
                                addUniqueItemScanned(idCode);
                            }
                        }
                    }
                }
            };
        }
        return readingHandler;
    }

    void createTransactionIfValid(String idCode) {
        // Each guard returns without writing: a bad length, no garment for this customer, or an
        // existing delivery scan transaction for the code, which stops rescans from adding
        // duplicates.
        if (!DeliveryScanHelper.isIDCodeLengthValid(idCode)) return;
        GarmentIDDTO garmentIDDTO = DatabaseHelper.getInstance().getGarmentIDDBMgr()
                .getGarmentByIDCode(idCode, currentStop.getCustomerID(), true);
        if (garmentIDDTO == null) return;
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager()
                .getDeliveryScanTransactionByIDCode(idCode);
        if (transactionDTO != null) return;
        WearerInventoryDTO wearerInventoryDTO = DatabaseHelper.getInstance().getWearerInventoryDBMgr()
                .getWearerInventoryById(garmentIDDTO.getWearerInventoryID());
        // Whether this garment was on the delivery list decides how the transaction and list entry
        // are recorded.
        boolean scanExpected = DeliveryScanHelper.isScanExpected(garmentDeliveryProducts, wearerInventoryDTO);
        // The transaction is written before the list changes, so the progress shown follows stored
        // scans.
        DeliveryScanHelper.createScanTransaction(currentRoute, currentStop, idCode, wearerInventoryDTO, scanExpected);
        updateProductsList(wearerInventoryDTO, scanExpected);
    }

    private void updateProductsList(WearerInventoryDTO w, boolean scanExpected) {
        synchronized (garmentDeliveryProducts) {
            // With no inventory record found the list is only re-sorted.
            if (w != null) {
                DeliveryScanHelper.addScannedItemToList(w, garmentDeliveryProducts, scanExpected);
            }
            DeliveryScanHelper.sortProductList(garmentDeliveryProducts);
        }
        // Adapter and progress updates go to the UI thread because this runs on the reading path.
        runOnUiThread(() -> {
            garmentScanAdapter.notifyDataSetChanged();
            refreshProgress();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.activity_scan_items_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // No-scan opens the reason dialog; scan asks to undo a no-scan completion; the last opens
        // the scanned products screen.
        if (id == R.id.action_no_scan_barcode) {
            NoScanBarcodeDialog noScanDialog = new NoScanBarcodeDialog();
            noScanDialog.show(getSupportFragmentManager(), "NoScanBarcode");
            return true;
        } else if (id == R.id.action_scan_barcode) {
            askForCancelNoScanBarcode();
            return false;
        } else if (id == R.id.action_view_scanned_products) {
            Intent intent = new Intent(getApplicationContext(), ViewDeliveryScannedProductsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Remark editing is never offered here.
        MenuItem itemModifyRemark = menu.findItem(R.id.action_modify_remark);
        itemModifyRemark.setVisible(false);
        MenuItem itemViewScannedItem = menu.findItem(R.id.action_view_scanned_products);
        // Viewing scanned products needs at least one pool-item delivery scan transaction;
        // otherwise the item is disabled and its icon dimmed to alpha 70 of 255, on a mutated copy
        // so other uses of the drawable keep full alpha.
        long nbrOfDeliveryTrans = DatabaseHelper.getInstance().getTransactionDBManager().getNumberOfDeliveryScanTransactionsForPoolItems();
        if (nbrOfDeliveryTrans >= 1) {
            itemViewScannedItem.setEnabled(true);
        } else {
            itemViewScannedItem.setEnabled(false);
            Drawable temp = itemViewScannedItem.getIcon();
            temp.mutate().setAlpha(70);
            itemViewScannedItem.setIcon(temp);
        }
        // menuScanBarcodeItem holds the no-scan action and menuNoScanBarcodeItem the scan action.
        MenuItem menuScanBarcodeItem = menu.findItem(R.id.action_no_scan_barcode);
        MenuItem menuNoScanBarcodeItem = menu.findItem(R.id.action_scan_barcode);
        if (!reasonCodeDTOList.isEmpty()) {
            // stop status 1: complete
            menuScanBarcodeItem.setVisible((arriveAtStopTrans == null || arriveAtStopTrans.getLong2() == null)
                    && currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED);
            menuNoScanBarcodeItem.setVisible(arriveAtStopTrans != null && arriveAtStopTrans.getLong2() != null
                    && currentStop.getStatus() != StopDTO.STOPSTATUS_VISITED);
        } else {
            // Without no-scan reason codes neither action is offered.
            menuScanBarcodeItem.setVisible(false);
            menuNoScanBarcodeItem.setVisible(false);
        }
        return true;
    }

    public void askForCancelNoScanBarcode() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getResources().getString(R.string.msgCancelNoScanBarcodeAction));

        alertDialog.setPositiveButton(getResources().getString(R.string.btnConfirm),
                (dialog, which) -> {
                    // Clearing long2 undoes the no-scan completion; it is saved before the screen
                    // closes.
                    arriveAtStopTrans.setLong2(null);
                    DatabaseHelper.getInstance().getTransactionDBManager().update(arriveAtStopTrans);
                    onOKNoScanBarcode();
                    dialog.dismiss();
                });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                (dialog, which) -> dialog.cancel());
        alertDialog.show();
    }

    public void restoreComponentStates() {
        // Reverses the completed look and rebuilds the menu so the actions match the current
        // state.
        ivStatus.setVisibility(View.INVISIBLE);
        progressBarTotal.setVisibility(View.VISIBLE);
        txtCircleLeftToBeScanned.setVisibility(View.VISIBLE);
        refreshProgress();
        invalidateOptionsMenu();
    }

    /**
     * Drains scannedUIs in the background and keeps the status text and reconnect button in step
     * with the reader.
     */
    private class ScanningThread extends Thread {
        /**
         * Set by setShouldStop; the loop still runs until scannedUIs is empty.
         */
        private boolean shouldStop;

        ScanningThread() {
            super("SCANNING THREAD");
        }

        @Override
        public void run() {
            // Every pass holds the scannedUIs lock, and the loop ends only on interrupt or once
            // stopping is requested and the queue is empty.
            do {
                synchronized (scannedUIs) {
                    // Removes one entry per pass, without waiting, once reads are quiet: last EPC
                    // at t, now t+1200, so each pass drains one until empty.
                    if (!scannedUIs.isEmpty() && (System.currentTimeMillis() - lastItemsScannedItemTime) > 1000) {
                        try {
                            try {
                                sem.acquire();
                                scannedUIs.remove(0);
                            } catch (Exception e) {
                                RaLog.e(TAG, "", e);
                            }
                        } finally {
                            sem.release();
                        }
                        runOnUiThread(() -> {
                            txtWorkingIndicator.setText(getResources().getString(R.string.lblProcessing));
                            txtWorkingIndicator.setVisibility(View.VISIBLE);
                        });
                    } else {
                        // Reached while reads continue or when the queue is empty.
                        try {
                            if (!scannedUIs.isEmpty()) {
                                runOnUiThread(() -> {
                                    // While tags keep arriving, the list is rebuilt once per
                                    // burst, as the flag is cleared here.
                                    if (somethingScanned) {
                                        somethingScanned = false;
                                        txtWorkingIndicator.setText(getResources().getString(R.string.lblReading));
                                        txtWorkingIndicator.setVisibility(View.VISIBLE);
                                        refreshData();
                                    }
                                });
                            } else {
                                runOnUiThread(() -> {
                                    txtWorkingIndicator.setText(getResources().getString(R.string.lblConnected));
                                    txtWorkingIndicator.setVisibility(View.VISIBLE);
                                    btnReconnect.setVisibility(View.GONE);
                                });

                                // A dropped link found while idle shows the reconnect button;
                                // interrupting itself makes the next wait throw and end the loop.
                                if (!getCommander().isConnected()) {
                                    readerConnected = false;
                                    runOnUiThread(() -> {
                                        btnReconnect.setVisibility(View.VISIBLE);
                                        txtWorkingIndicator.setVisibility(View.GONE);
                                        sbPowerLevel.setEnabled(false);
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.txtCheckStatus), Toast.LENGTH_LONG).show();
                                    });
                                    Thread.currentThread().interrupt();
                                }
                            }
                            // Releases the lock for up to 1 s so the handler can queue codes;
                            // notifyAll wakes it sooner.
                            scannedUIs.wait(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } while (!shouldStop || !scannedUIs.isEmpty());
        }

        void setShouldStop() {
            shouldStop = true;
        }
    }
}
