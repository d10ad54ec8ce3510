// Stand-in for the Google Maps v1 add-on (com.google.android.maps), used only by the older version
// of the app; the add-on is not served anywhere. Converts between map points and view pixels.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    float metersToEquatorPixels(float meters);
}
