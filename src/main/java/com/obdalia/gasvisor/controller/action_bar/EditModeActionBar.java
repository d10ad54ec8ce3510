/*
 * Drives the save and cancel items of the edit-mode action bar. Cancel goes to the fragment's own
 * back handling and save goes to the fragment's controller.
 */
package com.obdalia.gasvisor.controller.action_bar;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.fragment.EditModeFragment;
import com.obdalia.gasvisor.manager.NavigationManager;

public class EditModeActionBar implements ActionBarBuilder, View.OnClickListener {

    private EditModeFragment fragment;
    /**
     * Kept from manageActionBar so the save handler can move focus onto it, which means it is set
     * only after manageActionBar has run.
     */
    private TextView itemCancel;

    /**
     * Only an EditModeFragment is stored, so the field stays null for any other fragment.
     */
    public EditModeActionBar(Fragment fragment) {
        if (fragment instanceof EditModeFragment) {
            this.fragment = (EditModeFragment) fragment;
        }
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int resource) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(resource, null);

        itemCancel = (TextView) viewGroup.findViewById(R.id.item_cancel);
        itemCancel.setOnClickListener(this);
        viewGroup.findViewById(R.id.item_save).setOnClickListener(this);

        return viewGroup;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.item_cancel:
                fragment.onBackPressed();
                break;
            case R.id.item_save:
                // Making the cancel item focusable and giving it focus pulls focus off the field
                // being edited, before the keyboard is hidden and the changes are saved.
                itemCancel.setFocusable(true);
                itemCancel.setFocusableInTouchMode(true);
                itemCancel.requestFocus();
                NavigationManager.hideKeyboard();
                fragment.getController().saveChanges();
                break;
        }
    }
}
