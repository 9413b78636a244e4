// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): buzzer pitch.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum BuzzerTone { NOT_SPECIFIED, LOW, MEDIUM, HIGH }
