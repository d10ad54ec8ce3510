/*
 * Shows the fuel list of one station and lets the user refresh it, edit it, or save a single fuel.
 * The station comes from the "gasStation" bundle argument, and an empty GeoObject is built instead
 * when reading that argument throws. A swipe-to-refresh asks the server for updates to that
 * station's key, writes them to the local database through GeoObjectService, reads the station
 * back, and rebuilds the list. The edit button opens EditModeFragment for authorized users, and a
 * scroll listener animates that button out and back in.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.FuelListAdapter;
import com.obdalia.gasvisor.api.request.UpdatesApi;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.controller.view.BtnAnimController;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.db.service.UserService;
import com.obdalia.gasvisor.dialog.DialogManager;
import com.obdalia.gasvisor.fragment.EditModeFragment;
import com.obdalia.gasvisor.manager.NavigationManager;
import com.obdalia.gasvisor.model.Fuel;
import com.obdalia.gasvisor.model.GeoObject;
import com.obdalia.gasvisor.service.UpdateService;
import com.obdalia.gasvisor.task.EditItemsTask;
import com.obdalia.gasvisor.util.JSONParser;

import java.util.ArrayList;

public class FuelListController implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private Context context;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ArrayList<Fuel> fuelList = new ArrayList<>();
    private FuelListAdapter adapter;
    private TextView textView;
    private GeoObject geoObject;

    public FuelListController(Context c, View v, Bundle b) {
        context = c;

        try {
            // If the bundle itself is null, the exception is caught and an empty GeoObject is
            // built, so the steps that follow always have an object to read.
            geoObject = b.getParcelable("gasStation");
        } catch (Exception e) {
            e.printStackTrace();
            geoObject = new GeoObject.Builder().build();
        }

        fuelList = geoObject.getFuelList();
        // initialize must run before updateAdapter, because updateAdapter uses the text view and
        // the recycler view it looks up.
        initialize(v);
        updateAdapter(fuelList);
    }

    private void initialize(View v) {
        v.findViewById(R.id.button_edit).setOnClickListener(this);
        textView = (TextView) v.findViewById(R.id.fuel_massage);
        recyclerView = (RecyclerView) v.findViewById(R.id.fuel_price_recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        final BtnAnimController animController = new BtnAnimController(v.findViewById(R.id.button_edit));

        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // For example, a fling with dy = 5 while the list is settling animates the button
                // out to GONE, and a drag with dy = 0 or less animates it back to VISIBLE. A value
                // of exactly dy = 1 matches neither branch.
                if (dy > 1 && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_SETTLING) {
                    animController.startAnim(AnimationUtils.loadAnimation(context, R.anim.anim_out), View.GONE);
                } else if (dy < 1 && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    animController.startAnim(AnimationUtils.loadAnimation(context, R.anim.anim_in), View.VISIBLE);
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void updateAdapter(ArrayList<Fuel> fuelList) {

        // A new adapter replaces the old one on each call, and it is given the station id along
        // with the fuels.
        adapter = new FuelListAdapter(context, geoObject.getId(), fuelList);

        if (adapter.getItemCount() == 0) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        recyclerView.setAdapter(adapter);
    }

    public void updateItem(int position, boolean confirmed) {
        // The position indexes the current adapter, which updateAdapter replaces on every refresh.
        adapter.setItem(position, confirmed);
    }

    @Override
    public void onClick(View v) {
        EditModeFragment editModeFragment;
        switch (v.getId()) {
            case R.id.button_edit:
                UserService dbService = new UserService(context);
                // Authorized users get EditModeFragment with the current station under
                // "geoObject". Everyone else gets the authorized-only alert.
                if (dbService.isUserAuthorized()) {
                    editModeFragment = new EditModeFragment();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("geoObject", geoObject);
                    editModeFragment.setArguments(bundle);
                    NavigationManager.addFragment(editModeFragment, context.getString(R.string.edit_mode_fragment));
                } else if (!dbService.isUserAuthorized()) {
                    DialogManager.onlyForAuthorizedAlert();
                } else {
                    DialogManager.cancelableDialog("You haven't permissions to edit fuel");
                }
                break;
        }
    }

    public void saveChanges(FragmentActivity activity, Fuel fuel){
        // The single fuel is wrapped in a list because EditItemsTask takes a list of fuels.
        ArrayList<Fuel> fuels = new ArrayList<>();
        fuels.add(fuel);
        new EditItemsTask(activity, fuels, geoObject, false).execute(false);
    }

    @Override
    public void onRefresh() {
        checkForUpdates();
    }

    private void checkForUpdates() {
        AsyncTask<Void, Void, GeoObject> asyncTask = new AsyncTask<Void, Void, GeoObject>() {
            @Override
            protected void onPreExecute() {
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            protected GeoObject doInBackground(Void... voids) {
                // The server is asked only when the local database file exists and there is a
                // connection. The update is also skipped while UpdateService reports that it is
                // running, and in any of these cases the result is null.
                if (DBHelper.isDatabaseFile() && InternetController.isInternetConnection()) {
                    String data = UpdatesApi.getUpdatesForGeoObject(context, geoObject.getKey());
                    if (data != null && !data.isEmpty() && !UpdateService.isRunning(context)) {
                        GeoObjectService geoObjectService = new GeoObjectService(context);
                        geoObjectService.update(JSONParser.parseGeoObject(data), true, true, false);
                        // The station is read back by key after the update, so the list shows what
                        // was actually stored.
                        return geoObjectService.getByKey(geoObject.getKey());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(GeoObject geoObject) {
                if (geoObject != null) {
                    // The parameter shadows the field, so the outer instance is named explicitly
                    // to replace the shown station.
                    FuelListController.this.geoObject = geoObject;
                    fuelList = geoObject.getFuelList();
                    updateAdapter(fuelList);
                }
                // The refresh indicator is cleared in every case, including when nothing was
                // updated and the result is null.
                swipeRefreshLayout.setRefreshing(false);
            }
        };
        asyncTask.execute();
    }

}
