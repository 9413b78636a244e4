/*
 * Wraps a Retrofit callback so that a progress dialog shows from construction until the call
 * finishes, then routes the outcome. A 2xx response body goes to the abstract onSuccessResponse. A
 * non-2xx status shows a toast chosen by the status code and then calls the onHttpFailureResponse
 * hook. A transport failure shows connection errors through ErrorCodes. Subclasses override these
 * hooks and call super where they keep the base behaviour.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.util.CustomToast;
import abs.ra.webservices.ErrorCodes;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class AbsRetrofitCallback<T> implements Callback<T> {

    private final Context context;
    private final boolean showProgressDialog;
    /**
     * Null only when the three-argument constructor is given false; every use below checks for
     * null.
     */
    private final MaterialProgressDialog materialProgressDialog;

    /**
     * Always creates and shows the dialog here, before the call is enqueued, so it is visible for
     * the whole request.
     */
    protected AbsRetrofitCallback(Context context, String progressMessage) {
        this.context = context;
        this.showProgressDialog = true;
        this.materialProgressDialog = new MaterialProgressDialog(context, progressMessage);
        this.materialProgressDialog.show();
    }

    protected AbsRetrofitCallback(Context context, String progressMessage, boolean showProgressDialog) {
        this.context = context;
        this.showProgressDialog = showProgressDialog;
        if (showProgressDialog) {
            this.materialProgressDialog = new MaterialProgressDialog(context, progressMessage);
            this.materialProgressDialog.show();
        } else {
            this.materialProgressDialog = null;
        }
    }

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        // Dismissing first means the dialog is gone before any subclass hook runs, including hooks
        // that start activities.
        if (materialProgressDialog != null && materialProgressDialog.isShowing()) {
            materialProgressDialog.dismiss();
        }

        if (response.isSuccessful()) {
            onSuccessResponse(response.body());
        } else {
            // Toasts use the application context, not the constructor's context.
            var ctx = RouteAssistantApp.getContext();
            // Example: 401 shows the invalid-login message, 404 shows the failed-connection-test
            // message, and any other non-2xx code such as 500 shows the unexpected-error message;
            // each branch ends in onHttpFailureResponse.
            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                CustomToast.showShort(ctx, R.string.CODE_LOGIN_INVALID_SYS_USER);
                onHttpFailureResponse();
            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                CustomToast.showShort(ctx, R.string.CODE_TEST_CONNECTION_NOT_OK);
                onHttpFailureResponse();
            } else {
                CustomToast.showShort(ctx, R.string.CODE_UNEXPECTED);
                onHttpFailureResponse();
            }
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable throwable) {
        if (materialProgressDialog != null && materialProgressDialog.isShowing()) {
            materialProgressDialog.dismiss();
        }
        // With the dialog disabled, a transport failure is silent here; subclasses that need a
        // reaction override onFailure.
        if (showProgressDialog) {
            if (context instanceof AppCompatActivity && throwable instanceof Exception) {
                ErrorCodes.showConnectionErrorsOnTaskFail((AppCompatActivity) context, (Exception) throwable,
                        materialProgressDialog == null);
            } else {
                ErrorCodes.showConnectionErrorsOnTaskFail(throwable);
            }
        }
    }

    /**
     * Empty hook, called after the error toast for non-2xx responses.
     */
    public void onHttpFailureResponse(){
    }

    public abstract void onSuccessResponse(T body);
}
