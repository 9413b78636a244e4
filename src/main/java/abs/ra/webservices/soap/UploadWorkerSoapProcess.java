/*
 * Starts an asynchronous upload of route transactions by handing a SOAP task and a listener to the
 * task manager. The listener builds the request from app credentials, device preferences and the
 * route id. It passes success to the shared upload handler. On failure it shows connection errors
 * and clears the autosync-upload-in-progress flag, and a failure while starting the task also
 * clears that flag and is logged.
 */
package abs.ra.webservices.soap;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.viewmodel.GladViewModel;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskUploadListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Calls the upload transactions soap web service and contains its success callback handler and error callback handler.
 */
public class UploadWorkerSoapProcess {
    private static final String TAG = UploadWorkerSoapProcess.class.getName();

    /**
     * Private so the class is used only through its static method.
     */
    private UploadWorkerSoapProcess() {
    }

    @SuppressWarnings("unused")
    public static void callUploadTransactionsWebService(final Context context, final AsyncTaskManager taskManager, final RouteDTO currentRoute, final List<TransactionDTO> transactionsListToUpload,
                                                        final boolean showProgressDialog, String progressMessage, final boolean autoSyncStop, final boolean isAutoUpload, GladViewModel gladViewModel) {
        // Created before the listener so that the request callback can build the request from this
        // same task.
        final UploadRouteDataWebService uploadTransTask = new UploadRouteDataWebService(context, showProgressDialog);

        try {
            //noinspection unchecked
            taskManager.executeUploadTask(uploadTransTask, new SoapObject(), progressMessage,
                    new OnAsyncTaskUploadListener<SoapObject, String>() {
                        @Override
                        public SoapObject onCreateRequest() {
                             // A null route sends -1 as the route id instead of failing here.
                             return uploadTransTask.createRequest(RouteAssistantApp.retrieveApplicationVersion(context), RouteAssistantApp.getCurrentUserName(), RouteAssistantApp.getCurrentPassword(), RouteAssistantApp.getDevicePreferences()
                                    .getPlantCode(), RouteAssistantApp.getDevicePreferences().getPdaCode(), (currentRoute != null) ? currentRoute.getId() : -1L);
                        }

                        @Override
                        public void onTaskCompleteSuccess(String result) {
                            UploadWorkerProcess.onSuccessfullyUpload(result, showProgressDialog, context, transactionsListToUpload, currentRoute, taskManager, false, isAutoUpload, gladViewModel);
                        }

                        @Override
                        public void onTaskFailed(Exception exception) {
                            // The cast requires the caller's context to be an AppCompatActivity;
                            // any other context throws ClassCastException inside this callback.
                            ErrorCodes.showConnectionErrorsOnTaskFail((AppCompatActivity) context, exception, autoSyncStop);
                            // Cleared after the error is shown, so the flag does not stay set
                            // after a failed upload.
                            RouteAssistantApp.setUploadWithAutosyncInProgress(false);
                        }
                    });
        } catch (Exception e) {
            // Same reset as in the failure callback, for when the task could not be started at
            // all.
            RouteAssistantApp.setUploadWithAutosyncInProgress(false);
            RaLog.e(TAG, e);
        }
    }
}
