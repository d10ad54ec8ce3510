/*
 * Account screen with the account bar, a ProfileController, and a MenuPanelController bound to the
 * same view. Back hides the keyboard, removes the screen and lets the fragment below reapply its
 * bar. onBackTo reapplies the account bar when this screen is on top again.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MenuPanelController;
import com.obdalia.gasvisor.controller.fragment.ProfileController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class ProfileFragment extends FragmentExtended {
    private ProfileController controller;

    public ProfileFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_account, container, false);
        setActionBar(this, view, inflater, R.layout.action_bar_account);
        // The profile controller gets this fragment's getActivity, while the menu panel below gets
        // ContextWrapper's activity.
        controller = new ProfileController(view, getActivity());
        new MenuPanelController(ContextWrapper.getActivity(), view);
        return view;
    }

    @Override
    public void onBackTo() {
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_account);
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before removal, while this screen's input can still own it.
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
}
