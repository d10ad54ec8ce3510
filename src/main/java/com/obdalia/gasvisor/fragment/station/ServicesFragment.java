/*
 * Shows a station's services page by inflating its layout and passing the view and the fragment
 * arguments to a ServiceFragmentController, which is not kept.
 */
package com.obdalia.gasvisor.fragment.station;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.ServiceFragmentController;
import com.obdalia.gasvisor.util.FragmentExtended;

public class ServicesFragment extends FragmentExtended {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_services, container, false);
        // getArguments() is passed as it is and is null if the fragment was created without
        // arguments.
        new ServiceFragmentController(view, getArguments());
        return view;
    }
}
