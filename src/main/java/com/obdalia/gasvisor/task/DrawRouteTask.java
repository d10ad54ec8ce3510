/*
 * Fetches route JSON between two points on a background thread, using a URL built by
 * GoogleRouteManager. On the UI thread it turns the JSON into a styled polyline. If the map
 * fragment is visible, a second AsyncTask then looks up stations along the polyline points through
 * RoutesService and hands route and stations to the map controller's route-mode helper. The task
 * relies on the activity's progress dialog, updating its message and closing it. A parse failure
 * or a failed station search shows a route-not-found dialog.
 */
package com.obdalia.gasvisor.task;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.RoutesService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.GoogleRouteManager;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.util.JSONParser;

import java.util.HashSet;

import org.json.JSONObject;

// Async Task to get and draw route from obtained JSON
public class DrawRouteTask extends AsyncTask<String, Integer, String> {

    /**
     * Set only by the constructor; the strings passed to execute are ignored.
     */
    private LatLng origin;
    private LatLng destination;
    /**
     * When true, the route helper's search button is hidden once the route is shown.
     */
    private boolean isRouteSaved;

    public DrawRouteTask(LatLng origin, LatLng destinaion, boolean isRouteSaved) {
        this.origin = origin;
        this.destination = destinaion;
        this.isRouteSaved = isRouteSaved;
    }

    @Override
    protected String doInBackground(String... strings) {
        // If the request throws, the empty string is returned, and new JSONObject("") then fails
        // in onPostExecute, which leads to the error branch.
        String jsonString = "";
        try {
            jsonString = GoogleRouteManager.getJSONFromUrl(GoogleRouteManager.generateDestinationUrl(origin,
                    destination));
        } catch (Exception e){
            e.printStackTrace();
        }
        return jsonString;
    }

    @Override
    protected void onPostExecute(String jsonString) {
        try {
            // Seven density-independent pixels in screen pixels, e.g. density 2.0 gives a 14 px
            // line.
            float width = ContextWrapper.getResources().getDisplayMetrics().density * 7;

            // Constructing polyline.
            PolylineOptions polylineOption = new PolylineOptions().
                    addAll(JSONParser.parseRoute(new
                            JSONObject(jsonString))).
                    width(width).
                    color(Color.parseColor("#A605b1fb")).geodesic(true);

            // The colour string is in #AARRGGBB form, so the route line is drawn semi-transparent.
            checkToSaveRoute(polylineOption);

        } catch (Exception e) {
            e.printStackTrace();
            ContextWrapper.getActivity().cancelProgressDialog();
            DialogManager.cancelableDialog(ContextWrapper.getString(R.string.route_not_found));
        }
    }


    /**
     * Does nothing when the map fragment is missing or not visible.
     */
    private void checkToSaveRoute(final PolylineOptions polylineOptions){
        if (MapFragment.getMapFragment() != null && MapFragment.getMapFragment().isVisible()) {
            ContextWrapper.getActivity().setProgressDialogMessage(ContextWrapper.getString(R.string.searching_for_stations));

            // The station search runs off the UI thread because it queries through RoutesService;
            // the polyline is final so the inner task can read it.
            new AsyncTask<Void, Void, HashSet<ClusterItem>>() {
                @Override
                protected HashSet<ClusterItem> doInBackground(Void... voids) {
                    // null marks a failed search; an empty set still counts as success and draws
                    // the route.
                    HashSet<ClusterItem> stations = null;
                    try {
                        // get stations if any
                        stations = new RoutesService(ContextWrapper.getActivity())
                                .searchForStationsAlongRoute(polylineOptions.getPoints());
                    } catch (Exception e ){
                        e.printStackTrace();
                    }
                    return stations;
                }

                @Override
                protected void onPostExecute(HashSet<ClusterItem> stations) {
                    if(stations!=null) {
                        MapFragment.getMapFragment().getController().getRouteModeHelper().setRoute(polylineOptions, stations, false);
                        ContextWrapper.getActivity().cancelProgressDialog();

                        if (isRouteSaved)
                            MapFragment.getMapFragment().getController().getRouteModeHelper().hideSearchBtn();
                    }
                    else{
                        ContextWrapper.getActivity().cancelProgressDialog();
                        DialogManager.cancelableDialog(ContextWrapper.getString(R.string.route_not_found));
                    }
                }
            }.execute();
        }
    }
}
