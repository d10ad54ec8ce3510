/*
 * Reads and sets the map filters for brands, fuel and service groups. Writes and the per-kind
 * checks go through FiltersDao. The service-group and brand lists are built here from raw queries
 * on the geo_group and brand tables, and each row becomes a FilterItem whose flag mirrors the
 * is_filter column. Both service-group queries leave out the group that GeoObjectService reports
 * as the fuel-station group. isFilterEnabled and getEnabledFiltersCount combine the three per-kind
 * checks.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;
import android.database.Cursor;

import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.FiltersDao;
import com.obdalia.gasvisor.db.dao.FuelDao;
import com.obdalia.gasvisor.model.Brand;
import com.obdalia.gasvisor.model.FilterItem;

import java.util.ArrayList;
import java.util.List;

public class FiltersService extends ServiceOpenDB {

    public FiltersService(Context context) {
        super(context);
    }

    public void updateItemsNotInFilter(String brandsId, String fuelId, String servicesId) {
        new FiltersDao(getWritableDatabase()).updateItemsNotInFilter(brandsId, fuelId, servicesId);
    }

    public void updateItemsInFilter(String brandsId, String fuelId, String servicesId) {
        new FiltersDao(getWritableDatabase()).updateItemsInFilter(brandsId, fuelId, servicesId);
    }

    public boolean isBrandFilterEnabled() {
        return new FiltersDao(getReadableDatabase()).isBrandFilterEnabled();
    }

    public boolean isBrandInFilter(Brand brand) {
        return new FiltersDao(getReadableDatabase()).isBrandInFilter(brand);
    }

    public boolean isFuelFilterEnabled() {
        return new FiltersDao(getReadableDatabase()).isFuelFilterEnabled();
    }

    public boolean isServiceFilterEnabled() {
        return new FiltersDao(getReadableDatabase()).isServiceFilterEnabled();
    }

    /**
     * DBHelper.isDatabaseFile is checked first, so when it is false none of the three DAO queries
     * runs. After that, the || chain stops at the first kind that is enabled.
     */
    public boolean isFilterEnabled() {
        return DBHelper.isDatabaseFile() && (isBrandFilterEnabled() || isFuelFilterEnabled() || isServiceFilterEnabled());
    }

    public ArrayList<FilterItem> getServicesList() {
        ArrayList<FilterItem> array = new ArrayList<>();

        // Lists every group except the fuel-station group, with enabled rows (is_filter = 1) first
        // and each part sorted by name. The group id comes from a new GeoObjectService built on
        // this service's context.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM geo_group WHERE id !=? ORDER BY is_filter DESC, name", new String[]{String.valueOf(new GeoObjectService(getContext()).getFuelStationGroup())});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                // Any is_filter value other than 1 counts as not filtered.
                boolean isFilter = (cursor.getInt(cursor.getColumnIndex("is_filter")) == 1);
                array.add(new FilterItem(id, image, name, isFilter));
            } while (cursor.moveToNext());
        }
        // The cursor is closed after the loop whether or not any row came back.
        if (cursor != null) {
            cursor.close();
        }
        return array;
    }

    public ArrayList<FilterItem> getActiveServicesList() {
        ArrayList<FilterItem> array = new ArrayList<>();

        // Uses the same exclusion as getServicesList but keeps only is_filter = 1. Every item is
        // therefore built already checked, and the list is ordered by name alone.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM geo_group WHERE id !=? AND is_filter =? ORDER BY name", new String[]{String.valueOf(new GeoObjectService(getContext()).getFuelStationGroup()), String.valueOf(1)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                array.add(new FilterItem(id, image, name, true));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return array;
    }

    public List<FilterItem> getActiveBrandFilter() {
        List<FilterItem> array = new ArrayList<>();
        String name;

        // This query has no WHERE on is_filter, so all brand rows are read and the loop keeps only
        // those with is_filter = 1. DISTINCT covers all five columns together, and because id is
        // one of them, it drops only rows that are fully identical.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT  DISTINCT name, image, id, brand_key, is_filter FROM brand", new String[]{});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                name = cursor.getString(cursor.getColumnIndex("name"));
                boolean isFilter = (cursor.getInt(cursor.getColumnIndex("is_filter")) == 1);
                if (isFilter) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String key = cursor.getString(cursor.getColumnIndex("brand_key"));
                    String image = cursor.getString(cursor.getColumnIndex("image"));
                    // Brand items use the five-argument FilterItem, which carries the brand key;
                    // the service lists use the four-argument form without one.
                    array.add(new FilterItem(id, key, image, name, true));
                }
            } while (cursor.moveToNext());
        }

        if (cursor != null) {
            cursor.close();
        }
        return array;
    }

    public ArrayList<FilterItem> getActiveFuelFilter() {
        return new FuelDao(getReadableDatabase()).getActiveFuelFilter();
    }

    /**
     * Counts how many of the three kinds are on, from 0 to 3, and returns the number as text. For
     * example, brand and fuel on with service off gives "2". Unlike isFilterEnabled, this does not
     * check DBHelper.isDatabaseFile first.
     */
    public String getEnabledFiltersCount() {
        int count = 0;
        if (isBrandFilterEnabled()) {
            count++;
        }
        if (isFuelFilterEnabled()) {
            count++;
        }
        if (isServiceFilterEnabled()) {
            count++;
        }
        return String.valueOf(count);
    }
}
