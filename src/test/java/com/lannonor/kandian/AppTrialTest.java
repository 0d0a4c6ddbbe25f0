/*
 * Runs an app-trial task end to end, from taking it and downloading its APK to installing, timing
 * and paying for it. The task manager gets trials directly, and install broadcasts are sent by
 * hand. The test writes the phone's usage stats itself, so it decides which package the listener
 * service sees in front. The listener posts starts of TaskTipsService, which tips() passes on, and
 * the overlay window and notification are compared after each tick. The phone map and lastUsed
 * counter persist across front() calls within one test. The user logs in first so the reward has
 * an account to land on.
 */
package com.lannonor.kandian;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.FrameLayout;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.dowanload.AppDownloadUtils;
import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.task.TaskListenerService;
import com.lannonor.kandian.task.TaskTipsService;

import com.tencent.ep.shanhuad.adpublic.models.AdMetaInfo;
import com.tmsdk.module.coin.CoinManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 the app trial: TaskManager, TaskListenerService, TaskTipsService, the install watch and the payment. */
public class AppTrialTest extends AppTest {
    /**
     * This trial's task is taken at the current time, so its install falls inside the window.
     */
    private static final String TRIAL = "com.example.trial1";
    /**
     * This trial's task is dated 31 minutes back, and it never gets a usage-stats entry because
     * front() only tracks TRIAL and LAUNCHER.
     */
    private static final String LATE = "com.example.trial3";
    private static final String LAUNCHER = "com.android.launcher";
    /**
     * One UsageStats per package, kept so later front() calls change the objects already
     * registered with the shadow manager instead of adding duplicates.
     */
    private final Map<String, UsageStats> phone = new HashMap<>();
    /**
     * Pre-incremented on each front() call, so the package just put in front always has the newest
     * last-used time (2, then 3, and so on).
     */
    private long lastUsed = 1;

    /** The phone's usage stats say this package is in front, the others behind. */
    private void front(String pkg) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        for (String p : new String[]{TRIAL, LAUNCHER}) {
            if (!phone.containsKey(p)) {
                UsageStats stats = new UsageStats();
                stats.mPackageName = p;
                stats.mEndTimeStamp = Long.MAX_VALUE;
                phone.put(p, stats);
                usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats);
            }
            // 1 and 2 are UsageEvents.Event.MOVE_TO_FOREGROUND and MOVE_TO_BACKGROUND: the named
            // package is marked foreground, the other one background.
            phone.get(p).mLastEvent = p.equals(pkg) ? 1 : 2;
        }
        // Only the front package's time is bumped. For example, front(LAUNCHER) then front(TRIAL)
        // leaves LAUNCHER at 2 and TRIAL at 3.
        phone.get(pkg).mLastTimeUsed = ++lastUsed;
    }

    /** The user has given the app usage access in the phone's settings. */
    private static void grantUsageAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets the get-usage-stats app op to allowed for this app's uid and package, which is what
        // the settings switch does.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private static AdTaskItem trial(String pkg, long installTime) {
        AdTaskItem item = new AdTaskItem();
        item.taskId = "trial-" + pkg;
        item.name = "试玩应用";
        item.packageName = pkg;
        // Three seconds of front time, which is why the overlay counts down from 3 seconds.
        item.taskTime = 3000;
        // Compared against the install moment, where installing after 30 minutes starts no timing.
        item.installTime = installTime;
        return item;
    }

    /** Hands the tips the listener sent to the tips service, as the system does; its overlay's texts. */
    private static List<String> tips(ServiceController<TaskTipsService> tips) {
        // Drains every queued service start but hands on only the tips starts, in order, so the
        // overlay ends up showing the last tip.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(TaskTipsService.class.getName())) {
                tips.withIntent(i).startCommand(0, 1);
            }
        }
        return texts(overlay(tips));
    }

    /** The tip overlay: the window added last. */
    private static View overlay(ServiceController<TaskTipsService> tips) {
        ShadowWindowManagerImpl wm = Shadow.extract(tips.get().getSystemService(Context.WINDOW_SERVICE));
        // The overlay is taken as the window added last.
        return wm.getViews().get(wm.getViews().size() - 1);
    }

    private static List<String> notificationTexts() {
        Application app = RuntimeEnvironment.getApplication();
        // The trial's notification is looked up under the id TRIAL.hashCode(). Null means it has
        // been cancelled.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(TRIAL.hashCode());
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their texts
        // can be read like any view.
        return n == null ? null : texts(n.contentView.apply(app, new FrameLayout(app)));
    }

    @After
    public void stepViewAnimationsAgain() {
        // Puts back the static flag the first test sets, so later tests in the process step
        // animations as before.
        ShadowView.setUseRealViewAnimations(false);
    }

    @Test
    public void trialCountsOnlyInFrontWithinTheInstallWindowAndIsPaidOnce() throws Exception {
        String user = loginNewUser();
        // Robolectric can't step a view animation in a window of its own (the overlay's slide-in).
        ShadowView.setUseRealViewAnimations(true);
        Application app = RuntimeEnvironment.getApplication();
        home();
        // Waits for the server's task info, which includes the download task whose reward is
        // checked at the end.
        waitUntil(() -> MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_download_cpd) != null);
        grantUsageAccess();
        // The launcher is in front, so nothing is counted before the trial app is installed.
        front(LAUNCHER);

        // Two trials taken before their apps are on the phone, one of them 31 minutes ago.
        long now = System.currentTimeMillis();
        MyApplication.getInstance().getTaskManager().addTask(app, trial(TRIAL, now));
        MyApplication.getInstance().getTaskManager().addTask(app, trial(LATE, now - 31 * 60 * 1000L));
        ServiceController<TaskListenerService> listener = CpdTaskTest.startedService(TaskListenerService.class);
        // The trial's APK through the app's downloader, which opens the installer.
        AppDownloadUtils download = new AppDownloadUtils(app);
        download.setAdMetaInfo(new AdMetaInfo(CoinManager.TYPE_DOWNLOAD, 1));
        // Clears earlier activity starts so the peek below sees only the installer opened by this
        // download.
        shadowOf(app).clearNextStartedActivities();
        download.startDownloadApp();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The installer is given the file apk(TRIAL), which is the same MD5-of-URL name the
        // downloader uses.
        assertEquals(Uri.fromFile(new File(CpdTaskTest.apk(TRIAL))).getLastPathSegment(),
                CpdTaskTest.startedActivity().getData().getLastPathSegment());
        // CoreService is started as the system would start it, before any install broadcast is
        // sent.
        CpdTaskTest.startedService(CoreService.class);

        CpdTaskTest.install(LATE, "试玩应用");
        // LATE's late install posts no service start at all.
        assertNull("installed after 30 minutes: not timed", shadowOf(app).peekNextStartedService());
        // The trial app is put in front before it is installed, so its first tick already counts.
        front(TRIAL);
        CpdTaskTest.install(TRIAL, "试玩应用");
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(TRIAL, restart.getStringExtra("packageName"));
        // The install asks for the listener to restart with the package in an extra. The test
        // delivers that start with startId 2, and the listener then launches the trial app.
        listener.withIntent(restart).startCommand(0, 2);
        assertEquals(TRIAL, CpdTaskTest.startedActivity().getComponent().getPackageName());

        // Each second the trial app is in front counts; the second it is behind does not.
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<TaskTipsService> tips = CpdTaskTest.startedService(TaskTipsService.class);
        assertEquals(Arrays.asList("正在试玩应用[试玩应用]", "剩余试玩时间3秒"), texts(overlay(tips)));
        assertEquals(texts(overlay(tips)), notificationTexts());
        front(LAUNCHER);
        idleFor(1000);
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // The remaining time drops from 3 to 2 while the app was last in front, then holds at 2
        // for the second spent behind.
        assertEquals(Arrays.asList("应用[试玩应用]关闭,试玩暂停", "剩余试玩时间2秒"), tips(tips));
        assertEquals(texts(overlay(tips)), notificationTexts());
        front(TRIAL);
        idleFor(1000);
        waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(Arrays.asList("正在试玩应用[试玩应用]", "剩余试玩时间2秒"), tips(tips));
        idleFor(1000);
        // Each pass of the wait delivers pending tips, until the third front second finishes the
        // task.
        waitUntil(() -> tips(tips).get(0).equals("[试玩应用]任务已完成"));
        assertEquals("点击返回" + app.getString(R.string.app_name) + "继续做任务", texts(overlay(tips)).get(1));
        assertEquals(6, TaskDBUtils.getTask(app, TRIAL).state);
        // Finishing the task cancels the trial notification.
        assertNull(notificationTexts());

        // Back in the app the done trial is paid, once.
        overlay(tips).performClick();
        // Tapping the overlay started the app's activity, and startNext builds it so the reward
        // can be paid.
        startNext();
        waitUntil(() -> TestServers.taskCount(user, TaskInfo.task_download_cpd) == 1);
        // The reward toast has a custom view, and its texts carry the amount.
        assertEquals(Arrays.asList("试玩[试玩应用]奖励", "+200"), texts(ShadowToast.getLatestToast().getView()));
        start(HomeActivity.class);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // A second home start, a real second and a looper idle leave the server count at 1, so the
        // trial is paid only once.
        assertEquals(1, TestServers.taskCount(user, TaskInfo.task_download_cpd));
    }

    @Test
    public void timingEndsWhenTheListenerIsDestroyed() throws Exception {
        loginNewUser();
        Application app = RuntimeEnvironment.getApplication();
        grantUsageAccess();
        front(TRIAL);
        MyApplication.getInstance().getTaskManager().addTask(app, trial(TRIAL, System.currentTimeMillis()));
        ServiceController<TaskListenerService> listener = CpdTaskTest.startedService(TaskListenerService.class);
        // The app is in front from the start, so the listener records one second.
        waitUntil(() -> TaskDBUtils.getTask(app, TRIAL).finishTime == 1000);

        listener.destroy();
        idleFor(1000);
        Thread.sleep(500);
        // After the listener is destroyed, a further second of looper time and 500 ms of real time
        // leave the recorded time unchanged.
        assertEquals(1000, TaskDBUtils.getTask(app, TRIAL).finishTime);
    }
}
