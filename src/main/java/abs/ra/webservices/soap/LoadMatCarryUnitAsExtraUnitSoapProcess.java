/*
 * Starts the loadMatCarryUnitAsExtraUnit web call for one carry unit, given idc and rcid. It
 * creates a LoadMatCarryUnitAsExtraUnitWebService and builds its request with the application
 * version. It submits the task to the AsyncTaskManager together with a static listener that holds
 * the context. On success the response is forwarded to LoadMatCarryUnitAsExtraUnitProcess; on
 * failure connection errors are shown.
 */
package abs.ra.webservices.soap;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.LoadMatCarryUnitAsExtraUnitResponse;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.LoadMatCarryUnitAsExtraUnitProcess;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

public class LoadMatCarryUnitAsExtraUnitSoapProcess {

    /**
     * Private constructor: the class only offers a static method.
     */
    private LoadMatCarryUnitAsExtraUnitSoapProcess() {
    }

    /**
     * To Call LoadMatCarryUnitAsExtraUnit.
     *
     * @param context
     * @param showProgressBar
     * @param idc
     * @param rcid
     * @param asyncTaskManager
     */
    public static void callLoadMatCarryUnitAsExtraUnitProcess(final Context context, final boolean showProgressBar,
                                        String idc, long rcid, final AsyncTaskManager asyncTaskManager) {
        // showProgressBar is used twice: it goes to the task, and it decides whether a progress
        // message is passed or null.
        LoadMatCarryUnitAsExtraUnitWebService task = new LoadMatCarryUnitAsExtraUnitWebService(context, showProgressBar);

        // There is no try/catch here, so an exception from building the request or submitting the
        // task reaches the caller.
        asyncTaskManager.executeTask(task,
                task.createRequest(
                        RouteAssistantApp.retrieveApplicationVersion(context),
                        idc, rcid),
                showProgressBar ? context.getString(R.string.txtLoadMatCarryUnitAsExtraUnit) : null,
                new OnAsyncTaskCompleteListenerForLoadMatCarryUnitAsExtraUnitResponse(context));
    }

    /**
     * The static nested listener keeps only the context, which both callbacks use.
     */
    private static class OnAsyncTaskCompleteListenerForLoadMatCarryUnitAsExtraUnitResponse implements OnAsyncTaskCompleteListener<LoadMatCarryUnitAsExtraUnitResponse> {
        private Context context;

        public OnAsyncTaskCompleteListenerForLoadMatCarryUnitAsExtraUnitResponse(Context context) {
            this.context = context;
        }

        @Override
        public void onTaskCompleteSuccess(final LoadMatCarryUnitAsExtraUnitResponse source) {
            // The success callback forwards the response unchanged, even when it is null.
            LoadMatCarryUnitAsExtraUnitProcess.onLoadMatCarryUnitSucessfullyResponse(source, context);
        }

        @Override
        public void onTaskFailed(final Exception e) {
            // The cast needs the context to be an AppCompatActivity.
            ErrorCodes.showConnectionErrorsOnTaskFail((AppCompatActivity) context, e, false);
        }
    }
}
