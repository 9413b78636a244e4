package abs.ra.dao;

/**
 * A Bluetooth reader offered in the Settings spinner; the first entry ("none") has no address.
 */
public class BlueToothDevice {

    private final String name;
    private final String address;

    public BlueToothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return name;
    }
}
