/*
 * Asks the server to load the carry unit identified by a scanned bar code as an extra unit of a
 * route control. It then stores the returned unit locally and hands the reply to
 * LoadMatCarryUnitAsExtraUnitProcess. HTTP and transport failures are left to the base callback's
 * toasts and error display.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.LoadMatCarryUnitAsExtraUnitResponse;
import abs.ra.dao.MatCarryUnitDTO;
import abs.ra.dao.rest.LoadMatCarryUnitAsExtraUnitRequest;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.webservices.LoadMatCarryUnitAsExtraUnitProcess;

import android.content.Context;

import java.util.Collections;

public class LoadMatCarryUnitAsExtraUnitRestProcess {

    private LoadMatCarryUnitAsExtraUnitRestProcess() {
    }

    public static void callLoadMatCarryUnitAsExtraUnitProcess(Context context, boolean showProgressDialog, String barCodeValue, long routeControlID) {
        var request =  new LoadMatCarryUnitAsExtraUnitRequest();
        request.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        request.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        request.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        // The scanned bar code value is sent as the ID code.
        request.setIdCode(barCodeValue);
        request.setRouteControlID(routeControlID);

        RetrofitClient.getApiRestService().loadMatCarryUnitAsExtraUnit(RouteAssistantApp.getWSPath(), request)
                .enqueue(new AbsRetrofitCallback<>(context, showProgressDialog ? context.getString(R.string.txtLoadMatCarryUnitAsExtraUnit) : null,
                        showProgressDialog) {
                    @Override
                    public void onSuccessResponse(LoadMatCarryUnitAsExtraUnitResponse response) {
                        // Wraps the single returned unit in a device data object tagged with the
                        // current device ID, so it can go through the list-based save routine.
                        var mobileDeviceRestDataDTO = new MobileDeviceRestDataDTO();
                        mobileDeviceRestDataDTO.setId(RouteAssistantApp.getCurrentMobileDeviceID());
                        mobileDeviceRestDataDTO.setMatCarryUnitList(Collections.singletonList(response.getMatCarryUnitDTO()));
                        MatCarryUnitDTO.saveMatCarryUnitList(mobileDeviceRestDataDTO);

                        // Runs after the save, so the unit is already stored when the process
                        // handles the reply.
                        LoadMatCarryUnitAsExtraUnitProcess.onLoadMatCarryUnitSucessfullyResponse(response, context);
            }
        });
    }
}
