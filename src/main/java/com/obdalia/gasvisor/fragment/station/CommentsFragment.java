/*
 * Shows a station's comments: the first onCreateView inflates the layout and builds a
 * CommentsFragmentController from the view, the activity and the fragment arguments. Later calls
 * return that same view, and getController exposes the one controller.
 */
package com.obdalia.gasvisor.fragment.station;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.CommentsFragmentController;
import com.obdalia.gasvisor.util.FragmentExtended;

public class CommentsFragment extends FragmentExtended {
    private CommentsFragmentController controller;
    /**
     * Cached view, returned again when the framework asks for the view a second time instead of
     * inflating a new one.
     */
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated once per instance so a posted comment reaches the controller of the shown list.
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_comments, container, false);
            controller = new CommentsFragmentController(view, getActivity(), getArguments());
        }
        return view;
    }

    /**
     * Null before the first onCreateView; after that it stays the same controller for this
     * instance.
     */
    public CommentsFragmentController getController() {
        return controller;
    }
}
