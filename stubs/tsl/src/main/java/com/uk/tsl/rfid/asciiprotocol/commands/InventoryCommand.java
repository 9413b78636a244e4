// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): tag inventory; its delegate gets each tag.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;

public class InventoryCommand extends AsciiCommandBase {
    private TriState includeTransponderRssi = TriState.NOT_SPECIFIED;
    private TriState includeChecksum = TriState.NOT_SPECIFIED;
    private TriState includePC = TriState.NOT_SPECIFIED;
    /** YES only stores the settings on the reader; otherwise the command runs an inventory. */
    private TriState takeNoAction = TriState.NOT_SPECIFIED;
    private int outputPower;
    private ITransponderReceivedDelegate transponderReceivedDelegate;

    public TriState getIncludeTransponderRssi() {
        return includeTransponderRssi;
    }

    public void setIncludeTransponderRssi(TriState value) {
        includeTransponderRssi = value;
    }

    public TriState getIncludeChecksum() {
        return includeChecksum;
    }

    public void setIncludeChecksum(TriState value) {
        includeChecksum = value;
    }

    public TriState getIncludePC() {
        return includePC;
    }

    public void setIncludePC(TriState value) {
        includePC = value;
    }

    public TriState getTakeNoAction() {
        return takeNoAction;
    }

    public void setTakeNoAction(TriState value) {
        takeNoAction = value;
    }

    public int getOutputPower() {
        return outputPower;
    }

    public void setOutputPower(int outputPower) {
        this.outputPower = outputPower;
    }

    public ITransponderReceivedDelegate getTransponderReceivedDelegate() {
        return transponderReceivedDelegate;
    }

    public void setTransponderReceivedDelegate(ITransponderReceivedDelegate delegate) {
        transponderReceivedDelegate = delegate;
    }
}
