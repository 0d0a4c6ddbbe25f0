package com.lannonor.kandian.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lannonor.kandian.dao.ArticleCacheDBUtils;
import com.lannonor.kandian.model.ArticleInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel's article list, kept between runs.
 */
public class ArticleCacheUtils {

    /** Never null. */
    public static List<ArticleInfo> getArticles(Context context, String channelName) {
        return ArticleCacheDBUtils.getCacheList(context, ArticleCacheDBUtils.type_article, channelName);
    }

    /**
     * Replaces the channel's cached list. Ads and the "read up to here" row are not kept.
     */
    public static void saveArticles(Context context, String channelName, List<ArticleInfo> articleInfos) {
        List<String> jsonList = new ArrayList<>();
        for (ArticleInfo articleInfo : articleInfos) {
            // isAd rows and type -1 rows are dropped. An empty or all-ad list still replaces the
            // cache and leaves it empty.
            if (!articleInfo.isAd && articleInfo.type != -1) {
                // Each kept article is stored as its own JSON string, in list order.
                jsonList.add(JSON.toJSONString(articleInfo));
            }
        }
        ArticleCacheDBUtils.addCacheList(context, ArticleCacheDBUtils.type_article, channelName, jsonList);
    }
}
