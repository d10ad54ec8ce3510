/*
 * Defines what a host object must supply so MapView can build a gas-station map around it: the
 * full and the latest lists of station items, the current mode, location and search radius. The
 * host is also handed a Callback, through which it reports new data, mode switches, resume, a
 * found location and state save and restore. TapEntry pairs a tapped Location with the station
 * items found for it, and it can be written to a Parcel and rebuilt from one.
 */
package com.obdalia.gasvisor.view.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.Location;
import com.obdalia.gasvisor.utils.Helper;
import com.obdalia.gasvisor.view.adapters.GasStationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Common interface for all providers working in {@link com.obdalia.gasvisor.view.maps.MapView MapView} container
 */
public interface GasStationsDataProvider {
    public static final int MODE_DEFAULT = 0;
    public static final int MODE_PATH_PLANNING = 1;

    interface Callback {
        void onDataUpdated(GasStationsDataProvider provider);
        void onModeChanged(int mode);
        void onResume();
        void onLocationFound(Location currentLocation);

        void onSaveInstanceState(Bundle bundle);
        void onRestoreInstanceState(Bundle savedInstanceState);
    }

    void setCallback(Callback callback);

    /**
     * @return the list of all gas stations data to be shown
     */
    ArrayList<GasStationItem> getAllGasStationDataList();

    /**
     * @return the last gas station data list
     */
    ArrayList<GasStationItem> getLastGasStationDataList();

    /**
     * get current mode {plan path, default mode}
     */
    int getMode();

    /**
     * get current location
     */
    Location getCurrentLocation();

    double getRadiusInKm();
    int getRadiusInDefUnits();

    /**
     * Parcelable, so an entry can be put into a Bundle or an Intent and recreated through CREATOR.
     */
    public static final class TapEntry implements Parcelable {
        Location mTapLocation;
        List<GasStationItem> mGasStationDataList;
        boolean isPath;

        /**
         * The item list stays null until setGasStations is called; writeTypedList accepts a null
         * list.
         */
        TapEntry(Location tapLocation) {
            mTapLocation = tapLocation;
        }

        /**
         * Reads in the same order writeToParcel writes: the location first, then the typed item
         * list. Changing one side without the other breaks restored entries.
         */
        public TapEntry(Parcel in) {
            mTapLocation = in.readParcelable(Location.class.getClassLoader());
            mGasStationDataList = Helper.readList(in, GasStationItem.CREATOR);
        }

        /**
         * Replaces any earlier list with a fresh one holding one GasStationItem per station, in
         * input order. An empty input gives an empty list, not null.
         */
        void setGasStations(Context context, List<GasStation> gasStations) {
            mGasStationDataList = new ArrayList<>(gasStations.size());
            for (GasStation gasStation : gasStations) {
                GasStationItem gsd = new GasStationItem(gasStation);
                mGasStationDataList.add(gsd);
            }
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mTapLocation, flags);
            dest.writeTypedList(mGasStationDataList);
        }

        public static final Creator<TapEntry> CREATOR = new Creator<TapEntry>() {
            @Override
            public TapEntry createFromParcel(Parcel in) {
                return new TapEntry(in);
            }

            @Override
            public TapEntry[] newArray(int size) {
                return new TapEntry[size];
            }
        };
    }

}
