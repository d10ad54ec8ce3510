package com.obdalia.gasvisor.controller.action_bar.core;

import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Implemented by controllers that inflate and wire a custom action bar layout.
 */
public interface ActionBarBuilder {

    /**
     * Inflates layoutId with the given inflater and returns the root of the wired action bar.
     */
    ViewGroup manageActionBar(LayoutInflater inflater, int layoutId);
}
