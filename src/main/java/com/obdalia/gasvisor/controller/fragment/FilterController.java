/*
 * Builds a filter panel with three horizontal lists (brands, fuel types, services) and a "show
 * without fuel" checkbox stored in the "GasVisor" shared preferences under "show_no_fuel". The
 * constructor reads the stored checkbox value, creates a Handler on its own thread, and starts a
 * background task. That task loads each list and posts it through sendMessage, and handleMessage
 * builds and attaches the matching adapter on the thread that created the Handler. applyFilters
 * collects the selected values from any adapter that has loaded and starts ApplyFilterTask only
 * when needToFilter reports a change. resetFilters rebuilds all three adapters with their
 * selections cleared.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.android.gms.maps.model.VisibleRegion;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.BrandFilterAdapter;
import com.obdalia.gasvisor.adapter.FuelFilterAdapter;
import com.obdalia.gasvisor.adapter.ServiceFilterAdapter;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.FlurryTracker;
import com.obdalia.gasvisor.db.service.FiltersService;
import com.obdalia.gasvisor.db.service.FuelService;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.model.FilterItem;
import com.obdalia.gasvisor.task.ApplyFilterTask;

import java.util.ArrayList;
import java.util.List;

public class FilterController {

    private Context context;

    private View view;
    private RecyclerView brandRecyclerView;
    private RecyclerView fuelRecyclerView;
    private RecyclerView serviceRecyclerView;
    private BrandFilterAdapter brandFilterAdapter;
    private FuelFilterAdapter fuelFilterAdapter;
    private ServiceFilterAdapter serviceFilterAdapter;
    /**
     * isReset is set only by resetFilters and makes needToFilter return true. showWithoutFuel
     * keeps the stored value from construction so it can be compared with the live checkbox state.
     */
    private boolean isReset = false, showWithoutFuel;
    private CheckBox checkBox;
    private Handler handler;

    public FilterController(View v, Context c) {
        view = v;
        context = c;
        SharedPreferences sharedPreferences = context.getSharedPreferences("GasVisor", Context.MODE_PRIVATE);
        // If the preference has never been written, it defaults to false.
        showWithoutFuel = sharedPreferences.getBoolean("show_no_fuel", false);
        initialize();
        // The handler must exist before getFilters runs, because the background thread calls
        // sendMessage, which posts to it.
        handler = createHandler();
        getFilters();
    }

    private void initialize(){
        brandRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        fuelRecyclerView = (RecyclerView) view.findViewById(R.id.filter_fuel_recyclerView);
        serviceRecyclerView = (RecyclerView) view.findViewById(R.id.filter_services_recyclerView);

        brandRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        fuelRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        serviceRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        checkBox.setChecked(showWithoutFuel);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("GasVisor", Context.MODE_PRIVATE);
                // The new state is written right away, but the showWithoutFuel field keeps its
                // value from construction, so needToFilter can still see that the checkbox
                // changed.
                sharedPreferences.edit().putBoolean("show_no_fuel", isChecked).apply();
            }
        });
    }

    // Message types: 1 - brands, 2 - fuel types, 3 - services
    private Handler createHandler() {
        // A Handler built without a Looper is bound to the Looper of the thread that creates it,
        // so handleMessage runs there rather than on the background thread that posts.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The codes match sendMessage: 1 for brands, 2 for fuel types, 3 for services. Any
                // other code is ignored.
                switch (msg.what) {
                    case 1: {
                        // The bundle key must match the one sendMessage uses for the same code,
                        // otherwise the list read here is null.
                        ArrayList<FilterItem> items = msg.getData().getParcelableArrayList("brandList");
                        brandRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                        brandFilterAdapter = new BrandFilterAdapter(context, items);
                        brandRecyclerView.setAdapter(brandFilterAdapter);
                        break;
                    }
                    case 2: {
                        ArrayList<FilterItem> items = msg.getData().getParcelableArrayList("fuelList");
                        brandRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                        // Each list has its own progress bar, so each section stops loading on its
                        // own as its message arrives.
                        view.findViewById(R.id.fuel_progressBar).setVisibility(View.GONE);
                        fuelFilterAdapter = new FuelFilterAdapter(context, items);
                        fuelRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                        fuelRecyclerView.setAdapter(fuelFilterAdapter);
                        break;
                    }
                    case 3: {
                        ArrayList<FilterItem> items = msg.getData().getParcelableArrayList("serviceList");
                        brandRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                        view.findViewById(R.id.service_progressBar).setVisibility(View.GONE);
                        serviceFilterAdapter = new ServiceFilterAdapter(context, items);
                        serviceRecyclerView.setAdapter(serviceFilterAdapter);
                        serviceRecyclerView.setBackgroundColor(ContextCompat.getColor(context, R.color.blue_main));
                        break;
                    }

                }
            }
        };
    }

    private void sendMessage(int type, ArrayList<FilterItem> items){

        // The list goes into a bundle under a key that depends on the type. For a type outside 1
        // to 3 the bundle is empty, and the handler ignores that message anyway.
        Message msg = new Message();
        Bundle bundle = new Bundle();

        msg.what = type;
        switch (type) {
            case 1:
                bundle.putParcelableArrayList("brandList", items);
                break;
            case 2:
                bundle.putParcelableArrayList("fuelList", items);
                break;
            case 3:
                bundle.putParcelableArrayList("serviceList", items);
                break;

        }
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void getFilters() {

        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            VisibleRegion visibleRegion;

            @Override
            protected void onPreExecute() {
                try {
                    // The visible region is read in onPreExecute, on the calling thread, before
                    // the background work starts. If the map or its projection is null, the
                    // NullPointerException is caught, visibleRegion stays null, and that null is
                    // passed to getBrandsList.
                    visibleRegion = GasVisorApp.getGoogleMap().getProjection().getVisibleRegion();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {

                // Fuel types, then services, then brands are loaded one after another, and each
                // list is posted as soon as it is ready, so each section can appear before the
                // next query finishes.
                sendMessage(2, new FuelService(context).getFuelTypes());
                sendMessage(3, new FiltersService(context).getServicesList());
                sendMessage(1, new GeoObjectService(context).getBrandsList(visibleRegion));

                return null;
            }
        };

        // The thread pool executor lets this load run without waiting behind other AsyncTasks on
        // the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void applyFilters() {

        List<FilterItem> brandsList, fuelList, servicesList;
        // An adapter is null until its list has been delivered, and in that case an empty
        // selection is used for it.
        if (brandFilterAdapter == null)
            brandsList = new ArrayList<>();
        else
            brandsList = brandFilterAdapter.getSelectedValues();
        if (serviceFilterAdapter == null)
            servicesList = new ArrayList<>();
        else
            servicesList = serviceFilterAdapter.getSelectedValues();
        if (fuelFilterAdapter == null)
            fuelList = new ArrayList<>();
        else
            fuelList = fuelFilterAdapter.getSelectedValues();

        // The event is tracked on every call, even when needToFilter then skips applying the
        // filters.
        FlurryTracker.eventFilter(brandsList, fuelList, servicesList);
        if (needToFilter()) {
            // The array order is brands, fuel, services, the same order that was just sent to the
            // tracker.
            new ApplyFilterTask(context, new List[]{brandsList, fuelList, servicesList})
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private boolean needToFilter() {

        // For example, if no list selection changed and no reset happened, but the checkbox went
        // from false (as stored at construction) to true, only the last clause is true and the
        // filter still runs.
        return (brandFilterAdapter != null && brandFilterAdapter.isFilterChanged()) ||
                (fuelFilterAdapter != null && fuelFilterAdapter.isFilterChanged()) ||
                (serviceFilterAdapter != null && serviceFilterAdapter.isFilterChanged()) ||
                isReset ||
                showWithoutFuel != checkBox.isChecked();
    }

    public void resetFilters() {
        // isReset is set first. If an adapter has not been created yet, calling resetSelected on
        // it throws, and the catch skips the resets after it, while the adapters before it stay
        // replaced and isReset stays true.
        try {
            isReset = true;
            brandFilterAdapter = new BrandFilterAdapter(context, brandFilterAdapter.resetSelected());
            brandRecyclerView.setAdapter(brandFilterAdapter);

            fuelFilterAdapter = new FuelFilterAdapter(context, fuelFilterAdapter.resetSelected());
            fuelRecyclerView.setAdapter(fuelFilterAdapter);

            serviceFilterAdapter = new ServiceFilterAdapter(context, serviceFilterAdapter.resetSelected());
            serviceRecyclerView.setAdapter(serviceFilterAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
