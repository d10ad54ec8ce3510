/*
 * Static helpers that drive the app's Google map: they switch the map type, handle taps on cluster
 * items, move and animate the camera, bounce a marker and open the station details screen. A tap
 * goes from onMarkerClick through a GeoObjectService lookup either to showDetails, which pushes a
 * StationFragment through NavigationManager, or to getMarker and animMarker, which bounce the
 * matching cluster marker and then run the object's approval. Several methods read the shared map
 * from GasVisorApp.getGoogleMap() and the activity from ContextWrapper, so those must be set
 * before they are called.
 */
package com.obdalia.gasvisor.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterManager;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.GeoObject;

import java.util.Collection;
import java.util.List;

public class MapController {

    public static void setMapType(GoogleMap googleMap, int type) {
        // Does nothing when no map is passed.
        if (googleMap != null) {
            googleMap.setMapType(type);
        }
    }

    /**
     * Returns false only on the path that opens the details screen; every other path, including a
     * null item or an unknown id, returns true.
     */
    public static boolean onMarkerClick(GoogleMap googleMap, final ClusterItem clusterItem) {
        NavigationManager.hideKeyboard();
        if (clusterItem != null) {
            GeoObject geoObject = new GeoObjectService(ContextWrapper.getActivity()).getById(clusterItem.getId());
            // Details open when the object is trusted, or untrusted with an approval whose author
            // matches the stored user email, or untrusted with no approval or an approval with a
            // null action; e.g. an untrusted object with a pending action by another author falls
            // through to the next branch.
            if (geoObject != null && (geoObject.isTrusted() || (!geoObject.isTrusted() && geoObject.getApproval() != null
                    && geoObject.getApproval().isAuthor(new UserService(ContextWrapper.getActivity()).getUserEmail()))
                    || (!geoObject.isTrusted() && (geoObject.getApproval() == null || geoObject.getApproval().getAction() == null)))) {
                showDetails(geoObject);
                return false;
            } else if (geoObject != null && !geoObject.isTrusted() && geoObject.getApproval() != null) {
                // The marker is found by the item's exact position among the cluster manager's
                // markers.
                Marker marker = MapController.getMarker(MapFragment.getMapFragment().getController().getClusterManager(),
                        clusterItem.getPosition());
                if (marker != null) {
                    // The marker position is the south-west corner and the visible north-east
                    // corner the other, so the camera fits that span with 100 px padding.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(marker.getPosition(),
                            googleMap.getProjection().getVisibleRegion().latLngBounds.northeast), 100));
                    animMarker(googleMap, marker, geoObject);
                }
            }
        }
        return true;
    }

    public static void showOnMap(GeoObject geoObject) {
        // Objects without a location are ignored.
        if (geoObject.getLocation() != null) {
            // The instant jump to zoom 16 must come first, because the projection read on the next
            // line has to describe the view centred on the object.
            GasVisorApp.getGoogleMap().moveCamera(CameraUpdateFactory.newLatLngZoom(geoObject.getLocation(), 16));
            LatLngBounds latLngBounds = new LatLngBounds(geoObject.getLocation(),
                    GasVisorApp.getGoogleMap().getProjection().getVisibleRegion().latLngBounds.northeast);
            GasVisorApp.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 100));
            final Marker marker = MapController.getMarker(MapFragment.getMapFragment().getController().getClusterManager(),
                    geoObject.getLocation());
            if (marker != null) {
                animMarker(GasVisorApp.getGoogleMap(), marker, geoObject);
            }
        }
    }

    /**
     * Scans linearly with exact double equality on both coordinates and returns the first match,
     * or null when no marker sits at exactly that position.
     */
    public static Marker getMarker(ClusterManager<ClusterItem> clusterManager, LatLng position) {
        MarkerManager.Collection markerCollection = clusterManager.getMarkerCollection();
        Collection<Marker> markers = markerCollection.getMarkers();

        for (Marker marker : markers) {
            if (position.latitude == marker.getPosition().latitude && position.longitude == marker.getPosition().longitude) {
                return marker;
            }
        }

        return null;
    }

    //Bounces the marker into place, then runs the object's approval
    public static void animMarker(GoogleMap googleMap, final Marker marker, final GeoObject geoObject) {
        // The Handler is bound to the calling thread's looper, so each frame runs on that thread.
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final long duration = 1000;
        final Projection proj = googleMap.getProjection();

        final LatLng markerLatLng = marker.getPosition();
        // The start point is 100 px above the marker on screen, converted back to a LatLng, so the
        // marker drops down from there.
        Point startPoint = proj.toScreenLocation(markerLatLng);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final Interpolator interpolator = new BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // Fraction of the 1000 ms run passed through BounceInterpolator; e.g. 500 ms
                // elapsed gives an input of 0.5.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                // Linear blend: t = 0 puts the marker at the start point and t = 1 at its true
                // position.
                double lng = t * markerLatLng.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * markerLatLng.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                // Frames repeat every 16 ms while t is below 1; the approval runs once, on the
                // frame where t is not below 1, and only when the object has one.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else if (geoObject.getApproval() != null) {
                    geoObject.getApproval().approve(geoObject, 0);
                }
            }
        });
    }

    //Opens the station details screen
    private static void showDetails(GeoObject geoObject) {
        StationFragment stationFragment = new StationFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("gasStation", geoObject);
        bundle.putInt("currentItem", 1);
        bundle.putInt("position", -1);
        // currentLocation stays null in the bundle when the app has no location.
        LatLng currentLocation = null;
        if (GasVisorApp.getLocation() != null) {
            currentLocation = GasVisorApp.getLocation();
        }
        bundle.putParcelable("currentLocation", currentLocation);
        stationFragment.setArguments(bundle);
        NavigationManager.addFragment(stationFragment, ContextWrapper.getString(R.string.station_fragment));
    }

    public static Marker addMyLocationMarker(GoogleMap googleMap, LatLng currentLocation) {
        // The icon is a bitmap rendered from the item_my_location layout, and the 0.5/0.5 anchor
        // puts its centre on the coordinate.
        return googleMap.addMarker(new MarkerOptions()
                .position(currentLocation)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(ContextWrapper.getActivity(),
                        ((LayoutInflater) ContextWrapper.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_my_location, null)))));
    }

    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // Bitmap size comes from the measured view; ARGB_4444 uses 2 bytes per pixel, so a 100 x
        // 100 view takes 20,000 bytes.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static void setMapAreaVisibility(GoogleMap googleMap, LatLngBounds.Builder builder) {
        int width = ContextWrapper.getActivity().getResources().getDisplayMetrics().widthPixels;
        int heightMin = ContextWrapper.getActivity().getResources().getDisplayMetrics().heightPixels;
        try {
            // The camera first jumps to zoom 7, then animates to fit the bounds.
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(7));
            // The fit box is 6/7 of the screen width and 4/5 of the height with no padding; e.g.
            // 1080 x 1920 gives 1080 - 154 = 926 by 1920 - 384 = 1536.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width - width / 7, heightMin - heightMin / 5, 0));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    //Builds bounds that include all given positions
    public static LatLngBounds.Builder setMapBuilder(List<LatLng> positions) {
        // An empty list returns a builder with no points, which setMapAreaVisibility handles by
        // catching the exception.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (LatLng position : positions) {
            builder.include(position);
        }
        return builder;
    }

    //Receiving the center of the screen
    public static LatLng getCenterPosition(GoogleMap googleMap) {
        LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // On each axis max - |max - min| / 2 equals the midpoint; e.g. latitudes 50 and 48 give 50
        // - 1 = 49.
        return new LatLng(Math.max(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude) - Math.abs(Math.max(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude)
                - Math.min(latLngBounds.northeast.latitude, latLngBounds.southwest.latitude)) / 2, Math.max(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude)
                - Math.abs(Math.max(latLngBounds.northeast.longitude, latLngBounds.southwest.longitude) - Math.min(latLngBounds.northeast.longitude,
                latLngBounds.southwest.longitude)) / 2);
    }

    //Get coordinates of the last fixed location and show on the map
    public static void updateLocation(Context context) {
        // Fallback order: the app's current location, then the last location stored through
        // InfoService, then a fixed coordinate; the camera then animates to it at zoom 13.
        LatLng lastKnownLocation = GasVisorApp.getLocation();
        if (lastKnownLocation == null) {
            lastKnownLocation = new InfoService(context).getLastLocation();
            if (lastKnownLocation == null) {
                lastKnownLocation = new LatLng(48.922778, 24.710556);
            }
        }
        GasVisorApp.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 13));
    }
}
