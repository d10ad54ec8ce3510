/*
 * Local sign-in screen with the registration bar and a SignInController, built from the view and
 * this fragment and exposed through getController. Back hides the keyboard and removes the screen.
 * When returned to with a user authorized, it removes itself and passes onBackTo down; otherwise
 * it shows the account bar.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.SignInController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class SignInFragment extends FragmentExtended {
    private SignInController controller;
    public SignInFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_user_local_registration, container, false);
        setActionBar(this, view, inflater, R.layout.action_bar_registration);
        // getController returns null until this assignment has run.
        controller = new SignInController(view, this);
        return view;
    }

    @Override
    public void onBackPressed() {
        NavigationManager.hideKeyboard();
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }
    @Override
    public void onBackTo() {
        // Example: after a successful login on a screen above, popping that screen reaches here,
        // and this screen pops too instead of staying visible.
        if (new UserService(ContextWrapper.getActivity()).isUserAuthorized()) {
            NavigationManager.removeFragment(this);
            ContextWrapper.getLastFragment().onBackTo();
        } else {
            // Restores the account layout, not the registration layout set in onCreateView.
            setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_account);
        }
    }

    public SignInController getController() {
        return controller;
    }
}
