/*
 * Inserts, deletes and updates rows in the geoObject_phone table, each of which links a phone
 * value to a geo object id.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class GeoObjectPhoneDao {

    private SQLiteDatabase sqLiteDatabase;

    public GeoObjectPhoneDao(SQLiteDatabase sqLiteDatabase){
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public long insert(String phone, int geoObjectId){
        ContentValues cv = new ContentValues();
        cv.put("phone", phone);
        cv.put("id_geoObject", geoObjectId);
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails.
        long phoneId = sqLiteDatabase.insert("geoObject_phone", null, cv);
        return phoneId;
    }

    /**
     * A row is removed only when both the object id and the phone match; the numeric phone is
     * bound as decimal text. Returns the count removed.
     */
    public long delete(long id, long phone){
        long deletedCount = sqLiteDatabase.delete("geoObject_phone", "id_geoObject = ? and phone = ? ",
                new String[]{String.valueOf(id),String.valueOf(phone)});
        return deletedCount;
    }

    /**
     * Matches rows on both the object id and the phone, and returns the number of rows updated.
     */
    public int update(long id, long phone){
        return sqLiteDatabase.update("geoObject_phone", fullContentValue(id, phone), "id_geoObject= ? and phone = ? ",
                new String[]{String.valueOf(id), String.valueOf(phone)});
    }


    private ContentValues fullContentValue(long id, long phone){
        ContentValues cv = new ContentValues();
        cv.put("id_geoObject", id);
        cv.put("phone", phone);
        return cv;
    }
}
