/*
 * Reports connectivity by looking only at the type of the currently active network.
 */
package com.obdalia.gasvisor.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdalia.gasvisor.core.ContextWrapper;

public class InternetController {

    public static boolean isMobile3G(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = connManager.getActiveNetworkInfo();

        // A null active network means no connection, so the result is false.
        return mMobile != null && mMobile.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();

        // Any transport other than Wi-Fi, mobile included, gives false.
        return mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isInternetConnection() {
        // Both checks use the context from ContextWrapper.getActivity(); the result is true when
        // the active network is mobile or Wi-Fi.
        return isMobile3G(ContextWrapper.getActivity()) || isWifi(ContextWrapper.getActivity());
    }
}
