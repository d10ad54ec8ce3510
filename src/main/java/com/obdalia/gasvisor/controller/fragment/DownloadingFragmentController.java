/*
 * Drives a download screen's widgets through states: start resets it to a connecting message,
 * updateProgress moves the dash spinner and fades the background, and success, fail or unknown end
 * the run with the matching spinner state. Each of these hides the progress bar. fail and unknown
 * also show an action link: retry, which resets the screen and calls the download service again,
 * or opening Wi-Fi settings.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.service.DownloadService;
import com.obdalia.gasvisor.widget.DashSpinner;

/**
 * Manage download work
 */
public class DownloadingFragmentController {

    private TextView messageView;
    private TextView actionView;
    private ProgressBar progressBar;
    private DashSpinner dashSpinner;
    private RelativeLayout background;

    public DownloadingFragmentController(View view) {
        init(view);
    }

    private void init(View view) {
        dashSpinner = (DashSpinner) view.findViewById(R.id.dashSspinner);
        messageView = (TextView) view.findViewById(R.id.downloading_text);
        actionView = (TextView) view.findViewById(R.id.downloading_error);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        background = (RelativeLayout) view.findViewById(R.id.downloading_background);
    }

    public void unknown(String text) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        messageView.setText(text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setText(ContextWrapper.getString(R.string.internet_alert_dialog_positive_text));
        actionView.setOnClickListener(connectionListener());
        dashSpinner.showAlert();
    }

    public void fail(String text) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        messageView.setText(text);
        actionView.setVisibility(View.VISIBLE);
        actionView.setText(ContextWrapper.getString(R.string.try_again));
        actionView.setOnClickListener(errorListener());
        dashSpinner.showFailure();
    }

    public void success() {
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        messageView.setText(ContextWrapper.getString(R.string.saving));
        dashSpinner.showSuccess();
    }

    public void updateProgress(int progress) {
        // progress is a percentage: 50 becomes 0.5 for the spinner and gives alpha 1 - 0.25 =
        // 0.75, so at 100 the background reaches half opacity. The float cast avoids integer
        // division to 0.
        float currentProgress = (float) progress / 100;
        messageView.setText(ContextWrapper.getString(R.string.information_is_downloading));
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }
        dashSpinner.setProgress(currentProgress);
        background.setAlpha(1f - currentProgress / 2);
    }

    public void start() {
        // Hides the action link as well, so a retry tap removes its own button before the download
        // is checked again.
        dashSpinner.resetValues();
        background.setAlpha(1f);
        messageView.setText(ContextWrapper.getString(R.string.connecting));
        actionView.setVisibility(View.GONE);
    }

    private View.OnClickListener errorListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                start();
                // Called only after start() has reset the screen.
                DownloadService.checkIfStartDownloadService(ContextWrapper.getActivity());
            }
        };
    }

    private View.OnClickListener connectionListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextWrapper.getActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        };
    }
}
