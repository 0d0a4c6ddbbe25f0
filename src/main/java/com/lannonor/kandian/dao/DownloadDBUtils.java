/*
 * Keeps one integer download progress per userId in the download table. updateProgress checks for
 * an existing row and then either updates it or inserts a new one. getProgress reads the value
 * back and returns 0 when none exists. Both methods open a fresh database, close it in finally,
 * and are static synchronized, so within one process the check and the write of updateProgress
 * cannot interleave with another call.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DownloadDBUtils {

    public synchronized static SQLiteDatabase getSQLiteDatabase(Context context) {
        return new DBDownloadOpenHelper(context).getWritableDatabase();
    }

    public synchronized static void updateProgress(Context context, String userId, int progress) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getSQLiteDatabase(context);
            // The row count decides between update and insert, which keeps a single row per userId
            // when all writes go through this method.
            cursor = database.rawQuery("select * from download where userId = ?", new String[]{userId});
            if (cursor != null && cursor.getCount() > 0) {
                database.execSQL("update download set progress=? where userId = ?", new Object[]{progress, userId});
            } else {
                database.execSQL("insert into download (userId,progress) values(?,?)", new Object[]{userId, progress});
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
    }

    public synchronized static int getProgress(Context context, String userId) {
        // Stays 0 when the user has no row or when an SQLException is caught.
        int progress = 0;
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = getSQLiteDatabase(context);
            cursor = database.rawQuery("select progress from download where userId = ?", new String[]{userId});
            if (cursor != null && cursor.getCount() > 0) {
                // Only the first matching row is read if several exist.
                cursor.moveToFirst();
                progress = cursor.getInt(0);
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
        return progress;
    }
}
