/*
 * Shows the saved-routes page: onCreateView inflates the layout and builds a
 * SavedRoutesFragmentController from the fragment and the view, keeping it so other code can reach
 * it through getController.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.SavedRoutesFragmentController;

/**
 * Favourites pager page listing the user's saved routes.
 */
public class SavedRoutesFragment extends Fragment {
    private SavedRoutesFragmentController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved_routes, container, false);
        controller = new SavedRoutesFragmentController(this, view);
        return view;
    }

    /**
     * Null until onCreateView has run; each later call of onCreateView replaces it with a new
     * controller built on a new view.
     */
    public SavedRoutesFragmentController getController() {
        return controller;
    }
}
