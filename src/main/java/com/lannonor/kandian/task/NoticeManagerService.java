/*
 * Acts on a notification tap and then stops itself. It cancels the notification, then opens the
 * app if it is installed. Otherwise it starts CoreService and installs the downloaded file.
 */
package com.lannonor.kandian.task;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lannonor.kandian.notify.NotificationUtils;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.PackageUtils;

import java.io.File;

public class NoticeManagerService extends Service {
    private NotificationManager nm;

    @Override
    public void onCreate() {
        super.onCreate();
        nm = NotificationUtils.getInstance(this).getNotificationManager();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DLog.v("manage", "notice_start");
        if (intent != null) {
            noticeManager(intent);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void noticeManager(Intent intent) {
        String path = intent.getStringExtra("path");
        String packageName = intent.getStringExtra("packageName");
        // Falls back to id 2005 when the intent carries no "nf_id".
        int noticeId = intent.getIntExtra("nf_id", 2005);
        nm.cancel(noticeId);
        if (PackageUtils.isInstall(this, packageName)) {
            PackageUtils.openApp(this, packageName);
        } else if (!TextUtils.isEmpty(path) && new File(path).exists()) {

            // CoreService is started before the install because on API 26 and above its receiver
            // is what sees the resulting package-added broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, CoreService.class));
            } else {
                startService(new Intent(this, CoreService.class));
            }
            PackageUtils.installApp(this, path);
        }

        // The service stops after handling a single intent.
        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
