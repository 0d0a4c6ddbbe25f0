/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

/** Made straight from the app id (no SDK init step); the stand-in has no account to check it against. */
public class TTAdManager {

    public TTAdManager(String appId) {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
