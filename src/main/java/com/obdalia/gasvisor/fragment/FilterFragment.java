/*
 * Filter screen that builds a FilterController over its view and exposes it to callers. The
 * controller is made before the filter action bar is set. Back removes the screen and lets the
 * fragment below reapply its bar; onBackTo reapplies the filter bar when this screen is on top
 * again.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.FilterController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class FilterFragment extends FragmentExtended {
    private FilterController controller;

    public FilterFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_filter, container, false);
        // getController returns null until this assignment has run.
        controller = new FilterController(view, getActivity());
        setActionBar(this, view, inflater, R.layout.action_bar_filter);
        return view;
    }

    @Override
    public void onBackTo() {
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_filter);
    }

    @Override
    public void onBackPressed() {
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    public FilterController getController() {
        return controller;
    }
}
