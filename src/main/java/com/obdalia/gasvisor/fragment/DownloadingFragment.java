/*
 * Download progress screen whose status and progress methods all forward straight to a
 * DownloadingFragmentController built over the inflated view. The controller is null until
 * onCreateView has run, so none of them can be called before then.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.DownloadingFragmentController;
import com.obdalia.gasvisor.util.FragmentExtended;

public class DownloadingFragment extends FragmentExtended {
    private DownloadingFragmentController controller;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.obdalia.gasvisor.R.layout.fragment_downloading, container, false);
        // Created before setActionBar, and replaced with a new controller each time the view is
        // recreated.
        controller = new DownloadingFragmentController(view);
        // Passes 0 where the other screens pass an action bar layout resource.
        setActionBar(this, view, inflater, 0);
        return view;
    }

    public void fail(String text) {
        controller.fail(text);
    }

    public void unknown(String text) {
        controller.unknown(text);
    }

    public void success() {
        controller.success();
    }

    public void updateProgress(int progress) {
        controller.updateProgress(progress);
    }

    public void start() {
        controller.start();
    }
}
