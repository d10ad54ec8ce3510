/*
 * Reads and writes app-wide settings kept in the info table: a first-start marker, an
 * update-in-progress flag, the launch count, the last known location, a last date value and a
 * boolean stored under is_fb_active. Every call goes straight to the SQLiteDatabase passed to the
 * constructor, and nothing is cached. Some setters change every row of info, while others change
 * only the row with id 1. Readers that scan all rows keep the last row's value, so they agree only
 * while the table holds a single row. insert creates that row and also switches is_fb_active on,
 * and setLaunchCount does nothing while isUpdating reports true.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class InfoDao {

    private SQLiteDatabase sqLiteDatabase;

    public InfoDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert. The first-start flag is stored
     * as 1 or -1, not as 1 or 0.
     */
    public long insert(boolean isFirstStart) {
        long index;
        ContentValues cv = new ContentValues();
        cv.put("is_first_app_start", isFirstStart ? 1 : -1);
        index = sqLiteDatabase.insert("info", null, cv);
        // Runs after the insert with no WHERE clause, so it sets is_fb_active on every row,
        // including the one just added.
        setFbActive(true);
        return index;
    }

    public boolean isDatabase() {
        boolean isDatabaseExist = false;
        // Only the value 1 counts as true. The -1 written by insert(false), a zero, or a missing
        // row all give false.
        Cursor c = sqLiteDatabase.rawQuery("SELECT is_first_app_start FROM info WHERE id =?", new String[]{String.valueOf(1)});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getInt(c.getColumnIndex("is_first_app_start")) == 1)
                        isDatabaseExist = true;
                    else {
                        isDatabaseExist = false;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return isDatabaseExist;
    }

    public boolean isUpdating() {
        boolean isUpdating = false;
        // Scans every row and keeps the last row's flag. setUpdating writes to all rows, so the
        // rows normally match.
        Cursor c = sqLiteDatabase.rawQuery("SELECT is_updating FROM info", new String[]{});
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    if (c.getInt(c.getColumnIndex("is_updating")) == 1)
                        isUpdating = true;
                    else {
                        isUpdating = false;
                    }
                } while (c.moveToNext());
            }
            c.close();
        }
        return isUpdating;
    }

    public long setUpdating(boolean b) {
        long index;
        ContentValues cv = new ContentValues();
        cv.put("is_updating", b ? 1 : -1);
        // Has no WHERE clause, so every row of info changes. The return value is the count of
        // changed rows, not a row id.
        index = sqLiteDatabase.update("info", cv, null, null);
        return index;
    }

    public int getLaunchCount() {
        Cursor cursor = sqLiteDatabase.rawQuery("select * from info", null);
        int launchCount = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                launchCount = cursor.getInt(cursor.getColumnIndex("launch_count"));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return launchCount;
    }

    public int setLaunchCount(int launchCount) {
        int ind = 0;
        // While an update is marked in progress, the write is skipped and 0 is returned, the same
        // result as when no row matched.
        if (!isUpdating()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("launch_count", launchCount);
            ind = sqLiteDatabase.update("info", contentValues, null, null);
        }
        return ind;
    }

    public long setLocation(Location location) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("latitude", location.getLatitude());
        contentValues.put("longitude", location.getLongitude());
        // Only row 1 is written. If that row does not exist, nothing changes and 0 is returned.
        return sqLiteDatabase.update("info", contentValues, "id =?", new String[]{String.valueOf(1)});
    }

    public LatLng getLastLocation() {
        Cursor c = sqLiteDatabase.rawQuery("SELECT latitude, longitude FROM info WHERE id =?", new String[]{String.valueOf(1)});
        LatLng position = null;

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    double latitude = c.getDouble(c.getColumnIndex("latitude"));
                    double longitude = c.getDouble(c.getColumnIndex("longitude"));
                    // A stored pair of exactly (0, 0) counts as no location. For example, (0, 0)
                    // returns null, while (0, 12.5) returns a LatLng.
                    if (latitude != 0 || longitude != 0) {
                        position = new LatLng(latitude, longitude);
                    }
                } while (c.moveToNext());
            }
        }
        if (c != null) {
            c.close();
        }
        return position;
    }

    public long getLastDate() {
        Cursor c = sqLiteDatabase.rawQuery("SELECT last_date FROM info WHERE id =?", new String[]{String.valueOf(1)});
        // Stays 0 when row 1 is absent, so a caller cannot tell a missing row from a stored zero.
        long lastDateUpdate = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    lastDateUpdate = c.getLong(c.getColumnIndex("last_date"));
                } while (c.moveToNext());
            }
            c.close();
        }
        return lastDateUpdate;
    }

    public long setLastDate(long timeStamp) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("last_date", timeStamp);
        return sqLiteDatabase.update("info", contentValues, "id =?", new String[]{String.valueOf(1)});
    }

    public void setFbActive(boolean b) {
        ContentValues cv = new ContentValues();
        // SQLite keeps the boolean as an integer 1 or 0, which isFbActive reads back. There is no
        // WHERE clause, so all rows change.
        cv.put("is_fb_active", b);
        sqLiteDatabase.update("info", cv, null, null);
    }

    public boolean isFbActive() {
        Cursor c = sqLiteDatabase.rawQuery("SELECT is_fb_active FROM info", null);
        int fbActive = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    fbActive = c.getInt(c.getColumnIndex("is_fb_active"));
                } while (c.moveToNext());
            }
            c.close();
        }
        // Any positive stored value counts as active. A stored 0, or no row at all, gives false.
        return fbActive > 0;
    }
}
