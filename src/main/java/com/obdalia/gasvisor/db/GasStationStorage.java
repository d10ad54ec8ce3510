/*
 * Persists gas stations, with their fuel prices and services, in an SQLite database named by the
 * caller, using one station table and two child tables linked by station id. Each public method of
 * GasStationStorage opens a fresh DBHelper, runs one operation and closes it, so no connection or
 * compiled statement outlives a call. DBHelper maps GasStation objects to rows and back. Its
 * OpenHelper creates the schema from SQL strings assembled by TableBuilder and, on upgrade, drops
 * and recreates all three tables. Stations are listed in the order they were added, tracked by a
 * separate order column.
 */
package com.obdalia.gasvisor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.obdalia.gasvisor.model.Address;
import com.obdalia.gasvisor.model.FuelInfo;
import com.obdalia.gasvisor.model.FuelType;
import com.obdalia.gasvisor.model.GasStation;
import com.obdalia.gasvisor.model.GasStationServiceInfo;
import com.obdalia.gasvisor.model.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds only the context and the database name; every call opens and closes its own DBHelper, so
 * nothing is cached between calls.
 */
public class GasStationStorage {
    private Context mContext;

    /**
     * Passed as the database name to SQLiteOpenHelper, so instances created with different names
     * keep separate databases.
     */
    private String mStorageName;

    public GasStationStorage(Context context, String storageName) {
        mContext = context;
        mStorageName = storageName;
    }

    /**
     * Adds {@link GasStation} object to storage
     * @param gasStation object to add
     */
    public void add(GasStation gasStation) {
        // Opened writable since it inserts; closing right after releases the three compiled
        // statements and the database handle.
        DBHelper db = new DBHelper(mStorageName, mContext , false);
        db.addGasStation(gasStation);
        db.close();
    }

    /**
     * Adds list of {@link GasStation} objects to storage
     * @param gasStations objects to add
     */
    public void add(List<GasStation> gasStations) {
        // All stations share one helper, but each addGasStation commits its own transaction, so a
        // failure on a later station leaves the earlier ones stored. A station whose id is already
        // stored is skipped, not replaced.
        DBHelper db = new DBHelper(mStorageName, mContext , false);
        for (GasStation gStation : gasStations) {
            db.addGasStation(gStation);
        }
        db.close();
    }

    /**
     * Updates object with given id in storage if it exists there.
     * @param gasStation object to update
     */
    public void update(GasStation gasStation) {
        // The order column is not written, so an updated station keeps its place in getAll and
        // getGasStationIds listings.
        DBHelper db = new DBHelper(mStorageName, mContext , false);
        db.updateGasStation(gasStation);
        db.close();
    }

    /**
     * Updates list of objects in storage if they exist there.
     * Doesn't change storage if it doesn't contain given objects.
     * @param gasStations objects to update.
     */
    public void bulkUpdate(List<GasStation> gasStations) {
        // Unlike update(GasStation), every station here is updated inside one outer transaction,
        // so the batch commits or rolls back as a whole.
        final DBHelper db = new DBHelper(mStorageName, mContext, false);
        db.bulkUpdate(gasStations);
        db.close();
    }

    /**
     * Changes storage. Clears all the data in it and inserts new objects instead.
     * @param gasStations new storage content
     */
    public void update(List<GasStation> gasStations) {
        // Clearing and re-adding run in separate transactions, so an error while adding leaves the
        // storage holding only the stations added so far. Each station takes the next order value,
        // so the listing order follows the given list.
        DBHelper db = new DBHelper(mStorageName, mContext , false);
        db.clear();
        for (GasStation gStation : gasStations) {
            db.addGasStation(gStation);
        }
        db.close();
    }

    /**
     * Removes {@link GasStation} object from storage
     * @param id is unique id of {@link GasStation} object to remove
     */
    public void remove(String id) {
        // An id that is not stored matches no rows, so nothing is deleted and no error is raised.
        DBHelper db = new DBHelper(mStorageName, mContext , false);
        db.removeGasStation(id);
        db.close();
    }

    /**
     * Checks whether storage is empty.
     * @return true if is empty otherwise false.
     */
    public boolean isEmpty() {
        // Opened readable because it only counts rows.
        DBHelper db = new DBHelper(mStorageName, mContext , true);
        final boolean isEmpty = db.isEmpty();
        db.close();
        return isEmpty;
    }

    /**
     * Gets list of ids of gas stations presenting in storage
     * @return ids of gas stations.
     */
    public ArrayList<String> getGasStationIds() {
        DBHelper db = new DBHelper(mStorageName, mContext , true);
        final ArrayList<String> res = db.getGasStationIds();
        db.close();
        return res;
    }

    /**
     * Get all gas stations in the storage
     * @return stored gas stations.
     */
    public ArrayList<GasStation> getAll() {
        // Each returned station costs two extra queries, one for its fuel rows and one for its
        // service rows.
        DBHelper db = new DBHelper(mStorageName, mContext , true);
        final ArrayList<GasStation> res = db.getAll();
        db.close();
        return res;
    }

    /**
     * Gets {@link GasStation} object with specified id from storage
     * @param gasStationId is unique id of {@link GasStation} object
     * @return requested object if exists in storage, otherwise null
     */
    public GasStation getGasStation(String gasStationId) {
        // Null when no station row has this id.
        DBHelper db = new DBHelper(mStorageName, mContext , true);
        final GasStation res = db.getGasStation(gasStationId);
        db.close();
        return res;
    }

    /**
     * True when at least one station row has the id; as the id is the primary key, the count is 0
     * or 1.
     */
    public boolean contains(String gasStationId) {
        DBHelper db = new DBHelper(mStorageName, mContext , true);
        final boolean res = db.contains(gasStationId);
        db.close();
        return res;
    }

    public void clear() {
        // Deletes the rows of all three tables in one transaction; the tables themselves stay.
        DBHelper db = new DBHelper(mStorageName, mContext , false);
        db.clear();
        db.close();
    }

    /**
     * Wraps one open SQLiteDatabase plus three precompiled single-value queries. It is built for
     * one short use and must be closed, which closes the statements before the database.
     */
    private final static class DBHelper {

        /**
         * Passed to OpenHelper; raising it makes onUpgrade drop and recreate every table,
         * discarding stored stations.
         */
        private final static int DB_VER = 7;

        static final String GAS_STATION_TABLE = "GAS_STATION";
        static final String GAS_STATION_ID = "GasStationId";
        static final String GAS_STATION_NAME = "GasStationName";
        static final String GAS_STATION_ADDRESS = "GasStationAddress";
        static final String GAS_STATION_ZIP_CODE = "GasStationZipCode";
        static final String GAS_STATION_CITY = "GasStationCity";
        static final String GAS_STATION_STATE = "GasStationState";
        static final String GAS_STATION_COUNTRY = "GasStationCountry";
        static final String GAS_STATION_LAT = "GasStationLat";
        static final String GAS_STATION_LON = "GasStationLon";
        static final String GAS_STATION_LOGO_URL = "GasStationLogoUrl";
        static final String GAS_STATION_BRAND = "GasStationBrand";
        static final String GAS_STATION_BRAND_LOGO_URL = "GasStationBrandLogoUrl";
        static final String GAS_STATION_PHONE_NUM = "GasStationPhoneNum";
        static final String GAS_STATION_EMAIL = "GasStationEmail";
        static final String GAS_STATION_ORDER = "GasStationOrder";
        static final String GAS_STATION_EDIT_FUEL_URL = "GasStationEditFuelUrl";
        static final String GAS_STATION_EDIT_STATION_URL = "GasStationEditStationUrl";

        static final String FUEL_INFO_TABLE = "FUEL_INFO";
        static final String FUEL_INFO_ID = "FuelInfoId";
        static final String FUEL_INFO_FUEL_TYPE_ID = "FuelInfoFuelTypeId";
        static final String FUEL_INFO_FUEL_TYPE_NAME = "FuelInfoFuelTypeName";
        static final String FUEL_INFO_PRICE_VALUE = "FuelInfoPriceValue";
        static final String FUEL_INFO_PRICE_COLOR = "FuelInfoPriceColor";
        static final String FUEL_INFO_CURRENCY_CODE = "FuelInfoCurrencyCode";
        static final String FUEL_INFO_UPDATED = "FuelInfoUpdated";

        static final String GAS_STATION_SERVICE_INFO_TABLE = "GAS_STATION_SERVICE_INFO";
        static final String GAS_STATION_SERVICE_INFO_ID = "GasStationServiceInfoId";
        static final String GAS_STATION_SERVICE_INFO_NAME = "GasStationServiceInfoName";
        static final String GAS_STATION_SERVICE_INFO_IMAGE_URL = "GasStationServiceInfoImageUrl";

        /**
         * The position of each name here is the cursor column index read in getGasStation(Cursor),
         * from 0 for the id to 15 for the edit-station URL, so inserting or reordering a name
         * shifts every later read. The order column is left out because it is used only for
         * sorting.
         */
        static final String[] GAS_STATION_COLUMNS = new String[] {GAS_STATION_ID, GAS_STATION_NAME,
                GAS_STATION_ADDRESS, GAS_STATION_ZIP_CODE, GAS_STATION_CITY, GAS_STATION_STATE, GAS_STATION_COUNTRY,
                GAS_STATION_LAT, GAS_STATION_LON, GAS_STATION_LOGO_URL, GAS_STATION_BRAND, GAS_STATION_BRAND_LOGO_URL,
                GAS_STATION_PHONE_NUM, GAS_STATION_EMAIL, GAS_STATION_EDIT_FUEL_URL, GAS_STATION_EDIT_STATION_URL};

        /**
         * Read by position in getGasStation(Cursor): fuel type id and name, price, color, currency
         * code, update time. The row key and the station id are not selected.
         */
        static final String[] FUEL_INFO_COLUMNS = new String[] {FUEL_INFO_FUEL_TYPE_ID,
                FUEL_INFO_FUEL_TYPE_NAME, FUEL_INFO_PRICE_VALUE, FUEL_INFO_PRICE_COLOR, FUEL_INFO_CURRENCY_CODE,
                FUEL_INFO_UPDATED};

        static final String[] GAS_STATION_SERVICE_INFO_COLUMNS = new String[] {GAS_STATION_SERVICE_INFO_NAME,
                GAS_STATION_SERVICE_INFO_IMAGE_URL};

        /**
         * Readable or writable depending on the constructor flag; the three statements below are
         * compiled against it.
         */
        private SQLiteDatabase mDb;

        /**
         * Compiled once per helper and reused; mCheckContainsSmt keeps its bound id until contains
         * binds another.
         */
        private SQLiteStatement mCheckIsEmptySmt, mCheckContainsSmt, mMaxGasStationOrderSmt;

        DBHelper(String dbName, Context context, boolean isReadable) {
            // Opening the database runs onCreate on first use and onUpgrade when the stored
            // version is below DB_VER.
            final OpenHelper openHelper = new OpenHelper(context, dbName, null, DB_VER);
            mDb = isReadable ? openHelper.getReadableDatabase() : openHelper.getWritableDatabase();
            mCheckIsEmptySmt = mDb.compileStatement("SELECT COUNT(*) FROM " + GAS_STATION_TABLE);
            mCheckContainsSmt = mDb.compileStatement("SELECT COUNT(*) FROM " + GAS_STATION_TABLE +
                    " WHERE " + GAS_STATION_ID + " = ?");
            mMaxGasStationOrderSmt = mDb.compileStatement("SELECT MAX(" + GAS_STATION_ORDER + ") FROM " +
                    GAS_STATION_TABLE);
        }

        void close() {
            // Statements are closed before the database they were compiled against.
            mMaxGasStationOrderSmt.close();
            mCheckContainsSmt.close();
            mCheckIsEmptySmt.close();
            mDb.close();
        }

        long getMaxGasStationOrder() {
            // MAX always returns one row, even on an empty table; addGasStation adds one to this
            // value.
            return mMaxGasStationOrderSmt.simpleQueryForLong();
        }

        boolean isEmpty() {
            return  mCheckIsEmptySmt.simpleQueryForLong() == 0;
        }

        boolean contains(String id) {
            // Index 1 is the single placeholder in the WHERE clause compiled in the constructor.
            mCheckContainsSmt.bindString(1, id);
            return mCheckContainsSmt.simpleQueryForLong() > 0;
        }

        void addGasStation(GasStation gasStation) {
            // Station, fuel and service rows are written in one transaction, so a failure partway
            // leaves none of them. Inserting an id that already exists makes the station insert
            // fail without an exception, and then the child rows are skipped.
            try {
                mDb.beginTransaction();

                ContentValues values = new ContentValues();
                values.put(GAS_STATION_ID, gasStation.getId());
                values.put(GAS_STATION_NAME, gasStation.getName());
                values.put(GAS_STATION_ADDRESS, gasStation.getAddress().getAddress());
                values.put(GAS_STATION_ZIP_CODE, gasStation.getAddress().getZipcode());
                values.put(GAS_STATION_CITY, gasStation.getAddress().getCity());
                values.put(GAS_STATION_STATE, gasStation.getAddress().getState());
                values.put(GAS_STATION_COUNTRY, gasStation.getAddress().getCountry());
                values.put(GAS_STATION_LAT, gasStation.getLocation().getLatitude());
                values.put(GAS_STATION_LON, gasStation.getLocation().getLongitude());
                values.put(GAS_STATION_LOGO_URL, gasStation.getLogoUrl());
                values.put(GAS_STATION_BRAND, gasStation.getBrand());
                values.put(GAS_STATION_BRAND_LOGO_URL, gasStation.getBrandLogoUrl());
                values.put(GAS_STATION_PHONE_NUM, gasStation.getPhoneNumber());
                values.put(GAS_STATION_EMAIL, gasStation.getEmail());
                // Each new station is placed after all stored ones: if the highest stored order is
                // 4, this station gets 5. The update paths never write this column.
                values.put(GAS_STATION_ORDER, getMaxGasStationOrder() + 1);
                values.put(GAS_STATION_EDIT_FUEL_URL, gasStation.getEditFuelsUrl());
                values.put(GAS_STATION_EDIT_STATION_URL, gasStation.getEditStatinUrl());

                if (mDb.insert(GAS_STATION_TABLE, null, values) == -1) {
                    // Marked successful so that endTransaction commits instead of rolling back;
                    // nothing was written, so the commit is empty.
                    mDb.setTransactionSuccessful();
                    return;
                }

                // Each fuel row carries the station id as its link back to the parent row.
                for (FuelInfo fInfo : gasStation.getFuelInfoList()) {
                    values = new ContentValues();
                    values.put(FUEL_INFO_FUEL_TYPE_ID, fInfo.getFuelType().getId());
                    values.put(FUEL_INFO_FUEL_TYPE_NAME, fInfo.getFuelType().getName());
                    values.put(FUEL_INFO_PRICE_VALUE, fInfo.getPriceValue());
                    values.put(FUEL_INFO_PRICE_COLOR, fInfo.getPriceColor());
                    values.put(FUEL_INFO_CURRENCY_CODE, fInfo.getCurrencyCode());
                    // Stored as epoch milliseconds; getGasStation(Cursor) rebuilds the Date from
                    // the same long.
                    values.put(FUEL_INFO_UPDATED, fInfo.getUpdated().getTime());
                    values.put(GAS_STATION_ID, gasStation.getId());

                    mDb.insert(FUEL_INFO_TABLE, null, values);
                }

                for (GasStationServiceInfo serviceInfo: gasStation.getGasStationServices())
                {
                    values = new ContentValues();
                    values.put(GAS_STATION_SERVICE_INFO_NAME, serviceInfo.getName());
                    values.put(GAS_STATION_SERVICE_INFO_IMAGE_URL, serviceInfo.getImageUrl());
                    values.put(GAS_STATION_ID, gasStation.getId());

                    mDb.insert(GAS_STATION_SERVICE_INFO_TABLE, null, values);
                }

                mDb.setTransactionSuccessful();
            }
            finally {
                mDb.endTransaction();
            }
        }

        /**
         * updateGasStation opens its own transaction inside this one. Android nests such
         * transactions, so nothing commits until this outer one is marked successful, and an
         * exception from any station rolls back the whole batch.
         */
        void bulkUpdate(List<GasStation> gasStations) {
            try {
                mDb.beginTransaction();
                for (GasStation gStation : gasStations) {
                    updateGasStation(gStation);
                }
                mDb.setTransactionSuccessful();
            }
            finally {
                mDb.endTransaction();
            }
        }

        void updateGasStation(GasStation gasStation) {
            try {
                int rowNum;
                mDb.beginTransaction();

                // The id only selects the row and is not put in values, so an update never changes
                // a station's id.
                String[] whereArgs = new String[] { gasStation.getId() };

                ContentValues values = new ContentValues();
                values.put(GAS_STATION_NAME, gasStation.getName());
                values.put(GAS_STATION_ADDRESS, gasStation.getAddress().getAddress());
                values.put(GAS_STATION_ZIP_CODE, gasStation.getAddress().getZipcode());
                values.put(GAS_STATION_CITY, gasStation.getAddress().getCity());
                values.put(GAS_STATION_STATE, gasStation.getAddress().getState());
                values.put(GAS_STATION_COUNTRY, gasStation.getAddress().getCountry());
                values.put(GAS_STATION_LAT, gasStation.getLocation().getLatitude());
                values.put(GAS_STATION_LON, gasStation.getLocation().getLongitude());
                values.put(GAS_STATION_LOGO_URL, gasStation.getLogoUrl());
                values.put(GAS_STATION_BRAND, gasStation.getBrand());
                values.put(GAS_STATION_BRAND_LOGO_URL, gasStation.getBrandLogoUrl());
                values.put(GAS_STATION_PHONE_NUM, gasStation.getPhoneNumber());
                values.put(GAS_STATION_EMAIL, gasStation.getEmail());
                values.put(GAS_STATION_EDIT_FUEL_URL, gasStation.getEditFuelsUrl());
                values.put(GAS_STATION_EDIT_STATION_URL, gasStation.getEditStatinUrl());

                // Returns the number of matched rows; as the id is the primary key, this is 0 or
                // 1.
                rowNum = mDb.update(GAS_STATION_TABLE, values, GAS_STATION_ID + " = ?", whereArgs);

                if (rowNum == 0) {
                    //Given gas station isn't present in storage. Thus do nothing.
                    mDb.setTransactionSuccessful();
                    return;
                }

                // Child rows are replaced wholesale: the old fuel rows are deleted and the given
                // list is inserted, so a fuel type missing from the new list disappears from
                // storage.
                mDb.delete(FUEL_INFO_TABLE, GAS_STATION_ID + " = ?", whereArgs);

                for (FuelInfo fInfo : gasStation.getFuelInfoList()) {
                    values = new ContentValues();
                    values.put(FUEL_INFO_FUEL_TYPE_ID, fInfo.getFuelType().getId());
                    values.put(FUEL_INFO_FUEL_TYPE_NAME, fInfo.getFuelType().getName());
                    values.put(FUEL_INFO_PRICE_VALUE, fInfo.getPriceValue());
                    values.put(FUEL_INFO_PRICE_COLOR, fInfo.getPriceColor());
                    values.put(FUEL_INFO_CURRENCY_CODE, fInfo.getCurrencyCode());
                    values.put(FUEL_INFO_UPDATED, fInfo.getUpdated().getTime());
                    values.put(GAS_STATION_ID, gasStation.getId());

                    mDb.insert(FUEL_INFO_TABLE, null, values);
                }

                // Services are replaced the same way; an empty list leaves the station with none.
                mDb.delete(GAS_STATION_SERVICE_INFO_TABLE, GAS_STATION_ID + " = ?", whereArgs);

                for (GasStationServiceInfo serviceInfo: gasStation.getGasStationServices())
                {
                    values = new ContentValues();
                    values.put(GAS_STATION_SERVICE_INFO_NAME, serviceInfo.getName());
                    values.put(GAS_STATION_SERVICE_INFO_IMAGE_URL, serviceInfo.getImageUrl());
                    values.put(GAS_STATION_ID, gasStation.getId());

                    mDb.insert(GAS_STATION_SERVICE_INFO_TABLE, null, values);
                }

                mDb.setTransactionSuccessful();
            }
            finally {
                mDb.endTransaction();
            }
        }

        void removeGasStation(String id) {
            try {
                mDb.beginTransaction();

                String[] whereArgs = new String[] { id };

                // Children are deleted before the station row, so no fuel or service row is left
                // referring to a station id that no longer exists.
                mDb.delete(FUEL_INFO_TABLE, GAS_STATION_ID + " = ?", whereArgs);
                mDb.delete(GAS_STATION_SERVICE_INFO_TABLE, GAS_STATION_ID + " = ?", whereArgs);
                mDb.delete(GAS_STATION_TABLE, GAS_STATION_ID + " = ?", whereArgs);

                mDb.setTransactionSuccessful();
            }
            finally {
                mDb.endTransaction();
            }
        }

        /**
         * Expects a cursor positioned on a row selected with GAS_STATION_COLUMNS. It runs two
         * further queries on mDb for the child rows and leaves the outer cursor's position
         * unchanged, so getAll can keep iterating.
         */
        private GasStation getGasStation(Cursor cursor) {

            String gasStationId = cursor.getString(0);

            String[] whereArgs = new String[] { gasStationId };

            List<FuelInfo> fuelInfoList = new ArrayList<>();

            List<GasStationServiceInfo> gasStationServiceInfoList = new ArrayList<>();

            Cursor fuelInfoCursor;
            // Sorted by the autoincrement key, so fuel entries come back in the order they were
            // inserted.
            fuelInfoCursor = mDb.query(FUEL_INFO_TABLE, FUEL_INFO_COLUMNS, GAS_STATION_ID + " = ?",
                    whereArgs, null, null, FUEL_INFO_ID);
            if (fuelInfoCursor.moveToFirst()) {
                do {
                    fuelInfoList.add(new FuelInfo(new FuelType(fuelInfoCursor.getString(0),
                            fuelInfoCursor.getString(1)),
                            fuelInfoCursor.getDouble(2),
                            fuelInfoCursor.getInt(3),
                            fuelInfoCursor.getString(4),
                            new Date(fuelInfoCursor.getLong(5))));
                } while (fuelInfoCursor.moveToNext());
            }
            fuelInfoCursor.close();

            Cursor gasStationServiceInfoCursor;
            gasStationServiceInfoCursor = mDb.query(GAS_STATION_SERVICE_INFO_TABLE, GAS_STATION_SERVICE_INFO_COLUMNS,
                    GAS_STATION_ID + " = ?", whereArgs, null, null, GAS_STATION_SERVICE_INFO_ID);
            if (gasStationServiceInfoCursor.moveToFirst()) {
                do {
                    gasStationServiceInfoList.add(new GasStationServiceInfo(gasStationServiceInfoCursor.getString(0),
                            gasStationServiceInfoCursor.getString(1)));
                } while (gasStationServiceInfoCursor.moveToNext());
            }
            gasStationServiceInfoCursor.close();

            // Indexes follow GAS_STATION_COLUMNS, but arguments follow the GasStation constructor,
            // so phone and email (12, 13) come after the fuel list, and the edit URLs (14, 15)
            // come after the services.
            return new GasStation(cursor.getString(0),
                    cursor.getString(1),
                    new Address(cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            cursor.getString(6)),
                    new Location(cursor.getDouble(7), cursor.getDouble(8)),
                    cursor.getString(9),
                    cursor.getString(10),
                    cursor.getString(11),
                    fuelInfoList,
                    cursor.getString(12),
                    cursor.getString(13),
                    gasStationServiceInfoList,
                    cursor.getString(14),
                    cursor.getString(15));
        }

        GasStation getGasStation(String gasStationId) {

            String[] whereArgs = new String[] { gasStationId };

            Cursor cursor = mDb.query(GAS_STATION_TABLE, GAS_STATION_COLUMNS,
                    GAS_STATION_ID + " = ?",
                    whereArgs, null, null, null);

            GasStation gasStation = null;

            // moveToFirst is false when no row matches, which leaves the result null.
            if (cursor.moveToFirst()) {
                gasStation = getGasStation(cursor);
            }

            cursor.close();

            return gasStation;
        }

        ArrayList<String> getGasStationIds() {
            // Sorted by the order column, so ids come back in the order the stations were added.
            Cursor cursor = mDb.query(GAS_STATION_TABLE, new String[] {GAS_STATION_ID}, null, null, null,
                    null, GAS_STATION_ORDER);
            final ArrayList<String> res = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    res.add(id);
                } while (cursor.moveToNext());
            }

            cursor.close();

            return res;
        }

        ArrayList<GasStation> getAll() {
            Cursor cursor = mDb.query(GAS_STATION_TABLE, GAS_STATION_COLUMNS, null, null, null,
                    null, GAS_STATION_ORDER);
            final ArrayList<GasStation> res = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    res.add(getGasStation(cursor));
                } while (cursor.moveToNext());
            }

            cursor.close();
            return res;
        }

        /**
         * Child tables are emptied before the station table, in the same order removeGasStation
         * uses.
         */
        void clear() {
            try {
                mDb.beginTransaction();

                mDb.delete(FUEL_INFO_TABLE, null, null);
                mDb.delete(GAS_STATION_SERVICE_INFO_TABLE, null, null);
                mDb.delete(GAS_STATION_TABLE, null, null);

                mDb.setTransactionSuccessful();
            }
            finally {
                mDb.endTransaction();
            }
        }

        /**
         * Creates the schema on first open; the CREATE strings are built once, when the class is
         * loaded.
         */
        private final static class OpenHelper extends SQLiteOpenHelper {

            //CHECKSTYLE IGNORE check FOR NEXT 1 LINE
            final static String CREATE_GAS_STATION_TABLE =
                    new TableBuilder(GAS_STATION_TABLE)
                            .addPrimaryKeyColumn(DBHelper.GAS_STATION_ID, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_NAME, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_ADDRESS, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_ZIP_CODE, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_CITY, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_STATE, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_COUNTRY, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_LAT, "NUMBER")
                            .addColumn(DBHelper.GAS_STATION_LON, "NUMBER")
                            .addColumn(DBHelper.GAS_STATION_LOGO_URL, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_BRAND, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_BRAND_LOGO_URL, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_PHONE_NUM, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_EMAIL, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_ORDER, "INTEGER")
                            .addColumn(DBHelper.GAS_STATION_EDIT_FUEL_URL, "TEXT")
                            .addColumn(DBHelper.GAS_STATION_EDIT_STATION_URL, "TEXT")
                            .toSql();

            /**
             * The autoincrement key keeps fuel rows in insertion order, and the station id column
             * references the station table's primary key.
             */
            final static String CREATE_FUEL_INFO_TABLE =
                    new TableBuilder(FUEL_INFO_TABLE)
                            .addAutoincrementPrimaryKeyColumn(FUEL_INFO_ID)
                            .addColumn(FUEL_INFO_FUEL_TYPE_ID, "TEXT")
                            .addColumn(FUEL_INFO_FUEL_TYPE_NAME, "TEXT")
                            .addColumn(FUEL_INFO_PRICE_VALUE, "NUMBER")
                            .addColumn(FUEL_INFO_PRICE_COLOR, "INTEGER")
                            .addColumn(FUEL_INFO_CURRENCY_CODE, "TEXT")
                            .addColumn(FUEL_INFO_UPDATED, "INTEGER")
                            .addReferenceColumn(GAS_STATION_ID, "TEXT", GAS_STATION_TABLE, GAS_STATION_ID)
                            .toSql();

            final static String CREATE_GAS_STATION_SERVICE_INFO_TABLE =
                    new TableBuilder(GAS_STATION_SERVICE_INFO_TABLE)
                            .addPrimaryKeyColumn(GAS_STATION_SERVICE_INFO_ID, "NUMBER")
                            .addColumn(GAS_STATION_SERVICE_INFO_NAME, "TEXT")
                            .addColumn(GAS_STATION_SERVICE_INFO_IMAGE_URL, "TEXT")
                            .addReferenceColumn(GAS_STATION_ID, "TEXT", GAS_STATION_TABLE, GAS_STATION_ID)
                            .toSql();

            public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
                super(context, name, factory, version);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // The station table is created first because both child tables reference it.
                db.execSQL(CREATE_GAS_STATION_TABLE);
                db.execSQL(CREATE_FUEL_INFO_TABLE);
                db.execSQL(CREATE_GAS_STATION_SERVICE_INFO_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Both version numbers are ignored: every table is dropped and recreated empty, so
                // stored data is lost on any upgrade.
                db.execSQL("DROP TABLE IF EXISTS " + GAS_STATION_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + FUEL_INFO_TABLE);
                db.execSQL("DROP TABLE IF EXISTS " + GAS_STATION_SERVICE_INFO_TABLE);
                onCreate(db);
            }

            /**
             * Assembles a CREATE TABLE statement column by column; mAddedFirstColumn decides
             * whether the next column opens the list with " (" or is separated by ", ". For
             * example, new TableBuilder("T").addColumn("A", "TEXT").addColumn("B",
             * "INTEGER").toSql() gives "create table T (A TEXT, B INTEGER)".
             */
            private final static class TableBuilder {
                private boolean mAddedFirstColumn;
                private StringBuilder mSb;

                TableBuilder(String tableName) {
                    mSb = new StringBuilder();
                    mSb.append("create table ");
                    mSb.append(tableName);
                }

                TableBuilder addColumn(String columnName, String type) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }

                    mSb.append(columnName);
                    mSb.append(" ");
                    mSb.append(type);

                    mAddedFirstColumn = true;

                    return this;
                }

                TableBuilder addPrimaryKeyColumn(String columnName, String type) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }

                    mSb.append(columnName);
                    mSb.append(" ");
                    mSb.append(type);
                    // The type comes from the caller; the station table passes TEXT, so its key is
                    // the supplied station id.
                    mSb.append(" PRIMARY KEY");

                    mAddedFirstColumn = true;

                    return this;
                }

                TableBuilder addAutoincrementPrimaryKeyColumn(String columnName) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }

                    mSb.append(columnName);
                    // The type is fixed to INTEGER because SQLite allows AUTOINCREMENT only on an
                    // INTEGER PRIMARY KEY column.
                    mSb.append(" INTEGER PRIMARY KEY AUTOINCREMENT");

                    mAddedFirstColumn = true;

                    return this;
                }

                TableBuilder addReferenceColumn(String columnName, String type, String pkTable, String pkColumn) {
                    if (mAddedFirstColumn) {
                        mSb.append(", ");
                    } else {
                        mSb.append(" (");
                    }

                    mSb.append(columnName);
                    mSb.append(" ");
                    mSb.append(type);
                    // Produces, for example, "GasStationId TEXT REFERENCES
                    // GAS_STATION(GasStationId)", a column-level foreign key.
                    mSb.append(" REFERENCES ");
                    mSb.append(pkTable);
                    mSb.append("(");
                    mSb.append(pkColumn);
                    mSb.append(")");

                    mAddedFirstColumn = true;

                    return this;
                }

                String toSql() {
                    // Closes the column list by appending to the same builder, so it is called
                    // once per builder, as each CREATE field does.
                    mSb.append(")");
                    return mSb.toString();
                }
            }
        }
    }
}
