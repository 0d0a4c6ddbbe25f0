package com.lannonor.kandian.utils;

import android.content.Context;
import android.os.Environment;

/**
 * Paths and switches shared by the app. The directories end with '/' because callers append file
 * names directly.
 */
public class Constants {

    /**
     * Read once when the class loads. A later change of storage does not move these paths.
     */
    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kandian/";

    public static final String DB_PATH = ROOT_PATH + "db/";
    public static final String DOWNLOAD_PATH = ROOT_PATH + "download/";
    public static final String IMAGECACHE_PATH = ROOT_PATH + "imagecache/";
    /** Keeps the gallery from scanning the cached ad images. */
    public static final String nomedia = IMAGECACHE_PATH + ".nomedia";
    /** Signature permission of the app's own download and install broadcasts: no other app sends or hears them. */
    public static final String BROADCAST_PERMISSION = "com.lannonor.kandian.permission.APP_BROADCAST";

    /** Token of the test phone 13800000000, which logs in without an SMS code. */
    private static final String TEST_TOKEN = "test-token-13800000000";

    public static String getTestToken() {
        return TEST_TOKEN;
    }

    /**
     * Whether ads are shown; the ad config ("ad_display") sets it, and it is on until then.
     */
    public static boolean isShowAd(Context context) {
        return ConfigUtils.getBoolean(context, "show_ad", true);
    }

    public static void setShowAd(Context context, boolean showAd) {
        ConfigUtils.setBoolean(context, "show_ad", showAd);
    }
}
