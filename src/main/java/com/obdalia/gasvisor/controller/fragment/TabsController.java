/*
 * Builds the tabbed station-list screen and routes events to the per-tab controllers. It always
 * adds the distance and rating tabs, and adds a price tab only when the fuel filter is enabled.
 * The distance controller is made at once; the others are made the first time their tab is
 * selected. It handles the menu, filter and back-to-map clicks and sets up the action bar. On
 * filtering, it either reruns each tab's filter or recreates the whole fragment when the price
 * tab's presence must change. Item updates and removals go to whichever tab controllers exist,
 * chosen by sorting type 1, 2 or 3.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.MenuPanelController;
import com.obdalia.gasvisor.controller.action_bar.core.ActionBarBuilder;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.fragment.FilterFragment;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.ListItem;

public class TabsController implements ActionBarBuilder, View.OnClickListener {
    private TextView filterStatus;
    private DrawerLayout drawerLayout;
    private LinearLayout leftSideMenuPanel;
    /**
     * These stay null until their tab is first selected, except tab1, which manageTabHost creates.
     * Every dispatch below checks for null.
     */
    private Tab1Controller tab1Controller;
    private Tab2Controller tab2Controller;
    private Tab3Controller tab3Controller;

    private ImageView filter;
    private TabsFragment fragment;
    /**
     * Records whether the price tab was added when the host was built; filter() compares it with
     * the current fuel filter setting.
     */
    private boolean isTab2 = false;
    private View view;

    /**
     * The action-bar views (filter, filterStatus, drawer) are assigned only when manageActionBar
     * runs. onClick and updateFilterIcon rely on them.
     */
    public TabsController(View view, TabsFragment fragment) {
        this.view = view;
        this.fragment = fragment;
        manageTabHost();
        view.findViewById(R.id.button_menu).setOnClickListener(this);
    }

    public TabHost manageTabHost() {
        TabHost tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // setup() must run before tabs are added to a TabHost taken from a layout.
        tabHost.setup();

        TabHost.TabSpec tabSpec = tabHost.newTabSpec("distance");
        tabSpec.setContent(R.id.tab1);
        tabSpec.setIndicator("Distance");
        tabHost.addTab(tabSpec);

        // Created eagerly because distance is the tab shown first. Selecting it below does not
        // fire the change listener, which is registered afterwards.
        tab1Controller = new Tab1Controller(fragment, view);

        FiltersService filtersService = new FiltersService(ContextWrapper.getActivity());
        // The price tab exists only while the fuel filter is on. filter() rebuilds the screen when
        // this stops matching isTab2.
        if (filtersService.isFuelFilterEnabled()) {
            isTab2 = true;
            tabSpec = tabHost.newTabSpec("price");
            tabSpec.setContent(R.id.tab2);
            tabSpec.setIndicator("Price");
            tabHost.addTab(tabSpec);
        }

        // the "rating" tab is always added, with R.id.tab3 as its content
        tabSpec = tabHost.newTabSpec("rating");
        tabSpec.setContent(R.id.tab3);
        tabSpec.setIndicator("Rating");
        tabHost.addTab(tabSpec);

        tabHost.setCurrentTabByTag("distance");
        // Each controller is built the first time its tag is selected and kept afterwards, so its
        // list and loaded pages survive tab switches.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                switch (tabId) {
                    case "distance":
                        if (tab1Controller == null) {
                            tab1Controller = new Tab1Controller(fragment, view);
                        }
                        break;
                    case "price":
                        if (tab2Controller == null) {
                            tab2Controller = new Tab2Controller(fragment, view);
                        }
                        break;
                    case "rating":
                        if (tab3Controller == null) {
                            tab3Controller = new Tab3Controller(fragment, view);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        return tabHost;
    }

    @Override
    public void onClick(View view) {
        // show_menu_item and filter are registered in manageActionBar; button_menu is registered
        // in the constructor.
        switch (view.getId()) {
            case R.id.show_menu_item:
                MenuPanelController.drawerCallback(drawerLayout, leftSideMenuPanel);
                break;
            case R.id.filter:
                try {
                    // The IllegalStateException from addFragment is printed, and the click has no
                    // other effect.
                    NavigationManager.addFragment(new FilterFragment(), ContextWrapper.getString(R.string.filter_fragment));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.button_menu:
                // Returns to the map: this fragment is removed, the shared map fragment is brought
                // back, and it is told it is being returned to.
                NavigationManager.removeFragment(fragment);
                NavigationManager.moveToFragment(MapFragment.getMapFragment(), fragment.getString(R.string.map_fragment));
                MapFragment.getMapFragment().onBackTo();
            default:
                break;
        }
    }

    @Override
    public ViewGroup manageActionBar(LayoutInflater inflater, int layoutId) {
        // Inflated without a parent, so the caller decides where the bar is attached.
        ViewGroup actionBar = (ViewGroup) inflater.inflate(layoutId, null);
        actionBar.findViewById(R.id.show_menu_item).setOnClickListener(this);
        filter = (ImageView) actionBar.findViewById(R.id.filter);
        filterStatus = (TextView) actionBar.findViewById(R.id.filter_status);
        filter.setOnClickListener(this);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.left_side_menu_panel_drawer_layout);
        leftSideMenuPanel = (LinearLayout) view.findViewById(R.id.left_side_menu_panel);
        // Must follow the assignments of filter and filterStatus above, since updateFilterIcon
        // uses both.
        updateFilterIcon(fragment.getArguments().getBoolean("isFilterVisible"));
        // The route view in the action bar is made visible only in route mode; otherwise it keeps
        // its inflated visibility.
        if (MapFragment.getMapFragment().getController().isRouteMode()) {
            actionBar.findViewById(R.id.route).setVisibility(View.VISIBLE);
        }
        new MenuPanelController(ContextWrapper.getActivity(), view);
        return actionBar;
    }

    /**
     * Replaces this fragment with a new TabsFragment carrying the same arguments, so every tab
     * reloads from scratch.
     */
    public void refreshContent() {
        NavigationManager.removeFragment(fragment);
        Bundle arguments = fragment.getArguments();
        TabsFragment tabsFragment = new TabsFragment();
        tabsFragment.setArguments(arguments);
        NavigationManager.addFragment(tabsFragment, ContextWrapper.getString(R.string.tabs_fragment));
    }

    public void filter() {
        FiltersService filtersService = new FiltersService(ContextWrapper.getActivity());
        // Example: the price tab is absent (isTab2 false) and the fuel filter is now on. The tab
        // set must change, so the fragment is recreated with the same arguments. When the tab set
        // already matches, each tab controller already built refilters its list in place.
        if ((filtersService.isFuelFilterEnabled() && !isTab2) ||
                (!filtersService.isFuelFilterEnabled() && isTab2)) {
            NavigationManager.removeFragment(fragment);
            Bundle arguments = fragment.getArguments();
            TabsFragment tabsFragment = new TabsFragment();
            tabsFragment.setArguments(arguments);
            NavigationManager.addFragment(tabsFragment, ContextWrapper.getString(R.string.tabs_fragment));
        } else {
            if (tab1Controller != null) {
                tab1Controller.filter();
            }
            if (tab2Controller != null) {
                tab2Controller.filter();
            }
            if (tab3Controller != null) {
                tab3Controller.filter();
            }
        }
        // Runs in both branches, updating this controller's action-bar views.
        updateFilterIcon(fragment.getArguments().getBoolean("isFilterVisible"));
    }

    public void updateFilterIcon(boolean isFilterIconVisible) {
        // A visible icon is filled when any filter is enabled, with the count view shown beside
        // it. It is an outline with the count hidden otherwise. When the icon is not wanted, both
        // views are gone.
        if (isFilterIconVisible) {
            FiltersService filtersService = new FiltersService(ContextWrapper.getActivity());
            if (filtersService.isFilterEnabled()) {
                filter.setImageBitmap(BitmapFactory.decodeResource(ContextWrapper.getResources(),
                        R.mipmap.ic_filter_white_24dp));
                filterStatus.setText(filtersService.getEnabledFiltersCount());
                filterStatus.setVisibility(View.VISIBLE);
            } else {
                filter.setImageBitmap(BitmapFactory.decodeResource(ContextWrapper.getResources(),
                        R.mipmap.ic_filter_outline_white_24dp));
                filterStatus.setVisibility(View.GONE);
            }
        } else {
            filter.setVisibility(View.GONE);
            filterStatus.setVisibility(View.GONE);
        }
    }

    /**
     * update the item at the given position in the tab with the given sorting type
     */
    public void updateItem(int position, int sortingType, ListItem item) {
        // A null item is ignored. The sorting type picks the tab: 1 distance, 2 price, 3 rating. A
        // tab not yet built is skipped, and any other type does nothing.
        if (item != null) {
            if (sortingType == 1) {
                if (tab1Controller != null) {
                    tab1Controller.updateItem(position, item);
                }
            }
            if (sortingType == 2) {
                if (tab2Controller != null) {
                    tab2Controller.updateItem(position, item);
                }
            }
            if (sortingType == 3) {
                if (tab3Controller != null) {
                    tab3Controller.updateItem(position, item);
                }
            }
        }
    }

    /**
     * set the confirmed state of the geo object item in every tab
     */
    public void updateItem(int position, boolean confirmed) {
        // The confirmed state is applied at the same position in every tab controller that has
        // been built.
        if (tab1Controller != null) {
            tab1Controller.setItem(position, confirmed);
        }
        if (tab2Controller != null) {
            tab2Controller.setItem(position, confirmed);
        }
        if (tab3Controller != null) {
            tab3Controller.setItem(position, confirmed);
        }
    }

    /**
     * update the item at the given position in the tab with the given sorting type
     */
    public void remove(int position, int sortingType, ListItem item) {
        // Dispatches exactly like updateItem with a sorting type, calling the matching tab
        // controller's updateItem for a non-null item.
        if (item != null) {
            if (sortingType == 1) {
                if (tab1Controller != null) {
                    tab1Controller.updateItem(position, item);
                }
            }
            if (sortingType == 2) {
                if (tab2Controller != null) {
                    tab2Controller.updateItem(position, item);
                }
            }
            if (sortingType == 3) {
                if (tab3Controller != null) {
                    tab3Controller.updateItem(position, item);
                }
            }
        }
    }

    /**
     * remove item from position in the list of adapter
     */
    public void remove(int position) {
        // Each built tab's adapter drops the item at the same position and rebinds. This requires
        // each built tab to have received its first page, as getAdapter() returns null before
        // that.
        if (tab1Controller != null) {
            tab1Controller.getAdapter().removeItemAndRebind(position);
        }
        if (tab2Controller != null) {
            tab2Controller.getAdapter().removeItemAndRebind(position);
        }
        if (tab3Controller != null) {
            tab3Controller.getAdapter().removeItemAndRebind(position);
        }
    }
}
