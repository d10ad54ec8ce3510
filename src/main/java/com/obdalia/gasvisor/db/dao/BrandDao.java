/*
 * Keeps Brand records in the brand table and reads them back either by brand_key or through a geo
 * object's id_brand. Rows are matched on brand_key, mostly with LIKE, which ignores ASCII case.
 * insert starts new rows with is_filter 0. update rewrites only key, name and image, so is_filter
 * and id keep their values. Each query closes its cursor before returning.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.model.Brand;

import java.util.ArrayList;

public class BrandDao {
    private SQLiteDatabase sqLiteDatabase;

    public BrandDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * fullContentValue adds the id only when it is positive. Returns the new row id, or -1 on
     * failure.
     */
    public long insert(Brand brand) {
        ContentValues cv = fullContentValue(brand);
        cv.put("is_filter", Integer.valueOf(0));
        return this.sqLiteDatabase.insert("brand", null, cv);
    }

    /**
     * True when one or more rows have this key. No column value is read; only the row count
     * matters.
     */
    public boolean exists(Brand brand) {
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM brand WHERE brand_key LIKE (?)", new String[]{String.valueOf(brand.getKey())});
        boolean exists = false;
        if (cursor.getCount() > 0) {
            exists = true;
        }
        cursor.close();
        return exists;
    }

    /**
     * Returns how many rows were deleted; every row whose key matches under LIKE is removed.
     */
    public long delete(Brand brand) {
        return this.sqLiteDatabase.delete("brand", "brand_key LIKE(?)", new String[]{String.valueOf(brand.getKey())});
    }

    public boolean update(Brand brand) {
        ContentValues cv = new ContentValues();
        cv.put("brand_key", brand.getKey());
        cv.put("name", brand.getName());
        cv.put("image", brand.getImage());
        if (this.sqLiteDatabase.update("brand", cv, "brand_key LIKE(?)", new String[]{String.valueOf(brand.getKey())}) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Uses = instead of LIKE, so the key must match exactly. Returns -2 when nothing matches, and
     * the id of the last row read when several do.
     */
    public int getBrandId(String key) {
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM brand WHERE brand_key =? ", new String[]{String.valueOf(key)});
        int brand_id = -2;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                brand_id = cursor.getInt(cursor.getColumnIndex("id"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return brand_id;
    }

    public ArrayList<Brand> getBrands() {
        ArrayList<Brand> brandList = new ArrayList();
        // GROUP BY folds rows that share a brand_key into one. SQLite takes name, id and image for
        // that group from one of its rows, and the groups are then sorted by name.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT name, id, brand_key, image FROM brand GROUP BY brand_key ORDER BY name", new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String image = cursor.getString(cursor.getColumnIndex("image"));
                String key = cursor.getString(cursor.getColumnIndex("brand_key"));
                brandList.add(new Brand(id, name, image, key));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return brandList;
    }

    public String getImage(int id) {
        String image = "";
        // The int id is pasted into the SQL and joined from geo_object to its brand. The result is
        // "" when nothing matches, otherwise the image of the last row read.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT image FROM brand b, geo_object g  WHERE g.id =" + id + " AND g.id_brand == b.id", new String[0]);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                image = cursor.getString(cursor.getColumnIndex("image"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return image;
    }

    public String getImage(String key) {
        String image = "";
        // Same result rules as getImage(int): "" when no row matches, otherwise the last image
        // read.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT image FROM brand WHERE brand_key LIKE(?)", new String[]{String.valueOf(key)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                image = cursor.getString(cursor.getColumnIndex("image"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return image;
    }

    private ContentValues fullContentValue(Brand brand) {
        ContentValues cv = new ContentValues();
        if (brand.getId() > 0) {
            cv.put("id", Integer.valueOf(brand.getId()));
        }
        cv.put("brand_key", brand.getKey());
        cv.put("name", brand.getName());
        cv.put("image", brand.getImage());
        return cv;
    }
}
