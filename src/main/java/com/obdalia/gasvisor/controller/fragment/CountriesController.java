/*
 * Lists countries in two stages: offline countries from the local database are shown at once,
 * then, when online and the database-file check passes, a background task downloads the full list.
 * A non-empty download replaces the adapter with every downloaded country, and those also saved
 * locally are flagged as saved. An empty download keeps the offline list.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.adapter.CountriesListAdapter;
import com.obdalia.gasvisor.api.request.DownloadApi;
import com.obdalia.gasvisor.controller.InternetController;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.model.Country;

import java.util.ArrayList;

public class CountriesController {

    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    public CountriesController(final Context context, View rootView) {

        init(rootView, context);

        // init runs first because displaySavedCountries uses recyclerView and progressBar.
        displaySavedCountries(context);
    }

    private void init(View rootView, Context context) {

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
    }

    private void displaySavedCountries(final Context context) {

        final ArrayList<Country> countries = new GeoObjectService(context).getOfflineCountries();

        CountriesListAdapter adapter = new CountriesListAdapter(countries);
        recyclerView.setAdapter(adapter);

        if (InternetController.isInternetConnection() && DBHelper.isDatabaseFile()) {

            AsyncTask<Void, Void, ArrayList<Country>> task = new AsyncTask<Void, Void, ArrayList<Country>>() {

                @Override
                protected void onPreExecute() {

                    // The spinner shows only when there is no offline country to look at.
                    if (countries.size() == 0) {

                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                protected ArrayList<Country> doInBackground(Void... params) {

                    return DownloadApi.getCountriesList(context);
                }

                @Override
                protected void onPostExecute(ArrayList<Country> result) {

                    progressBar.setVisibility(View.GONE);

                    // An empty result leaves the offline adapter in place; the spinner is hidden
                    // either way.
                    if (result.size() > 0) {

                        CountriesListAdapter newAdapter = new CountriesListAdapter(getAllAvailableCountries(context, result));
                        recyclerView.setAdapter(newAdapter);
                    }
                }
            };

            task.execute();
        }
    }

    /**
     * Keeps the download order and flags each country that the saved list contains, using
     * Country's own equals. Example: downloaded A, B and C with only B saved gives A, B, C where
     * only B is flagged saved. The downloaded objects themselves are modified, not copied.
     */
    private ArrayList<Country> getAllAvailableCountries(Context context, ArrayList<Country> countries) {

        final ArrayList<Country> newCountries = new ArrayList<>();

        final ArrayList<Country> savedCountries = new GeoObjectService(context).getAllSavedCountries();

        for (Country country : countries) {

            if (savedCountries.contains(country)) {

                country.setSaved(true);
            }

            newCountries.add(country);
        }

        return newCountries;
    }
}
