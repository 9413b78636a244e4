// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): base of the commands sent to the reader;
// a command also receives the reader's replies to itself.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

public abstract class AsciiCommandBase implements IAsciiCommandResponder {
    private boolean captureNonLibraryResponses;

    /** When true, the command also receives replies to reads the reader starts itself (trigger). */
    public void setCaptureNonLibraryResponses(boolean capture) {
        captureNonLibraryResponses = capture;
    }

    public boolean getCaptureNonLibraryResponses() {
        return captureNonLibraryResponses;
    }
}
