/*
 * Sends the device-data download through a REST or SOAP implementation, chosen by
 * Utils.isRestWebservice, and handles the MobileDeviceDataDTO that comes back. When the response
 * has no errors, it asks the server to mark the latest downloaded routes as exported, then
 * refreshes RoutesActivity and starts the auto-upload receiver. The download-in-progress flag in
 * RouteAssistantApp is cleared after every response, error or not, which re-enables sync. The
 * mark-as-exported request reads its routes from the static
 * MobileDeviceDataDTO.getLatestRoutesDownloaded list, so it depends on that list holding the
 * routes of this download.
 */
package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RoutesActivity;
import abs.ra.backgroundtasks.receiver.AutoUploadTransactionsReceiver;
import abs.ra.dao.IntegrityDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.rest.MarkRoutesAsExportedRequestDTO;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.DownloadWorkerRestProcess;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.DownloadWorkerSoapProcess;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.MarkRoutesAsExportedWebService;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import org.ksoap2.serialization.SoapObject;

import retrofit2.Call;

public class DownloadWorkerProcess {
    private static final String TAG = DownloadWorkerProcess.class.getName();

    private DownloadWorkerProcess() {
    }

    /**
     * Only the SOAP path receives asyncTaskManager; the REST process works from the context alone.
     */
    public static void callDownloadTransactionsWebService(Context context, AsyncTaskManager asyncTaskManager) {

        if(Utils.isRestWebservice()) {
            DownloadWorkerRestProcess.callDownloadTransactionsWebService(context);
        } else {
            DownloadWorkerSoapProcess.callDownloadTransactionsWebService(context, asyncTaskManager);
        }
    }
    /**
     * hasResponseErrors runs first and shows any dialogs or toasts itself. Only a clean response
     * goes on to marking routes as exported and refreshing the UI.
     */
    public static void onSuccessfullyResponse(MobileDeviceDataDTO mobileDeviceDataDTO, Context context, AsyncTaskManager asyncTaskManager){
        if (!hasResponseErrors(context, mobileDeviceDataDTO)) {
            RaLog.d(TAG, "callUploadAndDownloadAllDataWebService - onTaskCompleteSuccess");
            // Mark routes as exported.
            if (MobileDeviceDataDTO.getLatestRoutesDownloaded() != null && !MobileDeviceDataDTO.getLatestRoutesDownloaded().isEmpty()) {
                // This is skipped when the latest route list is null or empty, so a download that
                // brought no routes sends nothing back to the server.
                callMarkRoutesAsExportedDataWebService(context, asyncTaskManager);
            }
            // The data refresh, sync status refresh and auto-upload start happen only when the
            // context is a RoutesActivity; from any other context the success has no visible
            // effect here.
            if (context instanceof RoutesActivity) {
                ((RoutesActivity) context).refreshData();
                ((RoutesActivity) context).refreshSyncStatus();
                AutoUploadTransactionsReceiver.start(context);
            }
        }
        // This runs even when errors were reported. The flag is tested first so that
        // enableItemSync is called only if a download was actually marked in progress.
        if (RouteAssistantApp.isDownloadInProgress()) {
            RouteAssistantApp.setDownloadInProgress(false);
            if (context instanceof RoutesActivity) {
                ((RoutesActivity) context).enableItemSync();
            }
        }
    }
    /**
     * Returns true only for errors it has shown to the user. A null DTO and any code that neither
     * check recognises both return false, so the caller treats them as success. The context must
     * be an AppCompatActivity because of the casts.
     */
    private static boolean hasResponseErrors(Context context, MobileDeviceDataDTO mobileDeviceDataDTO) {

        if (mobileDeviceDataDTO != null) {
            String errorCode = mobileDeviceDataDTO.getErrorCode();
            RaLog.d(TAG, "callUploadAndDownloadAllDataWebService - hasResponseErrors"+errorCode);
            // Integrity results are handled before the error code is looked at, so integrity
            // messages appear whatever the code is.
            IntegrityDTO.handleIntegrityResponse(((AppCompatActivity) context), mobileDeviceDataDTO.getIntegrityList());
            if (errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                return false;
            }

            // Generic errors are checked before the no-data code, so a code that
            // checkAndShowGenericErrors reports never reaches the no-data dialog.
            if (ErrorCodes.checkAndShowGenericErrors(context, errorCode))
                return true;

            // No routes found
            if (errorCode.equals(ErrorCodesEnum.CODE_ROUTE_STATUS_NODATAFOUND.getErrorCode())) {
                Utils.showSimpleMessageDialog(((AppCompatActivity) context), R.string.CODE_ROUTE_STATUS_NODATAFOUND, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same REST or SOAP switch as the download. The asyncTaskManager is ignored on the
     * REST path.
     */
    private static void callMarkRoutesAsExportedDataWebService(final Context context, AsyncTaskManager asyncTaskManager) {
        RaLog.d(TAG, "callMarkRoutesAsExportedDataWebService");

        if(Utils.isRestWebservice()) {
            callMarkRoutesAsExportedDataRestWebService(context);
        } else {
            callMarkRoutesAsExportedDataSoapWebService(context, asyncTaskManager);
        }
    }

    /**
     * The request carries the app version, plant and device codes from device preferences, and the
     * latest downloaded routes. The Firebase token is added only when the ROUTEASSISTANTFIREBASE
     * module is enabled.
     */
    private static void callMarkRoutesAsExportedDataRestWebService(Context context) {
        MarkRoutesAsExportedRequestDTO markRoutesAsExportedRequestDTO = new MarkRoutesAsExportedRequestDTO();
        markRoutesAsExportedRequestDTO.setAppVersion(RouteAssistantApp.retrieveApplicationVersion(context));
        markRoutesAsExportedRequestDTO.setPlantCode(RouteAssistantApp.getDevicePreferences().getPlantCode());
        markRoutesAsExportedRequestDTO.setMobileDeviceCode(RouteAssistantApp.getDevicePreferences().getPdaCode());
        markRoutesAsExportedRequestDTO.setRoutesList(MobileDeviceDataDTO.getLatestRoutesDownloaded());
        if(RouteAssistantApp.hasModule("ROUTEASSISTANTFIREBASE")) {
            markRoutesAsExportedRequestDTO.setFirebaseToken(RouteAssistantApp.getRaFirebaseToken());
        }
        Call<String> callMarkRoutesAsExportedDataWebService = RetrofitClient.getApiRestService().markRoutesAsExportedToPDA(RouteAssistantApp.getWSPath(), markRoutesAsExportedRequestDTO);
        // The returned string is ignored on success, so a successful mark changes nothing locally.
        AbsRetrofitCallback<String> markRoutesCallbackProcess = new AbsRetrofitCallback<String>(context, context.getString(R.string.msgMarkAsExported)) {
            @Override
            public void onSuccessResponse(String value) {
                // Nothing to do. It is simple process, we send data, we don't receive data types back
            }
        };
        // enqueue returns at once and the callback runs later, so onSuccessfullyResponse finishes
        // before the server has answered.
        callMarkRoutesAsExportedDataWebService.enqueue(markRoutesCallbackProcess);
    }

    /**
     * Unlike the REST request, the SOAP request also sends the current user name and password. Any
     * exception while building or submitting it is only logged, and the user sees nothing.
     */
    private static void callMarkRoutesAsExportedDataSoapWebService(final Context context, AsyncTaskManager asyncTaskManager) {
        final MarkRoutesAsExportedWebService webService = new MarkRoutesAsExportedWebService(context);
        try {
            SoapObject request = webService.createRequest(RouteAssistantApp.retrieveApplicationVersion(context), RouteAssistantApp.getCurrentUserName(), RouteAssistantApp.getCurrentPassword(),
                RouteAssistantApp.getDevicePreferences().getPlantCode(), RouteAssistantApp.getDevicePreferences().getPdaCode(), MobileDeviceDataDTO.getLatestRoutesDownloaded());

            asyncTaskManager.executeTask(
                webService,
                request,
                context.getResources().getString(R.string.msgMarkAsExported),
                new OnAsyncTaskCompleteListener<String>() {
                    @Override
                    public void onTaskCompleteSuccess(String response) {
                        // The SOAP response is a bare error code string, checked by
                        // checkMarkRoutesAsExportedResponseForErrors.
                        checkMarkRoutesAsExportedResponseForErrors(context, response);
                    }

                    @Override
                    public void onTaskFailed(Exception e) {
                        // The false argument shows connection failures as a dialog rather than a
                        // toast.
                        ErrorCodes.showConnectionErrorsOnTaskFail((AppCompatActivity) context, e, false);
                    }
                }
            );
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }
    /**
     * A null or empty response is silently accepted, and so is the OK code. Any other code goes to
     * the generic error display, whose return value is ignored here.
     */
    private static void checkMarkRoutesAsExportedResponseForErrors(final Context context, String response) {

        if((response != null) && !"".equals(response)){
            String errorCode = response;
            if (errorCode.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                return;    	
            }
            ErrorCodes.checkAndShowGenericErrors(context, errorCode);
        }
    }
}
