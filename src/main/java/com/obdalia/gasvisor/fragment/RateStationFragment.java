/*
 * Station rating screen that hands its view and itself to a RateStationController and sets no
 * action bar of its own. Back hides the keyboard, removes this fragment, and the fragment below
 * restores its own bar through onBackTo.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.RateStationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class RateStationFragment extends FragmentExtended {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_rate_station, container, false);
        // The controller receives the fragment as well as the view, and no reference to it is kept
        // here.
        new RateStationController(view, this);
        return view;
    }

    @Override
    public void onBackPressed() {
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
}
