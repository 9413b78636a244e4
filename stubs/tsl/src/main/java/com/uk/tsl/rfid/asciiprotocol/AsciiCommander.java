// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry).
// There is no Bluetooth reader: connect() simply flips to CONNECTED. Tag and barcode reads are handed
// in with simulateTransponder(...) / simulateBarcode(...) (a queue shared by all commanders); they reach
// the app when an inventory (takeNoAction != YES) or barcode command is executed, or when
// pullTrigger() is called, which acts like the reader's trigger.
package com.uk.tsl.rfid.asciiprotocol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.uk.tsl.rfid.asciiprotocol.commands.AsciiCommandBase;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AsciiCommander {
    public enum ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    private static final List<TransponderData> PENDING_TRANSPONDERS = new ArrayList<>();
    private static final List<String> PENDING_BARCODES = new ArrayList<>();

    private final Context context;
    private final List<IAsciiCommandResponder> responders = new CopyOnWriteArrayList<>();
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private BluetoothDevice device;
    private boolean synchronousResponder;

    public AsciiCommander(Context context) {
        this.context = context;
    }

    /** Queues a tag read for the next inventory or trigger pull. */
    public static void simulateTransponder(TransponderData transponder) {
        synchronized (PENDING_TRANSPONDERS) {
            PENDING_TRANSPONDERS.add(transponder);
        }
    }

    /** Queues a barcode read for the next barcode command or trigger pull. */
    public static void simulateBarcode(String barcode) {
        synchronized (PENDING_BARCODES) {
            PENDING_BARCODES.add(barcode);
        }
    }

    /** The reader's trigger: delivers the queued reads to the responders capturing non-library replies. */
    public void pullTrigger() {
        if (isConnected()) {
            deliverTransponders(null);
            deliverBarcodes(null);
        }
    }

    public void connect(BluetoothDevice device) {
        if (device != null) {
            this.device = device;
        }
        connectionState = ConnectionState.CONNECTED;
    }

    public void disconnect() {
        connectionState = ConnectionState.DISCONNECTED;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void addResponder(IAsciiCommandResponder responder) {
        responders.add(responder);
    }

    public void removeResponder(IAsciiCommandResponder responder) {
        responders.remove(responder);
    }

    /** Lets executeCommand answer synchronously; the stand-in always does. */
    public void addSynchronousResponder() {
        synchronousResponder = true;
    }

    public void executeCommand(AsciiCommandBase command) {
        if (!isConnected()) {
            return;
        }
        if (command instanceof InventoryCommand && ((InventoryCommand) command).getTakeNoAction() != TriState.YES) {
            deliverTransponders((InventoryCommand) command);
        } else if (command instanceof BarcodeCommand) {
            deliverBarcodes((BarcodeCommand) command);
        }
    }

    private static <T> List<T> drain(List<T> queue) {
        synchronized (queue) {
            List<T> items = new ArrayList<>(queue);
            queue.clear();
            return items;
        }
    }

    private List<IAsciiCommandResponder> receivers(AsciiCommandBase executed) {
        List<IAsciiCommandResponder> list = new ArrayList<>();
        if (executed != null) {
            list.add(executed);
        }
        for (IAsciiCommandResponder r : responders) {
            if (r != executed && (!(r instanceof AsciiCommandBase) || ((AsciiCommandBase) r).getCaptureNonLibraryResponses())) {
                list.add(r);
            }
        }
        return list;
    }

    private void deliverTransponders(InventoryCommand executed) {
        List<TransponderData> reads = drain(PENDING_TRANSPONDERS);
        List<IAsciiCommandResponder> targets = receivers(executed);
        for (int i = 0; i < reads.size(); i++) {
            boolean more = i < reads.size() - 1;
            for (IAsciiCommandResponder r : targets) {
                r.processReceivedLine("EP: " + reads.get(i).getEpc(), more);
                if (r instanceof InventoryCommand && ((InventoryCommand) r).getTransponderReceivedDelegate() != null) {
                    ((InventoryCommand) r).getTransponderReceivedDelegate().transponderReceived(reads.get(i), more);
                }
            }
        }
    }

    private void deliverBarcodes(BarcodeCommand executed) {
        List<IAsciiCommandResponder> targets = receivers(executed);
        for (String barcode : drain(PENDING_BARCODES)) {
            for (IAsciiCommandResponder r : targets) {
                r.processReceivedLine("BC: " + barcode, false);
                if (r instanceof BarcodeCommand && ((BarcodeCommand) r).getBarcodeReceivedDelegate() != null) {
                    ((BarcodeCommand) r).getBarcodeReceivedDelegate().barcodeReceived(barcode);
                }
            }
        }
    }
}
