/*
 * Loads the authorized user's saved routes from RoutesService on a background thread and shows
 * them in a vertical RecyclerView, with a progress bar while loading and a message when there are
 * none. The routeList field carries the result from doInBackground to onPostExecute. setRoutesList
 * is public so the list can be reloaded, and each reload builds a new adapter.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.SavedRoutesAdapter;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.RoutesService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.SavedRoutesFragment;
import com.obdalia.gasvisor.model.Route;

import java.util.ArrayList;

public class SavedRoutesFragmentController {

    private SavedRoutesFragment fragment;
    private View view;
    private RecyclerView recyclerView;
    private SavedRoutesAdapter adapter;
    private ProgressBar progressBar;
    private ArrayList<Route> routeList;

    public SavedRoutesFragmentController(SavedRoutesFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;

        init();
        setRoutesList();
    }

    private void init() {
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.saved_routes_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * so views are touched only in the first and last.
     */
    public void setRoutesList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    RoutesService routesService = new RoutesService(ContextWrapper.getActivity());
                    // A NullPointerException anywhere in this chain is caught and logged, and
                    // routeList keeps its previous value, which is null on the first load, so the
                    // empty message appears.
                    routeList = routesService.getRoutes(new UserService(ContextWrapper.getActivity())
                            .getAuthorizedUser().getId());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressBar.setVisibility(View.GONE);
                // Reads the field written in doInBackground; AsyncTask makes that write visible
                // here.
                updateAdapter(routeList);
            }
        }.execute();
    }

    public void updateAdapter(ArrayList<Route> routeList) {
        // The adapter is built even for a null or empty list, so the old rows are always replaced.
        adapter = new SavedRoutesAdapter(routeList, fragment);
        recyclerView.setAdapter(adapter);

        // Empty list without arguments shows the routes message, with arguments the favourites message
        if (routeList != null && routeList.size() != 0 || fragment.getArguments() != null) {
            if (routeList == null || routeList.size() == 0)
                view.findViewById(R.id.favourites_massage).setVisibility(View.VISIBLE);
        } else
            view.findViewById(R.id.routes_massage).setVisibility(View.VISIBLE);
    }
}
