/*
 * Creates the read table when read.db is first made at version 1; columns must keep this order,
 * and LONG gives _time numeric affinity in SQLite.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * read.db: read history (ReadDBUtils reads _id, _data, _time by position).
 */
public class DBReadOpenHelper extends SQLiteOpenHelper {

    public DBReadOpenHelper(Context context) {
        super(context, "read.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists read (_id TEXT,_data TEXT,_time LONG)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
