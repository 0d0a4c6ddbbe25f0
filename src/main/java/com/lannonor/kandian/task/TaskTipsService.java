/*
 * Shows trial progress for an app both as a floating overlay at the top of the screen and as an
 * ongoing notification, driven by the extras of each start command. TaskListenerService sends
 * state_start on each tick a task app is in front, state_pause when it leaves, and state_done on
 * completion, with the remaining time in milliseconds. onStartCommand copies the extras into
 * fields and refreshes the overlay unless the user closed it for that app name. It then either
 * updates the notification keyed by the package's hashCode or cancels it on done. Pause and done
 * overlays hide themselves after five seconds through what 0 on mHandler, and a later start clears
 * that timer.
 */
package com.lannonor.kandian.task;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.notify.NotificationUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.TextColorUtils;

import java.util.ArrayList;

public class TaskTipsService extends Service {

    /**
     * These values arrive in the "state" extra; onStartCommand defaults to state_start when it is
     * missing.
     */
    public static final int state_start = 0;
    public static final int state_pause = 1;
    public static final int state_done = 2;

    private String TAG = "TaskTipsService";

    private Context mContext;

    private String appName;
    private String packageName;
    private int state;
    private int time;
    /**
     * packageName.hashCode(), so each app gets its own notification. It keeps the previous value
     * when a command has no packageName.
     */
    private int notifyId;
    private RemoteViews remoteViews;
    private TextView tv_title;
    private TextView tv_second;
    private View mView = null;
    private Notification nf;
    private NotificationManager notificationManager;
    private ImageView iv_close;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager mWindowManager = null;

    /**
     * App names whose overlay the user closed. They are kept for the service's lifetime and
     * suppress the overlay only, not the notification.
     */
    private ArrayList<String> hiddenAppNames = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        // Started only; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Answers startForegroundService from TaskListenerService. The id 1 notification is
            // cancelled again in onDestroy.
            startForeground(1, NotificationUtils.getInstance(this).getNotificationBuilder().build());

        }else{
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                // Only up to M; on N and N_MR1 the service starts in neither way.
                improvePriority();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // A missing "show" extra defaults to false, which hides the overlay.
            boolean showView = intent.getBooleanExtra("show", false);
            appName = intent.getStringExtra("appName");
            packageName = intent.getStringExtra("packageName");
            state = intent.getIntExtra("state", state_start);
            time = intent.getIntExtra("time", 0);

            // finishTime can pass taskTime, so the remaining time can be negative; for example
            // -1000 is clamped to 0.
            if (time < 0) {
                time = 0;
            }

            if (!TextUtils.isEmpty(packageName)) {
                notifyId = packageName.hashCode();
            }

            if (showView) {
                // Matched by app name, not package, against names the user closed.
                if (!hiddenAppNames.contains(appName)) {
                    showView(appName,state,time);

                    // Done and pause tips get a five-second auto-hide. A start tip cancels any
                    // pending hide, so the ticking overlay stays up.
                    if(state == state_done || state == state_pause) {
                        mHandler.removeMessages(0);
                        mHandler.sendEmptyMessageDelayed(0, 5000);
                    }else{
                        mHandler.removeMessages(0);
                    }
                }
            }else{
                hideView();
            }

            // Done removes the notification, and other states refresh it. An empty appName skips
            // the notification.
            if (state == state_done) {
                hideNotify();
            }else{
                if (!TextUtils.isEmpty(appName)) {
                    showNotify(appName, state, time);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a fresh RemoteViews and Notification on every call, then posts it under notifyId.
     */
    private void showNotify(String name,int state,int time){

        DLog.d(TAG, "showNotify");

        remoteViews = new RemoteViews(getPackageName(),R.layout.notify_task_tips_view);

        // Tapping the notification hands packageName back to TaskListenerService, which reopens
        // that app and reloads tasks with openActivity -1.
        Intent intent = new Intent(mContext,TaskListenerService.class);
        intent.putExtra("packageName", packageName);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets
        // this intent's extras.
        PendingIntent appIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = NotificationUtils.getInstance(mContext).getNotificationBuilder();

        notificationBuilder.setContentIntent(appIntent);
        notificationBuilder.setSmallIcon(R.drawable.noti_icon);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_about_icon));
        notificationBuilder.setOngoing(true);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setContent(remoteViews);

        nf = notificationBuilder.build();

        // 通知不可被清除
        nf.flags = (Notification.FLAG_NO_CLEAR);

        remoteViews.setTextViewText(R.id.tv_title,"正在试玩应用[" + name +"]");

        if (state == state_done){
            tv_second.setText("任务已完成");
            remoteViews.setTextViewText(R.id.tv_second,"任务已完成");
            remoteViews.setTextColor(R.id.tv_second,mContext.getResources().getColor(R.color.blue));
        }else if (state == state_start){

            remoteViews.setTextColor(R.id.tv_second,mContext.getResources().getColor(R.color.secondary_textcolor));

            // Integer division truncates to whole seconds, so 18500 ms becomes 18 seconds.
            String sTime = time / 1000 + "秒";
            String str = String.format("剩余试玩时间%s",sTime);
            // Passes the blue color, the full sentence and the seconds part to
            // TextColorUtils.highlightText.
            SpannableString spannableString = TextColorUtils.highlightText(mContext.getResources().getColor(R.color.blue),
                    str,sTime);
            remoteViews.setTextViewText(R.id.tv_second,spannableString);

        }else if (state == state_pause){
            if (!TextUtils.isEmpty(name)) {
                remoteViews.setTextViewText(R.id.tv_title, "应用[" + name + "]关闭,试玩暂停");
                remoteViews.setTextColor(R.id.tv_second, mContext.getResources().getColor(R.color.secondary_textcolor));

                String sTime = time / 1000 + "秒";
                String str = String.format("剩余试玩时间%s", sTime);
                SpannableString spannableString = TextColorUtils.highlightText(mContext.getResources().getColor(R.color.blue),
                        str, sTime);
                remoteViews.setTextViewText(R.id.tv_second, spannableString);
            }
        }

        // Fetched on first use and cached for later calls and for hideNotify.
        if (notificationManager == null) {
            notificationManager = NotificationUtils.getInstance(mContext).getNotificationManager();
        }

        if (notificationManager != null && nf != null) {
            notificationManager.notify(notifyId, nf);
        }
    }

    /**
     * Cancels only after showNotify has cached the manager; the views are dropped so the next
     * showNotify rebuilds them.
     */
    private void hideNotify(){
        DLog.d(TAG, "hideNotify");
        if (notificationManager != null) {
            notificationManager.cancel(notifyId);
        }
        nf = null;
        remoteViews = null;
    }

    /**
     * Reuses one inflated view and one set of layout params. The first call inflates the view, and
     * each call either adds or updates it.
     */
    private void showView(final String name,int state,int time){
        DLog.d(TAG, "showView");

        if (mWindowManager == null) {
            mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        if (mView == null) {
            mView = LayoutInflater.from(mContext).inflate(R.layout.layout_task_tips_view, null);
            tv_title = mView.findViewById(R.id.tv_title);
            tv_second = mView.findViewById(R.id.tv_second);
            iv_close = mView.findViewById(R.id.iv_close);
            // The close button reads the appName field, which holds the latest command's name,
            // rather than this call's name parameter.
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 隐藏当前正在显示的应用的提示
                    hiddenAppNames.add(appName);
                    hideView();
                }
            });
        }

        tv_title.setText("正在试玩应用[" + name + "]");
        // Clears the tap handler left by an earlier done tip, so start and pause overlays are not
        // clickable.
        mView.setOnClickListener(null);

        if (state == state_done){
            tv_title.setText("[" + name + "]任务已完成");
            // On a done tip, a tap hides the overlay and opens HomeActivity.
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            mView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("WrongConstant")
                @Override
                public void onClick(View view) {
                    hideView();

                    Intent intent = new Intent(mContext,HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });

            tv_second.setText(String.format("点击返回%s继续做任务",mContext.getString(R.string.app_name)));
            tv_second.setTextColor(mContext.getResources().getColor(R.color.primary_textcolor));
            // Posted on mHandler with what 0, so removeMessages(0) for a later tip cancels it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideView();
                }
            }, 5000);
        }else if (state == state_start){

            tv_second.setTextColor(mContext.getResources().getColor(R.color.primary_textcolor));

            String sTime = time / 1000 + "秒";
            String str = String.format("剩余试玩时间%s",sTime);
            SpannableString spannableString = TextColorUtils.highlightText(mContext.getResources().getColor(R.color.blue),
                    str,sTime);
            tv_second.setText(spannableString);

        }else if (state == state_pause){
            tv_title.setText("应用[" + name + "]关闭,试玩暂停");
            tv_second.setTextColor(mContext.getResources().getColor(R.color.primary_textcolor));

            String sTime = time / 1000 + "秒";
            String str = String.format("剩余试玩时间%s",sTime);
            SpannableString spannableString = TextColorUtils.highlightText(mContext.getResources().getColor(R.color.blue),
                    str,sTime);
            tv_second.setText(spannableString);
        }

        // Built once and reused for every later show.
        if (layoutParams == null) {
            layoutParams = new WindowManager.LayoutParams();

            // The window type depends on the SDK level; O and newer require
            // TYPE_APPLICATION_OVERLAY for this kind of window.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else if(android.os.Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT){
                layoutParams.type= WindowManager.LayoutParams.TYPE_TOAST;
            }else{
                layoutParams.type= WindowManager.LayoutParams.TYPE_PHONE;
            }

            layoutParams.x = 0;
            layoutParams.y = 0;

            // 这个 Flag 使悬浮视图实际占据空间大小的视图，视图大小之外的事件穿透到下面的 Activity 等中处理
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

            // 视图背景透明
            layoutParams.format = PixelFormat.TRANSLUCENT;

            // Full width and content height, pinned to the top-left corner at 0,0.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height =  WindowManager.LayoutParams.WRAP_CONTENT;

            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        }

        // isShown tells whether the view is attached. An attached view gets new params; otherwise
        // the view is added.
        if (mView != null && mView.isShown()) {
            mWindowManager.updateViewLayout(mView,layoutParams);
        }else{
            mWindowManager.addView(mView,layoutParams);

                // Runs once per add: the listener removes itself, then slides the view in from the
                // top after its first layout.
                mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.in_from_top);
                        mView.startAnimation(animation);
                    }
                });
        }
    }

    /**
     * Does nothing when the view is not showing. The view and params are kept for the next
     * showView.
     */
    public void hideView(){
        Log.i(TAG,"hideView");
        if (mView != null && mView.isShown()){
            mWindowManager.removeView(mView);
        }
    }

    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // what 0 is the auto-hide queued by onStartCommand and by the done tip's postDelayed.
            if (msg.what == 0){
                mHandler.removeMessages(0);
                hideView();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay and its timed hide go with the service.
        hideView();
        mHandler.removeCallbacksAndMessages(null);

        // Mirrors onCreate: only the M-and-older path took foreground through improvePriority.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            worsenPriority();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            NotificationUtils.getInstance(this).getNotificationManager().cancel(1);
        }
    }

    /**
     * Takes foreground with a bare notification under id 1, set to minimum priority from Jelly
     * Bean on.
     */
    private void improvePriority() {

        Notification notification = new Notification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_MIN;
        }
        startForeground(1, notification);
    }

    /**
     * Undoes improvePriority and removes its id 1 notification.
     */
    private void worsenPriority(){
        stopForeground(true);
        NotificationUtils.getInstance(this).getNotificationManager().cancel(1);
    }
}
