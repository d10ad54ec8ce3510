/*
 * Hosts a station's view pager under a station action bar. The view and the action bar are rebuilt
 * on every onCreateView, but the ViewPagerController is created only on the first call, using that
 * call's saved state.
 */
package com.obdalia.gasvisor.fragment.station;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.ViewPagerController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class StationFragment extends FragmentExtended {
    private ViewPagerController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station_view_pager, container, false);
        setActionBar(this, view, inflater, R.layout.action_bar_station);
        if(controller == null)
            controller = new ViewPagerController(view, this, savedInstanceState);
        return view;
    }

    @Override
    public void onBackTo() {
        // Rebuilds the station action bar on the current view when a fragment above is removed.
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_station);
    }


    @Override
    public void onBackPressed() {
        // Removes this fragment, then lets the fragment beneath restore itself through onBackTo.
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }


    public ViewPagerController getController() {
        return controller;
    }
}
