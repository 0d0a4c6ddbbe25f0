/*
 * Stand-in for the Tencent X5 web core (com.tencent.smtt), written for this project: only what
 * the app uses, handed on to android.webkit (the system core).
 */
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {
    public interface PreInitCallback {
        void onCoreInitFinished();

        /** isX5Core is false: the system core is in use. */
        void onViewInitFinished(boolean isX5Core);
    }

    /** There is no X5 core to download, so this changes nothing. */
    public static void setDownloadWithoutWifi(boolean enabled) {
    }

    /** Reports on the main looper that the (system) core is ready. */
    public static void initX5Environment(Context context, final PreInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCoreInitFinished();
                // Always false here: no X5 core is ever loaded.
                callback.onViewInitFinished(false);
            }
        });
    }
}
