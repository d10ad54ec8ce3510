/*
 * Stores local user accounts in the user table. It tracks which user is signed in through
 * is_authorized and which user signed in last through last, both stored as 1 or 0. Writes go
 * through fullUserContentValue, which encrypts the password with CryptoUtils before it reaches the
 * table. Reads decrypt it again, in getAll and in parseCursor, which is the shared row reader
 * behind getAuthorizedUser, getUserByEmail and getLastAuthorizedUser. Access and refresh tokens
 * sit in their own columns and are written and read by user id through separate methods, so insert
 * and update never touch them. Each read passes its cursor to ServiceOpenDB.closeCursor before
 * returning.
 */
package com.obdalia.gasvisor.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.model.User;
import com.obdalia.gasvisor.util.CryptoUtils;

import java.util.ArrayList;
import java.util.List;

public class UserDao
{

    private SQLiteDatabase sqLiteDatabase;

    public UserDao(SQLiteDatabase sqLiteDatabase)
    {
        this.sqLiteDatabase = sqLiteDatabase;
    }

    /**
     * Inserts user to DB
     *
     * @param user - user to be inserted
     * @return row id of the inserted user
     */
    public long insert(User user)
    {
        return sqLiteDatabase.insert("user", null, fullUserContentValue(user));
    }

    /**
     * Returns the number of rows removed, widened to long. The result is 0 when no user has that
     * id.
     */
    public long delete(User user)
    {
        return sqLiteDatabase.delete("user", "id= ?", new String[]{String.valueOf(user.getId())});
    }

    /**
     * Rewrites every profile column of the matching row, including a freshly encrypted password.
     * The authorization flags and tokens are left unchanged. Returns the number of rows changed.
     */
    public int update(User user)
    {
        return sqLiteDatabase.update("user", fullUserContentValue(user), "id= ?", new String[]{String.valueOf(user.getId())});
    }

    /**
     * Returns all stored users.
     *
     * @return found users (not null, but can be empty)
     */
    public List<User> getAll()
    {
        User user;
        Cursor cursor = sqLiteDatabase.rawQuery("select * from user", null);
        List<User> userList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                final int ID = cursor.getInt(cursor.getColumnIndex("id"));
                final String FIRST_NAME = cursor.getString(cursor.getColumnIndex("first_name"));
                final String LAST_NAME = cursor.getString(cursor.getColumnIndex("last_name"));
                final String EMAIL = cursor.getString(cursor.getColumnIndex("email"));
                final String PHOTO = cursor.getString(cursor.getColumnIndex("photo"));
                // Passwords are stored encrypted, so each one is decrypted before the User is
                // built.
                final String PASSWORD = CryptoUtils.decryptIt(cursor.getString(cursor.getColumnIndex("password")));
                final String RANK = cursor.getString(cursor.getColumnIndex("rank"));
                // Only 1 counts as trusted. fullUserContentValue writes -1 for an untrusted user.
                boolean IS_TRUSTED = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1;

                user = new User(ID, FIRST_NAME, LAST_NAME, EMAIL, PHOTO, PASSWORD, RANK, IS_TRUSTED);
                userList.add(user);
            } while (cursor.moveToNext());
        }
        ServiceOpenDB.closeCursor(cursor);
        return userList;
    }

    /**
     * Public, so any user query can be handed to it. It takes the cursor over and closes it before
     * returning.
     */
    public User parseCursor(Cursor cursor)
    {
        User user = null;
        // Builds a User for each row but keeps only the last one. With no rows, or a null cursor,
        // it returns null.
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                final int ID = cursor.getInt(cursor.getColumnIndex("id"));
                final String FIRST_NAME = cursor.getString(cursor.getColumnIndex("first_name"));
                final String LAST_NAME = cursor.getString(cursor.getColumnIndex("last_name"));
                final String EMAIL = cursor.getString(cursor.getColumnIndex("email"));
                final String PHOTO = cursor.getString(cursor.getColumnIndex("photo"));
                String PASSWORD = cursor.getString(cursor.getColumnIndex("password"));
                // A null column stays null, because there is nothing to decrypt.
                if (PASSWORD != null)
                {
                    PASSWORD = CryptoUtils.decryptIt(PASSWORD);
                }
                final String RANK = cursor.getString(cursor.getColumnIndex("rank"));
                boolean IS_TRUSTED = cursor.getInt(cursor.getColumnIndex("is_trusted")) == 1;
                user = new User(ID, FIRST_NAME, LAST_NAME, EMAIL, PHOTO, PASSWORD, RANK, IS_TRUSTED);
            } while (cursor.moveToNext());
        }
        ServiceOpenDB.closeCursor(cursor);
        return user;
    }

    private ContentValues fullUserContentValue(User user)
    {
        ContentValues cv = new ContentValues();
        // An id of 0 is left out, so the database supplies the id on insert. Any other id is
        // written as given; on update it rewrites the id with the same value.
        if (user.getId() != 0)
        {
            cv.put("id", user.getId());
        }
        cv.put("first_name", user.getFirstName());
        cv.put("last_name", user.getLastName());
        cv.put("email", user.getEmail());
        cv.put("photo", user.getPhoto());
        cv.put("rank", user.getRank());
        // The table holds only the encrypted form, which getAll and parseCursor reverse with
        // decryptIt.
        cv.put("password", CryptoUtils.encryptIt(user.getPassword()));
        // Stored as 1 or -1, not 1 or 0. Readers test only for 1.
        cv.put("is_trusted", user.isTrusted() ? 1 : -1);
        return cv;
    }

    public User getAuthorizedUser()
    {
        // If more than one row is marked authorized, parseCursor returns the last one it reads.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from user where is_authorized= ?", new String[]{String.valueOf(1)});
        return parseCursor(cursor);
    }

    public int getAuthorizedUserId()
    {
        Cursor c = sqLiteDatabase.rawQuery("SELECT  id FROM user WHERE is_authorized =?",
                new String[]{String.valueOf(1)});
        // Stays 0 when no user is authorized. If several rows are authorized, the last id read
        // wins.
        int id = 0;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                do
                {
                    id = c.getInt(c.getColumnIndex("id"));
                } while (c.moveToNext());
            }
        }
        ServiceOpenDB.closeCursor(c);
        return id;
    }

    public String getAuthorizedUserEmail()
    {
        Cursor c = sqLiteDatabase.rawQuery("SELECT  email FROM user WHERE is_authorized =?",
                new String[]{String.valueOf(1)});
        // Stays null when no user is authorized.
        String email = null;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                do
                {
                    email = c.getString(c.getColumnIndex("email"));
                } while (c.moveToNext());
            }
        }
        ServiceOpenDB.closeCursor(c);
        return email;
    }

    public boolean isUserTrusted()
    {
        Cursor c = sqLiteDatabase.rawQuery("SELECT  is_trusted FROM user WHERE is_authorized =?",
                new String[]{String.valueOf(1)});
        // Stays false when no user is authorized, or when the authorized row stores anything other
        // than 1, such as -1.
        boolean IS_TRUSTED = false;
        if (c != null)
        {
            if (c.moveToFirst())
            {
                do
                {
                    if (c.getInt(c.getColumnIndex("is_trusted")) == 1)
                    {
                        IS_TRUSTED = true;
                    }
                    else
                    {
                        IS_TRUSTED = false;
                    }
                } while (c.moveToNext());
            }
        }
        ServiceOpenDB.closeCursor(c);
        return IS_TRUSTED;
    }

    public User getUserByEmail(String email)
    {
        // Returns null when no row has this email. If several rows share it, the last one read is
        // returned.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from user where email= ?",
                new String[]{email});
        return parseCursor(cursor);
    }

    public boolean isUserAuthorized()
    {
        Cursor cursor = sqLiteDatabase.rawQuery("select id from user where is_authorized= ?", new String[]{String.valueOf(1)});
        boolean isAuthorized = false;
        // True as soon as one row has is_authorized set to 1. The loop only steps through the
        // remaining rows.
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                isAuthorized = true;
            } while (cursor.moveToNext());
        }
        ServiceOpenDB.closeCursor(cursor);
        return isAuthorized;
    }

    public boolean isUserAuthorized(User user)
    {
        // Checks both the id and the flag, so the result is false when the user's row is missing.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT id FROM user WHERE id= ? AND is_authorized =?",
                new String[]{String.valueOf(user.getId()), String.valueOf(1)});
        boolean isAuthorized = false;
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                isAuthorized = true;
            } while (cursor.moveToNext());
        }
        ServiceOpenDB.closeCursor(cursor);
        return isAuthorized;
    }

    /**
     * Changes only this user's row. Other rows keep their flags, so authorizing one user does not
     * clear another, and the caller must do that separately. Returns the number of rows changed.
     */
    public int setAuthorized(User user, boolean isAuthorized)
    {
        ContentValues contentValues = new ContentValues();
        if (isAuthorized)
        {
            contentValues.put("is_authorized", 1);
        }
        else
        {
            contentValues.put("is_authorized", 0);
        }
        return sqLiteDatabase.update("user", contentValues, "id= ?", new String[]{String.valueOf(user.getId())});
    }

    public User getLastAuthorizedUser()
    {
        // Follows the same last-row-wins rule when several rows have last set to 1, and returns
        // null when none do.
        Cursor cursor = sqLiteDatabase.rawQuery("select * from user where last= ?", new String[]{String.valueOf(1)});
        return parseCursor(cursor);
    }

    /**
     * Like setAuthorized, this touches only the given user's row, so clearing the previous last
     * user takes a separate call.
     */
    public int updateLastAuthorizedUser(User user, boolean isLastAuthorized)
    {
        ContentValues contentValues = new ContentValues();
        if (isLastAuthorized)
        {
            contentValues.put("last", 1);
        }
        else
        {
            contentValues.put("last", 0);
        }
        return sqLiteDatabase.update("user", contentValues, "id= ?", new String[]{String.valueOf(user.getId())});
    }

    public int updateAccessToken(long userId, String accessToken)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("access_token", accessToken);
        // Returns the number of rows changed. A result of 0 means no user has this id and the
        // token was not stored.
        int ind = sqLiteDatabase.update("user", contentValues, "id= ?", new String[]{String.valueOf(userId)});
        return ind;
    }

    public String getAccessToken(long userId)
    {
        Cursor cursor = sqLiteDatabase.rawQuery("select access_token from user where id= ?", new String[]{String.valueOf(userId)});
        // An empty string, not null, is returned when no user with this id exists.
        String accessToken = "";
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                accessToken = cursor.getString(cursor.getColumnIndex("access_token"));
            } while (cursor.moveToNext());
        }
        ServiceOpenDB.closeCursor(cursor);
        return accessToken;
    }

    public int saveRefreshToken(long userId, String refreshToken)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("refresh_token", refreshToken);
        // Returns the number of rows changed. A result of 0 means no user matched.
        return sqLiteDatabase.update("user", contentValues, "id= ?", new String[]{String.valueOf(userId)});
    }

    public String getRefreshToken(int userId)
    {
        Cursor cursor = sqLiteDatabase.rawQuery("select refresh_token from user where id= ?", new String[]{String.valueOf(userId)});
        // Returns an empty string when no user with this id exists.
        String accessToken = "";
        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                accessToken = cursor.getString(cursor.getColumnIndex("refresh_token"));
            } while (cursor.moveToNext());
        }
        ServiceOpenDB.closeCursor(cursor);
        return accessToken;
    }
}
