/*
 * Uploads transactions through REST or SOAP and handles the result. On success it marks the
 * transactions exported, saves the route's previous last-upload timestamp in a RouteAssistantApp
 * map and moves the timestamp to now. It then chains either image synchronization or a full
 * download, depending on the server version. The autosync-in-progress flag is cleared at the end
 * of onSuccessfullyUpload, whether the upload succeeded or failed.
 */
package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RouteDetailsActivity;
import abs.ra.activity.RoutesActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.rest.UploaderWorkerRestProcess;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.UploadWorkerSoapProcess;

import android.content.Context;

import java.util.List;

/*
 * Methods to call the upload transactions webservice.
 */
public class UploadWorkerProcess {

    private UploadWorkerProcess() {
    }

    /**
     * The REST path builds an object that receives fromConfirmationScreen but not asyncTaskManager
     * or isFromStopDetail. The static SOAP call receives those two but not fromConfirmationScreen.
     */
    public static void callUploadTransactionsWebService(Context context, AsyncTaskManager asyncTaskManager, RouteDTO routeDTO, List<TransactionDTO> transactions, boolean showToast, String mobileTransactionCode, boolean isFromStopDetail, boolean fromConfirmationScreen, boolean fromPickingStockScreen, GladViewModel finishCallbackGladViewModel) {

        if(Utils.isRestWebservice()) {
            new UploaderWorkerRestProcess(context, routeDTO, transactions, showToast, mobileTransactionCode, fromConfirmationScreen, fromPickingStockScreen, finishCallbackGladViewModel).callUploadTransactionsRestWebService();
        } else {
            UploadWorkerSoapProcess.callUploadTransactionsWebService(context, asyncTaskManager, routeDTO, transactions, showToast, mobileTransactionCode, isFromStopDetail, fromPickingStockScreen, finishCallbackGladViewModel);
        }
    }

    public static void onSuccessfullyUpload(String errorCode, boolean showToast, Context context, List<TransactionDTO> transactions, RouteDTO routeDTO, AsyncTaskManager asyncTaskManager, boolean isFromStopDetail, boolean fromPickingStockScreen, GladViewModel finishCallbackGladViewModel) {

        if (!hasUploadResponseErrors(errorCode)) {
            if(showToast) {
                CustomToast.showLong(context, context.getResources().getString(R.string.msgUploadOk));
            }
            DatabaseHelper.getInstance().getTransactionDBManager().markAsExportedTransactionsAndStopsLinkedToRoute(transactions);
            if(routeDTO != null) {
                // The old timestamp is stored under the route ID before it is overwritten, so the
                // previous upload time is still available after the update.
                RouteAssistantApp.getRoutesLastUploadTs().put(routeDTO.getId(), routeDTO.getLastUploadTimeStamp());
                routeDTO.setLastUploadTimeStamp(ABSDateUtils.getLocalDateTimeLong());
                DatabaseHelper.getInstance().getRouteDbMgr().update(routeDTO);
            }
            RouteAssistantApp.setUploadWithAutosyncInProgress(false);
            if(context instanceof RouteDetailsActivity){
                ((RouteDetailsActivity)context).invalidateOptionsMenu();
            }
            String appVersion = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().getMobileDeviceData().getAbssoluteVersion();
            // A null version, or one whose number from getAbssoluteServerVersionNoReleaseOrPatch
            // is below 90403, takes the else branch. The picking-stock screen chains nothing on
            // the image path, and on the older-server path it can only refresh RoutesActivity.
            if(appVersion != null && Utils.getAbssoluteServerVersionNoReleaseOrPatch(appVersion) >= 90403) {
                if(!fromPickingStockScreen) {
                    SynchronizeDeliveryPointImagesProcess.callSynchronizeDeliveryPointImages(context, showToast, routeDTO, asyncTaskManager, isFromStopDetail, finishCallbackGladViewModel);
                }
            } else {
                // A full download follows only uploads that are not tied to a route. Route uploads
                // just refresh RoutesActivity when that is the context.
                if(routeDTO == null && !fromPickingStockScreen) {
                    DownloadWorkerProcess.callDownloadTransactionsWebService(context, asyncTaskManager);
                } else if(context instanceof RoutesActivity) {
                    ((RoutesActivity)context).refreshData();
                }
            }
        } else {
            // On an error response, the optional view model is told to return to the previous
            // screen.
            if(finishCallbackGladViewModel != null) {
                finishCallbackGladViewModel.setReturnToPreviousScreen(true);
            }
        }
        // This repeats the reset inside the success branch so that the error path clears the flag
        // too.
        RouteAssistantApp.setUploadWithAutosyncInProgress(false);
    }


    /**
     * A null or empty code counts as success, and so does OK. Any other code returns true only if
     * checkAndShowGenericErrors recognises and shows it, so an unknown code is treated as a
     * successful upload.
     */
    public static boolean hasUploadResponseErrors(String errorCode) {
        Context context = RouteAssistantApp.getContext();
        if ((errorCode != null) && !"".equals(errorCode)) {
            if (errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                return false;
            }
            return ErrorCodes.checkAndShowGenericErrors(context, errorCode);
        }
        return false;
    }
}
