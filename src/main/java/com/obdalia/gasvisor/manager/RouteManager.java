/*
 * Shows, computes and saves driving routes on the shared Google map. displayRoute redraws a stored
 * Route from its saved points, or hands off to createRoute when an endpoint is the user's current
 * location. createRoute resolves both addresses to coordinates, places endpoint markers and starts
 * a DrawRouteTask behind a progress dialog stored on the activity. saveRoute checks authorization
 * and the route limit, builds a Route from the drawn polyline and markers, and inserts it on a
 * background thread. All three work through static singletons: MapFragment's controller,
 * GasVisorApp's map and location, and ContextWrapper's activity.
 */
package com.obdalia.gasvisor.manager;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.fragment.MapFragmentController;
import com.obdalia.gasvisor.controller.validation.ValidationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.RoutesService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.model.Route;
import com.obdalia.gasvisor.task.DrawRouteTask;

import java.util.HashSet;
import java.util.List;

public class RouteManager {

    /**
     * Returns true when the stored track was drawn here, and false when drawing is left to the
     * asynchronous createRoute.
     */
    public static boolean displayRoute(MapFragmentController controller, Route route) {
        boolean drawTrack = true;
        // The route-mode flags are switched before either branch, so both paths start from the
        // same route display state.
        controller.setRouteMode(false);
        controller.getRouteModeHelper().setRouteMode(true, false);
        controller.getRouteModeHelper().hideSearchBtn();
        // Both endpoints must be fixed addresses, compared case-insensitively with the localized
        // my_location label. A route that started or ended at the device position is rebuilt from
        // the current location instead of from its saved points.
        if (!route.getOriginAddress().equalsIgnoreCase(ContextWrapper.getString(R.string.my_location))
                && !route.getDestinationAddress().equalsIgnoreCase(ContextWrapper.getString(R.string.my_location))) {
            // The map is cleared before the stations, polyline and markers are set, so nothing
            // drawn on the map before remains.
            controller.clearMap();
            controller.getRouteModeHelper().setRouteStations(route.getRouteStations());
            PolylineOptions polylineOptions = new PolylineOptions()
                    .addAll(route.getPoints())
                    .width(12)
                    .color(Color.parseColor("#A605b1fb"))
                    .geodesic(true);

            controller.getRouteModeHelper().setRoutePolyline(polylineOptions);

            controller.getRouteModeHelper().setPrimaryMarker(GasVisorApp.getGoogleMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                    .position(route.getStartPosition())
                    .title(route.getOriginAddress())
                    .anchor(0.5f, 0.5f)));
            controller.getRouteModeHelper().setDestinationMarker(GasVisorApp.getGoogleMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                    .position(route.getEndPosition())
                    .title(route.getDestinationAddress())
                    .anchor(0.5f, 0.5f)));

            // Fits the camera to the bounds of all route points.
            MapController.setMapAreaVisibility(GasVisorApp.getGoogleMap(), MapController.setMapBuilder(route.getPoints()));
        } else {
            // saved=true is passed on to DrawRouteTask because this route came from storage.
            createRoute(route.getOriginAddress(), route.getDestinationAddress(), true);
            drawTrack = false;
        }
        return drawTrack;
    }

    /**
     * Either coordinate can stay null, from an unknown current location or a failed geocode. A
     * null endpoint gets no marker but is still passed to DrawRouteTask.
     */
    public static void createRoute(String addressForm, String addressTo, boolean saved){
        LatLng latLngFrom = null;
        LatLng latLngTo = null;
        if (addressForm.equalsIgnoreCase(ContextWrapper.getString(R.string.my_location))) {
            latLngFrom = GasVisorApp.getLocation();
        } else {
            latLngFrom = LocationController.getLocationFromAddress(addressForm);
        }
        if (addressTo.equalsIgnoreCase(ContextWrapper.getString(R.string.my_location))) {
            latLngTo = GasVisorApp.getLocation();
        } else {
            latLngTo = LocationController.getLocationFromAddress(addressTo);
        }

        MapFragment.getMapFragment().getController().clearMap();
        // Marker titles use the checkAddress output, not the raw input. saveRoute later reads
        // these titles back as the route's addresses.
        String f = ValidationController.checkAddress(addressForm);
        String t = ValidationController.checkAddress(addressTo);
        if (latLngFrom != null) {
            MapFragment.getMapFragment().getController().getRouteModeHelper().setPrimaryMarker(GasVisorApp.getGoogleMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                    .position(latLngFrom)
                    .title(f)
                    .anchor(0.5f, 0.5f)));
        }
        if (latLngTo != null) {
            MapFragment.getMapFragment().getController().getRouteModeHelper().setDestinationMarker(GasVisorApp.getGoogleMap().addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                    .position(latLngTo)
                    .title(t)
                    .anchor(0.5f, 0.5f)));
        }
        // The dialog is stored on the activity, where cancelProgressDialog (as used in saveRoute)
        // dismisses it. It is not dismissed in this method.
        ContextWrapper.getActivity().setProgressDialog(ProgressDialog.show(ContextWrapper.getActivity(), "", ContextWrapper.getString(R.string.preparing), true));
        new DrawRouteTask(latLngFrom, latLngTo, saved).execute();
    }

    /**
     * Returns true when a save was started or the route was already saved. Returns false when the
     * user is not authorized, has reached the limit, or there is no start marker.
     */
    public static boolean saveRoute(PolylineOptions polylineOptions, Marker markerFrom, Marker markerTo, HashSet<ClusterItem> markers) {
        boolean isSaving = true;
        final UserService userService = new UserService(ContextWrapper.getActivity());
        final RoutesService routesService = new RoutesService(ContextWrapper.getActivity());

        if (userService.isUserAuthorized()) {
            List<Route> userRoutes = routesService.getRoutes(userService.getUserId());
            // With 0, 1 or 2 stored routes saving continues, so a third route can be added. A user
            // with 3 routes gets the limit dialog.
            if (userRoutes.size() <= 2) {
                // A missing start marker ends the call with false and no message.
                if (markerFrom != null) {
                    // The dialog opens before the duplicate check, so the already-saved branch
                    // cancels it too.
                    ContextWrapper.getActivity().setProgressDialog(ProgressDialog.show(ContextWrapper.getActivity(), "", ContextWrapper.getString(R.string.saving), true));

                    final Route route = new Route();
                    // Addresses come from the marker titles and endpoints from the marker
                    // positions, not from the first and last polyline points.
                    String addressFrom = markerFrom.getTitle();
                    String addressTo = markerTo.getTitle();
                    route.setOriginAddress(addressFrom);
                    route.setDestinationAddress(addressTo);
                    route.setStartPosition(markerFrom.getPosition());
                    route.setEndPosition(markerTo.getPosition());
                    route.setPoints(polylineOptions.getPoints());
                    route.setRouteStations(markers);
                    route.setStationsCount(markers.size());
                    route.setUserId(userService.getUserId());
                    // The duplicate check is per user and uses the same Route object that would be
                    // inserted.
                    if (!routesService.isRouteSaved(route, userService.getUserId())) {
                        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

                            @Override
                            protected Integer doInBackground(Void... params) {
                                // The distance between the start and end positions is computed on
                                // the worker thread, just before the insert.
                                route.setDistance(LocationController.getDistance(route.getStartPosition(), route.getEndPosition()));
                                int insertId = routesService.insert(route);
                                return insertId;
                            }

                            @Override
                            protected void onPostExecute(Integer id) {
                                // Runs on the UI thread. It dismisses the dialog and logs the
                                // analytics event whatever the result, but shows the confirmation
                                // toast only for a positive insert id.
                                ContextWrapper.getActivity().cancelProgressDialog();
                                FlurryAgent.logEvent("event_save_route");
                                if (id > 0) {
                                    Toast.makeText(ContextWrapper.getActivity(), ContextWrapper.getString(R.string.route_saved), Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        task.execute();
                    } else {
                        ContextWrapper.getActivity().cancelProgressDialog();
                        Toast.makeText(ContextWrapper.getActivity(), ContextWrapper.getString(R.string.route_already_saved), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    isSaving = false;
                }
            } else {
                DialogManager.routesLimitDialog();
                isSaving = false;
            }
        } else {
            DialogManager.onlyForAuthorizedAlert();
            isSaving = false;
        }
        return isSaving;
    }
}
