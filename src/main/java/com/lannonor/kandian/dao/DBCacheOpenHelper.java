/*
 * Creates the article_cache table when article_cache.db is first made at version 1; the table has
 * no key or index, so cached rows are found by scanning on type and channel.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * article_cache.db: cached article lists per type and channel (ArticleCacheDBUtils).
 */
public class DBCacheOpenHelper extends SQLiteOpenHelper {

    public DBCacheOpenHelper(Context context) {
        super(context, "article_cache.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists article_cache (type INTEGER,channel TEXT,_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
