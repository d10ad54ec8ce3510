/*
 * Shows a tutorial as a pager of child fragments: pages come from the parallel TEXTS and IMAGES
 * arrays through PageFragment, and one extra last page is a FourthEditTutorialFragment. Back
 * removes this fragment and then calls onBackTo on the fragment ContextWrapper reports as last.
 */
package com.obdalia.gasvisor.fragment.tutorial;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.util.FragmentExtended;

/**
 * Tutorial on editing and moderating prices, shown over the station screen. Three plain pages lead
 * to FourthEditTutorialFragment, whose close button ends the tutorial for good; going back earlier
 * only hides it, so it shows again next time.
 */
public class EditTutorialFragment extends FragmentExtended {
    /**
     * TEXTS and IMAGES are parallel arrays: entry i of each fills page i, so they must stay the
     * same length or getItem will index past the shorter one.
     */
    private static final int[] TEXTS = {R.string.frag_tutorial_edit_1, R.string.frag_tutorial_edit_2,
            R.string.frag_tutorial_edit_3};
    private static final int[] IMAGES = {R.mipmap.ic_mode_edit_white_18dp, R.drawable.action_changed,
            R.drawable.action_added};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_tutorial, container, false);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        // Uses the child fragment manager, so the pages belong to this fragment rather than to the
        // activity.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The position one past the arrays, 3 here, is the extra last page; positions 0 to
                // 2 index the arrays.
                if (position == TEXTS.length)
                    return new FourthEditTutorialFragment();
                return PageFragment.newInstance(TEXTS[position], IMAGES[position]);
            }

            @Override
            public int getCount() {
                // One more than the text pages: 3 + 1 = 4 pages in all.
                return TEXTS.length + 1;
            }
        });
        return view;
    }

    @Override
    public void onBackPressed() {
        // This fragment is removed before getLastFragment is asked, and onBackTo is then called on
        // whatever that returns.
        NavigationManager.removeFragment(this);
        ContextWrapper.getLastFragment().onBackTo();
    }

    /**
     * One tutorial page: an image above a text, both given as resource ids in the arguments.
     */
    public static class PageFragment extends Fragment {

        /**
         * The resource ids go into the arguments bundle rather than fields, so a page recreated by
         * the framework still has them.
         */
        static PageFragment newInstance(int text, int image) {
            Bundle args = new Bundle();
            args.putInt("text", text);
            args.putInt("image", image);
            PageFragment fragment = new PageFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reads both ids back from the arguments set in newInstance; a page made without
            // newInstance has no arguments to read.
            View view = inflater.inflate(R.layout.fragment_edit_tutorial_page, container, false);
            ((ImageView) view.findViewById(R.id.item_image)).setImageResource(getArguments().getInt("image"));
            ((TextView) view.findViewById(R.id.item_text)).setText(getArguments().getInt("text"));
            return view;
        }
    }
}
