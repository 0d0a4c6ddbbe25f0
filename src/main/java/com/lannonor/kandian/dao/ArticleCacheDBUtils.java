/*
 * Caches article and video lists as raw JSON rows in the article_cache table, keyed by type and
 * channel. addCacheList replaces every row for one type and channel. getCacheList parses those
 * rows into ArticleInfo objects, drops disliked articles, marks read ones and formats their
 * publish time. cleanAll empties the whole table. Each method opens its own writable database and
 * closes it in finally, and all are static synchronized, so calls within the process run one at a
 * time.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章列表缓存
 *
 */
public class ArticleCacheDBUtils {

    /**
     * Stored in the type column and matched in queries as a string, e.g. type_video is bound as
     * "2".
     */
    public static final int type_article = 1;
    public static final int type_video = 2;

    /**
     * A new helper and connection is made on each call, and the caller must close it.
     */
    public synchronized static SQLiteDatabase getSQLiteDatabase(Context context) {
        return new DBCacheOpenHelper(context).getWritableDatabase();
    }

    public synchronized static void addCacheList(Context context, int type, String channel, List<String> jsonDataList) {
        DLog.d("ArticleCacheDBUtils","addCacheList type: " + type + "|channel: " + channel + "|jsonDataList: " + jsonDataList.size());
        SQLiteDatabase database = null;
        try {
            database = getSQLiteDatabase(context);
            // Old rows are deleted first so the new list replaces the cache rather than appending
            // to it. The inserts are not in a transaction, so an SQLException partway through
            // leaves only the rows written before it.
            database.execSQL("delete from article_cache where type=? and channel=?", new String[]{type + "", channel});
            for (int i = 0; i < jsonDataList.size(); i++) {
                database.execSQL("insert into article_cache (type,channel,_data) values(?,?,?)", new Object[]{type, channel, jsonDataList.get(i)});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }

    public synchronized static List<ArticleInfo> getCacheList(Context context, int type, String channel) {
        DLog.d("ArticleCacheDBUtils","getCacheList type: " + type + "channel: " + channel);
        List<ArticleInfo> articleInfoList = new ArrayList<>();
        // Both id lists hold strings, so article ids are converted with + "" before contains is
        // checked.
        List<String> unLikeIdList = ConfigUtils.getStringList(context, "unlike_article_ids");
        List<String> ids = ReadDBUtils.getIds(context);
        KSDBUtils.getCollectList(context);
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getSQLiteDatabase(context);
            cursor = database.rawQuery("select * from article_cache where type=? and channel=?", new String[]{type + "", channel});
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String jsonStr = cursor.getString(cursor.getColumnIndex("_data"));
                    ArticleInfo articleInfo = JSON.parseObject(jsonStr, ArticleInfo.class);
                    //去除不喜欢的
                    if (unLikeIdList.contains(articleInfo.id + "")) {
                        continue;
                    }
                    //添加本地
                    if (ids.contains(articleInfo.id + "")) {
                        articleInfo.read = true;
                    }
                    // publish_time is parsed to a long first, then turned into the display string
                    // shown in the list.
                    articleInfo.timeStr = DateUtils.parseArticleTime(DateUtils.parseDateToLong(articleInfo.publish_time));
                    articleInfoList.add(articleInfo);
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (database != null) {
                database.close();
            }
        }
        // The list is empty when no rows match or when an SQLException is caught.
        return articleInfoList;
    }

    public synchronized static void cleanAll(Context context) {
        SQLiteDatabase database = null;
        try {
            database = getSQLiteDatabase(context);
            // Takes no filter, so rows of every type and channel are removed.
            database.execSQL("delete from article_cache", new String[]{});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
}
