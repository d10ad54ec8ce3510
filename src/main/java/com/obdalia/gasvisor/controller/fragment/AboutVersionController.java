/*
 * Fills the about screen's version line and routes taps from its two items: the support item opens
 * a support fragment through NavigationManager, and the privacy policy item opens a URL from
 * string resources in the browser.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.view.View;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.SupportFragment;
import com.obdalia.gasvisor.manager.NavigationManager;

public class AboutVersionController implements View.OnClickListener {

    public AboutVersionController(View rootView) {

        init(rootView);
    }

    /**
     * The version text is the localized label, a space, then the app version from ContextWrapper,
     * so the version view must exist in rootView.
     */
    private void init(View rootView) {

        ((TextView) rootView.findViewById(R.id.version)).setText(ContextWrapper.getString(R.string.version) + " " + ContextWrapper.getAppVersion());

        // Both items share this listener; onClick tells them apart by view id.
        rootView.findViewById(R.id.support).setOnClickListener(this);
        rootView.findViewById(R.id.privacy_policy).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.support:

                NavigationManager.addFragment(new SupportFragment(), ContextWrapper.getString(R.string.support_fragment));
                break;

            case R.id.privacy_policy:

                NavigationManager.openInBrowser(ContextWrapper.getString(R.string.privacy_policy_url));
                break;
        }
    }
}
