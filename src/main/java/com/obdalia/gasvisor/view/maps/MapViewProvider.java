package com.obdalia.gasvisor.view.maps;

import android.content.Context;
import android.view.View;

/**
 * Common factory interface for creating maps view
 */
public interface MapViewProvider {

    /**
     * Creation of map view based on context and appropriate data provider
     */
    View createMapView(Context context, GasStationsDataProvider dataProvider);

    /**
     * Creates the view that shows a route for the given route data provider.
     */
    View createPathView(Context context, RouteDataProvider dataProvider);

}
