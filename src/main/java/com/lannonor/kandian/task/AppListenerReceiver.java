/*
 * Handles package install and removal broadcasts on Android versions below 8.0. It does the same
 * work as the dynamic receiver in CoreService. On removal it records the package name. On install
 * it clears the download notification and file, tells in-app listeners, and may re-queue a recent
 * task. It then sends the install and activation tracking URLs on a new thread and opens any
 * stored deep link.
 */
package com.lannonor.kandian.task;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.notify.NotificationUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.PackageUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * 监听软件安装卸载的广播（8.0 以下）
 * <p>
 * intall_track : 安装成功上报
 * active_track : 激活成功上报
 */

public class AppListenerReceiver extends BroadcastReceiver {
    /**
     * Refreshed from the broadcast context at the start of each onReceive before use.
     */
    private NotificationManager nm;

    @Override
    public void onReceive(Context context, Intent intent) {
        // On API 26 and above CoreService's dynamically registered receiver handles these events.
        // Returning here avoids handling the same install twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return;
        }
        nm = NotificationUtils.getInstance(context).getNotificationManager();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                DLog.i("AppListenerReceiver", "action: " + action);
            }

            if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                container:
                {
                    // Takes the package name from a data string like "package:com.example.app". An
                    // empty name leaves the labelled block without touching TaskDBUtils.
                    URI packageUri = URI.create(intent.getDataString());
                    String pkg = packageUri.getSchemeSpecificPart();
                    if (TextUtils.isEmpty(pkg)) {
                        break container;
                    }
                    TaskDBUtils.addUninstallPackage(context, pkg);
                }
            }

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                URI packageUri = URI.create(intent.getDataString());

                final String packageName = packageUri.getSchemeSpecificPart();

                // Reads the notification id and download path stored for this package. A zero id
                // means there is no notification to cancel.
                int nid = ConfigUtils.getInt(context, packageName + "_notice_id");
                final String filePath = ConfigUtils.getString(context, packageName + "_filePath");

                TaskDBUtils.updateTaskName(context, packageName, PackageUtils.getAppName(context, packageName));

                if (nid != 0) {
                    nm.cancel(nid);
                }
                // Removes the install file if one was recorded, then clears both keys. A repeat
                // install event finds nothing left to clean up.
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                ConfigUtils.setString(context, packageName + "_filePath", null);
                ConfigUtils.setInt(context, packageName + "_notice_id", 0);

                // The broadcast is limited to receivers holding Constants.BROADCAST_PERMISSION.
                context.sendBroadcast(new Intent("APP_INSTALL_SUCCEED").putExtra("packageName", packageName),
                        Constants.BROADCAST_PERMISSION);
                if (!TextUtils.isEmpty(packageName)) {
                    TaskDBUtils.deleteUninstallPackage(context, packageName);
                    AdTaskItem task = TaskDBUtils.getTask(context, packageName);
                    // Re-queues a task only if its state is not 6 and it was installed within the
                    // last 1,800,000 ms (30 minutes).
                    if (task != null && task.state != 6 && (System.currentTimeMillis() - task.installTime) < 30 * 60 * 1000) {

                        MyApplication.getInstance().getTaskManager().addTask(context, task);
                    }

                    // Runs the tracking requests off the main thread. OkHttpUtils.report waits for
                    // a result code for each URL.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> trackingUrls = ConfigUtils.getStringList(context, "intall_track_" + packageName);
                            List<String> activeTrackingUrls = ConfigUtils.getStringList(context, "active_track_" + packageName);

                            long installEndTime = System.currentTimeMillis();
                            String installStartTime = ConfigUtils.getString(context, "install_start_time" + packageName);
                            DLog.d("AppListenerReceiver", "install_start_time=" + installStartTime);
                            if (trackingUrls != null && trackingUrls.size() > 0) {

                                DLog.i("AppListenerReceiver", "广告安装成功trackingUrls size: " + trackingUrls.size());
                                for (int i = 0; i < trackingUrls.size(); i++) {
                                    String tracking = trackingUrls.get(i);
                                    // "_start_" becomes the stored install start time and "_end_"
                                    // becomes the time this thread began. For start "1000" and end
                                    // 4000, "a=_start_&b=_end_" becomes "a=1000&b=4000".
                                    String urlStart = tracking.replace("_start_", "" + installStartTime);
                                    String urlEnd = urlStart.replace("_end_", "" + installEndTime);


                                    int result = OkHttpUtils.report(urlEnd, packageName);
                                    DLog.i("AppListenerReceiver", "广告安装成功上报code: " + result + "_url=" + urlEnd);
                                    DLog.appendWrite("/sdcard/report_log.txt", PackageUtils.getAppName(context, packageName) +
                                            "_安装成功上报地址=" + urlEnd +
                                            "_上报结果=" + result);
                                }
                                // Clearing the list keeps a later install broadcast from resending
                                // these URLs.
                                ConfigUtils.setStringList(context, "intall_track_" + packageName, new ArrayList<String>());
                            }

                            if (activeTrackingUrls != null && activeTrackingUrls.size() > 0) {

                                DLog.i("AppListenerReceiver", "广告激活上报trackingUrls size: " + activeTrackingUrls.size());

                                // Activation timestamps run from installEndTime to a time taken
                                // just before the first activation request.
                                long activeEndTime = System.currentTimeMillis();
                                for (int i = 0; i < activeTrackingUrls.size(); i++) {
                                    String tracking = activeTrackingUrls.get(i);
                                    String urlStart = tracking.replace("_start_", "" + installEndTime);
                                    String urlEnd = urlStart.replace("_end_", "" + activeEndTime);

                                    int result = OkHttpUtils.report(urlEnd, "");
                                    DLog.i("AppListenerReceiver", "广告激活上报code: " + result + "_url=" + urlEnd);
                                    DLog.appendWrite("/sdcard/report_log.txt", PackageUtils.getAppName(context, packageName) +
                                            "_启动激活上报地址=" + urlEnd +
                                            "_上报结果=" + result);
                                }
                                ConfigUtils.setStringList(context, "active_track_" + packageName, new ArrayList<String>());
                            }
                        }
                    }).start();

                    // Here the deep link is tried only for a non-empty package name. The key is
                    // cleared after one attempt, whether the link opened or the app was launched
                    // instead.
                    String deepLink = ConfigUtils.getString(context, "live_pac:" + packageName);
                    if (!TextUtils.isEmpty(deepLink)) {
                        Intent deeplIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                        deeplIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (PackageUtils.deviceCanHandleIntent(context, deeplIntent)) {
                            context.startActivity(deeplIntent);
                        } else {
                            PackageUtils.openApp(context, packageName);
                        }
                        ConfigUtils.setString(context, "live_pac:" + packageName, null);
                    }
                }
            }
        }
    }
}
