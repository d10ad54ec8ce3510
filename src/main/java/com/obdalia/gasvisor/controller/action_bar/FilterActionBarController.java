/*
 * Handles the back, clear and apply items of the filter screen's action bar, passing the filter
 * work to the FilterFragment's controller.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.FilterFragment;
import com.obdalia.gasvisor.service.UpdateService;

public class FilterActionBarController implements ActionBarBuilder, View.OnClickListener {

    private FilterFragment fragment;

    public FilterActionBarController(Fragment fragment) {
        // The cast throws ClassCastException for any fragment that is not a FilterFragment, while
        // null passes through.
        this.fragment = (FilterFragment) fragment;
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        viewGroup.findViewById(R.id.clear_item).setOnClickListener(this);
        viewGroup.findViewById(R.id.apply_item).setOnClickListener(this);
        viewGroup.findViewById(R.id.back_item).setOnClickListener(this);

        return viewGroup;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.back_item:
                fragment.onBackPressed();
                break;

            case R.id.clear_item:
                // Resetting the filters leaves the filter screen open.
                fragment.getController().resetFilters();
                break;

            // Apply closes the filter screen first and then applies the filters only while
            // UpdateService is not running for the activity. If the service is running, the screen
            // still closes but nothing is applied.
            case R.id.apply_item:
                fragment.onBackPressed();

                if (!UpdateService.isRunning(ContextWrapper.getActivity())) {
                    fragment.getController().applyFilters();
                }

                break;
        }
    }
}
