/*
 * Sends a test-connection call whose body is a plain string and shows a long toast: the OK text
 * when the body equals the OK error code, the not-OK text otherwise. The base callback receives
 * the loading text.
 */
package abs.ra.webservices.rest;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.util.CustomToast;
import abs.ra.webservices.soap.ErrorCodesEnum;

import android.app.Activity;

import retrofit2.Call;

public class TestConnectionWs {
    private static final String TAG = TestConnectionWs.class.getCanonicalName();

    private TestConnectionWs() {
    }

    public static void testConnection(Activity activity) {

        Call<String> call = RetrofitClient.testConnection();
        call.enqueue(new AbsRetrofitCallback<String>(activity, activity.getString(R.string.loading)) {
            @Override
            public void onSuccessResponse(String response) {

                RaLog.d(TAG, response);
                // The raw body is compared with the OK code's string, not parsed.
                if (response.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                    CustomToast.showLong(activity, activity.getString(R.string.CODE_TEST_CONNECTION_OK));
                } else {
                    CustomToast.showLong(activity, activity.getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                }
            }
        });
    }
}
