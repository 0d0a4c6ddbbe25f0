/*
 * Stand-in for the Tencent discovery ad SDK (com.tencent.qqpim.discovery), written for this
 * project: only what the app uses; no network, callbacks posted on the main looper.
 */
package com.tencent.qqpim.discovery;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * loadRealtimeAd() posts onAdLoaded with one download ad per request, packages
 * com.example.trial1, com.example.trial2, ... in request order; a request without a position id
 * (0 or less) posts onAdError instead.
 */
public class NativeAdList {
    public static final int ERROR_EMPTY_POSITION = 1;

    private final List<AdRequestData> requests;
    private AdListener adListener;

    public NativeAdList(List<AdRequestData> requests) {
        this.requests = requests;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadRealtimeAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<AdDisplayModel> ads = new ArrayList<>();
            for (AdRequestData request : requests) {
                if (request.positionId <= 0) {
                    adListener.onAdError(ERROR_EMPTY_POSITION, "广告位 id 为空");
                    return;
                }
                ads.add(new AdDisplayModel("com.example.trial" + (ads.size() + 1)));
            }
            adListener.onAdLoaded(ads);
        });
    }
}
