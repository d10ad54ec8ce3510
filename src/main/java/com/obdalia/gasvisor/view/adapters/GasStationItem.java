package com.obdalia.gasvisor.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.image.LoadableImageDrawable;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.utils.Helper;

/**
 * A station as the older version's lists, maps and widgets show it: the station, the price of the
 * fuel of the selected car, and its logo once init has been called.
 */
public class GasStationItem implements Parcelable {

    private final GasStation mGasStation;
    private FuelInfo mFavoriteFuel;
    private Drawable mDrawable;

    public GasStationItem(GasStation gasStation) {
        mGasStation = gasStation;
    }

    public GasStation getGasStation() {
        return mGasStation;
    }

    /**
     * The cheapest fuel of the selected car's category, kept while that category still holds it;
     * null when no car is selected or the station has none of its fuels.
     */
    public FuelInfo getFavoriteFuel() {
        // The result is stored back, so the next call starts from the fuel picked last time.
        mFavoriteFuel = Helper.getFavoriteFuel(mFavoriteFuel, mGasStation.getFuelInfoList());
        return mFavoriteFuel;
    }

    /**
     * Loads the station's logo, showing the default image until it arrives (or for good, when the
     * station has no logo); on the main thread.
     */
    public void init(Context context) {
        // Only the first call creates the drawable; later calls keep the one already loading.
        // Before init, getDrawable returns null.
        if (mDrawable == null) {
            String logoUrl = mGasStation.getLogoUrl();
            // An empty logo URL is passed on as null, which means the default image stays.
            mDrawable = new LoadableImageDrawable(Helper.isNullOrEmpty(logoUrl) ? null : logoUrl,
                    GasVisorApp.getInstance().getDefaultBitmap());
        }
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the station is parcelled. After unparcelling, the favourite fuel is recomputed on
        // demand, but the logo needs init again.
        dest.writeParcelable(mGasStation, flags);
    }

    public static final Parcelable.Creator<GasStationItem> CREATOR = new Parcelable.Creator<GasStationItem>() {

        @Override
        public GasStationItem createFromParcel(Parcel source) {
            // Reads exactly what writeToParcel wrote, a single GasStation, so the two must change
            // together.
            return new GasStationItem(source.<GasStation>readParcelable(GasStation.class.getClassLoader()));
        }

        @Override
        public GasStationItem[] newArray(int size) {
            return new GasStationItem[size];
        }
    };
}
