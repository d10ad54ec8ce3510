/*
 * Shows a station's information page. The inflated view is kept in a field, so later onCreateView
 * calls return the same view, and the controller, built from the fragment arguments, is created
 * only once.
 */
package com.obdalia.gasvisor.fragment.station;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.InformationFragmentController;
import com.obdalia.gasvisor.util.FragmentExtended;

public class InformationFragment extends FragmentExtended {
    private InformationFragmentController controller;
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            if(view == null) {
                view = inflater.inflate(R.layout.fragment_information, container, false);
                controller = new InformationFragmentController(view, this, getArguments());
            }
        }catch(InflateException e) {
            e.printStackTrace();
        }
        return view;
    }
    public InformationFragmentController getController() {
        return controller;
    }
}
