/*
 * Reports whether the device has a usable network: it asks ConnectivityManager for the active
 * network and requires that network to be both connected and available. A null context, a missing
 * service, no active network or any exception all yield false.
 */
package com.tortavia.clingsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    private static final String tag = NetworkUtil.class.getSimpleName();

    protected static Context appContext = null;

    public static boolean isNetworkAvailable(Context context) {
        boolean available = false;
        try {
            // The tag is enabled on every call so that the debug lines below pass DebugLog's tag
            // filter.
            DebugLog.enableTag(tag);

            if (context == null)
                return false;
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm == null) {
                DebugLog.debugInfo(tag, "active network: no connectivity service");
                return false;
            }

            NetworkInfo info = cm.getActiveNetworkInfo();
            DebugLog.debugInfo(tag, "active network: " + info);
            // getActiveNetworkInfo returns null when there is no default network.
            if (info == null) {
                return false;
            }
            if (info.isConnected() && info.isAvailable()) {
                DebugLog.debugInfo(tag, "connected network: " + info);
                available = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return available;
    }

}
