/*
 * Displays the current stop and the device's position as markers on a Google map and frames the
 * camera around them. Once the map is ready, it takes a location from GPSTracker, sets the map
 * controls and resolves the stop position. That position comes from the stop's stored coordinates,
 * else the platform Geocoder, else FetchLatLongFromGoogleService, whose JSON reply is parsed.
 * Every path ends in addMarkerPointsAndShowMap, which adds markers and fits the camera after the
 * map loads. New locations from the tracker redraw everything, and the tracker is stopped when the
 * activity is destroyed.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.gps.FetchLatLongFromGoogleService;
import abs.ra.gps.GPSTracker;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends FragmentActivity implements GPSTracker.LocationCallback, OnMapReadyCallback {

    private final static String TAG = MapActivity.class.getName();
    private GoogleMap googleMap;
    private GPSTracker gpsTracker;
    private Location currentLocation;
    /**
     * Resolved stop position; it is not reset between redraws, so a lookup that yields nothing
     * keeps the previous position.
     */
    private LatLng currentStopPos;
    private StopDTO currentStop;
    private ArrayList<LatLng> markerPoints;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        currentStop = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // All drawing waits for onMapReady, because googleMap stays null until then.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        currentLocation = getCurrentLocation();
        initializeMapSettings();
        showMarkersOnMap();
    }

    private void initializeMapSettings() {
        if (googleMap != null) {
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(false);
            googleMap.getUiSettings().setTiltGesturesEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(true);
        }
    }

    private Location getCurrentLocation() {
        // The tracker is kept in a field so onDestroy can stop it; this activity is its
        // LocationCallback, so later fixes arrive in handleNewLocation.
        gpsTracker = new GPSTracker(this, MapActivity.this);
        return gpsTracker.getCurrentGPSLocation();
    }

    private void showMarkersOnMap() {
        // Clearing first lets handleNewLocation redraw without leaving old markers behind.
        googleMap.clear();
        markerPoints = new ArrayList<>();
        String address = currentStop.getAddress1() + ","
                + currentStop.getCustomerCity() + ","
                + currentStop.getCustomerState();
        if (hasGPSCoordinates()) {
            try {
                // The stored text gpsWidth is read as latitude and gpsLength as longitude;
                // non-numeric text raises NumberFormatException and falls back to the address
                // lookup.
                double latitude = Double.parseDouble(currentStop.getGpsWidth());
                double longitude = Double.parseDouble(currentStop.getGpsLength());
                currentStopPos = new LatLng(latitude, longitude);
                addMarkerPointsAndShowMap();
            } catch (NumberFormatException ex) {
                RaLog.e(TAG, "Invalid GPS stop coordinates. GPS Latitude:"
                        + currentStop.getGpsWidth() + ", GPS Longitude:"
                        + currentStop.getGpsLength(), ex);
                // If the Stop GPS coordinates are invalid, look them up from the address
                retrieveLatLangFromGivenAddress(address);
            }
        } else {
            // If the stop has no GPS coordinates, look up latitude and longitude from the address.

            retrieveLatLangFromGivenAddress(address);
        }
    }

    private void retrieveLatLangFromGivenAddress(String address) {

        try {
            List<Address> lstAddress;
            // Asks for at most 5 matches and uses only the first; an empty list makes get(0)
            // throw, and that, like any geocoder failure, falls through to the web lookup.
            lstAddress = (new Geocoder(this)).getFromLocationName(address, 5);
            if (lstAddress != null) {
                Address place = lstAddress.get(0);
                currentStopPos = new LatLng(place.getLatitude(), place.getLongitude());
            }
            addMarkerPointsAndShowMap();
        } catch (Exception ex) {
            callFetchLatLongFromGoogleService(address);
        }
    }

    private void addMarkerPointsAndShowMap() {

        if (currentStopPos != null) {
            MarkerOptions markerCurrentLocation = new MarkerOptions().position(currentStopPos).draggable(false);
            markerCurrentLocation.title(currentStop.getCustomername());
            markerPoints.add(currentStopPos);
            Marker mCurrMarker = googleMap.addMarker(markerCurrentLocation);
            // Only the stop's info window is opened when the stop has a marker, since the map
            // shows one info window at a time.
            mCurrMarker.showInfoWindow();
        }

        if (currentLocation != null) {
            LatLng currLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            MarkerOptions markerHere =
                    new MarkerOptions().position(currLatLng).draggable(false);
            markerHere.title(getResources().getString(R.string.titleHere));
            if (currentStopPos == null) {
                Marker mCurrMarker = googleMap.addMarker(markerHere);
                mCurrMarker.showInfoWindow();
            } else {
                googleMap.addMarker(markerHere);
            }
            markerPoints.add(currLatLng);
        }

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (LatLng info : markerPoints) {
            builder.include(info);
        }
        // Camera framing waits until the map has loaded, because newLatLngBounds with padding
        // needs the map's size; the empty check matters because building bounds from no points
        // throws.
        googleMap.setOnMapLoadedCallback(() -> {
            if (builder != null && !markerPoints.isEmpty()) {
                final LatLngBounds bounds = builder.build();
                // 100 pixels of padding keep markers off the edges; a single point gives bounds
                // with no extent, so the camera then zooms to level 15.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                if (markerPoints.size() < 2) {
                    googleMap.animateCamera(CameraUpdateFactory.zoomTo(15f));
                }
            }
        });
    }

    /**
     * Used to fetch Latitude and Longitude corresponding to Stop Address using Google.
     *
     * @param address the stop address
     */
    private void callFetchLatLongFromGoogleService(String address) {
        // All whitespace is stripped from the comma-joined address before it is handed to the
        // service.
        new FetchLatLongFromGoogleService(address.replaceAll("\\s+", "")) {

            @Override
            protected void onPostExecute(StringBuilder stringBuilder) {
                super.onPostExecute(stringBuilder);
                try {
                    if (stringBuilder != null) {
                        JSONObject resultJSON = new JSONObject(stringBuilder.toString());
                        // Only results[0].geometry.location is read, with lat and lng parsed from
                        // strings; a missing key or an empty results array throws and lands in the
                        // catch below.
                        JSONArray addressParsingArray = resultJSON.getJSONArray("results");
                        JSONObject geometryObject = addressParsingArray.getJSONObject(0).getJSONObject("geometry");
                        JSONObject locationObject = geometryObject.getJSONObject("location");
                        double latitude = Double.parseDouble(locationObject.getString("lat"));
                        double longitude = Double.parseDouble(locationObject.getString("lng"));
                        currentStopPos = new LatLng(latitude, longitude);
                    }
                    addMarkerPointsAndShowMap();
                } catch (Exception e) {
                    RaLog.e(FetchLatLongFromGoogleService.class.getName(), stringBuilder != null ? stringBuilder.toString() : "", e);
                    // Markers are drawn on failure too, so the device position still shows and
                    // currentStopPos keeps whatever value it already had.
                    addMarkerPointsAndShowMap();
                }
            }
        }.execute();
    }

    @Override
    public void handleNewLocation(Location location) {
        // Each new fix reruns the whole stop lookup, including geocoder or web requests when the
        // stop lacks usable coordinates.
        currentLocation = location;
        showMarkersOnMap();
    }

    // Returns true if the stop has Latitude/Longitude available.

    private boolean hasGPSCoordinates() {
        // Only the empty string counts as missing, so any other text goes to parsing and relies on
        // NumberFormatException to reach the address lookup; this also returns true when
        // currentStop is null.
        return currentStop == null || (!"".equals(currentStop.getGpsWidth()) && !"".equals(currentStop.getGpsLength()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gpsTracker is set only after onMapReady has run, hence the null check.
        if (gpsTracker != null) {
            gpsTracker.stopUsingGPS();
        }
    }
}
