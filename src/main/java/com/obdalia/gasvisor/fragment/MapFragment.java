/*
 * Main map screen. The inflated view and the latest instance are held in static fields: a
 * recreated fragment first detaches the old view from the container, and getMapFragment returns
 * the newest instance. Each creation builds a new MapFragmentController and passes it with the
 * inflater to ActionBarController. Back shows either a one-time rating dialog or the close-app
 * dialog, and destroying the fragment disconnects the app's Google client.
 */
package com.obdalia.gasvisor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.action_bar.ActionBarController;
import com.obdalia.gasvisor.controller.fragment.MapFragmentController;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.dialog.AppRater;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class MapFragment extends FragmentExtended {
    private LayoutInflater inflater;
    /**
     * Static, so it outlives fragment instances; onCreateView removes it from the new container
     * before inflating again.
     */
    private static View view;
    private MapFragmentController controller;
    private static MapFragment mapFragment;

    public MapFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        if (view != null) {
            container.removeView(view);
        }
        try {
            // On InflateException the error is printed and view keeps its earlier value, which the
            // controller and the return then receive.
            view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_map, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }
        controller = new MapFragmentController(getActivity(), view, this);
        setActionBar(controller, inflater);
        mapFragment = this;

        return view;
    }

    @Override
    public void onBackPressed() {
        NavigationManager.hideKeyboard();
        try{
            SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            // needToRate defaults to true. Example: on the first back press once the database file
            // exists, the rating dialog is shown and false is stored; every later press falls
            // through to the close-app dialog.
            boolean needToRate = sharedPref.getBoolean("needToRate", true);
            if (DBHelper.isDatabaseFile() && needToRate) {
                editor.putBoolean("needToRate", false);
                AppRater.showRateDialog(getActivity());
                editor.apply();
            } else {
                DialogManager.closeAppDialog();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            DialogManager.closeAppDialog();
        }
    }

    /**
     * Builds the bar from the map controller through ActionBarController rather than from a layout
     * id.
     */
    public void setActionBar(MapFragmentController controller, LayoutInflater inflater){
        ActionBarController.actionBarBuilder(controller, inflater);
    }

    @Override
    public void onDestroy() {
        GasVisorApp.getInstance().disconnectGoogleClient();
        super.onDestroy();
    }

    @Override
    public void onBackTo() {
        NavigationManager.hideKeyboard();
        // Uses the inflater saved in onCreateView, so that method must have run first.
        setActionBar(controller, inflater);
    }

    public MapFragmentController getController() {
        return controller;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }
    /**
     * Returns the instance that most recently ran onCreateView, or null if none has yet.
     */
    public static MapFragment getMapFragment(){
        return mapFragment;
    }
}
