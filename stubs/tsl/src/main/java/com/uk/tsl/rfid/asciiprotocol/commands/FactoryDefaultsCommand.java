// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): resets the reader's settings.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class FactoryDefaultsCommand extends AsciiCommandBase {
}
