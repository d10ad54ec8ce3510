/*
 * Drives the price-sorted station list. It builds a SortingManager for either the current route's
 * stations or the min/max bounds in the fragment arguments, then runs PriceSortingTask to query
 * GeoObjectService off the UI thread and feed each page into a StationsAdapter. More pages load
 * when AutoLoadingScrollListener calls onLoadMore, which advances the manager's offset and starts
 * another task. filter() drops the adapter and bumps a generation counter, so results of tasks
 * started earlier are discarded. Each task works through three query phases, tracked in shared
 * flags, and moves to the next phase while its page holds fewer than 50 items.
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

public class Tab2Controller {

    private TextView sorting;
    private TextView alertMessage;
    private ProgressBar progressBar;
    private AutoLoadingScrollListener scrollListener;
    private RecyclerView recyclerView;
    private StationsAdapter adapter;
    private TabsFragment tabsFragment;
    private SortingManager sortingManager;
    private BtnAnimController animController;


    /**
     * Phase flags shared by all tasks. Once selectWithNullPrices is set, later pages skip the
     * priced query. Once selectWithoutPrices is set, they also skip the null-price query. Both
     * reset when a new filter generation starts.
     */
    private boolean selectWithNullPrices = false;
    private boolean selectWithoutPrices = false;
    /**
     * Bumped by filter(). Each task captures it at creation and compares it later, so a task from
     * before the last filter returns nothing and touches no view. It is volatile because
     * doInBackground reads it off the UI thread.
     */
    private volatile int generation = 0;
    /**
     * Generation whose phase flags are current. The first task of a newer generation to reach
     * doInBackground resets the flags and records its generation here.
     */
    private int phaseGeneration = 0;

    /**
     * The manager must exist before init wires onLoadMore to it, and the first page starts loading
     * at once.
     */
    public Tab2Controller(TabsFragment tabsFragment, View view) {
        this.tabsFragment = tabsFragment;
        setSortingManager();
        init(view);
        new PriceSortingTask().execute();
    }

    private void setSortingManager() {
        // In route mode the query covers the route's stations. Otherwise it covers the rectangle
        // given by the "min" and "max" LatLng arguments of the fragment.
        if (MapFragment.getMapFragment().getController().isRouteMode()) {
            sortingManager = new SortingManager(2,
                    MapFragment.getMapFragment().getController().getRouteModeHelper().getRouteStations());
        } else {
            LatLng min = tabsFragment.getArguments().getParcelable("min");
            LatLng max = tabsFragment.getArguments().getParcelable("max");
            sortingManager = new SortingManager(2, min, max);
        }
    }

    public void filter() {
        // A null adapter makes the next result build a new adapter instead of appending, and makes
        // onPreExecute show the loading views again. The generation bump comes before the task is
        // created, so the new task captures the new value while older ones become stale.
        adapter = null;
        generation++;
        selectWithNullPrices = false;
        selectWithoutPrices = false;
        setSortingManager();
        scrollListener.update();
        new PriceSortingTask().execute();
    }

    /**
     * Set Confirm state of geo object
     */
    public void setItem(int position, boolean confirmed) {
        // Ignored before the first page has built an adapter, and between filter() and the next
        // result.
        if (adapter != null) {
            adapter.setItem(position, confirmed);
        }
    }

    private void init(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.prices_loading);
        sorting = (TextView) view.findViewById(R.id.sorting);
        alertMessage = (TextView) view.findViewById(R.id.prices_massage);
        recyclerView = (RecyclerView) view.findViewById(R.id.prices_list);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        animController = new BtnAnimController(view.findViewById(R.id.button_menu));
        setScrollListener();
    }

    /**
     * Set scroll listener for auto loading
     */
    private void setScrollListener() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(tabsFragment.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new AutoLoadingScrollListener(layoutManager) {
            @Override
            public void onScrolled(int dy, int scrollState) {
                // Scrolling down while the list settles after a fling (state 2) hides the menu
                // button. Dragging (state 1) with dy below 1, so upward or still, shows it.
                if (dy > 1 && Tab2Controller.this.recyclerView.getScrollState() == 2) {
                    animController.startAnim(AnimationUtils.loadAnimation(tabsFragment.getContext(), R.anim.anim_out), View.GONE);
                } else if (dy < 1 && Tab2Controller.this.recyclerView.getScrollState() == 1) {
                    animController.startAnim(AnimationUtils.loadAnimation(tabsFragment.getContext(), R.anim.anim_in), View.VISIBLE);
                }
            }

            @Override
            public void onLoadMore(int current_page) {
                // The offset advances before the task is created. The task snapshots this same
                // manager, so its query sees the new offset.
                sortingManager.updateOffset();
                new PriceSortingTask().execute();
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Update or create adapter
     */
    public void updateAdapter(ArrayList<ListItem> geoObjectList) {
        // The first page after construction or filter() creates the adapter, and later pages
        // append to it. The alert message shows only when the adapter ends up with no items, for
        // example when the first page is empty.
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

    /**
     * Create adapter for recycler view
     */
    public void createAdapter(ArrayList<ListItem> geoObjectList) {
        adapter = new StationsAdapter(tabsFragment.getActivity(), geoObjectList, 2);
        recyclerView.setAdapter(adapter);
    }

    public void updateItem(int position, ListItem item) {
        if (adapter != null) {
            adapter.updateItemWithPrice(position, item);
        }
    }

    public StationsAdapter getAdapter() {
        return adapter;
    }

    private class PriceSortingTask extends AsyncTask<Integer, Void, ArrayList<ListItem>> {
        /**
         * Field initializers run when the task is constructed on the UI thread, so these snapshot
         * the generation and manager current at that moment, not at execution time.
         */
        private final int taskGeneration = generation;
        private final SortingManager manager = sortingManager;

        @Override
        protected void onPreExecute() {
            // Loading views show only for a first page; appended pages load silently.
            if (adapter == null) {
                sorting.setVisibility(View.VISIBLE);

                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Integer... arg) {
            ArrayList<ListItem> items = new ArrayList<>();
            // A filter() call since this task was made leaves it stale. It returns an empty list,
            // which onPostExecute discards.
            if (taskGeneration != generation) {
                return items;
            }
            if (phaseGeneration != taskGeneration) {
                phaseGeneration = taskGeneration;
                selectWithNullPrices = false;
                selectWithoutPrices = false;
            }
            // Phase 1 is the priced query, run only while neither fallback phase has begun.
            if (!selectWithNullPrices && !selectWithoutPrices) {
                items = new GeoObjectService(tabsFragment.getContext()).select(2,
                        manager.generateSelectQuery());
            }
            // Phase 2 queries stations with null prices when the page is short. The offset is
            // reset on entering the phase, so that query pages from its start. Example: the priced
            // query returns 30 items, which is under 50. The offset resets, null-price rows are
            // appended, and if the total is still under 50, phase 3 follows in the same task.
            if (items.size() < 50 && !selectWithoutPrices) {
                if (!selectWithNullPrices) {
                    manager.resetOffset();
                    selectWithNullPrices = true;
                }
                items.addAll(new GeoObjectService(tabsFragment.getContext()).select(2,
                        manager.selectWithNullPrices()));
            }
            // Phase 3 queries stations without prices, again resetting the offset on entry. Once
            // its flag is set, every later page skips both earlier queries. Its items start empty
            // (size 0 is under 50), and phase 2's guard fails.
            if (items.size() < 50 && selectWithNullPrices) {
                if (!selectWithoutPrices) {
                    manager.resetOffset();
                    selectWithoutPrices = true;
                }
                items.addAll(new GeoObjectService(tabsFragment.getContext()).selectWithoutPrice(manager.selectWithoutPrices()));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> stations) {
            // Stale results are dropped so they don't append to the adapter that filter() is
            // rebuilding.
            if (taskGeneration != generation) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            sorting.setVisibility(View.GONE);
            updateAdapter(stations);
        }
    }
}
