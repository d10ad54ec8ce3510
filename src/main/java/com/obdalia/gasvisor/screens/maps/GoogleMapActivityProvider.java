package com.obdalia.gasvisor.screens.maps;

import android.content.Context;
import android.content.Intent;

import com.obdalia.gasvisor.activity.MainActivity;

/**
 * The map screens with Google maps: the app's map is activity.MainActivity, a found station's map
 * with the route to it is GoogleSearchResultActivity.
 */
public final class GoogleMapActivityProvider implements MapActivityProvider {

	@Override
	public Intent createMapActivityIntent(Context context) {
		// No flags are set; the caller decides how the activity is started.
		return new Intent(context, MainActivity.class);
	}

	@Override
	public Intent createSearchResultActivityIntent(Context context) {
		// No extras are added; the caller puts in whatever the result screen needs.
		return new Intent(context, GoogleSearchResultActivity.class);
	}
}
