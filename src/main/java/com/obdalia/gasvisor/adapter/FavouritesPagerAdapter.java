/*
 * Provides the three favourites pages, created once in the constructor, in this order: saved
 * routes, favourite stations, favourite places. Page titles come by position from the
 * "favourites_titles" string array, so its entries must follow the same order. An array with fewer
 * than three entries makes getPageTitle throw for the missing positions.
 */
package com.obdalia.gasvisor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.fragment.FavouritesPlacesFragment;
import com.obdalia.gasvisor.fragment.FavouritesStationFragment;
import com.obdalia.gasvisor.fragment.SavedRoutesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying different lists of favourites: places, stations, and saved routes
 *
 */
public class FavouritesPagerAdapter  extends FragmentPagerAdapter {
   private List<Fragment> fragments;
   private String[] titles;

   public FavouritesPagerAdapter(FragmentActivity fragmentActivity, FragmentManager fragmentManager) {
      super(fragmentManager);
      fragments = instantiateFragments();
      titles = fragmentActivity.getResources().getStringArray(R.array.favourites_titles);
   }

   @Override
   public int getCount() {
      return fragments.size();
   }

   @Override
   public Fragment getItem(int position) {
      return fragments.get(position);
   }

   @Override
   public CharSequence getPageTitle(int position) {
      return titles[position];
   }

   private List<Fragment> instantiateFragments() {
      List<Fragment> fragments = new ArrayList<>();
      fragments.add(new SavedRoutesFragment());
      fragments.add(new FavouritesStationFragment());
      fragments.add(new FavouritesPlacesFragment());
      return fragments;
   }
}
