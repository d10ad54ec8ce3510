/*
 * Shows the support screen with a back-style action bar and hands the inflated view to
 * SupportController. Both back paths remove this fragment and then call onBackTo on whatever
 * ContextWrapper reports as the last fragment, so the screen beneath can restore its own state;
 * onBackPressed also hides the keyboard first.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.SupportController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class SupportFragment extends FragmentExtended {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_support, container, false);
        setActionBar(this, view, inflater, R.layout.action_bar_back);
        // The controller is not kept in a field; it works only on the view passed to it.
        new SupportController(view);
        return view;
    }

    @Override
    public void onBackTo() {
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    @Override
    public void onBackPressed() {
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
}
