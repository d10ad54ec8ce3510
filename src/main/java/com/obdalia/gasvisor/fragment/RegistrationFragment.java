/*
 * Registration screen with the main bar and a RegistrationFragmentController. When returned to, it
 * checks for an authorized user. If one exists, it removes itself and forwards onBackTo to the
 * next fragment down, chaining past each screen that does the same; otherwise it restores the main
 * bar.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.RegistrationFragmentController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class RegistrationFragment extends FragmentExtended {
    private RegistrationFragmentController controller;
    public RegistrationFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_registration, container, false);
        controller = new RegistrationFragmentController(view);
        setActionBar(this, view, inflater, R.layout.action_bar_main);
        return view;
    }

    @Override
    public void onBackPressed() {
        // Unlike the login and sign-in screens, no keyboard hiding happens before removal.
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
    @Override
    public void onBackTo() {
        // Example: a user signs in on a screen opened above this one. When that screen is popped
        // this check passes, so this fragment is removed too and the call moves one level further
        // down.
        if (new UserService(ContextWrapper.getActivity()).isUserAuthorized()) {
            NavigationManager.removeFragment(this);
            ContextWrapper.getLastFragment().onBackTo();
        } else {
            setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_main);
        }
    }

}
