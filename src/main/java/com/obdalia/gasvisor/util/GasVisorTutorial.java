/*
 * Runs two step-by-step showcase tours over the map screen. One covers the app bar and action
 * buttons, the other the route-mode inputs, and both use a single ShowcaseView that this object
 * drives as its own click listener. Each constructor disables the covered widgets, shows the first
 * hint and writes a preference flag; each click then advances the step counter and retargets the
 * showcase, and the last click re-enables the widgets and hides it. The static getters read those
 * flags back, defaulting to true when they were never written.
 */
package com.obdalia.gasvisor.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.fragment.MapFragment;
import com.software.shell.fab.ActionButton;

/**
 * Serves as the showcase button's listener, so each press of that button goes to onClick and moves
 * the tour on by one step.
 */
@SuppressWarnings("ResourceType")
public class GasVisorTutorial implements View.OnClickListener {

    /**
     * App bar views found by id in the map-tour constructor; in the route tour only route is set
     * and the others stay null.
     */
    private View menu, search, route, filter, filterStatus;
    /**
     * Floating buttons passed to the map-tour constructor; both are null in the route tour.
     */
    private ActionButton createButton, listBtn;
    private Activity activity;
    private ShowcaseView showcaseView;

    /**
     * Current tour position. The map tour uses 0 to 5 and the route tour starts at 10 and uses 10
     * to 14, so one switch serves both without touching the other tour's null fields; any other
     * value only increments.
     */
    private int step = 0;


    /**
     * Starts the map tour. Every covered widget and the map's click and marker handlers are
     * switched off first, so a tap during the tour cannot trigger the real action.
     */
    public GasVisorTutorial(Activity activity, ViewGroup appBar, ActionButton listBtn, ActionButton createButton) {
        this.activity = activity;
        this.listBtn = listBtn;
        this.createButton = createButton;
        this.menu = appBar.findViewById(R.id.show_menu_item);
        this.search = appBar.findViewById(R.id.item_searchMode);
        this.route = appBar.findViewById(R.id.item_routeMode);
        this.filter = appBar.findViewById(R.id.filter);
        this.filterStatus = appBar.findViewById(R.id.filter_status);

        setMapWidgetsClickable(false);
        // Stores false so showBaseHints(Activity) stops offering the map tour.
        setShowHints(activity, false);
        // Highlights the menu item first; from here onClick takes over at step 0.
        showBaseHints();
    }

    /**
     * Starts the route tour at step 10, so the first click shows the hint for autoTextTo; the
     * route_hints flag is cleared only after the first hint has been built.
     */
    public GasVisorTutorial(Activity activity, ImageView routeMode) {
        this.activity = activity;
        this.route = routeMode;

        step = 10;

        setRouteWidgetsClickable(false);
        showRouteTutorial();
        setShowRouteHints(activity, false);
    }

    /**
     * Toggles clicks on the seven bar and button views plus the map and marker listeners; it is
     * called with false on entry and true at step 5. It needs the map-tour fields, so only that
     * tour reaches it.
     */
    private void setMapWidgetsClickable(boolean isClickable) {
        listBtn.setClickable(isClickable);
        createButton.setClickable(isClickable);
        menu.setClickable(isClickable);
        search.setClickable(isClickable);
        route.setClickable(isClickable);
        filter.setClickable(isClickable);
        filterStatus.setClickable(isClickable);
        setMapClickable(isClickable);
        setMarkerClickable(isClickable);
    }

    /**
     * Re-enabling hands marker taps back to the map controller's ClusterManager; disabling clears
     * the listener, so marker taps do nothing while the tour runs.
     */
    private void setMarkerClickable(boolean isClickable) {
        if (isClickable)
            GasVisorApp.getGoogleMap().setOnMarkerClickListener(MapFragment.getMapFragment().getController().getClusterManager());
        else
            GasVisorApp.getGoogleMap().setOnMarkerClickListener(null);
    }

    /**
     * Same pattern for map taps, which go back to the controller's RouteModeHelper when
     * re-enabled.
     */
    private void setMapClickable(boolean isClickable) {
        if (isClickable)
            GasVisorApp.getGoogleMap().setOnMapClickListener(MapFragment.getMapFragment().getController().getRouteModeHelper());
        else
            GasVisorApp.getGoogleMap().setOnMapClickListener(null);
    }

    /**
     * The text inputs are switched with setEnabled rather than setClickable, so they also refuse
     * focus and typing during the tour.
     */
    private void setRouteWidgetsClickable(boolean isClickable) {
        activity.findViewById(R.id.autoTextFrom).setEnabled(isClickable);
        activity.findViewById(R.id.autoTextTo).setEnabled(isClickable);
        activity.findViewById(R.id.btn_route_directions).setClickable(isClickable);
        activity.findViewById(R.id.search_btn).setClickable(isClickable);
        activity.findViewById(R.id.filter).setClickable(isClickable);
        route.setClickable(isClickable);
        setMapClickable(isClickable);
    }

    /**
     * Alpha 0 keeps a view in the layout but invisible, which the tour uses to hide neighbouring
     * bar items so only the highlighted one shows.
     */
    private void setAlpha(float alpha, View... views) {
        for (View view : views)
            view.setAlpha(alpha);
    }

    public void showRouteTutorial() {
        showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(new ViewTarget(R.id.autoTextFrom, activity))
                .setContentText(activity.getString(R.string.start_route_hint_text))
                .setContentTitle(activity.getString(R.string.start_route_hint_title))
                .setStyle(R.style.CustomShowcaseTheme)
                .setShowcaseEventListener(null)
                .setOnClickListener(this)
                .build();

        // Moves the showcase button to the bottom-left corner with a 12dp margin.
        showcaseView.setButtonPosition(gravityLeftBottom());
    }

    /**
     * Hides every bar item except menu before highlighting menu; later steps restore and hide
     * items as the hint moves.
     */
    private void showBaseHints() {
        setAlpha(0, search, route, filter, filterStatus);

        showcaseView = new ShowcaseView.Builder(activity)
                .setTarget(new ViewTarget(menu))
                .setContentText(activity.getString(R.string.menu_hint_text))
                .setContentTitle(activity.getString(R.string.menu_hint_title))
                .setStyle(R.style.CustomShowcaseTheme)
                .setOnClickListener(this)
                .setShowcaseEventListener(null)
                .build();
        showcaseView.show();

        showcaseView.setButtonPosition(gravityLeftBottom());
    }

    /**
     * Converts 12dp to pixels by truncating density times 12; for example, density 2.625 gives
     * 31.5 and so a 31px margin on each side.
     */
    private RelativeLayout.LayoutParams gravityLeftBottom() {
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int margin = Float.valueOf(activity.getResources().getDisplayMetrics().density * 12.0f).intValue();
        lps.setMargins(margin, margin, margin, margin);

        return lps;
    }

    /**
     * Builds the same bottom-left rules and 12dp margin as gravityLeftBottom; step 1 applies it
     * and step 2 switches back.
     */
    private RelativeLayout.LayoutParams gravityLeftTop() {
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int margin = Float.valueOf(activity.getResources().getDisplayMetrics().density * 12.0f).intValue();
        lps.setMargins(margin, margin, margin, margin);
        return lps;
    }

    @Override
    public void onClick(View v) {
        // Each case prepares the hint for the next step and the shared increment below records it,
        // so the hint shown after the click at step n is the one built in case n.
        switch (step) {
            case 0:
                // Passing true animates the showcase from the previous target to the new one.
                showcaseView.setShowcase(new ViewTarget(search), true);
                showcaseView.setContentText(activity.getString(R.string.search_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.search_hint_title));
                setAlpha(1, search);
                setAlpha(0, menu, route, filter, filterStatus);
                break;
            case 1:
                showcaseView.setShowcase(new ViewTarget(route), true);
                showcaseView.setContentText(activity.getString(R.string.route_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.route_hint_title));
                showcaseView.setButtonPosition(gravityLeftTop());
                setAlpha(1, route);
                setAlpha(0, menu, search, filter, filterStatus);
                break;
            case 2:
                showcaseView.setButtonPosition(gravityLeftBottom());
                showcaseView.setShowcase(new ViewTarget(filter), true);
                showcaseView.setContentText(activity.getString(R.string.filter_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.filter_hint_title));
                setAlpha(1, filter, filterStatus);
                setAlpha(0, menu, route, search);
                break;
            case 3:
                // Step 3 brings every bar item back to full alpha, along with listBtn.
                showcaseView.setShowcase(new ViewTarget(createButton), true);
                showcaseView.setContentText(activity.getString(R.string.edit_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.edit_hint_title));
                setAlpha(1, menu, search, route, filter, filterStatus, listBtn);
                break;
            case 4:
                showcaseView.setShowcase(new ViewTarget(listBtn), true);
                showcaseView.setContentText(activity.getString(R.string.list_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.list_hint_title));
                // This is the last map hint, so the button text switches to the finish label and
                // the next click ends the tour.
                showcaseView.setButtonText(activity.getString(R.string.finish));
                setAlpha(1, menu, search, route, filter, filterStatus, createButton);
                break;
            // Ends the map tour: bar items become visible, the covered widgets and map handlers
            // are restored, and the showcase is hidden. step then becomes 6, which no case
            // handles.
            case 5:
                setAlpha(1, menu, search, route, filter, filterStatus);
                setMapWidgetsClickable(true);
                showcaseView.hide();
                break;

            case 10:
                showcaseView.setShowcase(new ViewTarget(R.id.autoTextTo, activity), true);
                showcaseView.setContentText(activity.getString(R.string.end_route_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.end_route_hint_title));
                break;

            case 11:
                showcaseView.setShowcase(new ViewTarget(R.id.btn_route_directions, activity), true);
                showcaseView.setContentText(activity.getString(R.string.swap_routes_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.swap_routes_hint_title));
                break;

            case 12:
                showcaseView.setShowcase(new ViewTarget(R.id.search_btn, activity), true);
                showcaseView.setContentText(activity.getString(R.string.build_route_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.build_route_hint_title));
                break;

            case 13:
                showcaseView.setShowcase(new ViewTarget(route), true);
                showcaseView.setContentText(activity.getString(R.string.close_route_mode_hint_text));
                showcaseView.setContentTitle(activity.getString(R.string.close_route_mode_hint_title));
                showcaseView.setButtonText(activity.getString(R.string.finish));
                break;

            // Ends the route tour by re-enabling the route inputs and map taps before hiding the
            // showcase.
            case 14:
                setRouteWidgetsClickable(true);
                showcaseView.hide();
                break;
        }
        // Advances after every click, including the one that ends a tour.
        step++;
    }

    private static void setShowHints(Activity activity, boolean flag) {
        // getPreferences keys the file by the activity's class, so the getter must be given an
        // instance of the same activity class to see this value. apply updates memory at once and
        // writes to disk in the background.
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("show_hints", flag);
        editor.apply();
    }

    /**
     * Offers the map tour only when the database file exists and "show_hints" is true, which is
     * also its default when the key was never written.
     */
    public static boolean showBaseHints(Activity activity) {
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        return DBHelper.isDatabaseFile() && settings.getBoolean("show_hints", true);
    }

    private static void setShowRouteHints(Activity activity, boolean flag) {
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("route_hints", flag);
        editor.apply();
    }

    /**
     * Stays true until the route-tour constructor has stored false.
     */
    public static boolean showRouteHints(Activity activity) {
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        return settings.getBoolean("route_hints", true);
    }
}
