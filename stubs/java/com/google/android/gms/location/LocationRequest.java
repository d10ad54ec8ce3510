// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (Play services is
// not present here). High accuracy uses the GPS and network providers, any other priority the network.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority = 102;
    long interval = 3600000;
    float smallestDisplacement;
    int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        // This is unchecked here, while the real setter rejects 0 or less.
        this.numUpdates = numUpdates;
        return this;
    }
}
