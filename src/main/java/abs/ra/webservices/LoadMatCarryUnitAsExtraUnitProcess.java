/*
 * Loads a mat carry unit as an extra unit through REST or SOAP. On a valid response it records the
 * unit as a local transaction of type 421 on the current route. If a type-421 transaction already
 * exists for the same container, it is removed together with the matching 422 before the new one
 * is created, so the new load replaces the earlier one. createTransaction relies on the current
 * route ID held by RouteAssistantApp.
 */
package abs.ra.webservices;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.mattransport.ConfirmMatCarryUnitActivity;
import abs.ra.dao.LoadMatCarryUnitAsExtraUnitResponse;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.rest.LoadMatCarryUnitAsExtraUnitRestProcess;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.LoadMatCarryUnitAsExtraUnitSoapProcess;

import android.content.Context;

public class LoadMatCarryUnitAsExtraUnitProcess {
    private static final String TAG = LoadMatCarryUnitAsExtraUnitProcess.class.getName();

    private LoadMatCarryUnitAsExtraUnitProcess() {
    }
    /**
     * Only the SOAP path receives asyncTaskManager.
     */
    public static void callLoadMatCarryUnitAsExtraUnitProcess(Context context, boolean showToast, String matCarryUnitIdCode, long matCarryUnitContainerID, AsyncTaskManager asyncTaskManager) {
        if(Utils.isRestWebservice()) {
            LoadMatCarryUnitAsExtraUnitRestProcess.callLoadMatCarryUnitAsExtraUnitProcess(context, showToast,  matCarryUnitIdCode, matCarryUnitContainerID);
        } else {
            LoadMatCarryUnitAsExtraUnitSoapProcess.callLoadMatCarryUnitAsExtraUnitProcess(context, showToast,  matCarryUnitIdCode, matCarryUnitContainerID, asyncTaskManager);
        }

    }
    public static void onLoadMatCarryUnitSucessfullyResponse(LoadMatCarryUnitAsExtraUnitResponse response, Context context){
        // The response itself must not be null. An OK response without a MatCarryUnitDTO does
        // nothing.
        if(ErrorCodesEnum.CODE_OK.getErrorCode().equals(response.getErrorCode()))
        {
            if (response.getMatCarryUnitDTO() != null) {
                if(DatabaseHelper.getInstance().getTransactionDBManager().existsTransactionForSpecificTypeForMatCarryUnits(response.getMatCarryUnitDTO().getContainerID(), 421))
                {
                    // The type-422 removal happens only when a 421 existed for the container. With
                    // no earlier 421, any 422 for it is left in place.
                    DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(response.getMatCarryUnitDTO().getContainerID(), 421);
                    DatabaseHelper.getInstance().getTransactionDBManager().removeTransactionForSpecificTypeForMatCarryUnits(response.getMatCarryUnitDTO().getContainerID(), 422);
                }
                createTransaction(421, response.getMatCarryUnitDTO());
                if(context instanceof ConfirmMatCarryUnitActivity){
                    ((ConfirmMatCarryUnitActivity)context).refreshData();
                }
            }
        } else {
            // Non-OK codes go to the generic error display, and its return value is ignored.
            ErrorCodes.checkAndShowGenericErrors(context,response.getErrorCode());
        }
    }
    /**
     * Builds a route-level transaction with no stop, status 0, and creation timestamp and
     * LongDate1 set from local time. String1 holds the id code, Long1 the unit id and Long2 the
     * container id. queryForId sits outside the try, so its exceptions reach the caller. A failure
     * inside the try is only logged and no transaction is saved.
     */
    public static void createTransaction(int transactionType, MatCarryUnitDTO matCarryUnit){
        RouteDTO currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        try{
            TransactionDTO tDTO = new TransactionDTO();
            tDTO.setRouteDto(currentRoute);
            // RouteID stores the route's original ID, not its local database ID.
            tDTO.setRouteID(currentRoute.getOriginalRouteID());
            tDTO.setStopDto(null);
            tDTO.setStopID(null);

            tDTO.setType(transactionType);
            tDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());

            tDTO.setStatus(0);
            tDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));

            // The creation timestamp and LongDate1 come from two separate clock reads, so they can
            // differ slightly.
            long now = ABSDateUtils.getLocalDateTimeLong();
            tDTO.setCreationTimestamp(now);
            tDTO.setLongDate1(ABSDateUtils.fromLocalDateTimeToLong(ABSDateUtils.getLocalDateTime())); //FechaHora

            // Expect CODE as String1
            tDTO.setString1(matCarryUnit.getIdCode());
            tDTO.setLong1(matCarryUnit.getId());
            tDTO.setLong2(matCarryUnit.getContainerID());
            DatabaseHelper.getInstance().getTransactionDBManager().create(tDTO);
        }catch (Exception e)
        {
            RaLog.e(TAG, e);
        }
    }
}
