/*
 * When the instance ID token is refreshed, starts CloudRegistrationService to register the new
 * token.
 */
package com.obdalia.gasvisor.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class CloudIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, CloudRegistrationService.class);
        startService(intent);
    }
}
