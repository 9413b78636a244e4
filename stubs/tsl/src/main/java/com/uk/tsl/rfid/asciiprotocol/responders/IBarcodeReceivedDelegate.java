// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): callback for each barcode read.
package com.uk.tsl.rfid.asciiprotocol.responders;

public interface IBarcodeReceivedDelegate {
    void barcodeReceived(String barcode);
}
