/*
 * Data access for wearer rows through ORMLite, mixing builder queries with raw SQLite-style SQL
 * (ifnull, substr). It lists a customer's active wearers and their summed return items, and finds
 * wearers by the last three characters of a locker code and a product sort group. It allocates new
 * wearer numbers from the union of active and inactive wearer tables, and inactivates or deletes
 * wearers in bulk. Sorting and optional columns follow configuration values and modules read from
 * RouteAssistantApp on each call. Nearly every method catches exceptions, logs them through RaLog
 * and returns a default (empty list, false, 0 or null) instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.ReturnItemsData;
import abs.ra.dao.TransactionDTO;
import abs.ra.dao.WearerDTO;
import abs.ra.helpers.SmartBarcodeHelper;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * DAO for WearerDTO keyed by Long; the raw queries rely on the inherited updateRaw, queryRaw and
 * queryForId, and the builder queries on queryBuilder and deleteBuilder.
 */
public class WearerDBManager extends RaBaseDaoImpl<WearerDTO, Long> {

	private static final String TAG = WearerDBManager.class.getName();
	/**
	 * Holds the last RAWEARERSORTORDER value read; getAllWearersForCustomer and getReturnItems
	 * refresh it before building SQL, and the value 2 adds admin-number ordering (and, in
	 * getReturnItems, an extra adminNumber column).
	 */
	private int raWearerSortOrder;

	public WearerDBManager(Class<WearerDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	/**
	 * Binds the DAO to the given connection source with WearerDTO as the mapped class.
	 */
	public WearerDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, WearerDTO.class);
	}

	/**
	 * Sets ACTIVEYN to "0" for every wearer whose customer has a stop on any of the given routes;
	 * the route IDs fill the IN placeholders produced for the list, and failures are only logged.
	 */
	public void inactivateAllRecords(List<Long> routeIDsList) {
		final String updateWearers = "update WEARERDTO\n" + "   set ACTIVEYN = ?\n" + " where CUSTOMERID in\n" + "       (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeIDsList) + "))\n";
		try {
			updateRaw(updateWearers, Utils.getArgumentsWithList(routeIDsList, String.valueOf(0)));
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Deletes every wearer row with ActiveYN 0 across all customers, which includes the ones
	 * marked by inactivateAllRecords, so that call has to come first for those wearers to be
	 * removed.
	 */
	public void cleanRelatedWearersAndWearerInvForRouteDeleted() {
		try {
			updateRaw("delete from WearerDTO where ActiveYN = ?", new String[] { "0" });
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Returns only active wearers of the customer, with function, transaction and department
	 * filled from LEFT OUTER JOINs; on any failure the rows read so far are returned.
	 */
	public List<WearerDTO> getAllWearersForCustomer(long customerID, boolean isDepartmentInUsage) {
		List<WearerDTO> wearerList = new ArrayList<WearerDTO>();
		raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
		try {
			raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
			StringBuilder queryBuilder = new StringBuilder();
			// Ordering is department number first when departments are used, then, for sort order
			// 2, admin number by length and then by text, so "9" sorts before "10", and finally
			// wearer number.
			queryBuilder.append("SELECT w.id,").append("        w.wearerID,").append("        w.fullName,").append("        w.wearerNumber,").append("        w.adminNumber,").append("        w.bankCode,").append("        w.lockerCode,\n"+
																																												"\t\tw.dateInactive, \n").append("        wf.id,").append("        wf.functionDescription,").append("        trans.id,").append(
					"        trans.type,").append("        dept.id,").append("        dept.departmentNumber ").append("   FROM wearerdto w ").append("        LEFT OUTER JOIN").append("        departmentdto dept ON w.departmentID = dept.id ").append(
					"        LEFT OUTER JOIN").append("        wearerfunctiondto wf ON w.functionID = wf.id ").append("        LEFT OUTER JOIN").append("        transactionDTO trans ON w.transactionDto_id = trans.id ").append(" WHERE ").append(
					"w.customerID = ? AND ").append("        w.activeYN = ? ").append(" ORDER BY ").append(isDepartmentInUsage ? "dept.departmentNumber, " : "").append(raWearerSortOrder == 2 ?
					"length(w.adminNumber) asc, w.adminNumber asc, " : "").append(" w.wearerNumber");
			// The two arguments bind to w.customerID and w.activeYN in that order; activeYN is
			// bound as "1".
			GenericRawResults<String[]> results = queryRaw(queryBuilder.toString(), new String[] { String.valueOf(customerID), String.valueOf(1) });
			for (String[] row : results.getResults()) {
				WearerDTO wearerDTO = new WearerDTO();
				wearerDTO.setId(Long.parseLong(row[0]));
				wearerDTO.setWearerID(Long.parseLong(row[1]));
				wearerDTO.setFullName(row[2]);
				wearerDTO.setWearerNumber(Long.parseLong(row[3]));
				wearerDTO.setAdminNumber(row[4]);
				wearerDTO.setBankCode(row[5]);
				wearerDTO.setLockerCode(row[6]);
				wearerDTO.setDateInactive(Long.parseLong(row[7]));
				// Set directly because the WHERE clause only admits rows with activeYN = 1.
				wearerDTO.setActiveYN(true);
				// Columns 8 to 13 come from outer joins and are null when the wearer has no
				// function, transaction or department, so each group is only read when its id
				// column is present.
				String functionDTO_ID = row[8];
				if (functionDTO_ID != null) {
					wearerDTO.setFunctionID(Long.parseLong(functionDTO_ID));
					wearerDTO.setFunctionDescription(row[9]);
				}
				String transactionDTO_ID = row[10];
				if (transactionDTO_ID != null) {
					wearerDTO.setTransaction(new TransactionDTO());
					wearerDTO.getTransaction().setId(Long.parseLong(transactionDTO_ID));
					wearerDTO.getTransaction().setType(Integer.valueOf(row[11]));
				}
				String departmentDTO_ID = row[12];
				if (departmentDTO_ID != null) {
					wearerDTO.setDepartmentID(Long.parseLong(departmentDTO_ID));
					wearerDTO.setDepartmentNumber(Long.parseLong(row[13]));
				}
				wearerList.add(wearerDTO);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return wearerList;
	}

	/**
	 * Mode 1 returns the lowest free number, mode 2 the current highest number as returned by
	 * getMaxWearerNumber, and any other mode returns 0.
	 */
	public long getDefaultNewWearerNumber(int newWearerNumbering, long customerID) {
		if (newWearerNumbering == 1) {
			return getFirstFreeWearerNumber(customerID);
		} else if (newWearerNumbering == 2) {
			return getMaxWearerNumber(customerID);
		} else {
			return 0L;
		}
	}

	/**
	 * An empty exclusion string makes isValidNumber accept every number.
	 */
	public long getFirstFreeWearerNumber(long customerID) {
		return getFirstFreeWearerNumber(customerID, "");
	}

	/**
	 * Walks the sorted distinct numbers of active and inactive wearers and returns the first
	 * number that is neither used nor listed in excludedNumbers. Example with numbers [1,2,5] and
	 * no exclusions: 1 and 2 have no gap, at 5 the gap starts at 3, which is valid, so
	 * previousWearerNumber becomes 2 and the result is 3. With ",3," excluded the scan moves to 4
	 * and returns 4. With [1,2,3] there is no gap and the result is 4; with no numbers at all it
	 * is 1.
	 */
	public long getFirstFreeWearerNumber(long customerID, String excludedNumbers) {
		long firstFreeWearerNumber = 0;
		try {
			long previousWearerNumber = -1;
			// previousWearerNumber starts at -1 as the marker for no number seen yet.
			for (Long currWearerNumber : getAnOrderedAndSortedListOfAllWearerNumbersOfCustomer(customerID)) {
				firstFreeWearerNumber = currWearerNumber;
				// Only a difference greater than 1 leaves room for a free number; when every
				// number in the gap is excluded, the scan stops at currWearerNumber and the loop
				// carries on with the next number.
				if (previousWearerNumber != -1 && ((currWearerNumber - previousWearerNumber) > 1)) {
					// Gap between the previous and the current number: look for a valid free number inside it
					previousWearerNumber = previousWearerNumber + 1;
					while (!isValidNumber(previousWearerNumber, excludedNumbers) && previousWearerNumber < currWearerNumber)
						previousWearerNumber++;
					if (previousWearerNumber < currWearerNumber) {
						// Step back so the free number is picked up after the loop
						previousWearerNumber = previousWearerNumber - 1;
						break;
					}
				} else if (previousWearerNumber == -1 && currWearerNumber > 1) {
					// Handles a first used number above 1, so the range from 1 up to it is
					// searched. Example: numbers [3,4] give 1, stepped back to 0, and the final
					// result is 1.
					previousWearerNumber = 1;
					while (!isValidNumber(previousWearerNumber, excludedNumbers) && previousWearerNumber < currWearerNumber)
						previousWearerNumber++;
					if (previousWearerNumber < currWearerNumber) {
						previousWearerNumber = previousWearerNumber - 1;
						break;
					}
				}
				previousWearerNumber = currWearerNumber;
			}
			// Continues one past the last number kept, skipping any excluded values upward.
			firstFreeWearerNumber = (previousWearerNumber == -1 ? 0 : previousWearerNumber);
			firstFreeWearerNumber++;
			while (!isValidNumber(firstFreeWearerNumber, excludedNumbers) && firstFreeWearerNumber < Long.MAX_VALUE) {
				firstFreeWearerNumber++;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		// Falls back to counting from 1 when the result is negative. Example: a stored number -5
		// leaves previousWearerNumber at -5, giving -4, which this block replaces with 1 or the
		// next valid number after it.
		if (firstFreeWearerNumber < 0) {
			firstFreeWearerNumber = 1;
			while (!isValidNumber(firstFreeWearerNumber, excludedNumbers) && firstFreeWearerNumber < Long.MAX_VALUE) {
				firstFreeWearerNumber++;
			}
		}
		return firstFreeWearerNumber;
	}

	/**
	 * Takes the maximum over the distinct wearer numbers of both the active and the inactive
	 * wearer tables for the customer.
	 */
	public long getMaxWearerNumber(long customerID) {
		long maxWearerNumber = 0;
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("select max(wearernumber) from (\n");
			queryBuilder.append("select distinct w.wearerNumber\n");
			queryBuilder.append("from WearerDTO w\n");
			queryBuilder.append("where w.customerID = ?\n");
			queryBuilder.append("union \n");
			queryBuilder.append("select distinct iw.wearerNumber\n");
			queryBuilder.append("from InactiveWearerDTO iw\n");
			queryBuilder.append("where iw.customerID = ?\n");
			queryBuilder.append(") ");
			// The customer ID is bound twice, once for each half of the UNION.
			GenericRawResults<String[]> results = queryRaw(queryBuilder.toString(), new String[] { String.valueOf(customerID), String.valueOf(customerID) });
			for (String[] row : results.getResults()) {
				// max() yields a single row; when the customer has no numbers that row holds NULL,
				// parsing throws, the exception is logged and 0 is returned.
				maxWearerNumber = Long.parseLong(row[0]);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return maxWearerNumber;
	}

	/**
	 * excludedNumbers is a comma-delimited list in which each number is wrapped in commas, such as
	 * ",3,,7,"; the comma-wrapped search keeps 3 from matching inside 13 or 31.
	 */
	private boolean isValidNumber(long wearerNumber, String excludedNumbers) {
		return "".equals(excludedNumbers) || !(excludedNumbers.indexOf("," + wearerNumber + ",") >= 0);
	}

	/**
	 * True when another active wearer of the customer (compared by the id column) already has the
	 * number, or when the inactive wearer manager reports it; returns false on failure.
	 */
	public boolean isWearerNumberAlreadyInUse(long customerID, long wearerID, long wearerNumber) {
		try {
			QueryBuilder<WearerDTO, Long> qb = queryBuilder();
			qb.where().eq("customerID", customerID).and().eq("wearerNumber", wearerNumber).and().ne("id", wearerID).and().eq("activeYN", true);
			List<WearerDTO> wearers = qb.query();
			if (wearers != null && !wearers.isEmpty()) {
				return true;
			} else {
				// Active matches are checked first; the inactive wearer table is only queried when
				// none are found.
				return DatabaseHelper.getInstance().getInactiveWearerDBManager().isWearerNumberAlreadyInUseForInactiveWearers(customerID, wearerNumber);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
			return false;
		}
	}

	public void deleteTemporaryWearersForCustomer(long customerID) {
		// Deletes wearers that were never saved: no employment id, inactive and without a transaction
		try {
			// Matches wearers of the customer with wearerEmploymentID at or below 0 that are
			// inactive and have no transaction.
			DeleteBuilder<WearerDTO, Long> db = deleteBuilder();
			Where<WearerDTO, Long> where = db.where();
			where.eq("customerID", customerID).and().le("wearerEmploymentID", 0).and().eq("activeYN", false).and().isNull("transactionDto_id");
			db.delete();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
	}

	/**
	 * Returns the first wearer of the customer that has the same bank and locker codes, or null
	 * when there is none or the query fails. A processingWearerID of -1 means no wearer is
	 * excluded; any other value is compared against the wearerID column.
	 */
	public WearerDTO isBankAndLockerOccupied(String bankCode, String lockerCode, long customerID, long processingWearerID) {
		WearerDTO wearer = null;
		try {
			QueryBuilder<WearerDTO, Long> qb = queryBuilder();
			Where<WearerDTO, Long> where = qb.where();
			where.eq("customerID", customerID);
			where.eq("bankCode", bankCode);
			where.eq("lockerCode", lockerCode);
			// The clauses are added one after another; where.and(n) then combines the last n of
			// them, so the count has to match the number of clauses added (4 with the exclusion, 3
			// without).
			if (processingWearerID != -1l) {
				where.ne("wearerID", processingWearerID);
			}
			where.and(processingWearerID != -1l ? 4 : 3);
			wearer = qb.queryForFirst();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return wearer;
	}

	public boolean hasCurrentStopWearers(long customerID, boolean isReturnsRoute) {
		// Starts as true, so a failed query reports that wearers exist.
		boolean hasRecords = true;
		try {
			QueryBuilder<WearerDTO, Long> qb = queryBuilder();
			Where<WearerDTO, Long> where = qb.where();
			where.eq("customerID", customerID);
			// Optionally ignore wearers without a wearer ID (-1)
			if (isReturnsRoute) {
				where.ne("wearerID", -1);
				where.and(2);
			}
			// Reading only the first match is enough to decide whether any row exists.
			WearerDTO wearer = qb.queryForFirst();
			if (wearer == null) {
				hasRecords = false;
			} else {
				hasRecords = true;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return hasRecords;
	}

	/**
	 * Passing -1 as wearerID returns one summed row per wearer of the customer; any other value
	 * returns one row per inventory item of that wearer with product, size and code. Inventory
	 * with loss status 0 is excluded, and rows whose quantity to be returned is 0 are dropped.
	 */
	public List<ReturnItemsData> getReturnItems(long wearerID, long customerID) {
		List<ReturnItemsData> returnItemsData = new ArrayList<ReturnItemsData>();
		// With this module on, inventory is also joined to customer products whose buyout charge
		// is not 1; a product row with the size from getSizeStarID is used only when no row for
		// the exact size with a charge other than 1 exists.
		boolean isMBYOddModuleOn = RouteAssistantApp.hasModule("MERCHANDISEBUYOUTCHARGE");
		raWearerSortOrder = RouteAssistantApp.getIntegerConfigurationValue("RAWEARERSORTORDER");
		boolean isDepartmentInUsage = RouteAssistantApp.hasModule("RASHOWDEPARTMENT");
		// The column list changes with the sort order, the wearer filter and the department
		// module, so the reading loop below has to step through the columns in the same
		// conditional order.
		try {
			/*
			 * Sums the wearer inventory rows per wearer, or lists them per inventory row when a single wearer is given.
			 */
			String sql = "select w.id,\n" + "       w.wearerNumber,\n" + (raWearerSortOrder == 2 ? "       w.adminNumber,\n" : "") + "       w.fullName,\n" + "       w.bankCode,\n" + "       w.lockerCode,\n" + "  \t\twi.id,\n" +

			"       wi.replacementprice,\n" + (wearerID == -1 ? "" : (
					"       (select p.productDescription\n" + "          from ProductDTO p\n" + "         where p.id = wi.productdtoID) productDescription,\n" +

					"       (select s.sizeDescription from SizeDTO s where s.id = wi.sizedtoID) sizeDescription,\n" +

					"       (select p.productCode from ProductDTO p where p.id = wi.productdtoID) productcode,\n" +

"       (select ps.sizeSequence\n" +"          from ProductSizeDTO ps\n" +"         where ps.productdto_id = wi.productdtoID\n" +"           and ps.sizedto_id = wi.sizedtoID) sizeSequence,\n"
	)) +

	"       sum(ifnull(wi.qtyToBeReturned,0)),\n" + "       min(wi.lossStatus) minlossstatus," + "\n" + "       max(wi.lossStatus) maxlossstatus,\n" +

	"  sum(round(ifnull(wi.qtyToBeReturned,0) * wi.replacementprice * 100) / 100) amount, \n" +
	"  sum(round(wi.maxInv * wi.replacementprice * 100) / 100) amount \n" + (isDepartmentInUsage ? ("  ,dept.departmentNumber\n") : "") + "  from WearerDTO w, WearerInventoryDTO wi" + (isMBYOddModuleOn ? ", CustomerProductDTO cp\n" : "\n") +

	(isDepartmentInUsage ? ("  left outer join\n" + "  departmentdto dept on w.departmentID = dept.id \n") : "") + " where wi.customerID = ?\n" + "   and wi.lossstatus <> ?\n" + (isMBYOddModuleOn ?
			"   and wi.customerID = cp.customer_id\n" + "   and wi.productdtoID = cp.productDto_id\n" + "   and wi.finishingmethoddtoID = cp.finishingMethodDto_id\n" + "   and cp.merchandiseBuyoutCharge <> ?\n" + "   and (WI.SIZEDTOID = CP.SIZEDTO_ID or\n"
					+ "       (CP.SIZEDTO_ID = ? and not exists\n" + "        (select 1\n" + "            from CUSTOMERPRODUCTDTO CPP\n" + "           where CPP.CUSTOMER_ID = WI.CUSTOMERID\n" + "             and CPP.PRODUCTDTO_ID = WI.PRODUCTDTOID\n"
					+ "             and CPP.FINISHINGMETHODDTO_ID = WI.FINISHINGMETHODDTOID\n" + "             and CPP.SIZEDTO_ID = WI.SIZEDTOID             and CPP.MERCHANDISEBUYOUTCHARGE <> ?)))\n" : "") + "   and w.id = wi.wearerDto_id\n"
					+ (wearerID == -1 ? "" : " and w.id = ?\n") +

	" group by " + (wearerID == -1 ? "" : (
			/*
			 * For a single wearer, group per inventory row so the sums are not merged across items.
			 */
	"wi.id,\n" +
	"          productDescription,\n" +
	"          sizedescription,\n" +
	"          sizesequence, ")) +

	"  w.id, w.wearernumber, w.fullname, w.bankcode, w.lockerCode\n";

	// The wearer-level list uses the same ordering as getAllWearersForCustomer; the single-wearer
	// list is ordered by product code and then size sequence.
	if (wearerID == -1) {
sql += " ORDER BY " +(isDepartmentInUsage ? "dept.departmentNumber, " : "") + (raWearerSortOrder == 2 ? "length(w.adminNumber) asc, w.adminNumber asc, " : "") +" w.wearerNumber";
}else {
sql += "order by productCode, sizeSequence\n";
}

// The argument order follows the placeholders: customer ID, loss status 0, then for the buyout
// module the charge 1, the size from getSizeStarID and the charge 1 again, and finally the wearer
// ID when one is given.
List<String> args = new ArrayList<String>();
args.add(String.valueOf(customerID));
args.add(String.valueOf(0));
if (isMBYOddModuleOn) {
args.add(String.valueOf(1));
args.add(String.valueOf(RouteAssistantApp.getSizeStarID()));
args.add(String.valueOf(1));
}
if (wearerID != -1) {
args.add(String.valueOf(wearerID));
}
// Both aggregate columns are aliased amount; they are read by position, the first being quantity
// to return times price and the second maxInv times price, each product rounded to two decimals
// before summing.
GenericRawResults<String[]> rawResults = queryRaw(sql, args.toArray(new String[0]));
for (String[] resultArray : rawResults.getResults()) {
ReturnItemsData returnItemModel = new ReturnItemsData();
returnItemModel.setWearerDtoID(Long.parseLong(resultArray[0]));
returnItemModel.setWearerNumber(Long.parseLong(resultArray[1]));
 // Running column index; it starts after wearer id and number, and each optional column advances
 // it only when present.
 int i = 2;
if (raWearerSortOrder == 2) {
returnItemModel.setAdminNumber((resultArray[i++]));
}
returnItemModel.setWearerName(resultArray[i++]);
returnItemModel.setBank(resultArray[i++]);
returnItemModel.setLocker(resultArray[i++]);
returnItemModel.setWearerInventoryDtoID(Long.parseLong(resultArray[i++]));
returnItemModel.setReplacementPrice(Double.parseDouble(resultArray[i++]));
if (wearerID != -1) {
returnItemModel.setProductDescription(resultArray[i++]);
returnItemModel.setSizeDescription((resultArray[i++]));
returnItemModel.setProductCode((resultArray[i++]));
    i++; //sizeSequence Field
}
returnItemModel.setQtyToBeReturned(Integer.parseInt(resultArray[i++]));
returnItemModel.setMinLossStatus(Integer.parseInt(resultArray[i++]));
returnItemModel.setMaxLossStatus(Integer.parseInt(resultArray[i++]));
returnItemModel.setAmount(Double.parseDouble(resultArray[i++]));
// The second amount column, based on maxInv, is read into the amountBasedOnMax field.
returnItemModel.setAmountBasedOnMax(Double.parseDouble(resultArray[i++]));
if (isDepartmentInUsage) {
returnItemModel.setDepartmentNumber(resultArray[i++]);
}
// Filtered here rather than in SQL, so rows summing to zero are read but not returned.
if (returnItemModel.getQtyToBeReturned() != 0) {
returnItemsData.add(returnItemModel);
}
}
} catch (Exception e) {
RaLog.e(TAG, e);
}
return returnItemsData;
}

	/**
	 * True only when the wearer's linked transaction has type 300; a missing row or a failed query
	 * gives false.
	 */
	public boolean isAddedWearer(long wearerDTOID) {
		boolean isAddedWearer = false;
		try {
			String sqlQuery = "select w.id\n" + " from WearerDTO w, TransactionDTO t \n" + " where t.id = w.transactionDto_id \n" + " and t.type = 300 \n" + " and w.id = ?";
			GenericRawResults<String[]> results = queryRaw(sqlQuery, new String[] { String.valueOf(wearerDTOID) });
			isAddedWearer = !results.getResults().isEmpty();
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return isAddedWearer;
	}

	/**
	 * Returns the customer's distinct wearer numbers from active and inactive wearers in ascending
	 * order, the input getFirstFreeWearerNumber relies on; an empty list on failure.
	 */
	public List<Long> getAnOrderedAndSortedListOfAllWearerNumbersOfCustomer(long customerID) {
		// The TreeSet keeps the numbers sorted and unique even if rows repeat, independent of the
		// SQL ORDER BY.
		Set<Long> wearerInfoTreeSet = new TreeSet<Long>();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("select w.wearerNumber from (\n");
			queryBuilder.append("select distinct w.wearerNumber\n");
			queryBuilder.append("from WearerDTO w\n");
			queryBuilder.append("where w.customerID = ?\n");
			queryBuilder.append("union \n");
			queryBuilder.append("select distinct iw.wearerNumber\n");
			queryBuilder.append("from InactiveWearerDTO iw\n");
			queryBuilder.append("where iw.customerID = ?\n");
			queryBuilder.append(") as w order by w.wearerNumber asc\n");
			GenericRawResults<String[]> results = queryRaw(queryBuilder.toString(), new String[] { String.valueOf(customerID), String.valueOf(customerID) });
			for (String[] row : results.getResults()) {
				wearerInfoTreeSet.add(Long.parseLong(row[0]));
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return new ArrayList<Long>(wearerInfoTreeSet);
	}

	/**
	 * Loads every wearer of every customer into a map keyed by wearerID; when two rows share a
	 * wearerID, the one read later replaces the earlier.
	 */
	public Map<Long, WearerDTO> getWearerHashMap() {
		Map<Long, WearerDTO> wearerMap = new HashMap<Long, WearerDTO>();
		try {
			QueryBuilder<WearerDTO, Long> queryBuilder = queryBuilder();
			List<WearerDTO> wearerList = queryBuilder.query();
			for (WearerDTO wearer : wearerList) {
				wearerMap.put(wearer.getWearerID(), wearer);
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return wearerMap;
	}

	/**
	 * Finds wearers of the customer whose locker code ends with the given three characters and who
	 * hold inventory of a product in the given sort group; SmartBarcodeHelper adds an exclusion
	 * clause and then filters the list.
	 */
	public List<WearerDTO> getWearersMatchingLockerAndProduct(long customerID, String lockerCode, int productSortGroup, boolean isReturnsRoute) {
		List<WearerDTO> wearerList = new ArrayList<WearerDTO>();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			// DISTINCT on the wearer and function columns collapses the repeated rows produced by
			// multiple inventory items of the same wearer.
			queryBuilder.append("select distinct (W.ID), WF.ID, WF.FUNCTIONDESCRIPTION\n" +
								"  from PRODUCTDTO         P,\n" +
								"       CUSTOMERPRODUCTDTO CP,\n" +
								"       WEARERINVENTORYDTO WI,\n" +
								"       WEARERDTO          W\n" +
								"  left outer join WEARERFUNCTIONDTO WF\n" +
								"    on W.FUNCTIONID = WF.ID\n" +
								" where W.ID = WI.WEARERDTO_ID\n" +
								"   and CP.PRODUCTDTO_ID = P.ID\n" +
								"   and CP.CUSTOMER_ID = W.CUSTOMERID\n" +
								"   and WI.PRODUCTDTOID = P.ID\n" +
								"   and W.CUSTOMERID = ?\n" +
								"   and SUBSTR(W.LOCKERCODE, -3) = ?\n" +
								"   and P.PRODUCTSORTGROUP = ?");

			// The appended clause carries its own placeholders, which the argument arrays below
			// have to fill: five values on a delivery route, one on a returns route.
			queryBuilder.append(SmartBarcodeHelper.getInstance().queryForExcludingLossOrMBYO(isReturnsRoute));
			
			// The first three arguments are shared by both routes; after them come 301, 303, 304,
			// 305 and 306 for non-returns routes, or 0 for returns routes.
			GenericRawResults<String[]> results = !isReturnsRoute ? queryRaw(queryBuilder.toString(), new String[]{String.valueOf(customerID), String.valueOf(lockerCode), String.valueOf(productSortGroup)
					, String.valueOf(301)
					, String.valueOf(303)
					, String.valueOf(304)
					, String.valueOf(305)
					, String.valueOf(306)}) : queryRaw(queryBuilder.toString(), new String[]{String.valueOf(customerID), String.valueOf(lockerCode),
					String.valueOf(productSortGroup),String.valueOf(0)});

			for (String[] row : results.getResults()) {
				// Each wearer is reloaded by id so every column is populated, then the function
				// fields from the join are laid over it.
				WearerDTO wearerDTO = queryForId(new WearerDTO(Long.parseLong(row[0])).getId());
				String functionDTO_ID = row[1];
				if (functionDTO_ID != null) {
					wearerDTO.setFunctionID(Long.parseLong(functionDTO_ID));
					wearerDTO.setFunctionDescription(row[2]);
				}
				wearerList.add(wearerDTO);
			}

		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		// Runs even after a failed query, on whatever wearers were collected.
		SmartBarcodeHelper.getInstance().filterWearersList(isReturnsRoute, wearerList);
		return wearerList;
	}

	/**
	 * Counts the matching inventory rows twice, once joined to a customer product with buyout
	 * charge 1 and once to one with any other charge. Returns true only for exactly one match with
	 * charge 1 and none without: counts (1,0) give true, (2,0) or (1,1) give false.
	 */
	public boolean isUniqueMatchMBYOWearerInventory(long customerID, String lockerCode, int productSortGroup) {
		try {
			boolean isUniqueMatchMBYO = false;

			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("select ");
			// The outer join matches customer products on customer and product only, so one
			// inventory row can be counted once per matching product row; rows without a product
			// row give NULL and are counted in neither total, since NULL fails both = 1 and <> 1.
			queryBuilder.append("(select count(1)\n");
			queryBuilder.append("          from PRODUCTDTO P, WEARERINVENTORYDTO WI, WEARERDTO W\n");
			queryBuilder.append("          left outer join CUSTOMERPRODUCTDTO CP\n");
			queryBuilder.append("            on CP.CUSTOMER_ID = W.CUSTOMERID\n");
			queryBuilder.append("           and CP.PRODUCTDTO_ID = WI.PRODUCTDTOID\n");
			queryBuilder.append("         where W.ID = WI.WEARERDTO_ID\n");
			queryBuilder.append("           and WI.PRODUCTDTOID = P.ID\n");
			queryBuilder.append("           and W.CUSTOMERID = ?\n");
			queryBuilder.append("           and SUBSTR(W.LOCKERCODE, -3) = ?\n");
			queryBuilder.append("           and P.PRODUCTSORTGROUP = ?\n");
			queryBuilder.append(" and CP.MERCHANDISEBUYOUTCHARGE = 1) as TOTALMBYO,\n ");
			queryBuilder.append("(select count(1)\n");
			queryBuilder.append("          from PRODUCTDTO P, WEARERINVENTORYDTO WI, WEARERDTO W\n");
			queryBuilder.append("          left outer join CUSTOMERPRODUCTDTO CP\n");
			queryBuilder.append("            on CP.CUSTOMER_ID = W.CUSTOMERID\n");
			queryBuilder.append("           and CP.PRODUCTDTO_ID = WI.PRODUCTDTOID\n");
			queryBuilder.append("         where W.ID = WI.WEARERDTO_ID\n");
			queryBuilder.append("           and WI.PRODUCTDTOID = P.ID\n");
			queryBuilder.append("           and W.CUSTOMERID = ?\n");
			queryBuilder.append("           and SUBSTR(W.LOCKERCODE, -3) = ?\n");
			queryBuilder.append("           and P.PRODUCTSORTGROUP = ?\n");
			queryBuilder.append(" and CP.MERCHANDISEBUYOUTCHARGE <> 1) as TOTALNONMBYO\n");

			// The same three arguments are bound twice, once for each subquery.
			GenericRawResults<String[]> results = queryRaw(queryBuilder.toString(), new String[] { String.valueOf(customerID), String.valueOf(lockerCode), String.valueOf(productSortGroup),
					String.valueOf(customerID), String.valueOf(lockerCode), String.valueOf(productSortGroup) });

			List<String[]> resultsList = results.getResults();
			if (!resultsList.isEmpty()) {
				String[] firstRow = resultsList.get(0);

				if (Integer.parseInt(firstRow[0]) == 1 && Integer.parseInt(firstRow[1]) == 0) {
					isUniqueMatchMBYO = true;
				}
				return isUniqueMatchMBYO;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return false;
	}

	/**
	 * True when at least one inventory row with the given wearerInventoryID belongs to a wearer of
	 * the customer whose locker code ends with the given three characters, for a product in the
	 * sort group.
	 */
	public boolean isForCurrentWearerInventory(long customerID, String lockerCode, int productSortGroup, long wearerInventoryID) {
		try {
			boolean isMatchForCurrentWearer = false;
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("select count(1)\n");
			queryBuilder.append(" from WearerDTO w, WearerInventoryDTO wi, ProductDTO p\n");
			queryBuilder.append("where w.id = wi.wearerDto_id\n");
			queryBuilder.append("and wi.productdtoID = p.id\n");
			queryBuilder.append("and w.customerID = ?\n");
			queryBuilder.append("and substr(w.lockerCode,-3) = ?\n");
			queryBuilder.append("and p.productSortGroup = ?\n");
			queryBuilder.append("and wi.wearerInventoryID = ?\n");

			GenericRawResults<String[]> results = queryRaw(queryBuilder.toString(),
					new String[] { String.valueOf(customerID), String.valueOf(lockerCode), String.valueOf(productSortGroup), String.valueOf(wearerInventoryID) });

			List<String[]> resultsList = results.getResults();
			if (!resultsList.isEmpty()) {
				String[] firstRow = resultsList.get(0);
				isMatchForCurrentWearer = Integer.parseInt(firstRow[0]) > 0;
				return isMatchForCurrentWearer;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return false;
	}

	/**
	 * Same match as isForCurrentWearerInventory but filtered on the wearer's wearerID instead of
	 * an inventory ID.
	 */
	public boolean isForCurrentWearer(long customerID, String lockerCode, int productSortGroup, long wearerID) {
		try {
			boolean isMatchForCurrentWearer = false;
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("select count(1)\n");
			queryBuilder.append(" from WearerDTO w, WearerInventoryDTO wi, ProductDTO p\n");
			queryBuilder.append("where w.id = wi.wearerDto_id\n");
			queryBuilder.append("and wi.productdtoID = p.id\n");
			queryBuilder.append("and w.customerID = ?\n");
			queryBuilder.append("and substr(w.lockerCode,-3) = ?\n");
			queryBuilder.append("and p.productSortGroup = ?\n");
			queryBuilder.append("and w.wearerID = ?\n");

			GenericRawResults<String[]> results = queryRaw(queryBuilder.toString(), new String[] { String.valueOf(customerID), String.valueOf(lockerCode), String.valueOf(productSortGroup), String.valueOf(wearerID) });

			List<String[]> resultsList = results.getResults();
			if (!resultsList.isEmpty()) {
				String[] firstRow = resultsList.get(0);
				isMatchForCurrentWearer = Integer.parseInt(firstRow[0]) > 0;
				return isMatchForCurrentWearer;
			}
		} catch (Exception e) {
			RaLog.e(TAG, e);
		}
		return false;
	}

	/**
	 * Deletes wearers of all customers that have no transaction and a wearerEmploymentID equal to
	 * -1, unlike deleteTemporaryWearersForCustomer, which is limited to one customer and also
	 * requires inactive rows.
	 */
	public void removeNewlyCreatedRecords() {
		try {
			DeleteBuilder<WearerDTO, Long> db = deleteBuilder();
			db.where().isNull("transactionDto_id").and().eq("wearerEmploymentID", "-1");
			db.delete();
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
	}
}
