package abs.ra.reading.rfid;

import android.os.Handler;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;

/**
 * Base of the reader models: holds the TSL commander and the Handler the reads are posted to
 * (what = MESSAGE_NOTIFICATION, obj = the text line).
 */
public class ModelBase {

    public static final int STATE_CHANGED_NOTIFICATION = 1;
    public static final int MESSAGE_NOTIFICATION = 2;

    private AsciiCommander commander;
    private Handler handler;
    private boolean enabled;

    public AsciiCommander getCommander() {
        return commander;
    }

    public void setCommander(AsciiCommander commander) {
        this.commander = commander;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void sendMessageNotification(String message) {
        Handler target = handler;
        if (target != null) {
            target.obtainMessage(MESSAGE_NOTIFICATION, message).sendToTarget();
        }
    }
}
