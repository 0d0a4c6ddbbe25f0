/*
 * Covers the download-task and coin-video screens against TestServers and the coin SDK's task
 * list. Robolectric only records service starts, activity starts and package changes. The static
 * helpers here carry them out: installing packages, building the last-requested service, and
 * draining the started activities. Other tests reuse these helpers. The download goes to
 * Constants.DOWNLOAD_PATH under the MD5 of its URL. A partial download is a .tmp file plus a .cfg
 * with its lengths. watchLabel records the first row's button text after each download or install
 * broadcast. submitted() reads the SDK's task list, so counts taken before and after an action
 * show each submission.
 */
package com.lannonor.kandian;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lannonor.kandian.activity.CpdTaskActivity;
import com.lannonor.kandian.activity.RewardVideoTaskActivity;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.task.NoticeManagerService;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.HASH;
import com.tencent.ep.shanhuad.adpublic.adbuilder.ADDownLoad;
import com.tencent.ep.shanhuad.adpublic.adbuilder.AdInfoListener;
import com.tmsdk.module.coin.Coin;
import com.tmsdk.module.coin.CoinManager;
import com.tmsdk.module.coin.CoinRequestInfo;
import com.tmsdk.module.coin.CoinTask;
import com.tmsdk.module.coin.CoinTaskType;
import com.tmsdk.module.coin.ManagerCreator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J19 app download coin tasks (CpdTaskActivity) and J20 the coin video task (RewardVideoTaskActivity). */
public class CpdTaskTest extends AppTest {

    /** The system's part of an install: the package in the package manager, then PACKAGE_ADDED. */
    static void install(String pkg, String label) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The package gets a main activity with a launcher filter, so a launch intent for it
        // resolves and the app can open it.
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        // PACKAGE_ADDED carries a package: URI, as the system sends it, and the looper is idled so
        // receivers run before returning.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another app on the device, which broadcasts install actions of the same names for its own ends. */
    static Context otherApp() throws Exception {
        install("com.example.other", "其他应用");
        // A context of another installed package. The tests send broadcasts from it with the app's
        // own action names and check that the app ignores them.
        return RuntimeEnvironment.getApplication().createPackageContext("com.example.other", 0);
    }

    /** The system's part of a service start: the last start of that service the app asked for, run. */
    static <T extends Service> ServiceController<T> startedService(Class<T> type) {
        Intent found = null;
        // Every queued start is drained. Only the last one for this class is kept, and the rest
        // are dropped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                found = i;
            }
        }
        assertTrue("not started: " + type.getSimpleName(), found != null);
        // The service is created, then given that start with startId 1.
        return Robolectric.buildService(type, found).create().startCommand(0, 1);
    }

    /** The activity the app started last (the installer, an app); the list is emptied. */
    static Intent startedActivity() {
        Intent last = null;
        // Drains the whole queue and keeps the last start, so earlier starts are lost.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        assertTrue("no activity started", last != null);
        return last;
    }

    static String apk(String pkg) {
        // Built the same way as the downloader's name, from the MD5 of the download URL plus .apk.
        return Constants.DOWNLOAD_PATH + HASH.md5sum(url(pkg)) + ".apk";
    }

    static String url(String pkg) {
        return "http://api.newsfeed.example:808/static/" + pkg + ".apk";
    }

    /** Coin-SDK tasks of a type already submitted. */
    private static int submitted(int type) {
        ArrayList<CoinTaskType> result = new ArrayList<>();
        // Asks for a single task type, so result.get(0) holds that type's tasks.
        ManagerCreator.getManager(CoinManager.class).GetTasks(new CoinRequestInfo(),
                new ArrayList<>(Collections.singletonList(type)), new Coin(), result);
        int n = 0;
        for (CoinTask task : result.get(0).coinTasks) {
            // Counts tasks with task_status 2. Tests compare this count before and after an
            // action.
            n += task.task_status == 2 ? 1 : 0;
        }
        return n;
    }

    private static CpdTaskActivity openCpd() throws Exception {
        CpdTaskActivity cpd = start(CpdTaskActivity.class);
        RecyclerView rv = cpd.findViewById(R.id.rv_task);
        // Rows exist only after the server's task list arrives and the RecyclerView lays them out.
        waitUntil(() -> rv.getChildCount() > 0);
        return cpd;
    }

    private static String label(RecyclerView rv) {
        return ((TextView) rv.getChildAt(0).findViewById(R.id.btn_download)).getText().toString();
    }

    /** The first row's package, from its description "下载试玩 <package>". */
    private static String pkg(RecyclerView rv) {
        // Splits on spaces and takes the second word, so the description must contain a space.
        return ((TextView) rv.getChildAt(0).findViewById(R.id.tv_desc)).getText().toString().split(" ")[1];
    }

    /** The first row's label as drawn after each download and install broadcast. */
    private static List<String> watchLabel(final RecyclerView rv) {
        final List<String> labels = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"APP_DOWNLOAD_START", "APP_DOWNLOAD_PROGRESS", "APP_DOWNLOAD_SUCCEED",
                "APP_DOWNLOAD_FAIL", "APP_INSTALL_START", "APP_INSTALL_SUCCEED"}) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Measures and lays out at the current size so the row is rebound before its text
                // is read. Otherwise the label would be the one from before the broadcast.
                rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
                rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
                labels.add(label(rv));
            }
        }, filter);
        return labels;
    }

    @Test
    public void downloadInstallOpenAndTaskSubmitted() throws Exception {
        loginNewUser();
        // Earlier submissions in the process are counted first, so only this test's additions are
        // checked.
        int before = submitted(134);
        Context other = otherApp();
        CpdTaskActivity cpd = openCpd();
        RecyclerView rv = cpd.findViewById(R.id.rv_task);
        List<String> rows = texts(rv);
        assertTrue(rows.toString(), rows.contains("广告 134 应用1") && rows.contains("下载"));
        String pkg = pkg(rv);
        other.sendBroadcast(new Intent("APP_INSTALL_SUCCEED").putExtra("packageName", pkg));
        shadowOf(Looper.getMainLooper()).idle();
        // An APP_INSTALL_SUCCEED from another package, even naming the row's package, leaves the
        // button at its first label.
        assertEquals("another app's broadcast is no install of the row's app", "下载", label(rv));
        List<String> labels = watchLabel(rv);

        rv.getChildAt(0).findViewById(R.id.btn_download).performClick();
        waitUntil(() -> labels.contains("安装中"));
        // The first broadcast shows 0%, at least one shows a one- or two-digit percentage, and the
        // last two are install then installing.
        assertEquals("0%", labels.get(0));
        assertTrue(labels.toString(), labels.stream().anyMatch(l -> l.matches("[1-9][0-9]?%")));
        assertEquals(Arrays.asList("安装", "安装中"), labels.subList(labels.size() - 2, labels.size()));
        Intent installer = startedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer is given a non-empty file at apk(pkg).
        assertTrue(new File(apk(pkg)).length() > 0);

        startedService(CoreService.class);
        // After a real install broadcast, the button says open, the task is submitted once, and
        // the downloaded file is deleted.
        install(pkg, "应用");
        assertEquals("打开", label(rv));
        waitUntil(() -> submitted(134) == before + 1);
        assertTrue("the apk is removed once installed", !new File(apk(pkg)).exists());

        rv.getChildAt(0).findViewById(R.id.btn_download).performClick();
        // A tap on an installed row launches that package.
        assertEquals(pkg, startedActivity().getComponent().getPackageName());

        // The ad SDK's download status for the second ad, tapped, submits that ad's task.
        rv.getChildAt(1).findViewById(R.id.ad_view).performClick();
        // The SDK download object is private, so reflection reaches its listener and calls the
        // status callback with 1 directly.
        Field sdk = CpdTaskActivity.class.getDeclaredField("mADDownLoad");
        sdk.setAccessible(true);
        Field listener = ADDownLoad.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((AdInfoListener) listener.get(sdk.get(cpd))).onGDTEventStatusChanged(1);
        waitUntil(() -> submitted(134) == before + 2);
    }

    @Test
    public void interruptedDownloadResumesAndNotificationInstallsThenOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CpdTaskActivity cpd = openCpd();
        RecyclerView rv = cpd.findViewById(R.id.rv_task);
        String pkg = pkg(rv);
        // An earlier download stopped half way: half of the file (zeros here) and its state on disk.
        byte[] full;
        try (InputStream in = new URL(url(pkg)).openStream()) {
            full = readAll(in);
        }
        int half = full.length / 2;
        // The .tmp file holds the first half, written as zeros.
        Files.write(new File(apk(pkg) + ".tmp").toPath(), new byte[half]);
        // The .cfg file holds two little-endian longs: the total length, then the bytes already
        // done. For example, a 1000-byte file gives 1000 then 500.
        Files.write(new File(apk(pkg) + ".cfg").toPath(), ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(full.length).putLong(half).array());
        assertEquals("下载", label(rv));
        List<String> labels = watchLabel(rv);

        rv.getChildAt(0).findViewById(R.id.btn_download).performClick();
        // The download notification, seen while the file is being fetched (before the looper runs on).
        for (long end = System.currentTimeMillis() + 15000; !new File(apk(pkg)).exists(); Thread.sleep(20)) {
            assertTrue("timed out downloading", System.currentTimeMillis() < end);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        while (shadowOf(nm).getAllNotifications().isEmpty()) {
            // Runs one main-thread task at a time, so the notification is caught before later
            // tasks cancel it.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
        waitUntil(() -> labels.contains("安装中"));
        assertEquals("0%", labels.get(0));
        // The second label already shows more than 50%, so counting resumed from the saved offset.
        assertTrue("resumed past half: " + labels, Integer.parseInt(labels.get(1).replace("%", "")) > 50);
        byte[] expected = full.clone();
        // The first half stays zeros because it was never fetched again.
        Arrays.fill(expected, 0, half, (byte) 0);
        assertArrayEquals("only the second half was fetched", expected, Files.readAllBytes(new File(apk(pkg)).toPath()));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Drains the installer start, so the next start seen is the one from the notification tap.
        startedActivity();

        // A tap on the download notification installs the downloaded file ...
        tap.send();
        // The notification tap goes through NoticeManagerService, which opens the installer and
        // then stops itself.
        ServiceController<NoticeManagerService> notice = startedService(NoticeManagerService.class);
        Intent installer = startedActivity();
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(shadowOf(notice.get()).isStoppedBySelf());
        // ... and, once the app is installed, opens it.
        startedService(CoreService.class);
        install(pkg, "应用");
        // The same PendingIntent, sent again after the install, launches the package instead.
        tap.send();
        startedService(NoticeManagerService.class);
        assertEquals(pkg, startedActivity().getComponent().getPackageName());
    }

    @Test
    public void staleApkOnDiskIsDownloadedAgain() throws Exception {
        CpdTaskActivity cpd = openCpd();
        RecyclerView rv = cpd.findViewById(R.id.rv_task);
        String pkg = pkg(rv);
        // A file of another length left under the download's name: it is dropped and fetched anew.
        Files.write(new File(apk(pkg)).toPath(), new byte[]{1, 2, 3});
        List<String> labels = watchLabel(rv);
        rv.getChildAt(0).findViewById(R.id.btn_download).performClick();
        // The wait ends on either the installing label or the first label again.
        waitUntil(() -> labels.contains("安装中") || labels.contains("下载"));
        assertEquals("application/vnd.android.package-archive", startedActivity().getType());
        try (InputStream in = new URL(url(pkg)).openStream()) {
            // The file on disk now matches the server's file byte for byte.
            assertArrayEquals(readAll(in), Files.readAllBytes(new File(apk(pkg)).toPath()));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read() returns -1 at end of stream, and each chunk of up to 8192 bytes is copied as it
        // is read.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void rewardVideoTaskPlaysAndIsSubmitted() throws Exception {
        loginNewUser();
        Context other = otherApp();
        RewardVideoTaskActivity video = start(RewardVideoTaskActivity.class);
        RecyclerView rv = video.findViewById(R.id.rv_task);
        waitUntil(() -> rv.getChildCount() > 0);
        assertEquals(Arrays.asList("激励视频广告", "播放"), texts(rv));
        int before = submitted(131);
        // Another package's success broadcast naming itself is given 300 ms of real time, and must
        // not submit the video task.
        other.sendBroadcast(new Intent("APP_INSTALL_SUCCEED").putExtra("packageName", "com.example.other"));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals("another app's broadcast submits nothing", before, submitted(131));
        rv.getChildAt(0).findViewById(R.id.btn_download).performClick();
        assertTrue(latestDialog().isShowing());
        // Five seconds of looper time play the video while the dialog shows, then the submission
        // is waited on.
        idleFor(5000);
        waitUntil(() -> submitted(131) == before + 1);
        idleFor(1000);
        // One more second and the dialog is dismissed.
        assertTrue(!latestDialog().isShowing());
        RewardVideoTaskActivity again = start(RewardVideoTaskActivity.class);
        waitUntil(() -> again.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        // After submission, a fresh screen shows the empty text because the server has no more
        // video ads.
        assertEquals("没有广告数据", ((TextView) again.findViewById(R.id.tv_empty)).getText().toString());
    }
}
