package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Internal cpd_task.db, used by TaskDBUtils when external storage is not mounted. ad_task keeps
 * the column order of the external file (TaskDBUtils reads columns 0-12 by position).
 */
public class DBTaskOpenHelper extends SQLiteOpenHelper {

    public DBTaskOpenHelper(Context context) {
        // Version 6 with an empty onUpgrade: an older file keeps its tables as they were; only a
        // new file gets this schema.
        super(context, "cpd_task.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists task_record (packagename TEXT,platform TEXT)");
        // Columns 0-12 are read by position; ad_channel, the fourteenth, comes last so it does not
        // shift them.
        db.execSQL("create table if not exists ad_task (userId TEXT,name TEXT,packagename TEXT,taskTime LONG,finishTime LONG,state INTEGER,tips TEXT,installTime LONG,adType INTEGER,startTime LONG,price TEXT,icon TEXT,url TEXT,ad_channel TEXT)");
        db.execSQL("create table if not exists uninstall (packagename TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
