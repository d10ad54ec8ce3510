// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (Play services is
// not present here): the bounds that hold the screen.
package com.google.android.gms.maps.model;

/**
 * Only the bounds are kept, without the four corner points that the Play services class also
 * holds.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
