/*
 * Reads and maintains customer product rows through the ORMLite DAO base class; each row ties a
 * customer to a product, size and finishing method, with prices and flags. Simple lookups use
 * query builders. Route-wide updates, the priced product list and the emblem and transaction
 * lookups use raw SQL over the stop, product, size, finishing method and transaction tables.
 * Several methods read app-wide state from RouteAssistantApp: the current customer, the current
 * route's driving date and the star size ID. Each method that runs a query itself catches any
 * exception, logs it with RaLog and returns a fallback, so a failure looks like a missing match to
 * the caller.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.FinishingMethodDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.ProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.SizeDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CustomerProductDBManager extends RaBaseDaoImpl<CustomerProductDTO, Long> {

    public static final String TAG = CustomerProductDBManager.class.getName();
    public CustomerProductDBManager(Class<CustomerProductDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public CustomerProductDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CustomerProductDTO.class);
    }

    /**
     * Sets activeYn on every customer product whose customer has a stop on any of the given
     * routes, finding those customers through STOPDTO in a subquery. The first placeholder is
     * activeYn and the rest are one per route ID, so the extra "0" and the route IDs have to line
     * up in that order; errors are only logged.
     */
    public void inactivateAllRecords(List<Long> routeList) {
        try {
            String query = "update CustomerProductDTO set activeYn = ? where customer_id in\n " +
                    "      (select S.CUSTOMERID from STOPDTO S where S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeList) + "))\n";
            updateRaw(query, Utils.getArgumentsWithList(routeList, String.valueOf(0)));
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Returns the lowest emblem template ID among this customer's active rows for the product and
     * finishing method whose dateInactive is today or later and whose template is itself active.
     * Returns -1 when none qualifies or the query fails.
     */
    public long getDefaultEmbTempForCustProdFm(long customerId, long productId, long fMethod){
        long tempId = -1;
        try {
            String query = " select min(plpc.emblemTemplateDto_id) \n "  +
                          "        from CustomerProductDTO plpc, EmblemTemplateDTO embT  \n" +
                          "        where plpc.customer_id = ? \n " +
                          "         and plpc.productDto_id = ? \n " +
                          "         and plpc.finishingMethodDto_id = ? \n " +
                          "         and plpc.activeYn = 1 \n " +
                          "         and plpc.dateInactive >= ?" +
                          "          and embT.id = plpc.emblemTemplateDto_id " +
                          "         and embT.activeYN = 1  \n";

            // Today's date is converted with ABSDateUtils into the long form that dateInactive is
            // compared against.
            String dateToday = ABSDateUtils.fromLocalDateToLong(ABSDateUtils.getLocalDate()) + "";
            List<String[]> results = queryRaw(query, new String[] {customerId+" ", productId + " ", fMethod + " ", dateToday + " "}).getResults();
            // An aggregate min() without grouping returns one row even when nothing matches,
            // holding null in that case; the null check keeps tempId at -1 instead of failing in
            // Long.parseLong.
            for (String[] line : results) {
                if (line[0] != null) {
                    tempId = Long.parseLong(line[0]);
                }
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return tempId;
    }

    /**
     * True when at least one of the customer's products has typeOfMerchandise 2; false when none
     * match or the query fails.
     */
    public boolean hasCustomerGarments(long customerID) {
        boolean hasGarments = false;
        try {
            QueryBuilder<CustomerProductDTO, Long> billQueryBuilder = queryBuilder();
            QueryBuilder<ProductDTO, Long> productQueryBuilder = DatabaseHelper.getInstance().getProductDbMgr().queryBuilder();
            productQueryBuilder.where().eq("typeOfMerchandise", 2);
            billQueryBuilder.where().eq("customer_id", customerID);
            // The join links the two builders through the foreign key from customer product to
            // product, so the product filter narrows the customer's rows.
            billQueryBuilder.join(productQueryBuilder);
            hasGarments =  !billQueryBuilder.query().isEmpty();
        }catch (Exception e){
            RaLog.e(TAG, e);
        }
        return hasGarments;
    }
    /**
     * Loads every customer product and keys it by customer ID and plpc ID joined with an
     * underscore; for example, customer 42 with plpc 7 becomes "42_7". Rows that share both values
     * collapse to the last one read, and a failed query yields an empty map.
     */
    public HashMap<String, CustomerProductDTO> getCustomerProductHashMap() {
        HashMap<String, CustomerProductDTO> customerProductHashMap = new HashMap<>();
        try {
            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            ArrayList<CustomerProductDTO> customerProductList = (ArrayList<CustomerProductDTO>)  qb.query();

            for (CustomerProductDTO customerProduct : customerProductList) {
                customerProductHashMap.put(customerProduct.getCustomerID()+"_"+customerProduct.getPlpcID(),customerProduct);
            }
        }catch (Exception e){
            RaLog.e(TAG, e);
        }

        return customerProductHashMap;
    }

    /**
     * Looks up by plpc_id, not by the row's own ID, and returns the first match or null. A failed
     * query instead returns a new, empty DTO, so null alone does not reveal every miss.
     */
    public CustomerProductDTO getCustomerProduct(long key) {
        try {
            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            qb.where().eq("plpc_id",key);
            return qb.queryForFirst();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new CustomerProductDTO();
    }

    /**
     * Counts the customer's rows instead of loading them; false when the count is zero or the
     * query fails.
     */
    public boolean existRecordsForCustomer(long customerId) {
        try {

            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            qb.where().eq("customer_id", customerId);
            long countRecords = qb.countOf();
            return countRecords > 0;
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return false;
    }

    /**
     * Passing 0 as the consumption point ID turns off the consumption point join and filter in the
     * overload below.
     */
    public List<CustomerProductDTO> getCustomerProductList(boolean isTruckStock) {
        return this.getCustomerProductList(isTruckStock, 0);
    }

    /**
     * Builds one raw query for the current customer's products that are still active on the
     * current route's driving date, sorted by product code. Each row carries size and finishing
     * method descriptions, prices and a matching delivery frequency row. A non-zero
     * consumptionPointId keeps only products linked to that consumption point, and isTruckStock
     * keeps only products present in TRUCKSTOCKDTO. Each row is copied by column position into a
     * DTO with partly filled product, size and finishing method objects.
     */
    public List<CustomerProductDTO> getCustomerProductList(boolean isTruckStock, long consumptionPointId) {
        List<CustomerProductDTO> customerProductList = new ArrayList<>();
        RouteDTO currentRoute = RouteAssistantApp.getCurrentRoute();
        try {
            StringBuilder query = new StringBuilder();
            // The custom description and code replace the product's own only when they are neither
            // null nor empty, because IFNULL turns null into '' before the comparison.
            query.append("select CP.ID,\n" +
                    "\t\tCP.PLPC_ID,\n" +
                    "       CP.PRODUCTDTO_ID,\n" +
                    "       (case\n" +
                    "         when IFNULL(CP.CUSTOMDESCRIPTION, '') = '' then\n" +
                    "          P.PRODUCTDESCRIPTION\n" +
                    "         else\n" +
                    "          CP.CUSTOMDESCRIPTION\n" +
                    "       end) PRODUCTDESCRIPTION,\n" +
                    "       (case\n" +
                    "         when IFNULL(CP.CUSTOMCODE, '') = '' then\n" +
                    "          P.PRODUCTCODE\n" +
                    "         else\n" +
                    "          CP.CUSTOMCODE\n" +
                    "       end) PRODUCTCODE,\n" +
                    "       CP.SIZEDTO_ID,\n" +
                    "       Z.SIZEDESCRIPTION,\n" +
                    "       CP.FINISHINGMETHODDTO_ID,\n" +
                    "       F.FINISHINGMETHODCODE,\n" +
                    "       F.FINISHINGMETHODDESCRIPTION,\n" +
                    "       CP.BILLINGSCREENID,\n" +
                    "       CP.DELIVERYSCREENID,\n" +
                    "       CP.WASHPRICE,\n" +
                    "       CP.RENTPRICE,\n" +
                    "       CP.SALESPRICE,\n" +
                    "       CP.REPLACEMENTPRICE,\n" +
                    "       CPDF.ID\n" +
                    "  from CUSTOMERPRODUCTDTO CP\n");
            // This join and the consumption point filter near the end are added under the same
            // condition; adding only one would either leave cpp undefined or drop the restriction.
            if (consumptionPointId != 0) {
                query.append("JOIN ConsumpPointProdDTO cpp ON cp.id = cpp.customerProduct_id");
            }
            // The left join keeps products that have no delivery frequency row at or above the
            // customer's minimum delivery frequency, giving a null CPDF.ID for them. A product
            // with several such rows appears once per row.
            query.append("  left outer join CUSTOMERPRODDELFDTO CPDF\n" +
                    "    on CP.ID = CPDF.CUSTOMERPRODUCT_ID and CPDF.DELIVERYFREQUENCY >=\n" +
                    "       (select C.MINDELIVERYFREQUENCY\n" +
                    "          from CUSTOMERDTO C\n" +
                    "         where C.ID = CP.CUSTOMER_ID), PRODUCTDTO P, SIZEDTO Z,\n" +
                    " FINISHINGMETHODDTO F\n");
            // Truck stock is cross-joined here and tied to the product by TS.ID further down, so
            // both appends hang on the same flag.
            if (isTruckStock) {
                query.append(" ,TRUCKSTOCKDTO TS\n");
            }
            // The bound values are, in order, the current customer ID and the driving date;
            // dateinactive must be strictly later than the driving date.
            query.append(" where CP.CUSTOMER_ID = ?\n" +
                    "   and P.ID = CP.PRODUCTDTO_ID\n" +
                    "   and Z.ID = CP.SIZEDTO_ID\n" +
                    "   and F.ID = CP.FINISHINGMETHODDTO_ID" +
                    "   and CP.dateinactive > ? \n");
            if (isTruckStock) {
                query.append(" and TS.ID = CP.PRODUCTDTO_ID\n");
            }
            if (consumptionPointId != 0) {
                // The consumption point ID is written into the SQL as a number instead of being
                // bound, so the argument array holds two values whatever the flags are.
                query.append(" and cpp.consumptionPoint_id = " + consumptionPointId);
            }
            query.append(" order by PRODUCTCODE asc");

            // With no current route, reading the driving date throws before the query runs and the
            // method returns an empty list.
            List<String[]> results = queryRaw(query.toString(), new String[]{String.valueOf(RouteAssistantApp.getCurrentCustomerID()), String.valueOf(currentRoute.getDrivingDate())}).getResults();
            // Columns 0 to 11 are parsed without null checks. A null in any of them throws, the
            // catch ends the loop, and the products collected so far are returned.
            for (String[] line : results) {
                CustomerProductDTO cpDTO = new CustomerProductDTO();
                cpDTO.setId(Long.parseLong(line[0]));
                cpDTO.setPlpcID(Long.parseLong(line[1]));
                cpDTO.setProductDTO(new ProductDTO(Long.parseLong(line[2])));
                cpDTO.getProductDTO().setProductDescription(line[3]);
                cpDTO.getProductDTO().setProductCode(line[4]);
                cpDTO.setSizeDTO(new SizeDTO(Long.parseLong(line[5])));
                cpDTO.getSizeDTO().setSizeDescription(line[6]);
                cpDTO.setFinMethodDTO(new FinishingMethodDTO(Long.parseLong(line[7])));
                cpDTO.getFinMethodDTO().setFinishingMethodCode(line[8]);
                cpDTO.getFinMethodDTO().setFinishingMethodDescription(line[9]);
                cpDTO.setBillingScreenId(Integer.parseInt(line[10]));
                cpDTO.setDeliveryScreenId(Integer.parseInt(line[11]));
                // Null prices are skipped, and the DTO keeps its own default for them.
                if (line[12] != null) {
                    cpDTO.setWashPrice(Double.parseDouble(line[12]));
                }
                if (line[13] != null) {
                    cpDTO.setRentPrice(Double.parseDouble(line[13]));
                }
                if (line[14] != null) {
                    cpDTO.setSalesPrice(Double.parseDouble(line[14]));
                }
                if (line[15] != null) {
                    cpDTO.setReplacementPrice(Double.parseDouble(line[15]));
                }
                // Column 16 is the left-joined delivery frequency row ID and is null when no
                // frequency qualified.
                if (line[16] != null) {
                    cpDTO.setDeliveryFrequencyId(Long.parseLong(line[16]));
                }
                customerProductList.add(cpDTO);
            }
        } catch (Exception e){
            RaLog.e(TAG, e);
        }
        return customerProductList;
    }

    /**
     * True if any row for this customer and product has merchandiseBuyoutCharge set, whatever its
     * size or finishing method.
     */
    public boolean isCustomerProductMBYO(long customerId, long productId) {
        boolean res = false;
        try {
            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            qb.where().eq("customer_id", customerId).and().eq("productDto_id",
                    productId).and().eq("merchandiseBuyoutCharge", Boolean.TRUE);
            long countRecords = qb.countOf();
            res = countRecords > 0;
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return res;
    }

    /**
     * Same count-based test as above, but on the shouldEnableIncreaseDecreaseBtn flag; a failed
     * query also gives false.
     */
    public boolean enableIncreaseDecreaseBtn(long customerId, long productId) {
        boolean res = false;
        try {
            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            qb.where().eq("customer_id", customerId).and().eq("productDto_id",
                    productId).and().eq("shouldEnableIncreaseDecreaseBtn", Boolean.TRUE);
            long countRecords = qb.countOf();
            res = countRecords > 0;
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return res;
    }

    /**
     * Matches the inventory's product and finishing method and either its own size or the star
     * size. No ordering is set, so when rows exist for both sizes, which one comes first is up to
     * the database. Null means no match or a failure.
     */
    public CustomerProductDTO getCustomerProduct(long customerId, WearerInventoryDTO wearerInventory) {
        try {
            long sizeStarId = RouteAssistantApp.getSizeStarID();
            List<Long> sizes = Arrays.asList(wearerInventory.getSizeDTO().getId(), sizeStarId);
            QueryBuilder<CustomerProductDTO, Long> cpQueryBuilder = queryBuilder();
            cpQueryBuilder.where().eq("customer_id", customerId).and().eq("productDto_id",
                    wearerInventory.getProductDTO()).and().eq("finishingMethodDto_id",
                    wearerInventory.getFinishingMethodDTO()).and().in("sizeDto_id", sizes);
            return cpQueryBuilder.queryForFirst();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Translates the invoice line's product, size and finishing method codes into IDs through
     * their own managers, then needs an exact match on all three; the single-value in() acts as an
     * equality test.
     */
    public CustomerProductDTO getCustomerProduct(long customerId, InvoiceLineDTO invoiceLine) {
        try {
            QueryBuilder<CustomerProductDTO, Long> cpQueryBuilder = queryBuilder();
            long productId = DatabaseHelper.getInstance().getProductDbMgr().getProductIdForCode(invoiceLine.getCode());
            long sizeId = DatabaseHelper.getInstance().getSizeDBMgr().getSizeIdForCode(invoiceLine.getSizeCode());
            long finMethodId = DatabaseHelper.getInstance().getFinishingMethodDBMgr().getFinishingMethodIdForCode(invoiceLine.getFinMethodCode());
            cpQueryBuilder.where().eq("customer_id", customerId).and().eq("productDto_id",
                    productId).and().eq("finishingMethodDto_id", finMethodId).and().in("sizeDto_id",
                    sizeId);
            return cpQueryBuilder.queryForFirst();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Returns the customer products referenced by transactions of the given type for this wearer
     * inventory and product, filling only the row ID and the product ID. An empty list means no
     * match or a failed query.
     */
    public List<CustomerProductDTO> existsGarmentReplaceTransactionForQuitedWearerInventory(int transactionType, long wearerInventoryId, long productId) {
        List<CustomerProductDTO> customerProducts = new ArrayList<>();
        try {
            String query = "select C.ID, C.PRODUCTDTO_ID\n" +
                    "  from TRANSACTIONDTO T, CUSTOMERPRODUCTDTO C\n" +
                    " where T.CUSTOMERPRODUCT_ID = C.ID\n" +
                    "   and T.TYPE = ?\n" +
                    "   and T.WEARERINVID = ?\n" +
                    "   and C.PRODUCTDTO_ID = ?\n";
            List<String[]> results = queryRaw(query, new String[]{String.valueOf(transactionType),
                    String.valueOf(wearerInventoryId), String.valueOf(productId)}).getResults();
            for (String[] line : results) {
                CustomerProductDTO cpDTO = new CustomerProductDTO();
                cpDTO.setId(Long.parseLong(line[0]));
                cpDTO.setProductDTO(new ProductDTO(Long.parseLong(line[1])));
                customerProducts.add(cpDTO);
            }
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return customerProducts;
    }

    /**
     * Takes the first row for customer and product, ignoring size and finishing method; null when
     * none exists, a blank DTO when the query fails.
     */
    public CustomerProductDTO getCustomerProductCoverted(long customerId, long productId) {
        try {
            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            qb.where().eq("customer_id", customerId).and().eq("productDto_id", productId);
            return qb.queryForFirst();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new CustomerProductDTO();
    }

    /**
     * Follows productConvertedId, which is looked up as a plpc_id through
     * getCustomerProduct(long), and returns that row's product code. Returns null when there is no
     * row, when the converted ID is zero or negative, or when the converted row is missing.
     */
    public String getProductCodeConverted(long customerId, long productId){
        CustomerProductDTO cpDTO = getCustomerProductCoverted(customerId,productId);
        if (cpDTO != null && cpDTO.getProductConvertedId() >0){
            CustomerProductDTO converted = getCustomerProduct(cpDTO.getProductConvertedId());
            if (converted != null) {
                return converted.getProductDTO().getProductCode();
            }
        }
        return null;
    }


    /**
     * Same chain as getProductCodeConverted, but returns the converted row's whole ProductDTO.
     */
    public ProductDTO getProductConverted(long customerId, long productId){
        CustomerProductDTO cpDTO = getCustomerProductCoverted(customerId,productId);
        if (cpDTO != null && cpDTO.getProductConvertedId() >0){
            CustomerProductDTO converted = getCustomerProduct(cpDTO.getProductConvertedId());
            if (converted != null) {
                return converted.getProductDTO();
            }
        }
        return null;
    }
    /**
     * Exact match on customer, product, size and finishing method; null when nothing matches or
     * the query fails.
     */
    public CustomerProductDTO getCustomerProduct(long customerId, long productId, long size, long finMethodId) {
        try {
            QueryBuilder<CustomerProductDTO, Long> qb = queryBuilder();
            qb.where().eq("customer_id", customerId).and().eq("productDto_id", productId)
                    .and().eq("sizeDto_id", size)
                    .and().eq("finishingMethodDto_id", finMethodId);
            return qb.queryForFirst();
        }
        catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return null;
    }

    /**
     * Uses the current customer from RouteAssistantApp and tries the exact size before the star
     * size; returns null when neither lookup finds a row.
     */
    public CustomerProductDTO getCustomerProductExtended(long productId, long sizeId, long finishingMethodId) {
        CustomerProductDTO res = getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(),
                productId, sizeId, finishingMethodId);
        if (res != null) {
            return res;
        }
        // Fall back to the product defined with the generic "star" size
        res = getCustomerProduct(RouteAssistantApp.getCurrentCustomerID(), productId,
                RouteAssistantApp.getSizeStarID(), finishingMethodId);
        return res;
    }


    /**
     * Deletes the customer products of every customer with a stop on any of the given routes. With
     * isPlaceholder set, only rows whose PLPC_ID is -1 are removed.
     */
    public void deleteOldCustomerProducts(List<Long> routeID, boolean isPlaceholder) {
        try {
            StringBuilder query = new StringBuilder(
                    "delete from CUSTOMERPRODUCTDTO\n" +
                    " where ID in (select CP.ID\n" +
                    "                from CUSTOMERPRODUCTDTO CP, STOPDTO S\n" +
                    "               where CP.CUSTOMER_ID = S.CUSTOMERID\n");
            if (isPlaceholder) {
                // This condition must be added inside the subquery before the route clause, which
                // closes both parentheses.
                query.append(" and CP.PLPC_ID = -1");
            }
                      query.append("                 and S.ROUTEDTO_ID in (" + Utils.getInPlaceholdersForList(routeID) + "))\n");
            // The only placeholders are the route IDs, so no leading flag value is passed here,
            // unlike in inactivateAllRecords.
            updateRaw(query.toString(), Utils.getArgumentsWithList(routeID));
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
}
