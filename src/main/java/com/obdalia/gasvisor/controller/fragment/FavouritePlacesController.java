/*
 * Shows the current user's saved places in a vertical list, or a message when there are none.
 * Places are read from local storage by user id, and updateAdapter re-reads them and installs a
 * new list adapter each time, so calling it again refreshes the screen.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.PlacesListAdapter;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.model.Place;

import java.util.ArrayList;

/**
 * Manage Favourites work
 */
public class FavouritePlacesController {

    /**
     * Holds the loaded Place list, which is replaced on every refresh.
     */
    private ArrayList<Place> adapter;
    private FragmentActivity activity;
    private RecyclerView recyclerView;
    private TextView textViewMassage;

    public FavouritePlacesController(FragmentActivity activity, View view) {
        this.activity = activity;
        initializeWidgets(view);
        // The constructor loads the places, then updateAdapter loads them again before binding.
        adapter = new GeoObjectService(ContextWrapper.getActivity()).getMyPlaces(new UserService(ContextWrapper.getActivity()).getUserId());
        updateAdapter();
    }

    private void initializeWidgets(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.places_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        textViewMassage = (TextView) view.findViewById(R.id.favourites_massage);
    }

    public void updateAdapter() {
        adapter = new GeoObjectService(ContextWrapper.getActivity()).getMyPlaces(new UserService(ContextWrapper.getActivity()).getUserId());
        // A null or empty result shows the message and hides nothing else; a new list adapter is
        // still installed with that result.
        if (adapter == null || adapter.size() == 0) {
            textViewMassage.setVisibility(View.VISIBLE);
        } else {
            textViewMassage.setVisibility(View.GONE);
        }
        // The adapter receives this controller, so it can call updateAdapter to refresh the
        // screen.
        PlacesListAdapter placesAdapter = new PlacesListAdapter(this, adapter);
        recyclerView.setAdapter(placesAdapter);
    }


}
