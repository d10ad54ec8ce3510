/*
 * Edit screen that builds an EditModeController from its view, itself and the arguments it was
 * opened with, and exposes it through getController. Back hides the keyboard, removes this
 * fragment and asks the new top fragment to restore itself.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.EditModeController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class EditModeFragment extends FragmentExtended {
    private EditModeController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_edit_mode, container, false);
        setActionBar(this, view, inflater, R.layout.action_bar_edit);
        // getArguments is handed over as is, so the controller receives null when the fragment was
        // opened without arguments.
        controller = new EditModeController(view, this, getArguments());
        return view;
    }

    @Override
    public void onBackPressed() {
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    /**
     * Returns null if onCreateView has not yet run.
     */
    public EditModeController getController() {
        return controller;
    }
}
