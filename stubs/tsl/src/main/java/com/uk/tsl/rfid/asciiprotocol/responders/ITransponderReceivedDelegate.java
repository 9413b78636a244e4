// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): callback for each tag read.
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface ITransponderReceivedDelegate {
    void transponderReceived(TransponderData transponder, boolean moreAvailable);
}
