/*
 * Fills a splash-screen container with an ad from either the gdt or the toutiao SDK, chosen by
 * slot weight, and forwards the ad's events to an OnSplashListener. getView must run first, since
 * it stores the activity, container and listener that every later step and SDK callback reads. A
 * failed or unsupported slot goes through loadFail and retry, which collect failed ids, stop once
 * the activity is finished, and pick another slot at random until no candidates are returned.
 */
package com.lannonor.kandian.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.ActivityUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SplashUtils {
    private String TAG = "SplashUtils";
    private Activity mActivity;
    /**
     * Ids of splash slots that failed on this instance, passed to the retry slot lookup.
     */
    private List<String> retryIds = new ArrayList<>();
    private OnSplashListener onSplashListener;
    private ViewGroup container;

    public interface OnSplashListener {
        void onAdPresent();

        void onAdFailed();

        void onAdDismissed();

        void onAdClick();

        void onCancel();

        void onADTick(long millisUntilFinished);

        void onADExposure();
    }

    /**
     * Stores the target activity, container and listener, then picks one "splash" slot by weight
     * and dispatches it to the matching SDK loader.
     */
    public void getView(Activity activity, ViewGroup container, OnSplashListener onSplashListener) {
        this.mActivity = activity;
        this.container = container;
        this.onSplashListener = onSplashListener;
        String page = "splash";
        AdSlotInfo adSlotInfo = null;
        List<AdSlotInfo> adSlotInfoList = AdSlotUtils.getInstance(mActivity).getAdSlotUtils(page);
        if (adSlotInfoList != null && adSlotInfoList.size() > 0) {
            Random random = new Random();
            int r = random.nextInt(100);
            DLog.d(TAG, "random: " + r);
            for (AdSlotInfo adSlotInfo_ : adSlotInfoList) {
                // First slot whose slot_weight exceeds r (0 to 99) wins; e.g. weights 50 then 100
                // with r = 72 pick the second.
                if (r < adSlotInfo_.slot_weight) {
                    adSlotInfo = adSlotInfo_;
                    break;
                }
            }
        }
        // With no slot chosen, onAdFailed is reported without entering retry.
        if (adSlotInfo == null) {
            String error = "未找到广告位";
            DLog.d(TAG, "loadFail: " + error);
            if (onSplashListener != null) {
                onSplashListener.onAdFailed();
            }
        } else {
            String platform = adSlotInfo.slot_platform;
            String id = adSlotInfo.slot_id;
            DLog.d(TAG, "|platform=" + platform + "|id=" + id);
            if ("gdt".equals(platform)) {
                getGDT(id);
            } else if ("toutiao".equals(platform)) {
                getTouTiao(id);
            } else {
                // Unknown platforms are treated as a load failure so another slot is tried.
                loadFail(id, adSlotInfo.slot_platform, "未支持的广告位");
            }
        }
    }

    private void loadFail(String id, String platform, String errorMsg) {
        DLog.d(TAG, "loadFail: " + "|platform=" + platform + "|id=" + id + "|error=" + errorMsg);
        // Retries are skipped once the activity is finished, so no new ad is loaded into a closed
        // screen and the listener hears nothing further.
        if (!ActivityUtils.isFinished(mActivity)) {
            retry(id);
        } else {
            DLog.v(TAG, "activity distroy");
        }
    }

    /**
     * Adds the failed id, asks AdSlotUtils for candidates given all ids collected so far, and
     * loads one picked uniformly at random; an empty answer ends with onAdFailed.
     */
    private void retry(String id) {
        retryIds.add(id);
        DLog.v(TAG, "retryIds_:" + retryIds.toString());
        String page = "splash";
        List<AdSlotInfo> adSlotInfoList = AdSlotUtils.getInstance(mActivity).getRetryAdSlotUtils(page, retryIds);
        if (adSlotInfoList != null && adSlotInfoList.size() > 0) {
            DLog.v(TAG, "adSlotInfos_:" + adSlotInfoList.size());
            Random random = new Random();
            int index = random.nextInt(adSlotInfoList.size());
            AdSlotInfo adSlotInfo_ = adSlotInfoList.get(index);
            if (adSlotInfo_ != null) {
                if ("gdt".equals(adSlotInfo_.slot_platform)) {
                    getGDT(adSlotInfo_.slot_id);
                } else if ("toutiao".equals(adSlotInfo_.slot_platform)) {
                    getTouTiao(adSlotInfo_.slot_id);
                } else {
                    loadFail(adSlotInfo_.slot_id, adSlotInfo_.slot_platform, "未支持的广告位");
                }
            }
        } else {
            DLog.v(TAG, "onAdFailed");
            onSplashListener.onAdFailed();
        }
    }

    /**
     * Loads a toutiao splash ad sized 1080x1920 with a 10000 ms load timeout; errors and timeouts
     * go to loadFail, and a loaded ad is wired to the listener and added to the container.
     */
    public void getTouTiao(String id) {
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        if (ttAdManager == null) {
            String error = "广告插件加载失败";
            DLog.d(TAG, "load Splash onError:" + error);
            loadFail(id, "toutiao", error);
            return;
        }
        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = ttAdManager.createAdNative(mActivity);
        //step3:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setImageAcceptedSize(1080, 1920)
                .build();
        //step4:请求广告，调用开屏广告异步请求接口，对请求回调的广告作渲染处理
        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                loadFail(id, "toutiao", message);
            }

            @Override
            public void onTimeout() {
                loadFail(id, "toutiao", "超时");
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        onSplashListener.onAdClick();
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        onSplashListener.onAdPresent();
                    }

                    @Override
                    public void onAdSkip() {
                        onSplashListener.onAdDismissed();
                    }

                    // Both a skip and the countdown running out report onAdDismissed, so the
                    // caller gets one exit signal either way.
                    @Override
                    public void onAdTimeOver() {
                        onSplashListener.onAdDismissed();
                    }
                });
                //获取SplashView
                View view = ad.getSplashView();
                // The splash view is added to the container given to getView.
                container.addView(view);
            }
        }, 10000);
    }

    /**
     * Builds a gdt splash ad using the app id from config, falling back to the placeholder default
     * when none is stored, and maps its callbacks straight onto the listener; onNoAD feeds the
     * retry chain.
     */
    public void getGDT(String id) {
        String gdtAppId = ConfigUtils.getString(mActivity, "gdt_appid", "YOUR_GDT_APP_ID");
        SplashAD gdTSplashAD = new SplashAD(mActivity, gdtAppId, id, new SplashADListener() {
            @Override
            public void onADDismissed() {
                onSplashListener.onAdDismissed();
            }

            @Override
            public void onNoAD(AdError adError) {
                loadFail(id, "gdt", adError.getErrorMsg());
            }

            @Override
            public void onADPresent() {
                onSplashListener.onAdPresent();
            }

            @Override
            public void onADClicked() {
                onSplashListener.onAdClick();
            }

            @Override
            public void onADTick(long millisUntilFinished) {
                onSplashListener.onADTick(millisUntilFinished);
            }

            @Override
            public void onADExposure() {
                onSplashListener.onADExposure();
            }
        }, 0);
        // Fetching and rendering into the container start here; results come back through the
        // listener above.
        gdTSplashAD.fetchAndShowIn(container);
    }
}
