// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (Play services
// is not present here): a marker image, which is not kept, as nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
