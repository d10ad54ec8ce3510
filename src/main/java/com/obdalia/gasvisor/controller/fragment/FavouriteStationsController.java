/*
 * Loads the signed-in user's favourite stations into a vertical list, one page at a time. The
 * constructor starts the first background load, and the scroll listener starts the next one each
 * time the list nears its end, after moving the offset in sortingManager forward. Each load checks
 * authorization, asks GeoObjectService for the favourites page that sortingManager selects for the
 * user id, and then, on the UI thread, hides the loading indicators and hands the page to
 * updateAdapter. The adapter field stays null until the first result arrives, and both the task
 * and updateAdapter use that null to tell the first load from later pages.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.FavouritesStationsAdapter;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.SortingManager;
import com.obdalia.gasvisor.model.ListItem;
import com.obdalia.gasvisor.util.AutoLoadingScrollListener;

import java.util.ArrayList;

public class FavouriteStationsController {

    private Context context;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private FavouritesStationsAdapter adapter;
    private SortingManager sortingManager;
    private TextView sorting, alertMessage;

    public FavouriteStationsController(Context c, View v) {
        context = c;
        sortingManager = new SortingManager();
        initializeWidgets(v);
        // The first load starts only after initializeWidgets, because onPreExecute and
        // onPostExecute use the sorting label and the progress bar it looks up.
        new FavouritesSortingTask().execute();
    }

    private void initializeWidgets(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        sorting = (TextView) view.findViewById(R.id.sorting_message);
        alertMessage = (TextView) view.findViewById(R.id.favourites_massage);
        recyclerView = (RecyclerView) view.findViewById(R.id.favourites_recyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new AutoLoadingScrollListener(layoutManager) {
            @Override
            public void onScrolled(int dx, int dy) {
            }

            @Override
            public void onLoadMore(int current_page) {
                // The offset has to move before the task starts, because doInBackground reads the
                // page to load from sortingManager.
                sortingManager.updateOffset();
                new FavouritesSortingTask().execute();
            }
        });
    }

    public void updateAdapter(ArrayList<ListItem> itemAdapter) {
        // The first result creates the adapter and attaches it to the list, and later pages are
        // appended to it.
        if (adapter == null) {
            createAdapter(itemAdapter);
        } else {
            adapter.addItems(itemAdapter);
        }
        // The count is checked after merging, so the empty message appears only when there are no
        // favourites at all, not when a later page comes back empty.
        if (adapter.getItemCount() == 0) {
            alertMessage.setVisibility(View.VISIBLE);
        } else {
            alertMessage.setVisibility(View.GONE);
        }
    }

    public void createAdapter(ArrayList<ListItem> itemAdapter) {
        adapter = new FavouritesStationsAdapter(context, itemAdapter);
        recyclerView.setAdapter(adapter);
    }

    private class FavouritesSortingTask extends AsyncTask<Integer, Void, ArrayList<ListItem>> {

        @Override
        protected void onPreExecute() {
            // The indicators show only for the first load, so later pages are added without the
            // full-screen progress display.
            if (adapter == null) {
                sorting.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected ArrayList<ListItem> doInBackground(Integer... params) {
            UserService userService = new UserService(context);
            // An unauthorized user gets an empty list, so updateAdapter ends up showing the
            // empty-favourites message.
            if (userService.isUserAuthorized()) {
                GeoObjectService geoObjectService = new GeoObjectService(context);
                return geoObjectService.getFavouritesStations(sortingManager.selectFavourites(userService.getUserId()));
            } else {
                return new ArrayList<>();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> listItems) {
            // This runs on the UI thread, so the widgets can be changed here safely.
            progressBar.setVisibility(View.GONE);
            sorting.setVisibility(View.GONE);
            updateAdapter(listItems);
        }
    }
}
