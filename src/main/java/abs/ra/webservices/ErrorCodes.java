/*
 * Turns server error codes and transport exceptions into user messages. checkAndShowGenericErrors
 * is the shared gate for the process classes: it returns true when the caller's flow must stop.
 * Both showConnectionErrorsOnTaskFail overloads map exception types to messages in the same order.
 * The activity overload can show a dialog or a toast through showMessage, while the Throwable
 * overload always shows a toast with the application context.
 */
package abs.ra.webservices;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.ksoap2.transport.HttpResponseException;

public class ErrorCodes {
    private static final String TAG = ErrorCodes.class.getName();

    private ErrorCodes() {
    }
    
    /**
     * Check and show errors which are common to all requests (like
     * authentication issues or settled routes) and return true if an error was found.
     * If no error, return false so the flow continues for the activity. If error, return
     * true and prevent the flow from continuing with the activity.
     * @param context a context.
     * @param errorCode errorCode.
     * @return true or false.
     */
    public static boolean checkAndShowGenericErrors(Context context, String errorCode){

        try
        {
            // OK
            if (errorCode.contains(ErrorCodesEnum.CODE_OK.getErrorCode())) {

                String settledRoutes = DatabaseHelper.getInstance().getRouteDbMgr().retrieveAndDeleteRouteControlAlreadySettled(errorCode);
                // An empty result means no settled routes were found. A comma in the result picks
                // the plural message; for example, "A,B" uses msgRoutesAlreadySettled and "A" uses
                // msgRouteAlreadySettled.
                if(!"".equals(settledRoutes)) {
                    Utils.showSimpleMessageDialog(((AppCompatActivity) context),-1,
                        (settledRoutes.contains(",")?context.getResources().getString(R.string.msgRoutesAlreadySettled, settledRoutes):
                                context.getResources().getString(R.string.msgRouteAlreadySettled, settledRoutes)));
                    // Settled routes stop the flow only while a route is selected, meaning the
                    // current route ID is not -1. Otherwise the dialog is shown and the method
                    // returns false.
                    if(RouteAssistantApp.getCurrentRouteID() != -1) {
                        return true;
                    }
                }
                return false;
            }

            // Any other code that exactly matches an enum value is shown as a long toast with that
            // value and stops the flow. An unknown code falls through to false.
            for (ErrorCodesEnum escapeCharacterTrxType : ErrorCodesEnum.values()) {
                if (escapeCharacterTrxType.getErrorCode().equals(errorCode)) {
                    CustomToast.showLong(context, escapeCharacterTrxType.getErrorValue());
                    return true;
                }
            }
        }
        catch(Exception e)
        {
            // Exceptions are logged and the method returns false, so the caller continues. These
            // include a null errorCode, a database failure or a context that is not an
            // AppCompatActivity.
            RaLog.e(TAG,e);
        }
        return false;

    }

    /**
     * Shows errors in the case that the WS call was not executed properly.
     */
    public static void showConnectionErrorsOnTaskFail(AppCompatActivity context, Exception taskException, boolean toast){
        // The checks run in order: connection refused, then timeout, then a ksoap2 HTTP error with
        // its status code, then any other exception, then null. The texts come from the
        // application context; the activity is used only to host a dialog.
        if (taskException instanceof ConnectException) {
            showMessage(context, -1, RouteAssistantApp.getContext().getString(R.string.CODE_DEVICE_CONNECTIVITY), toast);
        } else if (taskException instanceof SocketTimeoutException) {
            showMessage(context, -1, RouteAssistantApp.getContext().getString(R.string.CODE_TEST_CONN_TIMEOUT), toast);
        } else if (taskException instanceof HttpResponseException ){
            // For example, status 503 gives the service-unavailable text, ".", the httpError text
            // and "503" joined together.
            showMessage(context, -1, RouteAssistantApp.getContext().getString(R.string.CODE_SERVICE_UNAVAILABLE) + "." +
                RouteAssistantApp.getContext().getResources().getString(R.string.httpError) +
                ((HttpResponseException) taskException).getStatusCode(), toast);
        } else if (taskException != null){
            RaLog.e(ErrorCodes.class.getName(), taskException.getMessage(), taskException);
            showMessage(context, -1, RouteAssistantApp.getContext().getString(R.string.CODE_SERVICE_UNAVAILABLE), toast);
        } else {
            // A null exception is logged as a general error and still shows the
            // service-unavailable message.
            RaLog.e(ErrorCodes.class.getName(), "GENERAL ERROR", null);
            showMessage(context, -1, RouteAssistantApp.getContext().getString(R.string.CODE_SERVICE_UNAVAILABLE), toast);
        }
    }
    
    /**
     * Shows errors in the case that the WS call was not executed properly.
     */
    public static void showConnectionErrorsOnTaskFail(Throwable taskException){
        // The mapping matches the activity overload, but it always shows a long toast on the
        // application context, so it needs no activity.
        Context context = RouteAssistantApp.getContext();
        if (taskException instanceof ConnectException) {
            CustomToast.showLong(context, context.getString(R.string.CODE_DEVICE_CONNECTIVITY));
        } else if (taskException instanceof SocketTimeoutException) {
            CustomToast.showLong(context, context.getString(R.string.CODE_TEST_CONN_TIMEOUT));
        } else if (taskException instanceof HttpResponseException ){
            CustomToast.showLong(context, (context.getString(R.string.CODE_SERVICE_UNAVAILABLE) + "." +
                context.getResources().getString(R.string.httpError) + 
                ((HttpResponseException) taskException).getStatusCode()));
        } else if (taskException != null){
            RaLog.e(ErrorCodes.class.getName(), taskException.getMessage(), taskException);
            CustomToast.showLong(context, context.getString(R.string.CODE_SERVICE_UNAVAILABLE));
        } else {
            RaLog.e(ErrorCodes.class.getName(), context.getString(R.string.CODE_SERVICE_UNAVAILABLE), null);
            CustomToast.showLong(context, context.getString(R.string.CODE_SERVICE_UNAVAILABLE));
        }
    }

    /**
     * When toast is true, the message is toasted on the application context and titleId is
     * ignored. Otherwise it opens a dialog on the activity, and the callers in this class pass -1
     * as the title.
     */
    public static void showMessage(AppCompatActivity context, int titleId, String message, boolean toast) {
        if (toast) {
            CustomToast.showLong(RouteAssistantApp.getContext(), message);
        } else {
            Utils.showSimpleMessageDialog(context, titleId, message);
        }
    }

}
