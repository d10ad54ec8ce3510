package com.obdalia.gasvisor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the db services: every service hands out the one connection of DBHelper, so a
 * transaction opened through one service covers the writes of the others.
 */
public class ServiceOpenDB {

    private Context context;

    public ServiceOpenDB(Context context) {
        this.context = context;
    }

    public SQLiteDatabase getReadableDatabase() {
        return DBHelper.getInstance(context).getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return DBHelper.getInstance(context).getWritableDatabase();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Accepts null or an already closed cursor, so it can be called from any finally block.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
