/*
 * Background service that answers widget intents. It looks up gas stations near the device
 * location, or by id for favorites, asks the maps API for distances, and broadcasts the list or an
 * error string as ACTION_WIDGET_LIST_UPDATED. It also downloads station images and broadcasts
 * ACTION_WIDGET_IMAGE_UPDATED for each bitmap it saves. When no location is known, checkLocation
 * registers a listener with the app and holds the request until a fix arrives, then replays the
 * same intent through onStartCommand. mRequestCounter counts pending asynchronous work, and the
 * service stops itself when it drops to zero, so each increment needs exactly one matching
 * decrement.
 */
package com.obdalia.gasvisor.widget;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.app.Settings;
import com.obdalia.gasvisor.image.DownloadImageTask;
import com.obdalia.gasvisor.model.Distance;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.utils.Helper;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Response;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public final class GasVisorWidgetService extends Service {

	/**
	 * These action strings are matched in onStartCommand: REQUEST starts a location-based search,
	 * REFRESH fetches again, and DOWNLOAD_IMAGES fetches station icons.
	 */
	public static String ACTION_REQUEST_GAS_STATION_LIST = "com.obdalia.gasvisor.widget.ACTION_REQUEST_GAS_STATIONLIST";
	public static String ACTION_REFRESH_GAS_STATION_LIST = "com.obdalia.gasvisor.widget.ACTION_REFRESH_GAS_STATION_LIST";
	public static String ACTION_DOWNLOAD_IMAGES = "com.obdalia.gasvisor.widget.ACTION_DOWNLOAD_IMAGES";

	public static final String WIDGET_LOG = "GAS_VISOR_WIDGET";
	
	/**
	 * Non-null only while a location request is in flight; checkLocation treats it as the waiting
	 * flag, and both the timeout and the update callback clear it.
	 */
	private GasVisorApp.LocationUpdateListener mLocationUpdateListener;
	/**
	 * Number of pending async operations (location wait, API calls, image downloads).
	 */
	private int mRequestCounter;
	/**
	 * Last location obtained, from the app or from a listener update; getLocation falls back to it
	 * when the app has none.
	 */
	private Location mLocation;
	
	private enum LocationStatus {
		Available, 
		Waiting, 
		NotAvailable;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		Log.d(WIDGET_LOG, "GasVisorWidgetService.onStartCommand, action - " + action);
		
		if (ACTION_REQUEST_GAS_STATION_LIST.equals(action)) {
			// Waiting means a listener will replay this intent later; on NotAvailable the search
			// still runs, and findGasStations broadcasts the location error because getLocation
			// returns null.
			if (checkLocation(intent, flags, startId) != LocationStatus.Waiting) {
				findGasStations(1);
			}
		} else if (ACTION_REFRESH_GAS_STATION_LIST.equals(action)) { 
			boolean isFavorites = intent.getBooleanExtra("isFavorites", false);
			// Favorites are fetched by id, so they skip the location check.
			if (isFavorites || checkLocation(intent, flags, startId) != LocationStatus.Waiting) {
				ArrayList<String> gasStationIds = intent.getStringArrayListExtra("gasStationIds");
				String category = intent.getStringExtra("category");
				
				refreshGasStations(1, category, gasStationIds, isFavorites) ;
			}			
		} else if (ACTION_DOWNLOAD_IMAGES.equals(action)) {
			ArrayList<String> gasStationIds = intent.getStringArrayListExtra("gasStationIds");
			ArrayList<String> gasStationImageUrls = intent.getStringArrayListExtra("gasStationImageUrls");			
			
			downloadImages(gasStationIds, gasStationImageUrls);
		} 
		
		return Service.START_REDELIVER_INTENT | Service.START_STICKY;
	}

	private void incrementRequestCounter() {
		mRequestCounter++;
	}
	
	/**
	 * With two pending operations, the first callback leaves 1 and the second reaches 0 and stops
	 * the service.
	 */
	private void decrementRequestCounter() {
		--mRequestCounter;
		if (mRequestCounter == 0) {
			stopSelf();
		}
	}

	/**
	 * Returns Available when a location is known, NotAvailable when none is known and location
	 * services are off, and Waiting when a listener is already registered or has just been
	 * registered here.
	 */
	private LocationStatus checkLocation(final Intent intent, final int flags, final int startId) {
		LocationStatus status;
		if (mLocationUpdateListener != null) {
			status = LocationStatus.Waiting;
		} else if (getLocation() == null) {
			if (GasVisorApp.getInstance().isLocationServiceAvailable()) {
				// Counts the location wait itself; it is released by whichever of the timeout or
				// the update fires first, since each one cancels the other.
				incrementRequestCounter();			
				
				// A Handler made with no arguments is bound to the calling thread's looper, so the
				// timeout runs on the same thread as onStartCommand.
				final Handler handler = new Handler();   
				// a runnable to be triggered after timeout
				final Runnable timeoutListener = new Runnable() {
						@Override
						public void run() {
							updateWidgetWithError(getResources().getString(com.obdalia.gasvisor.R.string.msg_location_error));	
							if (mLocationUpdateListener != null) {
								GasVisorApp.getInstance().unregisterLocationUpdateListener(mLocationUpdateListener);
								mLocationUpdateListener = null;
							}
							decrementRequestCounter();
			        	}
				};
				
				// After 5 seconds without a fix the widget shows the location error and the
				// listener is unregistered, releasing the pending request.
				handler.postDelayed(timeoutListener, 5000L);
				mLocationUpdateListener = new GasVisorApp.LocationUpdateListener() {
					@Override
					public void onLocationUpdated(Location location) {
						// Cancels the pending timeout so the error broadcast and its decrement do
						// not also happen.
						handler.removeCallbacks(timeoutListener);
			            
            	    	mLocation = location;
            	    	
		            	GasVisorApp.getInstance().unregisterLocationUpdateListener(mLocationUpdateListener);
		            	// The listener must be cleared before the replay below; otherwise
		            	// checkLocation would see it, return Waiting again, and nothing would be
		            	// fetched.
		            	mLocationUpdateListener = null;
		            	
		            	// Replays the original request; mLocation is now set, so getLocation
		            	// returns a location and the search goes ahead.
		            	GasVisorWidgetService.this.onStartCommand(intent, flags, startId);
		            	// Decremented after the replay so that any increment the replayed request
		            	// makes comes first, and the counter does not hit zero and stop the
		            	// service mid-request.
		            	decrementRequestCounter();
					}
				};
				
				GasVisorApp.getInstance().registerLocationUpdateListener(mLocationUpdateListener);
				
				status = LocationStatus.Waiting;
			} else {
				status = LocationStatus.NotAvailable;
			}
		} else {
			status = LocationStatus.Available;
		}
		
		return status;
	}
	
	/**
	 * Prefers the app's last known location and caches it in mLocation; when the app has none,
	 * returns the cached value, which may still be null.
	 */
	private Location getLocation() {
		Location location = GasVisorApp.getInstance().getLastKnownLocation() ;		
		if (location == null) {
			location = mLocation;
		} else {
			mLocation = location;
		}
		return location;
	}
	
	private void findGasStations(final int appWidgetId) {
		if (!checkInternet(false)) {
			updateWidgetWithError(getResources().getString(com.obdalia.gasvisor.R.string.msg_internet_error));						
		} else {
			Location location = getLocation();
			if (location == null){
				updateWidgetWithError(getResources().getString(com.obdalia.gasvisor.R.string.msg_location_error));	
			} else {
				Settings settings = GasVisorApp.getInstance().getSettings();
				// The maximum radius from settings is converted by the configured unit type before
				// it is passed to the API.
				double radius = Helper.convertToKmOrMl(
						settings.getUnitType()
				,		settings.getMaxRadius());	
				
				incrementRequestCounter();
				GasVisorApp.getInstance().getGasVisorApi().findGasStations(
					radius, 
					location.getLatitude(), 
					location.getLongitude(), 
					new AsyncResponseCallback<List<GasStation>>() {
				
						@Override
						public void onResponseRetrieved(final Response<List<GasStation>> response) {

							if (response.withError()) {
								Log.d(WIDGET_LOG, "GasVisorWidgetService.onResponseRetrieved, withError");
								
								updateWidgetWithError(getResources().getString(com.obdalia.gasvisor.R.string.msg_internet_error));
							} else {
								Log.d(WIDGET_LOG, "GasVisorWidgetService.onResponseRetrieved, response - " + response.toString());
								
								// The result is copied into an ArrayList because the broadcast
								// stores it as a parcelable ArrayList extra.
								requestDistances(new ArrayList<GasStation>(response.getResult()));
							}			
							
							decrementRequestCounter();
							
						}

					}
				);	
			}
		}
	}
	
	private void refreshGasStations(
			final int appWidgetId, 
			final String category,
			final ArrayList<String> gasStationIds,
			boolean isFavorites
		) {
		
		if (!checkInternet(false)) {
			updateWidgetWithError(getResources().getString(com.obdalia.gasvisor.R.string.msg_internet_error));								
		} else {
			// A non-favorites refresh repeats the location search; if no location is known, it
			// falls through to the id lookup below.
			if (!isFavorites) {
				Location location = getLocation();
				if (location != null) {
					Settings settings = GasVisorApp.getInstance().getSettings();
	
					double radius = Helper.convertToKmOrMl(
							settings.getUnitType()
					,		settings.getMaxRadius());	
					
					incrementRequestCounter();				
					GasVisorApp.getInstance().getGasVisorApi().findGasStations(
							radius, 
							location.getLatitude(), 
							location.getLongitude(), 
							new AsyncResponseCallback<List<GasStation>>() {
						
								@Override
								public void onResponseRetrieved(final Response<List<GasStation>> response) {
			
									if (response.withError()) {
										Log.d(WIDGET_LOG, "GasVisorWidgetService.onResponseRetrieved, withError");					
										
										updateWidgetWithError(getResources().getString(com.obdalia.gasvisor.R.string.msg_internet_error));
									} else {
										Log.d(WIDGET_LOG, "GasVisorWidgetService.onResponseRetrieved, response - " + response.toString());
										
										requestDistances(new ArrayList<GasStation>(response.getResult()));
									}			
									
									decrementRequestCounter();
									
								}
			
							}
						);
					
					// Stops the id lookup below from also running.
					return;
				}					
			}
			
			incrementRequestCounter();
			// The API helper joins the ids into one string, so a single request fetches every
			// listed station.
			GasVisorApp.getInstance().getGasVisorApi().getGasStation(
				com.obdalia.gasvisor.api.utils.Helper.idsToString(gasStationIds),
				new AsyncResponseCallback<List<GasStation>>() {
	
					@Override
					public void onResponseRetrieved(final Response<List<GasStation>> response) {
	
						if (response.withError()) {
							Log.d(WIDGET_LOG, "GasVisorWidgetService.onResponseRetrieved, withError");
							
							updateWidgetWithError(
									category,
									getResources().getString(com.obdalia.gasvisor.R.string.msg_internet_error));
	
						} else {
							ArrayList<GasStation> result = new ArrayList<GasStation>(response.getResult());
							
							// An id lookup is sent without distances, so distanceList is null in
							// the broadcast.
							send(category, result, null);
						}			
						
						decrementRequestCounter();
						
					}							
				}
			);	
		}
	}
			
	
	/**
	 * Precondition: gasStationImageUrls has at least as many entries as gasStationIds, in the same
	 * order, since both are read at index i.
	 */
	private void downloadImages(ArrayList<String> gasStationIds, ArrayList<String> gasStationImageUrls) {
		for (int i = 0; i < gasStationIds.size(); ++i) {
				String uri = gasStationImageUrls.get(i);
				final String gasStationId = gasStationIds.get(i);
				int imageSizeInPixels = Helper.toDips(34, GasVisorWidgetService.this);
				try {
					
					URI _uri;
					
						_uri = new URI(uri);					
						DownloadImageTask task = new DownloadImageTask(_uri, imageSizeInPixels, imageSizeInPixels) {
						
						@Override
						public void onImageDownloaded(Bitmap bitmap) {
							if (bitmap != null) {
								Intent intent = new Intent()
										.setAction(BaseGasVisorWidgetProvider.ACTION_WIDGET_IMAGE_UPDATED);
								
								// The bitmap is saved under the station id before the broadcast,
								// so a receiver handling ACTION_WIDGET_IMAGE_UPDATED can find it
								// by id.
								Helper.saveBitmap(GasVisorWidgetService.this, gasStationId, bitmap, true);
						
								GasVisorWidgetService.this.sendBroadcast(intent);
								
							}
							
							// Decremented even when the bitmap is null, which balances the
							// increment made before execute.
							decrementRequestCounter();
						}
					};
					
					// Incremented only after the URI parses; a malformed URL goes to the catch
					// without touching the counter, and that station gets no image.
					incrementRequestCounter();
					task.execute();	
					
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}		
	}
	
	/**
	 * Broadcasts an error-only list update: the intent carries the "error" extra and no
	 * gasStationList.
	 */
	private void updateWidgetWithError(String error) {
		Intent intent = new Intent()
			.setAction(BaseGasVisorWidgetProvider.ACTION_WIDGET_LIST_UPDATED)
			.putExtra("error", error);	
		
		sendBroadcast(intent);		
	}

	private void updateWidgetWithError(String category, String error) {
		Intent intent = new Intent()
			.setAction(BaseGasVisorWidgetProvider.ACTION_WIDGET_LIST_UPDATED)
			.putExtra("error", error);	
		
		sendBroadcast(intent);		
	}
	
	/**
	 * True only when the app reports that a network is available.
	 */
	private boolean checkInternet(boolean checkLocationService) {
		if (!GasVisorApp.getInstance().isNetworkAvailable()) {
			return false;
		}
		return true;
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private void send(
			ArrayList<GasStation> gasStationList, 
			ArrayList<Distance> distanceList
		) {

		// Price colours are set on the stations before they are parceled into the intent.
		Helper.setGasStationPriceColors(gasStationList);
		
		Intent intent = new Intent()
			.setAction(BaseGasVisorWidgetProvider.ACTION_WIDGET_LIST_UPDATED)
			.putParcelableArrayListExtra("gasStationList", gasStationList)
			.putParcelableArrayListExtra("distanceList", distanceList);	
		
		sendBroadcast(intent);
	}

	private void send(
			final String category,
			ArrayList<GasStation> gasStationList, 
			ArrayList<Distance> distanceList
		) {

		Helper.setGasStationPriceColors(gasStationList);
		
		Intent intent = new Intent()
			.setAction(BaseGasVisorWidgetProvider.ACTION_WIDGET_LIST_UPDATED)
			.putParcelableArrayListExtra("gasStationList", gasStationList)
			.putParcelableArrayListExtra("distanceList", distanceList);	
		
		sendBroadcast(intent);
	}
	
	/**
	 * Builds one location per station, in the same order as gasStations, as the destinations for
	 * the distance request.
	 */
	private void requestDistances(final ArrayList<GasStation> gasStations) {
		List<Location> locations = new ArrayList<Location>(gasStations.size());
		for (GasStation g : gasStations) {
			locations.add(g.getLocation());
		}
		
		// Incremented before the call; if getDistances throws IllegalArgumentException, no
		// callback fires, so the catch block sends the stations and releases this request.
		incrementRequestCounter();				
		
		try {						
			GasVisorApp.getInstance().getMapsApi().getDistances(
					getLocation(), 
					locations, 
					new AsyncResponseCallback<List<Distance>>() {

						@Override
						public void onResponseRetrieved(final Response<List<Distance>> response) {
							
							// On an error response the stations are still broadcast, with a null
							// distance list.
							ArrayList<Distance> distances = null;
							if (!response.withError()) {
								distances = new ArrayList<Distance>(response.getResult());
							} 
							
							send(gasStations, distances);							
							decrementRequestCounter();
						}
								
					});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			send(gasStations, null);
			decrementRequestCounter();
		}
	}
}
