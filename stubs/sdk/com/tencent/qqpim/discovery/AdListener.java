/*
 * Stand-in for the Tencent discovery ad SDK (com.tencent.qqpim.discovery), written for this
 * project: only what the app uses; no network, callbacks posted on the main looper.
 */
package com.tencent.qqpim.discovery;

import java.util.List;

public interface AdListener {
    void onAdLoaded(List<AdDisplayModel> ads);

    void onAdError(int code, String msg);
}
