/*
 * Sets up the activity's support action bar for a screen: it applies the shared background color,
 * picks a controller that inflates the custom bar layout, and installs that layout as the bar's
 * full-width custom view. One overload lets the tab, map and object-creation controllers supply
 * their own bar. The other maps a layout resource id to the matching bar controller, or hides the
 * bar when the id is zero.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.CreateGobjectController;
import com.obdalia.gasvisor.controller.fragment.MapFragmentController;
import com.obdalia.gasvisor.controller.fragment.TabsController;
import com.obdalia.gasvisor.core.ContextWrapper;

public class ActionBarController {

    /**
     * Dispatches on the runtime type of object, and the layout each controller inflates is fixed
     * here rather than chosen by the caller.
     */
    public static ActionBar actionBarBuilder(Object object, LayoutInflater inflater) {
        ActionBar actionBar =  ContextWrapper.getActivity().getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(ContextWrapper.getColor(R.color.blue_main)));

        ActionBar.LayoutParams layout = new ActionBar.LayoutParams
                (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        if (object instanceof TabsController) {
            actionBar.setCustomView(((TabsController) object).manageActionBar(inflater, R.layout.action_bar_list), layout);
        } else if (object instanceof MapFragmentController) {
            actionBar.setCustomView(((MapFragmentController) object).manageActionBar(inflater, R.layout.action_bar_map), layout);
        } else if (object instanceof CreateGobjectController) {
            actionBar.setCustomView(((CreateGobjectController) object).manageActionBar(inflater, R.layout.action_bar_edit), layout);
        }

        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.show();

        return actionBar;
    }

    public static ActionBar actionBarBuilder(Fragment fragment, View view, LayoutInflater inflater, int resourceId) {
        ActionBar actionBar =  ContextWrapper.getActivity().getSupportActionBar();

        // Zero means the screen wants no action bar, so the bar is hidden and its background and
        // custom view are left as they were.
        if (resourceId != 0) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextWrapper.getColor(R.color.blue_main)));

            ActionBar.LayoutParams layout = new ActionBar.LayoutParams
                    (ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

            actionBar.setCustomView(setActionBarViewGroup(actionBar, fragment, view, resourceId, inflater), layout);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.show();
        } else {
            actionBar.hide();
        }

        return actionBar;
    }

    /**
     * The resource id both selects the controller and is the layout that controller inflates, so
     * every case passes resourceId straight through. Fragment, view and actionBar go only to the
     * controllers whose constructors take them.
     */
    private static ViewGroup setActionBarViewGroup(ActionBar actionBar, Fragment fragment, View view, int resourceId, LayoutInflater inflater) {
        ViewGroup viewGroup = null;

        switch (resourceId) {

            case R.layout.action_bar_station:
                viewGroup = new StationActionBarController(fragment, actionBar).manageActionBar(inflater, resourceId);
                break;

            case R.layout.action_bar_main:
                viewGroup = new MainActionBarController(view).manageActionBar(inflater, resourceId);
                break;

            case R.layout.action_bar_account:
                viewGroup = new ProfileActionBarController(view).manageActionBar(inflater, resourceId);
                break;

            case R.layout.action_bar_registration:
                viewGroup = new RegistrationActionBarController().manageActionBar(inflater, resourceId);
                break;

            case R.layout.action_bar_back:
                viewGroup = new ActionBarBackController(fragment).manageActionBar(inflater, resourceId);
                break;

            case R.layout.action_bar_edit:
                viewGroup = new EditModeActionBar(fragment).manageActionBar(inflater, resourceId);
                break;

            case R.layout.action_bar_filter:
                viewGroup = new FilterActionBarController(fragment).manageActionBar(inflater, resourceId);
                break;

            // An id with no matching case returns null, and that null is then passed to
            // setCustomView.
            default:
                break;
        }

        return viewGroup;
    }
}
