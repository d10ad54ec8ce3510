/*
 * Drives the rating-sorted station list, passing sorting type 3 to the SortingManager, the
 * GeoObjectService query and the StationsAdapter. It builds the manager for either the route's
 * stations or the min/max bounds in the fragment arguments. RatingSortingTask then fetches one
 * page off the UI thread, and each page is appended to the adapter. AutoLoadingScrollListener
 * calls onLoadMore as the list nears its end, which advances the manager's offset and fetches the
 * next page. filter() drops the adapter and rebuilds the manager, so the next page starts a fresh
 * list.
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
import com.obdalia.gasvisor.controller.view.BtnAnimController;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.util.AutoLoadingScrollListener;

import java.util.ArrayList;

public class Tab3Controller {
    private TextView sorting;
    private TextView alertMessage;
    private ProgressBar progressBar;
    private AutoLoadingScrollListener scrollListener;
    private RecyclerView recyclerView;
    private StationsAdapter adapter;
    private TabsFragment tabsFragment;
    private SortingManager sortingManager;

    /**
     * The manager is built first, since init's scroll listener and the first task both read it.
     */
    public Tab3Controller(TabsFragment tabsFragment, View view) {
        this.tabsFragment = tabsFragment;
        setSortingManager();
        init(view);
        new RatingSortingTask().execute();
    }

    private void setSortingManager() {
        // Route mode uses the route's stations. Otherwise the query uses the "min" and "max"
        // LatLng bounds from the fragment arguments.
        if (MapFragment.getMapFragment().getController().isRouteMode()) {
            sortingManager = new SortingManager(3,
                    MapFragment.getMapFragment().getController().getRouteModeHelper().getRouteStations());
        } else {
            LatLng min = tabsFragment.getArguments().getParcelable("min");
            LatLng max = tabsFragment.getArguments().getParcelable("max");
            sortingManager = new SortingManager(3, min, max);
        }
    }


    /**
     * Only the item's rating display is refreshed. Before the first page arrives there is no
     * adapter, and the call does nothing.
     */
    public void updateItem(int position, ListItem item) {
        if (adapter != null) {
            adapter.updateItemWithRating(position, item);
        }
    }

    public void setItem(int position, boolean confirmed) {
        if (adapter != null) {
            adapter.setItem(position, confirmed);
        }
    }

    public void filter() {
        // A null adapter makes the next result build a new adapter instead of appending, and lets
        // onPreExecute show the loading views again. A new manager replaces the old one, whose
        // offset had advanced with each loaded page.
        adapter = null;
        setSortingManager();
        scrollListener.update();
        new RatingSortingTask().execute();
    }

    private void init(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.rating_loading);
        sorting = (TextView) view.findViewById(R.id.rating_sorting);
        alertMessage = (TextView) view.findViewById(R.id.rating_massage);
        recyclerView = (RecyclerView) view.findViewById(R.id.rating_list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(tabsFragment.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Declared final so the anonymous scroll listener can capture it.
        final BtnAnimController animController = new BtnAnimController(view.findViewById(R.id.button_menu));
        scrollListener = new AutoLoadingScrollListener(layoutManager) {
            @Override
            public void onScrolled(int dy, int scrollState) {
                // A downward fling while settling (state 2) hides the menu button. Dragging (state
                // 1) with dy below 1 shows it again.
                if (dy > 1 && Tab3Controller.this.recyclerView.getScrollState() == 2) {
                    animController.startAnim(AnimationUtils.loadAnimation(tabsFragment.getContext(), R.anim.anim_out), View.GONE);
                } else if (dy < 1 && Tab3Controller.this.recyclerView.getScrollState() == 1) {
                    animController.startAnim(AnimationUtils.loadAnimation(tabsFragment.getContext(), R.anim.anim_in), View.VISIBLE);
                }
            }

            @Override
            public void onLoadMore(int current_page) {
                // The task reads sortingManager when it runs in the background, not when it is
                // created, so it uses whichever manager is current then.
                sortingManager.updateOffset();
                new RatingSortingTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    public StationsAdapter getAdapter() {
        return adapter;
    }

    public void updateAdapter(ArrayList<ListItem> geoObjectList) {
        // Creates the adapter for a first page and appends afterwards. The alert message is
        // visible only while the adapter holds no items.
        if (adapter == null) {
            createAdapter(geoObjectList);
        } else {
            adapter.addItems(geoObjectList);
        }

        if (adapter.getItemCount() == 0) {
            alertMessage.setVisibility(View.VISIBLE);
        } else {
            alertMessage.setVisibility(View.GONE);
        }
    }

    public void createAdapter(ArrayList<ListItem> geoObjectList) {
        adapter = new StationsAdapter(tabsFragment.getActivity(), geoObjectList, 3);
        recyclerView.setAdapter(adapter);
    }

    private class RatingSortingTask extends AsyncTask<Integer, Void, ArrayList<ListItem>> {
        @Override
        protected void onPreExecute() {
            // Loading views appear only when no adapter exists yet, so appended pages load without
            // them.
            if (adapter == null) {
                sorting.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Integer... arg) {
            // Each page is a single query built from the manager's current offset and filters.
            return new GeoObjectService(tabsFragment.getContext()).select(3,
                    sortingManager.generateSelectQuery());
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> stations) {
            // Hides the loading views and hands the page to updateAdapter, which creates or
            // appends.
            progressBar.setVisibility(View.GONE);
            sorting.setVisibility(View.GONE);
            updateAdapter(stations);
        }
    }
}
