/*
 * Stores and reads back a device id and an access token through AuthorizationDao. Each call builds
 * a new DAO: writes use the writable database and reads use the readable one.
 */
package com.obdalia.gasvisor.db.service;

import android.content.Context;

import com.obdalia.gasvisor.db.ServiceOpenDB;
import com.obdalia.gasvisor.db.dao.AuthorizationDao;

public class AuthorizationService extends ServiceOpenDB {

    public AuthorizationService(Context context) {
        super(context);
    }

    /**
     * Returns the DAO's insert result as given.
     */
    public long insert(String deviceId) {
        return new AuthorizationDao(getWritableDatabase()).insert(deviceId);
    }

    public String getDeviceId() {
        return new AuthorizationDao(getReadableDatabase()).getDeviceId();
    }

    public long updateAccessToken(String accessToken) {
        return new AuthorizationDao(getWritableDatabase()).updateAccessToken(accessToken);
    }

    public String getAccessToken() {
        return new AuthorizationDao(getReadableDatabase()).getAccessToken();
    }
}
