/*
 * Login screen with the registration action bar and a LoginController exposed to callers. When a
 * fragment above it is popped, onBackTo checks whether a user is now authorized. If one is, it
 * removes itself too and passes the call down, so a completed login lands below this screen;
 * otherwise it shows the account bar.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.LoginController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class LoginFragment extends FragmentExtended {
    private LoginController controller;

    public LoginFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_login, container, false);
        setActionBar(this, view, inflater, R.layout.action_bar_registration);
        controller = new LoginController(view, getActivity());
        return view;
    }

    @Override
    public void onBackTo() {
        // Example: the user signs in on a screen opened from here. When that screen is popped,
        // this check passes and the login screen pops as well.
        if (new UserService(ContextWrapper.getActivity()).isUserAuthorized()) {
            NavigationManager.removeFragment(this);
            ContextWrapper.getLastFragment().onBackTo();
        } else {
            try {
                // The bar restored here is the account layout, not the registration layout set in
                // onCreateView.
                setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_account);
            } catch (Exception e) {
                // Any exception from setActionBar is printed and swallowed, and the current bar
                // stays in place.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before removal, while this screen's input can still own it.
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    public LoginController getController() {
        return controller;
    }
}
