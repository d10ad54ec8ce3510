/*
 * Drives the map screen: it owns the floating buttons, the custom action bar, the Google map and
 * the station cluster manager, and sends their clicks and camera events to searches, dialogs and
 * fragments. The constructor wires the buttons and asks for the map asynchronously; once the map
 * is ready it is stored in the app singleton, listeners are installed and the cluster manager is
 * built. Each camera move queues a station search for the visible region in a task queue, unless
 * route mode is active, which is handed to a lazily created route helper. Action-bar views exist
 * only after manageActionBar runs, and map-dependent calls need the map-ready callback to have run
 * first.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterManager;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.MenuPanelController;
import com.obdalia.gasvisor.controller.RouteModeHelper;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.controller.view.AutocompleteViewManager;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.dialog.PlaceDialog;
import com.obdalia.gasvisor.fragment.CreateGobjectFragment;
import com.obdalia.gasvisor.fragment.FilterFragment;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.ClusterItem;
import com.obdalia.gasvisor.service.UpdateService;
import com.obdalia.gasvisor.task.SearchStationsTask;
import com.obdalia.gasvisor.util.GasVisorTutorial;
import com.obdalia.gasvisor.util.StationIconRenderer;
import com.obdalia.gasvisor.util.TaskQueue;
import com.software.shell.fab.ActionButton;

public class MapFragmentController implements ActionBarBuilder, View.OnClickListener, GoogleMap.OnCameraChangeListener {

    private FragmentActivity activity;
    private ImageView placeBtn;
    private TextView filterStatus;
    private ImageView searchMode;
    private ImageView routeMode;
    private ClusterManager<ClusterItem> clusterManager;
    private ViewGroup viewGroup;//Action bar
    private View view;//Map fragment view
    private LinearLayout leftSideMenuPanel;
    private DrawerLayout drawerLayout;
    private MenuPanelController menuPanelController;
    private Marker placeMarker;
    private ImageView filterBtn;
    private ProgressBar progressBar;
    /**
     * Zoom level from the last handled camera change. Starting at 0 means the first real camera
     * change, at any positive zoom, counts as a zoom-in.
     */
    private float zoom = 0;
    private boolean isSearchMode = false;
    /**
     * Required to be true for onCameraChange to search; within this class it is only ever assigned
     * true.
     */
    private boolean isCameraPosition = true;
    /**
     * Set by moveCameraTo so that the next checkIfPlaceMarkerIsVisible call keeps the place
     * marker; that call then clears it, so the protection lasts exactly one check.
     */
    private boolean isPlaceDisplayed = false;
    private AutoCompleteTextView searchInput;
    private RelativeLayout layoutSearch;
    /**
     * Holds station searches so they run one after another; zoom-in searches are pushed to the
     * front, others appended to the back.
     */
    private TaskQueue<SearchStationsTask> taskQueue = new TaskQueue<>();
    private RouteModeHelper routeModeHelper;
    /**
     * Stays false until the map-ready callback runs, so camera events arriving earlier cannot
     * start a search before the cluster manager exists.
     */
    private boolean zoomed = false;

    //float buttons
    private ActionButton listButton;
    private ActionButton saveButton;
    private ActionButton createButton;

    /**
     * Expects the view to contain the four floating buttons, and the map fragment's child manager
     * to host the R.id.map container.
     */
    public MapFragmentController(FragmentActivity activity, View view, MapFragment googleMapFragment) {
        this.activity = activity;
        this.view = view;
        initializeWidgets(view);
        initializeMap(googleMapFragment.getChildFragmentManager());
    }

    private void initializeWidgets(View view) {
        listButton = (ActionButton) view.findViewById(R.id.button_menu);
        saveButton = (ActionButton) view.findViewById(R.id.button_save);
        createButton = (ActionButton) view.findViewById(R.id.button_add);
        ActionButton locationButton = (ActionButton) view.findViewById(R.id.button_location);
        createButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        view.findViewById(R.id.button_location).setOnClickListener(this);
        listButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
    }

    private void initializeMap(FragmentManager fragmentManager) {
        // Reuses a map fragment already attached to the container, so a recreated screen does not
        // stack a second map; a new one is committed only when none is found.
        SupportMapFragment supportMapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        if (supportMapFragment == null) {
            supportMapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.map, supportMapFragment).commit();
        }

        // The callback runs later, so GasVisorApp.getGoogleMap() can still be null while the
        // screen is being built; manageActionBar checks for that.
        supportMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                GasVisorApp.getInstance().setGoogleMap(googleMap);
                MapController.updateLocation(activity);
                zoomed = true;
                // Registers the route helper as it is at this moment; if route mode has not been
                // opened yet the field is still null, and creating the helper later does not
                // re-run this line.
                GasVisorApp.getGoogleMap().setOnMapClickListener(routeModeHelper);
                GasVisorApp.getGoogleMap().setOnCameraChangeListener(MapFragmentController.this);
                GasVisorApp.getGoogleMap().getUiSettings().setMapToolbarEnabled(false);
                // The map type is read from the activity's private preferences under "map_type",
                // falling back to the normal map type when nothing is stored.
                MapController.setMapType(GasVisorApp.getGoogleMap(), activity.getPreferences(Context.MODE_PRIVATE)
                        .getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
                // Built last because the cluster manager and its renderer need the map that was
                // stored just above.
                setClusterManager();
            }
        });
    }

    private void setClusterManager() {
        clusterManager = new ClusterManager<>(activity.getApplicationContext(), GasVisorApp.getGoogleMap());
        clusterManager.setRenderer(new StationIconRenderer(activity, GasVisorApp.getGoogleMap(), clusterManager));
        // Clicks on a cluster bubble get no listener; only single-station clicks are handled
        // below.
        clusterManager.setOnClusterClickListener(null);
        clusterManager.setOnClusterItemClickListener(new ClusterManager.OnClusterItemClickListener<ClusterItem>() {
            @Override
            public boolean onClusterItemClick(ClusterItem clusterItem) {
                return MapController.onMarkerClick(GasVisorApp.getGoogleMap(), clusterItem);
            }
        });
        // Map marker clicks go through the cluster manager, which passes single-item clicks on to
        // MapController.onMarkerClick; setRouteMode restores this same listener when route mode is
        // turned on.
        GasVisorApp.getGoogleMap().setOnMarkerClickListener(clusterManager);
    }

    /**
     * Outside route mode it queues a search task for the visible region and starts the queue if
     * idle; in route mode it re-clusters route stations and only refreshes the filter badge from
     * the local database. The dialog may be null, as onCameraChange passes.
     */
    public void searchStationsForVisibleRegion(boolean isZoomIn, ProgressDialog dialog) {
        // Runs first so a stale place marker is removed before new results are drawn, unless
        // search mode is on or the marker was just placed.
        checkIfPlaceMarkerIsVisible();
        if (!isRouteMode()) {
            // A zoom-in search goes ahead of pending ones; any other move is appended. Example:
            // zoom 10 to 12 is a zoom-in and goes first, 12 to 11 goes last.
            if (isZoomIn) {
                taskQueue.addOnStart(new SearchStationsTask(activity, GasVisorApp.getGoogleMap(), clusterManager, dialog, isZoomIn));
            } else {
                taskQueue.put(new SearchStationsTask(activity, GasVisorApp.getGoogleMap(), clusterManager, dialog, isZoomIn));
            }
            // Starts the queue only when nothing is running, so a move during a search does not
            // launch a second execution.
            if (!taskQueue.isExecuting()) {
                taskQueue.executeNext();
            }
            // Re-adds the user's own location marker after the search is queued.
            GasVisorApp.getInstance().addMyLocationMarker(GasVisorApp.getLocation());
        } else {
            if (routeModeHelper != null && routeModeHelper.isRoute()) {
                routeModeHelper.clusterRouteStations();
            }
            GeoObjectService geoObjectService = new GeoObjectService(activity);
            // Counts stations inside the current visible region so the filter icon can be shown or
            // hidden.
            int stationCount = geoObjectService.getStationsCount(GasVisorApp.getGoogleMap().getProjection().getVisibleRegion());
            updateFilterIcon(stationCount);
            if (dialog != null) {
                dialog.cancel();
            }
            // Both the passed dialog and the activity-wide progress dialog are closed, because no
            // queued task runs in this branch to close them.
            ContextWrapper.getActivity().cancelProgressDialog();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.show_menu_item:
                // Toggles the side drawer and refreshes the panel's authorised-user state each
                // time it is opened from the bar button.
                MenuPanelController.drawerCallback(drawerLayout, leftSideMenuPanel);
                menuPanelController.checkIfUserAuthorized();
                break;
            case R.id.filter:
                FilterFragment filterFragment = new FilterFragment();
                NavigationManager.addFragment(filterFragment, ContextWrapper.getString(R.string.filter_fragment));
                break;
            case R.id.item_search: {
                searchFor(searchInput.getText().toString());
            }
            break;
            case R.id.dismiss_search:
                // Leaving search mode is recorded before the marker check, so the check may remove
                // the place marker now that search mode is off.
                isSearchMode = false;
                searchInput.setText("");
                checkIfPlaceMarkerIsVisible();
                placeBtn.setVisibility(View.GONE);
                NavigationManager.hideKeyboard();
                dismissSearchAnimation();
                break;
            case R.id.item_searchMode: {
                isSearchMode = true;
                searchAnimation();
            }
            break;
            case R.id.item_routeMode: {
                if (routeModeHelper == null) {
                    routeModeHelper = new RouteModeHelper(activity, this.view, viewGroup, GasVisorApp.getGoogleMap());
                }
                // isRouteMode() is read before the helper is told about the change, so the bar is
                // styled from the state the helper held until now.
                setRouteMode(isRouteMode());
                routeModeHelper.setRouteMode(true, isRouteMode());
            }
            break;
            case R.id.item_place: {
                // All three conditions must hold: no update running, user authorised and a place
                // marker present; if any one fails, the same authorised-only alert is shown.
                if (!UpdateService.isRunning(ContextWrapper.getActivity()) && new UserService(ContextWrapper.getActivity()).isUserAuthorized()
                        && placeMarker != null) {
                    new PlaceDialog(placeMarker.getPosition(), placeBtn, saveButton);
                } else {
                    DialogManager.onlyForAuthorizedAlert();
                }
            }
            break;
            case R.id.button_add:
                // While the update service runs, the create button does nothing at all, with no
                // alert.
                if (!UpdateService.isRunning(ContextWrapper.getActivity())) {
                    if (new UserService(ContextWrapper.getActivity()).isUserAuthorized()) {
                        NavigationManager.addFragment(new CreateGobjectFragment(), activity.getString(R.string.create_gobject_fragment));
                    } else {
                        DialogManager.onlyForAuthorizedAlert();
                    }
                }
                break;
            case R.id.button_location:
                // Only asks for location updates; moving the camera is left to whatever receives
                // them.
                GasVisorApp.requestLocationUpdates();
                break;
            case R.id.button_menu:
                goToList();
                break;
        }
    }

    /**
     * Hides the keyboard, then either centres on the stored user location or geocodes the text;
     * either way the camera animates to zoom 13 and a single place marker is drawn.
     */
    private void searchFor(String locationName) {
        NavigationManager.hideKeyboard();
        if (locationName.equals(activity.getString(R.string.my_location))) {
            // Nothing happens until a location has been stored, even when GPS is on.
            if (GasVisorApp.getLocation() != null) {
                GasVisorApp.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(GasVisorApp.getLocation(), 13.0F));
                addPlaceMarker(GasVisorApp.getLocation());
            }
        } else {
            // Geocoding is delegated to LocationController; a null result means no match and shows
            // the place-not-found dialog instead of moving the map.
            LatLng locationLatLng = LocationController.getLocationFromAddress(locationName);
            if (locationLatLng != null) {
                GasVisorApp.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 13.0F));
                addPlaceMarker(locationLatLng);
                // The place button is shown only for a geocoded place, not for the my-location
                // shortcut above.
                placeBtn.setVisibility(View.VISIBLE);
            } else {
                DialogManager.cancelableDialog(activity.getString(R.string.place_not_found));
            }
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // A search runs only when the database file exists, the camera flag is set, route mode is
        // off and the map is ready; zoom is updated afterwards so the next move compares against
        // this one.
        if (DBHelper.isDatabaseFile() && isCameraPosition && !isRouteMode() && zoomed) {
            // Compares the new zoom with the previous one; equal zoom, such as a pan at 12 to 12,
            // counts as not zooming in.
            boolean isZoomIn = zoom < cameraPosition.zoom;
            searchStationsForVisibleRegion(isZoomIn, null);
            zoom = cameraPosition.zoom;
        } else {
            if (routeModeHelper != null && routeModeHelper.isRoute() && routeModeHelper.isRouteMode()) {
                // With a route shown in route mode, the cluster manager is told of the move
                // directly so it can re-render clusters without a database search.
                clusterManager.onCameraChange(cameraPosition);
            } else {
                isCameraPosition = true;
                // Otherwise only the zoom baseline is refreshed, so the next search compares
                // against the current level rather than an old one.
                zoom = cameraPosition.zoom;
            }
        }
    }

    /**
     * Needs manageActionBar to have run, since viewGroup is null until then.
     */
    public void setActionBarVisibility(int visibility) {
        viewGroup.setVisibility(visibility);
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int layoutId) {
        // Inflated without a parent, so the caller attaches the returned bar; every action-bar
        // field and the menu controller are assigned here.
        viewGroup = (ViewGroup) inflater.inflate(layoutId, null);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
        leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);
        viewGroup.findViewById(R.id.show_menu_item).setOnClickListener(this);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Refreshes the authorised-user state each time the drawer finishes opening,
                // including a swipe open.
                menuPanelController.checkIfUserAuthorized();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        menuPanelController = new MenuPanelController(activity, view);
        placeBtn = (ImageView) viewGroup.findViewById(R.id.item_place);
        searchMode = (ImageView) viewGroup.findViewById(R.id.item_searchMode);
        routeMode = (ImageView) viewGroup.findViewById(R.id.item_routeMode);
        progressBar = (ProgressBar) viewGroup.findViewById(R.id.progressBar);
        filterBtn = (ImageView) viewGroup.findViewById(R.id.filter);
        filterStatus = (TextView) viewGroup.findViewById(R.id.filter_status);
        layoutSearch = (RelativeLayout) viewGroup.findViewById(R.id.layout_search);
        searchInput = AutocompleteViewManager.init(activity, viewGroup, R.id.search_autoComplete);
        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchFor(searchInput.getText().toString());
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFor(searchInput.getText().toString());
                    searchInput.dismissDropDown();
                    handled = true;
                }
                return handled;
            }
        });
        placeBtn.setOnClickListener(this);
        routeMode.setOnClickListener(this);
        searchMode.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
        viewGroup.findViewById(R.id.item_search).setOnClickListener(this);
        viewGroup.findViewById(R.id.dismiss_search).setOnClickListener(this);

        // With the map ready, the badge reflects stations in the visible region; before that, only
        // the stored filter state can be shown.
        if (GasVisorApp.getGoogleMap() != null) {
            GeoObjectService geoObjectService = new GeoObjectService(activity);
            int stationCount = geoObjectService.getStationsCount(GasVisorApp.getGoogleMap().getProjection().getVisibleRegion());
            updateFilterIcon(stationCount);
        } else {
            FiltersService filtersService = new FiltersService(ContextWrapper.getActivity());
            if (filtersService.isFilterEnabled()) {
                filterBtn.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_filter_white_24dp));
                filterStatus.setVisibility(View.VISIBLE);
                filterStatus.setText(filtersService.getEnabledFiltersCount());
            }
        }

        // Restores route styling from the existing helper, so a rebuilt bar matches a route mode
        // that was already active.
        routeMode.setBackgroundResource(isRouteMode() ? R.drawable.circle_button_state_grey : 0);
        if (isRouteMode()) {
            searchMode.setVisibility(View.GONE);
        } else {
            searchMode.setVisibility(View.VISIBLE);
        }
        return viewGroup;
    }

    /**
     * Swaps the bar and floating buttons between the two modes; needs manageActionBar and the
     * map-ready callback, since it uses routeMode, searchMode and the map.
     */
    public void setRouteMode(boolean isRouteMode) {
        if (isRouteMode) {
            NavigationManager.hideKeyboard();
            routeMode.setBackgroundResource(R.drawable.circle_button_state_blue);
            searchMode.setVisibility(View.VISIBLE);
            // Clearing wipes all markers and cluster items before route mode draws its own
            // content.
            clearMap();
            listButton.setVisibility(View.VISIBLE);
            createButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            GasVisorApp.getGoogleMap().setOnMarkerClickListener(clusterManager);
        } else {
            routeMode.setBackgroundResource(R.drawable.circle_button_state_grey);
            searchMode.setVisibility(View.GONE);
            listButton.setVisibility(View.GONE);
            createButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
        }
    }

    public void hideProgressBar() {
        // progressBar is set only in manageActionBar, so the null check lets the queue call this
        // before the bar exists.
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades out the mode buttons, then in the end callback swaps visibility and fades the search
     * layout in; the listener is attached in the same UI-thread pass, before any animation frame
     * runs.
     */
    private void searchAnimation() {
        Animation animHide = AnimationUtils.loadAnimation(activity, R.anim.anim_hide);
        routeMode.startAnimation(animHide);
        searchMode.startAnimation(animHide);

        animHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animShow = AnimationUtils.loadAnimation(activity, R.anim.anim_show);
                layoutSearch.setVisibility(View.VISIBLE);
                routeMode.setVisibility(View.GONE);
                searchMode.setVisibility(View.GONE);
                layoutSearch.startAnimation(animShow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * The reverse of searchAnimation: fades the search layout out, then hides it and fades both
     * mode buttons back in.
     */
    private void dismissSearchAnimation() {
        Animation animHide = AnimationUtils.loadAnimation(activity, R.anim.anim_hide);
        layoutSearch.startAnimation(animHide);

        animHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Animation animShow = AnimationUtils.loadAnimation(activity, R.anim.anim_show);
                layoutSearch.setVisibility(View.GONE);
                routeMode.setVisibility(View.VISIBLE);
                searchMode.setVisibility(View.VISIBLE);
                routeMode.startAnimation(animShow);
                searchMode.startAnimation(animShow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Any positive count shows the filter button; with filters enabled it gets the filled icon and
     * the enabled-filter count, otherwise the outline icon and no count. A count of 0 or below
     * hides the button.
     */
    public void updateFilterIcon(int stationCount) {
        if (stationCount > 0) {
            animFilterIcon(true);
            FiltersService filtersService = new FiltersService(ContextWrapper.getActivity());
            if (filtersService.isFilterEnabled()) {
                filterBtn.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_filter_white_24dp));
                filterStatus.setText(filtersService.getEnabledFiltersCount());
                filterStatus.setVisibility(View.VISIBLE);
                filterBtn.setVisibility(View.VISIBLE);
            } else {
                filterBtn.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_filter_outline_white_24dp));
                filterStatus.setVisibility(View.GONE);
            }
        } else if (stationCount < 1) {
            animFilterIcon(false);
        }
    }

    private void animFilterIcon(boolean isShowBtn) {
        Animation animShow = AnimationUtils.loadAnimation(activity, R.anim.anim_show);
        Animation animHide = AnimationUtils.loadAnimation(activity, R.anim.anim_hide);
        if (isShowBtn) {
            // Animates only from GONE, so repeated calls with stations present do not restart the
            // fade-in.
            if (filterBtn.getVisibility() == View.GONE) {
                filterBtn.setVisibility(View.VISIBLE);
                filterStatus.setVisibility(View.VISIBLE);
                filterBtn.startAnimation(animShow);
                filterStatus.startAnimation(animShow);
            }
        } else {
            // The views become GONE only when the fade-out ends, so they stay visible while it
            // plays.
            animHide.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    filterBtn.setVisibility(View.GONE);
                    filterStatus.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            filterBtn.startAnimation(animHide);
            filterStatus.startAnimation(animHide);
        }
    }

    /**
     * Clears the map, leaves search mode and marks the place as just displayed; the camera move
     * then triggers a search whose marker check keeps this marker once.
     */
    public void moveCameraTo(LatLng latLng) {
        clearMap();
        isSearchMode = false;
        GasVisorApp.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13.0F));
        isPlaceDisplayed = true;
        addPlaceMarker(latLng);
    }

    /**
     * Renders the marker layout into a bitmap through MapController and anchors it at its centre
     * on the point; any previous place marker is removed first, so at most one exists.
     */
    private void addPlaceMarker(LatLng latLng) {
        LayoutInflater inflater = (LayoutInflater) ContextWrapper.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View locationMarker = inflater.inflate(R.layout.item_marker, null);
        ImageView markerFon = (ImageView) locationMarker.findViewById(R.id.marker_fon);
        markerFon.setImageBitmap(BitmapFactory.decodeResource(ContextWrapper.getResources(), R.mipmap.ic_map_location));
        if (placeMarker != null) {
            placeMarker.remove();
            placeMarker = null;
        }
        placeMarker = GasVisorApp.getGoogleMap().addMarker(new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).icon(
                BitmapDescriptorFactory.fromBitmap(
                        MapController.createDrawableFromView(ContextWrapper.getActivity(),
                                locationMarker
                        )
                )
        ));
    }

    private void checkIfPlaceMarkerIsVisible() {
        // Removes the marker only when search mode is off and no place was just displayed; in all
        // cases the just-displayed flag is cleared, so protection covers one call.
        if (placeMarker != null && !isSearchMode && !isPlaceDisplayed) {
            placeMarker.remove();
            placeMarker = null;
        }
        if (isPlaceDisplayed) {
            isPlaceDisplayed = false;
        }
    }

    public TaskQueue<SearchStationsTask> getTaskQueue() {
        return taskQueue;
    }

    public ClusterManager<ClusterItem> getClusterManager() {
        return clusterManager;
    }

    /**
     * Clears the cluster manager's items and marker collection as well as the map, so clusters are
     * not redrawn from items whose markers were wiped; needs the map-ready callback to have run.
     */
    public void clearMap() {
        GasVisorApp.getGoogleMap().clear();
        clusterManager.clearItems();
        clusterManager.getMarkerCollection().clear();
    }

    public void showHints() {
        // The tutorial is built only when showBaseHints returns true.
        if (GasVisorTutorial.showBaseHints(activity)) {
            new GasVisorTutorial(activity, viewGroup, listButton, createButton);
        }
    }

    /**
     * Creates the route helper on first use, just as the route-mode button does, so callers always
     * get a non-null helper.
     */
    public RouteModeHelper getRouteModeHelper() {
        if (routeModeHelper == null) {
            routeModeHelper = new RouteModeHelper(activity, view, viewGroup, GasVisorApp.getGoogleMap());
        }
        return routeModeHelper;
    }

    /**
     * Without a helper route mode has never been opened, so the answer is false.
     */
    public boolean isRouteMode() {
        if (routeModeHelper != null) {
            return routeModeHelper.isRouteMode();
        } else
            return false;
    }

    /**
     * Opens the list tabs with the visible bounds: southwest as "min", northeast as "max", plus
     * whether the filter button is visible. Across the 180th meridian "min" can have the larger
     * longitude, such as 170 against -170.
     */
    public void goToList() {
        TabsFragment tabsFragment = new TabsFragment();
        Bundle bundle = new Bundle();
        VisibleRegion visibleRegion = GasVisorApp.getGoogleMap().getProjection().getVisibleRegion();
        LatLng min = new LatLng(visibleRegion.latLngBounds.southwest.latitude, visibleRegion.latLngBounds.southwest.longitude);
        LatLng max = new LatLng(visibleRegion.latLngBounds.northeast.latitude, visibleRegion.latLngBounds.northeast.longitude);
        bundle.putParcelable("min", min);
        bundle.putParcelable("max", max);
        bundle.putBoolean("isFilterVisible", filterBtn.getVisibility() == View.VISIBLE);
        tabsFragment.setArguments(bundle);
        NavigationManager.addFragment(tabsFragment, activity.getString(R.string.tabs_fragment));
    }

    /**
     * The zoom recorded at the last handled camera change, or 0 if none has been handled yet.
     */
    public float getZoom() {
        return zoom;
    }
}
