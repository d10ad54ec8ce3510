// Stand-in for the Google Maps v1 add-on (com.google.android.maps), used only by the older version
// of the app; the add-on is not served anywhere. Moves and zooms its MapView.
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(Math.abs(latSpanE6), Math.abs(lonSpanE6));
    }
}
