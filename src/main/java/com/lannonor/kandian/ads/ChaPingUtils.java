/*
 * Loads one interstitial ad for the "chaping" page and shows it. loadAd draws a slot by weight and
 * sends it to a loader for one of two toutiao platforms. SDK errors, empty results and unsupported
 * platforms go through loadFail into retry, which tries other slots until one returns an ad or
 * none are left. A loaded ad is handed to OnInteractionLoadListener.onADLoad as a ChaPingInfo,
 * which the caller later passes to the static show method. The selected slot, listener and tried
 * ids are per-instance fields, and getInstance always creates a new instance.
 */
package com.lannonor.kandian.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTInteractionAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ChaPingUtils {

    private String TAG = "ChaPingUtils";
    private Context mContext;

    /**
     * Slot picked by the weighted draw in loadAd. It is null when no slot qualifies.
     */
    private AdSlotInfo adSlotInfo = null;
    private OnInteractionLoadListener onInteractionLoadListener;//广告监听

    /**
     * Ids of slots already tried, passed to AdSlotUtils when asking for retry candidates.
     */
    private List<String> retryIds = new ArrayList<>();

    public static synchronized ChaPingUtils getInstance(Context context) {
        return new ChaPingUtils(context);
    }

    public ChaPingUtils(Context context) {
        mContext = context;
    }

    //开始请求数据
    public void loadAd(OnInteractionLoadListener onInteractionLoadListener) {
        // Stored first because the SDK reports results asynchronously, and the loaders and retry
        // read this field.
        this.onInteractionLoadListener = onInteractionLoadListener;

        //根据权重算出一个广告位id
        List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getAdSlotUtils("chaping");
        if (adSlotInfos != null && adSlotInfos.size() > 0) {
            Random random = new Random();
            // Same draw as the banner loader: a value of 0..99 is compared against each
            // slot_weight in list order, and the first slot whose weight is greater wins. With
            // weights 50 and 100, a draw of 70 picks the second slot.
            int i = random.nextInt(100);
            DLog.d(TAG, "random: " + i);
            for (AdSlotInfo adSlotInfo : adSlotInfos) {
                if (i < adSlotInfo.slot_weight) {
                    this.adSlotInfo = adSlotInfo;
                    break;
                }
            }
        }

        //找到广告位，去请求广告，否则提示没填
        if (adSlotInfo == null) {
            // Reached when there is no slot list or no weight above the draw. The listener gets a
            // failure message and no request is made.
            DLog.d(TAG, "loadFail: 未找到广告位");
            if (onInteractionLoadListener != null)
                onInteractionLoadListener.onAdFailed("未找到广告位");
            return;
        }

        if ("toutiao".equals(adSlotInfo.slot_platform)) {
            loadTouTiao(adSlotInfo.slot_id);
        } else if ("toutiao_express".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoExpress(adSlotInfo.slot_id);
        } else {
            loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
        }
    }

    /**
     * Shared end point for every failure: an SDK error, no ad returned, no ad manager or an
     * unsupported platform.
     */
    private void loadFail(String platform, String postID, String msg) {
        DLog.d(TAG, "loadFail: page=chaping|platform=" + platform + "|id=" + postID + "|error=" + msg);
        retry(postID);
    }

    /**
     * There is no count to reach here. The first ad that loads ends the chain through onADLoad, so
     * retry only runs after failures.
     */
    private void retry(String postID) {
        retryIds.add(postID);
        List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getRetryAdSlotUtils("chaping", retryIds);

        //都没有合适的广告位了
        if (adSlotInfos == null || adSlotInfos.size() <= 0) {
            DLog.v(TAG, "onAdFailed");
            if (onInteractionLoadListener != null)
                onInteractionLoadListener.onAdFailed("没有合适的广告位了");
            return;
        }

        //随机取广告位去重试
        Random random = new Random();
        // Retry picks uniformly among candidates and ignores weights. A null pick returns without
        // calling the listener.
        AdSlotInfo adSlotInfo = adSlotInfos.get(random.nextInt(adSlotInfos.size()));
        if (adSlotInfo == null) {
            return;
        }

        if ("toutiao".equals(adSlotInfo.slot_platform)) {
            loadTouTiao(adSlotInfo.slot_id);
        } else if ("toutiao_express".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoExpress(adSlotInfo.slot_id);
        } else {
            // Calls loadFail synchronously, so unsupported slots are skipped by recursion within
            // this same call.
            loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
        }
    }

    //广告监听
    public interface OnInteractionLoadListener {

        /**
         * Called with the first ad obtained. The ChaPingInfo has platfrom set to the platform
         * string and one SDK ad field filled.
         */
        void onADLoad(ChaPingInfo chaPingInfo);

        void onAdFailed(String msg);
    }

    //广告展示监听
    public interface OnInteractionShowListener {

        /**
         * Callbacks forwarded by show from the SDK interaction listeners. A render failure of an
         * express ad is reported as onAdDismissed.
         */
        void onAdClicked();

        void onAdShow();

        void onAdDismissed();
    }

    //请求今日头条的插屏广告
    private void loadTouTiao(String id) {
        DLog.d(TAG, "loadTouTiao id: " + id);
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        // A missing ad manager is handled like any slot failure, so the next slot is tried.
        if (ttAdManager == null) {
            loadFail("toutiao", id, "广告插件加载失败");
            return;
        }

        TTAdNative mTTAdNative = ttAdManager.createAdNative(mContext);
        // Asks for a 600x600 px interstitial image. The ad arrives on the listener below.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 600)
                .build();
        mTTAdNative.loadInteractionAd(adSlot, new TTAdNative.InteractionAdListener() {
            @Override
            public void onError(int code, String message) {
                loadFail("toutiao", id, message);
            }

            @Override
            public void onInteractionAdLoad(TTInteractionAd ad) {
                if (ad != null) {
                    ChaPingInfo chaPingInfo = new ChaPingInfo();
                    chaPingInfo.platfrom = "toutiao";
                    chaPingInfo.ttInteractionAd = ad;

                    if (onInteractionLoadListener != null)
                        onInteractionLoadListener.onADLoad(chaPingInfo);
                } else {
                    loadFail("toutiao", id, "广告数量为0");
                }
            }
        });
    }

    //请求今日头条的Express插屏广告
    private void loadTouTiaoExpress(String id) {
        DLog.d(TAG, "loadTouTiaoExpress id: " + id);
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        if (ttAdManager == null) {
            loadFail("toutiao_express", id, "广告插件加载失败");
            return;
        }

        TTAdNative mTTAdNative = ttAdManager.createAdNative(mContext);
        // Requests one ad with a 320x320 dp template view and a 600x320 px image. Only the first
        // ad of the returned list is used.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(320, 320)//期望模板广告view的size,单位dp
                .setImageAcceptedSize(600, 320)
                .build();
        mTTAdNative.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // The message joins code and text with an underscore, so code 5 with message "x"
                // becomes "5_x".
                loadFail("toutiao_express", id, code + "_" + message);
            }

            @Override//返回广告结果
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> loadNativeInteractionAd) {
                if (loadNativeInteractionAd != null && loadNativeInteractionAd.size() > 0) {
                    DLog.d(TAG, "loadTouTiaoExpress onNativeExpressAdLoad: " + loadNativeInteractionAd.size());
                    ChaPingInfo chaPingInfo = new ChaPingInfo();
                    chaPingInfo.platfrom = "toutiao_express";
                    chaPingInfo.ttNativeExpressAd = loadNativeInteractionAd.get(0);

                    if (onInteractionLoadListener != null)
                        onInteractionLoadListener.onADLoad(chaPingInfo);
                } else {
                    loadFail("toutiao_express", id, "广告数量为0");
                }
            }
        });
    }

    //展示插屏广告
    public static void show(Activity mActivity, ChaPingInfo chaPingInfo, OnInteractionShowListener onInteractionShowListener) {
        // Returns at once when chaPingInfo is null. If several fields are set, the branch order
        // decides what is shown: API ad first, then the plain interstitial, then the express ad.
        if (chaPingInfo == null)
            return;

        if (chaPingInfo.apiAdInfo != null) {
            // API ads are shown by a separate activity. The show listener is not passed to it, so
            // none of its callbacks fire from this path.
            InterstitialAdActivity.start(mActivity, chaPingInfo);
        } else if (chaPingInfo.ttInteractionAd != null) {
            // The listener is set before showInteractionAd, so show, click and dismiss events are
            // caught from the start.
            chaPingInfo.ttInteractionAd.setAdInteractionListener(new TTInteractionAd.AdInteractionListener() {
                @Override
                public void onAdClicked() {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdClicked();
                }

                @Override
                public void onAdShow() {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdShow();
                }

                @Override
                public void onAdDismiss() {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdDismissed();
                }
            });
            chaPingInfo.ttInteractionAd.showInteractionAd(mActivity);
        } else if (chaPingInfo.ttNativeExpressAd != null) {
            // Express interstitials must be rendered before they can be shown: render() starts
            // rendering, and showInteractionExpressAd runs only from onRenderSuccess.
            chaPingInfo.ttNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
                @Override
                public void onAdDismiss() {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdDismissed();
                }

                @Override
                public void onAdClicked(View view, int type) {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdClicked();
                }

                @Override
                public void onAdShow(View view, int type) {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdShow();
                }

                // A render failure is reported as a dismissal, so a caller waiting to continue
                // after the ad still gets a callback.
                @Override
                public void onRenderFail(View view, String msg, int code) {
                    if (onInteractionShowListener != null)
                        onInteractionShowListener.onAdDismissed();
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    //在渲染成功回调时展示广告
                    chaPingInfo.ttNativeExpressAd.showInteractionExpressAd(mActivity);
                }
            });
            chaPingInfo.ttNativeExpressAd.render();
        }
    }

    public static void onExposured(Context mContext, ChaPingInfo chaPingInfo) {
        ApiAdInfo apiAdInfo = chaPingInfo.apiAdInfo;
    }

    public static void click(Context mContext, ChaPingInfo chaPingInfo) {
        ApiAdInfo apiAdInfo = chaPingInfo.apiAdInfo;
    }

}
