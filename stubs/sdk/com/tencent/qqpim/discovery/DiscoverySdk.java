/*
 * Stand-in for the Tencent discovery ad SDK (com.tencent.qqpim.discovery), written for this
 * project: only what the app uses; no network, callbacks posted on the main looper.
 */
package com.tencent.qqpim.discovery;

import com.tencent.qqpim.discovery.internal.protocol.GDTSDKReportItem;

public class DiscoverySdk {
    private static final DiscoverySdk INSTANCE = new DiscoverySdk();

    private DiscoverySdk() {
    }

    public static DiscoverySdk getInstance() {
        return INSTANCE;
    }

    /** Accepts the report; the stand-in has nowhere to send it. */
    public void reportGDTSDK(GDTSDKReportItem item) {
    }
}
