/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/** Plays in a full-screen dialog: onAdShow, after VIDEO_MS onVideoComplete, CLOSE_MS later onAdClose. */
public class TTFullScreenVideoAd {
    private final String title;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(String title) {
        this.title = title;
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        /**
         * This stub's player never calls onSkippedVideo.
         */
        void onSkippedVideo();
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showFullScreenVideoAd(Activity activity) {
        StandIn.play(activity, title, () -> listener.onAdShow(), () -> listener.onAdVideoBarClick(),
                () -> listener.onVideoComplete(), () -> listener.onAdClose());
    }
}
