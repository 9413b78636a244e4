/*
 * Checked exception with a fixed message for a failed device connection.
 */
package abs.ra.reading.exceptions;

@SuppressWarnings("serial")
public class DeviceNotConnectedException extends Exception {
  public DeviceNotConnectedException() {
    super("Was not able to connect to the device!");
  }
}
