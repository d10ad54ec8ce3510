/*
 * Hosts a map as its only child and picks the kind of map by what the hosting Context implements.
 * The app-wide MapViewProvider builds the actual view.
 */
package com.obdalia.gasvisor.view.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obdalia.gasvisor.app.GasVisorApp;

public class MapView extends FrameLayout {

    private void init(Context context) {
        // In the layout editor nothing is created, so the preview shows an empty frame.
        if (!isInEditMode()) {
            MapViewProvider provider = GasVisorApp.getInstance().getMapViewProvider();

            // Gas-station data is checked first, so a Context implementing both interfaces gets a
            // station map rather than a route view.
            if (context instanceof GasStationsDataProvider) {
                GasStationsDataProvider dataProvider = (GasStationsDataProvider)context;
                View mapView = provider.createMapView(context, dataProvider);
                addView(mapView);
            } else if (context instanceof RouteDataProvider) {
                RouteDataProvider dataProvider = (RouteDataProvider)context;
                View mapView = provider.createPathView(context, dataProvider);
                addView(mapView);
            } else {
                // A Context that implements neither provider fails while the view is being
                // constructed.
                throw new IllegalStateException();
            }
        }
    }

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

}
