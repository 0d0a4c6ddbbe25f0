/*
 * Stand-in for the Umeng analytics SDK (com.umeng), written for this project: only what the app
 * uses; it accepts the calls and sends nothing.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
