// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): something registered on the
// AsciiCommander that receives the reader's reply lines.
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface IAsciiCommandResponder {
    /** Called for every reply line the reader sends; returns true when the line was consumed. */
    default boolean processReceivedLine(String line, boolean moreLinesAvailable) {
        return false;
    }
}
