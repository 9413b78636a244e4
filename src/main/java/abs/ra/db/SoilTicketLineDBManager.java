/*
 * Reads soil ticket lines for the current stop with raw SQL, using the current route's driving
 * date and the current stop id held by RouteAssistantApp. getSoilCountProductList joins each line
 * to its product, size, customer product, next delivery and transaction rows, and passes every row
 * to updateSoilCountProdByResult to fill a SoilCountProduct.
 * existsSoilCountLinesWithoutCountEntered counts non-auto-soil lines that have no matching
 * transaction. Both queries use the same transaction type value, so a transaction whose LONG1
 * holds a line's id counts as that line's entered count.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.SoilCountProduct;
import abs.ra.dao.SoilTicketLineDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will take care of data operations related to soil ticket objects.
 *
 */
public class SoilTicketLineDBManager extends
        RaBaseDaoImpl<SoilTicketLineDTO, Long> {

    public static final String TAG = SoilTicketLineDBManager.class.getName();

    /**
     * AUTOSOIL value of soil ticket lines that are not set to auto soil. This is
     * used for the query within the method
     * existsSoilCountLinesWithoutCountEntered.
     */
    public static final int SOILTICKET_AUTOSOIL = 0;

    public SoilTicketLineDBManager(Class<SoilTicketLineDTO> dataType)
            throws SQLException {
        super(dataType);
    }

    public SoilTicketLineDBManager(ConnectionSource connectionSource,
                                   Class<SoilTicketLineDTO> dataType) throws SQLException {
        super(connectionSource, dataType);
    }

    /**
     * Get all the standard soil count lines (the result should represent those
     * lines related to products that that customer has ticketed for at this
     * stop).<br>
     * The last soil count products are taken from the TransactionDTOs with type
     * SOILTICKET.
     *
     * @return The soil count products of the current stop.
     */
    public List<SoilCountProduct> getSoilCountProductList() {
        // Created before the try so that a failing query or row yields an empty or partly filled
        // list rather than null.
        List<SoilCountProduct> lstResult = new ArrayList<SoilCountProduct>();
        try {
            // Each IFNULL/CASE pair turns a blank customer code or description into null, so the
            // product's own value is used instead; for example, CUSTOMCODE '' falls back to
            // P.PRODUCTCODE.
            String columns = "select distinct ST.ID,\n"
                    + "       IFNULL(case CP.CUSTOMCODE\n"
                    + "              when '' then null\n"
                    + "              else CP.CUSTOMCODE\n"
                    + "              end, P.PRODUCTCODE) as PRODUCTCODE,\n"
                    + "       IFNULL(case CP.CUSTOMDESCRIPTION\n"
                    + "              when '' then null\n"
                    + "              else CP.CUSTOMDESCRIPTION\n"
                    + "              end, P.PRODUCTDESCRIPTION) as PRODUCTDESCRIPTION,\n"
                    + "       Z.SIZEDESCRIPTION,\n"
                    + "       ST.INVENTORY,\n"
                    + "       ST.AUTOSOIL,\n"
                    + "       T.ID,\n"
                    + "       CP.BILLINGSCREENID, \n"
                    + "       CP.SYSREPLPERC, \n"
                    + "       DI.DELIVERYDATE, \n"
                    + "       DI.QUANTITY \n";

            // The customer product must be active on the driving date (DATEACTIVE <= date <
            // DATEINACTIVE), and only next deliveries after that date are joined; all joins past
            // SIZEDTO are outer, so lines without such rows are still returned.
            String tables = "  from SOILTICKETLINEDTO ST\n"
                    + "  join STOPDTO S\n"
                    + "    on ST.STOPDTO_ID = S.ID\n"
                    + "  join PRODUCTDTO P\n"
                    + "    on P.ID = ST.PRODUCTDTO_ID\n"
                    + "  join SIZEDTO Z\n"
                    + "    on Z.ID = ST.SIZEDEFINITIONDTO_ID\n"
                    + "  left outer join CUSTOMERPRODUCTDTO CP\n"
                    + "    on (CP.CUSTOMER_ID = S.CUSTOMERID and\n"
                    + "       CP.PRODUCTDTO_ID = ST.PRODUCTDTO_ID and\n"
                    + "       CP.SIZEDTO_ID = ST.SIZEDEFINITIONDTO_ID and\n"
                    + "       CP.FINISHINGMETHODDTO_ID = ST.FINMETHODDTO_ID and\n"
                    + "       CP.DATEACTIVE <= ? and CP.DATEINACTIVE > ?)\n"
                    + "  left outer join NextDeliveryInfoDTO DI\n"
                    + "    on (DI.CUSTOMERID = S.CUSTOMERID and\n"
                    + "       DI.PRODUCTID = ST.PRODUCTDTO_ID and\n"
                    + "       DI.SIZEID = ST.SIZEDEFINITIONDTO_ID and        DI.DELIVERYDATE > ?)\n"
                    + "  left outer join TRANSACTIONDTO T\n"
                    + "    on (T.STOPDTO_ID = ST.STOPDTO_ID and T.TYPE = ? and T.LONG1 = ST.ID)\n"
                    + " where ST.STOPDTO_ID = ?\n";
            String orderBy = " order by PRODUCTCODE, SIZEDESCRIPTION\n";
            String query = columns + tables + orderBy;

            long drivingDate = RouteAssistantApp.getCurrentRoute()
                    .getDrivingDate();
            // Values are bound in placeholder order: driving date three times, for DATEACTIVE,
            // DATEINACTIVE and DELIVERYDATE, then the transaction type, then the stop id;
            // reordering the SQL requires reordering this array.
            GenericRawResults<String[]> rawResult = queryRaw(query, new String[]{
                    String.valueOf(drivingDate), String.valueOf(drivingDate),
                    String.valueOf(drivingDate),
                    String.valueOf(403),
                    String.valueOf(RouteAssistantApp.getCurrentStopID())});
            SoilCountProduct soilCountProduct;
            // The outer joins can return several rows for one line id, and DISTINCT does not merge
            // them when their delivery columns differ; the contains check, which relies on
            // SoilCountProduct.equals, keeps only the first row read for each id.
            for (String[] result : rawResult.getResults()) {
                soilCountProduct = new SoilCountProduct();
                soilCountProduct.setId(Long.parseLong(result[0]));
                if (lstResult.contains(soilCountProduct)) {
                    continue;
                }
                // Position 0 is passed because the line id sits in column 0 and the fields follow
                // from column 1.
                updateSoilCountProdByResult(result, soilCountProduct, 0);
                lstResult.add(soilCountProduct);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }

        return lstResult;
    }

    /**
     * Columns pos+1 to pos+10 follow the select list order, so any change to the columns must be
     * mirrored here. Columns from outer joins may be null and default to "0", while INVENTORY and
     * AUTOSOIL are parsed directly; a parse failure propagates to the caller's catch, which ends
     * the loop.
     */
    private static void updateSoilCountProdByResult(String[] result,
                                                    SoilCountProduct soilCountProduct, int pos) throws SQLException {
        soilCountProduct.setProductCode(result[pos + 1]);
        soilCountProduct.setProductDescription(result[pos + 2]);
        soilCountProduct.setSizeDescription(result[pos + 3]);
        soilCountProduct.setInventory(Integer.parseInt(result[pos + 4]));
        // Any AUTOSOIL value greater than 0 counts as auto soil, so 1 and 2 both give true.
        soilCountProduct.setAutoSoil(Integer.parseInt(result[pos + 5]) > 0);
        String sId = result[pos + 6];
        if (sId != null) {
            // A non-null transaction id triggers a separate lookup by primary key, so this runs
            // one extra query for each line that has a transaction.
            soilCountProduct.setTransactionDTO(DatabaseHelper.getInstance()
                    .getTransactionDBManager()
                    .queryForId(Long.valueOf(sId)));
        } else {
            soilCountProduct.setTransactionDTO(null);
        }
        sId = result[pos + 7];
        soilCountProduct.setBillingScreenID(Integer.parseInt(sId == null ? "0"
                : sId));
        sId = result[pos + 8];
        soilCountProduct.setSysReplPerc(Float.parseFloat(sId == null ? "0"
                : sId));
        sId = result[pos + 9];
        soilCountProduct
                .setNextDelDate(Long.parseLong(sId == null ? "0" : sId));
        sId = result[pos + 10];
        soilCountProduct.setNextDelQty(Integer.parseInt(sId == null ? "0" : sId));

    }

    /**
     * This method will check if the current stop has soil count lines, not set
     * to auto soil, without an entered count. An entered count is stored as a
     * transaction of type soil ticket, this is how we check it.
     *
     * @return Returns True if there is at least one such soil count line,
     * False otherwise.
     */
    public boolean existsSoilCountLinesWithoutCountEntered() {
        // Stays false if the query fails, so an error reads as no open lines.
        boolean exists = false;
        try {

            // A line counts as open when it belongs to the current stop, its AUTOSOIL equals
            // SOILTICKET_AUTOSOIL, and no transaction of the given type at the same stop has LONG1
            // equal to the line id.
            String myQuery = "select count(*)\n"
                    + "  from SOILTICKETLINEDTO ST, STOPDTO S\n"
                    + " where ST.STOPDTO_ID = S.ID\n"
                    + "   and ST.STOPDTO_ID = ?\n"
                    + "   and ST.AUTOSOIL = ?\n"
                    + "   and ST.ID not in (select T.LONG1\n"
                    + "                       from TRANSACTIONDTO T\n"
                    + "                      where T.STOPDTO_ID = ST.STOPDTO_ID\n"
                    + "                        and T.TYPE = ?)";

            GenericRawResults<String[]> rawResults = queryRaw(myQuery,
                    new String[]{
                            String.valueOf(RouteAssistantApp.getCurrentStopID()),
                            String.valueOf(SOILTICKET_AUTOSOIL),
                            String.valueOf(403)});

            // count(*) gives one row; a count of 3 sets exists to true, and a count of 0 leaves it
            // false.
            for (String[] arResult : rawResults.getResults()) {
                if (arResult[0] != null) {
                    exists = Integer.parseInt(arResult[0]) > 0;
                    break;
                }
            }

        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return exists;
    }
}
