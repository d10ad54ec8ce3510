package com.obdalia.gasvisor.controller.authorization;

import android.content.Context;

import com.obdalia.gasvisor.api.TokenHelper;
import com.obdalia.gasvisor.db.service.AuthorizationService;

/**
 * Provides the stored device access token, creating it on first use.
 */
public class DeviceAuthorization {

    /**
     * Returns the stored device token; without one the device is registered and logged in, and
     * the new token is stored. Null when that fails too.
     */
    public static String checkForDeviceAuthorization(Context context) {
        AuthorizationService authorizationService = new AuthorizationService(context);
        String accessToken = authorizationService.getAccessToken();
        // Only a missing token starts a registration; a stored token is returned without checking
        // it.
        if (accessToken == null) {
            String header = AuthHelper.registerDevice(context);
            if (header != null) {
                // Strips the "bearer " part, so the raw token is stored, as refreshDeviceToken
                // does.
                accessToken = header.substring(header.indexOf(' ') + 1);
                authorizationService.updateAccessToken(accessToken);
            }
        }
        return accessToken;
    }

    public static String generateDeviceAuthorizationHeader(String accessToken) {
        return TokenHelper.generateAuthorizationHeader(accessToken);
    }
}
