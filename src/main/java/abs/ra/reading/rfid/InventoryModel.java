/*
 * Drives an RFID reader through the commander supplied by ModelBase. A configured inventory
 * command is either sent as settings only or run as a scan. Two responders, attached only while
 * enabled, turn every tag and barcode report into a text notification. The notifications for one
 * inventory cycle end with an empty message.
 */
package abs.ra.reading.rfid;

import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.utils.HexEncoding;

import java.util.Locale;

public class InventoryModel extends ModelBase {
  private boolean mEnabled;
  /**
   * Outgoing command that asks for RSSI, checksum and PC with each tag. updateConfiguration and
   * scan both reuse this one object.
   */
  private InventoryCommand mInventoryCommand;
  
  /**
   * Listens rather than sends. It captures responses not issued through the library, such as reads
   * the reader starts on its own.
   */
  private InventoryCommand mInventoryResponder;
  private BarcodeCommand mBarcodeResponder;

  public InventoryModel() {
    mInventoryCommand = new InventoryCommand();
    mInventoryCommand.setIncludeTransponderRssi(TriState.YES);
    mInventoryCommand.setIncludeChecksum(TriState.YES);
    mInventoryCommand.setIncludePC(TriState.YES);

    mInventoryResponder = new InventoryCommand();
    mInventoryResponder.setCaptureNonLibraryResponses(true);
    mInventoryResponder.setTransponderReceivedDelegate((data, more) -> {

      // Stays empty when the tag reports no TID, so the message ends with a bare "TID: ".
      String tidText = "";
      if (data.getTidData() != null) {
        tidText = HexEncoding.bytesToString(data.getTidData());
      }

      // %04X pads to four upper-case hex digits, so a PC of 0x3000 prints as 3000 and a CRC of
      // 0xAB prints as 00AB.
      String line = String.format(Locale.US, "%nRSSI: %d  PC: %04X  CRC: %04X",
              data.getRssi(), data.getPc(), data.getCrc());

      sendMessageNotification("EPC: " + data.getEpc() + line + "\nTID: " + tidText);

      if (!more) {
        sendMessageNotification("");  // mark the end of the cycle
      }
    });
    
    mBarcodeResponder = new BarcodeCommand();
    mBarcodeResponder.setCaptureNonLibraryResponses(true);
    mBarcodeResponder.setUseEscapeCharacter(TriState.YES);
    mBarcodeResponder.setBarcodeReceivedDelegate(barcode -> sendMessageNotification("BC: " + barcode));
  }

  public boolean enabled() {
    return mEnabled;
  }

  /**
   * Responders are added or removed only when the state changes, so repeated calls with the same
   * value do not register them twice.
   */
  public void setEnabled(boolean enabled) {
    boolean oldEnabled = mEnabled;
    mEnabled = enabled;
    if(oldEnabled != enabled) {
      if(enabled) {
        getCommander().addResponder(mInventoryResponder);
        getCommander( ).addResponder(mBarcodeResponder);
      } else {
        getCommander().removeResponder(mInventoryResponder);
        getCommander().removeResponder(mBarcodeResponder);
      }
    }
  }

  public InventoryCommand getCommand() {
    return mInventoryCommand;
  }

  /**
   * Sends a factory-defaults command only while connected; otherwise it does nothing.
   */
  public void resetDevice() {
    if (getCommander().isConnected()) {
      getCommander().executeCommand(new FactoryDefaultsCommand());
    }
  }

  public void updateConfiguration() {
    if (getCommander().isConnected()) {
      // TakeNoAction YES makes the reader store the settings without running an inventory.
      mInventoryCommand.setTakeNoAction(TriState.YES);
      getCommander().executeCommand(mInventoryCommand);
    }
  }
  
  public void scan() {
    if (getCommander().isConnected()) {
      // The flag is reset to NO each time because the shared command may still hold YES from
      // updateConfiguration.
      mInventoryCommand.setTakeNoAction(TriState.NO);
      getCommander().executeCommand(mInventoryCommand);
    }
  }
}
