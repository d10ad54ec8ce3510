// Stand-in for Google Play services' com.google.android.gms.iid.InstanceID (play-services-iid is not
// served, and Play services is not present here). A token is made once per app install for each
// sender and scope and kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences preferences;

    private InstanceID(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.iid.InstanceID", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        synchronized (InstanceID.class) {
            String id = preferences.getString("id", null);
            if (id == null) {
                // This never contacts a server or throws IOException, unlike the real getToken,
                // which blocks on the network.
                id = UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString("id", id).commit();
            }
            String key = "token|" + authorizedEntity + "|" + scope;
            String token = preferences.getString(key, null);
            if (token == null) {
                token = id + ":" + UUID.randomUUID().toString().replace("-", "");
                preferences.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
