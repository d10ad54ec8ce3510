// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (Play services is not
// present here): a marker kept in the memory of its GoogleMap stand-in, which it reaches through
// the Host interface (stand-in plumbing, not in the real API). Icon and anchor are not kept: nothing
// is drawn.
package com.google.android.gms.maps.model;

public final class Marker {
    /** The map's side of a marker: removal and the single open info window. */
    public interface Host {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Host host;
    private LatLng position;
    private String title;
    private boolean draggable;

    public Marker(Host host, MarkerOptions options) {
        this.host = host;
        position = options.position;
        title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void showInfoWindow() {
        // As on the real map, a marker without a title has no info window.
        if (title != null) {
            host.showInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    public void remove() {
        host.remove(this);
    }
}
