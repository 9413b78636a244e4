/*
 * Base activity that keeps one application-wide AsciiCommander from the TSL ASCII protocol library
 * and drives a Bluetooth reader through it. onCreate makes sure the application holds a commander
 * and prepares the alert commands and a tone generator. Connecting can block in connectToDevice,
 * or start with connectToTSLDevice and be awaited by TSLAsyncTaskConnecting; DisconnectingThread
 * ends a link within a deadline. The empty doWhileConnecting, doAfterConnection,
 * doAfterConnectionFailed and doAfterDisconnect methods are hooks a subclass can override.
 * Barcodes seen are kept in uniqueItemsScanned, which is cleared on each start and stop.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RAUncaughtExceptionHandler;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.reading.exceptions.DeviceNotConnectedException;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.AlertCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BuzzerTone;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class TSLBluetoothDeviceActivity extends AppCompatActivity {

    private static final String TAG = TSLBluetoothDeviceActivity.class.getName();
    protected BluetoothAdapter mBluetoothAdapter = null;
    protected AlertCommand alertCommand, stopAlertCommand;
    private BluetoothDevice mDevice = null;
    ToneGenerator toneGenerator;
    protected Object reconnectThreadMonitor = new Object();
    /**
     * Because it is cleared in onStart and onStop, a barcode counts as a duplicate only within one
     * visible span of the activity.
     */
    protected HashSet<String> uniqueItemsScanned = new HashSet<String>();

    /**
     * The commander lives on the application object, so it outlives this activity and is shared
     * with other activities; it is null until onCreate sets it.
     */
    protected AsciiCommander getCommander() {
        return ((RouteAssistantApp) getApplication()).getCommander();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter, none of the setup below runs, so alertCommand,
        // stopAlertCommand and toneGenerator stay null.
        if (mBluetoothAdapter != null) {
            if (getCommander() == null) {
                try {
                    ((RouteAssistantApp) this.getApplication()).setCommander(new AsciiCommander(getApplicationContext()));
                } catch (Exception e1) {
                    // fatalError does not stop onCreate; the activity finishes only after the
                    // timer delay.
                    fatalError("Unable to create AsciiCommander!");
                }
            }

            alertCommand = new AlertCommand();
            alertCommand.setDuration(AlertDuration.SHORT);
            alertCommand.setEnableVibrator(TriState.YES);
            alertCommand.setEnableBuzzer(TriState.YES);
            alertCommand.setTone(BuzzerTone.MEDIUM);

            // No duration or tone is set here, because this command only switches the vibrator and
            // buzzer off.
            stopAlertCommand = new AlertCommand();
            stopAlertCommand.setEnableVibrator(TriState.NO);
            stopAlertCommand.setEnableBuzzer(TriState.NO);
            // 100 is the top of ToneGenerator's 0 to 100 volume range.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
        }
        Thread.currentThread().setUncaughtExceptionHandler(new RAUncaughtExceptionHandler());


    }

    private void fatalError(String errorMessage) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        // The Timer runs on its own thread; finishing after 1800 ms lets the toast be read, and
        // cancel ends the timer thread after its single run.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
                timer.cancel();
            }
        }, 1800);
    }

    protected void bluetoothNotAvailableError(String errorMessage) {
        fatalError(errorMessage);
    }

    @Override
    public void onStart() {
        super.onStart();
        uniqueItemsScanned.clear();
    }

    @Override
    public void onStop() {
        super.onStop();
        uniqueItemsScanned.clear();
        // The reader is disconnected whenever the activity stops, so a returning activity must
        // connect again.
        if (getCommander() != null) {
            getCommander().disconnect();
        }
        mDevice = null;

    }

    @Override
    protected void onDestroy() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }

    /**
     * Blocks the caller: after connect it waits 500 ms, calls the doWhileConnecting hook once if
     * still not connected, then throws unless the commander reports a connection. An interrupt
     * during the wait skips the hook but still reaches the final check.
     */
    protected void connectToDevice(String address, boolean secure) throws DeviceNotConnectedException {
        mDevice = mBluetoothAdapter.getRemoteDevice(address);
        if (mDevice != null && mBluetoothAdapter.isEnabled()) {
            getCommander().connect(mDevice);
            try {
                Thread.sleep(500);
                if (!getCommander().isConnected()) {
                    doWhileConnecting();
                }
            } catch (InterruptedException e) {
            }

            if (!getCommander().isConnected()) {
                throw new DeviceNotConnectedException();
            }
        } else {
            throw new DeviceNotConnectedException();
        }

    }

    public void disconnectDevice() {
        mDevice = null;
        getCommander().disconnect();
        doAfterDisconnect();

    }

    public void reconnectDevice() {
        getCommander().connect(null);
    }

    protected void doWhileConnecting() {
    }

    /**
     * Polls the commander without sleeping until 5300 ms after construction. It disconnects as
     * soon as the state is CONNECTED, and otherwise forces a disconnect once 200 ms or less
     * remain, so a link that never appears is dropped after about 5100 ms.
     */
    public class DisconnectingThread extends Thread {

        private long endTime;
        private boolean mustStop;

        public DisconnectingThread() {
            super("DISCONNECTING THREAD");
            this.endTime = System.currentTimeMillis() + 5300;

        }

        @Override
        public void run() {
            while (System.currentTimeMillis() < this.endTime && !mustStop) {
                if (((RouteAssistantApp) getApplication()).getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED) {
                    disconnectDeviceNew();
                    mustStop = true;
                }
                // Force a disconnect shortly before the deadline
                if (!mustStop && this.endTime - System.currentTimeMillis() <= 200) {
                    disconnectDeviceNew();
                    mustStop = true;
                }
            }
        }
    }

    /**
     * Returns the second whitespace-separated token, or null when there is only one; for example
     * "BC: 12345" gives "12345". Leading whitespace yields an empty first token, so "  X" gives
     * "X".
     */
    protected String getBarCode(String lastResponse) {

        String barCode = null;
        String[] bufferArray = lastResponse.split("\\s+");
        if (bufferArray.length > 1) {
            barCode = bufferArray[1];
        }
        return barCode;
    }

    protected void addUniqueItemScanned(String barCode) {
        uniqueItemsScanned.add(barCode);
    }


    /**
     * Does not record the barcode; callers add it with addUniqueItemScanned. A duplicate also
     * sends stopAlertCommand, and any exception makes the barcode count as already scanned.
     */
    protected boolean isAlreadyScanned(String barcode) {
        boolean alreadyExist = true;
        try {
            alreadyExist = uniqueItemsScanned.contains(barcode);

            if (alreadyExist) {
                getCommander().executeCommand(stopAlertCommand);
            }
        } catch (Exception ex) {
            RaLog.d(TAG, ex.getMessage(), ex);
            return true;
        }

        return alreadyExist;
    }

    /**
     * Plays a 100 ms DTMF tone on the music stream.
     */
    protected void playSound() {
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 100);
    }

    /**
     * Only UnsupportedOperationException is caught and logged; any other exception reaches the
     * caller.
     */
    protected void alertOnDevice() {
        try {
            getCommander().executeCommand(alertCommand);
        } catch (UnsupportedOperationException ex) {
            RaLog.d(TSLBluetoothDeviceActivity.class.getName(), ex.getMessage(), ex);
        }

    }

    protected void stopAlertOnDevice() {
        try {
            getCommander().executeCommand(stopAlertCommand);
        } catch (UnsupportedOperationException ex) {
            RaLog.d(TSLBluetoothDeviceActivity.class.getName(), ex.getMessage(), ex);
        }

    }

    /**
     * Starts a connection to the address stored in the device preferences and returns at once;
     * TSLAsyncTaskConnecting can then wait for the result.
     */
    protected void connectToTSLDevice() {
        mDevice = mBluetoothAdapter.getRemoteDevice(RouteAssistantApp.getDevicePreferences().getBlueToothDeviceAddress());
        if (mDevice != null) {
            getCommander().connect(mDevice);
        }
    }


    /**
     * Unlike disconnectDevice it does not call doAfterDisconnect, so it can be called from
     * DisconnectingThread without running the hook off the UI thread.
     */
    public void disconnectDeviceNew() {
        mDevice = null;
        getCommander().disconnect();
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread. doInBackground calls
     * doWhileConnecting on the background thread every 500 ms until the commander connects or 5000
     * ms pass, and onPostExecute picks the success or failure hook.
     */
    public class TSLAsyncTaskConnecting extends AsyncTask<Void, Void, Void> {
        MaterialProgressDialog materialProgressDialog;
        private long endTime;

        public TSLAsyncTaskConnecting() {
            this.endTime = System.currentTimeMillis() + 5000;

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                do {
                    doWhileConnecting();
                    Thread.sleep(500);
                } while (!((RouteAssistantApp) getApplication()).getCommander().isConnected() && (((RouteAssistantApp) getApplication()).getCommander().getConnectionState() != AsciiCommander.ConnectionState.CONNECTED) &&
                        System.currentTimeMillis() < this.endTime);

                // The extra 200 ms comes after the loop, whether it ended on a connection or on
                // the deadline, and before onPostExecute checks the state.
                Thread.sleep(200);
            } catch (Exception e) {
                RaLog.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void p) {
            materialProgressDialog.dismiss();
            // Success needs both isConnected and a CONNECTED state, while the polling loop stops
            // when either one holds, so a loop ended by only one of them leads to
            // doAfterConnectionFailed.
            if (((RouteAssistantApp) getApplication()).getCommander().isConnected() && ((RouteAssistantApp) getApplication()).getCommander().getConnectionState() == AsciiCommander.ConnectionState.CONNECTED) {
                doAfterConnection();
            } else {
                doAfterConnectionFailed();
            }

        }

        @Override
        protected void onPreExecute() {
            materialProgressDialog = new MaterialProgressDialog(TSLBluetoothDeviceActivity.this, getResources().getString(R.string.txtTSLConnecting));
            materialProgressDialog.show();
        }

    }

    protected void doAfterConnection() {
    }

    public void doAfterConnectionFailed() {
    }

    protected void doAfterDisconnect() {
    }
}
