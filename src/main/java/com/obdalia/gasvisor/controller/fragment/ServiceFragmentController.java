/*
 * Shows a station's services in a grid, taking the station from the "gasStation" argument and
 * showing the services message when its list is null or empty. If that argument is missing, the
 * grid gets no adapter and the message stays hidden.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.ServiceListAdapter;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.model.Service;

import java.util.List;

public class ServiceFragmentController {

    private GridView gridView;
    private TextView textView;

    public ServiceFragmentController(View view, Bundle bundle) {
        init(view);
        GeoObject geoObject = bundle.getParcelable("gasStation");
        if (geoObject != null) {
            updateAdapter(geoObject.getServices());
        }
    }

    private void init(View view) {
        gridView = (GridView) view.findViewById(R.id.services_list_grid_view);
        textView = (TextView) view.findViewById(R.id.services_massage);
    }

    private void updateAdapter(List<Service> services) {
        // The adapter is set even for a null or empty list, which is the only case where the
        // message is made visible.
        gridView.setAdapter(new ServiceListAdapter(services));
        if (services == null || services.size() == 0)
            textView.setVisibility(View.VISIBLE);
    }
}
