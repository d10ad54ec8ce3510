/*
 * Hands out the Google-backed maps API, map view and map activity providers. The Maps and Places
 * API keys are read from string resources when the factory is constructed.
 */
package com.obdalia.gasvisor.app;

import android.content.Context;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.api.maps.MapsApiProvider;
import com.obdalia.gasvisor.api.maps.google.GoogleMapsApiProvider;
import com.obdalia.gasvisor.screens.maps.GoogleMapActivityProvider;
import com.obdalia.gasvisor.screens.maps.MapActivityProvider;
import com.obdalia.gasvisor.view.maps.GoogleMapViewProvider;
import com.obdalia.gasvisor.view.maps.MapViewProvider;

final class GoogleMapProvidersFactory implements MapProvidersFactory {
	/**
	 * Both provider fields are static, so a single provider is shared by every factory instance.
	 * It is built on first request with the key held by whichever factory asks first; later
	 * factories get that same object whatever keys they read.
	 */
	private static MapsApiProvider GMAP;
	private static MapViewProvider GMVP;
	/**
	 * Created once when the class loads and takes no key.
	 */
	private static final MapActivityProvider GAP = new GoogleMapActivityProvider();	
	private String mMapsApiKey;
	private String mPlacesApiKey;
	
	GoogleMapProvidersFactory( Context context ) {
		mMapsApiKey = context.getResources().getString( R.string.google_maps_api_key );
		mPlacesApiKey = context.getResources().getString( R.string.google_places_api_key );
	}
	
	@Override
	public MapsApiProvider getMapsApiProvider() {
		if ( GMAP == null ) GMAP = new GoogleMapsApiProvider( mPlacesApiKey ); 
		return GMAP;
	}

	@Override
	public MapViewProvider getMapViewProvider() {
		if ( GMVP == null ) GMVP = new GoogleMapViewProvider( mMapsApiKey );
		return GMVP;
	}

	@Override
	public MapActivityProvider getMapActivityProvider() {
		return GAP;
	}
}
