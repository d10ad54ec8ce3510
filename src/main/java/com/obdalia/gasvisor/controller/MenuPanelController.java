/*
 * Binds the side-menu panel: it finds the profile header and menu rows in the given view, shows
 * the signed-in user's name and photo, and routes each row tap to a fragment through
 * NavigationManager or to a dialog. Every tap also closes the drawer found in the same view, and
 * most rows become unclickable after use. Static helpers open, close, toggle and query the
 * DrawerLayout by id. The view passed to the constructor must contain these ids, since init runs
 * at once.
 */
package com.obdalia.gasvisor.controller;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.view.BitmapController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.FavouritesFragment;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.ProfileFragment;
import com.obdalia.gasvisor.fragment.RegistrationFragment;
import com.obdalia.gasvisor.fragment.SettingsFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.FragmentExtended;

public class MenuPanelController implements View.OnClickListener {

    private ImageView accountPhoto;
    private TextView userName;
    /**
     * Kept as fields so onClick can disable them; the exit row stays a local because it is never
     * touched again.
     */
    private RelativeLayout listButton, mapButton, settingsButton, favouritesButton;
    private LinearLayout accountLayout;
    /**
     * Root view searched for the drawer ids each time the drawer is closed.
     */
    private View view;
    private Activity activity;

    public MenuPanelController(Activity activity, View view) {
        // The activity must be stored before init, since setUserPhoto uses it.
        this.activity = activity;
        this.view = view;
        init(view);
    }

    private void init(View view) {
        accountPhoto = (ImageView) view.findViewById(R.id.menu_userImage);
        userName = (TextView) view.findViewById(R.id.menu_userName);
        accountLayout = (LinearLayout) view.findViewById(R.id.menu_layout_profile);
        // Runs after accountPhoto and userName are found, because it writes to both.
        setUserPhoto();
        listButton = (RelativeLayout) view.findViewById(R.id.menu_layout_list);
        mapButton = (RelativeLayout) view.findViewById(R.id.menu_layout_map);
        settingsButton = (RelativeLayout) view.findViewById(R.id.menu_layout_settings);
        favouritesButton = (RelativeLayout) view.findViewById(R.id.menu_layout_favourite);
        RelativeLayout exitButton = (RelativeLayout) view.findViewById(R.id.menu_layout_exit);
        accountLayout.setOnClickListener(this);
        listButton.setOnClickListener(this);
        mapButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        favouritesButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    private void setUserPhoto() {
        UserService userService = new UserService(activity);
        // Without a database file or an authorized user the header keeps its layout defaults.
        if (DBHelper.isDatabaseFile() && userService.isUserAuthorized()) {
            User user = userService.getAuthorizedUser();
            userName.setText(user.getFirstName() + " " + user.getLastName());
            try {
                // A load failure with IllegalArgumentException is printed; the name set above
                // stays.
                BitmapController.loadProfileBitmap(activity, user.getPhoto(), accountPhoto);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    //Check for user authorization
    public void checkIfUserAuthorized() {
        // Resets the header to guest text and the default icon only when the database file exists
        // and no user is authorized; without the file nothing changes.
        if (DBHelper.isDatabaseFile() && !new UserService(activity).isUserAuthorized()) {
            userName.setText(activity.getString(R.string.guest));
            accountPhoto.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_main_menu_account));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_layout_profile:
                FragmentExtended currentFragment = ContextWrapper.getLastFragment();
                // Navigation is skipped when the top fragment is already the profile or
                // registration screen, so no second copy is pushed; the drawer still closes.
                if (!(currentFragment instanceof ProfileFragment) && !(currentFragment instanceof RegistrationFragment)) {
                    if (DBHelper.isDatabaseFile() && new UserService(activity).isUserAuthorized()) {
                        // The header is refreshed before the profile opens.
                        setUserPhoto();
                        NavigationManager.addFragment(new ProfileFragment(), activity.getString(R.string.user_account_fragment));
                    } else {
                        NavigationManager.addFragment(new RegistrationFragment(), activity.getString(R.string.registration_fragment));
                    }
                }
                closeDrawer(view);
                // This class never makes the row clickable again, and the same holds for the rows
                // below.
                accountLayout.setClickable(false);
                break;
            case R.id.menu_layout_list:
                MapFragment.getMapFragment().getController().goToList();
                closeDrawer(view);
                listButton.setClickable(false);
                break;
            case R.id.menu_layout_map:
                NavigationManager.moveToFragment(MapFragment.getMapFragment(), activity.getString(R.string.map_fragment));
                NavigationManager.moveToFragment(MapFragment.getMapFragment(), activity.getString(R.string.map_fragment));
                // Rebuilds the action bar with the map fragment's own controller and inflater.
                MapFragment.getMapFragment().setActionBar(MapFragment.getMapFragment().getController(),
                        MapFragment.getMapFragment().getInflater());

                closeDrawer(view);
                mapButton.setClickable(false);
                break;
            case R.id.menu_layout_favourite:
                // Unlike the profile row, this check does not first test for the database file.
                if (new UserService(activity).isUserAuthorized()) {
                    NavigationManager.addFragment(new FavouritesFragment(), activity.getString(R.string.favourites_fragment));
                } else {
                    DialogManager.onlyForAuthorizedAlert();
                }
                closeDrawer(view);
                favouritesButton.setClickable(false);
                break;
            case R.id.menu_layout_settings:
                NavigationManager.addFragment(new SettingsFragment(), activity.getString(R.string.settings_fragment));
                closeDrawer(view);
                settingsButton.setClickable(false);
                break;
            case R.id.menu_layout_exit:
                // Exit only shows the close dialog and leaves the row clickable.
                DialogManager.closeAppDialog();
                break;
        }
        // Runs for every id, including exit and cases that already closed the drawer.
        closeDrawer(view);
    }

    //Toggles the side menu drawer
    public static void drawerCallback(DrawerLayout drawerLayout, LinearLayout leftSideMenuPanel) {
        // Opens when closed and closes when open, so one call always flips the state.
        if (!drawerLayout.isDrawerOpen(leftSideMenuPanel)) {
            drawerLayout.openDrawer(leftSideMenuPanel);
        } else {
            drawerLayout.closeDrawer(leftSideMenuPanel);
        }
    }

    public static boolean isDrawerOpen(View view) {
        DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
        LinearLayout leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);
        // Returns false when either view is absent instead of failing.
        return drawerLayout != null && leftSideMenuPanel != null && drawerLayout.isDrawerOpen(leftSideMenuPanel);
    }

    public static void openDrawer(View view) {
        DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
        LinearLayout leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);
        // Expects both views in the given view.
        drawerLayout.openDrawer(leftSideMenuPanel);
    }

    public static void closeDrawer(View view) {
        DrawerLayout drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
        LinearLayout leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);
        // Does nothing when the drawer layout is absent.
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(leftSideMenuPanel);
        }
    }

}
