/*
 * Raw SQL and query-builder access to LockerDTO rows, with WEARERDTO and STOPDTO joined in by
 * subqueries. A locker is free when it is active (ACTIVEYN = 1) and no wearer row of the same
 * customer points at its ID. The lookup methods share that rule, at different grain: banks,
 * lockers, a yes/no check. Marking lockers inactive for routes and then deleting inactive rows is
 * a two-step cleanup. The list lookups return null rather than an empty list when nothing matches
 * or the query fails.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.LockerDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LockerDBManager extends RaBaseDaoImpl<LockerDTO, Long> {

    public LockerDBManager(Class<LockerDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public LockerDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, LockerDTO.class);
    }
    
    /**
     * Sets ACTIVEYN to 0 for every locker whose customer has a stop on any of the given routes.
     * The first bind value is the new flag and the rest fill the generated IN placeholders, so the
     * argument array must follow that order. Errors are logged and swallowed, so callers can't
     * tell whether rows changed.
     */
    public void inactivateAllRecords(List<Long> routeIds) {
        StringBuilder sb = new StringBuilder();
        sb.append("update LockerDTO ");
        sb.append("  set ACTIVEYN = ?\n");
        sb.append(" where CUSTOMERID in\n");
        sb.append("       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeIds) + "))\n");
        String query = sb.toString();
        try {
            updateRaw(query, Utils.getArgumentsWithList(routeIds, String.valueOf(0)));
        } catch (Exception e) {
            RaLog.e(LockerDBManager.class.getName(), e);
        }
    }  
   
    /**
     * Deletes every locker whose ACTIVEYN is 0, including those just marked by
     * inactivateAllRecords. Running this before that method leaves the route's lockers in place.
     */
    public void cleanRelatedLockersForRouteDeleted() {
        StringBuilder query = new StringBuilder();
        query.append("delete from LockerDTO ");
        query.append("where ActiveYN = ?");
        try {
            updateRaw(query.toString(), String.valueOf(0));
        } catch (Exception e) {
            RaLog.e(LockerDBManager.class.getName(), e);
        }
    }
    
    /**
     * Lists each bank that holds at least one free locker for the customer, sorted by bank with
     * duplicates removed. Each result is a bare LockerDTO carrying only the bank. A null or empty
     * bank becomes "". The list is created lazily on the first row, so the method returns null
     * when there are no rows or the query throws.
     */
    public ArrayList<LockerDTO> getAllBanksWithFreeLockers(long customerID) {
        ArrayList<LockerDTO> list = null;
        try {
            StringBuilder query = new StringBuilder();
            query.append(" select distinct l.bank ");
            query.append(" from lockerDTO l ");
            query.append(" where l.customerID = ? ");
            query.append(" \tand l.activeYN = 1 ");
            query.append(" \tand l.id not in ");
            query.append(" (select lockerID ");
            query.append(" from wearerDTO w ");
            query.append(" where w.customerID = l.customerID) ");
            query.append(" order by l.bank ");
            
            GenericRawResults<String[]> result = 
                    queryRaw(query.toString(), customerID + "");
        
            for (String[] row : result.getResults()) {
                if (list == null) {
                    list = new ArrayList<LockerDTO>();
                }
                
                LockerDTO bankLocker = new LockerDTO();
                // A null bank column and an empty one both map to "", so callers see one blank
                // bank instead of two.
                if (row[0] == null || "".equals(row[0])) {
                    bankLocker.setBank("");
                } else {
                    bankLocker.setBank(row[0]);
                }

                list.add(bankLocker);
            }
        } catch (Exception e) {
            RaLog.e(LockerDBManager.class.getName(), e);
        }
        return list;
    }
    
    /**
     * Returns free lockers of one bank with only ID and locker code set, ordered by locker code.
     * bank must be non-null: isEmpty runs outside the try, so null throws to the caller. With bank
     * "" the condition widens to also match lockers whose BANK is null. No rows or an error give
     * null.
     */
    public List<LockerDTO> getAllLockersForCustomerAndBank(long customerID, String bank) {
        StringBuilder query = new StringBuilder();
        query.append(" select L.ID, L.LOCKER\n");
        query.append("  from LOCKERDTO L\n");
        query.append(" where L.CUSTOMERID = ?\n");
        query.append("   and L.ACTIVEYN = 1\n");
        query.append("   and (L.BANK = ?")
             .append(bank.isEmpty() ? "or L.BANK is null" : "")
             .append(")\n");
        query.append("   and L.ID not in (select LOCKERID from WEARERDTO W where W.CUSTOMERID = L.CUSTOMERID)\n");
        query.append(" order by L.LOCKER");
        ArrayList<LockerDTO> list = null;
        try {
            GenericRawResults<String[]> result = 
                   queryRaw(query.toString(), String.valueOf(customerID), bank);
            for (String[] row : result.getResults()) {
                if (list == null) {
                    list = new ArrayList<LockerDTO>();
                }
                // Columns are read by position, so row[0] and row[1] depend on the select list
                // order ID, LOCKER.
                LockerDTO locker = new LockerDTO(Long.parseLong(row[0]));
                locker.setLocker(row[1]);
                list.add(locker);
            }
        } catch (Exception e) {
            RaLog.e(LockerDBManager.class.getName(), e);
        }
        
        return list;
    }
    
    /**
     * Finds the first locker of the customer matching both codes, or null. A null code returns
     * null at once, and an error is logged and also returns null. A code that is blank after
     * trimming also matches a null column. For example, bankCode "  " matches bank = "  " or bank
     * is null.
     */
    public LockerDTO getLockerByBankAndLockerCodes(String bankCode, String lockerCode, long customerId) {
        if (bankCode == null || lockerCode == null) {
            return null;
        }
        LockerDTO lockerDTO = null;
        try {
            QueryBuilder<LockerDTO, ?> queryBuilder = queryBuilder();
            
            Where<LockerDTO, ?> where = queryBuilder.where();
            where.eq("customerID", customerId);
            where.eq("bank", bankCode);
            
            // or() joins the bank equality just added with the isNull that follows into a single
            // clause, so and(3) still counts three clauses.
            if (bankCode.trim().isEmpty()) {
                where.or().isNull("bank");
            }
            
            where.eq("locker", lockerCode);
            
            if (lockerCode.trim().isEmpty()) {
                where.or().isNull("locker");
            }
            
            // customer, bank and locker conditions must all match
            where.and(3);
            
            lockerDTO = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(LockerDBManager.class.getName(), e);
        }
        return lockerDTO;
    }
    
    /**
     * Counts the customer's free lockers and returns true when the count is above zero. An error
     * gives false.
     */
    public boolean hasCustomerAnyFreeLockers(long customerID) {
        try {
            StringBuilder query = new StringBuilder();
            
            query.append("select count(1)\n");
            query.append("  from LOCKERDTO L\n");
            query.append(" where L.CUSTOMERID = ?\n");
            query.append("   and L.ACTIVEYN = 1\n");
            query.append("   and L.ID not in\n");
            query.append("       (select W.LOCKERID from WEARERDTO W where W.CUSTOMERID = L.CUSTOMERID)");
            
            GenericRawResults<String[]> rawResult = queryRaw(query.toString(), String.valueOf(customerID));
            
            for (String[] strings : rawResult.getResults()) {
                if (Integer.parseInt(strings[0]) > 0) {
                    return true;
                }
            }
            
        } catch (Exception e) {
            RaLog.e(LockerDBManager.class.getName(), e);
        }
        return false;
    }
}
