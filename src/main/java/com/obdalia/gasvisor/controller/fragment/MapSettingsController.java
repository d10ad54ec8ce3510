/*
 * Keeps the map-type radio buttons and the stored map type in step. The constructor binds the
 * radio group and its three buttons, then checks the button that matches the int stored under
 * "map_type" in the activity's private preferences, defaulting to the normal type. Each later
 * change in the group applies the chosen type to the app's shared map through MapController and
 * writes it back under the same key, so the next time this view is built the same button starts
 * checked.
 */
package com.obdalia.gasvisor.controller.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.controller.MapController;
import com.obdalia.gasvisor.core.ContextWrapper;

public class MapSettingsController implements RadioGroup.OnCheckedChangeListener {

    private Context context;
    private RadioButton typeHybrid;
    private RadioButton typeNormal;
    private RadioButton typeTerrain;

    public MapSettingsController(Context context, View view) {
        this.context = context;
        init(view);
        setMapTypeSelected();
    }

    private void init(View view) {
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        // The listener is registered before setMapTypeSelected runs, so checking the stored button
        // in the constructor also fires onCheckedChanged, which reapplies and re-saves that same
        // type.
        radioGroup.setOnCheckedChangeListener(this);

        typeHybrid = (RadioButton) view.findViewById(R.id.type_hybrid);
        typeTerrain = (RadioButton) view.findViewById(R.id.type_terrain);
        typeNormal = (RadioButton) view.findViewById(R.id.type_normal);
    }

    private void setMapTypeSelected() {
        // Reads from the same per-activity preferences file and key that onCheckedChanged writes
        // to.
        int mapTypeIndex = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE)
                .getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);

        // A stored value that matches none of the three cases leaves every button unchecked.
        switch (mapTypeIndex) {
            case GoogleMap.MAP_TYPE_NORMAL:
                typeNormal.setChecked(true);
                break;
            case GoogleMap.MAP_TYPE_TERRAIN:
                typeTerrain.setChecked(true);
                break;
            case GoogleMap.MAP_TYPE_HYBRID:
                typeHybrid.setChecked(true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences preferences = ContextWrapper.getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // An id outside the three cases applies no type, and the apply below then commits no
        // edits.
        switch (checkedId) {
            case R.id.type_normal:
                MapController.setMapType(GasVisorApp.getGoogleMap(), GoogleMap.MAP_TYPE_NORMAL);
                editor.putInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
                break;
            case R.id.type_terrain:
                MapController.setMapType(GasVisorApp.getGoogleMap(), GoogleMap.MAP_TYPE_TERRAIN);
                editor.putInt("map_type", GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case R.id.type_hybrid:
                MapController.setMapType(GasVisorApp.getGoogleMap(), GoogleMap.MAP_TYPE_HYBRID);
                editor.putInt("map_type", GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }

}
