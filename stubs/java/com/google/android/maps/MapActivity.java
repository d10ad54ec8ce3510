// Stand-in for the Google Maps v1 add-on (com.google.android.maps), used only by the older version
// of the app; the add-on is not served anywhere. The activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
