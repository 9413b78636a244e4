/*
 * Reads and maintains wearer inventory rows, meaning the garments assigned to each wearer by
 * product, size and finishing method, through OrmLite query builders and raw SQL on the same DAO.
 * Lookups join inventory rows to wearers, products, sizes, customer products, transactions,
 * invoice lines and delivery pickups. Scan lists come back as flat lists in which an entry with
 * wearerInventoryID -1 is a header that opens the group of entries after it. A post-processing
 * pass copies invoice line data onto inventory rows and then snapshots lossStatus into
 * originalLossStatus, which updateWearerInventoryToHisOriginalValues later restores. Every method
 * logs failures through RaLog and returns a default instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.EmblemTemplateDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.GarmentDeliveryProduct;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each inventory row has two identifiers: the primary key id, used by queryForId and by the raw
 * queries that match WI.ID, and the separate wearerInventoryID column, which transactions, garment
 * ids and invoice lines refer to. Check which one a method expects before passing a value, because
 * the two are not interchangeable.
 */
public class WearerInventoryDBManager extends RaBaseDaoImpl<WearerInventoryDTO, Long> {
    private static final String TAG = WearerInventoryDBManager.class.getName();

    public WearerInventoryDBManager(Class<WearerInventoryDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public WearerInventoryDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, WearerInventoryDTO.class);
    }

    /**
     * Runs in two steps: a raw query collects the primary ids of the wearer's rows with activeYN
     * 1, sorted by product description and then size description, and each id is then loaded as a
     * full entity with queryForId. Because entities are added in the order of the raw results, the
     * returned list keeps that sort. If an exception occurs partway through the loop, the rows
     * loaded so far are returned.
     */
    public List<WearerInventoryDTO> getAllWearerInventoriesForWearer(long wearerID) {
        List<WearerInventoryDTO> wearerInv = new ArrayList<WearerInventoryDTO>();
        GenericRawResults<String[]> welistdesc = null;
        try {
            String query = "select w.id   from WearerInventoryDTO w\n" +
                           ", \tProductDTO p, \n" +
                           "\tSizeDTO s\n" +
                           "where w.wearerDto_id = ?\n" +
                           "  and p.ID=w.productdtoID\n" +
                           "  and s.ID=w.sizedtoID\n" +
                           "  and w.activeYN = 1\n" +
                           "order by p.productdescription, s.sizedescription ";
            welistdesc = queryRaw(query, new String[]{wearerID + " "});
            List<String[]> results = welistdesc.getResults();
            for (String[] resultArray : results) {
                // The temporary object only carries the parsed id into queryForId.
                WearerInventoryDTO w2 = new WearerInventoryDTO(Long.parseLong(resultArray[0]));
                WearerInventoryDTO w3 = queryForId(w2.getId());
                wearerInv.add(w3);
            }
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return wearerInv;
    }

    /**
     * Matches wearer, product and size without looking at the active flag or the inactive date, so
     * inactive rows also count. A query failure is logged and reported as false.
     */
    public boolean existWearerInventory(long wearerId, long productId, long sizeId) {
        WearerInventoryDTO inventory = null;
        try {
            QueryBuilder<WearerInventoryDTO, Long> invenotryQB = queryBuilder();
            Where<WearerInventoryDTO, Long> where = invenotryQB.where();
            where.eq("wearerDto_id", wearerId);
            where.eq("productdtoID", productId);
            where.eq("sizedtoID", sizeId);
            where.and(3);
            inventory = invenotryQB.queryForFirst();
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return (inventory != null) ? true : false;
    }

    /**
     * The parameter is the primary key (WI.ID). The method returns true when the row exists and
     * any of these holds: the wearer's inactive date is on or before today, the row's own inactive
     * date is on or before today, or the row is linked to a transaction whose type is not 314. The
     * left join keeps rows without a transaction, so the two date tests still apply to them.
     */
    public boolean isWearerInventoryInactiveOrHasATransactionDefined(long wearerInventoryId) {
        String sql =
            "select WI.ID\n" +
            "  from WEARERINVENTORYDTO WI\n" +
            "  join WEARERDTO W\n" +
            "    on WI.WEARERDTO_ID = W.ID\n" +
            "  left join TRANSACTIONDTO T\n" +
            "    on WI.TRANSACTIONDTO_ID = T.ID\n" +
            " where (W.DATEINACTIVE <= ? or WI.DATEINACTIVE <= ? or (WI.TRANSACTIONDTO_ID is not null and T.TYPE != ?))\n" +
            "   and WI.ID = ?";
        // There are four placeholders, in order: today's date twice (for the wearer date test and
        // the inventory date test), the type 314 that is excluded, and the inventory row id.
        String[] arguments =
            {String.valueOf(ABSDateUtils.getLocalDateLong()), String.valueOf(ABSDateUtils.getLocalDateLong()), String.valueOf(314), String.valueOf(wearerInventoryId)};
        try {
            GenericRawResults<String[]> results = queryRaw(sql, arguments);
            List<String[]> list = results.getResults();

            boolean invHasATrans = results != null && !list.isEmpty();

            // If the SQL finds nothing, the answer depends on a type 350 transaction for the
            // wearer held in RouteAssistantApp, not on the wearer who owns this row. A null lookup
            // gives false and any result gives true. A query failure also ends in false.
            if (!invHasATrans) {
                if (DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByTypeForWearer(RouteAssistantApp.getCurrentWearerID(),
                                                                                                         350) == null) {
                    return false;
                } else {
                    return true;
                }
            } else
                return true;
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return false;
    }

    /**
     * The parameter is matched against the primary key, but garment ids are joined through the
     * row's wearerInventoryId column. It returns true when at least one GarmentIDDTO row points at
     * this inventory line, and false when none does or the query fails.
     */
    public boolean hasUniqueGarments(long wearerInventoryID) {
        String UNIQUE_SQL =
            " select GarmentIDDTO.id\n" +
            " from WearerInventoryDTO, GarmentIDDTO\n" +
            " where WearerInventoryDTO.id = ?\n" +
            " and GarmentIDDTO.wearerInventoryID = WearerInventoryDTO.wearerInventoryId";

        boolean uniqueExists = false;
        try {
            uniqueExists = !queryRaw(UNIQUE_SQL, new String[]{"" + wearerInventoryID}).getResults().isEmpty();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return (uniqueExists);
    }

    /**
     * Finds the first row linked to the given transaction. With isSwapReturn true, only rows that
     * have a positive wearerInventoryID (1 or more) qualify. Otherwise only rows with 0 or less
     * qualify, so the two modes never return the same row. The method returns null when nothing
     * matches.
     */
    public WearerInventoryDTO findWearerIventoryWithSameTransID(long transactionId, boolean isSwapReturn) {
        WearerInventoryDTO wearerInv = null;
        try {
            QueryBuilder<WearerInventoryDTO, Long> wearerInvQB = queryBuilder();
            Where<WearerInventoryDTO, Long> where = wearerInvQB.where();
            where.eq("transactionDto_id", transactionId);
            if (isSwapReturn)
                where.ge("wearerInventoryID", 1);
            else
                where.le("wearerInventoryID", 0);
            where.and(2);
            wearerInv = wearerInvQB.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return wearerInv;
    }

    /**
     * Builds lightweight inventory lines for one wearer by joining each row to its customer
     * product definition. newStarterLines switches the PRODUCTCONVERTEDID test between "> 0" and
     * "= 0". For example, true keeps only customer products whose converted id is positive. The
     * objects returned carry only customer, changes per week, max inventory and the product,
     * emblem template and finishing method ids with their codes and descriptions, and are not
     * persisted entities.
     */
    public List<WearerInventoryDTO> getActiveWearerInventoriesForWearer(long wearerId, boolean newStarterLines) {
        List<WearerInventoryDTO> wearerInvLines = new ArrayList<WearerInventoryDTO>();
        try {
            WearerDTO wearer = DatabaseHelper.getInstance().getWearerDBMgr().queryForId(wearerId);
            // The wearer counts as active when their inactive date is today or later. For example,
            // an inactive date stored at the maximum date always passes. Only active wearers get
            // the extra row-level active and date filters below.
            boolean wearerActive = wearer.getDateInactive() >= ABSDateUtils.fromLocalDateToLong(LocalDate.now());
            // The size condition accepts an exact customer-product size match. It also accepts the
            // customer product defined for the size-star id, but only when no customer product
            // exists for this row's exact size, product, finishing method and customer. That way a
            // size-specific definition always wins over the star fallback. The query has no ORDER
            // BY, so the row order is not defined.
            String sql =
                "select WI.CUSTOMERID,\n" +
                "       WI.CHANGESPERWEEK,\n" +
                "       WI.MAXINV,\n" +
                "       WI.PRODUCTDTOID,\n" +
                "       P.PRODUCTCODE,\n" +
                "       P.PRODUCTDESCRIPTION,\n" +
                "       WI.EMBLEMTEMPLATEDTOID,\n" +
                "       ET.TEMPLATECODE,\n" +
                "       ET.TEMPLATEDESCRIPTION,\n" +
                "       WI.FINISHINGMETHODDTOID,\n" +
                "       FM.FINISHINGMETHODCODE,\n" +
                "       FM.FINISHINGMETHODDESCRIPTION\n" +
                "  from WEARERINVENTORYDTO WI,\n" +
                "       WEARERDTO          W,\n" +
                "       PRODUCTDTO         P,\n" +
                "       CUSTOMERPRODUCTDTO CP,\n" +
                "       SIZEDTO            S,\n" +
                "       FINISHINGMETHODDTO FM\n" +
                "       left outer join EMBLEMTEMPLATEDTO ET\n" +
                "           on (WI.EMBLEMTEMPLATEDTOID = ET.ID)\n" +
                " where WI.WEARERDTO_ID = W.ID\n" +
                "   and W.ID = ?\n" +
                "   and WI.PRODUCTDTOID = P.ID\n" +
                "   and WI.PRODUCTDTOID = CP.PRODUCTDTO_ID\n" +
                "   and WI.CUSTOMERID = CP.CUSTOMER_ID\n" +
                "   and WI.FINISHINGMETHODDTOID = CP.FINISHINGMETHODDTO_ID\n" +
                "   and (WI.SIZEDTOID = CP.SIZEDTO_ID or\n" +
                "       (CP.SIZEDTO_ID = ? and not exists\n" +
                "        (select 1\n" +
                "            from CUSTOMERPRODUCTDTO CP1\n" +
                "           where CP1.PRODUCTDTO_ID = WI.PRODUCTDTOID\n" +
                "             and CP1.SIZEDTO_ID = WI.SIZEDTOID\n" +
                "             and CP1.FINISHINGMETHODDTO_ID = WI.FINISHINGMETHODDTOID\n" +
                "             and CP1.CUSTOMER_ID = WI.CUSTOMERID)))   and CP.PRODUCTCONVERTEDID " + (newStarterLines ? ">" : "=") +
                " ?\n";
            // This fragment is inserted before the size and finishing method joins, so its two
            // placeholders come after the first three. The argument arrays below must keep that
            // order: wearer id, size-star id, 0 for the converted id test, then 1 for ACTIVEYN and
            // today's date.
            if (wearerActive) {
                sql +=
                    " and WI.ACTIVEYN = ? " +
                    "and WI.DATEINACTIVE >= ? \n";
            }
            sql +=
                    "   and WI.SIZEDTOID = S.ID\n" +
                    "   and WI.FINISHINGMETHODDTOID = FM.ID";
            GenericRawResults<String[]> results = null;
            // The two argument arrays must match the two SQL shapes exactly. For an inactive
            // wearer there are three placeholders, and for an active one there are five.
            if (wearerActive) {
                results =
                        queryRaw(sql, new String[]{String.valueOf(wearer.getId()), String.valueOf(RouteAssistantApp.getSizeStarID()), String.valueOf(0),
                                                   String.valueOf(1), String.valueOf(ABSDateUtils.fromLocalDateToLong(LocalDate.now()))});
            } else {
                results = queryRaw(sql, new String[]{String.valueOf(wearer.getId()), String.valueOf(RouteAssistantApp.getSizeStarID()), String.valueOf(0)});
            }
            List<String[]> list = results.getResults();
            for (String[] resultArray : list) {
                WearerInventoryDTO wearerInvLine = new WearerInventoryDTO();
                wearerInvLine.setCustomerID(Long.parseLong(resultArray[0]));
                wearerInvLine.setChangesPerWeek(Integer.parseInt(resultArray[1]));
                wearerInvLine.setMaxInv(Integer.parseInt(resultArray[2]));
                wearerInvLine.setProductDTO(new ProductDTO(Long.parseLong(resultArray[3])));
                wearerInvLine.getProductDTO().setProductCode(resultArray[4]);
                wearerInvLine.getProductDTO().setProductDescription(resultArray[5]);
                String emblemTemplateId = resultArray[6];
                // The emblem template comes from a left outer join, so its id column is null for
                // lines without an emblem. The check skips parsing and leaves the emblem template
                // unset in that case.
                if (emblemTemplateId != null) {
                    wearerInvLine.setEmblemTemplateDTO(new EmblemTemplateDTO(Long.parseLong(emblemTemplateId)));
                    wearerInvLine.getEmblemTemplateDTO().setTemplateCode(resultArray[7]);
                    wearerInvLine.getEmblemTemplateDTO().setTemplateDescription(resultArray[8]);
                }
                wearerInvLine.setFinishingMethodDTO(new FinishingMethodDTO(Long.parseLong(resultArray[9])));
                wearerInvLine.getFinishingMethodDTO().setFinishingMethodCode(resultArray[10]);
                wearerInvLine.getFinishingMethodDTO().setFinishingMethodDescription(resultArray[11]);
                wearerInvLines.add(wearerInvLine);
            }
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return wearerInvLines;
    }

    /**
     * Looks up by the wearerInventoryID column, not the primary key, so this is not the same as
     * queryForId. It returns the first match, or null when none exists or the query fails.
     */
    public WearerInventoryDTO getWearerInventoryById(long wearerInventoryId) {
        WearerInventoryDTO inventory = null;
        try {
            QueryBuilder<WearerInventoryDTO, Long> inventoryQB = queryBuilder();
            Where<WearerInventoryDTO, Long> where = inventoryQB.where();
            where.eq("wearerInventoryID", wearerInventoryId);
            inventory = inventoryQB.queryForFirst();
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return inventory;
    }

    /**
     * Copies data from line-type 9 invoice lines onto inventory rows through a fixed sequence of
     * updates. The lines are matched on extWearerInventoryID = wearerInventoryID. The order
     * matters. If one statement throws, the catch skips every statement after it, while earlier
     * updates remain applied.
     */
    public void postProcessUpdateLinkWearerInvAndInvLines() {
        try {
            String sql =
                "UPDATE invoicelinedto SET wearerInventoryID = (SELECT id FROM WearerInventoryDTO wi WHERE wearerInventoryID = invoicelinedto.extWearerInventoryID)\n" +
                "WHERE extWearerInventoryID IS NOT NULL\n" +
                "AND linetype = 9\n" +
                "AND EXISTS (SELECT id FROM WearerInventoryDTO WHERE wearerInventoryID = invoicelinedto.extWearerInventoryID)";
            updateRaw(sql, new String[0]);
            // Sets lossStatus 3 on rows that have an extend=1 line. The next statement then sets 2
            // on rows that have an extend=0 line. A row with both kinds of lines therefore ends at
            // 2, because the later update overwrites the earlier one.
            sql = "UPDATE WearerInventoryDTO SET lossStatus = 3 WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = " +
                  "WearerInventoryDTO.wearerInventoryID AND il.extend = 1 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)";
            updateRaw(sql, new String[0]);
            sql = "UPDATE WearerInventoryDTO SET lossStatus = 2 WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 0 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)";
            updateRaw(sql, new String[0]);
            // Each of the next two updates copies a single invoice line id or price into the row.
            // Both are guarded by the same EXISTS condition, so rows without a line-type 9 line
            // keep their current values.
            sql = "UPDATE WearerInventoryDTO SET lossChargeInvoiceLine_ID = (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n" +
                  " WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)";
            updateRaw(sql, new String[0]);
            sql = "UPDATE WearerInventoryDTO SET replacementPrice = (SELECT il.price FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n" +
                  " WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)";
            updateRaw(sql, new String[0]);
            // Sums prebilledQty only over lines with a non-negative prebilledAmt. For example,
            // lines with qty 2 and amount 10 plus qty 1 and amount -5 give QtyToBeReturned 2. The
            // EXISTS guard does not carry the amount condition, so a row whose lines are all
            // negative gets the empty sum, which SQL returns as NULL.
            sql = "UPDATE WearerInventoryDTO SET QtyToBeReturned = (SELECT sum(il.prebilledQty) FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL and il.prebilledAmt >= 0)\n" +
                  " WHERE EXISTS (SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)";
            updateRaw(sql, new String[0]);
            // nowBilled totals prebilledQty over the extend=1 lines only. Rows without such a line
            // are left unchanged.
            sql = "UPDATE WearerInventoryDTO SET nowBilled = (SELECT sum(il.prebilledQty) FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 1 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)\n" +
                  "WHERE EXISTS(SELECT id FROM InvoiceLineDTO il WHERE il.extWearerInventoryID = WearerInventoryDTO.wearerInventoryID AND il.extend = 1 AND il.lineType = 9 AND il.extWearerInventoryID IS NOT NULL)";
            updateRaw(sql, new String[0]);
            // Runs last and without a WHERE clause, so every row's originalLossStatus captures
            // lossStatus after the updates above. updateWearerInventoryToHisOriginalValues
            // restores lossStatus from this snapshot.
            sql = "UPDATE WearerInventoryDTO\n SET originalLossStatus = lossStatus ";
            updateRaw(sql, new String[0]);
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Returns true when the customer has a row with a non-zero lossStatus that either has a
     * line-type 9 invoice line with a positive adjAmt or a non-negative prebilledAmt, or has no
     * line-type 9 line at all. A row whose only matching lines have a zero or negative adjAmt
     * together with a negative prebilledAmt does not count. Failures give false.
     */
    public boolean existsWearerInventoryWithLossStatus(long customerId) {
        String sql =
            "SELECT 1 " +
            "  FROM WearerInventoryDTO winv " +
            " WHERE winv.customerID = ? AND " +
            "       winv.lossStatus <> 0 AND " +
            "       ( (EXISTS ( " +
            "            SELECT il.prebilledQty " +
            "               FROM InvoiceLineDTO il " +
            "              WHERE il.extWearerInventoryID = winv.wearerInventoryID AND " +
            "                    il.lineType = 9 AND " +
            "                    (il.adjAmt > 0 OR il.prebilledAmt >= 0) " +
            "         ) " +
            "        ) OR  " +
            "        (NOT EXISTS ( " +
            "                  SELECT 1 " +
            "                    FROM InvoiceLineDTO il " +
            "                   WHERE il.extWearerInventoryID = winv.wearerInventoryID AND " +
            "                         il.lineType = 9 " +
            "              ) " +
            "        ) )";
        try {
            GenericRawResults<String[]> results = queryRaw(sql, new String[]{String.valueOf(customerId)});
            return results != null && !results.getResults().isEmpty();
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return false;
    }

    /**
     * Returns the wearer's rows whose lossStatus is neither 0 nor 3. Unlike the list methods
     * above, it returns null rather than an empty list when the query fails, so callers must check
     * for null.
     */
    public List<WearerInventoryDTO> getAllWearerInventoriesWithLossStatus(long wearerID) {
        List<WearerInventoryDTO> wearerInvs = null;
        try {
            QueryBuilder<WearerInventoryDTO, Long> wearerInvQB = queryBuilder();
            wearerInvQB.where().eq("wearerDto_id", wearerID).and().ne("lossStatus", 0).and().ne("lossStatus", 3);
            wearerInvs = wearerInvQB.query();
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return wearerInvs;
    }

    /**
     * Reloads the row from the database first, so any unsaved changes on the passed object are
     * discarded. lossStatus then falls back to the snapshot taken by
     * postProcessUpdateLinkWearerInvAndInvLines. When a transaction of the given type exists for
     * this row, its long9, long10 and long11 values replace qtyToBeReturned, lossStatus and
     * nowBilled, with a null value becoming 0. The snapshot therefore survives only when there is
     * no such transaction.
     */
    public void updateWearerInventoryToHisOriginalValues(WearerInventoryDTO wInventory, int transactionType, boolean updateDateInactive) {
        refresh(wInventory);
        wInventory.setLossStatus(wInventory.getOriginalLossStatus());
        TransactionDTO transaction =
            DatabaseHelper.getInstance().getTransactionDBManager().getTransactionForWearerInventoryByType(wInventory, transactionType);
        if (transaction != null) {
            wInventory.setQtyToBeReturned((transaction.getLong9() != null) ? transaction.getLong9().intValue() : 0);
            wInventory.setLossStatus((transaction.getLong10() != null) ? transaction.getLong10().intValue() : 0);
            wInventory.setNowBilled((transaction.getLong11() != null) ? transaction.getLong11().intValue() : 0);
        }
        // Setting the maximum date makes the row pass the "inactive date on or after today" tests
        // used elsewhere in this class.
        if (updateDateInactive)
            wInventory.setDateInactive(ABSDateUtils.getMaxDateLong());
        update(wInventory);
    }

    /**
     * Sets ACTIVEYN to 0 on every row whose customer is served by a stop on any of the given
     * routes. The ACTIVEYN placeholder comes before the IN list placeholders, so the argument
     * array must put the 0 first and then one value for each route id.
     */
    public void inactivateAllRecords(List<Long> routeIds) {
        try {
            String sql =
                "update WEARERINVENTORYDTO\n" +
                "   set ACTIVEYN = ?\n" +
                " where CUSTOMERID in\n" +
                "       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeIds) + "))\n";
            updateRaw(sql, Utils.getArgumentsWithList(routeIds, String.valueOf(0)));
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
    }

    /**
     * Loads the whole table into a map keyed by wearerInventoryID, not by the primary key. When
     * several rows share the same wearerInventoryID, such as locally created rows with 0, the
     * later row in the query result replaces the earlier one.
     */
    public Map<Long, WearerInventoryDTO> getWearerInventoryHashMap() {
        Map<Long, WearerInventoryDTO> wInvDTOsMap = new HashMap<Long, WearerInventoryDTO>();
        try {
            QueryBuilder<WearerInventoryDTO, Long> wearerInvQB = queryBuilder();
            List<WearerInventoryDTO> wInvDTOs = wearerInvQB.query();
            for (WearerInventoryDTO wInvDTO : wInvDTOs)
                wInvDTOsMap.put(wInvDTO.getWearerInventoryID(), wInvDTO);
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return wInvDTOsMap;
    }

    /**
     * Lists, for the current customer, the garments of that customer's own wearers that have type
     * 803 transactions, counted for each wearer, product and size. The flat result interleaves
     * header entries and detail entries. Each detail's id holds the inventory primary key from
     * column 4, and its count of scans comes from column 10.
     */
    public List<WearerInventoryDTO> getListOfScannedGarmentsForSoil() {
        List<WearerInventoryDTO> garmentDTOs = new ArrayList<WearerInventoryDTO>();
        try {
            String sql =
                "select W.ID,\n"+
                "       W.WEARERNUMBER,\n"+
                "       W.FULLNAME,\n"+
                "       W.CUSTOMERID,\r\n"+
                "       X.WEARERINVENTORYID,\n" +
                "       P.ID,\n" +
                "       P.PRODUCTCODE,\n" +
                "       P.PRODUCTDESCRIPTION,\n" +
                "       S.ID,\n" +
                "       S.SIZEDESCRIPTION,\n" +
                "       X.SCANNEDPRODUCTS\n" +
                "  from (select WI.ID WEARERINVENTORYID,\n" +
                "               WI.WEARERDTO_ID WEARERID,\n" +
                "               WI.PRODUCTDTOID PRODUCTID,\n" +
                "               WI.SIZEDTOID SIZEID,\n" +
                "               count(*) SCANNEDPRODUCTS\n" +
                "          from TRANSACTIONDTO T, WEARERINVENTORYDTO WI\n" +
                "         where WI.WEARERINVENTORYID = T.WEARERINVID\n" +
                "           and T.CUSTOMERID = ?\n" +
                "           and T.CUSTOMERID = WI.CUSTOMERID\n" +
                "           and T.TYPE = ?\n" +
                "         group by WI.WEARERDTO_ID, WI.PRODUCTDTOID, WI.SIZEDTOID) X,\n" +
                "       WEARERDTO W,\n" +
                "       PRODUCTDTO P,\n" +
                "       SIZEDTO S\n" +
                " where W.ID = X.WEARERID\n" +
                "   and P.ID = X.PRODUCTID\n" +
                "   and S.ID = X.SIZEID\n" +
                " order by W.WEARERNUMBER,\n" +
                "          W.FULLNAME,\n" +
                "          P.PRODUCTDESCRIPTION,\n" +
                "          S.SIZEDESCRIPTION\n";
            GenericRawResults<String[]> results =
                queryRaw(sql, new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(803)});
            List<String[]> list = results.getResults();
            // currentWearerId tracks the wearer of the previous row. Because the SQL sorts by
            // wearer number and name, one wearer's rows arrive together. For example, rows for
            // wearers 5, 5 and 7 produce header 5, detail, detail, header 7, detail, which is five
            // entries.
            long currentWearerId = -1;
            for (String[] resultArray : list) {
                WearerInventoryDTO garmentDTO = new WearerInventoryDTO();
                garmentDTO.setWearerDTO(new WearerDTO());
                garmentDTO.getWearerDTO().setId(Long.parseLong(resultArray[0]));
                // a header entry is added before the first garment of each wearer
                if (currentWearerId == -1 || currentWearerId != garmentDTO.getWearerDTO().getId()) {
                    currentWearerId = garmentDTO.getWearerDTO().getId();
                    garmentDTO.getWearerDTO().setWearerNumber(Long.parseLong(resultArray[1]));
                    garmentDTO.getWearerDTO().setFullName(resultArray[2]);
                    garmentDTO.setCustomerID(Long.parseLong(resultArray[3]));
                    // -1 marks this entry as a header that carries the wearer number, name and
                    // customer. The detail object created next keeps only the wearer id.
                    garmentDTO.setWearerInventoryID(-1L);
                    garmentDTOs.add(garmentDTO);
                    garmentDTO = new WearerInventoryDTO();
                    garmentDTO.setWearerDTO(new WearerDTO(currentWearerId));
                }

                garmentDTO.setCustomerID(Long.parseLong(resultArray[3]));
                garmentDTO.setId(Long.parseLong(resultArray[4]));
                garmentDTO.setProductDTO(new ProductDTO());
                garmentDTO.getProductDTO().setId(Long.parseLong(resultArray[5]));
                garmentDTO.getProductDTO().setProductCode(resultArray[6]);
                garmentDTO.getProductDTO().setProductDescription(resultArray[7]);
                garmentDTO.setSizeDTO(new SizeDTO());
                garmentDTO.getSizeDTO().setId(Long.parseLong(resultArray[8]));
                garmentDTO.getSizeDTO().setSizeDescription(resultArray[9]);
                garmentDTO.setNoOfScannedProducts(Integer.parseInt(resultArray[10]));

                garmentDTOs.add(garmentDTO);
            }
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return garmentDTOs;
    }

    /**
     * Returns the wearerInventoryID column, not the primary key, of the first row matching wearer,
     * product and size. The method returns -1 whenever the lookup does not complete.
     */
    public long getWearerInventoryID(long wearerId, long productId, long sizeId) {
        long wearerInventoryId = -1;
        try {
            QueryBuilder<WearerInventoryDTO, Long> inventoryQB = queryBuilder();
            Where<WearerInventoryDTO, Long> where = inventoryQB.where();
            where.eq("wearerDto_id", wearerId);
            where.eq("productdtoID", productId);
            where.eq("sizedtoID", sizeId);
            where.and(3);
            WearerInventoryDTO wearerInventoryDTO = inventoryQB.queryForFirst();
            wearerInventoryId = wearerInventoryDTO.getWearerInventoryID();
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return wearerInventoryId;
    }

    /**
     * Like the soil list above, but it keeps type 803 transactions at the current customer for
     * garments whose inventory row belongs to a different customer. Results are grouped by owning
     * customer instead of by wearer. Header entries carry a CustomerDTO with number and name, and
     * every entry uses a WearerDTO with id -1.
     */
    public List<WearerInventoryDTO> getListOfScannedGarmentsForSoilForOtherCustomers() {
        List<WearerInventoryDTO> garmentDTOs = new ArrayList<WearerInventoryDTO>();
        try {
            String sql = "select C.ID,\n"+
                "       C.CUSTOMERNUMBER,\n"+
                "       C.CUSTOMERNAME,\n"+
                "       P.ID,\n"+
                "       P.PRODUCTCODE,\n"+
                "       P.PRODUCTDESCRIPTION,\n"+
                "       S.ID,\n"+
                "       S.SIZEDESCRIPTION,\n"+
                "       X.SCANNEDPRODUCTS\n"+
                "  from (select WI.CUSTOMERID,\n"+
                "               WI.PRODUCTDTOID PRODUCTID,\n"+
                "               WI.SIZEDTOID SIZEID,\n"+
                "               count(*) SCANNEDPRODUCTS\n"+
                "          from TRANSACTIONDTO T, WEARERINVENTORYDTO WI\n"+
                "         where WI.WEARERINVENTORYID = T.WEARERINVID\n"+
                "           and T.CUSTOMERID = ?\n"+
                "           and WI.CUSTOMERID <> T.CUSTOMERID\n"+
                "           and T.TYPE = ?\n"+
                "         group by WI.CUSTOMERID, WI.PRODUCTDTOID, WI.SIZEDTOID) X,\n"+
                "       PRODUCTDTO P,\n"+
                "       SIZEDTO S,\n"+
                "       CUSTOMERDTO C\n"+
                " where P.ID = X.PRODUCTID\n"+
                "   and S.ID = X.SIZEID\n"+
                "   and C.ID = X.CUSTOMERID\n"+
                " order by C.CUSTOMERNUMBER,\n"+
                "          C.CUSTOMERNAME,\n"+
                "          P.PRODUCTCODE,\n"+
                "          S.SIZEDESCRIPTION\n";
            GenericRawResults<String[]> results =
                queryRaw(sql, new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(803)});
            List<String[]> list = results.getResults();
            long currentCustomerId = -1;
            for (String[] resultArray : list) {
                WearerInventoryDTO garmentDTO = new WearerInventoryDTO();
                garmentDTO.setWearerDTO(new WearerDTO(-1L));
                garmentDTO.setCustomerID(Long.parseLong(resultArray[0]));
                // Rows are sorted by customer number and name, so each owning customer's rows are
                // contiguous and get exactly one header, marked by wearerInventoryID -1.
                if (currentCustomerId == -1 || currentCustomerId != garmentDTO.getCustomerID()) {
                    currentCustomerId = garmentDTO.getCustomerID();
                    garmentDTO.setWearerInventoryID(-1L);
                    garmentDTO.setCustomerDTO(new CustomerDTO(garmentDTO.getCustomerID()));
                    garmentDTO.getCustomerDTO().setCustomerNumber(Long.parseLong(resultArray[1]));
                    garmentDTO.getCustomerDTO().setCustomerName(resultArray[2]);
                    garmentDTOs.add(garmentDTO);
                    garmentDTO = new WearerInventoryDTO();
                    garmentDTO.setCustomerID(currentCustomerId);
                    garmentDTO.setWearerDTO(new WearerDTO(-1L));
                }

                garmentDTO.setProductDTO(new ProductDTO(Long.parseLong(resultArray[3])));
                garmentDTO.getProductDTO().setProductCode(resultArray[4]);
                garmentDTO.getProductDTO().setProductDescription(resultArray[5]);
                garmentDTO.setSizeDTO(new SizeDTO(Long.parseLong(resultArray[6])));
                garmentDTO.getSizeDTO().setSizeDescription(resultArray[7]);
                garmentDTO.setNoOfScannedProducts(Integer.parseInt(resultArray[8]));
                garmentDTOs.add(garmentDTO);
            }
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return garmentDTOs;
    }

    /**
     * Lists type 808 garments scanned at the current stop, counted for each wearer, product and
     * size, and checks them against open type 1 delivery pickups (TODELIVERQTY above 0).
     * Transactions are matched on the current stop id, while delivery pickups are matched on the
     * stop's original id. With forOtherStops, it returns only garments that have an open pickup at
     * a different stop of the same customer and none at this stop. Each of those rows carries that
     * stop's id.
     */
    public List<WearerInventoryDTO> getListOfScannedGarmentsForStop(boolean forOtherStops) {
        List<WearerInventoryDTO> garmentDTOs = new ArrayList<WearerInventoryDTO>();
        try {
            String sql = forOtherStops ? getListOfGarmentForOtherStopsSelect() : getListOfGarmentForCurrentStopSelect();
            GenericRawResults<String[]> results = null;
            // There are eight placeholders, in order: stop id, customer id, 808, pickup type 1,
            // customer id for STOPDTO, original stop id excluded by the join, pickup type 1, and
            // original stop id in the NOT EXISTS.
            if (forOtherStops)
                results = queryRaw(sql, new String[]{String.valueOf(RouteAssistantApp.getCurrentStopID()),
                                                     String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(808),
                                                     String.valueOf(1), String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
                                                     String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()), String.valueOf(1),
                                                     String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID())});
            else
                results = queryRaw(sql, new String[]{String.valueOf(RouteAssistantApp.getCurrentStopID()),
                                                     String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(808),
                                                     String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()), String.valueOf(1),
                                                     String.valueOf(RouteAssistantApp.getCurrentStopID()), String.valueOf(RouteAssistantApp.getCurrentCustomerID()),
                                                     String.valueOf(808), String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID()),
                                                     String.valueOf(1)});
            List<String[]> resultsList = results.getResults();
            long currentWearerId = -1;
            for (String[] resultArray : resultsList) {
                WearerInventoryDTO garmentDTO = new WearerInventoryDTO();
                garmentDTO.setWearerDTO(new WearerDTO(Long.parseLong(resultArray[0])));
                // Headers are built only for the current-stop list. The other-stops list is flat,
                // one entry per garment and stop, with no header entries.
                if (!forOtherStops && currentWearerId != garmentDTO.getWearerDTO().getId()) {
                    currentWearerId = garmentDTO.getWearerDTO().getId();
                    garmentDTO.getWearerDTO().setWearerNumber(Long.parseLong(resultArray[1]));
                    garmentDTO.getWearerDTO().setFullName(resultArray[2]);
                    if (!forOtherStops)
                        garmentDTO.setStopDtoID(RouteAssistantApp.getCurrentStopID());
                    garmentDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
                    // -1 marks the header entry. The detail that follows gets a WearerDTO with id
                    // -1, so the wearer's identity lives only on the header.
                    garmentDTO.setWearerInventoryID(-1L);
                    garmentDTOs.add(garmentDTO);
                    garmentDTO = new WearerInventoryDTO();
                    garmentDTO.setWearerDTO(new WearerDTO(-1L));
                }
                garmentDTO.setCustomerID(RouteAssistantApp.getCurrentCustomerID());
                garmentDTO.setId(Long.parseLong(resultArray[3]));
                garmentDTO.setProductDTO(new ProductDTO(Long.parseLong(resultArray[4])));
                garmentDTO.getProductDTO().setProductCode(resultArray[5]);
                garmentDTO.getProductDTO().setProductDescription(resultArray[6]);
                garmentDTO.setFinishingMethodDTO(new FinishingMethodDTO(Long.parseLong(resultArray[7])));
                garmentDTO.setSizeDTO(new SizeDTO(Long.parseLong(resultArray[8])));
                garmentDTO.getSizeDTO().setSizeDescription(resultArray[9]);
                garmentDTO.setNoOfScannedProducts(Integer.parseInt(resultArray[10]));
                // In the other-stops query, column 11 is the id of the STOPDTO row that holds the
                // open pickup. In the current-stop case every entry gets the current stop id.
                garmentDTO.setStopDtoID(forOtherStops ? Long.parseLong(resultArray[11]) : RouteAssistantApp.getCurrentStopID());
                garmentDTOs.add(garmentDTO);
            }
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return garmentDTOs;
    }

    /**
     * Joins the grouped scans to delivery pickups at other stops of the customer, through
     * STOPDTO.ORIGINAL_ID. The NOT EXISTS removes garments that also have an open pickup at this
     * stop. A garment with open pickups at two other stops produces one row for each stop.
     */
    private String getListOfGarmentForOtherStopsSelect() {
        String sql =
            "select W.ID,\n"+
                "       W.WEARERNUMBER,\n"+
                "       W.FULLNAME,\n"+
                "       X.WEARERINVENTORYID,\n"+
                "       P.ID,\n"+
                "       P.PRODUCTCODE,\n"+
                "       P.PRODUCTDESCRIPTION,\n"+
                "       X.FINISHINGMETHODDTOID,\n"+
                "       S.ID,\n"+
                "       S.SIZEDESCRIPTION,\n"+
                "       X.SCANNEDPRODUCTS,\n"+
                "       ST.ID\n"+
                "  from (select T.WEARERID,\n"+
                "               WI.PRODUCTDTOID,\n"+
                "               WI.SIZEDTOID,\n"+
                "               WI.ID WEARERINVENTORYID,\n"+
                "               WI.FINISHINGMETHODDTOID,\n"+
                "               count(1) as SCANNEDPRODUCTS\n"+
                "          from TRANSACTIONDTO T, WEARERINVENTORYDTO WI\n"+
                "         where WI.WEARERINVENTORYID = T.WEARERINVID\n"+
                "           and T.STOPDTO_ID = ?\n"+
                "           and T.CUSTOMERID = ?\n"+
                "           and T.TYPE = ?\n"+
                "         group by T.WEARERID, WI.PRODUCTDTOID, WI.SIZEDTOID) X\n"+
                "  join WEARERDTO W\n"+
                "    on W.WEARERID = X.WEARERID\n"+
                "  join PRODUCTDTO P\n"+
                "    on P.ID = X.PRODUCTDTOID\n"+
                "  join SIZEDTO S\n"+
                "    on S.ID = X.SIZEDTOID\n"+
                "  join DELIVERYPICKUPDTO DP\n"+
                "    on (DP.PRODUCT_ID = P.ID and DP.SIZE_ID = S.ID and\n"+
                "       DP.FINMETHOD_ID = X.FINISHINGMETHODDTOID and DP.TODELIVERQTY > 0\n"+
                "       and DP.DELIVERPICKUPTYPE = ?)\n"+
                "  join STOPDTO ST\n"+
                "    on (DP.STOP_ID = ST.ORIGINAL_ID and ST.CUSTOMERID = ? and\n"+
                "       DP.STOP_ID != ?)\r\n"+
                "    where not exists (select 1\n"+
                "          from DELIVERYPICKUPDTO DP\n"+
                "         where DP.PRODUCT_ID = P.ID\n"+
                "           and DP.SIZE_ID = S.ID\n"+
                "           and DP.FINMETHOD_ID = X.FINISHINGMETHODDTOID\n"+
                "           and DP.TODELIVERQTY > 0\n"+
                "           and DP.DELIVERPICKUPTYPE = ?\n"+
                "           and DP.STOP_ID = ?)\n"+
                " order by W.ID,\n"+
                "          W.WEARERNUMBER,\n"+
                "          W.FULLNAME,\n"+
                "          P.ID,\n"+
                "          P.PRODUCTDESCRIPTION,\n"+
                "          S.ID,\n"+
                "          S.SIZEDESCRIPTION";
        return sql;
    }

    /**
     * The first half of the union keeps garments with an open type-matched pickup at this stop.
     * The second half keeps garments with no open pickup at any other stop, including garments
     * with no pickup at all. UNION removes rows that both halves return. Together these are the
     * garments that are not owed to another stop, which is the opposite of the other-stops list.
     */
    private String getListOfGarmentForCurrentStopSelect() {
        String sql =
            "select W.ID,\n"+
                "       W.WEARERNUMBER,\n"+
                "       W.FULLNAME,\n"+
                "       X.WEARERINVENTORYID,\n"+
                "       P.ID,\n"+
                "       P.PRODUCTCODE,\n"+
                "       P.PRODUCTDESCRIPTION,\n"+
                "       X.FINISHINGMETHODDTOID,\n"+
                "       S.ID,\n"+
                "       S.SIZEDESCRIPTION,\n"+
                "       X.SCANNEDPRODUCTS\n"+
                "  from (select T.WEARERID,\n"+
                "               WI.PRODUCTDTOID,\n"+
                "               WI.SIZEDTOID,\n"+
                "               WI.ID WEARERINVENTORYID,\n"+
                "               WI.FINISHINGMETHODDTOID,\n"+
                "               count(1) as SCANNEDPRODUCTS\n"+
                "          from TRANSACTIONDTO T, WEARERINVENTORYDTO WI\n"+
                "         where WI.WEARERINVENTORYID = T.WEARERINVID\n"+
                "           and T.STOPDTO_ID = ?\n"+
                "           and T.CUSTOMERID = ?\n"+
                "           and T.TYPE = ?\n"+
                "         group by T.WEARERID, WI.PRODUCTDTOID, WI.SIZEDTOID) X\n"+
                "  join WEARERDTO W\n"+
                "    on W.WEARERID = X.WEARERID\n"+
                "  join PRODUCTDTO P\n"+
                "    on P.ID = X.PRODUCTDTOID\n"+
                "  join SIZEDTO S\n"+
                "    on S.ID = X.SIZEDTOID\n"+
                "  join DELIVERYPICKUPDTO DP\n"+
                "    on (DP.PRODUCT_ID = P.ID and DP.SIZE_ID = S.ID and\n"+
                "       DP.FINMETHOD_ID = X.FINISHINGMETHODDTOID and DP.TODELIVERQTY > 0 and\n"+
                "       DP.STOP_ID = ? and DP.DELIVERPICKUPTYPE = ?)\n"+
                "union\n\n"+
                "select W.ID,\n"+
                "       W.WEARERNUMBER,\n"+
                "       W.FULLNAME,\n"+
                "       X.WEARERINVENTORYID,\n"+
                "       P.ID,\n"+
                "       P.PRODUCTCODE,\n"+
                "       P.PRODUCTDESCRIPTION,\n"+
                "       X.FINISHINGMETHODDTOID,\n"+
                "       S.ID,\n"+
                "       S.SIZEDESCRIPTION,\n"+
                "       X.SCANNEDPRODUCTS\n"+
                "  from (select T.WEARERID,\n"+
                "               WI.PRODUCTDTOID,\n"+
                "               WI.SIZEDTOID,\n"+
                "               WI.ID WEARERINVENTORYID,\n"+
                "               WI.FINISHINGMETHODDTOID,\n"+
                "               count(1) as SCANNEDPRODUCTS\n"+
                "          from TRANSACTIONDTO T, WEARERINVENTORYDTO WI\n"+
                "         where WI.WEARERINVENTORYID = T.WEARERINVID\n"+
                "           and T.STOPDTO_ID = ?\n"+
                "           and T.CUSTOMERID = ?\n"+
                "           and T.TYPE = ?\n"+
                "         group by T.WEARERID, WI.PRODUCTDTOID, WI.SIZEDTOID) X\n"+
                "  join WEARERDTO W\n"+
                "    on W.WEARERID = X.WEARERID\n"+
                "  join PRODUCTDTO P\n"+
                "    on P.ID = X.PRODUCTDTOID\n"+
                "  join SIZEDTO S\n"+
                "    on S.ID = X.SIZEDTOID\n"+
                " where not exists (select 1\n"+
                "          from DELIVERYPICKUPDTO DP\n"+
                "         where DP.PRODUCT_ID = P.ID\n"+
                "           and DP.SIZE_ID = S.ID\n"+
                "           and DP.FINMETHOD_ID = X.FINISHINGMETHODDTOID\n"+
                "           and DP.TODELIVERQTY > 0\n"+
                "           and DP.STOP_ID != ?\n"+
                "           and DP.DELIVERPICKUPTYPE = ?)\n"+
                " order by W.ID,\n"+
                "          W.WEARERNUMBER,\n"+
                "          W.FULLNAME,\n"+
                "          P.ID,\n"+
                "          P.PRODUCTDESCRIPTION,\n"+
                "          S.ID,\n"+
                "          S.SIZEDESCRIPTION";
        return sql;
    }

    /**
     * Uses the same test as the second half of the current-stop query for a single product, size
     * and finishing method. It returns true when an open type 1 pickup with a quantity above 0
     * exists at any stop other than the current stop's original id. Failures give false.
     */
    public boolean garmentDeliveryBelongsToOtherStop(GarmentDeliveryProduct gDelivery) {
        boolean belongsToOtherStop = false;
        try {
            String sql =
                "select 1\n"+
                "  from DELIVERYPICKUPDTO DP\n"+
                " where DP.PRODUCT_ID = ?\n"+
                "   and DP.SIZE_ID = ?\n"+
                "   and DP.FINMETHOD_ID = ?\n"+
                "   and DP.TODELIVERQTY > 0\n"+
                "   and DP.DELIVERPICKUPTYPE = ?\n"+
                "   and DP.STOP_ID != ?";
            GenericRawResults<String[]> results =
                queryRaw(sql, new String[]{String.valueOf(gDelivery.getProductID()), String.valueOf(gDelivery.getSizeID()),
                                           String.valueOf(gDelivery.getFinishingMethodID()), String.valueOf(1),
                                           String.valueOf(RouteAssistantApp.getCurrentStop().getOriginalID())});
            List<String[]> list = results.getResults();
            belongsToOtherStop = (list != null && !list.isEmpty());
        } catch (Exception exc) {
            RaLog.e(TAG, exc);
        }
        return belongsToOtherStop;
    }

    /**
     * Deletes every row that has no transaction link and whose wearerInventoryID is 0. Only
     * SQLException is caught here, so any other exception reaches the caller.
     */
    public void removeNewlyCreatedRecords() {
        try{
            DeleteBuilder<WearerInventoryDTO, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().isNull("transactionDto_id").and().eq("wearerInventoryID", "0");
            deleteBuilder.delete();
        }catch(SQLException exc){
            RaLog.e(TAG, exc);
        }
    }

    /**
     * The inventory row is found by its wearerInventoryID and serves only to find its wearer. The
     * method then returns true if that wearer has any transaction of type 312, whether or not the
     * transaction refers to this inventory line. Failures give false.
     */
    public boolean isWearerInventoryMarkedForCompleteReplacement(long wearerInventoryId) {
        boolean isMarkedForCompleteReplacement = false;
        String sql =
            "SELECT 1\n" +
                "  FROM transactionDTO t\n" +
                "       JOIN\n" +
                "       wearerinventorydto wi ON t.wearerDto_id = wi.wearerDto_id\n" +
                " WHERE t.type = ? AND \n" +
                "       wi.wearerInventoryID = ?;";
        try{
            GenericRawResults<String[]> results =
                queryRaw(sql, new String[]{String.valueOf(312), String.valueOf(wearerInventoryId)});
            List<String[]> list = results.getResults();
            isMarkedForCompleteReplacement = (results != null && !list.isEmpty());
        }catch(SQLException exc){
            RaLog.e(TAG, exc);
        }
        return isMarkedForCompleteReplacement;
    }
}
