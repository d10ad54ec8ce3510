package com.obdalia.gasvisor.controller.view;

import android.app.Activity;
import android.view.View;
import android.widget.AutoCompleteTextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.PlacesAutoCompleteAdapter;

/**
 * Wires a search field to the Places autocomplete suggestions; what a chosen suggestion does is
 * left to the caller's listeners.
 */
public class AutocompleteViewManager {

    /**
     * view must hold an AutoCompleteTextView under id, or the cast fails.
     */
    public static AutoCompleteTextView init(Activity activity, View view, int id) {
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) view.findViewById(id);
        autoCompleteTextView.setAdapter(new PlacesAutoCompleteAdapter(R.layout.item_autocomplete));
        // The adapter itself asks the service only for more than three characters.
        autoCompleteTextView.setThreshold(4);
        return autoCompleteTextView;
    }
}
