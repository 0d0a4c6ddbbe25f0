package com.lannonor.kandian.ads;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.lannonor.kandian.utils.ConfigUtils;

/**
 * Holds the Pangle TTAdManager, made with the app id that AdSlotUtils stores under "tt_appid".
 * init runs again whenever a new app id is stored.
 */
public class TTAdManagerHolder {
    private static TTAdManager ttAdManager;

    public static synchronized void init(Context context, boolean debug) {
        // Each call replaces the manager, so get returns the one made with the latest stored id.
        ttAdManager = new TTAdManager(ConfigUtils.getString(context, "tt_appid"));
    }

    /**
     * Null until init has run.
     */
    public static synchronized TTAdManager get() {
        return ttAdManager;
    }
}
