// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (Play services
// is not present here): target and zoom; tilt and bearing are not drawn, so they are not kept.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
