package com.lannonor.kandian.notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lannonor.kandian.R;

/**
 * The app's notification channel and manager.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "kandian";
    private static NotificationUtils instance;

    private final Context mContext;
    private final NotificationManager notificationManager;

    private NotificationUtils(Context context) {
        // The application context, because the singleton outlives any activity passed in.
        mContext = context.getApplicationContext();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0 (API 26); on earlier versions the builder's channel
        // id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance: download progress and task tips update often and should not sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            // Creating a channel that already exists keeps its old importance; a different
            // importance needs a new CHANNEL_ID.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static synchronized NotificationUtils getInstance(Context context) {
        // The first caller's context is used; contexts passed later are ignored.
        if (instance == null) {
            instance = new NotificationUtils(context);
        }
        return instance;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * A new builder on the app's channel, with the app icon as its small icon.
     */
    public NotificationCompat.Builder getNotificationBuilder() {
        return new NotificationCompat.Builder(mContext, CHANNEL_ID).setSmallIcon(R.mipmap.ic_launcher);
    }
}
