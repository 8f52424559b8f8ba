/*
 * Gets the device location through the Google Play Services fused location provider and publishes
 * it to CustomApplication. initializeLocationManager builds and connects a GoogleApiClient.
 * onConnected records whether the GPS or network provider is on, publishes the last known location
 * when permissions allow, and then requests updates. The first update is stored and published, and
 * then updates stop. Context, client and the enabled flag are static and shared with the single
 * instance from getInstance, so initializeLocationManager must run before isLocationEnabled or any
 * callback can use the context.
 */
package pt.rocket.view.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.akquinet.android.androlog.Log;

import pt.rocket.view.app.CustomApplication;

public class LocationUtils implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Set only by initializeLocationManager; until then it is null, so checkPlayServices and
     * onConnected rely on that call coming first.
     */
    private static Context sContext;
    private static GoogleApiClient sGoogleApiClient;
    /**
     * Stays null until either the last known location or the first update arrives.
     */
    private Location mCurrentLocation;

    /**
     * Stays false until onConnected runs; it then becomes true if either the GPS or the network
     * provider is enabled.
     */
    private static boolean sIslocEnabled = false;
    private static LocationUtils sLocationUtils;

    // Parameters used when requesting location updates
    private LocationRequest mLocationRequest;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static LocationUtils getInstance() {
        if (sLocationUtils == null) {
            sLocationUtils = new LocationUtils();
        }
        return sLocationUtils;
    }


    /**
     * Each call replaces the static context and client with new ones. connect is asynchronous, so
     * results arrive later through onConnected or onConnectionFailed.
     */
    public void initializeLocationManager(Context context) {
        synchronized (this) {
            Log.i("GCM", " CALLING INITIALIZATION ");
            sContext = context;

            // Build the client for the location services API
            sGoogleApiClient = new GoogleApiClient.Builder(sContext)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // Establish connection to Google Play Services
            sGoogleApiClient.connect();
        }
    }

    /**
     * Removes this listener from whichever client is currently stored; this runs after the first
     * fix and on suspension.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                sGoogleApiClient, this);
    }

    /**
     * On Lollipop and later, updates are requested only when both fine and coarse permissions are
     * granted, and otherwise nothing is requested; below Lollipop the request is made directly.
     */
    protected void startLocationUpdates() {
        createLocationRequest();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(sGoogleApiClient, mLocationRequest, this);
            }
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(sGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Balanced priority with a 5000 ms interval and fastest interval, so updates come at most once
     * every five seconds.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    public static boolean isLocationEnabled() {
        // True only if Play Services is available and a provider was enabled at the last
        // onConnected; before any connection this is false.
        return checkPlayServices() && sIslocEnabled;
    }

    private static boolean checkPlayServices() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(sContext) == ConnectionResult.SUCCESS;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The age is now minus the fix time in milliseconds: a fix taken at 1000 and logged at
        // 4000 shows 3000.
        Log.i("GCM", " BASE LOCATION LAT " + location.getLatitude() + " LONG " + location.getLongitude() + " elapsed time " + (System.currentTimeMillis() - location.getTime()));
        mCurrentLocation = location;
        //Set location to CustomApplication
        CustomApplication.setGpsLocation(String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude()), location);
        // Updates stop after the first one, so each connection delivers a single fresh fix.
        stopLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Last known location initialized in order to serve as a base. It will be improved as soon we get a location update
        LocationManager locationManager = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);

        // Each provider check has its own try, so a failure on one leaves that flag false without
        // skipping the other check.
        boolean gpsEnabled = false;
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.e(ex.getMessage());
        }

        boolean networkEnabled = false;
        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            Log.e(ex.getMessage());
        }

        sIslocEnabled = gpsEnabled || networkEnabled;
        Log.i("GCM", " is enabled " + sIslocEnabled);

        // This is the same permission gate as in startLocationUpdates, so the last known location
        // is read only when allowed.
        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP ||
                (ContextCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(sContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            setupGpsLocation();
        }

        // Always called; startLocationUpdates applies its own permission check.
        startLocationUpdates();
    }

    private void setupGpsLocation() {
        // When no location is known yet this is null, and nothing is stored or published.
        if (LocationServices.FusedLocationApi.getLastLocation(sGoogleApiClient) != null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(sGoogleApiClient);
            Log.i("GCM", " LAST LOCATION COMING FROM sGoogleApiClient lat " + mCurrentLocation.getLatitude() + " longitude " + mCurrentLocation.getLongitude() + " elapsed time " + (System.currentTimeMillis() - mCurrentLocation.getTime()));
            CustomApplication.setGpsLocation(String.valueOf(mCurrentLocation.getLatitude()) + "," + String.valueOf(mCurrentLocation.getLongitude()), mCurrentLocation);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Updates are removed from the client on suspension.
        stopLocationUpdates();
    }
}
