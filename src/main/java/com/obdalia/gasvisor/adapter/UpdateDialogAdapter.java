/*
 * Lists countries, each with its localized name and how long ago it was last updated. The date
 * shown is the later of a global last date read once at construction and a per-country date kept
 * in the activity's private preferences under the country code.
 */
package com.obdalia.gasvisor.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.manager.DateManager;
import com.obdalia.gasvisor.model.Country;

import java.util.ArrayList;
import java.util.Locale;

public class UpdateDialogAdapter extends RecyclerView.Adapter<UpdateDialogAdapter.ViewHolder> {

    private ArrayList<Country> countriesList;

    /**
     * Global last update time from InfoService, cached for every row.
     */
    private long date = 0;

    public UpdateDialogAdapter(ArrayList<Country> countriesList) {
        this.countriesList = countriesList;
        date = new InfoService(ContextWrapper.getActivity()).getLastDate();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView country;

        public TextView itemInfo;

        public ViewHolder(View v) {
            super(v);
            country = (TextView) v.findViewById(R.id.item_country);
            itemInfo = (TextView) v.findViewById(R.id.item_info);
        }
    }

    @Override
    public UpdateDialogAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_update, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UpdateDialogAdapter.ViewHolder holder, int position) {

        final Country country = countriesList.get(position);

        // A Locale with empty language and the country code yields the country's name in the
        // device's default language.
        holder.country.setText(new Locale("", country.getCode()).getDisplayCountry());

        // When no date is stored for this code, InfoService's last date is read again as the
        // default.
        long lastDate = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE)
                .getLong(country.getCode(), new InfoService(ContextWrapper.getActivity()).getLastDate());

        // Shows the later date: cached 1000 and stored 800 show 1000; equal values show the same
        // either way.
        holder.itemInfo.setText(date > lastDate ? DateManager.getUpdatePeriod(date) :
                DateManager.getUpdatePeriod(lastDate));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        int count = 0;
        try {
            count = countriesList.size();
        } catch (NullPointerException ignored) {}
        return count;
    }
}
