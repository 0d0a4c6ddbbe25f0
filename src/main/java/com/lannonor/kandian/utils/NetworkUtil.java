/*
 * Answers connectivity questions from the active network that ConnectivityManager reports, and
 * treats no active network as not connected.
 */
package com.lannonor.kandian.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // Looked up on each call, so the answer reflects the network at that moment.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /** True when a network is connected. */
    public static boolean getNetWorkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Connection type for the ad reports: 0 none, 1 other, 2 wifi, 3 mobile. */
    public static int getConnectiontype2(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting also gives 0 because isConnected is
        // checked too; a connected Ethernet network falls through to 1.
        if (info == null || !info.isConnected()) {
            return 0;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 2;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 3;
        }
        return 1;
    }
}
