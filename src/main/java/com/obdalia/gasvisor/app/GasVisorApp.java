package com.obdalia.gasvisor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.controller.LocationListener;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.dialog.DialogManager;

/**
 * Application singleton: holds the shared map, the last location fix and the location listener
 * that keeps both up to date.
 */
public class GasVisorApp extends Application implements LocationListener.OnLocationListener {

    private static GasVisorApp instance;
    private static GoogleMap googleMap;
    private static LatLng location;

    private LocationListener locationListener;
    private Marker myLocationMarker;
    private boolean moveCamera = true;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The location listener is created on the first call made with location permission; without
     * it, setUpLocationListener creates it once the permission result arrives.
     */
    public static GasVisorApp getInstance() {
        if (instance.locationListener == null && isLocationPermissions(instance)) {
            instance.setUpLocationListener();
        }
        return instance;
    }

    public static boolean isLocationPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LocationListener.REQUEST_CODE);
    }

    public static GoogleMap getGoogleMap() {
        return googleMap;
    }

    public void setGoogleMap(GoogleMap map) {
        googleMap = map;
        // A marker belongs to the map it was added to.
        myLocationMarker = null;
    }

    /**
     * The last fix of this run, or null before the first one.
     */
    public static LatLng getLocation() {
        return location;
    }

    /**
     * Asks for a fresh fix and moves the camera to it; without permission it asks for that first.
     */
    public static void requestLocationUpdates() {
        if (!isLocationPermissions(instance)) {
            requestLocationPermissions(ContextWrapper.getActivity());
        } else if (instance.locationListener == null) {
            instance.setUpLocationListener();
        } else {
            instance.moveCamera = true;
            instance.locationListener.requestLocationUpdate();
        }
    }

    /**
     * Replaces any earlier listener, so a listener built before the permission was granted does
     * not stay in use.
     */
    public void setUpLocationListener() {
        if (locationListener != null) {
            locationListener.disconnectGoogleApiClient();
        }
        moveCamera = true;
        locationListener = new LocationListener(this, true);
        locationListener.setLocationListener(this);
    }

    public void addMyLocationMarker(LatLng latLng) {
        if (googleMap == null || latLng == null || ContextWrapper.getActivity() == null) {
            return;
        }
        if (myLocationMarker != null) {
            myLocationMarker.remove();
        }
        myLocationMarker = MapController.addMyLocationMarker(googleMap, latLng);
    }

    public void disconnectGoogleClient() {
        if (locationListener != null) {
            locationListener.disconnectGoogleApiClient();
        }
    }

    @Override
    public void locationChanged(final LatLng latLng) {
        location = latLng;
        // Callbacks may come from a timer thread; the map is touched on the main thread only.
        handler.post(new Runnable() {
            @Override
            public void run() {
                addMyLocationMarker(latLng);
                if (moveCamera && googleMap != null) {
                    moveCamera = false;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                }
            }
        });
    }

    @Override
    public void locationNotFound() {
        moveCamera = false;
    }

    @Override
    public void locationDisabled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ContextWrapper.getActivity() != null) {
                    DialogManager.gpsAlert();
                }
            }
        });
    }
}
