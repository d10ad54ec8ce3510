/*
 * Wires the settings screen: three rows share one click listener, and each tap pushes a matching
 * fragment (countries, map settings or about) through NavigationManager under a tag read from
 * string resources. The about row also serves as a label that shows the app version.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.AboutFragment;
import com.obdalia.gasvisor.fragment.FragmentCountries;
import com.obdalia.gasvisor.fragment.FragmentMapSettings;
import com.obdalia.gasvisor.manager.NavigationManager;

public class AppSettingsController implements View.OnClickListener {

    public AppSettingsController(View rootView, Context context) {

        init(rootView, context);
    }

    private void init(View rootView, Context context) {

        rootView.findViewById(R.id.item_countries_settings).setOnClickListener(this);
        rootView.findViewById(R.id.item_map_settings).setOnClickListener(this);

        // The about row is a TextView whose text becomes the about label, a space, then the app
        // version; the same view is also clickable and opens AboutFragment.
        TextView appVersion = (TextView) rootView.findViewById(R.id.item_about_settings);
        appVersion.setText(context.getString(R.string.about_version) + " " + ContextWrapper.getAppVersion());
        appVersion.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Ids other than the three rows fall through with no action.
        switch (v.getId()) {

            case R.id.item_countries_settings:

                NavigationManager.addFragment(new FragmentCountries(), ContextWrapper.getString(R.string.countries_fragment));
                break;

            case R.id.item_map_settings:

                NavigationManager.addFragment(new FragmentMapSettings(), ContextWrapper.getString(R.string.map_settings_fragment));
                break;

            case R.id.item_about_settings:

                NavigationManager.addFragment(new AboutFragment(), ContextWrapper.getString(R.string.about_fragment));
                break;
        }
    }
}
