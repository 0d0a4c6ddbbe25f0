/*
 * Carries one feed entry, either an article or an advert, as serializable public fields. isAd
 * marks the advert case, and nativeAdInfo holds its data.
 */
package com.lannonor.kandian.model;

import com.lannonor.kandian.ads.NativeAdInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArticleInfo implements Serializable {
    public String content = "";
    public String title = "";
    public String description = "";
    public List<String> images = new ArrayList<>();
    public String publish_time = "";
    public String timeStr = "";
    public String source = "";
    public String channel_id;
    public String url = "";
    public int id;
    //1文章 2链接 3活动
    public int type = 0;
    public boolean read = false;
    public long time = 0;
    public boolean top;
    /**
     * topType takes one of these values; TopType_max equals the largest, 3, so a range check can
     * use it as the bound.
     */
    public static final int TopType_article = 1;
    public static final int TopType_ad_h5 = 2;
    public static final int TopType_ad_app = 3;
    public static final int TopType_max = 3;
    public int topType;

    public boolean isBig;//是否大图新闻
    public boolean isAd;//是否广告
    public boolean isCustomAd;//是否是自己广告

    //广告需要数据
    public NativeAdInfo nativeAdInfo;
}
