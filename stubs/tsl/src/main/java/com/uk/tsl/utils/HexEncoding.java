// Stand-in for the TSL RFID reader SDK (the reader is a device; not served on any registry): hex text of byte arrays.
package com.uk.tsl.utils;

public final class HexEncoding {
    private HexEncoding() {
    }

    public static String bytesToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
