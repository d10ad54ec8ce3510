// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (Play services is not
// present here): a change the map applies to its camera, given the camera and the map view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    abstract CameraPosition apply(CameraPosition camera, int width, int height);
}
