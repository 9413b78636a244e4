/*
 * Holds the delivery frequency codes known to the device, one table row per code, with the code
 * itself as the primary key. Codes arrive from a SOAP list or a REST integer list, and each one is
 * written separately with createOrUpdate. getDescription turns a code into display text using the
 * app's string resources, and toString delegates to it.
 */
package abs.ra.dao;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.db.DeliveryFrequencyDBManager;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(daoClass = DeliveryFrequencyDBManager.class, tableName = "DeliveryFrequencyDTO")
public class DeliveryFrequencyDTO implements Serializable {

    /**
     * Special codes: 0 gives an empty description, -1 uses txtOnce, and 1 uses txtWeekly. Any
     * other value falls to the default branch of getDescription.
     */
    public static final int DELIVERY_FREQUENY_NONE = 0;
    public static final int DELIVERY_FREQUENY_ONCE = -1;
    public static final int DELIVERY_FREQUENY_WEEKLY = 1;

    public static final int DELIVERY_FREQUENCY_LIMIT = 8;

    /**
     * Because the code is the primary key, saving a code that already exists updates that row
     * instead of adding a second one.
     */
    @DatabaseField(dataType = DataType.INTEGER, canBeNull = false, id = true)
    private int delf;

    public DeliveryFrequencyDTO() {
    }

    public DeliveryFrequencyDTO(int delf) {
        this.delf = delf;
    }

    public int getDelf() {
        return delf;
    }

    public void setDelf(int delf) {
        this.delf = delf;
    }

    /**
     * Parse soap response and save each delivery frequency
     */
    public static void getDTOFromSoap(SoapObject mobileDeviceRestData) throws Exception {
        SoapObject delFreqList = (SoapObject) mobileDeviceRestData.getProperty("delFreqList");
        for (int i = 0; i < delFreqList.getPropertyCount(); i++) {
            DeliveryFrequencyDTO frequencyDTO = new DeliveryFrequencyDTO();
            // Each child is read as a string and parsed with Integer.parseInt. A non-numeric value
            // throws NumberFormatException out through the method's throws clause.
            frequencyDTO.setDelf(Integer.parseInt(delFreqList.getPropertyAsString(i)));

            // Rows are saved one by one with no batch, so codes saved before a failing entry stay
            // in the table.
            DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().createOrUpdate(frequencyDTO);
        }
    }

    /**
     * Save delivery frequency list
     */
    public static void saveDeliveryFrequencyList(MobileDeviceRestDataDTO mobileDeviceRestDataDTO) {
        List<Integer> deliveryFrequencyTemp = mobileDeviceRestDataDTO.getDeliveryFrequencyList();
        if (!Utils.isEmptyList(deliveryFrequencyTemp)) {
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": Start saving delivery frequency list");
            for (Integer val : deliveryFrequencyTemp) {
                DeliveryFrequencyDTO delf = new DeliveryFrequencyDTO();
                // Auto-unboxes the Integer, so a null element in the REST list would throw
                // NullPointerException.
                delf.setDelf(val);
                DatabaseHelper.getInstance().getDeliveryFrequencyDBManager().createOrUpdate(delf);
            }
            RaLog.d(MobileDeviceDataDTO.TAG, ABSDateUtils.getLocalDateTime() + ": End saving delivery frequency list");
        }
    }

    @Override
    public String toString() {
        return getDescription(delf);
    }

    /**
     * Worked examples: -1 gives txtOnce, 1 gives txtWeekly, 0 gives "", and 3 gives "3 " followed
     * by txtWeekly. Every non-zero case needs RouteAssistantApp.getContext() to return a context.
     */
    public static String getDescription(int delFrequency) {
        String strResult = "";
        switch (delFrequency) {
            case DELIVERY_FREQUENY_ONCE:
                strResult = RouteAssistantApp.getContext().getResources().getString(R.string.txtOnce);
                break;
            case DELIVERY_FREQUENY_WEEKLY:
                strResult = RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly);
                break;
            case DELIVERY_FREQUENY_NONE:
                strResult = "";
                break;
            default:
                strResult = String.valueOf(delFrequency) + " " + RouteAssistantApp.getContext().getResources().getString(R.string.txtWeekly);
                break;
        }
        return strResult;
    }
}
