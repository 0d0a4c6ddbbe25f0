/*
 * Keeps advertising task rows, a list of uninstalled package names and package/platform pairs in
 * one SQLite database. Each method opens the database through getSQLiteDatabase, runs one or two
 * SQL statements, then closes the cursor and database in a finally block, so no connection is held
 * between calls. Most methods are synchronized on the class; getSQLiteDatabase, getListenerTasks,
 * getNotCompleteTasks, deleteOldTask and getTasks are not. Rows in ad_task are matched by
 * packagename except in updateTaskStateById, which matches userId. A SQLException is printed and
 * swallowed, so callers get the default result (null, false or an empty collection) instead of an
 * error.
 */
package com.lannonor.kandian.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.model.TaskRecordInfo;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskDBUtils {
	
	/**
	 * 外部存储可用时使用外部存储上的数据库，否则使用内部数据库
	 */
	public static SQLiteDatabase getSQLiteDatabase(Context context) {
		SQLiteDatabase db;
		// With external storage mounted the database file lives under Constants.DB_PATH, which is
		// joined to the file name without a separator, so the constant must end with one.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The directory has to exist before openOrCreateDatabase runs, since that call creates
			// the file but not its parent folders.
			if(!new File(Constants.DB_PATH).exists()){
				new File(Constants.DB_PATH).mkdirs();
			}
			db = SQLiteDatabase.openOrCreateDatabase(Constants.DB_PATH + "cpd_task.db", null);
			// Version 6 marks a file whose schema is complete; a new file reports 0, so it takes
			// this branch once, and any other version also reruns the setup below.
			if(db.getVersion()!=6){
				db.execSQL("create table if not exists task_record (packagename TEXT,platform TEXT)");
				db.execSQL("create table if not exists ad_task (userId TEXT,name TEXT,packagename TEXT,taskTime LONG,finishTime LONG,state INTEGER,tips TEXT,installTime LONG,adType INTEGER,startTime LONG)");
				db.execSQL("create table if not exists uninstall (packagename TEXT)");
				// ADD COLUMN throws a SQLException when the column already exists, for example on
				// a file that reached an earlier version with price already added. Each ALTER has
				// its own try so the remaining columns are still added.
				try {
					db.execSQL("ALTER TABLE ad_task ADD COLUMN price TEXT");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE ad_task ADD COLUMN icon TEXT");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE ad_task ADD COLUMN url TEXT");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE ad_task ADD COLUMN ad_channel TEXT");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Stamping the version lets later opens skip all of the setup above.
				db.setVersion(6);
			}
		}else{
			// Without external storage the schema comes from DBTaskOpenHelper; the returned
			// database is closed by callers exactly like the external one.
			db = new DBTaskOpenHelper(context).getWritableDatabase();
		}
		return db;
	}
	
	

	/**
	 * 添加任务
	 * 
	 * @param adTaskItem
	 * @param context
	 */
	public static synchronized void addTask(Context context,AdTaskItem adTaskItem) {
		DLog.d("TaskDBUtils","addTask: "+adTaskItem.name);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getSQLiteDatabase(context);
			// Upsert keyed on packagename: if any row matches, every matching row is overwritten,
			// otherwise one row is inserted.
			cursor = db.rawQuery("select * from ad_task where packagename = ?", new String[] { adTaskItem.packageName });
			if (cursor != null && cursor.getCount() > 0) {
				// Values must follow the placeholder order. taskId goes into userId and
				// downloadUrl into url, and packageName comes last for the WHERE clause.
				db.execSQL("update ad_task set userId=?,name=?,taskTime=?,finishTime=?,state=?,tips=?,installTime=?,adType=?,startTime=? ,price=? ,icon=? ,url=? ,ad_channel=? where packagename=?", new Object[] { adTaskItem.taskId, adTaskItem.name, adTaskItem.taskTime,
						adTaskItem.finishTime, adTaskItem.state, adTaskItem.tips, adTaskItem.installTime,
						adTaskItem.adType, adTaskItem.startTime , adTaskItem.price,adTaskItem.icon,adTaskItem.downloadUrl,adTaskItem.ad_channel,
						adTaskItem.packageName });
			} else {
				// Fourteen columns, fourteen placeholders and fourteen values, in the same order
				// as the column list.
				db.execSQL("insert into ad_task (userId,name,packagename,taskTime,finishTime,state,tips,installTime,adType,startTime,price,icon,url,ad_channel) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[] { adTaskItem.taskId, adTaskItem.name, adTaskItem.packageName, adTaskItem.taskTime,
						adTaskItem.finishTime, adTaskItem.state, adTaskItem.tips, adTaskItem.installTime, adTaskItem.adType,
						adTaskItem.startTime ,adTaskItem.price,adTaskItem.icon,adTaskItem.downloadUrl,adTaskItem.ad_channel});
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed before the database that produced it.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 更新任务结束时间、任务状态和广告类型
	 * 
	 * @param adTaskItem
	 * @param context
	 */
	public static synchronized void updateTask(Context context,AdTaskItem adTaskItem) {
		DLog.d("TaskDBUtils","updateTask: "+adTaskItem.name);
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Only finishTime, state and adType change; all other columns keep their values. If no
			// row has this package name, nothing happens and no error is raised.
			db.execSQL("update ad_task set finishTime=?,state=?,adType=? where packagename=?", new Object[] { adTaskItem.finishTime, adTaskItem.state,adTaskItem.adType, adTaskItem.packageName });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 更新安装时间
	 * 
	 * @param packageName
	 * @param time
	 * @param context
	 */
	public static synchronized void updateInstallTime(Context context,String packageName,long time) {
		DLog.d("TaskDBUtils","updateInstallTime: "+packageName);
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Overwrites installTime, which deleteOldTask later compares against its three-day
			// cutoff.
			db.execSQL("update ad_task set installTime=? where packagename=?", new Object[] {time, packageName });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * 根据包名更新任务状态和价格
	 * @param state
	 * @param packageName
	 * @param price
	 * @param context
	 */
	public static synchronized void updateTaskState(Context context,String packageName,int state,String price) {
		DLog.d("TaskDBUtils","updateTaskState: "+packageName+"_state="+state);
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Price is overwritten together with state, so passing null clears the stored price.
			db.execSQL("update ad_task set state=? ,price=? where packagename=?", new Object[] { state,price,packageName });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 根据包名更新任务名字
	 * @param name
	 * @param packageName
	 * @param context
	 */
	public static synchronized void updateTaskName(Context context,String packageName,String name) {
		DLog.d("TaskDBUtils","updateTaskName: "+packageName+"_name="+name);
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Only the name changes; a missing package name leaves the table unchanged.
			db.execSQL("update ad_task set name=? where packagename=?", new Object[] { name, packageName });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 根据id更新任务状态
	 * @param state
	 * @param taskId
	 * @param context
	 */
	public static synchronized void updateTaskStateById(Context context,String taskId,int state) {
		DLog.d("TaskDBUtils","updateTaskStateById: "+taskId+"_state="+state);
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// The userId column holds the task id, because addTask stores adTaskItem.taskId there.
			db.execSQL("update ad_task set state=? where userId=?", new Object[] { state, taskId });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 根据包名任务信息
	 * @param packageName
	 * @param context
	 * @return
	 */
	public static synchronized AdTaskItem getTask(Context context,String packageName) {
		Cursor cursor = null;
		AdTaskItem adTaskItem = null;
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// With several matching rows only the first is read. Returns null when nothing matches
			// or the query fails.
			cursor = db.rawQuery("select * from ad_task where packagename = ?", new String[] { packageName });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				adTaskItem = new AdTaskItem();
				// Columns are read by position, which relies on select * returning the table
				// order: the ten created columns, then price (10), icon (11), url (12) and
				// ad_channel. ad_channel is looked up by name, and url is not copied back into the
				// item.
				adTaskItem.taskId = cursor.getString(0);
				adTaskItem.name = cursor.getString(1);
				adTaskItem.packageName = cursor.getString(2);
				adTaskItem.taskTime = cursor.getLong(3);
				adTaskItem.finishTime = cursor.getLong(4);
				adTaskItem.state = cursor.getInt(5);
				adTaskItem.tips = cursor.getString(6);
				adTaskItem.installTime = cursor.getLong(7);
				adTaskItem.adType = cursor.getInt(8);
				adTaskItem.startTime = cursor.getLong(9);
				adTaskItem.price=cursor.getString(10);
				adTaskItem.icon=cursor.getString(11);
				adTaskItem.ad_channel=cursor.getString(cursor.getColumnIndex("ad_channel"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return adTaskItem;
	}

	/**
	 * 判断包名是否已经存在
	 * @param packageName
	 * @param context
	 * @return
	 */
	public static synchronized boolean hasTask(Context context,String packageName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			cursor = db.rawQuery("select * from ad_task where packagename = ?", new String[] { packageName });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Returning inside try still runs the finally block, so the cursor and
					// database are closed on this path too.
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;

	}

	/**
	  * 删除任务
	  * @param packageName
	  * @param context
	  */
	public static synchronized void deleteTask(Context context,String packageName) {
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Deletes every ad_task row with this package name; rows in uninstall and task_record
			// are untouched.
			db.execSQL("delete from ad_task where packagename=?", new Object[] { packageName });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 添加卸载应用包名
	 * @param context
	 * @param packageName
	 */
	public static synchronized void addUninstallPackage(Context context,String packageName) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			cursor = db.rawQuery("select * from uninstall where packagename = ?", new String[] { packageName });
			// Inserting only when absent keeps each package name at most once in uninstall.
			if (cursor == null || cursor.getCount() == 0) {
				db.execSQL("insert into uninstall (packagename) values(?)", new Object[] { packageName });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 获取卸载应用包名记录
	 * @param context
	 * @return
	 */
	public static synchronized ArrayList<String> getUninstallPackageList(Context context) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<String> uninstallList = new ArrayList<String>();
		try {
			db = getSQLiteDatabase(context);
			cursor = db.rawQuery("select * from uninstall", null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Column 0 is packagename, the table's only column. The list is empty, never
					// null, when no rows exist or the query fails.
					uninstallList.add(cursor.getString(0));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return uninstallList;
	}

	/**
	 * 删除卸载应用包名记录
	 * @param context
	 * @param packageName
	 */
	public static synchronized void deleteUninstallPackage(Context context,String packageName) {
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Removes every row with this package name from uninstall.
			db.execSQL("delete from uninstall where packagename=?", new Object[] { packageName });
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * 获取状态为6的任务的包名
	 * @param context
	 * @return
	 */
	public static synchronized ArrayList<String> getInvisableTaskPackageName(Context context) {
		Cursor cursor = null;
		ArrayList<String> packageNameList = new ArrayList<String>();
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Only rows whose state is exactly 6 are returned, as package names in cursor order.
			cursor = db.rawQuery("select packagename from ad_task where state in(6)", null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					packageNameList.add(cursor.getString(0));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return packageNameList;
	}

	/**
	 * 获取需要监听的任务
	 * @param context
	 * @return
	 */
	public static HashMap<String, AdTaskItem> getListenerTasks(Context context,int type) {
		Cursor cursor = null;
		HashMap<String, AdTaskItem> mListenerTaskMap = new HashMap<String, AdTaskItem>();
		SQLiteDatabase db = null;
		try {
			// type 10 selects rows in state 10; any other type, such as 0, selects rows in states
			// 3 and 5.
			if (type == 10) {
				DLog.d("TaskOpenDBUtils",".......................");
				db = getSQLiteDatabase(context);
				cursor = db.rawQuery("select * from ad_task where state in(10)", null);
			} else {
				DLog.d("TaskDBUtils","...........................");
				db = getSQLiteDatabase(context);
				cursor = db.rawQuery("select * from ad_task where state in(3,5)", null);
			}
			DLog.d("task request", cursor.getCount());
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					AdTaskItem adTaskItem = new AdTaskItem();
					adTaskItem.taskId = cursor.getString(0);
					adTaskItem.name = cursor.getString(1);
					adTaskItem.packageName = cursor.getString(2);
					adTaskItem.taskTime = cursor.getLong(3);
					adTaskItem.finishTime = cursor.getLong(4);
					adTaskItem.state = cursor.getInt(5);
					adTaskItem.tips = cursor.getString(6);
					adTaskItem.installTime = cursor.getLong(7);
					adTaskItem.adType = cursor.getInt(8);
					adTaskItem.startTime = cursor.getLong(9);
					adTaskItem.price=cursor.getString(10);
					adTaskItem.icon=cursor.getString(11);
					adTaskItem.ad_channel=cursor.getString(cursor.getColumnIndex("ad_channel"));
					// The map is keyed by package name, so if two rows share a package the later
					// row replaces the earlier one.
					mListenerTaskMap.put(adTaskItem.packageName, adTaskItem);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return mListenerTaskMap;
	}

	/**
	 * 获取未完成的任务
	 * @param context
	 * @return
	 */
	public static List<TaskRecordInfo> getNotCompleteTasks(Context context){
		Cursor cursor = null;
		// Stays null when no row is in state 3 or 5 or the query fails, so callers must check for
		// null rather than for an empty list.
		List<TaskRecordInfo> taskRecordInfos = null;
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			cursor = db.rawQuery("select * from ad_task where state in(3,5)", null);
			TaskRecordInfo taskRecordInfo;
			if (cursor != null && cursor.getCount() > 0) {
				taskRecordInfos = new ArrayList<TaskRecordInfo>();
				while (cursor.moveToNext()) {
					taskRecordInfo = new TaskRecordInfo();
					taskRecordInfo.name = cursor.getString(1);
					taskRecordInfo.icon=cursor.getString(11);
					// income is filled from the price column and detail from the tips column.
					taskRecordInfo.income=cursor.getString(10);
					taskRecordInfo.detail=cursor.getString(6);
					taskRecordInfo.id=cursor.getString(0);
					taskRecordInfo.packageName=cursor.getString(2);
					// Index 12 is the url column added in getSQLiteDatabase.
					taskRecordInfo.downloadUrl=cursor.getString(12);
					taskRecordInfo.notComplete=true;
					// Rows without a download URL are dropped, so the result can be an empty but
					// non-null list when every matching row lacks one.
					if (!TextUtils.isEmpty(taskRecordInfo.downloadUrl)) {
						taskRecordInfos.add(taskRecordInfo);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return taskRecordInfos;
	}

	/**
	 * 删除安装时间早于三天前的任务
	 * @param context
	 */
	public static void deleteOldTask(Context context){
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// The cutoff is now minus 3*24*60*60*1000 = 259,200,000 ms (three days). A row with
			// installTime 0, or any value below the cutoff, is removed. A NULL installTime makes
			// the comparison NULL, so such rows stay.
			db.execSQL("delete from ad_task where installTime<?", new Object[] { System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L});
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	/**
	 * 打印所有任务
	 * @param context
	 */
	public static void getTasks(Context context){
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			cursor = db.rawQuery("select * from ad_task", null);
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Logs the name and packagename columns of every ad_task row; nothing is
					// returned.
					DLog.d("TaskDBUtils",cursor.getString(1)+"_"+cursor.getString(2));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}



	/***********************************************************************************************************
	 *   操作任务记录表
	 ***********************************************************************************************************/

	/**
	 * 判断包名是否已经存在
	 * @param packageName
	 * @param platform
	 * @param context
	 * @return
	 */
	public static synchronized boolean hasTask(Context context,String packageName,String platform) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			db = getSQLiteDatabase(context);
			// Matches only when both packagename and platform are equal, and it reads task_record,
			// not ad_task.
			cursor = db.rawQuery("select * from task_record where packagename = ? and platform = ?", new String[] { packageName,platform });
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					return true;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return false;

	}

	/**
	 * 添加任务到记录表
	 *
	 * @param context
	 * @param packageName
	 * @param platform
	 */
	public static synchronized void addTask(Context context,String packageName,String platform) {
		DLog.d("TaskDBUtils","addTask: "+packageName+"_"+platform);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = getSQLiteDatabase(context);
			cursor = db.rawQuery("select * from task_record where packagename = ? and platform = ?", new String[] { packageName,platform });
			// The pair is inserted only when it is absent, so task_record holds each
			// package/platform pair at most once.
			if (cursor == null || cursor.getCount() == 0) {
				db.execSQL("insert into task_record (packagename,platform) values(?,?)", new Object[] { packageName,platform });
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
}
