/*
 * Static helpers that drive screen changes through the activity held by ContextWrapper: fragment
 * transactions in R.id.container, hiding the soft keyboard, and launching external apps for a URL
 * or for navigation. moveToFragment, addFragment and removeFragment hide the keyboard, commit the
 * transaction, and then keep ContextWrapper's fragment stack in step. addFragmentWithoutStack and
 * removeDialogFragment leave that stack untouched. Each call reads ContextWrapper.getActivity()
 * afresh, so an activity must already be set.
 */
package com.obdalia.gasvisor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.util.FragmentExtended;

/**
 * The type Navigation manager.
 */
public class NavigationManager {

    /**
     * Move to fragment.
     *
     * @param nextFragment the next fragment
     * @param tag          the tag
     */
    public static void moveToFragment(FragmentExtended nextFragment, String tag) {
        // A null fragment is ignored. The keyboard step has its own try, so a failure there does
        // not stop the transaction.
        if (nextFragment != null) {
            try {
                hideKeyboard();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                // Replace removes whatever fragments are in the container. The stack is updated
                // only after commit returns, so an IllegalStateException from commit (for example
                // after the activity state is saved) leaves the stack unchanged.
                ContextWrapper.getActivity().getSupportFragmentManager().beginTransaction().replace(
                        R.id.container, nextFragment, tag).commit();
                ContextWrapper.addFragmentToStack(nextFragment);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addFragment(FragmentExtended nextFragment, String tag) {
        if (nextFragment != null) {
            try {
                hideKeyboard();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            try {
                // Adds on top of the container's current content instead of replacing it. Stack
                // bookkeeping is the same as in moveToFragment.
                ContextWrapper.getActivity().getSupportFragmentManager().beginTransaction().add(
                        R.id.container, nextFragment, tag).commit();
                ContextWrapper.addFragmentToStack(nextFragment);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static void addFragmentWithoutStack(FragmentExtended nextFragment, String tag) {
        // There is no null check and no catch here, so exceptions from the keyboard step or commit
        // reach the caller. The fragment is not recorded on ContextWrapper's stack.
        hideKeyboard();
        ContextWrapper.getActivity().getSupportFragmentManager().beginTransaction().add(
                R.id.container, nextFragment, tag).commit();
    }

    /**
     * Remove fragment.
     *
     * @param fragment the fragment
     */
    public static void removeFragment(Fragment fragment) {
        if (fragment != null) {
            try {
                hideKeyboard();
                try {
                    ContextWrapper.getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                    // Pops ContextWrapper's stack after the commit. The returned fragment is
                    // discarded, and nothing checks that it is the one just removed.
                    ContextWrapper.getLastFragmentAndRemove();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static  void removeDialogFragment(Fragment fragment){
        if (fragment != null) {
            try {
                try {
                    // Only removes the fragment: no keyboard hiding and no stack change. Like
                    // addFragmentWithoutStack, it leaves the stack untouched.
                    ContextWrapper.getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hide keyboard.
     */
    public static void hideKeyboard() {
        // Hide keyboard
        View view = ContextWrapper.getActivity().getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) ContextWrapper.getActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboardFromDialog(){
        InputMethodManager imm = (InputMethodManager)ContextWrapper.getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE) ;
        // toggleSoftInput flips the keyboard state. It runs only while an input is active and
        // accepting text, so it acts only when text input is active.
        if (imm.isActive() && imm.isAcceptingText()) {
            imm.toggleSoftInput (0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public static void openInBrowser(String url){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // No handler check or catch is made, so an ActivityNotFoundException from startActivity
        // propagates to the caller.
        ContextWrapper.getActivity().startActivity(browserIntent);
    }

    public static void launchGoogleNavigation(GeoObject gasStation) {
        // Builds a google.navigation: URI from the station's coordinates, such as q=50.45,30.52.
        String geoNavigation = "google.navigation:q=" + gasStation.getLocation().latitude + "," + gasStation.getLocation().longitude;
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(geoNavigation));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Pins the intent to one Maps activity. When no app can handle that target, the check
        // below fails and the cantPerformAction dialog is shown.
        intent.setClassName("com.google.android.apps.maps",
                "com.google.android.maps.MapsActivity");
        if (ActivityManager.canHandleIntent(ContextWrapper.getActivity(), intent)) {
            // The catch covers a launch that fails even after the check passed. Both failure paths
            // show the same dialog.
            try {
                ContextWrapper.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                DialogManager.cantPerformAction(ContextWrapper.getActivity());
            }
        } else {
            DialogManager.cantPerformAction(ContextWrapper.getActivity());
        }
    }
}
