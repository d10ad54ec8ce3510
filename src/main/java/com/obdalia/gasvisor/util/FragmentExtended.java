/*
 * Base fragment that adds empty back-navigation hooks for subclasses to override and a helper that
 * stores the inflater and layout id and builds the action bar through ActionBarController. Its
 * toString returns the fragment's tag.
 */
package com.obdalia.gasvisor.util;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;

import com.obdalia.gasvisor.controller.action_bar.ActionBarController;

public class FragmentExtended extends Fragment {
    LayoutInflater layoutInflater;
    int layoutXml;

    public FragmentExtended() {
        super();
    }

    public void onBackPressed() {

    }

    public void onBackTo() {

    }

    /**
     * The inflater and layout id stay in the package-visible fields after this call.
     */
    public ActionBar setActionBar(Fragment fragment, View view, LayoutInflater inflater, int layoutXml) {
        layoutInflater = inflater;
        this.layoutXml = layoutXml;
        return ActionBarController.actionBarBuilder(fragment, view, inflater, layoutXml);
    }

    @Override
    public String toString() {
        // getTag returns null for a fragment added without a tag, so this can return null.
        return getTag();
    }
}
