/*
 * Binds each country row to its localized name, an icon for download or update, the time of the
 * last update and a station count. An unsaved country's button opens a download dialog. On
 * confirm, the dialog starts ExtraDownloadService and writes "is_downloading" and "code_download"
 * to the activity's private preferences. A saved country's button opens an update dialog. On
 * confirm, it starts UpdateService and waits for an "UPDATE_SERVICE" broadcast to stop the
 * spinning icon. Both buttons do nothing while UpdateService runs or the download flag is set. On
 * each bind, the same preference keys decide whether a row shows the download animation.
 */
package com.obdalia.gasvisor.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.controller.StationController;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.manager.UpdateManager;
import com.obdalia.gasvisor.model.Country;
import com.obdalia.gasvisor.service.ExtraDownloadService;
import com.obdalia.gasvisor.service.UpdateService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * An adapter for displaying the list of countries. For each country, a
 * user can start the download or the update of the country data
 *
 */
public class CountriesListAdapter extends RecyclerView.Adapter<CountriesListAdapter.ViewHolder> {

    private LayoutInflater lInflater;
    private ArrayList<Country> countriesList;
    /**
     * The global last update time, read once in the constructor. A saved row shows whichever is
     * later, this or the country's own update time.
     */
    private long date = 0;

    public CountriesListAdapter(ArrayList<Country> countriesList){
        this.countriesList = countriesList;
        date = new InfoService(ContextWrapper.getActivity()).getLastDate();
    }


    /**
     * Static so that the static updateListener and confirmCountryUpdate methods can take it as a
     * parameter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView country;
        public TextView itemInfo;
        public TextView itemStations;
        public TextView itemProgress;

        public ImageView download;
        public ProgressBar progressBar;
        /**
         * The icon the layout gives the button, kept before any bind replaces it. Rows for unsaved
         * countries can then get it back after a holder was used for a saved country's sync icon.
         */
        private Drawable defaultDownloadIcon;

        public ViewHolder(View v) {
            super(v);
            country = (TextView) v.findViewById(R.id.item_country);
            download = (ImageView) v.findViewById(R.id.button_download);
            defaultDownloadIcon = download.getDrawable();
            itemInfo = (TextView) v.findViewById(R.id.item_info);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
            itemProgress = (TextView) v.findViewById(R.id.item_progress);
            itemStations = (TextView) v.findViewById(R.id.item_stations);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                               .inflate(R.layout.item_countries_list, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * True only when a download is flagged and the flagged code equals this country's code.
     * confirmExtraDownload writes both keys together.
     */
    private boolean isActiveDownloadingForCountry(String countryCodeName) {
        return ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("is_downloading", false)
                && countryCodeName.equals(ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getString("code_download", ""));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Country country = countriesList.get(position);
        // A Locale with an empty language and the country code gives the country's name in the
        // device's default language.
        holder.country.setText(new Locale("", country.getCode()).getDisplayCountry());
        // This only starts the download animation. It never clears one.
        checkIfDownloading(country, holder);

        if (country.isSaved()) {
            displaySavedCountryData(country, holder);
        } else {
            // Sets the download icon explicitly because a recycled holder may still show the sync
            // bitmap from a saved row.
            holder.download.setImageDrawable(holder.defaultDownloadIcon);
            holder.itemInfo.setVisibility(View.GONE);
            holder.download.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The same busy check that updateListener uses. While an update service runs
                    // or any country is downloading, the tap does nothing.
                    boolean  isContextOccupied = UpdateService.isRunning(ContextWrapper.getActivity())
                            || ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("is_downloading", false);
                    if (!isContextOccupied) {
                        confirmExtraDownload(country.getCode(), holder);
                    }
                }
            });
        }

        showStationCount(country, holder);
    }

    private void showStationCount(Country country, ViewHolder holder) {
        // With a count of zero or less, the station view keeps whatever visibility it had.
        if (country.getCount() > 0) {
            holder.itemStations.setText(StationController.formatStationsCount(ContextWrapper.getActivity(), country.getCount()));
            holder.itemStations.setVisibility(View.VISIBLE);
        }
    }

    private void checkIfDownloading(Country country, ViewHolder holder) {
        boolean isDownloading = isActiveDownloadingForCountry(country.getCode());
        if (isDownloading) {
            holder.download.startAnimation(AnimationUtils.loadAnimation(ContextWrapper.getActivity(), R.anim.anim_download));
        }
    }

    private void displaySavedCountryData(Country country, ViewHolder holder) {
        // The country's own update time is stored under its code as the key. When that key is
        // missing, InfoService's current last date is used.
        long lastCountryUpdate = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getLong(country.getCode(), new InfoService(ContextWrapper.getActivity()).getLastDate());
        holder.download.setImageBitmap(BitmapFactory.decodeResource(ContextWrapper.getResources(), R.mipmap.ic_sync_white_18dp));
        holder.download.setOnClickListener(updateListener(ContextWrapper.getActivity(), country.getCode(), holder));
        if (lastCountryUpdate != 0) {
            holder.itemInfo.setVisibility(View.VISIBLE);
            // Shows the later of the two times. For example, with date 1000 and lastCountryUpdate
            // 800 the period comes from 1000; with lastCountryUpdate 1200 it comes from 1200.
            holder.itemInfo.setText(date > lastCountryUpdate ? DateManager.getUpdatePeriod(date) : DateManager.getUpdatePeriod
                    (lastCountryUpdate));
        } else {
            // INVISIBLE keeps the row's space, unlike the GONE used for unsaved countries.
            holder.itemInfo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The click tests UpdateService against the given context. The download flag is still read
     * from ContextWrapper's activity preferences.
     */
    public static View.OnClickListener updateListener(final Context context, final String countryCodeName, final ViewHolder holder) {
         return new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 boolean isContextOccupied = UpdateService.isRunning(context)
                         || ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean("is_downloading", false);
                 if (!isContextOccupied) {
                     confirmCountryUpdate(context, countryCodeName, holder);
                 }
             }
         };
    }

    /**
     * Asks before updating. On "yes" it spins the button, starts UpdateService with the country
     * code and a start date, and listens for completion. The dialog can be dismissed without
     * choosing.
     */
    public static void confirmCountryUpdate(final Context context, final String countryCodeName, final ViewHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.update_alert))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // start rotating the update button
                        Animation rotationAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_anim);
                        // With an INFINITE repeat count the rotation runs until clearAnimation in
                        // the receiver below.
                        rotationAnim.setRepeatCount(Animation.INFINITE);
                        holder.download.startAnimation(rotationAnim);

                        // launch update service
                        Intent intent = new Intent(context, UpdateService.class);
                        intent.putExtra("code", countryCodeName);

                        // Yesterday at the current time of day, used as the default start date.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH, -1);

                        // When "<code>_update" is true or missing, the date is yesterday.
                        // Otherwise it is the country's stored update time, or yesterday if none
                        // is stored.
                        long date = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(countryCodeName + "_update", true) ?
                                    calendar.getTimeInMillis() :
                                    ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE).getLong(countryCodeName, calendar.getTimeInMillis());

                        intent.putExtra("date", date);

                        // A new receiver is registered on every confirmed update and is
                        // unregistered on the first "UPDATE_SERVICE" broadcast, after it stops
                        // this holder's animation.
                        final Context registeringContext = context;
                        // The receiver is registered before startService, so a broadcast sent as
                        // soon as the service runs is still caught.
                        context.registerReceiver(new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Unregisters through the context that registered it, not the
                                // context passed to onReceive.
                                registeringContext.unregisterReceiver(this);
                                holder.download.clearAnimation();
                                // Shows the update period measured from the moment the broadcast
                                // arrives.
                                holder.itemInfo.setText(DateManager.getUpdatePeriod(System.currentTimeMillis()));
                            }
                        }, new IntentFilter("UPDATE_SERVICE"));

                        context.startService(intent);
                        UpdateManager.updateCountryDate(countryCodeName, false);
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Requests a country download from ExtraDownloadService using the "extra" action, the
     * "isCountry" flag and the country code.
     */
    private void launchDownload(String countryCodeName) {
        Intent intentDownload = new Intent(ContextWrapper.getActivity(), ExtraDownloadService.class);
        intentDownload.setAction("extra");
        intentDownload.putExtra("isCountry", true);
        intentDownload.putExtra("code", countryCodeName);
        ContextWrapper.getActivity().startService(intentDownload);
    }

    /**
     * On "download", the confirmation dialog starts the service and registers the receiver for the
     * download result. It then animates the button, shows the progress bar, hides the station
     * count and flags the download in preferences.
     */
    public void confirmExtraDownload(final String countryCodeName, final ViewHolder holder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ContextWrapper.getActivity());
        builder.setMessage(ContextWrapper.getString(R.string.confirm_download) + " " + new Locale("", countryCodeName).getDisplayCountry() + "?")
                .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        launchDownload(countryCodeName);
                        ExtraDownloadService.registerExtraDownloadReceiver(ContextWrapper.getActivity(), countryCodeName, holder);
                        holder.download.startAnimation(AnimationUtils.loadAnimation(ContextWrapper.getActivity(), R.anim.anim_download));
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.itemStations.setVisibility(View.GONE);

                        // apply writes to memory at once and to disk later, so the busy checks and
                        // isActiveDownloadingForCountry see the flag on the next tap or bind.
                        SharedPreferences pref = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("is_downloading", true);
                        editor.putString("code_download", countryCodeName);
                        editor.apply();
                    }
                })
                .setNegativeButton(ContextWrapper.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items move.
        return position;
    }

    @Override
    public int getItemCount() {
        // Returns 0 when no list was given.
        try {
            return countriesList.size();
        } catch (NullPointerException e) {
            return 0;
        }
    }
}
