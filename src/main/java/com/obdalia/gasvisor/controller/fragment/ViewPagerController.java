/*
 * Shows a gas station's details in a ViewPager and refreshes them from the server in the
 * background. The constructor reads the station from the fragment's arguments, builds the pager
 * through init(), and starts checkForUpdates() only on first creation. checkForUpdates() fetches
 * the station's data off the main thread, writes it to the local database and reads it back.
 * updateViewPager() then pushes the stored copy into the information tab, the prices tab and the
 * list item in the tabs fragment. geoObject and pagerAdapter are shared by these steps, so init()
 * must run before any update arrives.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.PagerAdapter;
import com.obdalia.gasvisor.api.request.UpdatesApi;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.fragment.TabsFragment;
import com.obdalia.gasvisor.fragment.station.StationFragment;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.service.UpdateService;
import com.obdalia.gasvisor.util.JSONParser;

public class ViewPagerController {

    private PagerAdapter pagerAdapter;
    private View view;
    private StationFragment fragment;
    private GeoObject geoObject;

    /**
     * The view must already contain R.id.pager, and the fragment's arguments carry the station
     * under "gasStation" plus the optional "currentItem", "position" and "type" ints.
     */
    public ViewPagerController(View view, StationFragment stationFragment, Bundle savedInstanceState) {
        this.view = view;
        this.fragment = stationFragment;

        try {
            geoObject = stationFragment.getArguments().getParcelable("gasStation");
            FlurryTracker.viewInfoEvent(geoObject);      //sending information about viewing info tab
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here (for example missing arguments) asks the fragment to go back, but
            // execution continues into init() with geoObject possibly left null.
            stationFragment.onBackPressed();
        }

        init();

        // A non-null saved state means the fragment is being recreated, such as after a rotation,
        // so the server request is not repeated.
        if (savedInstanceState == null)
            checkForUpdates();
    }

    private void init() {
        ViewPager vp = (ViewPager) view.findViewById(R.id.pager);
        pagerAdapter = new PagerAdapter(fragment);
        vp.setAdapter(pagerAdapter);
        try {
            // Bundle.getInt returns 0 for a missing key, so the first tab is shown when
            // "currentItem" was never put; the catch covers arguments being null.
            vp.setCurrentItem(fragment.getArguments().getInt("currentItem"));
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void checkForUpdates() {
        if (DBHelper.isDatabaseFile() && InternetController.isInternetConnection()){
            AsyncTask<Void, Void, GeoObject> task = new AsyncTask<Void, Void, GeoObject>() {
                @Override
                protected GeoObject doInBackground(Void... params) {
                    GeoObject updatedGeoObject = null;

                    String response = UpdatesApi.getUpdatesForGeoObject(fragment.getActivity(), geoObject.getKey());
                    // The response is ignored while UpdateService is running, so a per-station
                    // write does not overlap a full update of the database.
                    if (response != null && !response.isEmpty() && !UpdateService.isRunning(fragment.getContext())) {
                        GeoObjectService geoObjectService = new GeoObjectService(fragment.getContext());
                        GeoObject remoteGeoObject = JSONParser.parseGeoObject(response);

                        geoObjectService.update(remoteGeoObject, true, true, false);

                        // The station is read back by key after the update, so the UI gets the
                        // stored row rather than the raw parsed object.
                        updatedGeoObject = geoObjectService.getByKey(remoteGeoObject.getKey());
                    }
                    return updatedGeoObject;
                }

                @Override
                protected void onPostExecute(GeoObject upGeoObject) {
                    // A null result means there was no response or the update was skipped, and
                    // then the UI is left unchanged.
                    if (upGeoObject != null) {
                        updateViewPager(upGeoObject);
                    }
                }
            };
            task.execute();
        }
    }

    public void updateViewPager(GeoObject upGeoObject) {
        // Each tab is refreshed only when its controller exists; if a tab has no controller yet,
        // that tab is skipped and the others still update.
        if (pagerAdapter.getInformationFragment().getController() != null) {
            // The rating is copied into the held geoObject so later reads of this controller's
            // station see the new value.
            geoObject.setRating(upGeoObject.getRating());
            pagerAdapter.getInformationFragment().getController().displayStationInformation(upGeoObject);
        }

        if (pagerAdapter.getPricesFragment().getController() != null)
            pagerAdapter.getPricesFragment().getController().updateAdapter(upGeoObject.getFuelList());

        try {
            // Once the fragment is detached, getActivity() returns null and a NullPointerException
            // is thrown; a lost fragment manager throws IllegalStateException, so both are caught
            // and the list refresh is dropped.
            TabsFragment tabsFragment = (TabsFragment) fragment.getActivity().getSupportFragmentManager().findFragmentByTag(fragment.getString(R.string.tabs_fragment));
            if (tabsFragment != null)
                tabsFragment.getController().updateItem(fragment.getArguments().getInt("position"), fragment.getArguments().getInt("type"), new GeoObjectService(fragment.getContext()).getAsListItem(upGeoObject.getKey()));
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    public PagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

}
