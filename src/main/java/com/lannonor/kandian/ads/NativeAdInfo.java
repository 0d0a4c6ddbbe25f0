/*
 * Holds one native feed ad together with the feed item it sits in and the container it is drawn
 * into. The ad can be a gdt express view, a toutiao express ad, a toutiao feed ad or an ApiAdInfo.
 * viewShow reads these fields and picks a branch by adPlatform. It either renders an express view
 * into adViewGroup or binds the ad's text, images or video into child views already inside
 * adViewGroup. Clicks and close requests go back to the owner through OnAdShowListener, with the
 * articleInfo passed to viewShow.
 */
package com.lannonor.kandian.ads;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.lannonor.kandian.R;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.ActivityUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.NetworkUtil;
import com.lannonor.kandian.view.AdViewGroup;

import java.util.ArrayList;
import java.util.List;

public class NativeAdInfo {
    /**
     * Feed item this ad occupies; viewShow replaces it, and every listener callback passes it
     * back.
     */
    public ArticleInfo articleInfo;
    public ApiAdInfo apiAdInfo;
    /**
     * Page name; "article_detail" switches the self-rendered layout to its compact form.
     */
    public String page;
    public TTNativeExpressAd ttNativeExpressAd;
    public NativeExpressADView nativeExpressADView;
    public TTFeedAd ttFeedAd;
    public Context mContext;
    public OnAdShowListener onAdShowListener;
    /**
     * Container the ad is drawn into; the toutiao branch expects it to already hold the
     * self-rendered layout with the ids it looks up.
     */
    public AdViewGroup adViewGroup;
    public boolean nativeInfoIsShow;
    /**
     * Selects the branch in viewShow: "gdt", "toutiao_express" or "toutiao"; any other value
     * leaves the container untouched.
     */
    public String adPlatform;
    public boolean showDislike = true;

    public NativeAdInfo(Context context) {
        mContext = context;
    }

    /**
     * Owner callbacks: onClick for an ad click, and removeItem, with the close view and the feed
     * item, when the user closes or dislikes the ad.
     */
    public interface OnAdShowListener {
        void onClick(ArticleInfo articleInfo);

        void removeItem(View v, ArticleInfo articleInfo);
    }

    public void setOnAdShowListener(OnAdShowListener onAdShowListener) {
        this.onAdShowListener = onAdShowListener;
    }

    public void setShowDislike(boolean showDislike) {
        this.showDislike = showDislike;
    }

    /**
     * Draws the ad only when mContext is an Activity that ActivityUtils does not report as
     * finished; otherwise it only logs. showTextView, when given, is an extra view that also
     * counts as an ad click in the toutiao branch.
     */
    public void viewShow(ArticleInfo articleInfo, TextView showTextView) {
        Activity activity = null;
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        }
        if (activity != null && !ActivityUtils.isFinished(activity)) {
            this.articleInfo = articleInfo;
            if (adPlatform.equals("gdt") && nativeExpressADView != null) {
                // The group is emptied first so only this express view stays in it, then render
                // draws its content.
                adViewGroup.removeAllViews();
                adViewGroup.addView(nativeExpressADView);
                nativeExpressADView.render();
            } else if (adPlatform.equals("toutiao_express") && ttNativeExpressAd != null) {
                // Toutiao express ads are added to the group only in onRenderSuccess, using the
                // view the SDK produced; a failed render leaves the group as it was.
                ttNativeExpressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        if (onAdShowListener != null)
                            onAdShowListener.onClick(articleInfo);
                    }

                    @Override
                    public void onAdShow(View view, int type) {

                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {

                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        adViewGroup.removeAllViews();
                        adViewGroup.addView(view);
                    }
                });
                ttNativeExpressAd.render();
            } else if (adPlatform.equals("toutiao")) {
                DLog.v("PreLoadNativeAd", "platfor_" + adPlatform);
                // Creative views and click views for the toutiao feed ad are handed with the
                // container to NativeAdUtils.onExposured below; the three thumbnails join only
                // when the layout has a multi-image block.
                List<View> clickViewList = new ArrayList<>();
                List<View> creativeViewList = new ArrayList<>();

                TextView tvTitle = adViewGroup.findViewById(R.id.tv_title);
                TextView tvSource = adViewGroup.findViewById(R.id.tv_source);
                ImageView ivImage = adViewGroup.findViewById(R.id.iv_image);
                View contentView = adViewGroup.findViewById(R.id.content_view);
                View llSingleImage = adViewGroup.findViewById(R.id.ll_single_image_layout);
                View llMultiImage = adViewGroup.findViewById(R.id.ll_multi_image_layout);
                ViewGroup llVideoLayout = adViewGroup.findViewById(R.id.ll_video_layout);
                ImageView ivImage1 = adViewGroup.findViewById(R.id.iv_image_1);
                ImageView ivImage2 = adViewGroup.findViewById(R.id.iv_image_2);
                ImageView ivImage3 = adViewGroup.findViewById(R.id.iv_image_3);
                ImageView ivVideoButton = adViewGroup.findViewById(R.id.tv_video_button);
                creativeViewList.add(ivImage);
                if (llMultiImage != null) {
                    creativeViewList.add(ivImage1);
                    creativeViewList.add(ivImage2);
                    creativeViewList.add(ivImage3);
                }
                creativeViewList.add(tvTitle);
                creativeViewList.add(tvSource);

                clickViewList.add(contentView);
                if (showTextView != null) {
                    clickViewList.add(showTextView);
                }
                ImageView ivAdMark = adViewGroup.findViewById(R.id.iv_ad_flag);
                ImageView ivAdMark2 = adViewGroup.findViewById(R.id.tv_ad_gdt_2);
                // Title and source both start as the SDK title; a non-empty description then
                // replaces the title, and a non-empty source replaces the source text. For
                // example, an empty description with source "S" shows the SDK title above "S".
                if (ttFeedAd != null) {
                    tvTitle.setText(ttFeedAd.getTitle());
                    tvSource.setText(ttFeedAd.getTitle());
                    ivAdMark.setImageResource(R.drawable.ad_mark_toutiao);
                    if (ivAdMark2 != null)
                        ivAdMark2.setImageResource(R.drawable.ad_mark_toutiao);
                    if (!TextUtils.isEmpty(ttFeedAd.getDescription())) {
                        tvTitle.setText(ttFeedAd.getDescription());
                    }
                    if (!TextUtils.isEmpty(ttFeedAd.getSource())) {
                        tvSource.setText(ttFeedAd.getSource());
                    }
                    // Three thumbnails are used only with at least three images, a non-empty
                    // second image url and a multi-image block in the layout; with two images, or
                    // without that block, the single-image path runs.
                    if (ttFeedAd.getImageList().size() >= 3 && !TextUtils.isEmpty(ttFeedAd.getImageList().get(1).getImageUrl()) && llMultiImage != null) {//三张图
                        llSingleImage.setVisibility(View.GONE);
                        llMultiImage.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(ttFeedAd.getImageList().get(0).getImageUrl()).into(ivImage1);
                        Glide.with(mContext).load(ttFeedAd.getImageList().get(1).getImageUrl()).into(ivImage2);
                        Glide.with(mContext).load(ttFeedAd.getImageList().get(2).getImageUrl()).into(ivImage3);
                    } else {//大图
                        // Video plays inline only for video-mode ads on Wi-Fi, and only if the
                        // layout has a video container; otherwise the first image is shown as a
                        // big picture.
                        if (ttFeedAd.getImageMode() == TTAdConstant.IMAGE_MODE_VIDEO && NetworkUtil.isWifi(mContext)) {
                            DLog.v("PreLoadNativeAd", "TTAdConstant.IMAGE_MODE_VIDEO");
                            if (ivVideoButton != null)
                                ivVideoButton.setVisibility(View.GONE);
                            if (llVideoLayout != null) {
                                llVideoLayout.setVisibility(View.VISIBLE);
                                llSingleImage.setVisibility(View.VISIBLE);
                                if (llMultiImage != null) {
                                    llMultiImage.setVisibility(View.GONE);
                                }
                                ivImage.setVisibility(View.GONE);
                                View videoLayout = ttFeedAd.getAdView();
                                if (videoLayout != null) {
                                    //如果直接addView，因为View还未被Destory，可能会addView大量报错，所以需要先移除
                                    if (llVideoLayout.getChildCount() > 0 && llVideoLayout.getChildAt(0) == videoLayout) {
                                        return;
                                    }
                                    if (llVideoLayout.getChildCount() > 0) {
                                        llVideoLayout.removeAllViews();
                                    }
                                    llVideoLayout.addView(videoLayout);
                                }
                            }
                        } else {
                            DLog.v("PreLoadNativeAd", "NOT TTAdConstant.IMAGE_MODE_VIDEO");
                            llSingleImage.setVisibility(View.VISIBLE);
                            if (ivVideoButton != null)
                                ivVideoButton.setVisibility(View.GONE);
                            if (llVideoLayout != null) {
                                llVideoLayout.setVisibility(View.GONE);
                            }
                            if (ivImage != null)
                                ivImage.setVisibility(View.VISIBLE);
                            if (llMultiImage != null) {
                                llMultiImage.setVisibility(View.GONE);
                            }
                            if (ivImage != null)
                                Glide.with(mContext).load(ttFeedAd.getImageList().get(0).getImageUrl()).into(ivImage);
                        }
                    }
                    // Registration runs after the views are filled, and only for the toutiao feed
                    // ad.
                    NativeAdUtils.onExposured(ttFeedAd, adViewGroup, clickViewList, creativeViewList);
                }
                // ApiAdInfo ads bind their own text and single image and report clicks to the
                // owner directly; appName is the source line unless content is non-empty, which
                // replaces it.
                if (apiAdInfo != null) {
                    tvTitle.setText(apiAdInfo.title);
                    tvSource.setText(apiAdInfo.appName);
                    if (!TextUtils.isEmpty(apiAdInfo.content)) {
                        tvSource.setText(apiAdInfo.content);
                    }
                    ivAdMark.setImageResource(R.drawable.ad_mark);
                    if (llMultiImage != null) {
                        llMultiImage.setVisibility(View.GONE);
                    }
                    Glide.with(mContext).load(apiAdInfo.image).into(ivImage);
                    contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onAdShowListener != null)
                                onAdShowListener.onClick(articleInfo);
                        }
                    });
                    if (showTextView != null) {
                        showTextView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (onAdShowListener != null)
                                    onAdShowListener.onClick(articleInfo);
                            }
                        });
                    }

                }
                // On the article detail page, the ll_ad_v block is hidden and the title is kept to
                // one line.
                if (page.equals("article_detail")) {
                    adViewGroup.findViewById(R.id.ll_ad_v).setVisibility(View.GONE);
                    tvTitle.setLines(1);
                }
                ImageView closeImage = adViewGroup.findViewById(R.id.iv_close);
                if (closeImage != null) {
                    closeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For a toutiao feed ad, the SDK dislike dialog opens, and the item is
                            // removed only after the user picks a reason; cancelling keeps it. The
                            // Activity cast holds because viewShow runs only with an Activity
                            // context. Other ads are removed at once.
                            if (ttFeedAd != null) {
                                TTAdDislike ttAdDislike = ttFeedAd.getDislikeDialog((Activity) mContext);
                                if (ttAdDislike != null) {
                                    //设置dislike弹窗交互
                                    ttAdDislike.setDislikeInteractionCallback(new TTAdDislike.DislikeInteractionCallback() {
                                        @Override
                                        public void onSelected(int position, String value) {
                                            if (onAdShowListener != null) {
                                                onAdShowListener.removeItem(closeImage, articleInfo);
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                    ttAdDislike.showDislikeDialog();
                                }
                            } else {
                                if (onAdShowListener != null) {
                                    onAdShowListener.removeItem(closeImage, articleInfo);
                                }
                            }
                        }
                    });
                }
            }

        } else {
            DLog.v("PreLoadNativeAd", "activity null");
        }

    }
}
