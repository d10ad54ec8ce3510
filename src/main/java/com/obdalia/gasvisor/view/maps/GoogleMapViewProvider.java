/*
 * Puts gas stations on Google Maps views. createMapView builds a map with a StationsOverlay that
 * draws the current location, station icons and price bubbles, and the markers for double-tap
 * searches. createPathView builds a map with a RouteOverlay that draws one route from the current
 * location to one station. Each view registers a callback on its data provider so data updates
 * re-zoom and redraw the map. StationsOverlay keeps its tap entries, the current route and the
 * pending async requests as shared state. The asynchronous search callbacks and the
 * save/restore/resume hooks read and change that state.
 */
package com.obdalia.gasvisor.view.maps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.app.Settings;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.model.Route;
import com.obdalia.gasvisor.model.UnitType;
import com.obdalia.gasvisor.utils.Helper;
import com.obdalia.gasvisor.view.SortingMode;
import com.obdalia.gasvisor.view.adapters.GasStationItem;
import com.obdalia.gasvisor.view.maps.GasStationsDataProvider.TapEntry;
import com.ellaza.wsc.AsyncResponse;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.AsyncResponseManager;
import com.ellaza.wsc.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GoogleMapViewProvider implements MapViewProvider {
	/**
	 * Target pixel size for the current-location and route-station icons; SMALL_BITMAP_SIZE is the
	 * target for station icons on the stations map.
	 */
	private static final int LARGE_BITMAP_SIZE = 44;
	private static final int SMALL_BITMAP_SIZE = 22;

	/**
	 * Maps API key passed to each MapView this provider creates.
	 */
	private String mApiKey;

	public GoogleMapViewProvider(String apiKey) {
		mApiKey = apiKey;
	}

	/**
	 * Builds the stations map. The overlay is both drawn on the map and registered as the
	 * provider's callback, so provider events such as onDataUpdated, onModeChanged,
	 * onLocationFound and the instance-state hooks all reach the same StationsOverlay.
	 */
	public View createMapView(Context context, GasStationsDataProvider provider) {
		final com.google.android.maps.MapView googleMapView = new com.google.android.maps.MapView(
				context, mApiKey);
		final StationsOverlay stationsOverlay = new StationsOverlay(
				googleMapView, provider);
		googleMapView.setSaveEnabled(true);
		googleMapView.setEnabled(true);
		googleMapView.setClickable(true);
		googleMapView.setBuiltInZoomControls(true);
		googleMapView.getOverlays().add(stationsOverlay);
		// Only mode 0 (search around a point) zooms to the search radius up front; in other modes
		// the map keeps its default view until the provider reports data.
		if (provider.getMode() == 0) {
			setZoom(provider.getCurrentLocation(), provider.getRadiusInKm(),
					googleMapView);
		}
		googleMapView.invalidate();
		provider.setCallback(stationsOverlay);
		return googleMapView;
	}

	/**
	 * Builds the map for a single route. The anonymous callback re-zooms to the route and redraws
	 * each time the provider reports new data, so the view follows route updates.
	 */
	public View createPathView(Context context, RouteDataProvider provider) {
		final com.google.android.maps.MapView googleMapView = new com.google.android.maps.MapView(
				context, mApiKey);
		googleMapView.setSaveEnabled(true);
		googleMapView.setEnabled(true);
		googleMapView.setClickable(true);
		googleMapView.setBuiltInZoomControls(true);
		googleMapView.getOverlays().add(new RouteOverlay(context, provider));
		// Goes through setZoom(Route, ...), which does nothing for a null route but throws
		// IllegalStateException when the route has fewer than two steps.
		setZoom(provider.getRoute(), googleMapView);
		googleMapView.invalidate();
		provider.setCallback(new RouteDataProvider.Callback() {
			@Override
			public void onDataUpdated(RouteDataProvider provider) {
				setZoom(provider.getRoute(), googleMapView);
				googleMapView.invalidate();
			}
		});
		return googleMapView;
	}

	/**
	 * Converts a ground distance to screen pixels at a given latitude. metersToEquatorPixels is
	 * only correct at the equator, and the Mercator scale grows by 1/cos(latitude). Example: 1000
	 * m at latitude 60° has cos = 0.5, so the equator pixel count is doubled.
	 */
	private static int metersToRadius(float meters,
			com.google.android.maps.MapView map, double latitude) {
		return (int) (map.getProjection().metersToEquatorPixels(meters) * (1 / Math
				.cos(Math.toRadians(latitude))));
	}

	/**
	 * Zooms so that a square of the given radius in km around the location fills the view. The
	 * zoom is first set to 18 so the projection has a fixed scale. The radius is then converted to
	 * pixels, the top-left and bottom-right corners are projected back to GeoPoints, and their
	 * microdegree differences are passed to zoomToSpan. A null location leaves the map unchanged.
	 */
	private static void setZoom(Location location, final double radius,
			final com.google.android.maps.MapView googleMapView) {
		if (location != null) {
			googleMapView.getController().setCenter(Helper.toGeoPoint(location));
			googleMapView.getController().setZoom(18);
			// Radius is in km; example 2.5 km becomes 2500 m.
			final float radiusInMeters = (float) radius * 1000;
			final Projection projection = googleMapView.getProjection();
			final int pixels = metersToRadius(radiusInMeters, googleMapView,
					location.getLatitude());
			// Current location in pixels at zoom 18, used as the centre for the corner offsets.
			final Point curPoint = projection.toPixels(Helper.toGeoPoint(location),
					null);
			GeoPoint ltp = projection.fromPixels(curPoint.x - pixels, curPoint.y
					- pixels);
			GeoPoint rbp = projection.fromPixels(curPoint.x + pixels, curPoint.y
					+ pixels);
			googleMapView.getController().zoomToSpan(
					ltp.getLatitudeE6() - rbp.getLatitudeE6(),
					ltp.getLongitudeE6() - rbp.getLongitudeE6());
		}
	}

	/**
	 * Fits the view to a route using only its first and last steps as opposite corners.
	 * Intermediate steps are not checked, so a route that bends outside that box can extend past
	 * the view.
	 */
	private static void setZoom(Route route,
			final com.google.android.maps.MapView googleMapView) {
		if (route != null) {
			final List<Location> steps = route.getSteps();
			// A route with zero or one step has no span to zoom to, so it is rejected with an
			// exception rather than zooming to an empty box.
			if (steps.size() <= 1) {
				throw new IllegalStateException();
			}
			final double minLat = steps.get(0).getLatitude();
			final double minLon = steps.get(0).getLongitude();
			final double maxLat = steps.get(steps.size() - 1).getLatitude();
			final double maxLon = steps.get(steps.size() - 1).getLongitude();
			// Centre is the midpoint in microdegrees; for example, latitudes 48.0 and 48.2 give
			// 48.1, which becomes 48100000.
			googleMapView
					.getController()
					.setCenter(
							new GeoPoint(
									(int) ((maxLat + minLat) / 2 * 1000000.),
									(int) ((maxLon + minLon) / 2 * 1000000.)));
			// Span is the absolute difference in microdegrees; for example, 48.0 to 48.2 gives
			// 0.2, which becomes 200000.
			googleMapView.getController().zoomToSpan(
					(int) (Math.abs(maxLat - minLat) * 1000000),
					(int) (Math.abs(maxLon - minLon) * 1000000));
		}
	}

	/**
	 * Opens station details, unless this screen was itself started with the "second_page_key"
	 * extra set. In that case the current activity is finished instead of stacking another. The
	 * context must be an Activity, or the cast throws ClassCastException.
	 */
	private static void gotoStationInfoActivity(Context context,
			GasStationItem gasStationData, boolean detectSecondPage) {
		final Intent intent = ((Activity) context).getIntent();
		final boolean secondePage = intent != null ? intent.getBooleanExtra(
				"second_page_key", false) : false;
		if (secondePage) {
			((Activity) context).finish();
		} else {
			Helper.gotoStationInfoActivity(context, gasStationData,
					detectSecondPage);
		}
	}

	/**
	 * Draws the current location, the route line and the destination station for a route map, and
	 * opens that station's details when its icon is tapped. All drawing happens in the shadow pass
	 * only.
	 */
	private static final class RouteOverlay extends Overlay {
		private RouteDataProvider mRouteDataProvider;
		private Bitmap mStationBitmap;
		private Context mContext;
		private Bitmap mCurLocationBitmap;
		/**
		 * Overwritten from the provider on every shadow draw.
		 */
		private Route mRoute;// cache

		RouteOverlay(Context context, RouteDataProvider provider) {
			mContext = context;
			mRouteDataProvider = provider;
			// The station icon is rendered once here from the provider's station data. Later
			// changes to that data do not change the icon until a new overlay is created.
			mStationBitmap = Helper
					.getItemBitmap(mContext, mRouteDataProvider
							.getGasStationData(), GasVisorApp.getInstance()
							.getSettings(), SortingMode.PRICE,
							LARGE_BITMAP_SIZE);
			// The theme attribute cur_location gives the drawable resource used for the
			// current-location icon.
			TypedValue typedValue = new TypedValue();
			Theme theme = mContext.getTheme();
			theme.resolveAttribute(R.attr.cur_location, typedValue, true);
			Bitmap bitmap = com.obdalia.gasvisor.image.Helper.shrinkBitmap(context, typedValue.resourceId,
					LARGE_BITMAP_SIZE, LARGE_BITMAP_SIZE);
			// The shrunk bitmap is copied as mutable ARGB_8888 so a Canvas can paint on it; the
			// source is recycled straight after the copy.
			mCurLocationBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			bitmap.recycle();

			// Paints a translucent blue dot in the icon's centre, with radius one sixth of its
			// width; for a 44 px icon that is about 7 px at (22, 22).
			final Canvas canvas = new Canvas(mCurLocationBitmap);
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff0000ff);
			paint.setAlpha(0x78);
			canvas.drawCircle(mCurLocationBitmap.getWidth() / 2,
					mCurLocationBitmap.getHeight() / 2, mCurLocationBitmap
							.getWidth() / 6, paint);
		}

		@Override
		public void draw(Canvas canvas,
				com.google.android.maps.MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			// Everything is painted in the shadow pass. Each element is centred on its projected
			// point by subtracting half the bitmap size.
			if (shadow) {
				Projection projection = mapView.getProjection();
				Location curLocation = mRouteDataProvider.getCurrentLocation();
				Location stationLocation = mRouteDataProvider
						.getGasStationData().getGasStation().getLocation();
				GeoPoint geoCurPoint = new GeoPoint((int) (1E6 * curLocation
						.getLatitude()), (int) (1E6 * curLocation
						.getLongitude()));
				GeoPoint geoStationPoint = new GeoPoint(
						(int) (1E6 * stationLocation.getLatitude()),
						(int) (1E6 * stationLocation.getLongitude()));
				Point point = new Point();
				projection.toPixels(geoCurPoint, point);
				canvas.drawBitmap(mCurLocationBitmap, point.x
						- mCurLocationBitmap.getWidth() / 2, point.y
						- mCurLocationBitmap.getHeight() / 2, null);
				// The route may be null while the provider has not delivered it yet; the location
				// and station icons are still drawn.
				mRoute = mRouteDataProvider.getRoute();
				if (mRoute != null) {
					final Paint paint = new Paint();
					final Path path = new Path();
					final List<Location> steps = mRoute.getSteps();
					paint.setStyle(Style.STROKE);
					paint.setAntiAlias(true);
					paint.setColor(0xff0000ff);
					paint.setStrokeWidth(5f);
					paint.setAlpha(0x78);
					// The path starts at the first step and gets one lineTo for each further step,
					// all reusing the same Point for projection.
					projection.toPixels(
							new GeoPoint((int) (1E6 * steps.get(0)
									.getLatitude()), (int) (1E6 * steps.get(0)
									.getLongitude())), point);
					path.moveTo(point.x, point.y);
					for (int i = 1; i < steps.size(); i++) {
						projection.toPixels(
								new GeoPoint((int) (1E6 * steps.get(i)
										.getLatitude()), (int) (1E6 * steps
										.get(i).getLongitude())), point);
						path.lineTo(point.x, point.y);
					}
					canvas.drawPath(path, paint);
				}
				// The station icon is drawn after the path so it sits on top of the line's end.
				projection.toPixels(geoStationPoint, point);
				canvas.drawBitmap(mStationBitmap, point.x
						- mStationBitmap.getWidth() / 2, point.y
						- mStationBitmap.getHeight() / 2, null);
			}
		}

		/**
		 * Hit test for the station icon. The box is the icon's bitmap centred on the station. For
		 * example, a 44×44 icon at pixel (200, 300) covers x 178..222 and y 278..322.
		 */
		@Override
		public boolean onTap(GeoPoint p,
				com.google.android.maps.MapView mapView) {
			Projection projection = mapView.getProjection();
			Location stationLocation = mRouteDataProvider.getGasStationData()
					.getGasStation().getLocation();
			GeoPoint geoStationPoint = new GeoPoint(
					(int) (stationLocation.getLatitude() * 1E6),
					(int) (stationLocation.getLongitude() * 1E6));
			Point touchPoint = new Point();
			Point stationPoint = new Point();
			int w = mStationBitmap.getWidth(), h = mStationBitmap.getHeight();
			projection.toPixels(p, touchPoint);
			projection.toPixels(geoStationPoint, stationPoint);
			stationPoint.x -= w / 2;
			stationPoint.y -= h / 2;
			if (touchPoint.x >= stationPoint.x
					&& touchPoint.y >= stationPoint.y
					&& touchPoint.x <= stationPoint.x + w
					&& touchPoint.y <= stationPoint.y + h) {
				gotoStationInfoActivity(mContext, mRouteDataProvider
						.getGasStationData(), true);
			}

			// The event is always passed on to super, whether or not the station was hit.
			return super.onTap(p, mapView);
		}
	}

	/**
	 * Overlay with gas station markers found in a circle with radius around
	 * taps or along a path to the tapped point.
	 * 
	 * @see Drawable.Callback - to redraw map view when markers on it change
	 */
	final static class StationsOverlay extends Overlay implements
			Drawable.Callback, GasStationsDataProvider.Callback {
		/**
		 * Bubbles are drawn and tappable only at zoom levels strictly above this value.
		 */
		private static final int ZOOM_THRESHOLD = 13;

		private Context mContext;
		/**
		 * A single inflated bubble layout, reused for every station. It is filled, laid out and
		 * drawn in turn for each one.
		 */
		private View mBubbleView;
		private int mBubbleViewWidth;
		/**
		 * Bubble size in raw pixels. It also serves as the tap box in checkGasStationTap and as
		 * the off-screen margin in drawGasStationData.
		 */
		private int mBubbleViewHeight;
		/**
		 * Ids of stations already drawn in the current pass. It is cleared at the start of each
		 * draw so a station present in several lists is painted once.
		 */
		private List<String> mDrawnGasStationList = new ArrayList<String>();
		private GasStationsDataProvider mGasStationsDataProvider;
		private Bitmap mCurLocationBitmap;
		private Bitmap mEndPathBitmap;
		/**
		 * Also stored here so drawable callbacks and async callbacks can invalidate the map.
		 */
		com.google.android.maps.MapView mMapView;
		/**
		 * Route to the last path tap; null while none is known. It is drawn in the shadow pass and
		 * saved in the instance state.
		 */
		Route mRoute;
		/**
		 * One entry per search tap. A non-null mTapLocation marks a search still shown as pending.
		 * Entries whose search ended keep their station list and are drawn until removed.
		 */
		ArrayList<GasStationsDataProvider.TapEntry> mTapEntries = new ArrayList<GasStationsDataProvider.TapEntry>();
		/**
		 * At most one outstanding station search and one route request. A new request cancels the
		 * old one, and each callback clears its field on completion.
		 */
		AsyncResponse<List<GasStation>> mFindGasStationsAsyncResponse;
		AsyncResponse<Route> mRouteAsyncResponse;
		private GestureDetector mGestureDetector;
		/**
		 * Refreshed at the start of each draw and read by drawGasStationData, checkGasStationTap
		 * and the found-stations message.
		 */
		private Settings mSettings;
		/**
		 * Ids returned by AsyncResponseManager.persist during save. They are kept until onResume
		 * can reattach callbacks to the persisted requests.
		 */
		private Long mFindGasStationsRequestId;
		private Long mRouteRequestId;

		/**
		 * Prepares the bubble view, the current-location icon with its blue dot, and a smaller
		 * end-of-path icon with a red dot. It also sets up the double-tap gesture that starts a
		 * new search.
		 */
		StationsOverlay(final com.google.android.maps.MapView mapView,
				GasStationsDataProvider provider) {
			mMapView = mapView;
			mContext = mapView.getContext();
			mGasStationsDataProvider = provider;
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mBubbleView = inflater.inflate(R.layout.gas_station_bubble, null);
			// Fixed bubble size; the same numbers are used for layout, culling and hit testing.
			mBubbleViewWidth = 145;
			mBubbleViewHeight = 50;
			final TypedValue typedValue = new TypedValue();
			Theme theme = mContext.getTheme();
			theme.resolveAttribute(R.attr.cur_location, typedValue, true);
			final Bitmap bitmap = com.obdalia.gasvisor.image.Helper.shrinkBitmap(mContext,
					typedValue.resourceId, LARGE_BITMAP_SIZE,
					LARGE_BITMAP_SIZE);
			mCurLocationBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			// End marker is a blank square half as wide as the current-location icon, for example
			// 22×22 for a 44 px icon.
			mEndPathBitmap = Bitmap.createBitmap(
					mCurLocationBitmap.getWidth() / 2,
					mCurLocationBitmap.getWidth() / 2, Bitmap.Config.ARGB_8888);
			bitmap.recycle();

			final Canvas canvas = new Canvas(mCurLocationBitmap);
			final Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(0xff0000ff);
			paint.setAlpha(0x78);
			canvas.drawCircle(mCurLocationBitmap.getWidth() / 2,
					mCurLocationBitmap.getHeight() / 2, mCurLocationBitmap
							.getWidth() / 6, paint);
			// The same paint, now red, paints a dot of radius one sixth of the end marker's width;
			// for 22 px that is about 3 px.
			paint.setColor(0xffff0000);
			final Canvas endPathCanvas = new Canvas(mEndPathBitmap);
			endPathCanvas
					.drawCircle(mEndPathBitmap.getWidth() / 2, mEndPathBitmap
							.getHeight() / 2, mEndPathBitmap.getWidth() / 6,
							paint);

			mGestureDetector = new GestureDetector(mContext,
					new SimpleOnGestureListener() {
						@Override
						public boolean onDown(MotionEvent e) {
							return true;
						}

						// A double tap converts the screen point to a map location and starts a
						// new search from it. Mode 0 searches around the point; mode 1 routes from
						// the current location to the point and then searches along the route. Any
						// other mode throws IllegalStateException.
						@Override
						public boolean onDoubleTap(MotionEvent e) {
							final Projection projection = mapView
									.getProjection();
							final int x = (int) e.getX(), y = (int) e.getY();
							final GeoPoint touchGeoPoint = projection
									.fromPixels(x, y);
							boolean found = false;
							final Iterator<GasStationsDataProvider.TapEntry> iter = mTapEntries
									.iterator();
							final int mode = mGasStationsDataProvider.getMode();
							// Removes entries still pending (non-null tap location) and all path
							// entries. Only finished radius searches are kept, so their stations
							// stay on the map.
							while (iter.hasNext()) {
								final GasStationsDataProvider.TapEntry tapEntry = iter
										.next();
								if (tapEntry.mTapLocation == null
										&& !tapEntry.isPath) {
									continue;
								}
								iter.remove();
							}

							if (!found) {
								final Location tapLocation = Helper
										.toLocation(touchGeoPoint);
								final GasStationsDataProvider.TapEntry tapEntry = new GasStationsDataProvider.TapEntry(
										tapLocation);
								mTapEntries.add(tapEntry);
								// The new entry is added before the request starts, so its tap
								// marker appears on the next draw while the search runs.
								switch (mode) {
								case 0:
									findGasStations(tapLocation, tapEntry);
									break;
								case 1:
									tapEntry.isPath = true;
									findGasStationsOnPath(tapLocation,
											tapEntry);
									break;
								default:
									throw new IllegalStateException();
								}
							}
							mapView.invalidate();
							return true;
						}

						// Cancels any running station search first, so that only the newest tap's
						// callback fills its entry.
						private void findGasStations(
								final Location tapLocation,
								final GasStationsDataProvider.TapEntry tapEntry) {
							if (mFindGasStationsAsyncResponse != null) {
								mFindGasStationsAsyncResponse.cancel();
							}
							mFindGasStationsAsyncResponse = GasVisorApp
									.getInstance()
									.getGasVisorApi()
									.findGasStations(
											mGasStationsDataProvider
													.getRadiusInKm(),
											tapLocation.getLatitude(),
											tapLocation.getLongitude(),
											new MyFindGasStationsAsyncResponseCallback(
													mapView, tapEntry));
						}

						// Cancels both pending requests and clears the drawn route before asking
						// for a new one, so the old path disappears at once. An
						// IllegalArgumentException from getRoute is only printed.
						private void findGasStationsOnPath(
								final Location tapLocation,
								final GasStationsDataProvider.TapEntry tapEntry) {
							if (mRouteAsyncResponse != null) {
								mRouteAsyncResponse.cancel();
							}
							if (mFindGasStationsAsyncResponse != null) {
								mFindGasStationsAsyncResponse.cancel();
							}
							mRoute = null;
							mMapView.invalidate();
							try {
								mRouteAsyncResponse = GasVisorApp
										.getInstance()
										.getMapsApi()
										.getRoute(
												mGasStationsDataProvider
														.getCurrentLocation(),
												tapLocation,
												new MyRouteAsyncResponseCallback(
														mapView, tapEntry));
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}

					});
		}

		/**
		 * The event goes through the gesture detector for double taps, but the return value comes
		 * from super, so normal map panning and zooming are not blocked.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent e,
				com.google.android.maps.MapView mapView) {
			mGestureDetector.onTouchEvent(e);
			return super.onTouchEvent(e, mapView);
		}

		/**
		 * Runs twice per frame. The shadow pass paints the current location, the route with its
		 * end marker, station icons and tap markers and circles. The non-shadow pass lays out the
		 * bubble view and paints the station bubbles. Stations from the provider are drawn first,
		 * then those of each tap entry.
		 */
		@Override
		public void draw(Canvas canvas,
				com.google.android.maps.MapView mapView, boolean shadow) {
			super.draw(canvas, mapView, shadow);
			mSettings = GasVisorApp.getInstance().getSettings();
			final Projection projection = mapView.getProjection();
			final Point point = new Point();
			GeoPoint geoPoint;
			// Current location is skipped when the provider has none.
			if (shadow) {
				Location curLocation = mGasStationsDataProvider
						.getCurrentLocation();
				if (curLocation != null) {
					geoPoint = new GeoPoint((int) (1E6 * curLocation
							.getLatitude()), (int) (1E6 * curLocation
							.getLongitude()));
					projection.toPixels(geoPoint, point);
					// The vertical offset uses the width as well; this centres the icon only
					// because the bitmap is expected to be square.
					canvas.drawBitmap(mCurLocationBitmap, point.x
							- mCurLocationBitmap.getWidth() / 2, point.y
							- mCurLocationBitmap.getWidth() / 2, null);
				}
				if (mRoute != null) {
					final Paint paint = new Paint();
					final Path path = new Path();
					final List<Location> steps = mRoute.getSteps();
					paint.setStyle(Style.STROKE);
					paint.setAntiAlias(true);
					paint.setColor(0xff0000ff);
					paint.setStrokeWidth(5f);
					paint.setAlpha(0x78);
					projection.toPixels(
							new GeoPoint((int) (1E6 * steps.get(0)
									.getLatitude()), (int) (1E6 * steps.get(0)
									.getLongitude())), point);
					path.moveTo(point.x, point.y);
					// Ends up pointing at the shared Point object, which after the loop holds the
					// last step's pixel position. It stays null if the route has only one step, so
					// no end marker is drawn then.
					Point endPathPoint = null;
					for (int i = 1; i < steps.size(); i++) {
						projection.toPixels(
								new GeoPoint((int) (1E6 * steps.get(i)
										.getLatitude()), (int) (1E6 * steps
										.get(i).getLongitude())), point);
						path.lineTo(point.x, point.y);
						endPathPoint = point;
					}
					canvas.drawPath(path, paint);
					if (endPathPoint != null) {
						canvas.drawBitmap(mEndPathBitmap, endPathPoint.x
								- mEndPathBitmap.getWidth() / 2, endPathPoint.y
								- mEndPathBitmap.getWidth() / 2, null);
					}
				}
			} else {
				// Non-shadow pass: forces the mark view to the fixed bubble size, then measures
				// and lays out the whole bubble at (0, 0) so later draw calls can paint it at any
				// offset.
				View markView = mBubbleView.findViewById(R.id.mark);
				LayoutParams lp = markView.getLayoutParams();
				lp.width = mBubbleViewWidth;
				lp.height = mBubbleViewHeight;
				markView.setLayoutParams(lp);
				mBubbleView.measure(mBubbleViewWidth, mBubbleViewHeight);
				mBubbleView.layout(0, 0, mBubbleViewWidth, mBubbleViewHeight);
			}

			// Cleared in both passes, so deduplication works per pass and each station gets an
			// icon in the shadow pass and a bubble in the other.
			mDrawnGasStationList.clear();
			ArrayList<GasStationItem> gasStationDataList = mGasStationsDataProvider
					.getAllGasStationDataList();
			if (gasStationDataList != null) {
				for (GasStationItem gasStationData : gasStationDataList) {
					drawGasStationData(canvas, shadow, gasStationData, mapView,
							projection, mDrawnGasStationList);
				}
			}
			// Tap entries are drawn after the provider's stations. A station already drawn from
			// the provider list is skipped for the entry.
			for (TapEntry tapEntry : mTapEntries) {
				// A pending tap gets a red marker at the tap point. In mode 0 it also gets the
				// search radius drawn as a faint filled green circle plus a stronger outline. For
				// example, a 3 km radius becomes 3000 m, converted to pixels at the tap's
				// latitude.
				if (shadow && tapEntry.mTapLocation != null) {
					geoPoint = Helper.toGeoPoint(tapEntry.mTapLocation);
					projection.toPixels(geoPoint, point);
					canvas.drawBitmap(mEndPathBitmap, point.x
							- mEndPathBitmap.getWidth() / 2, point.y
							- mEndPathBitmap.getWidth() / 2, null);
					Paint paint;
					switch (mGasStationsDataProvider.getMode()) {
					case 0:
						paint = new Paint();
						paint.setAntiAlias(true);
						paint.setColor(0xff00ff00);
						paint.setAlpha(0x23);
						// Latitude is turned back from microdegrees to degrees before the radius
						// conversion.
						canvas.drawCircle(point.x, point.y, metersToRadius(
								(float) (mGasStationsDataProvider
										.getRadiusInKm() * 1000), mapView,
								(1. * geoPoint.getLatitudeE6()) / 1000000.),
								paint);
						paint.setAlpha(0x46);
						paint.setStyle(Style.STROKE);
						canvas.drawCircle(point.x, point.y, metersToRadius(
								(float) (mGasStationsDataProvider
										.getRadiusInKm() * 1000), mapView,
								(1. * geoPoint.getLatitudeE6()) / 1000000.),
								paint);
						break;
					case 1:
						break;
					default:
						throw new IllegalStateException();
					}
				}

				if (tapEntry.mGasStationDataList != null) {
					for (GasStationItem gasStationData : tapEntry.mGasStationDataList) {
						drawGasStationData(canvas, shadow, gasStationData,
								mapView, projection, mDrawnGasStationList);
					}
				}
			}

		}

		/**
		 * Same conversion as the outer metersToRadius: equator pixels scaled by 1/cos(latitude).
		 */
		private static int metersToRadius(float meters,
				com.google.android.maps.MapView map, double latitude) {
			return (int) (map.getProjection().metersToEquatorPixels(meters) * (1 / Math
					.cos(Math.toRadians(latitude))));
		}

		/**
		 * Draws one station's icon (shadow pass) or bubble (other pass), skipping stations far off
		 * screen and ones already drawn in this pass.
		 */
		private void drawGasStationData(Canvas canvas, boolean shadow,
				GasStationItem gasStationData,
				com.google.android.maps.MapView mapView,
				final Projection projection, List<String> drawnGasStationList) {
			final GeoPoint geoPoint = new GeoPoint(
					(int) (1E6 * gasStationData.getGasStation().getLocation()
							.getLatitude()), (int) (1E6 * gasStationData
							.getGasStation().getLocation().getLongitude()));
			final Point point = new Point();
			projection.toPixels(geoPoint, point);

			// Culls stations more than two bubble sizes outside the view; with 145×50 the allowed
			// x range is -290 to width+290 and y is -100 to height+100.
			if (point.x >= mBubbleViewWidth * -2
					&& point.x <= mapView.getWidth() + mBubbleViewWidth * 2
					&& point.y >= mBubbleViewHeight * -2
					&& point.y <= mapView.getHeight() + mBubbleViewHeight * 2) {
				// Deduplication by station id; the id is recorded even when no bubble is drawn
				// because the zoom is too low.
				if (!drawnGasStationList.contains(gasStationData
						.getGasStation().getId())) {
					drawnGasStationList.add(gasStationData.getGasStation()
							.getId());
					Bitmap stationBitmap = Helper.getItemBitmap(mContext,
							gasStationData, mSettings, SortingMode.PRICE,
							SMALL_BITMAP_SIZE);
					// Moves the point to the bubble's top-left: half the icon size and a further
					// 30 px left and 50 px up. In the shadow pass, adding 30 and 50 back centres
					// the icon on the station. For a 22 px icon at (200, 300), the bubble corner
					// is (159, 239) and the icon corner is (189, 289).
					point.x -= stationBitmap.getWidth() / 2 + 30;
					point.y -= stationBitmap.getHeight() / 2 + 50;
					if (shadow) {
						canvas.drawBitmap(stationBitmap, point.x + 30,
								point.y + 50, null);
					} else if (mapView.getZoomLevel() > ZOOM_THRESHOLD) {
						// The shared bubble is filled with this station's name, its favourite
						// fuel's formatted price (empty if none) and its logo. The canvas is then
						// shifted, the bubble drawn, and the shift undone, so the next station
						// starts from the original origin.
						TextView nameView = (TextView) mBubbleView
								.findViewById(R.id.name), moreInfoView = (TextView) mBubbleView
								.findViewById(R.id.additional_info);
						ImageView logoView = (ImageView) mBubbleView
								.findViewById(R.id.logo);
						nameView.setText(gasStationData.getGasStation()
								.getName());
						if (gasStationData.getFavoriteFuel() == null) {
							moreInfoView.setText("");
						} else {
							moreInfoView.setText(gasStationData
									.getFavoriteFuel().getFormatedPrice());
						}
						gasStationData.init(mContext);
						logoView.setImageDrawable(gasStationData.getDrawable());
						canvas.translate(point.x, point.y);
						mBubbleView.draw(canvas);
						canvas.translate(-point.x, -point.y);
						// Registers this overlay as the logo drawable's callback, so when the
						// drawable invalidates itself, invalidateDrawable redraws the map.
						gasStationData.getDrawable().setCallback(this);
					}

				}
			}
		}

		/**
		 * Taps count only above the zoom threshold, where bubbles are visible. The provider's
		 * stations are checked first, then each tap entry's. Every branch returns super.onTap; the
		 * hit tests matter only for the navigation they trigger.
		 */
		@Override
		public boolean onTap(GeoPoint p,
				com.google.android.maps.MapView mapView) {
			if (mapView.getZoomLevel() > ZOOM_THRESHOLD) {
				final Projection projection = mapView.getProjection();
				final Point touchPoint = new Point();
				projection.toPixels(p, touchPoint);
				final ArrayList<GasStationItem> gasStationDataList = mGasStationsDataProvider
						.getAllGasStationDataList();
				if (gasStationDataList != null
						&& checkGasStationTap(projection, touchPoint,
								gasStationDataList)) {
					return super.onTap(p, mapView);
				} else {
					for (GasStationsDataProvider.TapEntry tapEntry : mTapEntries) {
						if (tapEntry.mGasStationDataList != null
								&& checkGasStationTap(projection, touchPoint,
										tapEntry.mGasStationDataList)) {
							return super.onTap(p, mapView);
						}
					}
					return super.onTap(p, mapView);
				}
			} else {
				return super.onTap(p, mapView);
			}

		}

		/**
		 * Searches the list from the end so the station drawn last, which is on top, wins when
		 * bubbles overlap. The hit box is the bubble area, offset from the station exactly as in
		 * drawGasStationData. Only the first hit opens station details. Returns false for an empty
		 * list.
		 */
		private boolean checkGasStationTap(Projection projection,
				Point touchPoint, List<GasStationItem> gasStationDataList) {
			boolean found = false;
			Point stationPoint = new Point();
			for (int i = gasStationDataList.size() - 1; i >= 0; i--) {
				final GasStationItem gasStationData = gasStationDataList.get(i);
				Bitmap stationBitmap = Helper.getItemBitmap(mContext,
						gasStationData, mSettings, SortingMode.PRICE,
						SMALL_BITMAP_SIZE);
				GeoPoint geoPoint = new GeoPoint(
						(int) (gasStationData.getGasStation().getLocation()
								.getLatitude() * 1E6),
						(int) (gasStationData.getGasStation().getLocation()
								.getLongitude() * 1E6));
				projection.toPixels(geoPoint, stationPoint);
				stationPoint.x -= stationBitmap.getWidth() / 2 + 30;
				stationPoint.y -= stationBitmap.getHeight() / 2 + 50;
				if (touchPoint.x >= stationPoint.x
						&& touchPoint.y >= stationPoint.y
						&& touchPoint.x <= stationPoint.x + mBubbleViewWidth
						&& touchPoint.y <= stationPoint.y + mBubbleViewHeight) {
					gotoStationInfoActivity(mContext, gasStationData, false);
					found = true;
					break;
				}
			}
			return found;
		}

		/**
		 * Called by station logo drawables registered in drawGasStationData, so their changes show
		 * up on the map.
		 */
		@Override
		public void invalidateDrawable(Drawable who) {
			mMapView.invalidate();
		}

		@Override
		public void scheduleDrawable(Drawable who, Runnable what, long when) {
			// do nothing
		}

		@Override
		public void unscheduleDrawable(Drawable who, Runnable what) {
			// do nothing
		}

		/**
		 * New provider data re-centres and zooms to the provider's location and radius, then
		 * redraws.
		 */
		@Override
		public void onDataUpdated(GasStationsDataProvider provider) {
			setZoom(provider.getCurrentLocation(),
					provider.getRadiusInKm(), mMapView);
			mMapView.invalidate();
		}

		/**
		 * Switching mode drops entries still pending and the current route. Finished entries,
		 * whose tap location is null, stay visible.
		 */
		@Override
		public void onModeChanged(int mode) {
			final Iterator<GasStationsDataProvider.TapEntry> iter = mTapEntries
					.iterator();
			while (iter.hasNext()) {
				final GasStationsDataProvider.TapEntry tapEntry = iter.next();
				if (tapEntry.mTapLocation != null) {
					iter.remove();
				}
			}
			mRoute = null;
			mMapView.invalidate();
		}

		/**
		 * Saves tap entries and the route as parcelables. Each in-flight request is persisted with
		 * AsyncResponseManager, and its id is stored so onResume can reattach a callback to it.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putParcelableArrayList("TAP_ENTRIES", mTapEntries);
			outState.putParcelable("ROUTE", mRoute);
			if (mFindGasStationsAsyncResponse != null) {
				mFindGasStationsRequestId = AsyncResponseManager.getInstance()
						.persist(mFindGasStationsAsyncResponse);
				outState.putLong("!FindGasStationsRequestId",
						mFindGasStationsRequestId);
			}
			if (mRouteAsyncResponse != null) {
				mRouteRequestId = AsyncResponseManager.getInstance().persist(
						mRouteAsyncResponse);
				outState.putLong("!RouteRequestId", mRouteRequestId);
			}
		}

		/**
		 * Restores entries, route and any persisted request ids; an id is set only if its key was
		 * saved, so the fields otherwise keep their values.
		 */
		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			mTapEntries = savedInstanceState
					.getParcelableArrayList("TAP_ENTRIES");
			mRoute = (Route) savedInstanceState.getParcelable("ROUTE");
			if (savedInstanceState
					.containsKey("!FindGasStationsRequestId")) {
				mFindGasStationsRequestId = savedInstanceState
						.getLong("!FindGasStationsRequestId", 0L);

			}
			if (savedInstanceState
					.containsKey("!RouteRequestId")) {
				mRouteRequestId = savedInstanceState
						.getLong("!RouteRequestId", 0L);
			}
		}

		/**
		 * Reattaches callbacks to persisted requests and binds them to the first pending tap
		 * entry. A request that already finished while detached gets its result delivered now and
		 * its field cleared. If no pending entry exists, the id is kept and nothing is restored.
		 */
		@Override
		public void onResume() {
			if (mFindGasStationsRequestId != null) {
				TapEntry tapEntry = findTapEntry();
				if (tapEntry != null) {
					MyFindGasStationsAsyncResponseCallback callback = new MyFindGasStationsAsyncResponseCallback(
							mMapView, tapEntry);
					mFindGasStationsAsyncResponse = AsyncResponseManager
							.getInstance().restore(mFindGasStationsRequestId,
									callback);
					if (mFindGasStationsAsyncResponse.isCompleted()) {
						callback.onResponseRetrieved(mFindGasStationsAsyncResponse
								.getResponse());
						mFindGasStationsAsyncResponse = null;
					}
					mFindGasStationsRequestId = null;
				}
			}
			if (mRouteRequestId != null) {
				TapEntry tapEntry = findTapEntry();
				if (tapEntry != null) {
					MyRouteAsyncResponseCallback callback = new MyRouteAsyncResponseCallback(
							mMapView, tapEntry);
					mRouteAsyncResponse = AsyncResponseManager.getInstance()
							.restore(mRouteRequestId, callback);
					if (mRouteAsyncResponse.isCompleted()) {
						callback.onResponseRetrieved(mRouteAsyncResponse
								.getResponse());
						mRouteAsyncResponse = null;
					}
					mRouteRequestId = null;
				}
			}
		}

		/**
		 * Returns the first entry with a non-null tap location, that is the search still pending,
		 * or null.
		 */
		private TapEntry findTapEntry() {
			Iterator<TapEntry> iterator = mTapEntries.iterator();
			while (iterator.hasNext()) {
				TapEntry tapEntry = iterator.next();
				if (tapEntry.mTapLocation != null) {
					return tapEntry;
				}
			}
			return null;
		}

		/**
		 * A location supplied through the provider is handled like a path double tap: a new entry
		 * is added and a route search to it is started.
		 */
		@Override
		public void onLocationFound(Location location) {
			final GasStationsDataProvider.TapEntry tapEntry = new GasStationsDataProvider.TapEntry(
					location);
			mTapEntries.add(tapEntry);
			findGasStationsOnPath(location, tapEntry);
		}

		/**
		 * Same steps as the double-tap path search: cancel both requests, clear and redraw the
		 * route, then request a route from the current location, printing any
		 * IllegalArgumentException.
		 */
		private void findGasStationsOnPath(Location tapLocation,
				TapEntry tapEntry) {
			if (mRouteAsyncResponse != null) {
				mRouteAsyncResponse.cancel();
			}
			if (mFindGasStationsAsyncResponse != null) {
				mFindGasStationsAsyncResponse.cancel();
			}
			mRoute = null;
			mMapView.invalidate();
			try {
				mRouteAsyncResponse = GasVisorApp
						.getInstance()
						.getMapsApi()
						.getRoute(mGasStationsDataProvider.getCurrentLocation(),
								tapLocation,
								new MyRouteAsyncResponseCallback(mMapView,
										tapEntry));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Handles the station search along a route. On error it removes the tap entry and the
		 * route, shows a centred server-error toast, and redraws after 3000 ms. On success it
		 * stores the stations, shows the count, and clears the tap marker at once.
		 */
		final class MyFindGasStationsOnPathAsyncResponseCallback implements
				AsyncResponseCallback<List<GasStation>> {

			com.google.android.maps.MapView mMapView;
			GasStationsDataProvider.TapEntry mTapEntry;

			MyFindGasStationsOnPathAsyncResponseCallback(
					com.google.android.maps.MapView mapView, TapEntry tapEntry) {
				mMapView = mapView;
				mTapEntry = tapEntry;
			}

			@Override
			public void onResponseRetrieved(Response<List<GasStation>> response) {
				mFindGasStationsAsyncResponse = null;
				// Cleared first so later requests see no outstanding search, whatever the outcome.
				if (response.withError()) {
					mTapEntries.remove(mTapEntry);
					mRoute = null;
					final Toast toast = Toast.makeText(mContext, mContext
							.getResources().getString(
									R.string.server_error_msg),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					mMapView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMapView.invalidate();
						}
					}, 3000);
				} else {
					// An empty result drops the entry but still shows the found-stations message
					// with a count of 0.
					if (response.getResult().size() == 0) {
						mTapEntries.remove(mTapEntry);
					} else {
						// Stations go into the tap entry and are then given price colours across
						// that entry's list.
						mTapEntry.setGasStations(mContext, response.getResult());
						Helper
								.setGasStationDataPriceColors(mTapEntry.mGasStationDataList);
					}
					final Toast toast = Toast
							.makeText(
									mContext,
									String
											.format(
													mContext.getResources()
															.getString(
																	R.string.msg_found_gas_stations_on_path),
													response.getResult()
															.size()),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					mTapEntry.mTapLocation = null;
					mMapView.invalidate();
				}
			}
		}

		/**
		 * Handles a radius search around a tapped point. Error and empty result are handled as in
		 * the path callback, without touching the route. On success the message also shows the
		 * radius and unit.
		 */
		final class MyFindGasStationsAsyncResponseCallback implements
				AsyncResponseCallback<List<GasStation>> {

			com.google.android.maps.MapView mMapView;
			GasStationsDataProvider.TapEntry mTapEntry;

			MyFindGasStationsAsyncResponseCallback(
					com.google.android.maps.MapView mapView, TapEntry tapEntry) {
				mMapView = mapView;
				mTapEntry = tapEntry;
			}

			@Override
			public void onResponseRetrieved(Response<List<GasStation>> response) {
				mFindGasStationsAsyncResponse = null;
				if (response.withError()) {
					mTapEntries.remove(mTapEntry);
					final Toast toast = Toast.makeText(mContext, mContext
							.getResources().getString(
									R.string.server_error_msg),
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					mMapView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMapView.invalidate();
						}
					}, 3000);
				} else {
					// An empty result removes the entry; the message then reports 0 stations.
					if (response.getResult().size() == 0) {
						mTapEntries.remove(mTapEntry);
					} else {
						mTapEntry.setGasStations(mContext, response.getResult());
						Helper
								.setGasStationDataPriceColors(mTapEntry.mGasStationDataList);
					}
					final Toast toast = Toast
							.makeText(
									mContext,
									String
											.format(
													mContext.getResources()
															.getString(
																	R.string.msg_found_gas_stations),
													response.getResult()
															.size(),
													Helper
															.getFormatedRadius(mGasStationsDataProvider
																	.getRadiusInDefUnits()),
													Helper
															.formatUnitType(
																	mContext,
																	mSettings
																			.getUnitType())),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// The tap marker and radius circle stay until 3000 ms later, then the tap
					// location is cleared so they vanish.
					mMapView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mTapEntry.mTapLocation = null;
							mMapView.invalidate();// actually invalidate after
													// warning disapear
						}
					}, 3000);
				}
			}
		}

		/**
		 * Handles the route to a tapped point. A failed, empty or too-large route removes the tap
		 * entry and shows a message. Otherwise the route is stored and drawn, and a station search
		 * along its steps is started.
		 */
		final class MyRouteAsyncResponseCallback implements
				AsyncResponseCallback<Route> {

			com.google.android.maps.MapView mMapView;
			GasStationsDataProvider.TapEntry mTapEntry;

			MyRouteAsyncResponseCallback(
					com.google.android.maps.MapView mapView, TapEntry tapEntry) {
				mMapView = mapView;
				mTapEntry = tapEntry;
			}

			/**
			 * Shows the too-long message with the maximum converted by convertToKmOrMl for the
			 * unit type, truncated to a whole number and followed by the unit name.
			 */
			private void showWarning(double maxPathLength, UnitType unitType) {
				final String format = mContext.getResources().getString(
						R.string.msg_to_long_path);
				Toast.makeText(
						mContext,
						String.format(
								format,
								(int) Helper.convertToKmOrMl(unitType,
										maxPathLength)
										+ " "
										+ Helper.formatUnitType(mContext,
												unitType)), Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onResponseRetrieved(Response<Route> response) {
				mRouteAsyncResponse = null;
				// Both an error and a route with no steps remove the entry. The message text
				// depends on which case occurred.
				if (response.withError()
						|| response.getResult().getSteps().size() == 0) {
					mTapEntries.remove(mTapEntry);
					final Toast toast = Toast
							.makeText(
									mContext,
									mContext
											.getResources()
											.getString(
													response.withError() ? R.string.server_error_msg
															: R.string.path_not_found_msg),
									Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					mMapView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMapView.invalidate();
						}
					}, 3000);
				} else if (response.getResult().getBoundsSize() > 1E06) {
					// Routes whose getBoundsSize exceeds 1E06 are dropped, with a warning that
					// uses 1E06 as the maximum length.
					mTapEntries.remove(mTapEntry);
					showWarning(1E06, mSettings
							.getUnitType());
					mMapView.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMapView.invalidate();
						}
					}, 3000);
				} else {
					// The route is drawn before stations along it are known.
					mRoute = response.getResult();
					mMapView.invalidate();
					// The new station search is stored in mFindGasStationsAsyncResponse, so a
					// later tap or save can cancel or persist it.
					mFindGasStationsAsyncResponse = GasVisorApp.getInstance()
							.getGasVisorApi().findGasStationsOnPath(
									mRoute.getSteps(),
									new MyFindGasStationsOnPathAsyncResponseCallback(
											mMapView, mTapEntry));
					// Zooming to the route needs at least two steps, so a route with a single step
					// keeps the current view.
					if (mRoute.getSteps().size() > 1) {
						setZoom(mRoute, mMapView);
					}
				}
			}
		}

	}
}
