// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (Play services is not
// present here): the switch the app sets has nothing to act on, as no map toolbar is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
