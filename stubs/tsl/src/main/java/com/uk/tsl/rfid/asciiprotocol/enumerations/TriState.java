// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): a yes/no/unset command flag.
package com.uk.tsl.rfid.asciiprotocol.enumerations;

public enum TriState { NOT_SPECIFIED, YES, NO }
