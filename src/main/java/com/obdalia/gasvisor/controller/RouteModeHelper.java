/*
 * Runs the map's route mode: it switches between station search and route planning, turns map taps
 * into a start and a destination marker, asks for a route from two typed addresses or two tapped
 * points, draws a polyline with the stations along it, and saves a single place or a whole route.
 * The markers, the stored polyline, the route stations and the isRouteMode and isRoute flags are
 * shared by every handler. Taps add markers only after setRouteMode has switched route mode on.
 * setRoute draws a polyline handed to it and reuses the existing endpoint markers. clearMap resets
 * markers, polyline and inputs whenever the mode changes.
 */
package com.obdalia.gasvisor.controller;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.view.AutocompleteViewManager;
import com.obdalia.gasvisor.controller.view.BtnAnimController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.RoutesService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.dialog.PlaceDialog;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.manager.RouteManager;
import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.service.UpdateService;
import com.obdalia.gasvisor.task.DrawRouteTask;
import com.obdalia.gasvisor.util.GasVisorTutorial;
import com.obdalia.gasvisor.util.MarkerGenerator;
import com.software.shell.fab.ActionButton;

import java.util.Collection;
import java.util.HashSet;

public class RouteModeHelper implements GoogleMap.OnMapClickListener, View.OnClickListener {

    private FragmentActivity activity;
    private GoogleMap googleMap;
    private LinearLayout layoutAutocomplete;
    /**
     * The first tap creates primaryMarker and the second creates destinationMarker. Once
     * destinationMarker exists, further taps add nothing until clearMap nulls both.
     */
    private Marker primaryMarker, destinationMarker;
    private AutoCompleteTextView autoTextFrom, autoTextTo;
    private ProgressBar progressBar;
    private ImageView routeMode, searchMode, placeBtn;
    private BtnAnimController animController;
    private ActionButton saveButton, searchRouteButton, listButton;
    /**
     * Kept so that clusterRouteStations can redraw the same route after the map is cleared. It is
     * null after clearMap.
     */
    private PolylineOptions routeOptions;
    /**
     * Holds the stations exactly as passed to setRouteStations, before filtering. That method
     * casts its argument to HashSet, so callers must pass a HashSet.
     */
    private HashSet<ClusterItem> routeStations = new HashSet<>();
    /**
     * isRouteMode is true while the route-planning UI is shown, and isRoute is true once a route
     * polyline has been drawn. Saving a route needs both.
     */
    private boolean isRouteMode = false, isRoute = false;

    public RouteModeHelper(FragmentActivity activity, View contentMap, ViewGroup drawer, GoogleMap googleMap) {
        this.activity = activity;
        this.googleMap = googleMap;
        // Registering here sends every map tap to onMapClick, even in search mode, where
        // isRouteMode makes it do nothing beyond hiding the keyboard.
        this.googleMap.setOnMapClickListener(this);

        initializeWidgets(contentMap, drawer);
    }

    /**
     * Looks up the input fields and floating buttons in the map content view, and the progress bar
     * and mode icons in the drawer. The my-location button is kept only inside animController,
     * which shows and hides it with animations.
     */
    private void initializeWidgets(View contentMap, ViewGroup drawer) {
        autoTextFrom = AutocompleteViewManager.init(activity, contentMap, R.id.autoTextFrom);
        autoTextTo = AutocompleteViewManager.init(activity, contentMap, R.id.autoTextTo);
        ImageButton directionsButton = (ImageButton) contentMap.findViewById(R.id.btn_route_directions);
        layoutAutocomplete = (LinearLayout) contentMap.findViewById(R.id.layout_autocomplete);
        listButton = (ActionButton) contentMap.findViewById(R.id.button_menu);
        saveButton = (ActionButton) contentMap.findViewById(R.id.button_save);
        searchRouteButton = (ActionButton) contentMap.findViewById(R.id.search_btn);
        progressBar = (ProgressBar) drawer.findViewById(R.id.progressBar);
        ActionButton myLocationButton = (ActionButton) contentMap.findViewById(R.id.button_location);
        animController = new BtnAnimController(myLocationButton);
        routeMode = (ImageView) drawer.findViewById(R.id.item_routeMode);
        searchMode = (ImageView) drawer.findViewById(R.id.item_searchMode);
        placeBtn = (ImageView) drawer.findViewById(R.id.item_place);

        // One listener serves four views, and onClick tells them apart by view id.
        saveButton.setOnClickListener(RouteModeHelper.this);
        searchRouteButton.setOnClickListener(this);
        autoTextFrom.setOnClickListener(this);
        directionsButton.setOnClickListener(this);

        // The keyboard's search action on the destination field runs the same search as the search
        // button. Other actions return false so the default editor handling still runs.
        autoTextTo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchRouteButton.setVisibility(View.GONE);
                    searchRoute();
                    handled = true;
                }

                return handled;
            }
        });
    }

    /**
     * Requires both endpoint markers to exist, because setRoute reads their positions. Passing
     * set=true redraws the stored route and stations without changing buttons, flags or the
     * camera.
     */
    public void clusterRouteStations() {
        MapFragment.getMapFragment().getController().getClusterManager().clearItems();
        googleMap.clear();
        setRoute(routeOptions, routeStations, true);
    }

    @Override
    public void onMapClick(LatLng point) {
        NavigationManager.hideKeyboard();

        //establish where can we add new markers
        if (isRouteMode && destinationMarker == null) {
            hideAutocompleteLayout();
            // If the address lookup returns null, the marker gets an empty title.
            Address addr = LocationController.getAddress(point);
            String title = addr == null ? "" : addr.toString();

            // After the first tap, the save button is shown so the single point can be saved as a
            // place. onClick treats a missing destination as a place save.
            if (primaryMarker == null) {
                primaryMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                        .position(point)
                        .title(title)
                        .anchor(0.5f, 0.5f));
                searchRouteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
            } else {
                // The second tap completes the pair and starts the route request from the two
                // marker positions.
                destinationMarker = googleMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                        .position(point)
                        .title(title)
                        .anchor(0.5f, 0.5f));
                if (saveButton.getVisibility() == View.GONE)
                    saveButton.setVisibility(View.VISIBLE);

                // A progress dialog is registered on the shared activity while the route task
                // runs. Offline, only an alert is shown, and the destination marker stays on the
                // map.
                if (InternetController.isInternetConnection()) {
                    ContextWrapper.getActivity().setProgressDialog(ProgressDialog.show(activity, "", activity.getString(R.string.preparing), true));
                    DrawRouteTask t = new DrawRouteTask(primaryMarker.getPosition(), destinationMarker.getPosition(), false);
                    t.execute();
                } else
                    DialogManager.internetConnectionAlert(true, activity.getString(R.string.no_internet_connection));
            }
        }
    }

    /**
     * If a route was already stored or stations are passed, the map is cleared, and that removes
     * the endpoint markers too. They are then recreated from the old markers' position and title,
     * so both must be non-null. With set=false the call also marks a route as present, swaps the
     * search button for save, hides the inputs and fits the camera to the polyline points.
     */
    public void setRoute(PolylineOptions routeOptions, Collection<ClusterItem> routeStations, boolean set) {
        if (this.routeOptions != null || routeStations != null) {
            googleMap.clear();
            //new markers appear without clustering algorithm
            primaryMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                    .position(primaryMarker.getPosition())
                    .title(primaryMarker.getTitle())
                    .anchor(0.5f, 0.5f));
            destinationMarker = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
                    .position(destinationMarker.getPosition())
                    .title(destinationMarker.getTitle())
                    .anchor(0.5f, 0.5f));
        }
        // Stored before drawing so that later redraws and RouteManager.saveRoute use this
        // polyline.
        this.routeOptions = routeOptions;
        googleMap.addPolyline(routeOptions);
        progressBar.setVisibility(View.GONE);
        setRouteStations(routeStations);
        if (!set) {
            this.isRoute = true;
            searchRouteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);
            hideAutocompleteLayout();
            MapController.setMapAreaVisibility(googleMap, MapController.setMapBuilder(routeOptions.getPoints()));
        }
    }

    /**
     * Keeps the unfiltered collection in routeStations, but draws only the result of RoutesService
     * filtering. Below 20 filtered stations, each gets its own marker, and taps look the station
     * up by position. For example, 19 stations give 19 plain markers, while 20 go to the cluster
     * manager, which then also handles marker taps.
     */
    public void setRouteStations(Collection<ClusterItem> stations) {
        routeStations = (HashSet<ClusterItem>) stations;
        MapFragment.getMapFragment().getController().getClusterManager().clearItems();
        stations = new RoutesService(activity).filterRouteStations(routeStations);

        if (stations.size() < 20) { // mark stations individually
            for (ClusterItem station : stations)
                googleMap.addMarker(MarkerGenerator.generateMarker(activity, station.getPosition(), station.getBrandKey()));
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return MapController.onMarkerClick(googleMap, new GeoObjectService(activity).
                            getByPosition(marker.getPosition()));
                }
            });
        } else { // mark stations with Clustering algorithm
            MapFragment.getMapFragment().getController().getClusterManager().addItems(stations);
            MapFragment.getMapFragment().getController().getClusterManager().cluster();
            googleMap.setOnMarkerClickListener(MapFragment.getMapFragment().getController().getClusterManager());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.autoTextFrom:
                // Clears the "my location" text when the start field is tapped, so the user can
                // type a start address.
                if (autoTextFrom.getText().toString().equals(activity.getString(R.string.my_location)))
                    autoTextFrom.setText("");
                break;
            case R.id.search_btn:
                searchRoute();
                break;
            case R.id.btn_route_directions:
                //change from <-> to positions
                String from = autoTextFrom.getText().toString();
                autoTextFrom.setText(autoTextTo.getText().toString());
                autoTextTo.setText(from);
                break;
            case R.id.button_save:
                // With no destination, only a single place can be saved, and this assumes
                // primaryMarker exists. The authorization alert is shown when the user is not
                // authorized, and also when UpdateService is running.
                if (destinationMarker == null) {
                    if (new UserService(ContextWrapper.getActivity()).isUserAuthorized() &&
                            !UpdateService.isRunning(ContextWrapper.getActivity())) {
                        new PlaceDialog(primaryMarker.getPosition(), placeBtn, saveButton); //save the place point
                    } else
                        DialogManager.onlyForAuthorizedAlert();
                } else if (isRouteMode && isRoute && !UpdateService.isRunning(ContextWrapper.getActivity())) {
                    boolean saveResult = RouteManager.saveRoute(routeOptions, primaryMarker, destinationMarker, routeStations);
                    if (saveResult) {
                        saveButton.setVisibility(View.GONE);
                        searchRouteButton.setVisibility(View.GONE);
                        listButton.setVisibility(View.VISIBLE);
                        layoutAutocomplete.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * A search needs a connection and two non-empty fields. Online but with an empty field, it
     * does nothing and shows no message.
     */
    private void searchRoute() {
        NavigationManager.hideKeyboard();

        if (InternetController.isInternetConnection() && !autoTextFrom.getText().toString().isEmpty() &&
                !autoTextTo.getText().toString().isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            searchRouteButton.setVisibility(View.GONE);
            // The raw field texts are passed on, and the progress bar stays visible until setRoute
            // or hideSearchBtn hides it.
            RouteManager.createRoute(autoTextFrom.getText().toString(), autoTextTo.getText().toString(), false);
        } else if (!InternetController.isInternetConnection())
            DialogManager.internetConnectionAlert(true, activity.getString(R.string.no_internet_connection));
    }

    /**
     * The flag names the mode being left: true switches to station search and false switches to
     * route planning.
     */
    public void setRouteMode(boolean animate, boolean isRouteMode) {
        if (isRouteMode) { //set search mode
            NavigationManager.hideKeyboard();
            this.isRouteMode = false;
            isRoute = false;
            routeMode.setBackgroundResource(R.drawable.circle_button_state_blue);
            searchMode.setVisibility(View.VISIBLE);
            searchRouteButton.setVisibility(View.GONE);
            // Clearing first discards any markers, route and typed addresses from the mode being
            // left.
            clearMap();
            listButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            searchRouteButton.setVisibility(View.GONE);
            // Without animation, the input bar is hidden at once instead of sliding out over 500
            // ms.
            if (animate) hideAutocompleteLayout();
            else layoutAutocomplete.setVisibility(View.GONE);
            animController.startAnim(AnimationUtils.loadAnimation(activity, R.anim.anim_in), View.VISIBLE);
            // Search mode ends by loading stations for the visible map region.
            MapFragment.getMapFragment().getController().searchStationsForVisibleRegion(false, null);
        } else { //set route mode
            this.isRouteMode = true;
            clearMap();
            progressBar.setVisibility(View.GONE);
            routeMode.setBackgroundResource(R.drawable.circle_button_state_grey);
            searchMode.setVisibility(View.GONE);
            searchRouteButton.setVisibility(View.GONE);
            // Slides the input bar in over 500 ms, with offsets based on its current y and twice
            // its height, mirroring hideAutocompleteLayout.
            Animation anim = new TranslateAnimation(0, 0, layoutAutocomplete.getY() - (layoutAutocomplete.getHeight() * 2), layoutAutocomplete.getY());
            anim.setDuration(500);
            layoutAutocomplete.startAnimation(anim);
            layoutAutocomplete.setVisibility(View.VISIBLE);
            listButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            searchRouteButton.setVisibility(View.VISIBLE); // search route button
            animController.startAnim(AnimationUtils.loadAnimation(activity, R.anim.anim_out), View.GONE);
            // The route hints tutorial is shown only when GasVisorTutorial.showRouteHints allows
            // it.
            if (GasVisorTutorial.showRouteHints(activity)) new GasVisorTutorial(activity, routeMode);
        }
        // In both modes, marker taps go back to the cluster manager, replacing any per-marker
        // listener set by setRouteStations.
        googleMap.setOnMarkerClickListener(MapFragment.getMapFragment().getController().getClusterManager());
    }

    /**
     * Resets markers, polyline, both address fields and the cluster items and markers, then the
     * map controller's own state. routeStations and isRoute are not changed here.
     */
    public void clearMap() {
        googleMap.clear();
        primaryMarker = null;
        destinationMarker = null;
        routeOptions = null;
        autoTextFrom.setText("");
        autoTextTo.setText("");
        MapFragment.getMapFragment().getController().getClusterManager().clearItems();
        MapFragment.getMapFragment().getController().getClusterManager().getMarkerCollection().clear();
        MapFragment.getMapFragment().getController().clearMap();
    }

    /**
     * Slides the bar up by twice its height over 500 ms. It is set to GONE only when the animation
     * ends, so it stays laid out while it moves.
     */
    private void hideAutocompleteLayout() {
        Animation anim = new TranslateAnimation(0, 0, layoutAutocomplete.getY(),
                layoutAutocomplete.getY() - (layoutAutocomplete.getHeight() * 2));
        anim.setDuration(500);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                layoutAutocomplete.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layoutAutocomplete.startAnimation(anim);
    }

    public boolean isRouteMode() {
        return isRouteMode;
    }

    public HashSet<ClusterItem> getRouteStations() {
        return routeStations;
    }

    /**
     * Unlike setRoute, this call does not clear the map or change any buttons. It draws the
     * polyline, re-clusters and stores the polyline for saving.
     */
    public void setRoutePolyline(PolylineOptions p) {
        this.isRoute = true;
        googleMap.addPolyline(p);
        MapFragment.getMapFragment().getController().getClusterManager().cluster();
        this.routeOptions = p;
    }

    /**
     * Lets outside code supply the endpoint markers. setRoute later copies their position and
     * title.
     */
    public void setPrimaryMarker(Marker primaryMarker) {
        this.primaryMarker = primaryMarker;
    }

    public void setDestinationMarker(Marker destinationMarker) {
        // Re-clusters before storing the marker, so the current cluster items are redrawn around
        // the finished endpoints.
        MapFragment.getMapFragment().getController().getClusterManager().cluster();
        this.destinationMarker = destinationMarker;
    }

    /**
     * Resets the controls to the browsing layout: inputs, progress, search and save are hidden,
     * and only the list button is shown.
     */
    public void hideSearchBtn() {
        hideAutocompleteLayout();
        progressBar.setVisibility(View.GONE);
        searchRouteButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        listButton.setVisibility(View.VISIBLE);
    }

    public boolean isRoute() {
        return isRoute;
    }
}
