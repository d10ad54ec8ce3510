/*
 * Supplies a route view with the route, the current location and one station item, and reports new
 * data through Callback.
 */
package com.obdalia.gasvisor.view.maps;

import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.model.Route;
import com.obdalia.gasvisor.view.adapters.GasStationItem;

public interface RouteDataProvider {
    interface Callback {
        void onDataUpdated(RouteDataProvider provider);
    }

    void setCallback(Callback callback);

    Route getRoute();
    Location getCurrentLocation();
    GasStationItem getGasStationData();
}
