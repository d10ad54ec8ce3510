/*
 * Stores a device id and an access token in the device_registration table. updateAccessToken
 * passes no where clause, so the token is written onto every row. Each getter reads one column
 * back through parseCursor.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AuthorizationDao {
    private SQLiteDatabase sqLiteDatabase;

    public AuthorizationDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public long insert(String deviceId) {
        ContentValues cv = new ContentValues();
        cv.put("device_id", deviceId);
        return this.sqLiteDatabase.insert("device_registration", null, cv);
    }

    public String getDeviceId() {
        return parseCursor(this.sqLiteDatabase.rawQuery("select * from device_registration", null), "device_id");
    }

    public int updateAccessToken(String token) {
        ContentValues cv = new ContentValues();
        cv.put("access_token", token);
        // Returns the count of changed rows, which is 0 before insert has added a row.
        return this.sqLiteDatabase.update("device_registration", cv, null, null);
    }

    public String getAccessToken() {
        return parseCursor(this.sqLiteDatabase.rawQuery("select access_token from device_registration", null), "access_token");
    }

    /**
     * Walks every row and keeps the value from the last one, so when there are several rows the
     * last row read wins. Returns null for a null or empty cursor.
     */
    private String parseCursor(Cursor cursor, String field) {
        String data = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    data = cursor.getString(cursor.getColumnIndex(field));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return data;
    }
}
