// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi (Play
// services is not present here): hands on to Android's LocationManager, whose fixes are passed to the
// listener on the main thread until the request's update count is used up or the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Forwarder forwarder = new Forwarder(client, request.numUpdates, listener);
        LocationManager locationManager = locationManager(client);
        for (String provider : locationManager.getAllProviders()) {
            // Network and GPS are the only providers used, GPS only at high accuracy, so a device
            // without a network provider gets no fixes at other priorities; the real API serves
            // each priority from the fused provider.
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (LocationManager.GPS_PROVIDER.equals(provider) && request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                // The interval becomes the minimum time between fixes, so none come sooner; the
                // real request can deliver faster, down to its fastest interval, which this stub
                // lacks.
                locationManager.requestLocationUpdates(provider, request.interval, request.smallestDisplacement,
                        forwarder, Looper.getMainLooper());
            }
        }
        synchronized (forwarders) {
            forwarders.put(listener, forwarder);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        checkConnected(client);
        Forwarder forwarder;
        synchronized (forwarders) {
            forwarder = forwarders.get(listener);
        }
        if (forwarder != null) {
            forwarder.cancel();
        }
    }

    /** The newest last known fix of the GPS and network providers. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location last = null;
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.GPS_PROVIDER.equals(provider)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        }
        return last;
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        checkConnected(client);
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private final class Forwarder implements android.location.LocationListener {
        private final GoogleApiClient client;
        private final LocationListener listener;
        private volatile int remaining;

        Forwarder(GoogleApiClient client, int numUpdates, LocationListener listener) {
            this.client = client;
            this.remaining = numUpdates;
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (remaining <= 0 || !client.isConnected()) {
                cancel();
                return;
            }
            if (--remaining == 0) {
                cancel();
            }
            listener.onLocationChanged(location);
        }

        void cancel() {
            remaining = 0;
            synchronized (forwarders) {
                if (forwarders.get(listener) == this) {
                    forwarders.remove(listener);
                }
            }
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
    }
}
