/*
 * Reads and deletes MAATDetailDTO rows belonging to one template header, identified by
 * maaTemplateHeader_id. The two single-row lookups narrow a header's details either by internal
 * name or by invoice line type. All errors are logged under TAG and turned into null results or
 * no-ops.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.MAATDetailDTO;
import abs.ra.dao.RaBaseDaoImpl;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class MAATDetailDBManager extends RaBaseDaoImpl<MAATDetailDTO, Long> {
    /**
     * Log tag shared by every catch block in this class.
     */
    public static final String TAG = MAATDetailDBManager.class.getName();

    public MAATDetailDBManager(Class<MAATDetailDTO> dataClass) throws SQLException {
        super(dataClass);

    }

    public MAATDetailDBManager(ConnectionSource connectionSource, Class<MAATDetailDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Overload chosen by the second argument's type: a String filters on internalName. Returns the
     * first match or null.
     */
    public MAATDetailDTO getMaaTemplateDetail(long templateId, String mabType) {
        MAATDetailDTO result = null;
        try {
            QueryBuilder<MAATDetailDTO, ?> queryBuilder = queryBuilder();
            Where<MAATDetailDTO, ?> where = queryBuilder.where();
            where.eq("maaTemplateHeader_id", templateId);
            where.and().eq("internalName", mabType);

            result = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return result;
    }

    /**
     * An int second argument filters on invoicelinetype instead of internalName. Returns the first
     * match or null.
     */
    public MAATDetailDTO getMaaTemplateDetail(long templateId, int invoiceLineType) {
        MAATDetailDTO result = null;
        try {
            QueryBuilder<MAATDetailDTO, ?> queryBuilder = queryBuilder();
            Where<MAATDetailDTO, ?> where = queryBuilder.where();
            where.eq("maaTemplateHeader_id", templateId);
            where.and().eq("invoicelinetype", invoiceLineType);

            result = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return result;
    }

    /**
     * Returns all details of the header. Returns null, not an empty list, when the query throws.
     */
    public List<MAATDetailDTO> getAllMaaTemplateDetailsList(long templateId) {
        List<MAATDetailDTO> result = null;
        try {
            QueryBuilder<MAATDetailDTO, ?> queryBuilder = queryBuilder();
            Where<MAATDetailDTO, ?> where = queryBuilder.where();
            where.eq("maaTemplateHeader_id", templateId);
            result = queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Removes every detail row of the header in one delete.
     */
    public void deleteMAATDetailsForExistingTemplate(long headerId) {
        try {
            DeleteBuilder<MAATDetailDTO, ?> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("maaTemplateHeader_id", headerId);
            deleteBuilder.delete();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
}
