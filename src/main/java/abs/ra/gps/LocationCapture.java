/*
 * The constructor starts the capture at once by requesting location updates. With no provider
 * enabled it shows a toast and returns, and the consumer is never called. Otherwise it shows a
 * progress dialog and polls about every 2 s for up to 5 s. When it finishes it stops updates,
 * dismisses the dialog and passes the location to the consumer, which is null if none arrived in
 * time.
 */
package abs.ra.gps;

import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.util.CustomToast;

import android.content.Context;
import android.location.Location;
import android.os.CountDownTimer;

public class LocationCapture {

    private static final int MAX_TIMEOUT = 5000;
    private static final int TIMER_TICK = 2000;

    private final GPSTracker gpsTracker;
    private MaterialProgressDialog progressAlertDialog;
    private Context context;

    private Location currentLocation;

    public LocationCapture(Context context, final LocationConsumer locationConsumer){
        this.context = context;

        // The tracker's callback stores each new fix in currentLocation, which the timer below
        // polls.
        gpsTracker = new GPSTracker(context, location -> {
            currentLocation = location;
        });

        /* Start requesting location updates */
        gpsTracker.getCurrentGPSLocation();

        if (!gpsTracker.isAnyGPSProviderEnabled()) {
            CustomToast.showShort(context, "Please activate mobile data and GPS to continue!");
            return;
        }

        // Show the alert progress dialog
        showProgressDialog();

        // A 5000 ms countdown that ticks about every 2000 ms.
        new CountDownTimer(MAX_TIMEOUT, TIMER_TICK) {

            public void onTick(long millisUntilFinished) {
                if (currentLocation != null) {
                    // On an early fix it cancels the countdown and calls onFinish directly, so the
                    // consumer gets the location without waiting out the timeout.
                    cancel();
                    onFinish();
                } else {
                    // Calling this again re-requests updates from whichever providers are enabled.
                    gpsTracker.getCurrentGPSLocation();
                }
            }

            public void onFinish() {
                //handle location:
                gpsTracker.stopUsingGPS();
                dismissDialog();
               locationConsumer.accept(currentLocation);
            }
        }.start();
    }


    private void showProgressDialog() {

        progressAlertDialog = new MaterialProgressDialog(context, "Retrieving your current location...");

        progressAlertDialog.show();
    }

    private void dismissDialog() {

        if (progressAlertDialog != null) {
            progressAlertDialog.dismiss();
        }
    }


    public interface LocationConsumer {
        void accept(Location currentLocation);
    }
}
