package com.obdalia.gasvisor.view.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.FuelSettings;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.app.SettingStorage;
import com.obdalia.gasvisor.screens.SettingsActivity;

import java.util.List;

/**
 * Rows of the settings screens: the sections of the top-level list (name and current value; a tap
 * opens the section), or the cars (name, fuel and consumption; a tap selects the car, a long press
 * opens the activity's edit/delete menu with the row's EntryWrapper as the view's tag).
 */
public class SettingListAdapter extends ArrayAdapter<Object> {

    private final int mLayout;
    private final SettingsActivity.mType mType;

    public SettingListAdapter(Context context, int layout, List<Object> items, SettingsActivity.mType type) {
        super(context, layout, items);
        mLayout = layout;
        mType = type;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every text, check state and listener is set again
        // below so nothing carries over from its previous item.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        TextView name = (TextView) row.findViewById(R.id.name);
        TextView value = (TextView) row.findViewById(R.id.additional_info);
        final Object item = getItem(position);
        // The tag is the row's item. For car rows that is the EntryWrapper the context menu reads.
        row.setTag(item);
        if (mType == SettingsActivity.mType.CAR) {
            // In CAR mode every item must be an EntryWrapper, and in any other mode a
            // SettingSections; otherwise these casts throw ClassCastException.
            EntryWrapper wrapper = (EntryWrapper) item;
            FuelSettings.Entry entry = wrapper.getEntry();
            name.setText(entry.getName());
            // Shows the fuel category, a comma and the consumption value.
            value.setText(entry.getFuelCategory() + ", " + entry.getFuelConsumption().getConsumption());
            ((CompoundButton) row.findViewById(R.id.selected)).setChecked(wrapper.isSelected());
            ((Activity) getContext()).registerForContextMenu(row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at each bind, so a recycled row selects the item it
                    // shows now.
                    selectCar(position);
                }
            });
        } else {
            final SettingsActivity.SettingSections section = (SettingsActivity.SettingSections) item;
            name.setText(section.getName());
            value.setText(section.getValue());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    section.openSetting();
                }
            });
        }
        return row;
    }

    /**
     * Rows follow the order of the car list, so the row position is the car's index.
     */
    private void selectCar(int position) {
        FuelSettings fuelSettings = GasVisorApp.getInstance().getSettings().getFuelSettings();
        // The stored index and the wrappers' flags are both updated, so the settings and the
        // checkboxes agree.
        fuelSettings.setSelectedEntryIndex(position);
        for (int i = 0; i < getCount(); i++) {
            ((EntryWrapper) getItem(i)).mSelected = i == position;
        }
        // Saved at once, so the selected car persists beyond this screen.
        new SettingStorage(getContext()).saveSettings(GasVisorApp.getInstance().getSettings());
        // Rebinds every row, so the previously checked car's switch is cleared too.
        notifyDataSetChanged();
    }

    /**
     * A car row: the car and whether it is the selected one.
     */
    public static class EntryWrapper {

        private final FuelSettings.Entry mEntry;
        /**
         * Not final: selectCar rewrites it from the enclosing adapter.
         */
        private boolean mSelected;

        public EntryWrapper(FuelSettings.Entry entry, boolean selected) {
            mEntry = entry;
            mSelected = selected;
        }

        public FuelSettings.Entry getEntry() {
            return mEntry;
        }

        public boolean isSelected() {
            return mSelected;
        }
    }
}
