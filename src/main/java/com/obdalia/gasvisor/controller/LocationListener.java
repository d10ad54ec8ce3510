/*
 * Gets the device position from the Google Play services fused location provider and reports it to
 * a single OnLocationListener. The constructor builds and connects the API client. onConnected
 * then sets up a high-accuracy request, and startLocationUpdates subscribes and reports any cached
 * fix at once. A one-second Timer bounds the search to about 25 seconds, after which updates are
 * removed and, if no fix came in, locationNotFound is reported. The searching flag is shared by
 * these paths, so requestLocationUpdate does not start a second search while one is running.
 * setLocationListener must be called before the first callback, because the listener is used
 * without a null check.
 */
package com.obdalia.gasvisor.controller;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.db.service.InfoService;

import java.util.Timer;
import java.util.TimerTask;

public class LocationListener implements GoogleApiClient.ConnectionCallbacks, com.google.android.gms.location.LocationListener {

    public static final int REQUEST_CODE = 1745;

    /**
     * Timeout length counted in one-second timer ticks, so 25 gives about 25 seconds.
     */
    public final int REQUEST_PERIOD = 25;

    /**
     * True from startLocationUpdates until a fix arrives or updates stop; requestLocationUpdate
     * checks it so searches do not overlap.
     */
    private boolean searching = false;

    private Context context;

    private GoogleApiClient googleApiClient;

    private LocationRequest locationRequest;

    /**
     * The latest fix, from getLastLocation or onLocationChanged; null means none yet, which
     * stopLocationUpdates reports as not found.
     */
    private Location location;

    private OnLocationListener locationListener;

    public interface OnLocationListener {
        void locationDisabled();

        void locationNotFound();

        void locationChanged(LatLng latLng);
    }

    public LocationListener(Context context, boolean startSpinner) {
        this.context = context;
        buildGoogleApiClient();

        // With the spinner flag, the timeout goes through a Handler on the constructing thread;
        // otherwise the timer polls for a fix itself and reports it from its own thread.
        if (startSpinner) {
            scheduleLocationTimer(createLocationHandler());
        } else {
            scheduleLocationTimer();
        }

    }

    private synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addApi(LocationServices.API)
                .build();

        // connect returns at once; onConnected runs later and starts the request.
        googleApiClient.connect();
    }

    // Polls once a second; reports the location when known, gives up after REQUEST_PERIOD ticks
    private void scheduleLocationTimer() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int count = 0;

            @Override
            public void run() {
                // Ticks 0 to 24 only look for a fix, and tick 25, about 25 seconds in, gives up; a
                // fix seen at, for example, tick 3 is reported and the task is cancelled.
                if (count < REQUEST_PERIOD) {
                    if (location != null) {
                        // Runs on the Timer's background thread, so the listener is called off the
                        // main thread on this path.
                        locationListener.locationChanged(new LatLng(location.getLatitude(), location.getLongitude()));
                        stopLocationUpdates();
                        this.cancel();
                    }
                } else {
                    if (GasVisorApp.isLocationPermissions(context) && LocationController.isGpsEnabled(context)) {
                        locationListener.locationNotFound();
                    }
                    stopLocationUpdates();
                    this.cancel();
                }
                count++;
            }
        }, 0, 1000);
    }

    // Signals the handler to stop updates after REQUEST_PERIOD ticks of one second
    private void scheduleLocationTimer(final Handler handler) {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            int count = 0;

            @Override
            public void run() {

                if (count >= REQUEST_PERIOD) {
                    // The message carries no data; its arrival alone triggers stopLocationUpdates
                    // on the handler's thread.
                    handler.sendEmptyMessage(1);
                    this.cancel();
                }
                count++;
            }
        }, 0, 1000);
    }

    private Handler createLocationHandler() {
        // The no-argument Handler binds to the looper of the thread that calls this method, so
        // that thread must have one, as the main thread does.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                stopLocationUpdates();
            }
        };
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // The interval is in milliseconds, so 5 asks for updates as fast as they come; each update
        // also needs 100 m of movement, and the request ends after two deliveries.
        locationRequest.setInterval(5);
        locationRequest.setSmallestDisplacement(100);
        locationRequest.setNumUpdates(2);
        startLocationUpdates();
    }

    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            searching = true;

            try {
                // Throws IllegalStateException while the client is not yet connected; the catch
                // rebuilds and reconnects it, and onConnected then retries.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                // Reports a cached fix at once so callers need not wait for the first update; this
                // is null when nothing is cached.
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (location != null) {
                    locationListener.locationChanged(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                buildGoogleApiClient();
            }

        } else {
            // Without either location permission the search never starts, and not-found is
            // reported only if GasVisorApp.isLocationPermissions and the GPS provider check both
            // pass.
            if (GasVisorApp.isLocationPermissions(context) && LocationController.isGpsEnabled(context)) {
                locationListener.locationNotFound();
            }
        }
    }

    private void stopLocationUpdates() {
        searching = false;
        // Reports not-found only when no fix was ever stored and both the permission and GPS
        // checks pass.
        if (location == null && GasVisorApp.isLocationPermissions(context) && LocationController.isGpsEnabled(context)) {
            locationListener.locationNotFound();
        }
        try {
            // Removal throws when the client is disconnected; the exception is printed and
            // ignored.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        stopLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        searching = false;
        locationListener.locationChanged(new LatLng(location.getLatitude(), location.getLongitude()));
        // Each fix is also passed to InfoService.setLastLocation.
        new InfoService(context).setLastLocation(location);

    }

    public void disconnectGoogleApiClient() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    public void requestLocationUpdate() {
        // Only the GPS provider state decides this; when it is off, the listener gets
        // locationDisabled and nothing starts.
        if (LocationController.isGpsEnabled(context)) {
            if (!searching) {
                // Restarts the subscription along with a fresh handler timeout of about 25
                // seconds, so the searching check above keeps these from stacking.
                startLocationUpdates();
                scheduleLocationTimer(createLocationHandler());
            }
        } else {
            locationListener.locationDisabled();
        }
    }

    public void setLocationListener(OnLocationListener listener) {
        this.locationListener = listener;
    }
}
