/*
 * Keeps two kinds of per-user favourites. Saved places, with name, address and coordinates, live
 * in the places table. Favourite stations live in the favourites table, keyed by geo_object_key.
 * Every method filters on the user id it is given, so one user's rows never appear in another
 * user's results. Places are found by id or by exact coordinates, stations by station id and user.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.model.Place;

import java.util.ArrayList;

public class FavouritesDao {
    private SQLiteDatabase sqLiteDatabase;

    public FavouritesDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Builds each Place from its id, address, name and a LatLng of the stored latitude and
     * longitude. Returns an empty list when the user has no places.
     */
    public ArrayList<Place> getMyPlaces(long userId) {
        ArrayList<Place> placesList = new ArrayList();
        Cursor cursor = this.sqLiteDatabase.rawQuery("select * from places where id_user =?", new String[]{String.valueOf(userId)});
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String address = cursor.getString(cursor.getColumnIndex("address"));
                placesList.add(new Place(id, address, name, new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude")))));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return placesList;
    }

    /**
     * Returns the new row id or -1. place.getPosition() is read twice and must not be null.
     */
    public long savePlace(Place place, long userId) {
        ContentValues cv = new ContentValues();
        cv.put("name", place.getName());
        cv.put("latitude", Double.valueOf(place.getPosition().latitude));
        cv.put("longitude", Double.valueOf(place.getPosition().longitude));
        cv.put("id_user", Long.valueOf(userId));
        cv.put("address", place.getAddress());
        return this.sqLiteDatabase.insert("places", null, cv);
    }

    public long insert(int stationId, long userId) {
        ContentValues cv = new ContentValues();
        cv.put("user_id", Long.valueOf(userId));
        // The type column holds the text of R.string.station, but isFavourite matches on the
        // literal "station". A row is found again only when that resource text is exactly
        // "station".
        cv.put("type", ContextWrapper.getString(R.string.station));
        cv.put("geo_object_key", Integer.valueOf(stationId));
        return this.sqLiteDatabase.insert("favourites", null, cv);
    }

    public int removePlace(Place place, long userId) {
        // Place id and user id are pasted into the where clause. The deleted count is logged under
        // tag PLACE_ and returned.
        int deleted = this.sqLiteDatabase.delete("places", "id =" + place.getId() + " AND id_user =" + userId, new String[0]);
        Log.d("PLACE_", "userId = " + userId + ", deleted = " + deleted);
        return deleted;
    }

    public int removeStation(int stationId, long userId) {
        // Deletes by station and user only, whatever the type column holds.
        return this.sqLiteDatabase.delete("favourites", "geo_object_key = ? and user_id = ? ", new String[]{String.valueOf(stationId), String.valueOf(userId)});
    }

    public boolean isFavourite(int stationId, long userId) {
        Cursor cursor = this.sqLiteDatabase.rawQuery("select * from favourites where geo_object_key = ? and user_id =? and type =? ", new String[]{String.valueOf(stationId), String.valueOf(userId), "station"});
        boolean isFavourite = false;
        if (cursor != null && cursor.moveToFirst()) {
            isFavourite = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isFavourite;
    }

    public boolean isPlaceSaved(LatLng position, long userId) {
        // A row counts only when latitude, longitude and user all equal the bound values exactly.
        // Any saved place at those coordinates makes the result true.
        Cursor cursor = this.sqLiteDatabase.rawQuery("select id from places where latitude = ?  and longitude =?  and id_user =? ", new String[]{String.valueOf(position.latitude), String.valueOf(position.longitude), String.valueOf(userId)});
        boolean result = cursor.getCount() > 0;
        cursor.close();
        return result;
    }
}
