/*
 * Supplies four station-detail pages to a ViewPager inside a hosting fragment, in this order:
 * services, information, prices, comments. Page titles come from a string array indexed by page.
 * Every page gets the hosting fragment's own argument Bundle. Typed references to the information,
 * prices and comments pages are kept so other code can reach them. They start as the instances
 * built in the constructor and are replaced in instantiateItem by the instances the pager actually
 * attaches.
 */
package com.obdalia.gasvisor.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.fragment.station.CommentsFragment;
import com.obdalia.gasvisor.fragment.station.InformationFragment;
import com.obdalia.gasvisor.fragment.station.PricesFragment;
import com.obdalia.gasvisor.fragment.station.ServicesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment pager used to change between stations details fragments
 */
public class PagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;
    private String[] titles;
    private Bundle arguments;
    private InformationFragment informationFragment;
    private PricesFragment pricesFragment;
    private CommentsFragment commentsFragment;

    public PagerAdapter(Fragment fragment) {
        // The child fragment manager ties the pages' lifecycle to the hosting fragment rather than
        // to the activity.
        super(fragment.getChildFragmentManager());
        arguments = fragment.getArguments();
        fragments = instantiateFragments();
        // Titles are looked up by position, so the array needs at least one entry per page, four
        // here.
        titles = ContextWrapper.getActivity().getResources()
                .getStringArray(R.array.view_pager_titles);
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
    public Object instantiateItem(ViewGroup container, int position) {
        // Keep the references on the instances the pager actually shows, including restored ones.
        Object item = super.instantiateItem(container, position);
        if (item instanceof InformationFragment) {
            informationFragment = (InformationFragment) item;
        } else if (item instanceof PricesFragment) {
            pricesFragment = (PricesFragment) item;
        } else if (item instanceof CommentsFragment) {
            commentsFragment = (CommentsFragment) item;
        }
        return item;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles[position];
    }

    /**
     *
     * @return list of fragments that will be viewed same as station's detail info
     */
    private List<Fragment>  instantiateFragments() {

        List<Fragment> fragments = new ArrayList<>();
        // The three typed pages are built first so the fields and the list hold the same instances
        // until instantiateItem swaps in restored ones.
        informationFragment = (InformationFragment)setPagerFragment(new InformationFragment());
        pricesFragment = (PricesFragment)setPagerFragment(new PricesFragment());
        commentsFragment = (CommentsFragment)setPagerFragment(new CommentsFragment());

        //list of fragments displayed in Pager
        fragments.add(setPagerFragment(new ServicesFragment()));
        fragments.add(informationFragment);
        fragments.add(pricesFragment);
        fragments.add(commentsFragment);

        return fragments;
    }

    /**
     * put argument to fragment
     * @param fragment - instantiate fragment
     * @return fragment with input arguments
     */
    private Fragment setPagerFragment(Fragment fragment){
        // The hosting fragment's Bundle object itself is passed to every page.
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Returns the constructor's instance if the pager has not yet instantiated this page.
     */
    public PricesFragment getPricesFragment(){
        return pricesFragment;
    }

    public InformationFragment getInformationFragment() {
        return informationFragment;
    }

    public CommentsFragment getCommentsFragment(){
        return commentsFragment;
    }
}
