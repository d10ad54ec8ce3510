package com.obdalia.gasvisor.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.fragment.ModerationController;
import com.obdalia.gasvisor.manager.NavigationManager;

/**
 * Confirm or remove dialog for one pending change; expects "object", "position" and, for fuels,
 * "geoId" in its arguments.
 */
public class ModerationDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be turned off before content is set, which happens after
        // onCreateDialog returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_moderation, container, false);
        // Not stored here; the controller works on this dialog, the view and the arguments.
        new ModerationController(this, view, getArguments());
        return view;
    }

    @Override
    public void onDestroy() {
        // The controller closes the dialog by calling onDestroy directly, so the view is torn down
        // and the fragment removed here as well.
        if (getDialog() != null && getRetainInstance()) {
            // For a retained instance the dismiss listener is cleared first, so tearing down here
            // does not fire it.
            getDialog().setOnDismissListener(null);
        }
        onDestroyView();
        // Removes the fragment through NavigationManager, so closing also works when onDestroy is
        // called directly.
        NavigationManager.removeDialogFragment(this);
        super.onDestroy();
    }
}
