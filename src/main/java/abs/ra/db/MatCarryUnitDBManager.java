/*
 * Queries and updates MatCarryUnitDTO rows, nearly all scoped to the route returned by
 * RouteAssistantApp.getCurrentRouteID(). Usage 1 marks clean units and usage 2 soil units. The
 * activeLoading flag marks the soil unit being loaded: clearing it for the whole route and then
 * setting it on one ID leaves one flagged unit for getActiveLoadingMatCarryUnit to find. The
 * detailed query joins contents, mat weights and container types and turns each group into a
 * ConfirmMatCarryUnit for display. Errors are logged under TAG, and methods return empty lists,
 * null or nothing.
 */
package abs.ra.db;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.ConfirmMatCarryUnit;
import abs.ra.dao.ContainerTypeDTO;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database manager for MatCarryUnitDTO entity
 */
public class MatCarryUnitDBManager extends RaBaseDaoImpl<MatCarryUnitDTO, Long> {

    /**
     * Log tag for all catch blocks in this class.
     */
    private static final String TAG = MatCarryUnitDBManager.class.getName();
    
    public MatCarryUnitDBManager(Class<MatCarryUnitDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public MatCarryUnitDBManager(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MatCarryUnitDTO.class);
    }

    /**
     * Current route's units with status 0. An error returns an empty list.
     */
    public List<MatCarryUnitDTO> getAllNotConfirmedMatCarryUnitsForCurrentRoute() {
        try {
            QueryBuilder<MatCarryUnitDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitDTO, ?> where = queryBuilder.where();

            where.eq("routeID", RouteAssistantApp.getCurrentRouteID());
            where.and().eq("status", 0);

            return queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new ArrayList<MatCarryUnitDTO>();
    }

    /**
     * Builds one ConfirmMatCarryUnit per group of ID code, container type and usage, with item
     * count and total mat weight. The outer joins keep units that have no contents. The comma join
     * to CONTAINERTYPEDTO is an inner join, so units whose container type row is missing are left
     * out. Output is sorted by status, then ID code. A parse error stops the loop, but the rows
     * added so far are still returned.
     */
    public List<ConfirmMatCarryUnit> getDetailedMatCarryUnitsForCurrentRoute() {
        List<ConfirmMatCarryUnit> list = new ArrayList<ConfirmMatCarryUnit>();
        try {
            StringBuilder query = new StringBuilder();
            // @formatter:off
            query.append("SELECT MCU.IDCODE,\n");
            query.append("       CT.DESCRIPTION,\n");
            query.append("       MCU.USAGE,\n");
            query.append("       MCU.STATUS,\n");
            query.append("       count(MCUC.ID),\n");
            query.append("       sum(MID.WEIGHT) \n");
            query.append("  FROM MATCARRYUNITDTO MCU\n");
            query.append("       LEFT OUTER JOIN\n");
            query.append("       MATCARRYUNITCONTENTDTO MCUC ON MCUC.MATCARRYUNITID = MCU.ID\n");
            query.append("       LEFT OUTER JOIN\n");
            query.append("       MATIDDTO MID ON MCUC.MATID = MID.ID,\n");
            query.append("       CONTAINERTYPEDTO CT\n");
            query.append(" WHERE CT.ID = MCU.CONTAINERTYPEID AND \n");
            query.append("       MCU.ROUTEID = ? \n");
            query.append(" GROUP BY MCU.IDCODE,\n");
            query.append("          MCU.CONTAINERTYPEID,\n");
            query.append("          MCU.USAGE\n");
            query.append(" ORDER BY MCU.STATUS ASC, MCU.IDCODE ASC");
            // @formatter:on
            GenericRawResults<String[]> result = queryRaw(query.toString(), String.valueOf(RouteAssistantApp.getCurrentRouteID()));

            // Example: a unit with two contents weighing 1.5 and 2.0 gives noOfItems 2 and
            // sumOfWeights 3.5. A unit with no contents gives count 0 and a null sum.
            for (String[] row : result.getResults()) {
                ConfirmMatCarryUnit unit = new ConfirmMatCarryUnit();
                unit.setIdCode(row[0]);
                unit.setContainerTypeDesc(row[1]);
                int containerUsage = Integer.parseInt(row[2]);
                String containerUsageDesc;
                // usage 1 = clean materials, anything else = soiled
                if (containerUsage == 1) {
                    containerUsageDesc = RouteAssistantApp.getContext().getString(R.string.txtClean);
                } else {
                    containerUsageDesc = RouteAssistantApp.getContext().getString(R.string.txtSoil);
                }
                unit.setContainerUsage(containerUsageDesc);
                unit.setStatus(Integer.parseInt(row[3]));
                String noOfItemsStr = row[4];
                int noOfItems;
                // A null count column becomes 0 instead of making parseInt throw.
                if (noOfItemsStr != null) {
                    noOfItems = Integer.parseInt(noOfItemsStr);
                } else {
                    noOfItems = 0;
                }
                unit.setNoOfItems(noOfItems);
                String sumOfWeightsStr = row[5];
                double sumOfWeights;
                // SUM over only unmatched outer-join rows is NULL in SQL, so an empty unit gets
                // 0.0 here.
                if (sumOfWeightsStr != null) {
                    sumOfWeights = Double.parseDouble(sumOfWeightsStr);
                } else {
                    sumOfWeights = 0.0;
                }

                unit.setSumOfWeights(sumOfWeights);
                list.add(unit);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return list;
    }

    /**
     * Finds the current route's first unit whose primary or secondary ID code equals idCode, or
     * null. or() merges the two code tests into one clause, so and(2) joins that clause with the
     * route test. For example, "A12" matches a unit whose idCode is "X" and secondaryIdCode is
     * "A12".
     */
    public MatCarryUnitDTO getMatCarryUnitByIDCodeForCurrentRoute(String idCode) {
        MatCarryUnitDTO result = null;
        try {
            QueryBuilder<MatCarryUnitDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitDTO, ?> where = queryBuilder.where();
            where.eq("idCode", idCode).or().eq("secondaryIdCode", idCode);
            where.eq("routeID", RouteAssistantApp.getCurrentRouteID());
            // the id code match and the route match must both hold
            where.and(2);
            result = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return result;
    }
    
    /**
     * First unit on the current route that is flagged activeLoading 1 and has usage 2, or null.
     * Each argument-less and() joins the clause before it with the one after.
     */
    public MatCarryUnitDTO getActiveLoadingMatCarryUnit() {
        MatCarryUnitDTO result = null;
        try {
            QueryBuilder<MatCarryUnitDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitDTO, ?> where = queryBuilder.where();
            where.eq("activeLoading", 1);
            where.and();
            where.eq("routeID", RouteAssistantApp.getCurrentRouteID());
            where.and();
            where.eq("usage", 2);

            result = queryBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        
        return result;
    }
    
    /**
     * Sets activeLoading to 0 on every unit of the current route. Calling this before
     * updateMatCarryUnitsForSoilAsActiveLoading leaves only the chosen unit flagged.
     */
    public void updateAllMatCarryUnitsForCurrentRouteAsNotActiveLoading() {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("UPDATE ").append("MatCarryUnitDTO")
                .append(" SET ").append("activeLoading")
                .append(" = ? ");
        queryStr.append("WHERE ").append("routeID")
                .append(" = ?");
        String query = queryStr.toString();
        try {
            updateRaw(query, new String[] {String.valueOf(0),
                                           String.valueOf(RouteAssistantApp.getCurrentRouteID())});
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
    
    /**
     * All usage-2 units on the current route, in any status. An error returns an empty list.
     */
    public List<MatCarryUnitDTO> getMatCarryUnitsForSoilForCurrentRoute() {
        try {
            QueryBuilder<MatCarryUnitDTO, ?> queryBuilder = queryBuilder();
            Where<MatCarryUnitDTO, ?> where = queryBuilder.where();
            where.eq("routeID", RouteAssistantApp.getCurrentRouteID());
            where.and();
            where.eq("usage", 2);
            
            return queryBuilder.query();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return new ArrayList<MatCarryUnitDTO>();
    }
    
    /**
     * Sets activeLoading to 1 on the unit with this ID, but only if it belongs to the current
     * route. Usage is not checked, and other units keep their flag unless they were cleared first.
     */
    public void updateMatCarryUnitsForSoilAsActiveLoading(long mcuID) {
        StringBuilder queryStr = new StringBuilder();
        queryStr.append("UPDATE ").append("MatCarryUnitDTO")
                .append(" SET ").append("activeLoading")
                .append(" = ? ");
        queryStr.append("WHERE ").append("routeID")
                .append(" = ? AND ");
        queryStr.append("id")
                .append(" = ?");
        String updateQuery = queryStr.toString();
        try {
            updateRaw(updateQuery, new String[] {String.valueOf(1),
                                                 String.valueOf(RouteAssistantApp.getCurrentRouteID()),
                                                 String.valueOf(mcuID)});
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
    
    
    /**
     * Returns usage-1 units on the current route whose status is not 3. Each DTO is filled by
     * hand, and the container type, device and route objects are built from their IDs alone. Only
     * SQLException is caught: a null or non-numeric ID column throws NumberFormatException to the
     * caller.
     */
    public List<MatCarryUnitDTO> getAllCleanMatCarryUnits() {
        List<MatCarryUnitDTO> list = new ArrayList<MatCarryUnitDTO>();
        try {
            StringBuilder query = new StringBuilder();
            query.append("SELECT mcu.id,\n");
            query.append("       mcu.status,\n");
            query.append("       mcu.activeLoading,\n");
            query.append("       mcu.containerID,\n");
            query.append("       mcu.containerTypeID,\n");
            query.append("       mcu.idCode,\n");
            query.append("       mcu.mobileDeviceData_id,\n");
            query.append("       mcu.routeID,\n");
            query.append("       mcu.secondaryIdCode,\n");
            query.append("       mcu.usage\n");
            query.append("  FROM ").append("MatCarryUnitDTO").append(" mcu\n");
            query.append(" WHERE mcu.").append("usage")
                 .append(" = ? AND \n");
            query.append("       mcu.").append("routeID")
                 .append(" = ? AND \n");
            query.append("       mcu.").append("status")
                 .append(" <> ?");
            
            GenericRawResults<String[]> result = queryRaw(query.toString(),
                                                          String.valueOf(1),
                                                          String.valueOf(RouteAssistantApp.getCurrentRouteID()),
                                                          String.valueOf(3));
            
            for (String[] row : result.getResults()) {
                // Indexes follow the select list order, so adding or moving a column in the query
                // means renumbering every row[] read below.
                MatCarryUnitDTO mcu = new MatCarryUnitDTO();
                mcu.setId(Long.parseLong(row[0]));
                mcu.setStatus(Integer.parseInt(row[1]));
                mcu.setActiveLoading(Integer.parseInt(row[2]));
                mcu.setContainerID(Long.parseLong(row[3]));
                mcu.setContainerTypeID(new ContainerTypeDTO(Long.parseLong(row[4])));
                mcu.setIdCode(row[5]);
                mcu.setMobileDeviceData(new MobileDeviceDataDTO(Long.parseLong(row[6])));
                mcu.setRouteDTO(new RouteDTO(Long.parseLong(row[7])));
                mcu.setSecondaryIdCode(row[8]);
                mcu.setUsage(Integer.parseInt(row[9]));
                list.add(mcu);
            }
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return list;
    }
}
