/*
 * Shows a station's fuel price list through FuelListController and caches the view so the
 * controller is built only once. On that first build it may push the edit tutorial on top,
 * depending on a preference flag.
 */
package com.obdalia.gasvisor.fragment.station;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.FuelListController;
import com.obdalia.gasvisor.fragment.tutorial.EditTutorialFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class PricesFragment extends FragmentExtended {
    private FuelListController controller;
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_prices, container, false);
            controller = new FuelListController(getActivity(), view, getArguments());
            checkToShowTutorial();
        }
        return view;
    }

    /**
     * Reads the activity's private preferences (mode 0). "isTutorial" defaults to true, so the
     * tutorial appears until FourthEditTutorialFragment stores false under the same key in the
     * same preferences.
     */
    private void checkToShowTutorial(){
        SharedPreferences pref = getActivity().getPreferences(0);
        if(pref.getBoolean("isTutorial",true))
            NavigationManager.addFragment(new EditTutorialFragment(), getString(R.string.edit_tutorial_fragment));
    }

    public FuelListController getController() {
        return controller;
    }
}
