/*
 * Polls the foreground app once a second while the screen is on, credits trial time to the
 * matching ad task, and hands progress to TaskTipsService for display. onStartCommand and the
 * screen-on broadcast reload the task map from TaskDBUtils and post what 0 to mHandler. Each tick
 * runs checkTask on a new thread and reschedules itself while tasks remain and stop is false.
 * checkTask finds the top package through getTopProcess, adds 1000 ms to the matching task, and
 * marks it state 6 once finishTime reaches taskTime, then drops it from the map. Status changes
 * come back to mHandler as what 2 messages carrying a Bundle, which showNotify turns into a start
 * command for TaskTipsService.
 */
package com.lannonor.kandian.task;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.PackageUsageUtils;
import com.lannonor.kandian.utils.PackageUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 任务监听服务
 */
public class TaskListenerService extends Service {

    private Context mContext;

    /**
     * Keyed by package name, because checkTask looks tasks up by the top package. The whole map is
     * replaced on screen-on and on each start command with tasks.
     */
    private HashMap<String,AdTaskItem> tasks = new HashMap<>();
    /**
     * Set when the screen goes off, when there are no tasks or no login, and in onDestroy. The
     * tick only reschedules itself while this is false.
     */
    private boolean stop;
    /**
     * True once a pause tip has been sent for the current absence, so leaving a task app yields
     * one pause tip rather than one per second. Cleared whenever a task app is seen again.
     */
    private boolean pause;

    /**
     * Package seen on the previous tick. It is the fallback when getTopProcess returns empty, and
     * it names the task to report as paused.
     */
    private String lastTaskPackage = "";

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Drops the pending tick and sets stop, so a tick already in flight does not
            // reschedule.
            if (Intent.ACTION_SCREEN_OFF.equals(action)){
                mHandler.removeMessages(0);
                stop = true;
            }else if (Intent.ACTION_SCREEN_ON.equals(action)){
                // -1 is the same openActivity value onStartCommand uses when the extra is absent.
                tasks = TaskDBUtils.getListenerTasks(mContext,-1);
                if (tasks.size() > 0){
                    stop = false;
                    pause = false;
                    // Removing before sending keeps a single tick chain. Two chains would each add
                    // 1000 ms per second.
                    mHandler.removeMessages(0);
                    mHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext=this;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(broadcastReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null){
            // A null intent skips the whole block, leaving the previous tasks and flags as they
            // were.
            tasks = TaskDBUtils.getListenerTasks(mContext,intent.getIntExtra("openActivity",-1));
            String packageName = intent.getStringExtra("packageName");

            // The packageName extra comes from the TaskTipsService notification's PendingIntent,
            // so tapping the notification reopens the trial app.
            if (!TextUtils.isEmpty(packageName)) {
                PackageUtils.openApp(mContext, packageName);
            }

            // Polling needs at least one task and a logged-in user; otherwise any running chain is
            // stopped.
            if (tasks.size() > 0 && MyApplication.getInstance().getUserInfo().isLogin){

                stop = false;
                pause = false;

                mHandler.removeMessages(0);
                mHandler.sendEmptyMessage(0);

            }else{
                mHandler.removeMessages(0);
                stop = true;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    // Clears any duplicate tick before this one runs.
                    mHandler.removeMessages(0);
                    // checkTask returns at once because its work runs on a new thread. The next
                    // tick is therefore timed from the start of this check, not its end.
                    checkTask();
                    if (tasks.size() > 0 && !stop){
                        // The 1000 ms delay matches the 1000 ms that checkTask adds per hit, so
                        // finishTime tracks seconds spent in the foreground.
                        mHandler.sendEmptyMessageDelayed(0,1000);
                    }
                    break;
                // Posted from the worker thread, so TaskTipsService is started from the main
                // thread.
                case 2:
                    Bundle data = msg.getData();
                    String name = data.getString("appName");
                    String packageName = data.getString("packageName");
                    int state = data.getInt("state");
                    int time = data.getInt("time");
                    boolean show = data.getBoolean("show");
                    showNotify(name,packageName,state,time,show);
                    break;
            }
        }
    };

    public void checkTask(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                String packageName = getTopProcess();

                // An empty result, for example with usage access off, reuses the previous package,
                // so a task already in front keeps counting.
                if (TextUtils.isEmpty(packageName)){
                    packageName = lastTaskPackage;
                }

                AdTaskItem taskItem = tasks.get(packageName);

                if (taskItem != null){

                    lastTaskPackage = packageName;
                    pause = false;
                    Message message = new Message();
                    Bundle data = new Bundle();
                    data.putString("appName",taskItem.name);
                    data.putString("packageName",taskItem.packageName);
                    data.putInt("state",TaskTipsService.state_start);
                    // Remaining time before this tick's increment. With taskTime 30000 and
                    // finishTime 12000, the tip gets 18000, shown as 18 seconds.
                    data.putInt("time", (int) (taskItem.taskTime - taskItem.finishTime));
                    data.putBoolean("show",true);
                    message.setData(data);
                    message.what = 2;
                    mHandler.sendMessage(message);

                    taskItem.finishTime += 1000;

                    DLog.d("TaskListenerService","finishTime...................."
                            + (taskItem.finishTime >= taskItem.taskTime) + taskItem.state);

                    // The state != 6 check makes completion fire once. With taskTime 30000, the
                    // 30th hit brings finishTime to 30000 and completes the task.
                    if (taskItem.finishTime >= taskItem.taskTime && taskItem.state != 6){

                        taskItem.state = 6;
                        TaskDBUtils.updateTaskState(mContext,taskItem.packageName,6,taskItem.price);

                        // Adds one to me_score for each completed task, as a read-then-write on
                        // ConfigUtils.
                        ConfigUtils.setLong(mContext,"me_score",
                                ConfigUtils.getLong(mContext,"me_score") + 1L);
                        ConfigUtils.setString(mContext,"task_complete_packageName",taskItem.packageName);

                        Message message1 = new Message();
                        Bundle data1 = new Bundle();
                        data1.putString("appName",taskItem.name);
                        data1.putString("packageName",taskItem.packageName);
                        data1.putInt("state",TaskTipsService.state_done);
                        data1.putInt("time",0);
                        data1.putBoolean("show",true);
                        message1.setData(data1);
                        message1.what = 2;
                        mHandler.sendMessage(message1);
                        // Once the map is empty, the tick in mHandler stops rescheduling.
                        tasks.remove(taskItem.packageName);
                    }else{
                        // Progress is stored on every tick, so tasks reloaded from TaskDBUtils
                        // resume where they left off.
                        TaskDBUtils.updateTask(mContext,taskItem);
                    }
                }else{

                    if (!pause){
                        pause = true;
                        // Right after the user leaves, lastTaskPackage still names the task app.
                        // If it names any other package, no pause tip is sent.
                        AdTaskItem adTaskItem = tasks.get(lastTaskPackage);
                        if (adTaskItem != null) {
                            Message message = new Message();
                            Bundle data = new Bundle();
                            data.putString("appName", adTaskItem.name);
                            data.putString("packageName", adTaskItem.packageName);
                            data.putInt("state", TaskTipsService.state_pause);
                            data.putInt("time", (int) (adTaskItem.taskTime - adTaskItem.finishTime));
                            data.putBoolean("show", true);
                            message.setData(data);
                            message.what = 2;
                            mHandler.sendMessage(message);
                        }
                    }

                    // Records the non-task package, so later ticks with an empty top process do
                    // not fall back to the task app.
                    lastTaskPackage = packageName;
                }
            }
        }).start();
    }

    /**
     * Forwards the tip as intent extras. On O and newer, startForegroundService is answered by the
     * startForeground call in TaskTipsService.onCreate.
     */
    private void showNotify(String name,String packageName,int state,int time,boolean showView){

        Intent intent = new Intent(mContext,TaskTipsService.class);
        intent.putExtra("show",showView);
        intent.putExtra("state",state);
        intent.putExtra("appName", name);
        intent.putExtra("packageName", packageName);
        intent.putExtra("time", time);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else{
            startService(intent);
        }
    }

    /**
     * Cache for the reflected UsageStats field, looked up on the first entry that needs it.
     */
    private Field mLastEventField = null;

    @SuppressWarnings("WrongConstant")
    private String getTopProcess() {
        String tmpName = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (PackageUsageUtils.usageSwitchOpen(mContext)) {
                // Asks for stats covering the last ten seconds, ending now.
                long usedInterval = 10 * 1000;
                long currentTime = System.currentTimeMillis();
                UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService("usagestats");
                if(usageStatsManager != null){
                    List<UsageStats> usageStatsList = usageStatsManager
                            .queryUsageStats(UsageStatsManager.INTERVAL_DAILY, currentTime - usedInterval, currentTime);

                    if(usageStatsList != null && usageStatsList.size() > 0) {
                        // Keyed by lastTimeUsed, so lastKey is the most recent app. Entries with
                        // equal timestamps overwrite each other, and the later one in the list
                        // wins.
                        SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();
                        for (UsageStats usageStats : usageStatsList) {
                            // The field is looked up once and cached; if it does not exist or
                            // cannot be read, every entry is kept and the newest one wins.
                            if(mLastEventField == null) {
                                try {
                                    mLastEventField = UsageStats.class.getField("mLastEvent");
                                } catch (NoSuchFieldException ignore) {
                                    //根本不存在这个字段，不用通过反射来取值了。
                                }
                            }

                            boolean inForeground = false;
                            if(mLastEventField != null) {
                                try {
                                    // Only entries whose last event was MOVE_TO_FOREGROUND are
                                    // kept when the field can be read.
                                    int lastEvent = mLastEventField.getInt(usageStats);
                                    if (lastEvent == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                                        inForeground = true;
                                    }
                                } catch (IllegalAccessException e) {
                                    inForeground = true;//反射取不到值，同样按最近使用的应用算。
                                }
                            }else{
                                inForeground = true;
                            }

                            if(inForeground) {
                                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                        }
                        if (mySortedMap != null && !mySortedMap.isEmpty()) {
                            tmpName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                        }
                    }
                }
            }

        }else{
            // Before Lollipop, takes the top activity of the first running task, then falls back
            // to the first running process name.
            ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);

            tmpName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
            if (TextUtils.isEmpty(tmpName)) {
                tmpName = am.getRunningAppProcesses().get(0).processName;
            }
        }
        DLog.i("getTopProcess", "packageName: " + tmpName);
        return tmpName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadcastReceiver);
        // Ends the one-second polling loop.
        stop = true;
        // Also discards queued what 2 tips.
        mHandler.removeCallbacksAndMessages(null);
    }
}
