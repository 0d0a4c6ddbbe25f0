/*
 * Creates the download table when download.db is first made at version 1; each row pairs an id,
 * kept in the userId column, with an integer progress value.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * download.db: download progress per id (DownloadDBUtils).
 */
public class DBDownloadOpenHelper extends SQLiteOpenHelper {

    public DBDownloadOpenHelper(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists download (userId TEXT,progress INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
