/*
 * Builds and fills the app's local SQLite store. createTables defines the schema. addDefaultData
 * seeds the info and authorization rows and saves a device token. importData copies station data
 * from a separate database file: it attaches the file under the alias "stations", runs INSERT ...
 * SELECT statements, detaches the file and then adds indexes. attachDatabase and detachDatabase
 * must enclose the import calls, because every import query reaches its source tables through the
 * "stations." prefix.
 */
package com.obdalia.gasvisor.manager;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;

import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.db.DBHelper;
import com.obdalia.gasvisor.db.service.AuthorizationService;
import com.obdalia.gasvisor.db.service.InfoService;

import java.io.File;

public class DatabaseManager {

    /**
     * Seeds a new database with one info row, the current time as the last update date, and an
     * authorization row keyed by the device's ANDROID_ID. headerResource goes straight to
     * TokenHelper.saveDeviceAccessToken.
     */
    public static void addDefaultData(Context context, String headerResource) {
        InfoService infoService = new InfoService(context);
        infoService.insert(true);
        // Stored as epoch milliseconds; DateManager.getLastUpdateInterval later counts the hours
        // that have passed since this value.
        infoService.setLastDate(System.currentTimeMillis());
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new AuthorizationService(context).insert(deviceId);
        TokenHelper.saveDeviceAccessToken(headerResource);
    }

    /**
     * Copies station tables into the shared writable database from DBHelper. Brands, fuel,
     * addresses, phones and geo objects are copied on every call; fuel groups and geo groups are
     * copied only when isFullUpdate is true.
     */
    public void importData(Context context, boolean isFullUpdate) {
        SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();

        // The attach must happen before the imports, because without it none of the "stations."
        // table names in the SELECTs would resolve.
        attachDatabase(context, db);
        // A constraint violation in any step is caught here, so the steps after it in this block
        // are skipped while the detach and indexing below still run. For example, if
        // importFuelGroups hits an id that already exists, importGeoGroups does not run.
        try {
            importBrands(db);
            importFuel(db);
            importAddresses(db);
            importPhones(db);
            importGeoObjects(db);
            if (isFullUpdate) {
                importFuelGroups(db);
                importGeoGroups(db);
            }
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }

        // The detach follows all the imports because each import reads through the alias.
        // createIndexes then touches only main tables, and its IF NOT EXISTS clauses turn repeated
        // runs into no-ops.
        detachDatabase(db);
        createIndexes(db);
    }

    /**
     * INSERT OR IGNORE skips any source row whose id already exists locally, so the local row is
     * kept. is_filter is set to the literal 1 for every copied row, and is_visible, which is not
     * in the column list, stays NULL.
     */
    private void importGeoObjects(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO geo_object ( id,geo_object_key, id_brand, name, is_trusted, update_date, rating, id_address, latitude, longitude, geo_hash, tag, id_geo_group, is_filter, approval_id, action, created_by, approved_by, rejected_by ) " +
                "SELECT  stations.geo_object.id" +
                ", stations.geo_object.geo_object_key" +
                ",  stations.geo_object.id_brand" +
                ",  stations.geo_object.name" +
                ",  stations.geo_object.is_trusted" +
                ",  stations.geo_object.update_date" +
                ",  stations.geo_object.rating" +
                ",  stations.geo_object.id_address" +
                ",  stations.geo_object.latitude" +
                ",  stations.geo_object.longitude" +
                ",  stations.geo_object.geo_hash" +
                ",  stations.geo_object.tag" +
                ",  stations.geo_object.id_geo_group" + ", " + 1 +
                ",  stations.geo_object.approval_id" +
                ",  stations.geo_object.action" +
                ",  stations.geo_object.created_by" +
                ",  stations.geo_object.approved_by" +
                ",  stations.geo_object.rejected_by" +
                " FROM stations.geo_object");
    }

    /**
     * The id column is not copied, so the local table assigns new autoincrement ids and a repeated
     * import adds the rows again instead of replacing them. The approval columns that createTables
     * declares for fuel are not filled here.
     */
    private void importFuel(SQLiteDatabase db) {
        db.execSQL("INSERT INTO fuel ( price, name, id_geoObject, is_trusted, tag, id_fuel_group, update_date, is_filter ) " +
                "SELECT stations.fuel.price" +
                ", stations.fuel.name" +
                ", stations.fuel.id_geoObject" +
                ", stations.fuel.is_trusted" +
                ", stations.fuel.tag" +
                ", stations.fuel.id_fuel_group" +
                ", stations.fuel.update_date" +
                ", stations.fuel.is_filter" +
                " FROM stations.fuel");
    }

    /**
     * Brands keep their source ids under INSERT OR IGNORE, and is_filter is set to the literal -1
     * for every copied row. This step catches its own constraint exception, so a failure here does
     * not stop the fuel import or the steps after it in importData.
     */
    private void importBrands(SQLiteDatabase db) {
        try {
            db.execSQL("INSERT OR IGNORE INTO brand ( id, brand_key, name, image, is_filter ) " +
                    "SELECT stations.brand.id" +
                    ", stations.brand.brand_key" +
                    ", stations.brand.name" +
                    ", stations.brand.image" + ", " + -1 +
                    " FROM stations.brand");
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Addresses keep their source ids, just as the id_address values do when geo objects are
     * copied. Ids that already exist locally are skipped.
     */
    private void importAddresses(SQLiteDatabase db) {
        db.execSQL("INSERT OR IGNORE INTO address ( id, street, city, region, country ) " +
                "SELECT stations.address.id" +
                ", stations.address.street" +
                ", stations.address.city" +
                ", stations.address.region" +
                ", stations.address.country" +
                " FROM stations.address");
    }

    /**
     * Phones get new local ids and go through plain INSERT, so running the import twice stores
     * each phone twice.
     */
    private void importPhones(SQLiteDatabase db) {
        db.execSQL("INSERT INTO geoObject_phone ( id_geoObject, phone ) " +
                "SELECT stations.geoObject_phone.id_geoObject" +
                ", stations.geoObject_phone.phone" +
                " FROM stations.geoObject_phone");
    }

    /**
     * Plain INSERT with explicit ids: if an id already exists, this throws
     * SQLiteConstraintException, which importData catches, and importGeoGroups is then skipped.
     */
    private void importFuelGroups(SQLiteDatabase db) {
        db.execSQL("INSERT INTO fuel_group ( id, name, is_filter ) " +
                "SELECT stations.fuel_group.id" +
                ", stations.fuel_group.name" +
                ", stations.fuel_group.is_filter" +
                " FROM stations.fuel_group");
    }

    /**
     * Same rule as fuel groups: explicit ids under plain INSERT, so an id that already exists
     * aborts this statement with a constraint exception that importData catches.
     */
    private void importGeoGroups(SQLiteDatabase db) {
        db.execSQL("INSERT INTO geo_group ( id, name, image, is_filter ) " +
                "SELECT stations.geo_group.id" +
                ", stations.geo_group.name" +
                ", stations.geo_group.image" +
                ", stations.geo_group.is_filter" +
                " FROM stations.geo_group");
    }

    /**
     * Releases the "stations" alias; the name must match the one used in attachDatabase.
     */
    public void detachDatabase(SQLiteDatabase db) {
        db.execSQL("DETACH stations");
    }

    /**
     * The path from FileManager.getDatabaseFile is bound as a parameter instead of being
     * concatenated into the SQL. "stations" is the alias that every import query uses.
     */
    public void attachDatabase(Context context, SQLiteDatabase database) {
        File fromName = FileManager.getDatabaseFile(context);
        database.execSQL("ATTACH DATABASE ? AS stations ", new String[]{fromName.getPath()});
    }

    /**
     * Builds the schema with plain CREATE TABLE, so running it on a database that already has
     * these tables throws. Every table has an autoincrement integer id.
     */
    public static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user ( id integer primary key autoincrement, first_name varchar(64), last_name varchar(64), email varchar(108), photo varchar(216), is_trusted integer, rank varchar(64), password varchar(64), last integer, is_authorized integer, access_token varchar(108), refresh_token varchar(108));");
        db.execSQL("CREATE TABLE car ( id integer primary key autoincrement, name varchar(64), fuel_type varchar(64), consumption integer, brand varchar(64), litres integer, services integer, photo varchar(216), is_selected integer, id_user integer);");
        db.execSQL("CREATE TABLE comment ( id integer primary key autoincrement, comment_text varchar(1400), rating integer, userName varchar(32), postDate varchar(32), geoObjectId varchar(64), is_posted_on_fb integer);");
        db.execSQL("CREATE TABLE fuel ( id integer primary key autoincrement, " +
                " price double, name varchar(64),id_geoObject integer,is_trusted integer, tag varchar(32),id_fuel_group integer, update_date varchar(32), is_filter integer, approval_id varchar(64), action varchar(64), created_by varchar(64), approved_by varchar(224), rejected_by varchar(224), item_id varchar(64));");
        db.execSQL("CREATE TABLE device_registration ( id integer primary key autoincrement, device_id varchar(108), access_token varchar(108), token_type varchar(64), refresh_token varchar(208), expires_in varchar(32), scope varchar(32));");
        db.execSQL("CREATE TABLE favourites ( id integer primary key autoincrement, type varchar(64),  geo_object_key varchar(64), name varchar(64), update_date varchar(32), votes integer, latitude double, longitude double, image varchar, brand_id integer, distance_to double, user_id integer);");
        db.execSQL("CREATE TABLE brand ( id integer primary key autoincrement, brand_key varchar(108), name varchar(64), image varchar(32), is_filter integer);");
        db.execSQL("CREATE TABLE geo_group ( id integer primary key autoincrement,  name varchar(64), image varchar(32), is_filter integer);");
        db.execSQL("CREATE TABLE fuel_group ( id integer primary key autoincrement,  name varchar(64), is_filter integer);");
        db.execSQL("CREATE TABLE address ( id integer primary key autoincrement, street varchar(216), city varchar(108), region varchar(108), country varchar(32));");
        db.execSQL("CREATE TABLE geoObject_phone ( id integer primary key autoincrement, id_geoObject integer, phone varchar(32));");
        db.execSQL("CREATE TABLE geo_object ( id integer primary key autoincrement, geo_object_key varchar(64), id_brand varchar(64), name varchar(64), is_trusted integer, update_date varchar(32), rating double, id_address integer, latitude double, longitude double,geo_hash varchar(32), tag varchar(32), id_geo_group integer,is_visible integer, is_filter integer, approval_id varchar(64), action varchar(64), created_by varchar(64), approved_by varchar(224), rejected_by varchar(224));");
        db.execSQL("CREATE TABLE info ( id integer primary key autoincrement, is_first_app_start integer, latitude double, longitude double, last_date varchar(32), launch_count integer, is_fb_active integer,  is_updating integer, is_full_update integer);");
        db.execSQL("CREATE TABLE routes(id integer primary key autoincrement, address_from varchar(216), address_to varchar(216), start_lat double, start_lon double, end_lat double,end_lon double,distance double,station_count integer, id_user integer);");
        db.execSQL("CREATE TABLE route_points(id integer primary key autoincrement, id_route integer, points varchar );");
        db.execSQL("CREATE TABLE route_stations(id integer primary key autoincrement, id_route integer, id_station integer);");
        db.execSQL("CREATE TABLE places(id integer primary key autoincrement, name varchar(64), address varchar(216), latitude double, longitude double, id_user integer)");
    }

    /**
     * Adds lookup indexes; IF NOT EXISTS lets this run after every import. Latitude and longitude
     * get separate indexes. A COLLATE NOCASE index can only be used for comparisons made under
     * NOCASE collation.
     */
    public static void createIndexes(SQLiteDatabase db){
        db.execSQL("CREATE INDEX IF NOT EXISTS brand_index ON geo_object(id_brand);");
        db.execSQL("CREATE INDEX IF NOT EXISTS address_index ON geo_object(id_address);");
        db.execSQL("CREATE INDEX IF NOT EXISTS group_index ON geo_object(id_geo_group);");
        db.execSQL("CREATE INDEX IF NOT EXISTS latitude_index ON geo_object(latitude);");
        db.execSQL("CREATE INDEX IF NOT EXISTS longitude_index ON geo_object(longitude);");
        db.execSQL("CREATE INDEX IF NOT EXISTS geo_name_index ON geo_object(name COLLATE NOCASE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS geo_key_index ON geo_object(geo_object_key COLLATE NOCASE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS fuel_name_index ON fuel(name COLLATE NOCASE)");
        db.execSQL("CREATE INDEX IF NOT EXISTS fuel_index ON fuel(id_geoObject)");
        db.execSQL("CREATE INDEX IF NOT EXISTS fuel_group_index ON fuel(id_fuel_group)");
        db.execSQL("CREATE INDEX IF NOT EXISTS fuel_filter_index ON fuel(is_filter)");
        db.execSQL("CREATE INDEX IF NOT EXISTS brand_filter_index ON brand(is_filter)");
    }
}
