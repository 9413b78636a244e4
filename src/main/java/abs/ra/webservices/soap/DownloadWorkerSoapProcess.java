/*
 * Starts the full data download for the current worker. It builds a DownloadAllDataWebService and
 * fills its request from the application version, the current user name and password, and the
 * device's plant code and device code. It then hands the task, a loading message and a listener to
 * the AsyncTaskManager. On success the listener passes the DTO, the context and the same manager
 * on to DownloadWorkerProcess; on failure it shows the connection errors.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.DownloadWorkerProcess;
import abs.ra.webservices.ErrorCodes;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class DownloadWorkerSoapProcess {

    private static final String TAG = DownloadWorkerSoapProcess.class.getName();

    /**
     * The private constructor keeps the class from being created; it is used only through its
     * static method.
     */
    private DownloadWorkerSoapProcess() {
    }

    /**
     * Call SOAP web service to get all the data for one worker and save it in the database
     */
    public static void callDownloadTransactionsWebService(final Context context, final AsyncTaskManager asyncTaskManager) {
        final DownloadAllDataWebService task = new DownloadAllDataWebService(context);
        try {
            // An exception raised while building the request or submitting the task is only logged
            // here, so the caller gets no sign of it. Failures during the task itself reach
            // onTaskFailed.
            asyncTaskManager.executeTask(task,
                    task.createRequest(
                            RouteAssistantApp.retrieveApplicationVersion(context),
                            RouteAssistantApp.getCurrentUserName(),
                            RouteAssistantApp.getCurrentPassword(),
                            RouteAssistantApp.getDevicePreferences().getPlantCode(),
                            RouteAssistantApp.getDevicePreferences().getPdaCode()),
                    context.getResources().getString(R.string.loading),
                    new OnAsyncTaskCompleteListener<MobileDeviceDataDTO>() {

                        @Override
                        public void onTaskCompleteSuccess(final MobileDeviceDataDTO source) {
                            DownloadWorkerProcess.onSuccessfullyResponse(source, context, asyncTaskManager);
                        }

                        @Override
                        public void onTaskFailed(final Exception e) {
                            // The context must be an AppCompatActivity, or this cast throws
                            // ClassCastException.
                            ErrorCodes.showConnectionErrorsOnTaskFail((AppCompatActivity) context, e, false);
                        }
                    });
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

}
