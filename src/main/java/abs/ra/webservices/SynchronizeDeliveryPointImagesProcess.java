/*
 * Chooses the REST or SOAP implementation that synchronizes delivery point images for a route. The
 * REST call gets isFromStopDetail but not asyncTaskManager, and the SOAP call gets
 * asyncTaskManager but not isFromStopDetail. Both receive showToast, the route and
 * finishCallbackGladViewModel.
 */
package abs.ra.webservices;

import abs.ra.dao.RouteDTO;
import abs.ra.util.Utils;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.rest.SynchronizeDeliveryPointImagesRestProcess;
import abs.ra.webservices.soap.SynchronizeDeliveryPointImagesSoapProcess;

import android.content.Context;

/*
 * Method to call Synchronize Delivery Point images webservice.
 */
public class SynchronizeDeliveryPointImagesProcess {

    private SynchronizeDeliveryPointImagesProcess() {
    }

    public static void callSynchronizeDeliveryPointImages(Context context, boolean showToast, RouteDTO routeDTO, AsyncTaskManager asyncTaskManager, boolean isFromStopDetail, GladViewModel finishCallbackGladViewModel) {

        if(Utils.isRestWebservice()) {
            SynchronizeDeliveryPointImagesRestProcess.callSynchronizeDeliveryPointImages(context, showToast, routeDTO, isFromStopDetail, finishCallbackGladViewModel);
        } else {
            SynchronizeDeliveryPointImagesSoapProcess.callSynchronizeDeliveryPointImages(context, showToast, routeDTO, asyncTaskManager, finishCallbackGladViewModel);
        }
    }
}
