/*
 * Shows the about screen with a back-arrow action bar and hands the inflated view to
 * AboutVersionController. On back it removes itself and lets the fragment beneath restore its own
 * action bar.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.AboutVersionController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class AboutFragment extends FragmentExtended {


    public AboutFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        setActionBar(this, view, inflater, R.layout.action_bar_back);

        new AboutVersionController(view);

        return view;
    }

    @Override
    public void onBackTo() {
        // Runs when a fragment above this one is popped, and reapplies the back bar that the other
        // fragment replaced.
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_back);
    }

    @Override
    public void onBackPressed() {
        NavigationManager.removeFragment(this);
        // This fragment is removed first so that getLastFragment yields the one beneath it rather
        // than this one.
        ContextWrapper.getLastFragment().onBackTo();
    }
}
