/*
 * Shows the favourite-stations page: onCreateView inflates the layout and hands the view and the
 * hosting activity to a FavouriteStationsController, which is not kept in a field.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.FavouriteStationsController;

/**
 * Favourites pager page listing the user's favourite stations.
 */
public class FavouritesStationFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourites_stations, container, false);
        // The fragment keeps no reference to the controller, so nothing here can call it after
        // this line.
        new FavouriteStationsController(getActivity(), view);
        return view;
    }
}
