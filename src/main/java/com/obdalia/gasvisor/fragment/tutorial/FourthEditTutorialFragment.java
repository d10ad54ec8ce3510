/*
 * Final tutorial page. Both the close button and a back press remove the top fragment through
 * ContextWrapper, call onBackTo on the new top fragment, and store isTutorial=false in the
 * activity's preferences, so PricesFragment no longer opens the tutorial.
 */
package com.obdalia.gasvisor.fragment.tutorial;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class FourthEditTutorialFragment extends FragmentExtended {
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so a later onCreateView returns it without inflating again.
        if(view == null)
         view = inflater.inflate(R.layout.fragment_tutorial_fourth, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The listener is attached in onViewCreated because the close button is only available
        // after the view exists.
        view.findViewById(R.id.item_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        NavigationManager.removeFragment(ContextWrapper.getLastFragment());
        ContextWrapper.getLastFragment().onBackTo();
        SharedPreferences pref = getActivity().getPreferences(0);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("isTutorial",false);
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a
        // PricesFragment check made right afterwards already reads false.
        editor.apply();
    }
}
