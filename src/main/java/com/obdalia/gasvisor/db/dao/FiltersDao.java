/*
 * Marks rows of brand, fuel_group and geo_group as inside or outside a filter through their
 * is_filter column, and reports whether any row of each table is marked 1. Callers pass
 * comma-separated lists that are pasted as-is into the IN clauses, so each string must already be
 * a valid SQL list body such as 3,5,8. updateItemsNotInFilter sets -1 outside the lists and
 * updateItemsInFilter sets 1 inside them. Calling both with the same lists leaves every row of
 * those three tables at 1 or -1.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.GeoObjectService;
import com.obdalia.gasvisor.model.Brand;

public class FiltersDao {
    private SQLiteDatabase sqLiteDatabase;

    public FiltersDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public void updateItemsNotInFilter(String brandsId, String fuelId, String servicesId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_filter", Integer.valueOf(-1));
        this.sqLiteDatabase.update("brand", contentValues, "brand_key NOT IN (" + brandsId + ")", new String[0]);
        this.sqLiteDatabase.update("fuel_group", contentValues, "id NOT IN (" + fuelId + ")", new String[0]);
        this.sqLiteDatabase.update("geo_group", contentValues, "id NOT IN (" + servicesId + ")", new String[0]);
        // Also moves every geo_object row at 1 to -1. updateItemsInFilter never sets geo_object
        // rows back to 1.
        this.sqLiteDatabase.update("geo_object", contentValues, "is_filter =?", new String[]{String.valueOf(1)});
    }

    public void updateItemsInFilter(String brandsId, String fuelIdList, String servicesId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_filter", Integer.valueOf(1));
        this.sqLiteDatabase.update("brand", contentValues, "brand_key IN (" + brandsId + ")", new String[0]);
        this.sqLiteDatabase.update("fuel_group", contentValues, "id  IN (" + fuelIdList + ")", new String[0]);
        this.sqLiteDatabase.update("geo_group", contentValues, "id  IN (" + servicesId + ")", new String[0]);
    }

    public boolean isBrandFilterEnabled() {
        boolean isEnabled = false;
        // True as soon as one brand row has is_filter 1.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM brand WHERE is_filter =?", new String[]{String.valueOf(1)});
        if (cursor != null && cursor.moveToFirst()) {
            isEnabled = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEnabled;
    }

    public boolean isBrandInFilter(Brand brand) {
        boolean isEnabled = false;
        // Needs both is_filter 1 and a brand_key matched with LIKE.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM brand WHERE is_filter =1 AND brand_key LIKE(?)", new String[]{String.valueOf(brand.getKey())});
        if (cursor != null && cursor.moveToFirst()) {
            isEnabled = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEnabled;
    }

    public boolean isServiceFilterEnabled() {
        boolean isEnabled = false;
        // The fuel station group id is excluded, so only other groups with is_filter 1 make this
        // true. A new GeoObjectService is built from ContextWrapper.getActivity() on each call to
        // get that id.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM geo_group WHERE id !=?  AND is_filter =?", new String[]{String.valueOf(new GeoObjectService(ContextWrapper.getActivity()).getFuelStationGroup()), String.valueOf(1)});
        if (cursor != null && cursor.moveToFirst()) {
            isEnabled = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEnabled;
    }

    public boolean isFuelFilterEnabled() {
        boolean isEnabled = false;
        // True when any fuel_group row has is_filter 1.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM fuel_group WHERE is_filter =?", new String[]{String.valueOf(1)});
        if (cursor != null && cursor.moveToFirst()) {
            isEnabled = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEnabled;
    }
}
