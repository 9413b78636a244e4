// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): logs every reply line.
package com.uk.tsl.rfid.asciiprotocol.responders;

import android.util.Log;

public class LoggerResponder implements IAsciiCommandResponder {
    @Override
    public boolean processReceivedLine(String line, boolean moreLinesAvailable) {
        Log.d("LoggerResponder", line);
        return false;
    }
}
