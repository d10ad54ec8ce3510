/*
 * Keeps app-wide info through InfoDao: whether a database exists or is being updated, a launch
 * count for the rate prompt, the last location and date, and an on/off flag. needToRateApp and
 * setLastLocation are the only methods with logic of their own. Every other method builds an
 * InfoDao on the readable or writable database and returns the DAO's result.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.InfoDao;

public class InfoService extends ServiceOpenDB {

    public InfoService(Context context) {
        super(context);
    }

    public long insert(boolean updating) {
        return new InfoDao(getWritableDatabase()).insert(updating);
    }

    public boolean isDatabase() {
        return new InfoDao(getReadableDatabase()).isDatabase();
    }

    public boolean isUpdating() {
        return new InfoDao(getReadableDatabase()).isUpdating();
    }

    public void setUpdating(boolean status) {
        new InfoDao(getWritableDatabase()).setUpdating(status);
    }

    public int setLaunchCount(int count) {
        return new InfoDao(getWritableDatabase()).setLaunchCount(count);
    }

    public int getLaunchCount() {
        return new InfoDao(getReadableDatabase()).getLaunchCount();
    }

    /**
     * Below the MAX_LAUNCH_COUNT_FOR_RATE resource value, each call stores the count plus one and
     * returns false. Once the stored count reaches that value, it returns true and stops counting.
     * For example, with a limit of 5 and a stored count of 4, a call stores 5 and returns false,
     * and the next call returns true.
     */
    public boolean needToRateApp() {
        boolean needToRate;
        if (getLaunchCount() >= getContext().getResources().getInteger(R.integer.MAX_LAUNCH_COUNT_FOR_RATE)) {
            needToRate = true;
        } else {
            setLaunchCount(getLaunchCount() + 1);
            needToRate = false;
        }
        return needToRate;
    }

    /**
     * Returns 0 without writing when no database file exists, or when the write throws
     * SQLiteDatabaseLockedException. Otherwise it returns the DAO's setLocation result.
     */
    public long setLastLocation(Location location) {
        if (DBHelper.isDatabaseFile()) {
            try {
                return new InfoDao(getWritableDatabase()).setLocation(location);
            } catch (SQLiteDatabaseLockedException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public LatLng getLastLocation() {
        return new InfoDao(getReadableDatabase()).getLastLocation();
    }

    public long getLastDate() {
        return new InfoDao(getReadableDatabase()).getLastDate();
    }

    public long setLastDate(long code) {
        return new InfoDao(getWritableDatabase()).setLastDate(code);
    }

    public void setFbActive(boolean isActive) {
        new InfoDao(getWritableDatabase()).setFbActive(isActive);
    }

    public boolean isFbActive() {
        return new InfoDao(getReadableDatabase()).isFbActive();
    }
}
