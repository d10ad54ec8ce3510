/*
 * Drives a screen where the user picks a brand from a horizontal, searchable list and places a
 * draggable marker on a map, then confirms to save a new fuel-station geo object. Brand selection
 * and map readiness can happen in either order: the selection listener redraws the marker only
 * once the map exists, and onMapReady either drops a default marker at the camera center or
 * redraws it for a brand already chosen. The save button in the custom action bar is shown only
 * while both a brand and a marker exist. Confirming checks connectivity, builds the object, starts
 * an asynchronous task and leaves the screen without waiting for it.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.BrandAdapter;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.BrandService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.AddBrandDialog;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.CreateGobjectFragment;
import com.obdalia.gasvisor.model.Action;
import com.obdalia.gasvisor.model.Approval;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.Profile;
import com.obdalia.gasvisor.task.EditGeoObjectTask;
import com.obdalia.gasvisor.util.MarkerGenerator;

import java.util.ArrayList;

/**
 * Manage brand work
 */
public class CreateGobjectController implements View.OnClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, ActionBarBuilder, SearchView.OnQueryTextListener {

    private ArrayList<Brand> brandList;
    /**
     * Currently selected brand, or null; while null the marker uses the default icon and the save
     * button stays hidden.
     */
    private Brand brand;
    /**
     * The one marker on the map; it is removed and re-added rather than changed in place whenever
     * the brand or point changes, so the field must be reassigned each time.
     */
    private Marker marker;
    /**
     * Assigned only when the user asks to create a brand; getBrandDialog returns null before that.
     */
    private AddBrandDialog dialog;
    private CreateGobjectFragment fragment;
    private BrandAdapter adapter;
    /**
     * Null until onMapReady runs; addMarker dereferences it, so it may only be called after the
     * map is ready or behind a null check.
     */
    private GoogleMap googleMap;
    /**
     * Assigned in manageActionBar; showSaveButton checks it for null, so it can be called before
     * the action bar exists.
     */
    private TextView itemSave;
    private RecyclerView recyclerView;
    private RelativeLayout layoutSearch;
    private SearchView searchView;

    /**
     * Brands are loaded once here; the search filter always works on this full list, and brands
     * added later through the dialog are appended to it so later searches match them.
     */
    public CreateGobjectController(CreateGobjectFragment fragment, View view) {
        this.fragment = fragment;
        brandList = new BrandService(fragment.getContext()).getBrands();
        initWidgets(view);
        initMap(fragment.getChildFragmentManager());
    }

    private void initWidgets(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        layoutSearch = (RelativeLayout) view.findViewById(R.id.layout_search);
        searchView = (SearchView) view.findViewById(R.id.item_name);
        searchView.setOnQueryTextListener(this);
        // Reverses the layout_search click: slides the search view out, then hides it and slides
        // the search label back in.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Animation animation = AnimationUtils.makeOutAnimation(fragment.getContext(), true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        searchView.setVisibility(View.GONE);
                        layoutSearch.setVisibility(View.VISIBLE);
                        layoutSearch.setAnimation(AnimationUtils.makeInAnimation(fragment.getContext(),
                                true));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                searchView.startAnimation(animation);
                // Returning false lets the SearchView also run its own default close handling.
                return false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(fragment.getContext(),
                LinearLayoutManager.HORIZONTAL, false));
        adapter = new BrandAdapter(fragment.getContext(), brandList);
        layoutSearch.setOnClickListener(this);
        adapter.setOnItemSelectedListener(new BrandAdapter.OnItemSelectedListener() {
            @Override
            public void itemSelected(Brand item) {
                brand = item;
                // Before the map is ready there is nothing to draw on; onMapReady sees the stored
                // brand and draws its marker then.
                if (googleMap != null) {
                    updateMarker();
                }
                // The button appears only if a marker also exists, which showSaveButton checks.
                showSaveButton(true);
            }

            @Override
            public void itemDeselected() {
                brand = null;
                if (marker != null) {
                    marker.remove();
                }
                showSaveButton(false);
            }

            @Override
            public void createItem() {
                dialog = new AddBrandDialog();
                dialog.setOnBrandCreatedListener(new AddBrandDialog.OnBrandCreatedListener() {
                    @Override
                    public void onBrandCreated(Brand brand) {
                        // The new brand is added to brandList as well as to the adapter.
                        brandList.add(brand);
                        adapter.addItem(brand);
                    }
                });
                // Shown on the activity's fragment manager; a created brand is added to both the
                // search list and the visible adapter.
                dialog.show(ContextWrapper.getActivity().getSupportFragmentManager(), "AddBrandDialog");
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the full brandList on every keystroke, then scrolls back so the first match is
        // visible; returning true marks the change as handled.
        ArrayList<Brand> filteredModelList = filter(brandList, newText);
        adapter.animateTo(filteredModelList);
        recyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Case-insensitive substring match that keeps list order; an empty query matches every brand.
     * For example query "Ab" is lowered to "ab" and keeps "Cab" and "ABC" but not "Acb".
     */
    private ArrayList<Brand> filter(ArrayList<Brand> models, String query) {
        String q = query.toLowerCase();
        ArrayList<Brand> filteredModelList = new ArrayList<>();
        for (Brand model : models) {
            final String text = model.getName().toLowerCase();
            if (text.contains(q)) {
                filteredModelList.add(model);
            }
        }
        return filteredModelList;
    }

    private void initMap(FragmentManager fragmentManager) {
        // Reuses a map fragment already attached under R.id.g_map, and creates and commits a new
        // one only when none is found.
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.g_map);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().replace(R.id.g_map, mapFragment).commit();
        }
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // The map type comes from the activity's private preferences under "map_type",
                // defaulting to the normal type.
                MapController.setMapType(googleMap, ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getInt("map_type", GoogleMap.MAP_TYPE_NORMAL));
                googleMap.clear();
                // Copies the camera of the app-wide map, so this screen opens on the same view the
                // user was looking at.
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(GasVisorApp.getGoogleMap().getCameraPosition()));
                //check if new marker create or update exists marker
                if (brand == null) {
                    // No brand yet: a default-icon marker at the camera center. With a brand
                    // chosen before the map loaded, updateMarker finds no marker and places a
                    // branded one at the center.
                    addMarker(MapController.getCenterPosition(googleMap));
                } else {
                    updateMarker();
                }
                // Listeners are registered last, so clicks and drags only arrive once a marker
                // exists.
                googleMap.setOnMapClickListener(CreateGobjectController.this);
                googleMap.setOnMarkerDragListener(CreateGobjectController.this);
            }
        });
    }

    //save geo object
    private void saveGeoObject() {
        // Needs both marker and brand non-null, which holds because the save button is only shown
        // in that state. The address is looked up from the marker's position, and the name comes
        // from the brand.
        Profile profile = new Profile(LocationController.getAddress(marker.getPosition()));
        GeoObject geoObject = new GeoObject.Builder().name(brand.getName()).brand(brand).profile(profile)
                .tag(fragment.getString(R.string.FUEL_STATION))
                .approval(new Approval(Action.add, new UserService(fragment.getContext()).getUserEmail())).build();
        EditGeoObjectTask task = new EditGeoObjectTask(fragment.getContext(), geoObject);
        // Runs asynchronously; the caller pops the screen straight after, without waiting for a
        // result.
        task.execute();
    }

    //show the user approval to create new geo object
    public void showAlert(Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Only the positive button saves: offline it shows the internet alert and the screen stays
        // open; online it starts the save and returns from the fragment.
        builder.setMessage(context.getString(R.string.create_station)).setCancelable(true)
                .setPositiveButton(ContextWrapper.getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        if (InternetController.isInternetConnection()) {
                            saveGeoObject();
                            onBackPressed();
                        } else {
                            DialogManager.internetConnectionAlert(true, fragment.getString(R.string.no_internet_connection));
                        }

                    }
                }).setNegativeButton(ContextWrapper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onClick(View v) {
        // Handles the action bar's cancel and save items and the collapsed search label.
        switch (v.getId()) {
            case R.id.item_cancel:
                onBackPressed();
                break;
            case R.id.item_save:
                showAlert(fragment.getContext());
                break;
            case R.id.layout_search:
                // Slides the search label out, then shows the search view already expanded for
                // typing (setIconified(false)) and slides it in.
                final Animation animation = AnimationUtils.makeOutAnimation(fragment.getContext(), false);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layoutSearch.setVisibility(View.GONE);
                        searchView.setVisibility(View.VISIBLE);
                        searchView.setIconifiedByDefault(true);
                        searchView.setIconified(false);
                        searchView.startAnimation(AnimationUtils.makeInAnimation(fragment.getContext(),
                                false));
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layoutSearch.startAnimation(animation);

                break;
        }
    }

    private void onBackPressed() {
        fragment.onBackPressed();
    }

    /**
     * Replaces any existing marker with a draggable one at point, using the icon for the current
     * brand.
     */
    private void addMarker(LatLng point) {
        if (marker != null) {
            marker.remove();
        }
        marker = googleMap.addMarker(generateMarker(point));
        marker.setDraggable(true);
        // Shows the button only if a brand is also selected; a map click before choosing a brand
        // leaves it hidden.
        showSaveButton(true);
    }

    /**
     * Icon choice: no brand gives the default icon; a brand with a key gets a marker generated
     * from that key; a keyless brand uses its own image unless that is null or empty, in which
     * case it also falls back to the default.
     */
    private MarkerOptions generateMarker(LatLng point) {
        MarkerOptions options;
        if (brand == null) {
            options = MarkerGenerator.createDefaultMarker(fragment.getContext(), point);
        } else {
            if (brand.getKey() == null) {
                if (brand.getImage() == null || brand.getImage().isEmpty()) {
                    options = MarkerGenerator.createDefaultMarker(fragment.getContext(), point);
                } else {
                    options = MarkerGenerator.createMarker(fragment.getContext(), point, brand);
                }
            } else {
                options = MarkerGenerator.generateMarker(fragment.getContext(), point, brand.getKey());
            }
        }
        return options;
    }

    private void showSaveButton(boolean visible) {
        // Shows with a slide-in only when asked, the button is currently GONE, and both brand and
        // marker exist. If already visible and everything holds, neither branch runs and nothing
        // changes.
        if (visible && itemSave != null && itemSave.getVisibility() == View.GONE &&
                brand != null && marker != null) {
            itemSave.setVisibility(View.VISIBLE);
            itemSave.startAnimation(AnimationUtils.makeInAnimation(fragment.getContext(), false));
        } else if (itemSave != null && (!visible || brand == null || marker == null)) {
            final Animation animation = AnimationUtils.makeOutAnimation(fragment.getContext(), true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    itemSave.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            itemSave.startAnimation(animation);
        }
    }

    /**
     * Swaps the existing marker for one with the current brand's icon at the same position; unlike
     * addMarker it calls neither setDraggable nor showSaveButton.
     */
    private void updateMarker() {
        if (marker != null) {
            LatLng position = marker.getPosition();
            marker.remove();
            marker = googleMap.addMarker(generateMarker(position));
        } else {
            // With no marker yet, a selected brand on a ready map gets one at the camera center.
            if (brand != null && googleMap != null) {
                addMarker(MapController.getCenterPosition(googleMap));
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Any tap on the map moves the marker there by recreating it.
        addMarker(latLng);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Copies the dragged position into the field's marker, which saveGeoObject reads for the
        // address.
        this.marker.setPosition(marker.getPosition());
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int layoutId) {
        // Builds the custom bar from layoutId and routes cancel and save taps to onClick.
        ViewGroup customActionBarView = (ViewGroup) inflater.inflate(layoutId, null);
        customActionBarView.findViewById(R.id.item_cancel).setOnClickListener(this);
        itemSave = (TextView) customActionBarView.findViewById(R.id.item_save);
        itemSave.setVisibility(View.GONE);
        itemSave.setOnClickListener(this);
        // The save item starts GONE, and this call reveals it at once if a brand and marker were
        // set up before the bar was built.
        showSaveButton(true);
        return customActionBarView;
    }

    public AddBrandDialog getBrandDialog() {
        // The most recently created brand dialog, or null if none was opened.
        return dialog;
    }
}
