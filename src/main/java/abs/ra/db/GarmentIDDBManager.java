/*
 * Reads and updates garment ID rows through ORMLite query builders and raw SQL, keyed mostly by
 * customer, wearer inventory and ID code, with returned and tobereturned flag columns. Lookup
 * methods return the first match or a list. Every method catches its own exceptions, logs them
 * through RaLog and falls back to null, an empty collection, zero or false. The return-scanning
 * methods ask TransactionDBManager whether a transaction exists, then choose between the
 * not-returned view and the to-be-returned view. Other methods bulk-set the tobereturned flag or
 * count garments for a wearer inventory or an employment.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.GarmentIDDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GarmentIDDBManager extends RaBaseDaoImpl<GarmentIDDTO, Long> {
	private static final String TAG = GarmentIDDBManager.class.getName();

	public GarmentIDDBManager(Class<GarmentIDDTO> dataClass) throws SQLException {
		super(dataClass);
	}

    public GarmentIDDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, GarmentIDDTO.class);
    }

    public void cleanRelatedGarmentIDsForRouteDeleted() {
		try {
			// Removes garments whose customerID no longer appears in STOPDTO, so garments of any
			// customer left without a stop go too; failures are only logged.
			this.updateRaw("delete from GarmentIDDTO where customerID not in (select customerid from STOPDTO)");
		}catch (Exception e) {
			RaLog.e(GarmentIDDBManager.class.getName(), "", e);
		}
	}

	public GarmentIDDTO getGarmentByIDCode(String idCode, boolean secondaryChange ) {
        GarmentIDDTO gdto = null;

        try {
            QueryBuilder<GarmentIDDTO, Long> qb = this.queryBuilder();
            Where<GarmentIDDTO, Long> where = qb.where();
            // With secondaryChange the ID may match either the primary or the secondary ID code;
            // the first matching row is returned, or null when none matches or the query fails.
            if (secondaryChange) {
                where.eq("idCode", idCode).or().eq("secondaryidCode", idCode);
            } else {
                where.eq("idCode", idCode);
            }

            gdto = qb.queryForFirst();
        } catch (Exception e1) {
            RaLog.e(TAG, e1);
        }

        return gdto;
    }

    public GarmentIDDTO getGarmentByIDCode(String idCode, long customerID, boolean secondaryChange) {
        GarmentIDDTO gdto = null;
        try {
            QueryBuilder<GarmentIDDTO, Long> qb = this.queryBuilder();
            Where<GarmentIDDTO, Long> where = qb.where();
            where.eq("customerID", customerID);
            // The customer clause and the ID clause (or the idCode-or-secondary pair) are pushed
            // separately, and and(2) below joins the last two into customerID AND (match), so the
            // or never escapes the customer filter.
            if (secondaryChange) {
                where.eq("idCode", idCode).or().eq("secondaryidCode", idCode);
            } else {
                where.eq("idCode", idCode);
            }
            where.and(2);

            gdto = qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }

        return gdto;
    }

    public GarmentIDDTO getGarmentByIDCodeAndWearerInventoryID(String idCode, long customerID, long wearerInventoryID) {
        GarmentIDDTO gdto = null;
        try {
            QueryBuilder<GarmentIDDTO, Long> qb = this.queryBuilder();
            // idCode is compared with LIKE, so any % or _ in it acts as a wildcard; all three
            // conditions must hold for a row to match.
            qb.where().eq("customerID", customerID).and().like("idCode", idCode).and().eq("wearerInventoryID", wearerInventoryID);
            gdto = qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG,e);
        }
        return gdto;
    }

    public HashMap<String, GarmentIDDTO> getGarmentIDHashMap() {
        HashMap<String, GarmentIDDTO> hashMap = new HashMap<String, GarmentIDDTO>();
        try {
            // Keys the map by ID code, so if two rows share an ID code, the one met later in query
            // order replaces the earlier one; on failure the map holds whatever was added before
            // the exception.
            ArrayList<GarmentIDDTO> garmentIDS = (ArrayList<GarmentIDDTO>) this.queryBuilder().query();
            for (GarmentIDDTO gdto : garmentIDS) {
                hashMap.put(gdto.getIdCode(), gdto);
            }

        } catch (Exception e) {
            RaLog.e(TAG, e);

        }
        return hashMap;
    }

    /*
     * Returns all garment IDs to be returned or not returned
     * This is used during scanning because if you determine garments IDs and they are secondary IDs, they are all on the work order.
     */
    public List<GarmentIDDTO> getNotReturnedItems(WearerInventoryDTO wi) {
        List<GarmentIDDTO> gdto = new ArrayList<>();
        try {
            TransactionDBManager tdbMgr = DatabaseHelper.getInstance().getTransactionDBManager();
            // With a transaction already recorded for this wearer inventory, every row with
            // returned N is listed. Otherwise the pending rows (tobereturned Y, returned N) are
            // the result. The code falls back to all not-returned rows only when that list is
            // empty and no already-returned tobereturned rows remain after smart-barcode IDs are
            // dropped.
            if (tdbMgr.existsInventoryTransaction(wi.getWearerInventoryID())) {
                //If there is an existing transaction.  Then pull all the not returned records
                return getNotReturnedGarmentIDDTOs(wi, this.queryBuilder());
            } else {
                // Each helper call gets a new query builder because the helper writes its own
                // where clause into the builder it receives.
                gdto = getToBeReturnedGarmentIDDTOs(wi, this.queryBuilder(), "N");
                // Extra items only decide the fallback below and are never added to the result.
                // Example: no pending rows and two returned rows whose codes both match the smart
                // barcode format leave extraItems empty, so the not-returned list is used.
                List<GarmentIDDTO> extraItems = getToBeReturnedGarmentIDDTOs(wi, this.queryBuilder(), "Y");
                extraItems.removeIf(r -> SmartBarcodeHelper.getInstance()
                        .isSmartBarcodeFormat(r.getIdCode()));
                boolean hasExtraItems = !extraItems.isEmpty();
                if ((gdto == null || gdto.isEmpty()) && !hasExtraItems) {
                    return getNotReturnedGarmentIDDTOs(wi, this.queryBuilder());
                }
            }

        } catch (Exception e) {
            // An exception leaves gdto as it stood, so the caller gets the pending list if it was
            // already read, or an empty list.
            RaLog.e(TAG, e);
        }

        return gdto;
    }

    /*
     * Returns all garment IDs to be returned or not returned
     * This is used during scanning because if you determine garments IDs and they are secondary IDs, they are all on the work order.
     */
    public List<GarmentIDDTO> getNotReturnedItemsForDetailedActivity(WearerInventoryDTO wi) {
        try {
            TransactionDBManager tdbMgr = DatabaseHelper.getInstance().getTransactionDBManager();
            // Makes the same choice as getNotReturnedItems but without the extra-items check or
            // fallback: with no transaction only pending to-be-returned rows come back, even when
            // there are none.
            if (tdbMgr.existsInventoryTransaction(wi.getWearerInventoryID())) {
                //If there is an existing transaction.  Then pull all the not returned records
                return getNotReturnedGarmentIDDTOs(wi, this.queryBuilder());
            } else {
                return getToBeReturnedGarmentIDDTOs(wi, this.queryBuilder(), "N");
            }

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        // Reached only after an exception; callers get an empty list rather than null.
        return new ArrayList<>();
    }

    public List<GarmentIDDTO> getXIdCodesForCustomer(long customerID, long numberOfIds) {
		List<GarmentIDDTO> idCodes = null;
        try {
        	QueryBuilder<GarmentIDDTO, Long> qb = this.queryBuilder();
            qb.where().eq("customerID", customerID);
            // No ordering is set, so which rows fill the limit depends on the database; idCodes
            // stays null, not empty, if the query throws.
            qb.limit(numberOfIds);
            idCodes = qb.query();
        } catch (SQLException e){
        	RaLog.e(TAG, e);
        }

        return idCodes;
    }

	/**
	 * Gets an initial list of garments for one customer and an initial wearer.  Then it searches for x garments of different wearers.
	 *
	 * numIDCodes = number of idcodes to return that have the same wearerinventoryID
	 * numOtherData = number of idcodes to return of differing wearerinventoryIDs
	 */
	public List<GarmentIDDTO> getIdCodesForDifferentWearers(long customerID, long numIDCodes, long numOtherData) {
		List<GarmentIDDTO> initialIdCodes = new ArrayList<>();
		List<GarmentIDDTO> otherData = new ArrayList<>();
		try {
			// Takes the first numIDCodes garments of the customer, whatever their wearer; the
			// wearer inventory of the first one is then excluded from the second query.
			initialIdCodes = this.getXIdCodesForCustomer(customerID, numIDCodes);
			if (initialIdCodes == null || initialIdCodes.isEmpty()) {
				return otherData;
			}
			GarmentIDDBManager garmentIDDBManager = DatabaseHelper.getInstance().getGarmentIDDBMgr();
			// Fetches up to numOtherData garments of the same customer that belong to other wearer
			// inventories. Example: numIDCodes 3 and numOtherData 5 give at most 8 rows, with the
			// 5 others first and the 3 initial ones appended after them.
			otherData = garmentIDDBManager.queryBuilder().limit(numOtherData).where()
					.ne("wearerInventoryID", initialIdCodes.get(0).getWearerInventoryID()).and()
					.eq("customerID", customerID).query();
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		// If the second query throws, otherData is still its initial empty list, so only the
		// initial garments are returned.
		otherData.addAll(initialIdCodes);
		return otherData;
	}

    private List<GarmentIDDTO> getNotReturnedGarmentIDDTOs(WearerInventoryDTO wi, QueryBuilder<GarmentIDDTO, Long> qb) throws SQLException {
        // Sets the where clause on the builder it is passed, so callers hand in a new builder each
        // time; rows come back sorted by idCode ascending.
        qb.where().eq("wearerInventoryID", wi.getWearerInventoryID()).and().eq("returned", "N");
        qb.orderBy("idCode", true);
        return qb.query();
    }

    private List<GarmentIDDTO> getToBeReturnedGarmentIDDTOs(WearerInventoryDTO wi, QueryBuilder<GarmentIDDTO, Long> qb, String returned) throws SQLException {
        // The returned argument picks pending (N) or already returned (Y) rows among those with
        // tobereturned Y.
        qb.where().eq("wearerInventoryID", wi.getWearerInventoryID()).and().eq("returned", returned).and().eq("tobereturned", "Y");
        qb.orderBy("idCode", true);
        return qb.query();
    }

    public int getNumberOfUniqueItems(long wiID) {
	    int uniqueItems = 0;

	    try {
            // Counts every garment row of the wearer inventory; the long count is narrowed to int,
            // and 0 is returned on failure.
            uniqueItems = (int) this.queryBuilder().where().eq("wearerInventoryID", wiID).countOf();

        } catch (Exception e){
	        RaLog.e(TAG, "", e);
        }

        return uniqueItems;
    }

    /*
     * Counts the short ID codes flagged for return.
     * If that equals what is flagged by the UI, then leave work order flagged
     * to be returned.
     */
    public boolean isQtyToBeReturnedEqualToUIFlaggedForReturn(WearerInventoryDTO wi) {
        boolean tobeReturnedEqualsToBeReturnedFlaggedInUI = false;

        try {
            String query = "select count(1)\n" +
                    "  from GARMENTIDDTO G\n" +
                    " where G.WEARERINVENTORYID = ?\n" +
                    "   and G.TOBERETURNED = ?\n" +
                    "   and G.RETURNED = ?" +
                    "   and LENGTH(G.IDCODE) <> cast(? as INT)\n";

            // Binds the wearer inventory, tobereturned Y, returned N and the length 10 that idCode
            // lengths are compared against. Every argument goes in as a string, so the length is
            // cast back to INT in SQL.
            GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(wi.getWearerInventoryID()),
                    "Y", "N",String.valueOf(10) );

            List<String[]> results = rawResults.getResults();
            if (!results.isEmpty()) {
                // count(1) yields one row, so its first cell is the number of matching pending
                // rows. Example: three such rows and a UI quantity of 3 give true; a mismatch or
                // an error gives false.
                int qtyToBeReturnedToBeStored = Integer.parseInt(results.get(0)[0]);
                //Quantity flagged by the user is equal to what was persisted
                if (wi.getQtyToBeReturned() == qtyToBeReturnedToBeStored) {
                    tobeReturnedEqualsToBeReturnedFlaggedInUI = true;
                }
            }

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return tobeReturnedEqualsToBeReturnedFlaggedInUI;
    }

    public void updateGarmentIDDTOToBeReturned(long wearerInventoryID, String tobeReturned) {
        try {
            String query = "update GARMENTIDDTO set TOBERETURNED = ? where WEARERINVENTORYID = ?";
            // Sets the flag on every garment of one wearer inventory; the ID is bound as a string.
            this.updateRaw(query, tobeReturned, "" + wearerInventoryID);
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public void updateGarmentIDDTOToBeReturned(List<Long> wearerInventoryIDs, String tobeReturned) {
        try {
            // One placeholder per ID is spliced into the IN list. The argument array has to supply
            // tobeReturned first for the SET clause, then the IDs in list order.
            String query = "update GARMENTIDDTO set TOBERETURNED = ? where WEARERINVENTORYID in (" + Utils.getInPlaceholdersForList(wearerInventoryIDs) + ")";
            this.updateRaw(query, Utils.getArgumentsWithList(wearerInventoryIDs, tobeReturned));
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    public List<String> getXIDCodesForCustomerThatAreNotReturned(long numIDCodes, String toBeReturned) {
        List<String> garmentIDs = new ArrayList<>();
        try {
            String query =  "select G.IDCODE" + "\n" +
                    "  from GARMENTIDDTO G" + "\n" +
                    " where G.CUSTOMERID = ?" + "\n" +
                    "   and G.TOBERETURNED = ?" + "\n" +
                    "   and G.RETURNED = ?" + "\n" +
                    "   and G.WEARERINVENTORYID not in" + "\n" +
                    "       (select WI.WEARERINVENTORYID" + "\n" +
                    "          from WEARERDTO W, WEARERINVENTORYDTO WI, TRANSACTIONDTO T" + "\n" +
                    "         where W.ID = WI.WEARERDTO_ID" + "\n" +
                    "           and W.WEARERID = T.WEARERID" + "\n" +
                    "           and T.TYPE = ?)" + " limit ?";
            // The customer comes from the current application customer, not from a parameter.
            // Garments are skipped when their wearer inventory belongs to a wearer with any
            // transaction of the bound type. At most numIDCodes ID codes are returned, and only
            // that column is read.
            GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(RouteAssistantApp.getCurrentCustomer().getId()), toBeReturned, "N",
            		String.valueOf(350),String.valueOf(numIDCodes));
            List<String[]> results = rawResults.getResults();
            for (String[] result : results) {
                garmentIDs.add(result[0]);
            }
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }

        return garmentIDs;
    }

    public List<GarmentIDDTO> getGarmentsForWIAndCustomer(long wearerInventoryID, String toBeReturned) {
        List<GarmentIDDTO> garmentIDDTOS = new ArrayList<>();
        try {
            QueryBuilder<GarmentIDDTO, Long> qb = queryBuilder();
            // toBeReturned is matched with LIKE, so a pattern containing % or _ can match several
            // flag values; the customer is the current application customer.
            qb.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().like("tobereturned", toBeReturned).and().eq("wearerInventoryID", wearerInventoryID);
            garmentIDDTOS = qb.query();
        } catch (SQLException e) {
           RaLog.e(TAG, e);
        }
        return garmentIDDTOS;
    }

    public List<GarmentIDDTO> getXIDCodesForWIAndCustomer(long wearerInventoryID, long numIDCodes) {
        List<GarmentIDDTO> garmentIDDTOS = new ArrayList<>();
        try {
            QueryBuilder<GarmentIDDTO, Long> qb = queryBuilder();
            qb.where().eq("customerID", RouteAssistantApp.getCurrentCustomerID()).and().eq("wearerInventoryID", wearerInventoryID);
            // Returns up to numIDCodes garments of one wearer inventory of the current customer,
            // in no set order.
            qb.limit(numIDCodes);
            garmentIDDTOS = qb.query();

        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return garmentIDDTOS;
    }
    public int countGarmentsByWearerEmployment(long wearerEmplID){
        try {
            String query =  "SELECT count(*)" + "\n" +
                    "         FROM GarmentIDDTO g" + "\n" +
                    "         JOIN WearerInventoryDTO wi ON wi.wearerInventoryID = g.wearerInventoryID" + "\n" +
                    "        WHERE wi.wearerEmploymentID = ?";
            GenericRawResults<String[]> rawResults = this.queryRaw(query, String.valueOf(wearerEmplID));
            // count(*) returns exactly one row, so the first result holds the total; 0 is returned
            // when the query throws SQLException.
            String[] results = rawResults.getFirstResult();
            return Integer.parseInt(results[0]);
        }
        catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return 0;
    }
}
