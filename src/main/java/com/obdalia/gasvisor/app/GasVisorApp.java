package com.obdalia.gasvisor.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.GasVisorApi;
import com.obdalia.gasvisor.api.maps.MapsApiProvider;
import com.obdalia.gasvisor.controller.LocationListener;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.view.maps.MapViewProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Application singleton: holds the shared map, the last location fix and the location listener
 * that keeps both up to date. The older version's screens, widgets and services take from it their
 * settings, favourite stations, the FuelGuide and maps APIs and the same location fixes.
 */
public class GasVisorApp extends Application implements LocationListener.OnLocationListener {

    /**
     * Set in onCreate, so a getInstance call before that fails on null.
     */
    private static GasVisorApp instance;
    /**
     * Static, so getGoogleMap and getLocation need no instance.
     */
    private static GoogleMap googleMap;
    private static LatLng location;

    private LocationListener locationListener;
    private Marker myLocationMarker;
    /**
     * True until a fix has moved the camera after a request.
     */
    private boolean moveCamera = true;
    private Handler handler;

    private Settings settings;
    private GasStationStorage favoriteGasStations;
    private GasVisorApi gasVisorApi;
    private MapProvidersFactory mapProviders;
    private Bitmap defaultBitmap;
    private final List<LocationUpdateListener> locationUpdateListeners = new ArrayList<>();

    /**
     * Told of each new location fix, on the main thread, while registered.
     */
    public interface LocationUpdateListener {
        void onLocationUpdated(com.obdalia.gasvisor.model.Location location);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Posts here run on the main thread, whichever thread the fix arrives on.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The location listener is created on the first call made with location permission; without
     * it, setUpLocationListener creates it once the permission result arrives.
     */
    public static GasVisorApp getInstance() {
        // Permission is checked on every call until the listener exists.
        if (instance.locationListener == null && isLocationPermissions(instance)) {
            instance.setUpLocationListener();
        }
        return instance;
    }

    public static boolean isLocationPermissions(Context context) {
        // Either permission is enough. With coarse alone, fixes are less precise.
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
            // Set before the request so the next fix recentres the camera.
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
            // The old client is disconnected first, so two listeners never deliver fixes at once.
            locationListener.disconnectGoogleApiClient();
        }
        moveCamera = true;
        locationListener = new LocationListener(this, true);
        locationListener.setLocationListener(this);
    }

    public void addMyLocationMarker(LatLng latLng) {
        // With no map or activity, no marker is drawn, but the fix is still kept in location.
        if (googleMap == null || latLng == null || ContextWrapper.getActivity() == null) {
            return;
        }
        if (myLocationMarker != null) {
            // The old marker is removed so only one marker ever shows.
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
        // Stored before posting, so getLocation returns the new fix before any listener is told.
        location = latLng;
        // Callbacks may come from a timer thread; the map is touched on the main thread only.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates over a copy, so a listener can unregister itself during the loop.
                for (LocationUpdateListener listener : new ArrayList<>(locationUpdateListeners)) {
                    // Each listener gets its own Location, so changes made by one reach no other.
                    listener.onLocationUpdated(new com.obdalia.gasvisor.model.Location(latLng.latitude, latLng.longitude));
                }
                addMyLocationMarker(latLng);
                if (moveCamera && googleMap != null) {
                    // Cleared before animating, so only the first fix after a request moves the
                    // camera, at zoom 13.
                    moveCamera = false;
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                }
            }
        });
    }

    @Override
    public void locationNotFound() {
        // No fix was found, so later fixes will not move the camera until another request.
        moveCamera = false;
    }

    @Override
    public void locationDisabled() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The alert needs a visible activity. Without one it is skipped.
                if (ContextWrapper.getActivity() != null) {
                    DialogManager.gpsAlert();
                }
            }
        });
    }

    /**
     * The older version's settings (theme, units, radius, cars), read from storage once; without a
     * saved car list the cars stay empty.
     */
    public Settings getSettings() {
        if (settings == null) {
            settings = new Settings();
            try {
                // retrieveSettings fills the object passed in. It is read once and kept for the
                // run.
                new SettingStorage(this).retrieveSettings(settings);
            } catch (SettingStorage.StorageException e) {
                // No car list saved yet (a fresh install): the other settings are read already
            }
        }
        return settings;
    }

    /**
     * Reads the cars again from storage, after the settings screens saved them.
     */
    public void updateFuelSettings() {
        try {
            // The same Settings object is updated, so holders of it see the new cars.
            getSettings().setFuelSettings(new SettingStorage(this).retrieveFuelSetting());
        } catch (SettingStorage.StorageException e) {
            // No car list saved yet: the cars stay as they are
        }
    }

    public GasStationStorage getFavoriteGasStationSettings() {
        if (favoriteGasStations == null) {
            favoriteGasStations = new GasStationStorage(this, "FAVORITE_GAS_STATIONS");
        }
        return favoriteGasStations;
    }

    /**
     * The FuelGuide API at the URL chosen in the configurator, the production one by default.
     */
    public GasVisorApi getGasVisorApi() {
        if (gasVisorApi == null) {
            // Read once. Later changes go through reconfigureFuelGuideApi.
            gasVisorApi = new GasVisorApi(getSharedPreferences("Configurator", MODE_PRIVATE)
                    .getString("api_url", getString(R.string.prd_api_url)));
        }
        return gasVisorApi;
    }

    public void reconfigureFuelGuideApi(String apiUrl) {
        // commit writes synchronously, so the next launch reads the new URL. Holders of the old
        // GasVisorApi keep the old URL.
        getSharedPreferences("Configurator", MODE_PRIVATE).edit().putString("api_url", apiUrl).commit();
        gasVisorApi = new GasVisorApi(apiUrl);
    }

    private MapProvidersFactory getMapProviders() {
        if (mapProviders == null) {
            // Google is the only provider set created.
            mapProviders = new GoogleMapProvidersFactory(this);
        }
        return mapProviders;
    }

    public MapsApiProvider getMapsApi() {
        return getMapProviders().getMapsApiProvider();
    }

    public MapViewProvider getMapViewProvider() {
        return getMapProviders().getMapViewProvider();
    }

    public Intent createSearchResultActivityIntent(Context context) {
        return getMapProviders().getMapActivityProvider().createSearchResultActivityIntent(context);
    }

    /**
     * The last fix of this run as the older version's Location, or null before the first one.
     */
    public com.obdalia.gasvisor.model.Location getLastKnownLocation() {
        // Copied once, so the null check and the use see the same fix.
        LatLng latLng = location;
        return latLng == null ? null : new com.obdalia.gasvisor.model.Location(latLng.latitude, latLng.longitude);
    }

    public void registerLocationUpdateListener(LocationUpdateListener listener) {
        // Duplicates are not prevented. A listener added twice is told twice, and each remove
        // drops one copy.
        locationUpdateListeners.add(listener);
    }

    public void unregisterLocationUpdateListener(LocationUpdateListener listener) {
        locationUpdateListeners.remove(listener);
    }

    public boolean isLocationServiceAvailable() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled counts as available.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network.
        return info != null && info.isConnected();
    }

    /**
     * The image shown while a station's or service's logo is loading.
     */
    public Bitmap getDefaultBitmap() {
        if (defaultBitmap == null) {
            // Decoded once and shared by all callers, so none of them may recycle it.
            defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
        }
        return defaultBitmap;
    }
}
