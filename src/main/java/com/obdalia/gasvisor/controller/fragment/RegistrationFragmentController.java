/*
 * Wires the sign-in choice screen: Facebook login, login with a GasVisor account, and sign-up. It
 * also builds a MenuPanelController on the same view. The GasVisor options push LoginFragment or
 * SignInFragment through NavigationManager, while Facebook goes through
 * FacebookAuthorizationController after a connectivity check.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.view.View;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.MenuPanelController;
import com.obdalia.gasvisor.controller.authorization.FacebookAuthorizationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.LoginFragment;
import com.obdalia.gasvisor.fragment.SignInFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.service.UpdateService;

public class RegistrationFragmentController implements View.OnClickListener{

    private View view;

    public RegistrationFragmentController(View view) {
        this.view = view;
        init();
    }

    private void init(){
        // The instance is not kept; its constructor is relied on to attach to the view.
        new MenuPanelController(ContextWrapper.getActivity(), view);

        view.findViewById(R.id.login_facebook).setOnClickListener(this);
        view.findViewById(R.id.login_gasVisor).setOnClickListener(this);
        view.findViewById(R.id.login_sign_up_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_facebook:
                // While UpdateService is running, a Facebook tap is ignored entirely, with no
                // tracking; the other two options have no such guard.
                if (!UpdateService.isRunning(ContextWrapper.getActivity())) {
                    FlurryTracker.loginEvent(true);
                    loginWithFacebook();
                }
                break;
            case R.id.login_gasVisor:
                // The tracking flag is true for Facebook and false for a GasVisor account; sign-up
                // is not tracked.
                FlurryTracker.loginEvent(false);
                NavigationManager
                        .addFragment(new LoginFragment(), ContextWrapper
                                .getString(R.string.login_with_gasvisor_fragment));
                break;
            case R.id.login_sign_up_view:
                NavigationManager
                        .addFragment(new SignInFragment(), ContextWrapper
                                .getString(R.string.sign_up_with_gasvisor));
                break;

        }
    }

    private void loginWithFacebook() {
        // Constructing the controller starts the Facebook login; without a connection an alert is
        // shown instead.
        if (InternetController.isInternetConnection())
            new FacebookAuthorizationController(ContextWrapper.getActivity());
        else
            DialogManager.internetConnectionAlert(true, ContextWrapper.getString(R.string.no_internet_connection));
    }


}
