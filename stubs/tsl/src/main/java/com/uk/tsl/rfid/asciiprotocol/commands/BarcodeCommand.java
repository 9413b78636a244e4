// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): barcode scan; its delegate gets each barcode.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

public class BarcodeCommand extends AsciiCommandBase {
    private TriState useEscapeCharacter = TriState.NOT_SPECIFIED;
    private IBarcodeReceivedDelegate barcodeReceivedDelegate;

    public TriState getUseEscapeCharacter() {
        return useEscapeCharacter;
    }

    public void setUseEscapeCharacter(TriState useEscapeCharacter) {
        this.useEscapeCharacter = useEscapeCharacter;
    }

    public IBarcodeReceivedDelegate getBarcodeReceivedDelegate() {
        return barcodeReceivedDelegate;
    }

    public void setBarcodeReceivedDelegate(IBarcodeReceivedDelegate delegate) {
        this.barcodeReceivedDelegate = delegate;
    }
}
