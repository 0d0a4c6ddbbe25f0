/*
 * Reads screen metrics, the SIM operator, hardware identifiers and the active network type from
 * system services. The telephony and WiFi lookups that may need permissions are wrapped in
 * try/catch and turn a failure or null into an empty string. The other lookups pass through
 * whatever the system returns.
 */
package com.lannonor.kandian.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Device facts sent with the app's requests. Ids the system withholds (no permission, newer
 * releases) come back as "".
 */
public class DeviceUtils {

    public static int getDeviceWidth(Context context) {
        // Width and height are in pixels, taken from the resources' display metrics.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Device pixel ratio. */
    public static float getDeviceDpi(Context context) {
        // density is the scale from dp to px, for example 3.0 on a 480 dpi screen, not a
        // dots-per-inch value.
        return context.getResources().getDisplayMetrics().density;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** MCC+MNC of the SIM, e.g. "46000". */
    public static String getSimOperator(Context context) {
        return getTelephonyManager(context).getSimOperator();
    }

    public static String getSimOperatorName(Context context) {
        return getTelephonyManager(context).getSimOperatorName();
    }

    /** 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other or no SIM. */
    public static int getSpType(Context context) {
        String operator = getSimOperator(context);
        // A null operator counts as no SIM; an empty string falls through all the comparisons and
        // also gives 0.
        if (operator == null) {
            return 0;
        }
        // Each listed code maps to one type, and any code not listed gives 0.
        if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004") || operator.equals("46007")) {
            return 1;
        } else if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
            return 2;
        } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
            return 3;
        }
        return 0;
    }

    public static String getAndroidId(Context context) {
        // Passed through as the system returns it, without the "" fallback the other ids get.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // getDeviceId throws SecurityException without the phone-state permission, and that
        // failure, like a null id, ends as "".
        try {
            String imei = getTelephonyManager(context).getDeviceId();
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImsi(Context context) {
        try {
            String imsi = getTelephonyManager(context).getSubscriberId();
            return imsi != null ? imsi : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMac(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any exception from the WiFi lookup, including a null service or connection info,
            // gives "".
            String mac = wifiManager.getConnectionInfo().getMacAddress();
            return mac != null ? mac : "";
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        // Read from the static Build field without the try/catch the other ids have; newer
        // releases can give "unknown" here.
        return Build.SERIAL;
    }

    /** "WIFI", "MOBILE", … or "" without a connection. */
    public static String getNetType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives "" rather than null, so the result is never null.
        return info != null ? info.getTypeName() : "";
    }
}
