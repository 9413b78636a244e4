/*
 * Manages RouteDTO rows through the ORMLite DAO and clears dependent data when a route is deleted.
 * Deletion drops the route's customer products, then the route row, then inside one transaction
 * either wipes the route-related tables once no route is left for the current mobile device or,
 * when asked, removes newly created wearer, wearer inventory, contact person and contact records;
 * garment IDs are cleaned on both paths. The other methods find routes by device, original id,
 * status and upload timestamp, and delete routes reported as already settled by parsing a server
 * response into original route ids.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The class contains the db operations related to the Routes
 */
public class RouteDBManager extends RaBaseDaoImpl<RouteDTO, Long> {

	private static final String TAG = RouteDBManager.class.getName();

	public RouteDBManager(Class<RouteDTO> dataClass) throws SQLException {
		super(dataClass);

	}

	public RouteDBManager(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, RouteDTO.class);
	}

	/**
	 * Returns every route whose mobildeDeviceDataDTOID equals the id, or null when the query
	 * throws.
	 */
	public List<RouteDTO> getAllRoutesForMobileDeviceData(long mobileDeviceDataID) {
		QueryBuilder<RouteDTO, Long> queryBuilder;
		List<RouteDTO> routeDTOs = null;
		try {
			queryBuilder = queryBuilder();
			queryBuilder.where().eq("mobildeDeviceDataDTOID", mobileDeviceDataID);

			routeDTOs = queryBuilder.query();
		} catch (SQLException e) {
			RaLog.e(TAG, e);
		}
		return routeDTOs;
	}

	/**
	 * Get Route the route with the original id matching orignalRouteID
	 */
	public RouteDTO getRouteControlInDBWithOriginalID(long orignalRouteID) {
		try {
			QueryBuilder<RouteDTO, Long> queryBuilder = queryBuilder();
			queryBuilder.where().eq("originalRouteID", orignalRouteID);

			// queryForFirst gives null when no route has that originalRouteID.
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			RaLog.e(TAG, e);

			return null;
		}
	}

	/**
	 * This delete has to ensure a route delete is a exception to the 1:1 rule and we do not want to delete all records for the route only records linked to it
	 */
	@Override
	public int delete(RouteDTO routeDTO) {

		// Passes false for both flags, so deleting the last route also wipes MAAT header and
		// detail rows, and while routes remain no newly created records are removed.
		return delete(routeDTO, false, false);
	}

	/**
	 * Returns the count from the base delete, or -1 if any step throws. The customer product and
	 * route deletions run before and outside the transaction, so a failure inside it returns -1
	 * with those rows already gone.
	 */
	public int delete(RouteDTO routeDTO, final boolean IfToleranceSettingMAAT, final boolean ifToleranceSetting) {
		try {

			// Deleting the customer products of the current route
			DatabaseHelper.getInstance().getCustProdDBMgr().deleteOldCustomerProducts(Collections.singletonList(routeDTO.getId()), true);


			int deleted = super.delete(routeDTO);

			RaLog.d(TAG, "Start TIME of deleting related route data"+ ABSDateUtils.getLocalDateTimeLong());

			TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// The count runs after the base delete, so removing the last route on the
					// device gives 0 and triggers the full wipe.
					if (getNoOfRoutesOnDevice() == 0) {
						deleteRouteRelatedData(IfToleranceSettingMAAT);
					}else if (ifToleranceSetting){
						removeNewlyCreatedRecords();
					}

					DatabaseHelper.getInstance().getGarmentIDDBMgr().cleanRelatedGarmentIDsForRouteDeleted();

					return null;
				}
			});

			RaLog.d(TAG, "End TIME of deleting related route data"+ ABSDateUtils.getLocalDateTimeLong());

			return deleted;

		} catch (Exception e) {
			RaLog.e(TAG, e);
		}

		return -1;

	}

	/**
	 * This removes related data which are newly created for already deleted routes.
	 */
	private void removeNewlyCreatedRecords() {
		DatabaseHelper.getInstance().getWearerDBMgr().removeNewlyCreatedRecords();
		DatabaseHelper.getInstance().getWearerInventoryDBMgr().removeNewlyCreatedRecords();
		DatabaseHelper.getInstance().getContactPersonDbMgr().removeNewlyCreatedRecords();
		DatabaseHelper.getInstance().getContactDBManager().removeNewlyCreatedRecords();
	}

	/**
	 * Empties the tables tied to routes; isTolerance true keeps the MAAT header and detail tables.
	 * Wearer tables are dropped and recreated rather than emptied row by row.
	 */
	private void deleteRouteRelatedData(boolean isTolerance) {

		// table only related to routes
		DatabaseHelper.getInstance().getUISItemDBManager().deleteAllRecords();

		// route related tables
		DatabaseHelper.getInstance().getCustomerDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getDeliveryPointDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getDepartmentDBMgr().deleteAllRecords();
		DatabaseHelper.getInstance().getConsumptionPointDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getWearerFunctionDBMgr().deleteAllRecords();
		DatabaseHelper.getInstance().getLockerDBMgr().deleteAllRecords();
		DatabaseHelper.getInstance().getEmblemTemplateDBMgr().deleteAllRecords();
		DatabaseHelper.getInstance().getCustProdDBMgr().deleteAllRecords();


		// delete all wearer related tables
		DatabaseHelper.getInstance().dropAndCreateWearerRelatedTables();

		DatabaseHelper.getInstance().getContactPersonDbMgr().deleteAllRecords();
		//delete related contactdatabase and contractDatabase
		DatabaseHelper.getInstance().getContactDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getContractDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getContactFollowUpNoteDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getTransTypeReasonDBMgr().deleteAllRecords();
		DatabaseHelper.getInstance().getAdjustmentReasonDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getTruckStockDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getTruckDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getOrderPriorityManager().deleteAllRecords();
		DatabaseHelper.getInstance().getCustomerSBCHistoryDBManager().deleteAllRecords();

		if(!isTolerance) {
			DatabaseHelper.getInstance().getMAATHeaderDBManager().deleteAllRecords();
			DatabaseHelper.getInstance().getMAATDetailDBManager().deleteAllRecords();
		}

		DatabaseHelper.getInstance().getStopActionOrderDBManager().deleteAllRecords();
		DatabaseHelper.getInstance().getNextDeliveryInfoDBManager().deleteAllRecords();
	}

	/**
	 * Deletes each route of the device whose status is 2 and whose type 101 transaction has an
	 * exported timestamp; routes lacking that transaction stay. Passing false and true wipes MAAT
	 * rows with the last route and removes newly created records while other routes remain.
	 */
	public void deleteOldRoutes(long mobileDeviceDataID) {
		List<RouteDTO> routesForMobileDeviceData = getAllRoutesForMobileDeviceData(mobileDeviceDataID);
		if (!Utils.isEmptyList(routesForMobileDeviceData)) {
			for (RouteDTO routeDTO : routesForMobileDeviceData) {
				TransactionDTO transStartDay = DatabaseHelper.getInstance().getTransactionDBManager()
						.getTransactionByRouteAndType(routeDTO.getId(), 101);
				if (transStartDay != null && routeDTO.getRouteStatus() == 2
						&& transStartDay.getExportedTimestamp() != null) {
					// Route is exported
					delete(routeDTO, false,true);
				}
			}
		}
	}

	/**
	 * Counts routes for RouteAssistantApp's current mobile device id, so that id must be set
	 * first.
	 */
	public int getNoOfRoutesOnDevice() {
		return getAllRoutesForMobileDeviceData(RouteAssistantApp.getCurrentMobileDeviceID()).size();
	}
	
	/**
	 * Returns the route with the earliest drivingDate among those whose routeStatus is not 2 and
	 * whose lastUploadTimeStamp is negative, or null when none match or the query throws.
	 */
	public RouteDTO getOldestRouteNotExported() {
		try {
			QueryBuilder<RouteDTO, Long> qb = queryBuilder();
			Where<RouteDTO, Long> where = qb.where();
			where.ne("routeStatus", 2);
			where.and().lt("lastUploadTimeStamp", 0);
			qb.orderBy("drivingDate", true);
			return qb.queryForFirst();
		} catch (Exception exception) {
			RaLog.e(TAG, exception);
			return null;
		}
	}
	
	/**
	 * True only when a route with this id has routeStatus 2 and a positive lastUploadTimeStamp;
	 * false when none is found or on error.
	 */
	public boolean isCurrentRouteExported(long currentRouteId) {
		try {
			QueryBuilder<RouteDTO, Long> qb = queryBuilder();
			Where<RouteDTO, Long> where = qb.where();
			where.eq("id", currentRouteId);
			where.and().eq("routeStatus", 2);
			where.and().gt("lastUploadTimeStamp", 0);
			qb.orderBy("drivingDate", true);
			RouteDTO routeDTO = qb.queryForFirst();
			return !(routeDTO == null);
		} catch (Exception exception) {
			RaLog.e(TAG, exception);
			return false;
		}
	}

    /**
     * Deletes every stored route whose originalRouteID appears in the response and returns their
     * route numbers joined by ", ", or an empty string when none match or the lookup throws.
     */
    public String retrieveAndDeleteRouteControlAlreadySettled(String routesAlreadySettledResponse) {
        // Drops the first four characters and the last one, then splits on comma plus space; for
        // example "XXXX12, 34Y" gives "12" and "34". This runs before the try, so a null response
        // or one shorter than five characters throws to the caller.
        String routeNumbers[] = routesAlreadySettledResponse.substring(4, routesAlreadySettledResponse.length() - 1).split(", ");
        StringBuilder routesAlreadySettled = new StringBuilder();
        try {
            // One placeholder per number, so two numbers give in (?,?) and the values are bound
            // rather than spliced into the SQL.
            String sqlForAlreadySettledRoutes =
                "select *\n" +
                "from RouteDTO r\n" +
                "where r.originalRouteID in (" + TextUtils.join(",", Collections.nCopies(routeNumbers.length, "?")) + ")\n";


            GenericRawResults<RouteDTO> alreadySettledRoutes =
                queryRaw(sqlForAlreadySettledRoutes, getRawRowMapper(), routeNumbers);

            List<RouteDTO> results = alreadySettledRoutes.getResults();

            if (results != null && !results.isEmpty())
                for (RouteDTO route : results) {
                    routesAlreadySettled.append(route.getRouteNumber()).append(", ");
                    // The single-argument delete also clears dependent data and wipes the route
                    // tables when this was the last route on the device.
                    delete(route);
                }
            // Cuts the trailing ", " left by the loop, so "R1, R2, " becomes "R1, R2"; an empty
            // builder stays empty.
            routesAlreadySettled.setLength(routesAlreadySettled.length() > 0 ? routesAlreadySettled.length() - 2 : 0);

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return routesAlreadySettled.toString();
    }

    /**
     * Builds lightweight routes holding only id and routeStatus from a raw string query, reading
     * columns by position in select order. Returns an empty list on error, or the routes already
     * added if a value fails to parse partway.
     */
    public List<RouteDTO> getRouteListMinInfo(long mobileDeviceID) {
        List<RouteDTO> routes = new ArrayList<>();
        try {

            String routeQry =
                "select R.ID, R.ROUTESTATUS\n" +
                "  from ROUTEDTO R\n" +
                " where R.MOBILDEDEVICEDATADTOID = ?\n";

            GenericRawResults<String[]> rawResults = queryRaw(routeQry, String.valueOf(mobileDeviceID));

            List<String[]> routeRows = rawResults.getResults();
            for (String[] routeRow : routeRows) {
                RouteDTO route = new RouteDTO();
                route.setId(Long.parseLong(routeRow[0]));
                route.setRouteStatus(Integer.parseInt(routeRow[1]));
                routes.add(route);
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return routes;
    }
}
