/*
 * Shows the tabbed screen, choosing a layout with or without prices from the fuel filter setting,
 * and drives it through a TabsController. The controller and inflater are kept in fields so that
 * onBackTo can rebuild the action bar when a fragment above this one is removed and control comes
 * back here.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.ActionBarController;
import com.obdalia.gasvisor.controller.fragment.TabsController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class TabsFragment extends FragmentExtended {
    private TabsController controller;
    private LayoutInflater inflater;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The filter setting is read on every view creation, so a change takes effect the next
        // time the view is built.
        if (new FiltersService(getActivity()).isFuelFilterEnabled())
            view = inflater.inflate(R.layout.fragment_tabs, container, false);
        else
            view = inflater.inflate(R.layout.fragment_tabs_without_price, container, false);
        controller = new TabsController(view,this);
        this.inflater = inflater;
        // The action bar is built from the controller, so the controller has to be created first.
        setActionBar(controller, inflater);
        return view;
    }

    public ActionBar setActionBar(TabsController controller, LayoutInflater inflater){
        return ActionBarController.actionBarBuilder(controller, inflater);
    }

    @Override
    public void onBackTo(){
        // Depends on onCreateView having run, since both fields are null until then.
        setActionBar(controller,inflater);
    }


    @Override
    public void onBackPressed() {
        // After this fragment is removed, the fragment that is now last gets onBackTo so it can
        // restore its action bar.
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public TabsController getController() {
        return controller;
    }
}
