/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

/**
 * Plays in a full-screen dialog: onAdShow, after VIDEO_MS onVideoComplete and
 * onRewardVerify(true, 1, "金币"), CLOSE_MS later onAdClose. A tap is onAdVideoBarClick.
 */
public class TTRewardVideoAd {
    private final String title;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(String title) {
        this.title = title;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName);

        /**
         * This stub's unskippable dialog never calls onSkippedVideo or onVideoError.
         */
        void onSkippedVideo();

        void onVideoError();
    }

    /** The stand-in's player has no download bar to hide. */
    public void setShowDownLoadBar(boolean show) {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showRewardVideoAd(Activity activity) {
        StandIn.play(activity, title, () -> listener.onAdShow(), () -> listener.onAdVideoBarClick(), () -> {
            listener.onVideoComplete();
            listener.onRewardVerify(true, 1, "金币");
        }, () -> listener.onAdClose());
    }
}
