/*
 * Settings screen that passes its view and activity to an AppSettingsController, which it does not
 * keep, and shows the main bar. Back removes it and lets the fragment below restore itself;
 * onBackTo reapplies the main bar.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.AppSettingsController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class SettingsFragment extends FragmentExtended {
    public SettingsFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_settings, container, false);
        // Not kept in a field, so no code can reach the controller through this fragment.
        new AppSettingsController(rootView, getActivity());
        setActionBar(this, rootView, inflater, R.layout.action_bar_main);
        return rootView;
    }

    @Override
    public void onBackTo() {
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_main);
    }

    @Override
    public void onBackPressed() {
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
}
