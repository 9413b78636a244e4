/*
 * Reads reason codes from the local ORMLite database, filtered by device, by a category column, by
 * gain/lost type, by no-scan delivery or by transaction type. Transaction-type filtering goes
 * through TransactionTypeReasonDTO link rows, taken from the DatabaseHelper singleton, either with
 * the ORMLite join builder or with raw SQL mapped column by column. Every lookup catches and logs
 * SQLException, so a database error reaches callers as null or as an empty or partial list rather
 * than as an exception.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.TransactionTypeReasonDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AdjustmentReasonDBManager extends RaBaseDaoImpl<ReasonCodeDTO, Long> {
    private static final String TAG = AdjustmentReasonDBManager.class.getName();

    public AdjustmentReasonDBManager(Class<ReasonCodeDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public AdjustmentReasonDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ReasonCodeDTO.class);
    }

    /**
     * Get all the Adjustment Reasons found for a specific id
     */
    public List<ReasonCodeDTO> getAllAdjustmentReasonsForMobileDeviceData(long mobileDeviceDataId) {

        // This stays null if the query throws, so callers must handle null as well as an empty
        // list.
        List<ReasonCodeDTO> adjustmentReasonsForMobileDataList = null;

        try {
            QueryBuilder<ReasonCodeDTO, Long> queryBuilder = queryBuilder();
            // The query matches on the foreign-key column directly, so only the device ID is
            // needed, not a loaded MobileDeviceDataDTO.
            queryBuilder.where().eq("mobileDeviceData_id", mobileDeviceDataId);

            adjustmentReasonsForMobileDataList = queryBuilder.query();


        } catch (SQLException ex) {
            RaLog.e(MobileDeviceDataDBManager.class.getName(), "SQLException during getAllAdjustmentReasonsForMobileDeviceData", ex);
        } catch (Exception ex) {
            RaLog.e(MobileDeviceDataDBManager.class.getName(), "Exception during getAllAdjustmentReasonsForMobileDeviceData", ex);
        }
        return adjustmentReasonsForMobileDataList;
    }

    public List<ReasonCodeDTO> getAllCategoryReasons(String category) {
        List<ReasonCodeDTO> categoryList = null;
        try {

            QueryBuilder<ReasonCodeDTO, Long> queryBuilder = queryBuilder();
            // The argument is a column name, not a value: rows whose named column equals the
            // string "true" are returned, for example passing "orderingReason" filters on that
            // column. An unknown column name makes eq throw, the generic catch logs it, and null
            // is returned.
            queryBuilder.where().eq(category, "true");
            categoryList = queryBuilder.query();


        } catch (SQLException ex) {
            RaLog.e(MobileDeviceDataDBManager.class.getName(), "SQLException during getAllCategoryReasons", ex);
        } catch (Exception ex) {
            RaLog.e(MobileDeviceDataDBManager.class.getName(), "Exception during getAllCategoryReasons", ex);
        }
        return categoryList;
    }

    /**
     * Get all adjustment reasons code
     *
     * @param billingAdjReason    reason of adjust
     * @param undeliverableReason undeliverable reason filter
     * @param transactionTypeId   transaction type
     * @return List of dto
     */
    public List<ReasonCodeDTO> getAllReasonCodeForAdjust(Boolean billingAdjReason, Boolean undeliverableReason,
                                                         Boolean inventoryAdjReason, Boolean lossChargeReason,
                                                         int transactionTypeId) {
        List<ReasonCodeDTO> reasonCodeList = null;
        try {
            // The link rows come from the transaction-type reason manager held by the
            // DatabaseHelper singleton.
            DatabaseHelper mHelper = DatabaseHelper.getInstance();
            QueryBuilder<TransactionTypeReasonDTO, Long> ttypeRsnqBuilder = mHelper.getTransTypeReasonDBMgr().queryBuilder();
            // and(2) combines the two preceding eq clauses, keeping link rows for this transaction
            // type and the currently selected mobile device.
            ttypeRsnqBuilder.where().eq("transactionType_ID", transactionTypeId)
                    .eq("mobileDeviceDataDTO_ID", RouteAssistantApp.getCurrentMobileDeviceID())
                    .and(2);

            QueryBuilder<ReasonCodeDTO, Long> reasonCodeBuilder = queryBuilder();
            Where<ReasonCodeDTO, Long> where = reasonCodeBuilder.where();
            // Each non-null flag adds one eq clause and increments whereCount, so and(whereCount)
            // combines exactly those clauses, and a null flag leaves its column unfiltered. For
            // example, billing true, undeliverable null, inventory false and loss null give two
            // clauses and and(2).
            int whereCount = 0;
            if (billingAdjReason != null) {
                where.eq("billingAdjReason", billingAdjReason);
                whereCount++;
            }
            if (undeliverableReason != null) {
                where.eq("undeliverableReason", undeliverableReason);
                whereCount++;
            }
            if (inventoryAdjReason != null) {
                where.eq("inventoryAdjReason", inventoryAdjReason);
                whereCount++;
            }
            if (lossChargeReason != null) {
                where.eq("lossChargeReason", lossChargeReason);
                whereCount++;
            }
            where.and(whereCount);
            // Ascending sequenceNumber ordering is declared on the link-row builder before that
            // builder is joined in.
            ttypeRsnqBuilder.orderBy("sequenceNumber", true);

            // The join is an inner join, so only reason codes with at least one link row passing
            // the transaction-type and device filters are returned.
            reasonCodeList = reasonCodeBuilder.join(ttypeRsnqBuilder).query();

        } catch (SQLException sqlExp) {
            // Only SQLException is caught here, and in that case the list stays null.
            RaLog.e(StopDBManager.class.getName(), "exception during getAllReasonCodeForAdjust", sqlExp);
        }
        return reasonCodeList;
    }

    /**
     * Get the reason codes linked to a transaction type for the current mobile device
     *
     * @return List<ReasonCodeDTO>
     */
    public List<ReasonCodeDTO> getAllReasonCodesByTransactionType(final long transactionType) {
        // The list starts empty, so a failure before the loop returns an empty list, and a failure
        // mid-loop returns the rows already mapped.
        final List<ReasonCodeDTO> result = new ArrayList<>();
        try {
            // The two ? placeholders are bound by position to the transaction type and then the
            // current mobile device ID. Rows are ordered by link sequence, then by description.
            final String sql = "select RC.ID,\n" +
                    "       RC.BILLINGADJREASON,\n" +
                    "       RC.BYPASSCUSTOMERINSURANCE,\n" +
                    "       RC.NOSCANDELIVERY,\n" +
                    "       RC.CODE,\n" +
                    "       RC.DESCRIPTION,\n" +
                    "       RC.FIRSTISSUEREASON,\n" +
                    "       RC.GAINLOSTREASON,\n" +
                    "       RC.INVENTORYADJREASON,\n" +
                    "       RC.LOSSCHARGEREASON,\n" +
                    "       RC.MOBILEDEVICEDATA_ID,\n" +
                    "       RC.ORDERINGREASON,\n" +
                    "       RC.UNDELIVERABLEOPTION,\n" +
                    "       RC.UNDELIVERABLEREASON\n" +
                    "  from TRANSACTIONTYPEREASONDTO TT\n" +
                    "  join REASONCODEDTO RC\n" +
                    "    on TT.REASONCODE_ID = RC.ID\n" +
                    "   and TT.TRANSACTIONTYPE_ID = ?\n" +
                    "   and TT.MOBILEDEVICEDATADTO_ID = ?\n" +
                    " order by TT.SEQUENCENUMBER, RC.DESCRIPTION";
            // Each row arrives as a String array in select-list order, and the indexes below
            // depend on that order, so reordering the selected columns breaks the mapping.
            final GenericRawResults<String[]> results =
                    queryRaw(sql,
                            String.valueOf(transactionType),
                            String.valueOf(RouteAssistantApp.getCurrentMobileDeviceID())
                    );
            for (final String[] record : results.getResults()) {
                final ReasonCodeDTO r = new ReasonCodeDTO(Long.parseLong(record[0]));
                // The reason fields are passed to their setters as raw text, unlike the flags
                // parsed in this loop.
                r.setBillingReason(record[1]);
                // A boolean column may come back as "1" or as "true" in any case. Any other text,
                // such as "0", or a null maps to false.
                r.setByPassCustomerInsurance("1".equals(record[2]) || Boolean.parseBoolean(record[2]));
                r.setNoScanDelivery("1".equals(record[3]) || Boolean.parseBoolean(record[3]));
                r.setCode(record[4]);
                r.setDescription(record[5]);
                r.setFirstIssueReason("1".equals(record[6]) || Boolean.parseBoolean(record[6]));
                r.setGainLostReason(record[7]);
                r.setInventoryReason(record[8]);
                r.setLossChargeReason(record[9]);
                // Only the device row's ID is set, and the rest of MobileDeviceDataDTO is not
                // loaded.
                MobileDeviceDataDTO mb = new MobileDeviceDataDTO(Long.parseLong(record[10]));
                r.setMobileDeviceData(mb);
                r.setOrderingReason(record[11]);
                // A null or non-numeric value throws NumberFormatException here, which ends the
                // loop through the catch below.
                r.setUndeliverableOption(Integer.parseInt(record[12]));
                r.setUndeliverableReason(record[13]);
                result.add(r);
            }
        } catch (final Exception ex) {
            // Any exception is logged and swallowed here.
            RaLog.e(TAG, ex);
        }

        return result;
    }

    /**
     * Get Gained|Lost reason codes
     * @param isGainedLostReason gained or lost reason
     * @return {List<ReasonCodeDTO>}
     */
    public List<ReasonCodeDTO> getAllGainLostReasonsByType(String isGainedLostReason){
        List<ReasonCodeDTO> reasonCodeDTOS = null;
        try {
            QueryBuilder<ReasonCodeDTO, Long> reasonCodeBuilder = queryBuilder();
            // This is an exact match on the gainLostReason column, and the list stays null if the
            // query fails.
            Where<ReasonCodeDTO, Long> where = reasonCodeBuilder.where();
            where.eq("gainLostReason", isGainedLostReason);
            reasonCodeDTOS = reasonCodeBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG,"",e);
        }
        return reasonCodeDTOS;
    }

    public List<ReasonCodeDTO> getAllBillingAdjustmentReasonsForCreditInFull() {
        List<ReasonCodeDTO> reasonCodeList = null;

        try {
            DatabaseHelper mHelper = DatabaseHelper.getInstance();
            // Link rows here are filtered by transaction type only, not by mobile device as in
            // getAllReasonCodeForAdjust.
            QueryBuilder<TransactionTypeReasonDTO, Long> ttypeRsnqBuilder = mHelper.getTransTypeReasonDBMgr().queryBuilder();
            // 701 is the credit in full transaction type
            ttypeRsnqBuilder.where().eq("transactionType_ID", 701);

            QueryBuilder<ReasonCodeDTO, Long> reasonCodeBuilder = queryBuilder();
            // Only pure billing-adjustment reasons pass: billingAdjReason must be true, every
            // other flag false and gainLostReason empty. Each and() joins the clauses on either
            // side of it.
            reasonCodeBuilder.where().eq("billingAdjReason", true)
                    .and()
                    .eq("inventoryAdjReason", false)
                    .and()
                    .eq("lossChargeReason", false)
                    .and()
                    .eq("orderingReason", false)
                    .and()
                    .eq("gainLostReason", "")
                    .and()
                    .eq("undeliverableReason", false);
            ttypeRsnqBuilder.orderBy("sequenceNumber", true);
            // The inner join keeps only those reasons that have a credit-in-full link row, with
            // the sequence ordering declared on the link builder.
            reasonCodeList = reasonCodeBuilder.join(ttypeRsnqBuilder).query();
        } catch (SQLException e) {
            RaLog.e(TAG, "", e);
        }
        return reasonCodeList;
    }

    public List<ReasonCodeDTO> getAllReasonCodesForNoScanDelivery() {
        // Unlike most lookups here, an SQLException leaves this empty list as the result rather
        // than null.
        List<ReasonCodeDTO> noScanList = new ArrayList<>();
        try {
            QueryBuilder<ReasonCodeDTO, Long> reasonCodeBuilder = queryBuilder();
            reasonCodeBuilder.where().eq("noscandelivery",true);
            noScanList = reasonCodeBuilder.query();
        } catch (SQLException e) {
            RaLog.e(TAG,e);
        }
        return noScanList;
    }
}
