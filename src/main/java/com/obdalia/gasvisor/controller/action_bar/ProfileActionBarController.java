/*
 * Builds the profile screen's action bar. Its back item hides the keyboard and toggles the left
 * side drawer, and its log-out item, shown only for an authorized user, signs the user out and
 * replaces the current fragment with the registration screen. Sign-in state is read and written
 * through UserService, with a separate LoginManager path for users whose rank equals the
 * rank_facebook_junior string.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MenuPanelController;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.fragment.RegistrationFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.service.UpdateService;

public class ProfileActionBarController implements ActionBarBuilder, View.OnClickListener {

    private View view;
    private DrawerLayout drawerLayout;
    private LinearLayout leftSideMenuPanel;

    public ProfileActionBarController(View view) {
        this.view = view;
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        viewGroup.findViewById(R.id.action_bar_back_item).setOnClickListener(this);

        ImageView itemLogOut = (ImageView) viewGroup.findViewById(R.id.action_bar_log_out);
        itemLogOut.setOnClickListener(this);

        UserService serviceDb = new UserService(ContextWrapper.getActivity());

        // The log-out item becomes visible only when the user table is non-empty and a user is
        // authorized; otherwise it keeps the visibility set in the layout.
        if (serviceDb.getAll().size() > 0 && serviceDb.isUserAuthorized()) {
            itemLogOut.setVisibility(View.VISIBLE);
        }

        setLeftSideMenuPanel();

        return viewGroup;
    }

    private void setLeftSideMenuPanel() {
        if (view != null) {
            // If a found view is not of the expected type, the cast throws, the trace is printed,
            // and that field and any after it stay null, so the click handler's null check skips
            // the toggle.
            try {
                drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
                leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            new MenuPanelController(ContextWrapper.getActivity(), view);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.action_bar_back_item:
                NavigationManager.hideKeyboard();

                if (drawerLayout != null && leftSideMenuPanel != null) {
                    MenuPanelController.drawerCallback(drawerLayout, leftSideMenuPanel);
                }
                break;

            case R.id.action_bar_log_out:
                // Log-out is ignored entirely while UpdateService is running.
                if (!UpdateService.isRunning(ContextWrapper.getActivity())) {
                    UserService serviceDb = new UserService(ContextWrapper.getActivity());

                    // A user whose rank equals the rank_facebook_junior string is signed out
                    // through LoginManager only. Any other user is handled in the database: the
                    // flag on the previous last-authorized user is cleared, the current user is
                    // marked as last authorized, and then its authorized flag is cleared.
                    if (serviceDb.getAuthorizedUser() != null && serviceDb.getAuthorizedUser().getRank() != null
                            && serviceDb.getAuthorizedUser().getRank().equals(ContextWrapper.getString(R.string.rank_facebook_junior))) {
                        LoginManager.getInstance().logOut();
                    } else {
                        if (serviceDb.getLastAuthorizedUser() != null) {
                            serviceDb.updateLastAuthorizedUser(serviceDb.getLastAuthorizedUser(), false);
                        }

                        serviceDb.updateLastAuthorizedUser(serviceDb.getAuthorizedUser(), true);
                        serviceDb.setAuthorized(serviceDb.getAuthorizedUser(), false);
                    }

                    // Both paths end by removing the last fragment and adding a
                    // RegistrationFragment along with the registration_fragment string.
                    NavigationManager.removeFragment(ContextWrapper.getLastFragment());
                    NavigationManager.addFragment(new RegistrationFragment(), ContextWrapper.getString(R.string.registration_fragment));
                }
                break;
        }
    }
}
