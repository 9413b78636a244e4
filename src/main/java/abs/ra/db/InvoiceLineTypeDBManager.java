/*
 * Reads one flag from the InvoiceLineTypeDTO table through a raw SQL query. The query is scoped to
 * the invoice line type passed in and to the mobile device the app currently uses.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceLineTypeDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

/**
 * Database manager for InvoiceLineTypeDTO entity
 */
public class InvoiceLineTypeDBManager extends RaBaseDaoImpl<InvoiceLineTypeDTO, Long> {

    public InvoiceLineTypeDBManager(Class<InvoiceLineTypeDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public InvoiceLineTypeDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, InvoiceLineTypeDTO.class);
    }

    /**
     * Returns true only when the first row's first column parses to 1, for example "1" for line
     * type 5 on the current device. No row, any other value, or any exception during the query or
     * parse gives false, so failures look like "not subject to minimum".
     */
    public boolean isSubjectToMinForInvoiceLineType(int invoiceLineType) {
        try {
            StringBuilder getQueryForSubjectToMin = new StringBuilder();
            getQueryForSubjectToMin.append("select ILT.SUBJECTTOMIN from InvoiceLineTypeDTO ILT\n");
            getQueryForSubjectToMin.append("where ILT.LINETYPE = ?\n");
            getQueryForSubjectToMin.append("   and ILT.MOBILEDEVICEDATA_ID = ?\n");

            GenericRawResults<String[]> result = queryRaw(getQueryForSubjectToMin.toString(),
                                                          String.valueOf(invoiceLineType),
                                                          String.valueOf(RouteAssistantApp.getCurrentMobileDeviceID()));

            List<String[]> nativeResults = result.getResults();
            if (nativeResults.isEmpty()) {
                return false;
            }
            if (Integer.parseInt(nativeResults.get(0)[0]) == 1) {
                return true;
            }
            return false;
        } catch (Exception e) {
            RaLog.e(InvoiceLineTypeDBManager.class.getName(), e);
        }
        return false;
    }
}
