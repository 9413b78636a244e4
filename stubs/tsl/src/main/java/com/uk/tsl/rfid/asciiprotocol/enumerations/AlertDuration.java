// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): alert length.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum AlertDuration { NOT_SPECIFIED, SHORT, MEDIUM, LONG }
