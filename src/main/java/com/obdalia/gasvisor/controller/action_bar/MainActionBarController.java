/*
 * Builds the main screen's action bar, whose menu item toggles the left side drawer found inside
 * the screen view passed in.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MenuPanelController;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;

public class MainActionBarController implements ActionBarBuilder, View.OnClickListener {

    /**
     * Screen layout that holds the drawer. When it is null no drawer is looked up and the menu
     * item does nothing.
     */
    private View view;

    private DrawerLayout drawerLayout;
    private LinearLayout leftSideMenuPanel;

    public MainActionBarController(View view) {
        this.view = view;
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        viewGroup.findViewById(R.id.show_menu_item).setOnClickListener(this);

        // Runs after inflation so the drawer references exist before the first click. The
        // MenuPanelController built there is given the activity and the screen view but is not
        // kept.
        setLeftSideMenuPanel();

        return viewGroup;
    }

    private void setLeftSideMenuPanel() {
        if (view != null) {
            drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
            leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);

            new MenuPanelController(ContextWrapper.getActivity(), view);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.show_menu_item:
                // Either lookup returns null if the screen view lacks that id, so the toggle runs
                // only when both views were found.
                if (drawerLayout != null && leftSideMenuPanel != null) {
                    MenuPanelController.drawerCallback(drawerLayout, leftSideMenuPanel);
                }
                break;
        }
    }
}
