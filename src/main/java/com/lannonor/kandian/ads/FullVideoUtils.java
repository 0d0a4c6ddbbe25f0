/*
 * Loads one full-screen video ad for the "full_video" slot group and plays it. loadAd draws a
 * number from 0 to 99 to choose a configured slot and loads that slot through the toutiao SDK. On
 * success it hands the ad, wrapped in a FullVideoInfo, to the caller's load listener. Any failure
 * goes through loadFail and retry, which try other slots from the same group until none remain.
 * The caller then passes that FullVideoInfo and an activity to the static show method to play it
 * and receive playback events.
 */
package com.lannonor.kandian.ads;

import android.app.Activity;
import android.content.Context;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FullVideoUtils {

    /**
     * Playback callbacks relayed from the SDK's full-screen video interaction listener; a skipped
     * video is not relayed.
     */
    public interface OnFullViewShowListener {
        void onAdShow();

        void onAdClicked();

        void onAdClose();

        void onVideoComplete();
    }

    /**
     * Result of loadAd: onADLoad receives the ready ad, and onAdFailed receives a reason text when
     * no slot could be loaded.
     */
    public interface OnFullViewLoadListener {
        void onADLoad(FullVideoInfo fullVideoInfo);

        void onAdFailed(String reson);
    }

    private String TAG = "FullVideoUtils";
    private Context mContext;
    private OnFullViewLoadListener onFullViewLoadListener;
    private AdSlotInfo adSlotInfo = null;
    /**
     * Slot ids that have already failed in this load; they are passed to AdSlotUtils so the same
     * slots are not offered again.
     */
    private List<String> retryIds = new ArrayList<>();

    public FullVideoUtils(Context context) {
        mContext = context;
    }

    /**
     * Despite the name, this returns a new instance on every call, so retryIds and the chosen slot
     * never carry over between loads started this way.
     */
    public synchronized static FullVideoUtils getInstance(Context context) {
        return new FullVideoUtils(context);
    }

    public void loadAd(OnFullViewLoadListener onFullViewLoadListener) {
        this.onFullViewLoadListener = onFullViewLoadListener;

        List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getAdSlotUtils("full_video");
        if (adSlotInfos != null && adSlotInfos.size() > 0) {
            // Weighted pick: the first slot whose slot_weight is greater than the draw is taken.
            // With slots listed at weights 30 and 100, a draw of 45 skips the first and takes the
            // second; if no weight exceeds the draw, adSlotInfo stays null.
            int random = new Random().nextInt(100);
            DLog.d(TAG, "random: " + random);
            for (AdSlotInfo adSlotInfo : adSlotInfos) {
                if (random < adSlotInfo.slot_weight) {
                    this.adSlotInfo = adSlotInfo;
                    break;
                }
            }
        }

        // When no slot is chosen, no retry is attempted and the listener is told at once.
        if (adSlotInfo == null) {
            DLog.d(TAG, "loadFail: 未找到广告位");
            if (onFullViewLoadListener != null)
                onFullViewLoadListener.onAdFailed("未找到广告位");
            return;
        }
        // Only toutiao slots can be loaded; any other platform goes straight into the failure
        // path, which records the id and tries another slot.
        if ("toutiao".equals(adSlotInfo.slot_platform)) {
            loadTouTiao(adSlotInfo.slot_id);
        } else {
            loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
        }
    }

    /**
     * The interaction listener is attached before playback starts; when the info or its ad is null
     * nothing is shown and no listener is called.
     */
    public static void show(Activity activity, FullVideoInfo fullVideoInfo, OnFullViewShowListener onFullViewShowListener) {
        if (fullVideoInfo != null && fullVideoInfo.ttFullScreenVideoAd != null) {
            fullVideoInfo.ttFullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                @Override
                public void onAdShow() {
                    if (onFullViewShowListener != null)
                        onFullViewShowListener.onAdShow();
                }

                @Override
                public void onAdVideoBarClick() {
                    if (onFullViewShowListener != null)
                        onFullViewShowListener.onAdClicked();
                }

                @Override
                public void onAdClose() {
                    if (onFullViewShowListener != null)
                        onFullViewShowListener.onAdClose();
                }

                @Override
                public void onVideoComplete() {
                    if (onFullViewShowListener != null)
                        onFullViewShowListener.onVideoComplete();
                }

                @Override
                public void onSkippedVideo() {

                }
            });
            fullVideoInfo.ttFullScreenVideoAd.showFullScreenVideoAd(activity);
        }
    }

    /**
     * Every failure path ends here and moves on to another slot.
     */
    private void loadFail(String platform, String id, String errorMsg) {
        DLog.d(TAG, "loadFail: page=chaping|platform=" + platform + "|id=" + id + "|error=" + errorMsg);
        retry(id);
    }

    /**
     * The retry set comes from the "full_video" slot group. Each round adds the
     * failed id before asking for candidates. The loop stops when AdSlotUtils returns an empty
     * list, which then reports onAdFailed.
     */
    private void retry(String id) {
        retryIds.add(id);
        List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getRetryAdSlotUtils("full_video", retryIds);
        if (adSlotInfos != null && adSlotInfos.size() > 0) {
            // Unlike the first pick, retries ignore weights and choose uniformly among the
            // remaining candidates.
            int random = new Random().nextInt(adSlotInfos.size());
            AdSlotInfo adSlotInfo = adSlotInfos.get(random);
            if (adSlotInfo != null) {
                if ("toutiao".equals(adSlotInfo.slot_platform)) {
                    loadTouTiao(adSlotInfo.slot_id);
                } else {
                    loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
                }
            }
        } else {
            DLog.v(TAG, "onAdFailed");
            if (onFullViewLoadListener != null)
                onFullViewLoadListener.onAdFailed("没有合适的广告位了");
        }
    }

    private void loadTouTiao(String id) {
        DLog.d(TAG, "loadTouTiao id: " + id);
        // The SDK manager is held by the application object; if it is missing, this id fails over
        // just like a load error.
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        if (ttAdManager == null) {
            loadFail("toutiao", id, "广告插件加载失败");
            return;
        }
        TTAdNative mTTAdNative = ttAdManager.createAdNative(mContext);
        // Requests a vertical full-screen video for this code id; the load is asynchronous and its
        // result arrives in the listener below.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500f, 500f)
                .setImageAcceptedSize(1080, 1920)
                .setOrientation(TTAdConstant.VERTICAL)
                .build();
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                loadFail("toutiao", id, code + "_" + message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // A null ad counts as a failure and moves on to another slot; a non-null ad ends
                // the load by handing it to the caller.
                if (ad != null) {
                    FullVideoInfo fullVideoInfo = new FullVideoInfo();
                    fullVideoInfo.ttFullScreenVideoAd = ad;
                    if (onFullViewLoadListener != null)
                        onFullViewLoadListener.onADLoad(fullVideoInfo);
                } else {
                    loadFail("toutiao", id, "广告数量为0");
                }
            }

            @Override
            public void onFullScreenVideoCached() {

            }
        });
    }

}
