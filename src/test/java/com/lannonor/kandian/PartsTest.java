/*
 * Robolectric tests that call app helpers directly, the way a caller would: a listener registry,
 * the read-history, collect and liked stores, the task store, the API app downloader, ad sorting,
 * three kinds of dialog, the slide thumb and the click-task screen. Each test builds its own
 * inputs and checks results through the public calls, the shadow application's records of started
 * services and activities, and toast or dialog state. The download test runs a local HTTP server
 * that serves the apk and records every tracking request, and stops it in a finally block so the
 * port is freed even when an assertion fails.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.lannonor.kandian.activity.ClickTaskActivity;
import com.lannonor.kandian.activity.LotteryActivity;
import com.lannonor.kandian.ads.ApiAdInfo;
import com.lannonor.kandian.ads.ApiAppDownloadUtils;
import com.lannonor.kandian.dao.KSDBUtils;
import com.lannonor.kandian.dao.ReadDBUtils;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.dialog.EmptyHistoryDialog;
import com.lannonor.kandian.dialog.PackageUsageTipsDialog;
import com.lannonor.kandian.dialog.ShareDialog;
import com.lannonor.kandian.dialog.ShareDialog2;
import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.model.AdvertInfo;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.view.SlideSeekView;
import com.sun.net.httpserver.HttpServer;
import com.tencent.ep.shanhuad.adpublic.adbuilder.RewardVideo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import braneNex.RewardListenerRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J35: the parts no screen uses yet, as a caller would use them. */
public class PartsTest extends AppTest {

    /**
     * Builds a listener through a dynamic proxy whose handler returns null for every method, so
     * each call gives a new instance that tests can tell apart with assertSame.
     */
    static RewardVideo.RVListener listener() {
        return (RewardVideo.RVListener) Proxy.newProxyInstance(PartsTest.class.getClassLoader(),
                new Class[]{RewardVideo.RVListener.class}, (proxy, method, args) -> null);
    }

    @Test
    public void rewardListenerRegistryNullRules() {
        // The registry is a shared singleton, so the test removes its "task" entry at the end to
        // leave nothing behind.
        RewardListenerRegistry registry = RewardListenerRegistry.getInstance();
        RewardVideo.RVListener first = listener();
        registry.addListener("task", first);
        // Adding null under a key that already has a listener is expected to keep the earlier one,
        // while a non-null listener replaces it.
        registry.addListener("task", null);
        assertSame(first, registry.getListener("task"));
        RewardVideo.RVListener second = listener();
        registry.addListener("task", second);
        assertSame(second, registry.getListener("task"));
        // A null key is expected to store nothing: getListener(null) returns null even right after
        // the add, and removeListener(null) must not throw.
        registry.addListener(null, first);
        assertNull(registry.getListener(null));
        registry.removeListener(null);
        registry.removeListener("task");
        assertNull(registry.getListener("task"));
    }

    /**
     * Builds an ArticleInfo with only the id and title set, the two fields the history checks
     * below look at.
     */
    static ArticleInfo article(int id, String title) {
        ArticleInfo info = new ArticleInfo();
        info.id = id;
        info.title = title;
        return info;
    }

    @Test
    public void readHistoryAndCollectAndLikedRecords() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReadDBUtils.add(app, article(1, "军营开放日"));
        // The short sleep separates the read times of the first two articles, so ordering by time
        // cannot tie.
        Thread.sleep(5);
        ReadDBUtils.add(app, article(2, "城市马拉松"));
        // Reading article 1 again adds no second row, and the next asserts show it also does not
        // make article 1 the newest.
        ReadDBUtils.add(app, article(1, "军营开放日"));
        assertEquals(Arrays.asList("1", "2"), ReadDBUtils.getIds(app));
        // getReadInfos takes an offset and a count: offset 0 with count 1 gives only the newest
        // read, and offset 1 with count 10 gives what follows, here article 1 alone.
        List<ArticleInfo> newest = ReadDBUtils.getReadInfos(app, 0, 1);
        assertEquals("城市马拉松", newest.get(0).title);
        assertTrue(newest.get(0).timeStr.length() > 0);
        assertEquals("军营开放日", ReadDBUtils.getReadInfos(app, 1, 10).get(0).title);
        ReadDBUtils.cleanAll(app);
        assertEquals(0, ReadDBUtils.getIds(app).size());

        // The duplicate collect of "7" is kept once, and the list keeps insertion order.
        KSDBUtils.addCollect(app, "7");
        KSDBUtils.addCollect(app, "7");
        KSDBUtils.addCollect(app, "9");
        assertEquals(Arrays.asList("7", "9"), KSDBUtils.getCollectList(app));
        KSDBUtils.removeCollect(app, "7");
        assertEquals(false, KSDBUtils.isCollect(app, "7"));
        assertEquals(true, KSDBUtils.isCollect(app, "9"));

        // Likes are keyed by article id and comment id: the duplicate c1 is stored once, c3 under
        // article 5 stays out of article 9's list, and removeLiked takes only the comment id.
        KSDBUtils.addLiked(app, "9", "c1");
        KSDBUtils.addLiked(app, "9", "c1");
        KSDBUtils.addLiked(app, "9", "c2");
        KSDBUtils.addLiked(app, "5", "c3");
        assertEquals(Arrays.asList("c1", "c2"), KSDBUtils.getLikedList(app, "9"));
        KSDBUtils.removeLiked(app, "c1");
        assertEquals(Collections.singletonList("c2"), KSDBUtils.getLikedList(app, "9"));
    }

    @Test
    public void listenerTasksOfState10() {
        Application app = RuntimeEnvironment.getApplication();
        AdTaskItem task = new AdTaskItem();
        task.taskId = "open-1";
        task.packageName = "com.example.open";
        task.state = 10;
        // getListenerTasks is expected to return the tasks in the given state as a map keyed by
        // package name.
        TaskDBUtils.addTask(app, task);
        assertEquals("open-1", TaskDBUtils.getListenerTasks(app, 10).get("com.example.open").taskId);
    }

    @Test
    public void apiAppDownloadWithTrackingReports() throws Exception {
        // The handler runs on server threads, so hits is synchronized for the later containsAll
        // check.
        List<String> hits = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which is read back below to build every URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            hits.add(ex.getRequestURI().toString());
            // Only /game.apk returns a body, 20000 zero bytes; tracking paths answer 200 with no
            // body, which sendResponseHeaders signals with length -1.
            byte[] body = ex.getRequestURI().getPath().equals("/game.apk") ? new byte[20000] : new byte[0];
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ApiAdInfo ad = new ApiAdInfo();
            ad.appName = "消消乐";
            ad.packageName = "com.example.game";
            ad.click_url = base + "/game.apk";
            // The time stored for event 1000 becomes the _start_ value of the first tracking
            // report.
            ad.times.put(1000, 1000L);
            ad.trackingUrls = new HashMap<>();
            // Events 1003 to 1007 each get one URL whose _start_, _end_ and ${CLICKID} markers the
            // downloader is expected to fill in.
            for (int event = 1003; event <= 1007; event++) {
                ad.trackingUrls.put(event, new ArrayList<>(Collections.singletonList(
                        base + "/t" + event + "?s=_start_&e=_end_&c=${CLICKID}")));
            }
            Activity activity = start(LotteryActivity.class);
            List<String> done = new ArrayList<>();
            ApiAppDownloadUtils download = new ApiAppDownloadUtils(activity);
            download.setAdInfo(ad);
            download.setClickId("click-9");
            ApiAppDownloadUtils.DownloadListener listener = new ApiAppDownloadUtils.DownloadListener() {
                @Override
                public void onDownloaded(String path) {
                    done.add(path);
                }

                @Override
                public void onError(String url) {
                }

                @Override
                public void onInstalled() {
                }
            };
            download.setDownloadListener(listener);
            download.createNotify();
            download.startDownloadApp();
            assertEquals("消消乐开始下载", latestToast());
            // The download runs on another thread; the wait ends only once the listener has the
            // file path and both report flags on the ad are set.
            waitUntil(() -> done.size() == 1 && ad.downloadStartReport && ad.installReport);
            assertEquals(20000, new File(done.get(0)).length());
            // Reports are expected to chain times: 1003 runs from 1000 to the time stored for
            // 1003, 1004 from that to its own, 1005 from 1004's to 1005's, all with click id
            // click-9. If 1003 were stamped 5000, the first path would be
            // /t1003?s=1000&e=5000&c=click-9.
            String start = "/t1003?s=1000&e=" + ad.times.get(1003) + "&c=click-9";
            String end = "/t1004?s=" + ad.times.get(1003) + "&e=" + ad.times.get(1004) + "&c=click-9";
            String install = "/t1005?s=" + ad.times.get(1004) + "&e=" + ad.times.get(1005) + "&c=click-9";
            assertTrue(hits.toString(), hits.containsAll(Arrays.asList("/game.apk", start, end, install)));
            assertEquals(ad.times.get(1005) + "", ConfigUtils.getString(activity, "install_start_time" + ad.packageName));
            assertEquals(ad.trackingUrls.get(1006), ConfigUtils.getStringList(activity, "intall_track_com.example.game"));
            assertEquals(ad.trackingUrls.get(1007), ConfigUtils.getStringList(activity, "active_track_com.example.game"));
            Application app = RuntimeEnvironment.getApplication();
            // Started services and activities are read back in order: first CoreService, then an
            // installer intent typed as an Android package archive.
            assertEquals(CoreService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            Intent installer = shadowOf(app).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", installer.getType());

            // a kept apk of the wrong length is deleted and downloaded anew
            Files.write(new File(done.get(0)).toPath(), new byte[5]);
            // The second downloader gets the same ad and listener but no click id and no
            // createNotify call; the test expects a second full 20000-byte file after the 5-byte
            // one.
            ApiAppDownloadUtils again = new ApiAppDownloadUtils(activity);
            again.setAdInfo(ad);
            again.setDownloadListener(listener);
            again.startDownloadApp();
            waitUntil(() -> done.size() == 2);
            assertEquals(20000, new File(done.get(1)).length());
        } finally {
            // A delay of 0 stops the server at once, whether or not an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void advertInfoSortsEndedAdsLast() {
        // AdvertInfo is expected to order by isEnd alone: open ads sort first, and two ended ads
        // compare equal both ways, so Collections.sort, which is stable, keeps ended ahead of
        // ended2.
        AdvertInfo ended = new AdvertInfo();
        AdvertInfo ended2 = new AdvertInfo();
        AdvertInfo open = new AdvertInfo();
        ended.isEnd = ended2.isEnd = true;
        List<AdvertInfo> ads = new ArrayList<>(Arrays.asList(ended, open, ended2));
        Collections.sort(ads);
        assertEquals(Arrays.asList(open, ended, ended2), ads);
        assertEquals(0, ended.compareTo(ended2));
        assertEquals(0, ended2.compareTo(ended));
    }

    @Test
    public void dialogsSliderAndClickTaskAsACallerUsesThem() throws Exception {
        // The one LotteryActivity hosts every dialog and the slide view below.
        Activity activity = start(LotteryActivity.class);
        List<String> taps = new ArrayList<>();
        EmptyHistoryDialog empty = new EmptyHistoryDialog(activity, new EmptyHistoryDialog.OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                taps.add("left");
            }

            @Override
            public void onRightButtonClick() {
                taps.add("right");
            }
        });
        empty.show();
        idleFor(1000);
        // The right button is expected to report its tap and close the dialog.
        empty.findViewById(R.id.btn_right).performClick();
        idleFor(1000);
        assertFalse(empty.isShowing());

        PackageUsageTipsDialog usage = new PackageUsageTipsDialog(activity, () -> taps.add("settings"));
        usage.show();
        idleFor(1000);
        usage.findViewById(R.id.btn_settings).performClick();
        // The first settings tap runs the callback but leaves the dialog open; after
        // setButtonText(R.string.done) the same button closes it without running the callback
        // again, as the final taps list shows.
        assertTrue(usage.isShowing());
        usage.setButtonText(R.string.done);
        usage.findViewById(R.id.btn_settings).performClick();
        idleFor(1000);
        assertFalse(usage.isShowing());

        // a share target only closes the sheet (the listener is kept, not called)
        for (Dialog share : new Dialog[]{new ShareDialog(activity, type -> taps.add("share " + type)),
                new ShareDialog2(activity, type -> taps.add("share " + type))}) {
            share.show();
            idleFor(1000);
            share.findViewById(R.id.ll_share_to_wechat_friend).performClick();
            idleFor(1000);
            assertFalse(share.isShowing());
        }
        // The list holds no left tap and no share entries, which pins down exactly which callbacks
        // ran.
        assertEquals(Arrays.asList("right", "settings"), taps);

        // the thumb follows the finger once it has moved 2dp, within its parent; progress scales
        RelativeLayout parent = new RelativeLayout(activity);
        SlideSeekView thumb = new SlideSeekView(activity);
        // A 100 px thumb in a 400 px parent can travel 300 px, so its left edge ranges from 0 to
        // 300.
        parent.addView(thumb, new RelativeLayout.LayoutParams(100, 100));
        parent.layout(0, 0, 400, 100);
        thumb.layout(0, 0, 100, 100);
        List<Integer> progress = new ArrayList<>();
        thumb.setSlideSeekBarChangeListener(new SlideSeekView.OnSlideSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SlideSeekView seekBar, int value) {
                progress.add(value);
            }

            @Override
            public void onStartTrackingTouch(SlideSeekView seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SlideSeekView seekBar) {
                progress.add(-1);
            }
        });
        // Progress is the left edge over the 300 px travel times max: a finger 150 px from the
        // down point gives 150/300, so 50, and 900 is held at 300, so 100. The 10 px move starts
        // the drag without reporting progress, and the up adds -1.
        thumb.setMax(100);
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 10},
                {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 900}, {MotionEvent.ACTION_UP, 900}}) {
            // Every event uses y 50, inside the 100 px high thumb; only the action and x change.
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 50, 0));
        }
        assertEquals(Arrays.asList(50, 100, -1), progress);
        // a second drag goes on from where the first left the thumb
        for (int[] touch : new int[][]{{MotionEvent.ACTION_DOWN, 900}, {MotionEvent.ACTION_MOVE, 890},
                {MotionEvent.ACTION_MOVE, 750}, {MotionEvent.ACTION_UP, 750}}) {
            // Starting from an edge at 300, moving the finger from 900 to 750 takes the thumb back
            // 150 px to 150, which gives 50 again, then -1 on release.
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, touch[0], touch[1], 50, 0));
        }
        assertEquals(Arrays.asList(50, 100, -1, 50, -1), progress);

        Activity clickTask = start(ClickTaskActivity.class);
        // ClickTaskActivity is expected to show the given label somewhere in its view tree, and
        // its back button to finish it.
        assertTrue(texts(clickTask.getWindow().getDecorView()).contains("幸运抽奖"));
        clickTask.findViewById(R.id.iv_back).performClick();
        assertTrue(clickTask.isFinishing());
    }
}
