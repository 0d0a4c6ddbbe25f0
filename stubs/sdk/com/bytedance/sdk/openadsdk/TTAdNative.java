/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads plain ads made from the slot: the title is "广告 <slot id>", the description names the
 * kind. Every load answers on the main looper; an empty slot id answers onError.
 */
public class TTAdNative {
    public static final int ERROR_EMPTY_SLOT = 40006;

    private final Context context;

    /**
     * The real SDK declares TTAdNative as an interface that is obtained from
     * TTAdManager.createAdNative. Here it is a class, and since this constructor is
     * package-private, only that method can build one.
     */
    TTAdNative(Context context) {
        this.context = context;
    }

    public interface ErrorListener {
        void onError(int code, String message);
    }

    public interface FeedAdListener extends ErrorListener {
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface NativeExpressAdListener extends ErrorListener {
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface SplashAdListener extends ErrorListener {
        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    public interface InteractionAdListener extends ErrorListener {
        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface BannerAdListener extends ErrorListener {
        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface RewardVideoAdListener extends ErrorListener {
        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        void onRewardVideoCached();
    }

    public interface FullScreenVideoAdListener extends ErrorListener {
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();
    }

    /** Posts onError and answers true when the slot has no id. */
    private static boolean noSlot(AdSlot adSlot, ErrorListener listener) {
        if (!TextUtils.isEmpty(adSlot.codeId)) {
            return false;
        }
        StandIn.post(() -> listener.onError(ERROR_EMPTY_SLOT, "广告位 id 为空"), 0);
        return true;
    }

    public void loadFeedAd(AdSlot adSlot, FeedAdListener listener) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        // The real SDK fetches ads over the network and can also answer onError for other causes,
        // such as no fill or a failed request. Here every load with a slot id succeeds, posted
        // with no delay.
        StandIn.post(() -> {
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 1; i <= adSlot.adCount; i++) {
                ads.add(new TTFeedAd(StandIn.title(adSlot.codeId), "信息流广告 " + i));
            }
            listener.onFeedAdLoad(ads);
        }, 0);
    }

    public void loadNativeExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadExpress(adSlot, adSlot.adCount, "信息流模板广告", false, listener);
    }

    public void loadInteractionExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadExpress(adSlot, 1, "插屏模板广告", true, listener);
    }

    public void loadBannerExpressAd(AdSlot adSlot, NativeExpressAdListener listener) {
        loadExpress(adSlot, 1, "横幅模板广告", false, listener);
    }

    private void loadExpress(AdSlot adSlot, int count, String kind, boolean interstitial, NativeExpressAdListener listener) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        StandIn.post(() -> {
            List<TTNativeExpressAd> ads = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                ads.add(new TTNativeExpressAd(context, StandIn.title(adSlot.codeId), kind + " " + i,
                        adSlot.expressWidth, adSlot.expressHeight, interstitial));
            }
            listener.onNativeExpressAdLoad(ads);
        }, 0);
    }

    /** The ad is always there before the timeout, so onTimeout never comes. */
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeoutMs) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        StandIn.post(() -> listener.onSplashAdLoad(new TTSplashAd(context, StandIn.title(adSlot.codeId))), 0);
    }

    public void loadInteractionAd(AdSlot adSlot, InteractionAdListener listener) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        StandIn.post(() -> listener.onInteractionAdLoad(new TTInteractionAd(StandIn.title(adSlot.codeId))), 0);
    }

    public void loadBannerAd(AdSlot adSlot, BannerAdListener listener) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        StandIn.post(() -> listener.onBannerAdLoad(
                new TTBannerAd(StandIn.view(context, StandIn.title(adSlot.codeId), "横幅广告"))), 0);
    }

    public void loadRewardVideoAd(AdSlot adSlot, RewardVideoAdListener listener) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        StandIn.post(() -> {
            listener.onRewardVideoAdLoad(new TTRewardVideoAd(StandIn.title(adSlot.codeId)));
            listener.onRewardVideoCached();
        }, 0);
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener) {
        if (noSlot(adSlot, listener)) {
            return;
        }
        StandIn.post(() -> {
            listener.onFullScreenVideoAdLoad(new TTFullScreenVideoAd(StandIn.title(adSlot.codeId)));
            listener.onFullScreenVideoCached();
        }, 0);
    }
}
