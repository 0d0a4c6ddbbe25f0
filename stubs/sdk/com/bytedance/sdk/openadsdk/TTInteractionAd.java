/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;

/** Shown in a dialog: onAdShow is posted, a tap is onAdClicked, 关闭 (or back) is onAdDismiss. */
public class TTInteractionAd {
    private final String title;
    private AdInteractionListener listener;

    TTInteractionAd(String title) {
        this.title = title;
    }

    public interface AdInteractionListener {
        void onAdClicked();

        void onAdShow();

        void onAdDismiss();
    }

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInteractionAd(Activity activity) {
        View view = StandIn.view(activity, title, "插屏广告");
        view.setOnClickListener(v -> listener.onAdClicked());
        StandIn.interstitial(activity, view, () -> listener.onAdDismiss());
        StandIn.post(() -> listener.onAdShow(), 0);
    }
}
