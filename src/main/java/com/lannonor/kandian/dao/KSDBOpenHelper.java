package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Internal ks.db, used by KSDBUtils when external storage is not mounted; same tables as the
 * external file.
 */
public class KSDBOpenHelper extends SQLiteOpenHelper {

    public KSDBOpenHelper(Context context) {
        // Version 3 with an empty onUpgrade: the tables are made only when the file is new and
        // must match the external ks.db.
        super(context, "ks.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists collect (_id TEXT)");
        db.execSQL("create table if not exists liked (news_id TEXT,comment_id TEXT)");
        db.execSQL("create table if not exists article_reward (news_id TEXT,count INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
