// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): makes the reader vibrate/beep.
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BuzzerTone;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * This stub only stores the settings, and its AsciiCommander.executeCommand ignores an
 * AlertCommand, so nothing vibrates or beeps as a real reader would.
 */
public class AlertCommand extends AsciiCommandBase {
    private AlertDuration duration = AlertDuration.NOT_SPECIFIED;
    private TriState enableVibrator = TriState.NOT_SPECIFIED;
    private TriState enableBuzzer = TriState.NOT_SPECIFIED;
    private BuzzerTone tone = BuzzerTone.NOT_SPECIFIED;

    public AlertDuration getDuration() {
        return duration;
    }

    public void setDuration(AlertDuration duration) {
        this.duration = duration;
    }

    public TriState getEnableVibrator() {
        return enableVibrator;
    }

    public void setEnableVibrator(TriState enableVibrator) {
        this.enableVibrator = enableVibrator;
    }

    public TriState getEnableBuzzer() {
        return enableBuzzer;
    }

    public void setEnableBuzzer(TriState enableBuzzer) {
        this.enableBuzzer = enableBuzzer;
    }

    public BuzzerTone getTone() {
        return tone;
    }

    public void setTone(BuzzerTone tone) {
        this.tone = tone;
    }
}
