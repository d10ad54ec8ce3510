/*
 * Saves and loads Comment rows, each tied to a geo object by its geoObjectId column.
 * fullContentValue and parseCursor map the same six columns in opposite directions, so a column
 * added on one side must be added on the other. delete removes all comments of one geo object.
 * isEmpty reports whether the table holds any row at all.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.model.Comment;

import java.util.ArrayList;

public class CommentDao {
    private SQLiteDatabase sqLiteDatabase;

    public CommentDao(SQLiteDatabase sqLiteDatabase) {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    public long insert(Comment comment) {
        return this.sqLiteDatabase.insert("comment", null, fullContentValue(comment));
    }

    /**
     * A null key deletes nothing and returns 0. Otherwise returns the number of rows removed,
     * matched with LIKE.
     */
    public long delete(String geoKey) {
        if (geoKey != null) {
            return this.sqLiteDatabase.delete("comment", "geoObjectId LIKE(?)", new String[]{geoKey});
        }
        return 0;
    }

    public ArrayList<Comment> getAll(String key) {
        // Matches geoObjectId with =, so the lookup is exact, while delete uses LIKE.
        return parseCursor(this.sqLiteDatabase.rawQuery("select * from comment where geoObjectId= ?", new String[]{key}));
    }

    private ArrayList<Comment> parseCursor(Cursor cursor) {
        ArrayList<Comment> commentList = new ArrayList();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String comment_text = cursor.getString(cursor.getColumnIndex("comment_text"));
                double rating = cursor.getDouble(cursor.getColumnIndex("rating"));
                String userName = cursor.getString(cursor.getColumnIndex("userName"));
                long date = cursor.getLong(cursor.getColumnIndex("postDate"));
                String geoObjectId = cursor.getString(cursor.getColumnIndex("geoObjectId"));
                boolean postedOnFacebook = true;
                if (cursor.getInt(cursor.getColumnIndex("is_posted_on_fb")) <= 0) {
                    postedOnFacebook = false;
                }
                commentList.add(new Comment(comment_text, geoObjectId, rating, date, userName, postedOnFacebook));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return commentList;
    }

    private ContentValues fullContentValue(Comment comment) {
        ContentValues cv = new ContentValues();
        cv.put("comment_text", comment.getContent());
        cv.put("rating", Double.valueOf(comment.getRating()));
        cv.put("userName", comment.getFullname());
        cv.put("postDate", Long.valueOf(comment.getDate()));
        cv.put("geoObjectId", comment.getGeoObjectId());
        cv.put("is_posted_on_fb", Boolean.valueOf(comment.isPostedOnFacebook()));
        return cv;
    }

    public boolean isEmpty() {
        // COUNT(*) always yields one row. The result is true when that count is 0, and it stays
        // true if the cursor is null or cannot move to its first row.
        Cursor cur = this.sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM comment", null);
        boolean result = true;
        if (cur != null && cur.moveToFirst()) {
            if (cur.getInt(0) != 0) {
                result = false;
            } else {
                result = true;
            }
        }
        ServiceOpenDB.closeCursor(cur);
        return result;
    }
}
