/*
 * Fetches a batch of native feed ads for a given page and hands them to the caller as ArticleInfo
 * items marked as ads. loadAd picks one configured slot at random by weight and sends it to one of
 * three platform loaders: GDT express, Toutiao feed or Toutiao express. Every loader ends in
 * loadSucceed or loadFail. Both feed into retry, which tries another slot until enough ads are
 * collected or none are left. The requested size, page, tried slot ids and collected ads are
 * instance state shared by all of these steps, so one instance serves one request flow.
 */
package com.lannonor.kandian.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.utils.DeviceUtils;
import com.lannonor.kandian.view.AdViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Loader callbacks run on whatever thread the ad SDKs use, and all of them touch the same fields
 * without locking.
 */
public class NativeAdUtils {
    private String TAG = "NativeAdUtils";
    private OnAdLoadListener onAdLoadListener;
    /**
     * Chosen once by loadAd and kept, so a second loadAd on the same instance skips the weighted
     * pick and reuses this slot.
     */
    private AdSlotInfo adSlotInfo = null;

    /**
     * onAdLoadSucceed can receive fewer ads than requested when retries run out; onClick and
     * onAdClose are only fired by the GDT loader.
     */
    public interface OnAdLoadListener {
        void onAdLoadSucceed(List<ArticleInfo> adInfoList);

        void onAdLoadFail();

        void onClick();

        void onAdClose(NativeExpressADView nativeExpressADView);
    }

    public NativeAdUtils(Context context) {
        mContext = context;
        layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each call builds a new object, so slot choice, tried ids and collected ads are never shared
     * between callers.
     */
    public synchronized static NativeAdUtils getInstance(Context context) {
        return new NativeAdUtils(context);
    }

    private Context mContext;
    private LayoutInflater layoutInflater;
    /**
     * Target number of ads; loadSucceed stops retrying once allAdInfos reaches it.
     */
    private int size = 0;
    /**
     * May be swapped by loadAd between the single-image and multi-image list pages, and the
     * swapped value is what retry and each NativeAdInfo see.
     */
    private String page = "";
    /**
     * Slot ids already attempted, passed to AdSlotUtils so retry can ask for slots not yet tried.
     */
    private List<String> retryIds = new ArrayList<>();
    /**
     * Ads gathered across every attempt; later batches are appended to earlier ones.
     */
    private List<ArticleInfo> allAdInfos = new ArrayList<>();

    public void loadAd(int size, String page, OnAdLoadListener onAdLoadListener) {
        this.size = size;
        this.page = page;
        this.onAdLoadListener = onAdLoadListener;
        //选择广告位
        if (adSlotInfo == null) {
            // A null list means the page has no slots; the fallback below only covers the two
            // article list pages and only the null case, not an empty list.
            List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getAdSlotUtils(page);
            if (adSlotInfos == null && page.equals("article_list_multi_image")) {
                //如果多图特殊处理一下
                this.page = "article_list";
                adSlotInfos = AdSlotUtils.getInstance(mContext).getAdSlotUtils("article_list");
            } else if (adSlotInfos == null && page.equals("article_list")) {
                //单图没有广告位时换成多图
                this.page = "article_list_multi_image";
                adSlotInfos = AdSlotUtils.getInstance(mContext).getAdSlotUtils("article_list_multi_image");
            }

            // Draws 0 to 99 and takes the first slot in list order whose slot_weight exceeds it;
            // e.g. random 37 with weights 20 then 60 skips the first and picks the second. A draw
            // above every weight leaves adSlotInfo null.
            if (adSlotInfos != null && adSlotInfos.size() > 0) {
                Random ra = new Random();
                int random = ra.nextInt(100);
                DLog.d(TAG, "random: " + random);
                for (AdSlotInfo adSlotInfo : adSlotInfos) {
                    if (random < adSlotInfo.slot_weight) {
                        this.adSlotInfo = adSlotInfo;
                        break;
                    }
                }
            }
        }

        // No slot means no retry either; the listener is told directly and nothing is loaded.
        if (adSlotInfo == null) {
            DLog.d(TAG, "loadFail: " + "未找到广告位");
            onAdLoadListener.onAdLoadFail();
            return;
        }

        // An unknown platform goes through loadFail, which records the id and moves on to another
        // slot.
        if ("gdt".equals(adSlotInfo.slot_platform)) {
            loadGdtListAd(adSlotInfo.slot_id, size);
        } else if ("toutiao".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoListAd(adSlotInfo.slot_id, size);
        } else if ("toutiao_express".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoExpressListAd(adSlotInfo.slot_id, size);
        } else {
            loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
        }
    }

    /**
     * Receives one loader's batch; e.g. size 3, with 2 already held and 2 new, gives 4, which is
     * cut to 3 and delivered.
     */
    private void loadSucceed(String adPlatform, String id, List<ArticleInfo> adInfoList) {
        DLog.d(TAG, "loadSucceed: page=" + page + "|platform=" + adPlatform + "|id=" + id + "|adSize=" + adInfoList.size());
        allAdInfos.addAll(adInfoList);
        //拿到需要的广告 那么停止重试
        if (allAdInfos.size() >= size) {
            //数量如果大于的话 那么进行裁切
            if (allAdInfos.size() > size) {
                // subList returns a view backed by the old list, which now becomes the collection
                // itself.
                allAdInfos = allAdInfos.subList(0, size);
            }
            if (onAdLoadListener != null) {
                onAdLoadListener.onAdLoadSucceed(allAdInfos);
            }
        } else {
            // Still short, so the slot that supplied this partial batch is marked as tried and
            // another slot is attempted.
            retry(id);
        }
    }

    /**
     * Every failure path, including a missing SDK manager or an unsupported platform, lands here
     * and retries instead of reporting at once.
     */
    private void loadFail(String adPlatform, String id, String error) {
        DLog.d(TAG, "loadFail: page=" + page + "|platform=" + adPlatform + "|id=" + id + "|error=" + error);
        retry(id);
    }

    /**
     * Each call records one more tried id, so the set of candidate slots from AdSlotUtils can
     * shrink with every pass.
     */
    private void retry(String id) {
        retryIds.add(id);
        //再找其他广告位试试呗?
        List<AdSlotInfo> retryAdSlotUtils = AdSlotUtils.getInstance(mContext).getRetryAdSlotUtils(page, retryIds);
        if (retryAdSlotUtils != null && retryAdSlotUtils.size() > 0) {
            // Each loader requests the full size again, not the shortfall, and loadSucceed trims
            // any excess.
            if (size > allAdInfos.size()) {
                Random ra = new Random();
                // Retries choose uniformly among the remaining slots and ignore slot_weight.
                int ran = ra.nextInt(retryAdSlotUtils.size());
                AdSlotInfo adSlotInfo = retryAdSlotUtils.get(ran);
                if (adSlotInfo != null) {
                    if ("gdt".equals(adSlotInfo.slot_platform)) {
                        loadGdtListAd(adSlotInfo.slot_id, size);
                    } else if ("toutiao".equals(adSlotInfo.slot_platform)) {
                        loadTouTiaoListAd(adSlotInfo.slot_id, size);
                    } else if ("toutiao_express".equals(adSlotInfo.slot_platform)) {
                        loadTouTiaoExpressListAd(adSlotInfo.slot_id, size);
                    } else {
                        // This calls back into retry, so a chain of unsupported slots is worked
                        // through one id at a time.
                        loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
                    }
                    return;
                }
            }
        }
        // Reached when no other slot is offered; a partial batch is still reported as a success,
        // and only an empty collection counts as failure.
        if (onAdLoadListener != null) {
            //来都来了起码给他两条?
            if (allAdInfos != null && allAdInfos.size() > 0) {
                onAdLoadListener.onAdLoadSucceed(allAdInfos);
            } else {
                onAdLoadListener.onAdLoadFail();
            }
        }
    }

    /**
     * The final size parameter hides the field, so the loader requests the value passed in.
     */
    private void loadGdtListAd(String id, final int size) {
        DLog.d(TAG, "loadGdtListAd id: " + id);

        // The GDT app id is read from config on every call, with an empty string when it is unset.
        String gdt_appid = ConfigUtils.getString(mContext, "gdt_appid", "");
        // Requests full-width, auto-height express views; the listener below turns loaded views
        // into feed items.
        NativeExpressAD nativeExpressAd = new NativeExpressAD(mContext, new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT), gdt_appid, id, new NativeExpressAD.NativeExpressADListener() {
            @Override
            public void onNoAD(AdError adError) {
                loadFail("gdt", id, adError.getErrorMsg());
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list) {
                List<ArticleInfo> adInfoList = new ArrayList<>();
                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        ArticleInfo articleInfo = new ArticleInfo();
                        articleInfo.isAd = true;
                        // Type 3 marks the item as an ad row, alongside isAd; every loader sets
                        // the same pair.
                        articleInfo.type = 3;
                        NativeAdInfo nativeAdInfo = new NativeAdInfo(mContext);
                        nativeAdInfo.adPlatform = "gdt";
                        nativeAdInfo.page = page;
                        nativeAdInfo.nativeExpressADView = list.get(i);
                        nativeAdInfo.adViewGroup = new AdViewGroup(mContext);
                        articleInfo.nativeAdInfo = nativeAdInfo;
                        adInfoList.add(articleInfo);
                    }
                    loadSucceed("gdt", id, adInfoList);
                } else {
                    loadFail("gdt", id, "广告数量为0");
                }
            }

            // Render, exposure and overlay events are only logged; nothing here calls render on
            // the views.
            @Override
            public void onRenderFail(NativeExpressADView view) {
                DLog.d(TAG, "GDT onRenderFail");
            }

            @Override
            public void onRenderSuccess(NativeExpressADView view) {
                DLog.d(TAG, "GDT onRenderSuccess");
            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView) {
                DLog.d(TAG, "GDT onADExposure");
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView) {
                DLog.d(TAG, "GDT onADClicked");
                // Clicks are forwarded so the caller can react; the listener is assumed set
                // because loadAd always assigns it first.
                onAdLoadListener.onClick();
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView) {
                if (nativeExpressADView != null) {
                    DLog.d(TAG, "GDT onADClosed: " + nativeExpressADView.toString());
                    // The closed view is passed back so the caller can find and remove the
                    // matching item.
                    onAdLoadListener.onAdClose(nativeExpressADView);
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView) {
                DLog.d(TAG, "GDT onADLeftApplication");
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView) {
                DLog.d(TAG, "GDT onADOpenOverlay");
            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView) {
                DLog.d(TAG, "GDT onADCloseOverlay");
            }
        });
        // The load is asynchronous, and the result arrives through onADLoaded or onNoAD.
        nativeExpressAd.loadAD(size);
    }

    /**
     * Uses the TTAdManager held by the application, so the Toutiao SDK must be set up there first.
     */
    private void loadTouTiaoListAd(String id, final int size) {
        DLog.d(TAG, "loadTouTiaoListAd id: " + id);
        //step2:创建TTAdManager对象
        TTAdManager mTTAdManager = MyApplication.getInstance().getTtAdManager();
        // A null manager is treated like any slot failure, so another platform may still supply
        // the ads.
        if (mTTAdManager == null) {
            loadFail("toutiao", id, "广告插件加载失败");
            return;
        }
        //step3:创建TTAdNative对象,用于调用广告请求接口
        TTAdNative mTTAdNative = mTTAdManager.createAdNative(mContext);
        // Feed ads are asked for images of 640 by 320, up to size of them.
        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(id).setSupportDeepLink(true).setImageAcceptedSize(640, 320).setAdCount(size);
        AdSlot mFeedAdSlot = builder.build();
        mTTAdNative.loadFeedAd(mFeedAdSlot, new TTAdNative.FeedAdListener() {
            @Override
            public void onError(int code, String message) {
                loadFail("toutiao", id, code + "_" + message);
            }

            @Override
            public void onFeedAdLoad(List<TTFeedAd> ads) {
                if (ads.size() > 0) {
                    List<ArticleInfo> adInfoList = new ArrayList<>();
                    for (int i = 0; i < ads.size(); i++) {
                        final TTFeedAd ttFeedAd = ads.get(i);
                        // Caps the batch at size even if the SDK returns more.
                        if (adInfoList.size() < size) {
                            ArticleInfo articleInfo = new ArticleInfo();
                            articleInfo.type = 3;
                            articleInfo.isAd = true;
                            NativeAdInfo nativeAdInfo = new NativeAdInfo(mContext);
                            nativeAdInfo.adPlatform = "toutiao";
                            nativeAdInfo.page = page;
                            nativeAdInfo.ttFeedAd = ttFeedAd;
                            AdViewGroup adViewGroup = null;
                            // The layout depends on the page: the big item for list, detail and
                            // sign pages, the small item for recommendations. Any other page
                            // leaves adViewGroup null, which the consumer of NativeAdInfo must
                            // handle.
                            if (page.equals("article_list") || page.equals("article_list_multi_image") || page.equals("article_detail") || page.equals("sign")) {
                                adViewGroup = (AdViewGroup) layoutInflater.inflate(R.layout.ad_item_list_big, null);
                            } else if (page.equals("article_recommend")) {
                                adViewGroup = (AdViewGroup) layoutInflater.inflate(R.layout.ad_item_list_small, null);
                            }
                            nativeAdInfo.adViewGroup = adViewGroup;
                            articleInfo.nativeAdInfo = nativeAdInfo;
                            adInfoList.add(articleInfo);
                        }
                    }
                    loadSucceed("toutiao", id, adInfoList);
                } else {
                    loadFail("toutiao", id, "广告数量为0");
                }
            }
        });
    }

    /**
     * Same flow as loadTouTiaoListAd, but it requests template ads, which need a width in dp.
     */
    private void loadTouTiaoExpressListAd(String id, final int size) {
        DLog.d(TAG, "loadTouTiaoExpressListAd id: " + id);
        //step2:创建TTAdManager对象
        TTAdManager mTTAdManager = MyApplication.getInstance().getTtAdManager();
        if (mTTAdManager == null) {
            loadFail("toutiao_express", id, "广告插件加载失败");
            return;
        }
        //step3:创建TTAdNative对象,用于调用广告请求接口
        TTAdNative mTTAdNative = mTTAdManager.createAdNative(mContext);
        //step4:创建广告请求参数AdSlot,具体参数含义参考文档
        int screenWidth = DeviceUtils.getDeviceWidth(mContext);
        // The width leaves a 30 px margin from the screen width, e.g. 1080 becomes 1050, and is
        // then converted to dp for the SDK.
        int adWidth = screenWidth - 30;
        adWidth = DPUtils.px2dip(mContext, adWidth);
        // The sign page uses a fixed width of 340 instead of one based on the screen.
        if ("sign".equals(page)) {
            adWidth = 340;
        }
        AdSlot.Builder builder = new AdSlot.Builder().setCodeId(id).setSupportDeepLink(true).setAdCount(size)
                .setImageAcceptedSize(640, 320)
                //模板广告的宽度(dp)，高度传0
                .setExpressViewAcceptedSize(adWidth, 0);
        AdSlot mFeedAdSlot = builder.build();
        //step5:请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadNativeExpressAd(mFeedAdSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // Unlike the feed loader, only the message is logged here, not the error code.
                loadFail("toutiao_express", id, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads.size() > 0) {
                    List<ArticleInfo> adInfoList = new ArrayList<>();
                    for (int i = 0; i < ads.size(); i++) {
                        final TTNativeExpressAd ttNativeExpressAd = ads.get(i);
                        if (adInfoList.size() < size) {
                            NativeAdInfo nativeAdInfo = new NativeAdInfo(mContext);
                            nativeAdInfo.adPlatform = "toutiao_express";
                            nativeAdInfo.page = page;
                            nativeAdInfo.ttNativeExpressAd = ttNativeExpressAd;
                            nativeAdInfo.adViewGroup = new AdViewGroup(mContext);

                            ArticleInfo articleInfo = new ArticleInfo();
                            articleInfo.type = 3;
                            articleInfo.isAd = true;
                            articleInfo.nativeAdInfo = nativeAdInfo;
                            adInfoList.add(articleInfo);
                        }
                    }
                    loadSucceed("toutiao_express", id, adInfoList);
                } else {
                    loadFail("toutiao_express", id, "广告数量为0");
                }
            }
        });
    }

    /**
     * Static helper for whoever binds a TTFeedAd to its views: it hooks the container and the
     * click and creative views to the SDK. The SDK then reports clicks and impressions, which this
     * listener only logs and does not pass to OnAdLoadListener.
     */
    public static void onExposured(TTFeedAd mTTFeedAd, ViewGroup container, List<View> clickViews, List<View> creativeViews) {
        mTTFeedAd.registerViewForInteraction(container, clickViews, creativeViews,
                new TTNativeAd.AdInteractionListener() {

                    @Override
                    public void onAdClicked(View view, TTNativeAd ad) {
                        DLog.d("AdUtils", "onAdClicked: " + ad.getTitle());
                    }

                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ad) {
                        DLog.d("AdUtils", "onAdCreativeClick: " + ad.getTitle());
                    }

                    @Override
                    public void onAdShow(TTNativeAd ad) {
                        DLog.d("AdUtils", "onAdShow: " + ad.getTitle());
                    }
                });
    }
}
