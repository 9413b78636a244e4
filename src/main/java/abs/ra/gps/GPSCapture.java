/*
 * Runs a one-off GPS capture for the current stop. tryRetrieveCurrentLocation starts GPSTracker
 * updates and, when a provider is on, shows a progress dialog and schedules a check after
 * LOCATION_RETRIEVAL_TIMEOUT ms. That check runs on the UI thread and either shows the coordinates
 * for confirmation or offers retry or skip. Confirming with non-zero coordinates creates or
 * updates the stop's transaction of type 209 and writes the coordinates into the stop. The timer
 * and progress fields are shared by start and stop, so at most one check is pending.
 */
package abs.ra.gps;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopActionsActivity;
import abs.ra.customviews.MaterialProgressDialog;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.util.ABSDateUtils;

import android.content.Context;
import android.location.Location;

import androidx.appcompat.app.AlertDialog;

import com.j256.ormlite.dao.Dao;

import java.util.Timer;
import java.util.TimerTask;

public class GPSCapture implements GPSTracker.LocationCallback {

    private static final String TAG = GPSCapture.class.getName();
    /**
     * Milliseconds between starting retrieval and checking for a fix.
     */
    public static final int LOCATION_RETRIEVAL_TIMEOUT = 5000;

    private Context context;
    private GPSTracker gpsTracker;
    private Location currentLocation;
    private Timer timer;
    private MaterialProgressDialog progress;
    private OnGPSDialogInteraction listener;

    public GPSCapture(Context context, OnGPSDialogInteraction listener) {
        this.context = context;
        this.listener = listener;

        // Built without a callback, so the location is read back through getCurrentGPSLocation
        // rather than pushed into handleNewLocation.
        gpsTracker = new GPSTracker(context);

    }

    /**
     * Runs on the Timer's background thread and hops to the UI thread, because
     * captureCurrentGPSPosition shows dialogs; for any context other than StopActionsActivity the
     * task does nothing.
     */
    class LocationTimerTask extends TimerTask {
        @Override
        public void run() {
            if (context instanceof StopActionsActivity) {
                ((StopActionsActivity) context).runOnUiThread(() -> {
                    captureCurrentGPSPosition();
                });
            }
        }
    }

    /**
     * getCurrentGPSLocation also refreshes the tracker's provider flag, so it must run before
     * isAnyGPSProviderEnabled is read.
     */
    public void tryRetrieveCurrentLocation() {
        try {
            // Get the current location using GPS
            currentLocation = gpsTracker.getCurrentGPSLocation();

            // Check if GPS provider is enabled
            if (gpsTracker.isAnyGPSProviderEnabled()) {
                // Start the location retrieval timer
                startLocationRetrievalTimer();
            } else {
                // Stop the location retrieval timer
                stopLocationRetrievalTimer();

                // Show the settings alert for enabling GPS
                gpsTracker.showSettingsAlert();
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
    }

    /**
     * Cancels any earlier timer first, so only one check is pending; a cancelled Timer cannot
     * schedule again, hence the new instance.
     */
    private void startLocationRetrievalTimer() {
        // Stop any existing timer
        if (timer != null) {
            timer.cancel();
        }

        // Create a new timer and task
        timer = new Timer();
        LocationTimerTask locationTask = new LocationTimerTask();

        // Schedule the timer to run the task after a timeout period
        timer.schedule(locationTask, LOCATION_RETRIEVAL_TIMEOUT);

        // Show the alert progress dialog
        showAlertProgressDialog();
    }

    private void showAlertProgressDialog() {
        // Each call creates a new dialog and overwrites the field, so stopLocationRetrievalTimer
        // dismisses only the latest one.
        progress = new MaterialProgressDialog(context, context.getResources().getString(R.string.msgCapturingGPS));
        progress.show();
    }

    /**
     * Can be called repeatedly: the timer is nulled after cancelling, and dismissing is guarded by
     * a null check.
     */
    private void stopLocationRetrievalTimer() {
        // Cancel and reset the timer
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Dismiss the alert progress dialog
        if (progress != null) {
            progress.dismiss();
        }
    }

    /**
     * Re-reads the tracker's stored location, which its own listener updates between the start and
     * this check.
     */
    public void captureCurrentGPSPosition() {
        // Get the current location
        currentLocation = gpsTracker.getCurrentGPSLocation();

        // A fix stops updates before confirming, while no fix keeps the tracker requesting updates
        // so that a retry can still succeed.
        if (currentLocation != null) {
            // Stop the location retrieval timer
            stopLocationRetrievalTimer();

            // Stop using GPS for location updates
            if (gpsTracker != null) {
                gpsTracker.stopUsingGPS();
            }

            // Show GPS confirmation alert with the captured coordinates
            showGPSConfirmationAlert(currentLocation.getLatitude(), currentLocation.getLongitude());
        } else {
            // Stop the location retrieval timer
            stopLocationRetrievalTimer();

            // Ask for GPS recapture
            askForGPSRecaptureAlert();
        }
    }

    @Override
    public void handleNewLocation(Location location) {
        // Update the current location with the new location
        currentLocation = location;
    }

    /**
     * Loads the current stop and route by the app's current IDs, reuses the stop's existing
     * transaction of type 209 or makes a new one, fills it and saves it. It then copies the
     * coordinates into the stop. Returns true only when createOrUpdate reports exactly one changed
     * row.
     */
    private boolean createOrUpdateGPSTrans(double latitude, double longitude) {

        StopDTO currentStopDTO = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        RouteDTO currentRouteDTO = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

        // reuse the stop's existing transaction of this type, if any
        TransactionDTO attemptDeliveryTransDTO = DatabaseHelper.getInstance().getTransactionDBManager()
                .getStopTransactionByType(currentStopDTO.getId(), 209);

        if (attemptDeliveryTransDTO == null) {
            attemptDeliveryTransDTO = new TransactionDTO();
        }

        attemptDeliveryTransDTO.setType(209);

        // Full access gives status 0 and limited access gives 1; any other mode leaves the status
        // the reused or new object already had.
        if (currentStopDTO.getAccessMode() == StopDTO.MODE_FULL_ACCESS) {
            attemptDeliveryTransDTO.setStatus(0);
        } else if (currentStopDTO.getAccessMode() == StopDTO.MODE_LIMITED_ACCESS) {
            attemptDeliveryTransDTO.setStatus(1);
        }
        attemptDeliveryTransDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        attemptDeliveryTransDTO.setStopID(currentStopDTO.getOriginalID());
        attemptDeliveryTransDTO.setStopDto(currentStopDTO);
        attemptDeliveryTransDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        attemptDeliveryTransDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        attemptDeliveryTransDTO.setRouteID(currentRouteDTO.getOriginalRouteID());
        attemptDeliveryTransDTO.setRouteDto(currentRouteDTO);
        // Coordinates are stored as decimal strings, so 40.4168 becomes "40.4168".
        attemptDeliveryTransDTO.setString1(String.valueOf(latitude));
        attemptDeliveryTransDTO.setString2(String.valueOf(longitude));
        attemptDeliveryTransDTO.setLongDate1(ABSDateUtils.getLocalDateTimeLong());

        Dao.CreateOrUpdateStatus status = DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(attemptDeliveryTransDTO);

        // Update Stop
        currentStopDTO.setGpsWidth(String.valueOf(latitude));
        currentStopDTO.setGpsLength(String.valueOf(longitude));
        DatabaseHelper.getInstance().getStopDbMgr().update(currentStopDTO);

        return status != null && status.getNumLinesChanged() == 1;
    }

    private void showGPSConfirmationAlert(double latitude, double longitude) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(context.getResources().getString(R.string.msgGPSCaptured));
        alertDialog.setMessage(context.getResources().getString(R.string.latitude) + ": " + (latitude) + "\n" + context.getResources().getString(R.string.longitude) + ": " + (longitude));
        // Not cancelable, so the dialog closes only through OK.
        alertDialog.setCancelable(false);

        alertDialog.setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {

            // Nothing is saved when either coordinate is exactly 0; for (0.0, 12.5) OK only
            // dismisses the dialog.
            if(latitude != 0 && longitude != 0) {
                createOrUpdateGPSTrans(latitude, longitude);
                // Refreshes the activity so it shows the newly saved coordinates.
                if (context instanceof StopActionsActivity) {
                    ((StopActionsActivity) context).mapObjectToView();
                }
            }
            dialog.dismiss();
        });

        alertDialog.show();
    }

    private void askForGPSRecaptureAlert() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        // Setting Dialog Title
        alertDialog.setTitle(context.getResources().getString(R.string.msgLocationNotRetrieved));

        // Setting Dialog Message
        alertDialog.setMessage(context.getResources().getString(R.string.msgCheckGPSCon));

        alertDialog.setCancelable(true);

        // On pressing OK button, retry the capture
        alertDialog.setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
            // Retry schedules a new check and shows a new progress dialog, while the tracker keeps
            // the updates it already requested.
            startLocationRetrievalTimer();
            dialog.dismiss();
        });

        // on pressing skip button
        alertDialog.setNegativeButton(context.getResources().getString(R.string.txtSkip), (dialog, which) -> {
            // Skip stops location updates and then hands control to the listener, which may be
            // null.
            dialog.cancel();
            if (gpsTracker != null) {
                gpsTracker.stopUsingGPS();
            }
            if (listener != null) {
                listener.onSkipGpsCoordinates();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Lets the caller continue when the user skips capturing coordinates.
     */
    public interface OnGPSDialogInteraction {
        void onSkipGpsCoordinates();
    }
}
