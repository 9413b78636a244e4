package abs.ra.comparators;

import abs.ra.dao.InvoiceLineDTO;
import abs.ra.util.Utils;

import java.io.Serializable;
import java.util.Comparator;

/*
 * Sorts invoice lines by 'locker number', lines with one first. Lines with equal 'locker numbers' are sorted by line number.
 */
public class InvoiceLineComparatorByLockerNumberAndLineNumber implements Comparator<InvoiceLineDTO>, Serializable {

    @Override
    public int compare(InvoiceLineDTO line1, InvoiceLineDTO line2) {
        int result = compareLockers(line1.getWearerLocker(), line2.getWearerLocker());
        if (result == 0) {
            result = Utils.compareIntegers(line1.getLineNumber(), line2.getLineNumber());
        }
        return result;
    }

    /*
     * Compares 'locker numbers' of the two invoice lines.
     * A line without 'locker number' is sorted after a line with 'locker number'.
     */
    public int compareLockers(String lockerNumber1, String lockerNumber2) {
        int result;
        if ((lockerNumber1 == null || lockerNumber1.isEmpty()) && lockerNumber2 != null && ! lockerNumber2.isEmpty()) {
            result = 1;
        } else if ((lockerNumber1 != null && ! lockerNumber1.isEmpty()) && (lockerNumber2 == null || lockerNumber2.isEmpty())) {
            result = -1;
        } else {
            result = Utils.compareStrings(lockerNumber1, lockerNumber2);
        }
        return result;
    }

}
