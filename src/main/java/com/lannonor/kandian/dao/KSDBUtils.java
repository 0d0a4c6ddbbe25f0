/*
 * Stores the user's saved articles, liked comments and per-article reward counts in a local SQLite
 * database, one table each. Every public method opens its own handle through getSQLiteDatabase,
 * runs its queries and closes the cursor and handle in a finally block, so no connection is shared
 * between calls. The methods are static synchronized, so they lock on the class and run one at a
 * time within the process. That keeps each select-then-insert pair from interleaving with another
 * call. SQL errors are printed and swallowed, so callers get an empty list, false or 0 instead of
 * an exception.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KSDBUtils {

    /**
     * With external storage mounted, the file ks.db is opened or created under Constants.DB_PATH,
     * making the directory first if it is absent. Otherwise KSDBOpenHelper supplies the database.
     * Each call returns a new handle that the caller must close.
     */
    public static SQLiteDatabase getSQLiteDatabase(Context mContext) {
        SQLiteDatabase db = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (!new File(Constants.DB_PATH).exists()) {
                new File(Constants.DB_PATH).mkdirs();
            }
            db = SQLiteDatabase.openOrCreateDatabase(Constants.DB_PATH + "ks.db", null);

            // The schema is tracked with the SQLite user version: a fresh file reports a version
            // other than 3, so the three tables are created and the version is set to 3. Later
            // opens skip the block, and "if not exists" makes a rerun harmless.
            if (db.getVersion() != 3) {
                // None of these tables declares a unique key, so the add and save methods below
                // check for an existing row before inserting to keep one row per key.
                db.execSQL("create table if not exists collect (_id TEXT)");
                db.execSQL("create table if not exists liked (news_id TEXT,comment_id TEXT)");
                db.execSQL("create table if not exists article_reward (news_id TEXT,count INTEGER)");
                db.setVersion(3);
            }
        } else {
            db = new KSDBOpenHelper(mContext).getWritableDatabase();
        }

        return db;
    }


    /**-----------------------------------收藏处理方法------------------------------------*/
    /**
     * 添加收藏
     * @param mContext 上下文
     * @param news_id 新闻ID
     */
    public static synchronized void addCollect(Context mContext,String news_id){
        DLog.d("KSDBUtils","addCollect: news_id=" + news_id);
        SQLiteDatabase db =null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            // The existence check and the insert use the same handle inside one synchronized call,
            // so two adds of the same id cannot both see zero rows.
            cursor = db.rawQuery("select * from collect where _id = ?",new String[]{news_id});
            if (cursor == null || cursor.getCount() == 0) {
                db.execSQL("insert into collect (_id) values(?)",new Object[]{news_id});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * 判断是否收藏
     * @param mContext 上下文
     * @param news_id 新闻ID
     * @return 是否收藏
     */
    public static synchronized boolean isCollect(Context mContext,String news_id){
        DLog.d("KSDBUtils","addCollect: news_id=" + news_id);
        SQLiteDatabase db =null;
        Cursor cursor = null;
        boolean isCollect = false;
        try {
            db = getSQLiteDatabase(mContext);
            cursor = db.rawQuery("select * from collect where _id = ?",new String[]{news_id});
            // This is true when at least one row matches. It stays false when no row matches or
            // when the query throws SQLException.
            isCollect = cursor != null && cursor.getCount() > 0;
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
        return isCollect;
    }


    /**
     * 移除收藏
     * @param mContext 上下文
     * @param news_id 新闻ID
     */
    public static synchronized void removeCollect(Context mContext, String news_id) {
        DLog.d("KSDBUtils","removeCollect: news_id=" + news_id);
        SQLiteDatabase db =null;
        try {
            db = getSQLiteDatabase(mContext);
            // Every row with this id is deleted; an id that was never saved leaves the table
            // unchanged.
            db.execSQL("delete from collect where _id=?", new Object[] { news_id });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * 获取收藏列表
     * @param mContext 上下文
     * @return 收藏列表
     */
    public static synchronized List<String> getCollectList(Context mContext){
        DLog.d("KSDBUtils","getCollectList");
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            // No ORDER BY is given, so the ids come back in whatever order SQLite returns them.
            // The list is empty when nothing is saved or the query fails.
            cursor = db.rawQuery("select _id from collect", null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    list.add(cursor.getString(0));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
        return list;
    }

    /**-----------------------------------点赞处理方法------------------------------------*/
    /**
     * 添加点赞
     * @param mContext 上下文
     * @param news_id 新闻ID
     * @param comment_id 评论ID
     */
    public static synchronized void addLiked(Context mContext,String news_id,String comment_id){
        DLog.d("KSDBUtils","addLiked: news_id=" + news_id + "_comment_id=" + comment_id);
        SQLiteDatabase db =null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            // Duplicates are judged by comment_id alone. If a comment id was already liked under
            // one news id, liking it under another inserts nothing.
            cursor = db.rawQuery("select * from liked where comment_id = ?",new String[]{comment_id});

            if (cursor == null || cursor.getCount() == 0) {
                db.execSQL("insert into liked (news_id,comment_id) values(?,?)",new Object[]{news_id,comment_id});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * 移除点赞
     * @param mContext 上下文
     * @param comment_id 评论ID
     */
    public static synchronized void removeLiked(Context mContext, String comment_id) {
        DLog.d("KSDBUtils","removeLiked: comment_id=" + comment_id);
        SQLiteDatabase db =null;
        try {
            db = getSQLiteDatabase(mContext);
            // Matching is by comment_id only, so the like is removed whatever news id it was
            // stored with.
            db.execSQL("delete from liked where comment_id=?", new Object[] { comment_id });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * 获取某篇文章下已点赞的评论ID列表
     * @param mContext 上下文
     * @param news_id 新闻ID
     * @return 点赞的评论列表
     */
    public static synchronized List<String> getLikedList(Context mContext, String news_id){
        DLog.d("KSDBUtils","getLikedList: news_id=" + news_id);
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            // Only comment ids stored with this news id are returned; an empty list means none
            // were liked or the query failed.
            cursor = db.rawQuery("select comment_id from liked where news_id=?", new String[]{news_id});
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    list.add(cursor.getString(0));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
        return list;
    }

    /**-----------------------------------打赏处理方法------------------------------------*/
    /**
     * 保存用户打赏次数
     * @param mContext 上下文
     * @param news_id 新闻ID
     * @param count 打赏次数
     */
    public static synchronized void saveArticleRewardCount(Context mContext,String news_id,int count){
        DLog.d("KSDBUtils","saveArticleRewardCount: news_id=" + news_id + "|" + count);
        SQLiteDatabase db =null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            cursor = db.rawQuery("select * from article_reward where news_id = ?",new String[]{news_id});

            // This is an upsert that overwrites rather than adds. For example, saving count 2 and
            // then count 5 for the same news id leaves one row with count 5.
            if (cursor == null || cursor.getCount() == 0) {
                db.execSQL("insert into article_reward (news_id,count) values(?,?)",new Object[]{news_id,count});
            } else {
                db.execSQL("update article_reward set count=? where news_id=?", new Object[] { count,news_id });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
    }

    /**
     * 获取用户打赏次数
     * @param mContext 上下文
     * @param news_id 新闻ID
     * @return 打赏次数
     */
    public static synchronized int getArticleRewardCount(Context mContext,String news_id){
        DLog.d("KSDBUtils","getArticleRewardCount: news_id=" + news_id);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            cursor = db.rawQuery("select * from article_reward where news_id = ?",new String[]{news_id});
            // Only the first matching row is read. The finally block still closes the cursor and
            // database before the value reaches the caller.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                return count;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(cursor != null){
                cursor.close();
            }
            if(db != null){
                db.close();
            }
        }
        // This is reached when no row exists or SQLException was caught, so 0 covers both "never
        // rewarded" and a failed read.
        return 0;
    }
}
