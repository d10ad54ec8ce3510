/*
 * Map settings screen that passes its context and inflated view to a MapSettingsController and
 * shows a back-arrow bar. Back removes it and lets the fragment below restore itself; onBackTo
 * reapplies the back bar when this screen becomes the top again.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.MapSettingsController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class FragmentMapSettings extends FragmentExtended {
    public FragmentMapSettings(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_settings_map, container, false);
        // Not kept in a field, so no code can reach the controller through this fragment.
        new MapSettingsController(getContext(), rootView);
        setActionBar(this, rootView, inflater, R.layout.action_bar_back);
        return rootView;
    }

    @Override
    public void onBackTo() {
        // getView is non-null only while the view created above still exists.
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_back);
    }

    @Override
    public void onBackPressed() {
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
}
