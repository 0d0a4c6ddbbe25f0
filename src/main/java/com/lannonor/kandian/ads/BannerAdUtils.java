/*
 * Loads banner ads for the "banner" page from slots configured in AdSlotUtils, and renders a
 * loaded ad into a container. loadAd picks a slot by weight and sends it, by platform, to one of
 * two SDK loaders. Their callbacks feed loadSucceed or loadFail, and both lead into retry, which
 * keeps asking AdSlotUtils for other slots until the requested count is gathered or no candidates
 * are left. The collected ads, the target count and the tried ids live in fields of one instance,
 * so each load should use its own instance. The static initView then shows one BannerAdInfo by
 * whichever ad field it carries.
 */
package com.lannonor.kandian.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BannerAdUtils {


    private String TAG = "BannerAdUtils";
    private Context mContext;

    /**
     * Slot chosen by the weighted draw in loadAd. It stays null when no slot's weight exceeds the
     * draw, and loadAd then reports failure.
     */
    private AdSlotInfo adSlotInfo = null;
    private OnAdLoadListener onAdLoadListener;//广告监听

    /**
     * Number of ads the caller wants. loadSucceed reports success once allBannerInfos reaches it,
     * and retry stops asking for more slots at that point.
     */
    private int size = 0;
    /**
     * Every slot id already requested, whether it failed or returned too few ads. The list is
     * passed to AdSlotUtils when asking for retry candidates.
     */
    private List<String> retryIds = new ArrayList<>();
    /**
     * Ads gathered across the first request and all retries. It is replaced by a trimmed subList
     * when more than size arrive.
     */
    private List<BannerAdInfo> allBannerInfos = new ArrayList<>();

    /**
     * Builds a fresh instance on every call, so each caller gets its own target count, retry list
     * and results.
     */
    public static synchronized BannerAdUtils getInstance(Context context) {
        return new BannerAdUtils(context);
    }

    public BannerAdUtils(Context context) {
        mContext = context;
    }

    /**
     * Stores the target count and listener before any request, because the asynchronous SDK
     * callbacks read them later through loadSucceed and retry.
     */
    public void loadAd(int size, OnAdLoadListener onAdLoadListener) {
        this.size = size;
        this.onAdLoadListener = onAdLoadListener;

        //根据权重算出一个广告位id
        List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getAdSlotUtils("banner");
        if (adSlotInfos != null && adSlotInfos.size() > 0) {
            Random random = new Random();
            // The draw is 0..99. The loop takes the first slot in list order whose slot_weight is
            // greater than the draw. With weights 30 then 100, a draw of 45 skips the first slot
            // and picks the second, while a draw of 29 picks the first.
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
            // Reached when the slot list is null or empty, or when no weight exceeds the draw. No
            // request is made.
            DLog.d(TAG, "loadFail: 未找到广告位");
            onAdLoadListener.onAdLoadFail();
            return;
        }

        // Only the two toutiao platforms have loaders. Any other platform string goes to loadFail,
        // which records the id and moves on to a retry slot.
        if ("toutiao".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoBanner(adSlotInfo.slot_id);
        } else if ("toutiao_express".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoExpressBanner(adSlotInfo.slot_id);
        } else {
            loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
        }
    }

    /**
     * Called from the SDK callbacks with the ads one request produced. Example with size 3: the
     * first request adds 1 ad, and since 1 < 3 retry runs; a second adds 1 more, still short, so
     * retry runs again; a third brings the total to 3 and the listener gets the list. With size 0,
     * the first success trims the list to subList(0, 0) and reports success with an empty list.
     */
    private void loadSucceed(String platform, String postID, List<BannerAdInfo> bannerInfos) {
        DLog.d(TAG, "loadSucceed: page=banner|platform=" + platform + "|id=" + postID + "|adSize=" + bannerInfos.size());
        allBannerInfos.addAll(bannerInfos);
        if (allBannerInfos.size() >= size) { //成功
            // Trimming keeps the reported list at exactly size. subList returns a view of the old
            // list, and the field now points at that view.
            if (allBannerInfos.size() > size)
                allBannerInfos = allBannerInfos.subList(0, size);
            if (onAdLoadListener != null)
                onAdLoadListener.onAdLoadSucceed(allBannerInfos);
        } else {     //重试
            // Even a slot id that succeeded goes into retryIds here, so it is passed to
            // AdSlotUtils as already tried.
            retry(postID);
        }
    }

    /**
     * Every failure path ends here and continues with retry: an SDK error, an empty result, a
     * missing ad manager or an unsupported platform.
     */
    private void loadFail(String platform, String postID, String msg) {
        DLog.d(TAG, "loadFail: page=banner|platform=" + platform + "|id=" + postID + "|error=" + msg);
        retry(postID);
    }

    /**
     * Records the id, then asks AdSlotUtils for retry candidates given all ids tried so far. It
     * stops when there are no candidates or enough ads are held, and then reports whatever was
     * collected: a non-empty partial list counts as success, an empty one as failure.
     */
    private void retry(String postID) {
        retryIds.add(postID);
        List<AdSlotInfo> adSlotInfos = AdSlotUtils.getInstance(mContext).getRetryAdSlotUtils("banner", retryIds);

        //都没有合适的广告位了
        if (adSlotInfos == null || adSlotInfos.size() <= 0 || size <= allBannerInfos.size()) {
            if (onAdLoadListener != null) {
                if (allBannerInfos != null && allBannerInfos.size() > 0)
                    onAdLoadListener.onAdLoadSucceed(allBannerInfos);
                else
                    onAdLoadListener.onAdLoadFail();
            }
            return;
        }

        //随机取广告位去重试
        Random random = new Random();
        // Unlike loadAd, the retry pick ignores weights, so each candidate has an equal chance.
        AdSlotInfo adSlotInfo = adSlotInfos.get(random.nextInt(adSlotInfos.size()));
        // A null entry in the candidate list ends the chain with the same partial-success-or-fail
        // reporting as above.
        if (adSlotInfo == null) {
            if (onAdLoadListener != null) {
                if (allBannerInfos != null && allBannerInfos.size() > 0)
                    onAdLoadListener.onAdLoadSucceed(allBannerInfos);
                else
                    onAdLoadListener.onAdLoadFail();
            }
            return;
        }

        //加载广告
        if ("toutiao".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoBanner(adSlotInfo.slot_id);
        } else if ("toutiao_express".equals(adSlotInfo.slot_platform)) {
            loadTouTiaoExpressBanner(adSlotInfo.slot_id);
        } else {
            // An unsupported platform calls back into loadFail synchronously. retry therefore
            // recurses on the same call stack until a supported slot is found or candidates run
            // out.
            loadFail(adSlotInfo.slot_platform, adSlotInfo.slot_id, "未支持的广告位");
        }
    }

    //请求今日头条的banner广告
    private void loadTouTiaoBanner(String id) {
        DLog.d(TAG, "loadTouTiaoBannerAd id: " + id);
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        // A null manager from the application is treated as an ordinary slot failure, so the next
        // slot is tried.
        if (ttAdManager == null) {
            loadFail("toutiao", id, "广告插件加载失败");
            return;
        }

        TTAdNative mTTAdNative = ttAdManager.createAdNative(mContext);
        // Asks for one banner image at 600x240 px. The result arrives later on one of the listener
        // methods, which hand off to loadSucceed or loadFail.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 240)
                .build();
        mTTAdNative.loadBannerAd(adSlot, new TTAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                DLog.d(TAG, "loadTouTiaoExpressBanner fail: " + message);
                loadFail("toutiao", id, message);
            }

            @Override
            public void onBannerAdLoad(TTBannerAd bannerAd) {
                // Each banner response is wrapped as a one-item list, so it goes through the same
                // gathering in loadSucceed as express results.
                if (bannerAd != null) {
                    List<BannerAdInfo> bannerInfos = new ArrayList<>();
                    BannerAdInfo bannerInfo = new BannerAdInfo();
                    bannerInfo.isAd = true;
                    bannerInfo.ttBannerAd = bannerAd;
                    bannerInfos.add(bannerInfo);

                    loadSucceed("toutiao", id, bannerInfos);
                } else {
                    loadFail("toutiao", id, "广告数量为0");
                }
            }
        });
    }

    //请求今日头条的Express banner广告
    private void loadTouTiaoExpressBanner(String id) {
        DLog.d(TAG, "loadTouTiaoExpressBanner id: " + id);
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        if (ttAdManager == null) {
            loadFail("toutiao_express", id, "广告插件加载失败");
            return;
        }

        TTAdNative mTTAdNative = ttAdManager.createAdNative(mContext);
        // Express view width is the device width and height is passed as 0. setAdCount(1) asks for
        // a single ad, and only the first returned ad is used below.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setAdCount(1)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(DeviceUtils.getDeviceWidth(mContext), 0)
                .setImageAcceptedSize(600, 240)
                .build();
        mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                loadFail("toutiao_express", id, message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> bannerAd) {
                // A null or empty list counts as a failure with a zero-ads message, so the slot is
                // retried.
                if (bannerAd != null && bannerAd.size() > 0) {
                    List<BannerAdInfo> bannerInfos = new ArrayList<>();
                    BannerAdInfo bannerInfo = new BannerAdInfo();
                    bannerInfo.isAd = true;
                    bannerInfo.ttNativeExpressAd = bannerAd.get(0);
                    bannerInfos.add(bannerInfo);

                    loadSucceed("toutiao_express", id, bannerInfos);
                } else {
                    loadFail("toutiao_express", id, "广告数量为0");
                }
            }
        });
    }

    public interface OnAdLoadListener {

        void onAdLoadSucceed(List<BannerAdInfo> bannerInfos);

        void onAdLoadFail();
    }

    //显示广告
    public static void initView(Context mContext, BannerAdInfo bannerInfo, ViewGroup banner_container) {
        // Shows one ad in banner_container, choosing the first non-null source in this order: API
        // ad with image, SDK banner with a view, SDK express ad, prebuilt container. Does nothing
        // if either argument is null or none of these fields is set.
        if (banner_container == null || bannerInfo == null) {
            return;
        }

        if (bannerInfo.apiAdInfo != null) {
            // Inflated with a null parent, so the root layout params of the layout are ignored.
            // The view is attached only after the image loads.
            final View view = LayoutInflater.from(mContext).inflate(R.layout.ad_banner_layout, null);
            final ImageView iv_image = view.findViewById(R.id.iv_image);
            ImageView iv_close = view.findViewById(R.id.iv_close);
            // Closing clears and hides the whole container, not just this view.
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banner_container.removeAllViews();
                    banner_container.setVisibility(View.GONE);
                }
            });
            iv_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(mContext, bannerInfo);
                }
            });

            //加载图片
            Glide.with(mContext)
                    .load(bannerInfo.image)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        // The container is filled and made visible only once the bitmap arrives.
                        // If loading yields no bitmap, the container keeps its earlier content and
                        // visibility. onExposured is called at the moment of display.
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            if (resource != null) {
                                iv_image.setImageBitmap(resource);
                                banner_container.removeAllViews();
                                banner_container.addView(view);
                                onExposured(mContext, bannerInfo);
                                banner_container.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        } else if (bannerInfo.ttBannerAd != null && bannerInfo.ttBannerAd.getBannerView() != null) {
            // removeAllViews before addView keeps the container to a single ad and clears any
            // earlier one.
            banner_container.setVisibility(View.VISIBLE);
            banner_container.removeAllViews();
            banner_container.addView(bannerInfo.ttBannerAd.getBannerView());
        } else if (bannerInfo.ttNativeExpressAd != null) {
            // Express ads need render(). The container is shown only in onRenderSuccess, so a
            // render failure leaves it as it was.
            bannerInfo.ttNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {

                @Override
                public void onAdClicked(View view, int type) {
                }

                @Override
                public void onAdShow(View view, int type) {

                }

                @Override
                public void onRenderFail(View view, String msg, int code) {

                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    //返回view的宽高 单位 dp
                    banner_container.setVisibility(View.VISIBLE);
                    banner_container.removeAllViews();
                    banner_container.addView(view);
                }
            });
            //调用render开始渲染广告
            bannerInfo.ttNativeExpressAd.render();
        } else if (bannerInfo.container != null) {
            // Last fallback: a view already built and stored on the info object.
            banner_container.setVisibility(View.VISIBLE);
            banner_container.removeAllViews();
            banner_container.addView(bannerInfo.container);
        }
    }

    public static void onExposured(Context mContext, BannerAdInfo bannerInfo) {
        ApiAdInfo apiAdInfo = bannerInfo.apiAdInfo;
    }

    public static void click(Context mContext, BannerAdInfo bannerInfo) {
        ApiAdInfo apiAdInfo = bannerInfo.apiAdInfo;
    }
}
