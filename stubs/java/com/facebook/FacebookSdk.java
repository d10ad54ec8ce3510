// Stand-in for the Facebook SDK 4.x: the sign-in service is not reachable here and the SDK is not
// served, so there is nothing to initialise.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
    }
}
