package abs.ra.gps;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.util.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

public class GPSTracker implements LocationListener, GpsStatus.Listener {

    private static final String TAG = GPSTracker.class.getName();
    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 0; // 0 seconds
    // Declaring a Location Manager
    private LocationManager locationManager;
    private final Context mContext;
    // Flag for network or GPS provider status
    private boolean isAnyGPSProviderEnabled;
    private Location location;
    private LocationCallback mLocationCallback;

    public GPSTracker(Context context, LocationCallback callback) {
        this.mContext = context;
        this.location = null;
        this.mLocationCallback = callback;
        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    // Constructor with null callback
    public GPSTracker(Context context) {
        this(context, null);
    }

    public Location getCurrentGPSLocation() {
        // getting GPS status
        boolean isProviderGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // getting Mobile Data Network status
        boolean isProviderNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!isProviderGPSEnabled && !isProviderNetworkEnabled) {
            // no network provider is enabled
            RaLog.d(TAG, "Network or GPS is NOT enabled!");
            this.setAnyGPSProviderEnabled(false);
        } else {
            this.setAnyGPSProviderEnabled(true);

            // First get location from Network Provider
            if (isProviderNetworkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                RaLog.d(TAG, "Network is enabled!");
            } else {
                RaLog.d(TAG, "Network is NOT enabled!");
            }

            // if GPS Provider is enabled then get location using GPS Services
            if (isProviderGPSEnabled) {
                if (location == null) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    RaLog.d(TAG, "GPS is enabled");
                }
            } else {
                RaLog.d(TAG, "GPS is NOT enabled!");
            }
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;

        if (mLocationCallback != null) {
            mLocationCallback.handleNewLocation(location);
        }

        if (this.location != null) {
            this.location.setLatitude(Utils.roundDownWithMaxFractionDigits(this.location.getLatitude(), 7));
            this.location.setLongitude(Utils.roundDownWithMaxFractionDigits(this.location.getLongitude(), 7));
            RaLog.d(TAG, "New Location:" + this.location.getLatitude() + "," + this.location.getLongitude());
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopUsingGPS() {
        if (locationManager != null) {
            locationManager.removeUpdates(GPSTracker.this);
            locationManager = null;
        }
    }

    /**
     * Function to show settings alert dialog On pressing Settings button will
     * lauch Settings Options
     */
    public void showSettingsAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        // Setting Dialog Title
        alertDialog.setTitle(mContext.getResources().getString(R.string.gpsSettings));

        // Setting Dialog Message
        alertDialog.setMessage(mContext.getResources().getString(R.string.msgLocationNotEnabled));

        // On OK button
        alertDialog.setPositiveButton(mContext.getResources().getString(R.string.ok), (dialog, which) -> {
            dialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            mContext.startActivity(intent);
        });

        // on pressing cancel button
        alertDialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        // Showing Alert Message
        alertDialog.show();
    }

    public boolean isAnyGPSProviderEnabled() {
        return isAnyGPSProviderEnabled;
    }

    public void setAnyGPSProviderEnabled(boolean isAnyGPSProviderEnabled) {
        this.isAnyGPSProviderEnabled = isAnyGPSProviderEnabled;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        RaLog.d(TAG, "GPS Changed");
    }

    public interface LocationCallback {
        void handleNewLocation(Location location);
    }

}
