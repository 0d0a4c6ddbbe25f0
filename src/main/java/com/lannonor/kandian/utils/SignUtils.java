/*
 * Hashes the first signing certificate of the running app, read through the package manager under
 * the app's own package name.
 */
package com.lannonor.kandian.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SignUtils {

    /**
     * MD5 of the app's first signing certificate, "" when it can't be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSign(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null && info.signatures.length > 0) {
                return HASH.md5(info.signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached both when the package reports no signatures and after the lookup throws, so
        // callers must treat an empty string as unknown.
        return "";
    }
}
