/*
 * Writes address rows and reads back the country codes stored in them, through a SQLiteDatabase
 * handed in by the caller. insert and update both build their row from fullContentValue. update
 * finds its rows through geo_object, using each geo object's id_address to point at an address.
 * The read methods skip null or empty country values and close their cursor before returning.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.Country;

import java.util.ArrayList;

public class AddressDao {
    private SQLiteDatabase sqLiteDatabase;

    public AddressDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails. A positive
     * address id is written into the id column; with zero or a negative id that column is left out
     * of the row.
     */
    public long insert(Address address) {
        long id;
        ContentValues contentValues = fullContentValue(address);
        if (address.getAddressId() > 0) {
            contentValues.put("id", address.getAddressId());
        }
        id = this.sqLiteDatabase.insert("address", null, contentValues);
        return id;
    }

    public boolean update(String key, Address address) {
        // The key is matched against geo_object.geo_object_key with LIKE, which in SQLite ignores
        // ASCII case. Every address whose id is the id_address of a matching geo object is
        // rewritten. The result is true when at least one row changed. A null key is bound as the
        // text "null".
        if (this.sqLiteDatabase.update("address", fullContentValue(address), "id IN (SELECT id_address FROM geo_object WHERE " + "geo_object_key" + " LIKE(?))", new String[]{String.valueOf(key)}) > 0) {
            return true;
        }
        return false;
    }

    public ArrayList<Country> getOfflineCountries() {
        ArrayList<Country> countriesList = new ArrayList();
        // Only addresses joined to a geo object with is_trusted 1 count here. DISTINCT still lets
        // one null or empty country through, and the loop drops it.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT DISTINCT country FROM address a, geo_object g  WHERE a.id == g.id_address AND g.is_trusted ==1", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String countryCode = cursor.getString(cursor.getColumnIndex("country"));
                // Each kept code becomes a Country with -1 and true as its other two arguments,
                // the same values getAllSavedCountries uses.
                if (!(countryCode == null || countryCode.isEmpty())) {
                    countriesList.add(new Country(countryCode, -1, true));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return countriesList;
    }

    public ArrayList<Country> getAllSavedCountries() {
        ArrayList<Country> countriesList = new ArrayList();
        // This is the same loop as getOfflineCountries, but it reads every address row without the
        // geo_object join.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT DISTINCT country FROM address", null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String countryCode = cursor.getString(cursor.getColumnIndex("country"));
                if (!(countryCode == null || countryCode.isEmpty())) {
                    countriesList.add(new Country(countryCode, -1, true));
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return countriesList;
    }

    /**
     * The id is never included here, so update never changes a row's id, and insert adds the id on
     * its own.
     */
    private ContentValues fullContentValue(Address address) {
        ContentValues cv = new ContentValues();
        cv.put("street", address.getStreet());
        cv.put("city", address.getCity());
        cv.put("region", address.getRegion());
        cv.put("country", address.getCountry());
        return cv;
    }

    public String getCountryCode() {
        // Reads at most ten rows, in no set order, and stops at the first non-empty country. For
        // rows null, "", "DE" the result is "DE". If none of the ten is usable, the last value
        // read is returned, so rows [null] give null. No rows at all gives "".
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT country FROM address LIMIT 10", new String[0]);
        String countryCode = "";
        if (cursor.moveToFirst()) {
            do {
                countryCode = cursor.getString(cursor.getColumnIndex("country"));
                if (countryCode != null && !countryCode.isEmpty()) {
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return countryCode;
    }

    public boolean isAvailableOffline(String countryCode) {
        // Returns true if any row matches. A null countryCode throws NullPointerException at
        // toUpperCase.
        Cursor cursor = this.sqLiteDatabase.rawQuery("SELECT id FROM address WHERE country LIKE(?)", new String[]{countryCode.toUpperCase()});
        boolean isAccessible = false;
        if (cursor.moveToFirst()) {
            isAccessible = true;
        }
        cursor.close();
        return isAccessible;
    }
}
