/*
 * Declares the three map providers that a factory supplies: API access, map views and map screens.
 */
package com.obdalia.gasvisor.app;

import com.obdalia.gasvisor.api.maps.MapsApiProvider;
import com.obdalia.gasvisor.screens.maps.MapActivityProvider;
import com.obdalia.gasvisor.view.maps.MapViewProvider;

interface MapProvidersFactory {
	public MapsApiProvider	 getMapsApiProvider();
	public MapViewProvider	 getMapViewProvider();
	public MapActivityProvider getMapActivityProvider();
}
