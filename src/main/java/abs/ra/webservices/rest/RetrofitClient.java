/*
 * Builds Retrofit services for the server. Every call assembles a fresh OkHttp client and Retrofit
 * instance, so the current server URL and stored credentials are read again each time.
 * getApiRestService sends the stored credentials, while testConnection builds its own service with
 * empty ones.
 */
package abs.ra.webservices.rest;

import abs.ra.RouteAssistantApp;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    private static final int WS_WRITE_TIMEOUT = 5;
    private static final int WS_CONNECT_TIMEOUT = 5;
    /**
     * The read timeout is 600 seconds (ten minutes), while connect and write get 5 seconds each,
     * leaving time for slow or large replies.
     */
    private static final int WS_READ_TIMEOUT = 600;

    private RetrofitClient() {
    }

    private static OkHttpClient getOkHttpClient(boolean useStoredCredentials) {
        return new OkHttpClient.Builder()
                .connectTimeout(WS_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WS_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(WS_READ_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(useStoredCredentials ? new BasicAuthInterceptor(RouteAssistantApp.getAES256EncryptedUsername(),
                        RouteAssistantApp.getAES256EncryptedPassword()) : new BasicAuthInterceptor("", ""))
                .sslSocketFactory(SSLConnection.getSocketFactory(), SSLConnection.getTrustManager())
                .build();

    }

    private static Retrofit getRetrofitBuilder(boolean useStoredCredentials) {
        return new Retrofit.Builder()
                .baseUrl(RouteAssistantApp.getServerURL())
                .client(getOkHttpClient(useStoredCredentials))
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .build();
    }

    public static ApiRestService getApiRestService() {
        return getRetrofitBuilder(true).create(ApiRestService.class);
    }

    /**
     * Returns the unstarted call; the caller chooses between execute and enqueue.
     */
    public static Call<String> testConnection() {
        ApiRestService restService = getRetrofitBuilder(false).create(ApiRestService.class);
        return restService.testConnection(RouteAssistantApp.getWSPath());
    }
}
