/*
 * Keeps a history of articles the user has opened in the table read, which DBReadOpenHelper
 * provides. add serializes an ArticleInfo to JSON, Base64-encodes it and stores it with its id and
 * the current time in milliseconds. getReadInfos pages those rows back newest first and decodes
 * them into ArticleInfo objects carrying the formatted read time. insertReadDB runs add on a new
 * thread, and the synchronized methods lock on the class, so history writes and reads run one at a
 * time.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class ReadDBUtils {
    /**
     * Each call builds a new helper and returns a new writable handle, which every method below
     * closes in its finally block.
     */
    public static synchronized SQLiteDatabase getSQLiteDatabase(Context mContext) {
        return new DBReadOpenHelper(mContext).getWritableDatabase();
    }


    /**-----------------------------------已读处理方法------------------------------------*/
    /**
     * 添加已读记录
     * @param mContext 上下文
     * @param articleInfo 新闻信息
     */
    public static synchronized void add(Context mContext, ArticleInfo articleInfo){
        SQLiteDatabase db =null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            // The numeric id becomes a string key, and an article already present is skipped. Its
            // stored _time therefore stays the time it was first read, and later reads do not move
            // it up the history.
            cursor = db.rawQuery("select * from read where _id = ?",new String[]{articleInfo.id + ""});

            if (cursor == null || cursor.getCount() == 0) {
                // getBytes here and new String in getReadInfos both use the platform default
                // charset, so the round trip stays consistent on one device.
                byte[] bytes = JSON.toJSONString(articleInfo).getBytes();

                db.execSQL("insert into read (_id,_data,_time) values(?,?,?)",
                        new Object[]{articleInfo.id + "",
                                Base64.encodeToString(bytes,Base64.DEFAULT),
                                System.currentTimeMillis()});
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


    public static synchronized List<ArticleInfo> getReadInfos(Context mContext, int offset, int size){
        DLog.d("getReadInfos","offset: " + offset + "_size: " + size);
        List<ArticleInfo> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            // SQLite reads "limit offset,size" as skip offset rows and then take size rows. For
            // example, offset 20 and size 10 return the 21st to 30th most recent reads.
            cursor = db.rawQuery("select * from read order by _time desc limit " + offset + "," + size, null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    // Columns are read by position: _data must be the second column of read and
                    // _time the third.
                    String jsonStr = new String(Base64.decode(cursor.getString(1),Base64.DEFAULT));
                    ArticleInfo item = JSON.parseObject(jsonStr,ArticleInfo.class);
                    // The stored read time replaces whatever timeStr came in the serialized
                    // article.
                    String readTimeStr = DateUtils.parseYearMonthDayCN2(cursor.getLong(2));
                    item.timeStr = readTimeStr;
                    list.add(item);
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


    /**
     * 获取点击历史的ID部分
     * @param mContext 上下文
     * @return ID列表
     */
    public static synchronized List<String> getIds(Context mContext){
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = getSQLiteDatabase(mContext);
            cursor = db.rawQuery("select * from read", null);
            if (cursor != null && cursor.getCount() > 0) {
                while(cursor.moveToNext()){
                    // Column 0 is taken to be _id, the string form of the article id written by
                    // add.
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

    /**
     * 清空已读记录
     */
    public static synchronized void cleanAll(Context context) {
        SQLiteDatabase db =null;
        try {
            db = getSQLiteDatabase(context);
            // Deletes every history row but keeps the table.
            db.execSQL("delete from read", new String[] { });
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if(db != null){
                db.close();
            }
        }
    }


    /**
     * 读取一条已读文章的记录，插入数据库，开启新线程操作
     */
    public static void insertReadDB(Context mContext, final ArticleInfo articleInfo){
        // Returns at once, so a history query made right after this call may not yet include the
        // article.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //将已读的记录，保存起来
                ReadDBUtils.add(mContext,articleInfo);
            }
        }).start();

    }

}
