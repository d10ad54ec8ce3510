/*
 * Wraps UserDao so that each call opens a new DAO on the readable or writable database, and adds a
 * few combined rules. isUserAuthorized answers false when the user table is empty. setAuthorized
 * retries once if the database is locked and then refreshes ContextWrapper content. getAccessToken
 * falls back to AuthorizationService when no token is stored for the user.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseLockedException;

import com.obdalia.gasvisor.core.ContextWrapper;
import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.UserDao;
import com.obdalia.gasvisor.model.User;

import java.util.List;

public class UserService extends ServiceOpenDB {

    public UserService(Context context) {
        super(context);
    }


    /**
     * The DAO's insert result is narrowed to int by a cast.
     */
    public int insert(User user) {
        return (int) new UserDao(getWritableDatabase()).insert(user);
    }


    public void delete(User user) {
        new UserDao(getWritableDatabase()).delete(user);
    }


    public int update(User user) {
        return new UserDao(getWritableDatabase()).update(user);
    }


    public List<User> getAll() {
        return new UserDao(getReadableDatabase()).getAll();
    }


    public User getAuthorizedUser() {
        return new UserDao(getReadableDatabase()).getAuthorizedUser();
    }


    public int getUserId() {
        return new UserDao(getReadableDatabase()).getAuthorizedUserId();
    }


    public String getUserEmail() {
        return new UserDao(getReadableDatabase()).getAuthorizedUserEmail();
    }


    public boolean isUserTrusted() {
        return new UserDao(getReadableDatabase()).isUserTrusted();
    }


    public User getUserByEmail(String email) {
        return new UserDao(getReadableDatabase()).getUserByEmail(email);
    }


    public boolean isUserAuthorized() {
        // Because && short-circuits, the DAO's isUserAuthorized is queried only when getAll
        // returns at least one user.
        return new UserDao(getReadableDatabase()).getAll().size() > 0 && new UserDao(getReadableDatabase()).isUserAuthorized();
    }


    /**
     * A SQLiteDatabaseLockedException triggers exactly one retry. A second lock failure is only
     * printed, and ContextWrapper.refreshContent still runs after either outcome.
     */
    public void setAuthorized(User user, boolean isAuthorized) {

        try {
            new UserDao(getWritableDatabase()).setAuthorized(user, isAuthorized);
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
            try {
                new UserDao(getWritableDatabase()).setAuthorized(user, isAuthorized);
            } catch (SQLiteDatabaseLockedException e1) {
                e1.printStackTrace();
            }
        }
        ContextWrapper.refreshContent();
    }


    public User getLastAuthorizedUser() {
        return new UserDao(getReadableDatabase()).getLastAuthorizedUser();
    }


    public int updateLastAuthorizedUser(User user, boolean isAuthorized) {
        return new UserDao(getWritableDatabase()).updateLastAuthorizedUser(user, isAuthorized);
    }

    public void saveAccessToken(long id, String token) {
        new UserDao(getWritableDatabase()).updateAccessToken(id, token);

    }

    /**
     * A null from the DAO means no token is stored for this id. In that case the token comes from
     * AuthorizationService instead.
     */
    public String getAccessToken(long id) {
        String accessToken = new UserDao(getReadableDatabase()).getAccessToken(id);
        if (accessToken == null) {
            accessToken = new AuthorizationService(getContext()).getAccessToken();
        }
        return accessToken;
    }

    public void saveRefreshToken(long id, String token) {
        new UserDao(getWritableDatabase()).saveRefreshToken(id, token);
    }

    public String getRefreshToken(int id) {
        return new UserDao(getReadableDatabase()).getRefreshToken(id);
    }
}
