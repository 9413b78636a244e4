// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): one tag read by the reader.
package com.uk.tsl.rfid.asciiprotocol.responders;

public class TransponderData {
    private final String epc;
    private final Integer rssi;
    private final Integer pc;
    private final Integer crc;
    private final byte[] tidData;

    public TransponderData(String epc, Integer rssi, Integer pc, Integer crc, byte[] tidData) {
        this.epc = epc;
        this.rssi = rssi;
        this.pc = pc;
        this.crc = crc;
        this.tidData = tidData;
    }

    public String getEpc() {
        return epc;
    }

    public Integer getRssi() {
        return rssi;
    }

    public Integer getPc() {
        return pc;
    }

    public Integer getCrc() {
        return crc;
    }

    public byte[] getTidData() {
        return tidData;
    }
}
