/*
 * Central list of SQLite table and column names, flag values, and the database name and version.
 * The migration SQL and other database code build their queries from these constants, so renaming
 * one here changes every query that uses it. Some strings name both a table and a column, such as
 * "address".
 */
package com.obdalia.gasvisor.db;

public class DBResource {

    /**
     * Integer flags for SQLite columns, since SQLite has no boolean type.
     */
    public static final int TRUE = 1;
    public static final int FALSE = 0;

    public static final String DB_NAME = "gasVisor";
    /**
     * Passed to SQLiteOpenHelper; raising it triggers onUpgrade. onUpgrade handles only targets 2
     * and 3, so a new value needs a new branch there.
     */
    public static final int DB_VERSION = 3;

    public static final String IS_UPDATING = "is_updating";
    public static final String UPDATE_DATE = "update_date";
    public static final String LAST_DATE = "last_date";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String STATIONS = "station_count";
    public static final String DISTANCE = "distance";
    public static final String START_LON = "start_lon";
    public static final String START_LAT = "start_lat";
    public static final String END_LON = "end_lat";
    public static final String END_LAT = "end_lon";
    public static final String CHANGES_COUNT = "changes_count";
    public static final String POINTS = "points";
    public static final String REGION = "region";
    public static final String COUNTRY = "country";
    public static final String CITY = "city";
    public static final String STREET = "street";
    public static final String ID_ADDRESS = "id_address";
    public static final String ADDRESS = "address";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String ID_FUEL_GROUP = "id_fuel_group";
    public static final String ID_ROUTE = "id_route";
    /**
     * Same string as the ADDRESS column: one names a table, the other a column.
     */
    public static final String ADDRESS_TABLE = "address";
    public static final String ROUTE_TABLE = "routes";
    public static final String FUEL_TABLE = "fuel";
    public static final String FUEL_GROUP_TABLE = "fuel_group";
    public static final String ROUTE_POINTS_TABLE = "route_points";
    public static final String ROUTE_STATIONS_TABLE = "route_stations";
    public static final String BRAND_TABLE = "brand";
    /**
     * Spelled differently from GEO_OBJECT_ID and GEO_OBJECT_KEY. Each constant matches the column
     * name its own table uses, so they are not interchangeable.
     */
    public static final String ID_GEO_OBJECT = "id_geoObject";
    public static final String GEO_OBJECT_KEY = "geo_object_key";
    public static final String IS_FULL_UPDATE = "is_full_update";
    public static final String GEO_OBJECT_ID = "geoObjectId";
    public static final String USER_NAME = "userName";
    public static final String RATING = "rating";
    public static final String IS_FB_ACTIVE = "is_fb_active";
    public static final String BRAND_KEY = "brand_key";
    public static final String POST_DATE = "postDate";
    public static final String IS_POSTED_ON_FB = "is_posted_on_fb";
    public static final String TAG = "tag";
    public static final String COMMENT_TABLE = "comment";
    public static final String ADDRESS_FROM = "address_from";
    public static final String ADDRESS_TO = "address_to";
    public static final String IMAGE = "image";
    public static final String COMMENT_TEXT = "comment_text";
    public static final String ID_STATION = "id_station";
    public static final String ID_GEO_GROUP = "id_geo_group";
    /**
     * The migration appends "_backup" to this name, so it must stay in step with the temporary
     * table name written out in DBHelper.
     */
    public static final String USER_TABLE = "user";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String EMAIL = "email";
    public static final String RANK = "rank";
    public static final String PHOTO = "photo";
    public static final String IS_TRUSTED = "is_trusted";
    public static final String PASSWORD = "password";
    /**
     * The column is named "last", matching CREATE_USER_TABLE.
     */
    public static final String IS_LAST_AUTHORIZED = "last";
    public static final String IS_AUTHORIZED = "is_authorized";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String PRICE = "price";
    public static final String ID_USER = "id_user";
    /**
     * These six columns are added to fuel by the version 2 migration. All but item_id are added to
     * geo_object by version 3.
     */
    public static final String APPROVAL_ID = "approval_id";
    public static final String ACTION = "action";
    public static final String CREATED_BY = "created_by";
    public static final String APPROVED_BY = "approved_by";
    public static final String REJECTED_BY = "rejected_by";
    public static final String ITEM_ID = "item_id";
    /**
     * Gains the is_full_update column in the version 2 migration.
     */
    public static final String INFO_TABLE = "info";
    public static final String DEVICE_ID = "device_id";
    public static final String IS_FIRST_APP_START = "is_first_app_start";
    public static final String LAUNCH_COUNT = "launch_count";
    public static final String DEVICE_REGISTRATION_TABLE = "device_registration";
    public static final String GEO_OBJECT_PHONE_TABLE = "geoObject_phone";
    public static final String ID_BRAND = "id_brand";
    public static final String PHONE = "phone";
    public static final String GEO_HASH = "geo_hash";
    public static final String GEO_GROUP_TABLE = "geo_group";
    public static final String GEO_OBJECT_TABLE = "geo_object";
    /**
     * Used by the favourites table, while places uses ID_USER. The version 3 migration copies one
     * into the other.
     */
    public static final String USER_ID = "user_id";
    public static final String FAVOURITES_TABLE = "favourites";
    /**
     * Flag column in brand and fuel_group. The migrations write -1 for brands that had none and 0
     * for the electricity group.
     */
    public static final String IS_FILTER = "is_filter";
    /**
     * Must match the name written out in DBHelper's CREATE_PLACES_TABLE.
     */
    public static final String PLACE_TABLE = "places";
}
