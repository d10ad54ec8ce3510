/*
 * Shows one found gas station on a map screen, with its details, a details button, a full-screen
 * toggle and a favorites and edit options menu. onCreate reads the station and current location
 * from the intent extras and starts an asynchronous route request. The route it returns is kept in
 * mRoute and pushed to the registered RouteDataProvider callback, while the station views are
 * filled at once. A small in-memory map backs the StoringContext methods. The second-page and
 * full-screen flags survive recreation through the saved-instance bundle, and handleState
 * reapplies the full-screen visibility after a restore.
 */
package com.obdalia.gasvisor.screens.maps;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.maps.MapActivity;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.model.Route;
import com.obdalia.gasvisor.screens.base.BaseActivity;
import com.obdalia.gasvisor.utils.Helper;
import com.obdalia.gasvisor.view.StoringContext;
import com.obdalia.gasvisor.view.adapters.GasStationItem;
import com.obdalia.gasvisor.view.maps.RouteDataProvider;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Response;

import java.util.HashMap;
import java.util.Map;

public final class GoogleSearchResultActivity extends MapActivity 	implements RouteDataProvider, StoringContext {

	private static final String STATE_SECOND = "state_is_second";
	private static final String STATE_SCREEN = "state_is_full_screen";

	/**
	 * Set through setCallback, so it may still be null when the route response arrives; the route
	 * is then only stored, and a later getRoute call returns it.
	 */
	private Callback mCallback;
	/**
	 * When true, the details button finishes this screen instead of opening the station info
	 * screen; it is read from the extras and then from saved state.
	 */
	private boolean mSecond;
	/**
	 * When true, the views toggled by setVisibility are GONE; the zoom button flips it.
	 */
	private boolean		mFullScreen;
	
	private Route mRoute;
	private Location mLocation;
	private GasStationItem mGasStationData;
	private Map<String, Object> mStoringData;

	public GoogleSearchResultActivity() {
		mStoringData = new HashMap<String, Object>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.onCreate(this);
		final Bundle extras = getIntent().getExtras();
		// The station and location extras are required, so a missing extras bundle makes creation
		// fail at once.
		if (extras == null) {
			throw new IllegalArgumentException();
		}
		mGasStationData = extras.getParcelable("FOUND_GAS_STATION");
		mGasStationData.init(this);
		mLocation = extras.getParcelable("CURRENT_LOCATION");
		mSecond = extras.getBoolean("second_page_key");
		// An IllegalArgumentException thrown while starting the request is only printed, so the
		// screen still opens and mRoute stays null.
		try {
			GasVisorApp.getInstance().getMapsApi()
					.getRoute(mLocation, mGasStationData.getGasStation().getLocation(),
							new AsyncResponseCallback<Route>() {
								@Override
								public void onResponseRetrieved(
										Response<Route> response) {

									// A route is accepted only when the response has no error and
									// at least one step; otherwise mRoute keeps its previous
									// value.
									if (!response.withError()
											&& response.getResult().getSteps()
													.size() > 0) {
										mRoute = response.getResult();
										if (mCallback != null) {
											mCallback.onDataUpdated(GoogleSearchResultActivity.this);
										}
									}
								}

							});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The layout must be set before fillStationInfo and the findViewById calls below, which
		// look up its views.
		setContentView(R.layout.gsearch_result);
		Helper.fillStationInfo(this, mGasStationData);
		Button directions = (Button)findViewById(R.id.btn_det);
		directions.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mSecond) {
					finish();
				} else {
					Helper.gotoStationInfoActivity(GoogleSearchResultActivity.this, mGasStationData, true);
				}
			}
		});
		// On a fresh start mFullScreen is still false here; a saved value is applied again in
		// onRestoreInstanceState, which runs after onCreate.
		handleState();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the station views on every resume, not only at creation.
		Helper.updateStationInfo(this, mGasStationData);
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		BaseActivity.init(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		// Tells the maps library that no route is being displayed on this map.
		return false;
	}

	@Override
	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	// Route data provider

	@Override
	public Route getRoute() {
		return mRoute;
	}

	@Override
	public Location getCurrentLocation() {
		return mLocation;
	}

	@Override
	public GasStationItem getGasStationData() {
		return mGasStationData;
	}
	
	// Storing context
	
	/**
	 * @param key
	 * @return See {@link java.util.Map#containsKey(Object)}
	 */
	public boolean contains(String key) {
		return mStoringData.containsKey(key);
	}

	/**
	 * @param key
	 * @param object
	 */
	public void storeObject(String key, Object object) {
		// Replaces any value already stored under the same key; HashMap also accepts a null key or
		// value.
		mStoringData.put(key, object);
	}

	/**
	 * @param key
	 * @return See {@link java.util.Map#get(Object)}
	 */
	public Object getObject(String key) {
		// Returns null both for a missing key and for a key stored with null, so use contains to
		// tell the two apart.
		return mStoringData.get(key);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Index 0 is the favorites item because onCreateOptionsMenu adds it first; its title and
		// icon follow the current favorite state each time the menu opens.
		boolean isFavorite = GasVisorApp.getInstance().getFavoriteGasStationSettings().contains(mGasStationData.getGasStation());
		menu.getItem(0).setTitle(isFavorite ? R.string.title_remove_from_favorites : R.string.title_add_to_favorites)
			.setIcon(isFavorite ? R.drawable.star_favorite_gray : R.drawable.star_favorite);
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Item ids 0, 1 and 2 match the cases in onMenuItemSelected; each edit item is added only
		// when the station allows that kind of edit.
		menu.add(0, 0, 1, R.string.title_add_to_favorites)
				.setIcon(R.drawable.star_favorite);

		GasStation gas = mGasStationData.getGasStation();
		if (gas.isFuelEditable()) {
			menu.add(0, 1,
					2,
					R.string.menu_edit_fuels).setIcon(
					android.R.drawable.ic_menu_edit);
		}

		if (gas.isStationEditable()) {
			menu.add(0, 2,
					3,
					R.string.menu_edit_station).setIcon(
					android.R.drawable.ic_menu_edit);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The favorite state is read again on each selection, so item 0 toggles it: a favorite
		// station is removed and any other station is added.
		boolean isFavorite = GasVisorApp.getInstance().getFavoriteGasStationSettings().contains(mGasStationData.getGasStation());
		switch(item.getItemId()) {
		    case 0:
		    {
		    	if(isFavorite)
		    		GasVisorApp.getInstance().getFavoriteGasStationSettings().remove(mGasStationData.getGasStation());
		    	else
		    		GasVisorApp.getInstance().getFavoriteGasStationSettings().add(mGasStationData.getGasStation());
		    	// Refreshes the station views so they show the new favorite state.
		    	Helper.updateStationInfo(this, mGasStationData);
		    	break;
		    }
		    	
		    case 1:
		    	Helper.openEditLink(this, mGasStationData.getGasStation().getEditFuelsUrl());
		    	break;
		    	
		    case 2:
		    	Helper.openEditLink(this, mGasStationData.getGasStation().getEditStatinUrl());
			    break;
		}
		
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	private void handleState(){
		if(mFullScreen) {
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
		final Button zoomButton = (Button)this.findViewById(R.id.zoom_in_out);
		// The listener changes both the views and mFullScreen together; calling handleState again
		// only replaces the listener.
		zoomButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (mFullScreen) {
					setVisibility(View.VISIBLE);
					mFullScreen = false;
				} else {
					setVisibility(View.GONE);
					mFullScreen = true;
				}
			}
		});
	}
	
	private void setVisibility(int state){
		// Expects the root content view to be a LinearLayout. In landscape it toggles its first
		// child and the first child of its second child, in portrait its first three children, and
		// any other orientation leaves the views unchanged.
		LinearLayout    v1 = (LinearLayout)((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
	    
	    int orientation = this.getResources().getConfiguration().orientation;
	    switch (orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			((View)v1.getChildAt(0)).setVisibility(state);
			((View)((LinearLayout)(v1.getChildAt(1))).getChildAt(0)).setVisibility(state);
			break;
		case Configuration.ORIENTATION_PORTRAIT:
			((View)v1.getChildAt(0)).setVisibility(state);
			((View)v1.getChildAt(1)).setVisibility(state);
			((View)v1.getChildAt(2)).setVisibility(state);
			break;
		default:;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_SECOND, mSecond);
		outState.putBoolean(STATE_SCREEN, mFullScreen);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The saved values overwrite the flag read from the extras in onCreate; both default to
		// false when absent.
		mSecond = savedInstanceState.getBoolean(STATE_SECOND, false);
		mFullScreen = savedInstanceState.getBoolean(STATE_SCREEN, false);
		handleState();
	}
}
