/*
 * Builds a plain action bar with a back button and a title chosen from the type of the fragment it
 * was given. Pressing back hands off to the current activity's own back handling.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.AboutFragment;
import com.obdalia.gasvisor.fragment.FragmentCountries;
import com.obdalia.gasvisor.fragment.FragmentMapSettings;
import com.obdalia.gasvisor.fragment.SupportFragment;

public class ActionBarBackController implements ActionBarBuilder, View.OnClickListener {

    /**
     * May be null, in which case getHeader leaves the title empty.
     */
    private Fragment fragment;

    public ActionBarBackController(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        viewGroup.findViewById(R.id.item_back).setOnClickListener(this);
        ((TextView) viewGroup.findViewById(R.id.item_name)).setText(getHeader());

        return viewGroup;
    }

    /**
     * Picks the title by testing the fragment against four fragment types in order. For the about
     * screen the app version is appended after a single space, so the result is the about_version
     * text, a space, then the version. A null or unlisted fragment yields an empty string, which
     * blanks the title view instead of leaving the layout's own text.
     */
    private String getHeader() {
        String header = "";

        if (fragment != null) {
            if (fragment instanceof SupportFragment) {
                header = fragment.getString(R.string.support);
            } else if (fragment instanceof AboutFragment) {
                header = fragment.getString(R.string.about_version) + " " + ContextWrapper.getAppVersion();
            } else if (fragment instanceof FragmentCountries) {
                header = fragment.getString(R.string.countries);
            } else if (fragment instanceof FragmentMapSettings) {
                header = fragment.getString(R.string.map_settings);
            }
        }

        return header;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_back:
                ContextWrapper.getActivity().onBackPressed();
                break;
        }
    }
}
