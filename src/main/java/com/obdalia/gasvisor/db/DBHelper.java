/*
 * Opens the app's SQLite database as a single shared instance. On first run it creates the schema
 * through DatabaseManager; on later opens it migrates versions 1 and 2 up to version 3. Each
 * migration step runs in its own transaction and records the version it reached, so a 1-to-3
 * upgrade chains both steps. Write-ahead logging is enabled before the database opens.
 * isDatabaseFile reports whether a database already exists, using the activity's preferences and
 * InfoService.
 */
package com.obdalia.gasvisor.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.service.InfoService;
import com.obdalia.gasvisor.manager.DatabaseManager;

import static com.obdalia.gasvisor.db.DBResource.*;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * SQL fragments joined with DBResource names to build the migration statements.
     */
    private static final String ALTER_TABLE = "ALTER TABLE ";
    private static final String ADD_COLUMN = " ADD COLUMN ";
    private static final String COMMA = ", ";
    /**
     * Temporary copy of the version 1 user table. Its 14 columns must match the old table's count
     * and order, because rows are copied with SELECT *.
     */
    private static final String CREATE_USER_BACKUP_TABLE = "CREATE TEMPORARY TABLE user_backup ( id integer primary key autoincrement, first_name varchar(64), last_name varchar(64), email varchar(108), photo varchar(216), rank varchar(64), photo_size integer, password varchar(64), last integer, is_authorized integer, access_token varchar(108), token_type varchar(16), refresh_token varchar(108), expires_in varchar(16));";
    /**
     * Version 2 user layout: photo_size, token_type and expires_in are gone, and is_trusted is
     * added after photo.
     */
    private static final String CREATE_USER_TABLE = "CREATE TABLE user ( id integer primary key autoincrement, first_name varchar(64), last_name varchar(64), email varchar(108), photo varchar(216), is_trusted integer, rank varchar(64), password varchar(64), last integer, is_authorized integer, access_token varchar(108), refresh_token varchar(108));";
    private static final String CREATE_PLACES_TABLE = "CREATE TABLE places(id integer primary key autoincrement, name varchar(64), address varchar(216), latitude double, longitude double, id_user integer)";

    /**
     * The single instance. It keeps the Context from the first getInstance call; later calls
     * ignore their argument.
     */
    private static DBHelper dbHelper;

    private Context context;

    private DBHelper(Context context){
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    public static synchronized DBHelper getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before indexes because the indexes refer to them.
        db.execSQL("PRAGMA read_uncommitted = true;");
        DatabaseManager.createTables(db);
        DatabaseManager.createIndexes(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the version stored in the file, then on the target. An upgrade from 1 to 3
        // runs both steps in order, 2 to 3 runs only the second, and any other pair leaves the
        // schema unchanged.
        switch (db.getVersion()) {
            case 1 :
                switch (newVersion) {
                    case 2:
                        updateFromV1ToV2(db, newVersion);
                        return;
                    case 3:
                        // The first step is told to stop at version 2, so the second step starts
                        // from the layout it expects.
                        updateFromV1ToV2(db, 2);
                        updateFromV2ToV3(db, newVersion);
                        return;
                    default:
                        return;
                }
            case 2:
                switch (newVersion) {
                    case 3:
                        updateFromV2ToV3(db, newVersion);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    private void updateFromV1ToV2(SQLiteDatabase db, int newVersion) {
        try {
            db.beginTransaction();
            db.execSQL(CREATE_USER_BACKUP_TABLE);
            // The built name "user" + "_backup" must match the table created by
            // CREATE_USER_BACKUP_TABLE.
            db.execSQL("INSERT INTO " + USER_TABLE + "_" + "backup" + " SELECT * FROM " + USER_TABLE);
            db.execSQL("DROP TABLE " + USER_TABLE);
            db.execSQL(CREATE_USER_TABLE);
            // Copies columns by explicit list in the new table's order. The literal -1 fills
            // is_trusted, the sixth column, for every migrated user.
            db.execSQL("INSERT INTO " + USER_TABLE + " SELECT "
                    + USER_TABLE + "_" + "backup" + "." + ID + ", "
                    + USER_TABLE + "_" + "backup" + "." + FIRST_NAME + ", "
                    + USER_TABLE + "_" + "backup" + "." + LAST_NAME + ", "
                    + USER_TABLE + "_" + "backup" + "." + EMAIL + ", "
                    + USER_TABLE + "_" + "backup" + "." + PHOTO + ", "
                    + "-1,  "
                    + USER_TABLE + "_" + "backup" + "." + RANK + ", "
                    + USER_TABLE + "_" + "backup" + "." + PASSWORD + ", "
                    + USER_TABLE + "_" + "backup" + "." + IS_LAST_AUTHORIZED + ", "
                    + USER_TABLE + "_" + "backup" + "." + IS_AUTHORIZED + ", "
                    + USER_TABLE + "_" + "backup" + "." + ACCESS_TOKEN + ", "
                    + USER_TABLE + "_" + "backup" + "." + REFRESH_TOKEN
                    + " FROM " + USER_TABLE + "_" + "backup");
            // Once the backup is dropped, new columns are added, and createIndexes runs again
            // below after they all exist.
            db.execSQL("DROP TABLE " + USER_TABLE + "_" + "backup");
            db.execSQL(ALTER_TABLE + FUEL_TABLE + ADD_COLUMN + APPROVAL_ID + " varchar(64);");
            db.execSQL(ALTER_TABLE + FUEL_TABLE + ADD_COLUMN + ACTION + " varchar(64);");
            db.execSQL(ALTER_TABLE + FUEL_TABLE + ADD_COLUMN + CREATED_BY + " varchar(64);");
            db.execSQL(ALTER_TABLE + FUEL_TABLE + ADD_COLUMN + APPROVED_BY + " varchar(224);");
            db.execSQL(ALTER_TABLE + FUEL_TABLE + ADD_COLUMN + REJECTED_BY + " varchar(224);");
            db.execSQL(ALTER_TABLE + FUEL_TABLE + ADD_COLUMN + ITEM_ID + " varchar(64);");
            db.execSQL(ALTER_TABLE + INFO_TABLE + ADD_COLUMN + IS_FULL_UPDATE + " integer;");
            ContentValues values = new ContentValues();
            values.put(IS_FILTER, -1);
            // Brand rows with no filter flag get -1. The empty argument array matches a selection
            // that has no placeholders.
            db.update(BRAND_TABLE, values, IS_FILTER + " IS NULL", new String[] {});
            DatabaseManager.createIndexes(db);
            db.setVersion(newVersion);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void updateFromV2ToV3(SQLiteDatabase db, int newVersion) {
        try {
            db.beginTransaction();
            db.execSQL(ALTER_TABLE + GEO_OBJECT_TABLE + ADD_COLUMN + APPROVAL_ID + " varchar(64);");
            db.execSQL(ALTER_TABLE + GEO_OBJECT_TABLE + ADD_COLUMN + ACTION + " varchar(64);");
            db.execSQL(ALTER_TABLE + GEO_OBJECT_TABLE + ADD_COLUMN + CREATED_BY + " varchar(64);");
            db.execSQL(ALTER_TABLE + GEO_OBJECT_TABLE + ADD_COLUMN + APPROVED_BY + " varchar(224);");
            db.execSQL(ALTER_TABLE + GEO_OBJECT_TABLE + ADD_COLUMN + REJECTED_BY + " varchar(224);");
            db.execSQL(CREATE_PLACES_TABLE);
            // Moves favourites of type 'point' into the new places table: geo_object_key becomes
            // address and user_id becomes id_user. Ids are assigned fresh by autoincrement.
            db.execSQL("INSERT OR IGNORE INTO " + PLACE_TABLE + "(" + NAME + COMMA
                    + ADDRESS + COMMA + LATITUDE + COMMA + LONGITUDE + COMMA + ID_USER + ") "
                    + "SELECT " + NAME + COMMA + GEO_OBJECT_KEY + COMMA + LATITUDE + COMMA + LONGITUDE + COMMA + USER_ID
                    + " FROM " + FAVOURITES_TABLE
                    + " WHERE " + TYPE + " LIKE('point')");
            ContentValues values = new ContentValues();
            // Adds one fuel group row for electricity with its filter flag off (0).
            values.put(NAME, "fuel:electricity");
            values.put(IS_FILTER, 0);
            db.insert(FUEL_GROUP_TABLE, null, values);
            db.setVersion(newVersion);
            db.setVersion(newVersion);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs on each open before onCreate or onUpgrade, so every connection uses write-ahead
        // logging.
        db.enableWriteAheadLogging();
    }

    /**
     * True if the activity's "IS_DB" preference is set or InfoService reports a database. If that
     * throws, InfoService is asked once more on its own, and false is returned if that also fails.
     * Needs ContextWrapper's activity to be set.
     */
    public static boolean isDatabaseFile() {
        boolean is_db = false;
        try {
            SharedPreferences prefs = ContextWrapper.getActivity().getPreferences(0);
            if (prefs.getBoolean("IS_DB", false) || new InfoService(ContextWrapper.getActivity()).isDatabase()) {
                is_db = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                is_db = new InfoService(ContextWrapper.getActivity()).isDatabase();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return is_db;
    }

}
