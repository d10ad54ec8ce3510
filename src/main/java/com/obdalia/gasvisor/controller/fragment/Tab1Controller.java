/*
 * Shows a paged list of stations sorted by distance, taken either from the current route or from
 * the map bounds passed in the fragment's arguments. A SortingManager built for the current mode
 * produces the query, DistanceSortingTask runs it in the background, and updateAdapter creates the
 * adapter for the first page and appends later pages to it. Scrolling near the end advances the
 * manager's offset and starts another task. filter resets the adapter and manager and raises a
 * generation counter so that results of earlier tasks are dropped, while scroll direction hides or
 * shows the menu button and the GPS alert.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.os.AsyncTask;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.StationsAdapter;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.LocationController;
import com.obdalia.gasvisor.controller.view.BtnAnimController;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.util.AutoLoadingScrollListener;

import java.util.ArrayList;

public class Tab1Controller {
    private TabsFragment fragment;
    private TextView alertMessage, sorting, gpsAlert;
    private ProgressBar progressBar;
    private StationsAdapter adapter;
    private SortingManager sortingManager;
    private AutoLoadingScrollListener scrollListener;
    private RecyclerView recyclerView;
    /**
     * Raised by each filter call; every task captures it when created and discards its result if
     * the value has changed since. For example, a task started at 0 whose result arrives after
     * filter has raised the counter to 1 is ignored.
     */
    private int generation;

    public Tab1Controller(TabsFragment fragment, View view) {
        this.fragment = fragment;
        setSortingManager();
        init(view);
        new DistanceSortingTask().execute();
    }

    public void filter() {
        // A null adapter makes the next result build a fresh adapter instead of appending, and
        // makes onPreExecute show the loading indicators again.
        adapter = null;
        generation++;
        setSortingManager();
        scrollListener.update();
        new DistanceSortingTask().execute();
    }

    private void setSortingManager() {
        LatLng myLocation = GasVisorApp.getLocation();

        // create manager, depending by route mode
        // in route mode stations received from route
        if (MapFragment.getMapFragment().getController().isRouteMode()) {
            sortingManager = new SortingManager(1,
                    MapFragment.getMapFragment().getController().getRouteModeHelper().getRouteStations(), myLocation);
        // without route, stations are taken from the visible map bounds
        } else {
            // Without a route, the bounds must be present in the arguments under these keys.
            LatLng min = fragment.getArguments().getParcelable("min");
            LatLng max = fragment.getArguments().getParcelable("max");
            sortingManager = new SortingManager(1, min, max ,myLocation);
        }
    }

    private void init(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.distances_loading);
        sorting = (TextView) view.findViewById(R.id.sorting_message);
        alertMessage = (TextView) view.findViewById(R.id.distances_massage);
        gpsAlert = (TextView) view.findViewById(R.id.gps_alert);

        recyclerView = (RecyclerView) view.findViewById(R.id.distances_list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The GPS alert starts visible when location by GPS is off.
        if (!LocationController.isGpsEnabled(fragment.getContext())) {
            gpsAlert.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final BtnAnimController animController = new BtnAnimController(view.findViewById(R.id.button_menu));

        scrollListener = new AutoLoadingScrollListener(layoutManager) {
            @Override
            public void onScrolled(int dy, int scrollState) {

                // A fast downward fling hides the menu button and the GPS alert; dragging back up
                // shows the button again, and the alert only if GPS is still off.
                if (dy > 1 && (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING)) {
                    gpsAlert.setVisibility(View.GONE);
                    animController.startAnim(AnimationUtils.loadAnimation(fragment.getContext(), R.anim.anim_out), View.GONE);
                }

                else if (dy < 1 && (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING)) {
                    if (!LocationController.isGpsEnabled(fragment.getContext())) {
                        gpsAlert.setVisibility(View.VISIBLE);
                    }
                    animController.startAnim(AnimationUtils.loadAnimation(fragment.getContext(), R.anim.anim_in), View.VISIBLE);
                }
            }

            @Override
            public void onLoadMore(int current_page) {
                // The offset moves first, so the new task's query returns the next page rather
                // than repeating the last one.
                sortingManager.updateOffset();
                new DistanceSortingTask().execute();
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
    }

    public void updateAdapter(ArrayList<ListItem> geoObjectList) {
        if (adapter == null) {
            createAdapter(geoObjectList);
        } else {
            adapter.addItems(geoObjectList);
        }

        // The empty message reflects the whole list, not the latest page: an empty first page
        // shows it, while an empty later page after loaded items keeps it hidden.
        if (adapter.getItemCount() == 0) {
            alertMessage.setVisibility(View.VISIBLE);
        } else {
            alertMessage.setVisibility(View.GONE);
        }
    }

    public void updateItem(int position, ListItem item) {
        if (adapter != null) {
            // Both item setters do nothing before the first page has created the adapter.
            adapter.setItemWithoutRebinding(position, item);
        }
    }

    public void setItem(int position, boolean confirmed) {
        if (adapter != null) {
            adapter.setItem(position, confirmed);
        }
    }

    public void createAdapter(ArrayList<ListItem> geoObjectList) {
        adapter = new StationsAdapter(fragment.getActivity(), geoObjectList, 1);
        recyclerView.setAdapter(adapter);
    }

    public StationsAdapter getAdapter(){
        return this.adapter;
    }

    private class DistanceSortingTask extends AsyncTask<Integer, Void, ArrayList<ListItem>> {
        /**
         * Captured when the task is constructed, which is when execute is about to be called, so
         * it records the generation the request belongs to.
         */
        private final int taskGeneration = generation;

        @Override
        protected void onPreExecute() {
            // Loading indicators appear only for a first page; further pages load without them.
            if (adapter == null) {
                sorting.setVisibility(View.VISIBLE);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Integer... arg) {

            GeoObjectService geoObjectService = new GeoObjectService(fragment.getContext());

            // The query is built on the background thread from the manager's current offset and
            // mode.
            return geoObjectService.select(1, sortingManager.generateSelectQuery());
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> stations) {
            // A stale result is dropped without touching the indicators; the task started by
            // filter hides them when its own result arrives.
            if (taskGeneration != generation) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            sorting.setVisibility(View.GONE);
            updateAdapter(stations);
        }
    }
}
