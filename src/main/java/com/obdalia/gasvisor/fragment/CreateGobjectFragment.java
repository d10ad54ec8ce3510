/*
 * Hosts the station-creation screen: it builds its CreateGobjectController on the inflated layout
 * and builds the action bar from that controller, both at creation and on returning to this
 * screen. Back hides the keyboard, removes this fragment and tells the fragment now on top that it
 * is back.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.ActionBarController;
import com.obdalia.gasvisor.controller.fragment.CreateGobjectController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

/**
 * Screen for placing a new station on a map and picking its brand; the controller builds the edit
 * action bar itself.
 */
public class CreateGobjectFragment extends FragmentExtended {
    private CreateGobjectController controller;
    /**
     * Kept so onBackTo can rebuild the action bar without a fresh inflater.
     */
    private LayoutInflater inflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_gobject, container, false);
        controller = new CreateGobjectController(this, view);
        this.inflater = inflater;
        ActionBarController.actionBarBuilder(controller, inflater);
        return view;
    }

    @Override
    public void onBackTo() {
        // Rebuilds the bar with the inflater kept from onCreateView, because onCreateView does not
        // run again when the fragment returns to the top.
        ActionBarController.actionBarBuilder(controller, inflater);
    }

    @Override
    public void onBackPressed() {
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        // The fragment is removed first, so getLastFragment returns the one now on top.
        ContextWrapper.getLastFragment().onBackTo();
    }

    public CreateGobjectController getController() {
        return controller;
    }
}
