package abs.ra.comparators;

import abs.ra.dao.InvoiceLineDTO;
import abs.ra.util.Utils;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts invoice lines by wearer number, lines with one first. Lines with equal wearer numbers are sorted by line number.
 */
public class InvoiceLineComparatorByWearerNumberAndLineNumber implements Comparator<InvoiceLineDTO>, Serializable{
    @Override
    public int compare(InvoiceLineDTO lhs, InvoiceLineDTO rhs) {
        int result = compareNumbers(lhs.getWearerNumber(), rhs.getWearerNumber());
        if (result == 0) {
            result = Utils.compareIntegers(lhs.getLineNumber(), rhs.getLineNumber());
        }
        return result;
    }
    private int compareNumbers(long wearerNumber1, long wearerNumber2) {
        if (wearerNumber1 == 0 && wearerNumber2 != 0) {
            return 1;
        } else if (wearerNumber1 != 0 && wearerNumber2 == 0) {
            return -1;
        } else {
            return Utils.compareLongs(wearerNumber1, wearerNumber2);
        }
    }
}
