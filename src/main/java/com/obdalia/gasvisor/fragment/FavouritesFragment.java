/*
 * Favourites screen with a ViewPager filled by FavouritesPagerAdapter. The adapter gets the child
 * fragment manager, so the page fragments are nested inside this one. Back removes the screen and
 * the fragment below restores its bar; onBackTo reapplies the main bar here.
 */
package com.obdalia.gasvisor.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.FavouritesPagerAdapter;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

public class FavouritesFragment extends FragmentExtended {

    public FavouritesFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                com.obdalia.gasvisor.R.layout.fragment_favourites, container, false);
        setActionBar(this, rootView, inflater, R.layout.action_bar_main);
        // The layout must contain a ViewPager with id pager, or the cast or setAdapter call fails.
        ViewPager viewPager = (ViewPager) rootView.findViewById(com.obdalia.gasvisor.R.id.pager);
        viewPager.setAdapter(new FavouritesPagerAdapter(getActivity(),
                getChildFragmentManager()));
        // With no arguments the pager opens on page 1. Any arguments bundle, even an empty one,
        // opens it on page 0.
        viewPager.setCurrentItem(getArguments() == null ? 1 : 0);
        return rootView;
    }

    @Override
    public void onBackPressed() {
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    @Override
    public void onBackTo() {
        setActionBar(this, getView(), getLayoutInflater(), R.layout.action_bar_main);
    }
}
