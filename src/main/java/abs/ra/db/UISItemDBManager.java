package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.CustomerProductDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.UISItemDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link UISItemDBManager} extends the {@link RaBaseDaoImpl} class for more detail It is responsible for manipulating the
 * information required for the {@link UISItemDTO}.
 */

public class UISItemDBManager extends RaBaseDaoImpl<UISItemDTO, Long> {

    /**
     * The tag for logging
     */
    private static final String TAG = UISItemDBManager.class.getName();

    /**
     * Constructor for {@link UISItemDBManager}
     *
     * @param connectionSource
     *            for holding the connection to the database
     * @param clazz
     *            {@link UISItemDTO} class
     * @throws SQLException
     *             Any sql exception will be thrown
     */
    public UISItemDBManager(ConnectionSource connectionSource, Class<UISItemDTO> clazz) throws SQLException {
        super(connectionSource, clazz);
    }

    /**
     * Constructor for {@link UISItemDBManager}
     *
     * @param clazz
     *            {@link UISItemDTO} class
     * @throws SQLException
     *             Any sql exception will be thrown
     */
    public UISItemDBManager(Class<UISItemDTO> clazz) throws SQLException {
        super(clazz);
    }

    /**
     * Indicates if there is any UIS service in the current customer
     *
     * @return <code>true</code> there is an UIS, <code>false</code> there is not
     */
    public boolean existsUniqueItemServicesOnCurrentCustomer() {
        return !retrieveListOfUniqueItemService().isEmpty();
    }

    /**
     * This method will return a list of unique item services that are available for the current {@link CustomerDTO}
     *
     * @return A list of unique item service that are available for the current {@link CustomerDTO}
     */
    public List<UISItemDTO> retrieveListOfUniqueItemService() {
        List<UISItemDTO> uisList = new ArrayList<UISItemDTO>();
        try {
            QueryBuilder<UISItemDTO, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("customerId", RouteAssistantApp.getCurrentStop().getCustomerID());
            uisList = queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return uisList;
    }

    /**
     *This method indicates whether any uis need handling
     *
     * @return <code>true</code> if the current customer has any {@link UISItemDTO} with an id code whose status code
     *         is not "1" and lower than "5", or whose service status code is "21", or else return false
     */
    public boolean existsUISItemNeedAction() {
        boolean isExists = false;
        UISItemDTO uisItemDTO = null;
        try {
            QueryBuilder<UISItemDTO, Long> queryBuilder = queryBuilder();
            Where<UISItemDTO, Long> where = queryBuilder.where();
            where.eq("customerId", RouteAssistantApp.getCurrentStop().getCustomerID());
            where.or(where.ne("statusCode", "1").and().lt("statusCode", "5"), where.eq("serviceStatusCode", "21"));
            where.isNotNull("idCode");
            where.and(3);
            uisItemDTO = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        if (uisItemDTO != null) {
            isExists = true;
        }
        return isExists;
    }

    /**
     * This method will retrieve a {@link UISItemDTO} from the local database where it is available for the current
     * customer and has the current id
     *
     * @param idCode_
     *            this unique id for the uis
     * @return if exists return it, other wise returns null
     */
    public UISItemDTO getUISForCurrentCustomer(String idCode_) {
        UISItemDTO uisItemDTO = null;
        try {
            QueryBuilder<UISItemDTO, Long> queryBuilder = queryBuilder();
            Where<UISItemDTO, Long> where = queryBuilder.where();
            where.eq("customerId", RouteAssistantApp.getCurrentStop().getCustomerID())
                    .and()
                    .eq("idCode", idCode_);
            uisItemDTO = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return uisItemDTO;
    }

    /**
     * Checks if there is a UISITEMDTO has a certain id for a customer of the current route
     *
     * @param idCode_ the id to be checked on the route
     * @return <code>true</code> if it exists, other wise returns false
     */
    public boolean existsUISItemForCurrentRoute(String idCode_) {
        if ("".equals(idCode_)) {
            return false;
        }
        UISItemDTO uisItemDTO = null;
        try {
            //全客户Id
            QueryBuilder queryBuilder = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            queryBuilder.selectColumns("customerID");
            Where where = queryBuilder.where();
            where.eq("routeDto_id", RouteAssistantApp.getCurrentRouteID());
            //uisID下的UISITEMDTO对象
            QueryBuilder<UISItemDTO, Long> qb = queryBuilder();
            qb.where().eq("idCode", idCode_).and().in("customerId", queryBuilder);
            uisItemDTO = qb.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
            return false;
        }
        return uisItemDTO != null;
    }

    /**
     * This method will retrieve a list of UISITEMDTO IDs for a certain customerproductDTO<br>
     * Only items of the customer and product of the given {@link CustomerProductDTO} are returned, whose plpc is -1
     * or the one of the given {@link CustomerProductDTO}, and that have no transaction of type 853 or 854<br>
     * In off cycle mode the stop is not used
     *
     * @param stopID_ the id of the stop the customer belongs to
     * @param customerId_ the id of the customer
     * @param customerProductDTO A {@link CustomerProductDTO} to filter
     * @return A list of longs representing IDs of the UISITEMDTOs, empty if none was found or an error occurred
     */
    public List<Long> getQuantityIDsForCustomerProduct(long stopID_, long customerId_,
            CustomerProductDTO customerProductDTO) {
        List<Long> uisItemDTOsIDs = null;
        if (customerProductDTO != null) {
            uisItemDTOsIDs = new ArrayList<Long>();
            try {
                String query = new StringBuilder("select distinct UISDTO.ID")
                .append("\n  from UISITEMDTO UISDTO")
                .append("\n  join PRODUCTDTO PDTO")
                .append("\n    on UISDTO.PRODID = PDTO.ID")
                .append(
                        RouteAssistantApp.isOffCycleMode() ?
                                "\n    join CUSTOMERDTO CUDTO"
                            + "\n    on UISDTO.CUSTOMERID = CUDTO.ID"
                        :
                                "\n    join STOPDTO SDTO"
                            + "\n    on UISDTO.CUSTOMERID = SDTO.CUSTOMERID"
                            + "\n    and SDTO.ID = ?")
                .append("\n  left join CUSTOMERPRODUCTDTO CDTO")
                .append("\n    on UISDTO.PLPCID = CDTO.PLPC_ID")
                .append("\n  left outer join TRANSACTIONDTO TDTO")
                .append("\n    on UISDTO.ID = TDTO.LONG16")
                .append("\n where UISDTO.CUSTOMERID = ?")
                .append("\n   and not exists (select 1 from TRANSACTIONDTO T2 where T2.LONG16 = UISDTO.ID and T2.TYPE in (?, ?))")
                .append("\n   and UISDTO.PRODID = ?")
                .append("\n   and (UISDTO.PLPCID = -1 or UISDTO.PLPCID = ?)")
                .toString();
                GenericRawResults<String[]> genericRawResults;
                if(RouteAssistantApp.isOffCycleMode()) {
                    genericRawResults = queryRaw(query,
                                                     new String[] { String.valueOf(customerId_),
                                                                    String.valueOf(853),
                                                                    String.valueOf(854),
                                                                    String.valueOf(customerProductDTO.getProductDTO().getId()),
                                                                    String.valueOf(customerProductDTO.getPlpcID()) });
                } else {
                    genericRawResults = queryRaw(query,
                                                     new String[] { String.valueOf(stopID_),
                                                                    String.valueOf(customerId_),
                                                                    String.valueOf(853),
                                                                    String.valueOf(854),
                                                                    String.valueOf(customerProductDTO.getProductDTO().getId()),
                                                                    String.valueOf(customerProductDTO.getPlpcID()) });
                }
                String columnValue;
                for (String[] entity : genericRawResults) {
                    columnValue = entity[0];
                    if(columnValue != null) {
                    	uisItemDTOsIDs.add(Long.parseLong(columnValue));
                    }
                }
            } catch (Exception e) {
                RaLog.e(TAG, e);
                uisItemDTOsIDs = new ArrayList<Long>();
            }
        } else {
            uisItemDTOsIDs = new ArrayList<Long>();
        }
        return uisItemDTOsIDs;
    }

    /**
     * Get a list of {@link UISItemDTO}s IDs that have no id code yet for the customer and product
     *
     * @param customerProductDTO the customerProduct to get the current new UIS for
     * @return a list of the {@link UISItemDTO#ID}s of the new UIS, if there was no new UISItemDTO returns an empty list
     */
    public List<Long> getNewUISItemIDs(CustomerProductDTO customerProductDTO) {
        List<Long> idCodes = null;
        if (customerProductDTO != null) {
            idCodes = new ArrayList<Long>();
            try {
                QueryBuilder<UISItemDTO, Long> queryBuilder = queryBuilder();
                Where<UISItemDTO, Long> where = queryBuilder.selectColumns().where();
                where.eq("customerId", customerProductDTO.getCustomerID())
                        .and()
                        .eq("prodId", customerProductDTO.getProductDTO().getId())
                        .and()
                        .isNull("idCode");
                List<UISItemDTO> uisItemDTOs = queryBuilder.query();
                if (!uisItemDTOs.isEmpty()) {
                    for (UISItemDTO uisItemDTO : uisItemDTOs) {
                        idCodes.add(uisItemDTO.getId());
                    }
                }
            } catch (Exception e) {
                RaLog.e(TAG, e);
                idCodes = new ArrayList<Long>();
            }
        } else {
            idCodes = new ArrayList<Long>();
        }
        return idCodes;
    }

    /**
     * Deletes all {@link UISItemDTO}s for given {@link CustomerDTO}s
     * 
     * @param deletedCustomerDTOs customers that should be deleted
     */
    public void deleteUISItemsForCustomers(List<CustomerDTO> deletedCustomerDTOs) {
        try {
            DeleteBuilder<UISItemDTO, Long> deleteBuilder;
            Where<UISItemDTO, Long> where;
            for (CustomerDTO customerDTO : deletedCustomerDTOs) {
                deleteBuilder = deleteBuilder();
                where = deleteBuilder.where();
                where.eq("customerId", customerDTO.getId());
                deleteBuilder.delete();
            }
        } catch(Exception ex) {
            RaLog.e(TAG, ex);
        }
    }
}
