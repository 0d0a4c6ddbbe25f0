/*
 * Runs in the background to handle app installs and removals, and keeps the process at higher
 * priority through a foreground notification with id 1. On API 26 and above, onCreate registers
 * appListenerReceiver for package added and removed broadcasts, and onDestroy unregisters it. On
 * an install, the receiver clears the stored download notification and file and re-queues a recent
 * task. It then sends the stored install and activation tracking URLs on a worker thread and opens
 * any stored deep link. On removal, it records the package name through TaskDBUtils.
 */
package com.lannonor.kandian.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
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

public class CoreService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 23 and below, START_STICKY asks the system to recreate the service after killing
        // it. Newer versions return whatever the base Service class returns.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return START_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and above the service goes foreground with the notification from
        // NotificationUtils. On API 23 and below, improvePriority does this with a bare
        // notification. API 24 and 25 fall through both branches and stay in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, 
                    NotificationUtils.getInstance(this).getNotificationBuilder().build());
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            improvePriority();
        }

        // 8.0 及以上改为动态注册安装/卸载广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            // Package broadcasts carry a data URI like "package:com.example.app". Without the
            // "package" scheme the filter would match none of them.
            filter.addDataScheme("package");
            // The receiver's lifetime is tied to this service, so package events are handled only
            // while CoreService is alive on these versions.
            registerReceiver(appListenerReceiver, filter);
        }
        
        DLog.v("startservice_", "CoreService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Below API 26 the receiver was never registered, so unregisterReceiver throws
            // IllegalArgumentException there. The catch lets onDestroy continue to the priority
            // cleanup.
            unregisterReceiver(appListenerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These two branches mirror onCreate. Each version undoes only the foreground state it set
        // up.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            worsenPriority();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            NotificationManager nm = NotificationUtils.getInstance(this).getNotificationManager();
            // Id 1 matches the id passed to startForeground, so the same notification is removed.
            nm.cancel(1);
        }
    }

    /**
     * Puts the service in the foreground with an empty Notification. On API 16 and above it gets
     * PRIORITY_MIN so it ranks lowest in the shade.
     */
    private void improvePriority() {
        Notification notification = new Notification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_MIN;
        }
        startForeground(1, notification);
    }

    /**
     * Reverses improvePriority by leaving the foreground state and cancelling notification id 1.
     */
    private void worsenPriority() {
        stopForeground(true);
        NotificationManager nm = NotificationUtils.getInstance(this).getNotificationManager();
        nm.cancel(1);
    }
    
    /**
     * 动态注册的安装/卸载监听，只在 8.0 及以上注册
     */
    BroadcastReceiver appListenerReceiver = new BroadcastReceiver() {
        // Looked up again on every onReceive, so it always belongs to the context of the latest
        // broadcast.
        private NotificationManager nm;
        @Override
        public void onReceive(Context context, Intent intent) {
            nm = NotificationUtils.getInstance(context).getNotificationManager();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    DLog.i("CoreServiceAppListenerReceiver", "action: " + action);
                }

                // For the data string "package:com.example.app", the scheme-specific part is
                // "com.example.app". An empty name jumps out of the labelled block, so nothing is
                // recorded.
                if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    container:
                    {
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

                    // Both values are keyed by package name. A notice id of 0 means no download
                    // notification is stored.
                    int nid = ConfigUtils.getInt(context, packageName + "_notice_id");
                    final String filePath = ConfigUtils.getString(context, packageName + "_filePath");

                    // Replaces the stored task name with the label the installed app reports.
                    TaskDBUtils.updateTaskName(context, packageName, PackageUtils.getAppName(context, packageName));

                    if (nid != 0) {
                        nm.cancel(nid);
                    }
                    // Deletes the downloaded install file, then resets both keys. A later install
                    // of the same package then finds nothing to cancel or delete.
                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    ConfigUtils.setString(context, packageName + "_filePath", null);
                    ConfigUtils.setInt(context, packageName + "_notice_id", 0);

                    // Only receivers holding Constants.BROADCAST_PERMISSION get this broadcast.
                    context.sendBroadcast(new Intent("APP_INSTALL_SUCCEED").putExtra("packageName", packageName),
                            Constants.BROADCAST_PERMISSION);
                    if (!TextUtils.isEmpty(packageName)) {
                        // A fresh install removes the package from the uninstall records that the
                        // removed branch adds to.
                        TaskDBUtils.deleteUninstallPackage(context, packageName);
                        AdTaskItem task = TaskDBUtils.getTask(context, packageName);
                        // A task is re-queued only if its state is not 6 and it was installed less
                        // than 30 × 60 × 1000 = 1,800,000 ms ago. For example, an installTime
                        // 600,000 ms old passes, and one 2,000,000 ms old does not.
                        if (task != null && task.state != 6 && (System.currentTimeMillis() - task.installTime) < 30 * 60 * 1000) {

                            MyApplication.getInstance().getTaskManager().addTask(context, task);
                        }

                        // OkHttpUtils.report returns a result code for each URL, so the requests
                        // run here rather than on the main thread that onReceive uses.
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
                                        // Fills the URL placeholders in order. With a template
                                        // "s=_start_&e=_end_", a stored start of "1000" and an end
                                        // of 5000, the result is "s=1000&e=5000". A missing start
                                        // value is concatenated as the text "null".
                                        String urlStart = tracking.replace("_start_", "" + installStartTime);
                                        String urlEnd = urlStart.replace("_end_", "" + installEndTime);


                                        int result = OkHttpUtils.report(urlEnd, packageName);
                                        DLog.i("AppListenerReceiver", "广告安装成功上报code: " + result + "_url=" + urlEnd);
                                        DLog.appendWrite("/sdcard/report_log.txt", PackageUtils.getAppName(context, packageName) +
                                                "_安装成功上报地址=" + urlEnd +
                                                "_上报结果=" + result);
                                    }
                                    // Storing an empty list means these install reports go out
                                    // once per install.
                                    ConfigUtils.setStringList(context, "intall_track_" + packageName, new ArrayList<String>());
                                }

                                if (activeTrackingUrls != null && activeTrackingUrls.size() > 0) {

                                    DLog.i("AppListenerReceiver", "广告激活上报trackingUrls size: " + activeTrackingUrls.size());

                                    // The activation window starts where the install window ended
                                    // and closes just before the first activation request.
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
                    }

                    // Opens a stored deep link once, then removes the key. If no activity can
                    // handle the link, the installed app is launched instead.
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
    };
}
