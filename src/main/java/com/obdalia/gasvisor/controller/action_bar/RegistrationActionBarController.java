/*
 * Builds the registration screen's action bar, whose only active item hides the keyboard and then
 * triggers the activity's back handling.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;

public class RegistrationActionBarController implements ActionBarBuilder, View.OnClickListener {

    public RegistrationActionBarController() {

    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        viewGroup.findViewById(R.id.action_bar_back_item).setOnClickListener(this);

        return viewGroup;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.action_bar_back_item:
                // Uses the same order as the profile bar's back item, keyboard first and then
                // navigation, though here the navigation is the activity's back press rather than
                // a drawer toggle.
                NavigationManager.hideKeyboard();
                ContextWrapper.getActivity().onBackPressed();
                break;

        }
    }
}
