/*
 * Tests of the article feed. They cover opening it from the read task, switching channels and
 * restoring the last channel, editing channels in the manager, cached rows of an unknown type,
 * cursor paging with ads in the list, and how load-more ends. Helpers build touch gestures (drag,
 * pull, touchRow) and find the visible channel page (shownPage). rows turns the adapter into a
 * letter string, so a whole layout of articles, ads, pinned rows and the marker row can be
 * compared at once. Restarts read what the destroyed activity left in the article cache and the
 * config store, so the order of start, destroy and start again matters.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannonor.kandian.activity.ArticleDetailActivity;
import com.lannonor.kandian.activity.ArticleMainActivity;
import com.lannonor.kandian.activity.ChannelManagerActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.adapter.ArticlesAdapter;
import com.lannonor.kandian.fragment.ReadFragment;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.ArticleCacheUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewsFeedTest extends AppTest {


    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** A finger put down on the view, moved by dx, dy in steps, and lifted. */
    static void drag(View view, float x, float y, float dx, float dy) {
        // All events share one down time. Ten moves, 10 ms apart, each cover a tenth of dx and dy:
        // a dy of 300 moves 30 px per step. The up event comes at +110 ms, and 300 ms of idling
        // then lets the resulting refresh or load begin.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idleFor(300);
    }

    /** Pull down at the top of the page's list (refresh) or, for dy < 0, up at its end (load more). */
    static void pull(View page, float dy) {
        RecyclerView rv = page.findViewById(R.id.rv_articles);
        // For a pull up, the list is first scrolled to its last item, so the refresh layout reads
        // the upward drag as load-more rather than a list scroll.
        if (dy < 0) {
            rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            idleFor(100);
        }
        drag(page.findViewById(R.id.refresh_layout), 100, 200, 0, dy);
    }

    /** The channel page shown in the feed. */
    static ReadFragment shownPage(FragmentActivity feed) {
        // The first fragment of the activity hosts the channel pages in its child manager. The
        // first child that is both user-visible and has a view is returned, or null when no page
        // is showing.
        Fragment main = feed.getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : main.getChildFragmentManager().getFragments()) {
            if (f.getUserVisibleHint() && f.getView() != null) {
                return (ReadFragment) f;
            }
        }
        return null;
    }

    static ArticlesAdapter adapter(FragmentActivity feed) {
        return (ArticlesAdapter) ((RecyclerView) shownPage(feed).getView().findViewById(R.id.rv_articles)).getAdapter();
    }

    /** The list's rows as the user sees them: A article, T pinned, D ad, M the "read up to here" row. */
    static String rows(ArticlesAdapter adapter) {
        // Pinned rows come first as T, then each list item: D if it is an ad, M if its type is -1,
        // otherwise A. For example, TTADA means two pinned rows, an article, an ad and an article.
        StringBuilder sb = new StringBuilder();
        for (ArticleInfo a : adapter.getTopList()) {
            sb.append('T');
        }
        for (ArticleInfo a : adapter.getList()) {
            sb.append(a.isAd ? 'D' : a.type == -1 ? 'M' : 'A');
        }
        return sb.toString();
    }

    /** A finger on the row of the list that shows text: a tap, or held for a long press and moved by dy. */
    static void touchRow(RecyclerView rv, String text, float dy) {
        View row = find(rv, text);
        // Climbs to the direct child of the RecyclerView, so the coordinates below are in the
        // list's own frame.
        while (row.getParent() != rv) {
            row = (View) row.getParent();
        }
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A dy of 0 gives a plain tap. Otherwise the finger is held 600 ms for a long press, then
        // moved half and then all of dy before lifting, which reorders the row.
        if (dy != 0) {
            idleFor(600);
            // No idling while held: the helper's edge scroll runs once a frame until the finger lifts.
            for (int i = 1; i <= 2; i++) {
                rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + dy * i / 2, 0));
            }
        }
        rv.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + dy, 0));
        // Lets the drop or click and its animations finish before the caller reads the list.
        idleFor(500);
    }

    static ActivityController<? extends Activity> next() throws Exception {
        // Takes the intent the last tap started, builds its activity from that same intent, and
        // runs it through setup to resumed. It fails if nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        idleFor(100);
        return controller;
    }

    /** The read task's row on the task tab opens the feed. */
    static ActivityController<? extends Activity> openFeed() throws Exception {
        HomeActivity home = home();
        tap(root(home), "任务");
        // The task list loads asynchronously. Selecting row 0 scrolls it to the top so the read
        // task's button is laid out and can be tapped by its text.
        waitUntil(() -> ((ListView) home.findViewById(R.id.lv_daily_task)).getCount() > 0);
        ((ListView) home.findViewById(R.id.lv_daily_task)).setSelection(0);
        idleFor(100);
        tap(root(home), "去阅读");
        return next();
    }

    @Test
    public void feedFromTheReadTask() throws Exception {
        loginNewUser();
        ActivityController<? extends Activity> controller = openFeed();
        FragmentActivity feed = (FragmentActivity) controller.get();
        assertEquals(ArticleMainActivity.class, feed.getClass());
        // Waits for an ad row, so that articles and ads have both arrived before the texts are
        // checked.
        waitUntil(() -> rows(adapter(feed)).contains("D"));
        List<String> shown = texts(root(feed));
        assertTrue(shown.containsAll(Arrays.asList("头条", "科技", "财经", "体育", "旅游", "新手必看：看新闻也能赚金币", "置顶")));
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.startsWith("广告 ")));
        String title = adapter(feed).getList().get(0).title;
        tap(root(feed), title);
        Intent detail = shadowOf(feed).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(title, ((ArticleInfo) detail.getSerializableExtra("articleInfo")).title);
        // The opened article's row shows as read through its selected state.
        assertTrue("read row", find(root(feed), title).isSelected());

        tap(root(feed), "科技");
        // Waits for both the page's channel argument and a non-empty list, because switching tabs
        // creates the page before its articles load.
        waitUntil(() -> "科技".equals(shownPage(feed).getArguments().getString("channelName")) && adapter(feed).getList().size() > 0);
        assertTrue(find(shownPage(feed).getView(), "新型储能电池通过安全测试，充电速度提升三成") != null);
        // The first feed is destroyed before the second starts, so the restart reads only the
        // saved channel and the cached lists.
        controller.pause().stop().destroy();

        // The next start: the last channel again, its list from the cache, the read row still read.
        FragmentActivity again = start(ArticleMainActivity.class);
        assertEquals("科技", shownPage(again).getArguments().getString("channelName"));
        assertTrue(find(shownPage(again).getView(), "新型储能电池通过安全测试，充电速度提升三成") != null);
        tap(root(again), "头条");
        // The cached headline list holds eight articles, not counting ads.
        assertEquals(8, adapter(again).getList().stream().filter(a -> !a.isAd).count());
        assertTrue("read row", find(shownPage(again).getView(), title).isSelected());
    }

    @Test
    public void channelManagerOnAFirstRun() throws Exception {
        // No login and no earlier run, so the feed starts from the default channel set.
        ActivityController<ArticleMainActivity> feedController = Robolectric.buildActivity(ArticleMainActivity.class).setup();
        ArticleMainActivity feed = feedController.get();
        waitUntil(() -> adapter(feed).getList().size() > 0);
        feed.findViewById(R.id.iv_edit).performClick();
        // The feed opens the manager for a result. The test starts it by hand with that intent and
        // feeds its result back further down.
        Intent open = shadowOf(feed).getNextStartedActivityForResult().intent;
        Activity manager = start(ChannelManagerActivity.class, open);
        RecyclerView likes = manager.findViewById(R.id.rv_like_channels);
        RecyclerView more = manager.findViewById(R.id.rv_more_channels);
        assertEquals(Arrays.asList("头条", "科技", "财经", "体育", "娱乐", "汽车", "军事", "健康", "教育", "游戏", "旅游"), texts(likes));
        assertEquals(0, texts(more).size());

        // Each drag is a long press moved a little more than one row's height, up for the first
        // and down for the second. The order after both drags is asserted next.
        touchRow(likes, "军事", -likes.getChildAt(0).getHeight() - 10);
        touchRow(likes, "科技", likes.getChildAt(0).getHeight() + 10);
        assertEquals(Arrays.asList("头条", "科技", "军事", "财经"), texts(likes).subList(0, 4));

        // In edit mode, a tap on a liked channel moves it to the more list. The tap on the first
        // channel leaves it in place, as the later lists show.
        tap(root(manager), "编辑");
        assertTrue(find(manager.getWindow().getDecorView(), "完成") != null);
        touchRow(likes, "头条", 0);
        touchRow(likes, "体育", 0);
        touchRow(likes, "娱乐", 0);
        assertEquals(Arrays.asList("体育", "娱乐"), texts(more));
        // Tapping a channel in the more list appends it to the end of the liked list.
        tap(more, "娱乐");
        assertEquals(Arrays.asList("头条", "科技", "军事", "财经", "汽车", "健康", "教育", "游戏", "旅游", "娱乐"), texts(likes));
        assertEquals(Arrays.asList("体育"), texts(more));
        // Once editing is done, tapping a channel closes the manager with a result.
        tap(root(manager), "完成");
        touchRow(likes, "汽车", 0);
        assertTrue(manager.isFinishing());

        // Delivers the manager's result code and intent to the feed. The feed then shows the
        // tapped channel and rebuilds its tabs in the edited order.
        shadowOf(feed).receiveResult(open, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
        waitUntil(() -> "汽车".equals(shownPage(feed).getArguments().getString("channelName")) && adapter(feed).getList().size() > 0);
        assertTrue(find(shownPage(feed).getView(), "冬季用车注意事项，这几点别忽视") != null);
        List<String> tabs = texts(feed.findViewById(R.id.magic_indicator));
        assertEquals(Arrays.asList("头条", "科技", "军事", "财经", "汽车", "健康", "教育", "游戏", "旅游", "娱乐"), tabs);
    }

    @Test
    public void aCachedRowOfAnUnknownTypeShowsEmpty() throws Exception {
        // The cached list places a row of type 5 before a normal one. The channel's fetch time is
        // stamped now, so the feed starts from this cache.
        ArticleInfo unknown = new ArticleInfo();
        unknown.id = 2;
        unknown.type = 5;
        ArticleInfo known = new ArticleInfo();
        known.id = 1;
        known.title = "缓存中的文章";
        ArticleCacheUtils.saveArticles(RuntimeEnvironment.getApplication(), "头条", Arrays.asList(unknown, known));
        ConfigUtils.setLong(RuntimeEnvironment.getApplication(), "last_get_articles_time_头条", System.currentTimeMillis());
        ArticleMainActivity feed = start(ArticleMainActivity.class);
        RecyclerView rv = shownPage(feed).getView().findViewById(R.id.rv_articles);
        // Scrolls to the end so the row after the unknown one is laid out. The test passes only if
        // that row still renders.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idleFor(100);
        assertTrue(find(rv, "缓存中的文章") != null);
    }

    /**
     * Article ids in list order, skipping ads and the type -1 marker row.
     */
    static List<Integer> ids(ArticlesAdapter adapter) {
        List<Integer> ids = new ArrayList<>();
        for (ArticleInfo a : adapter.getList()) {
            if (!a.isAd && a.type != -1) {
                ids.add(a.id);
            }
        }
        return ids;
    }

    @Test
    public void pagingByCursorWithAdsInPlace() throws Exception {
        ActivityController<ArticleMainActivity> controller = Robolectric.buildActivity(ArticleMainActivity.class).setup();
        ArticleMainActivity feed = controller.get();
        waitUntil(() -> rows(adapter(feed)).startsWith("TTA") && rows(adapter(feed)).contains("D"));
        // First page: ads at 1, 5, 9 and the last one after the page.
        assertEquals("TTADAAADAAADAD", rows(adapter(feed)));
        // A pull down refreshes. The toast counts eight new articles, and a marker row follows the
        // new page.
        pull(shownPage(feed).getView(), 300);
        waitUntil(() -> rows(adapter(feed)).contains("M"));
        assertEquals("为您推荐了8条新内容", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // A refresh goes on top: ads at 3, 7 and after it, then the "read up to here" row.
        assertEquals("TTAAADAAADAADMADAAADAAADAD", rows(adapter(feed)));
        pull(shownPage(feed).getView(), -300);
        // Waits for three pages of eight ids: the refresh, the first page and one load-more.
        waitUntil(() -> ids(adapter(feed)).size() == 24);
        assertEquals("TTAAADAAADAADMADAAADAAADADADAAADAAADAD", rows(adapter(feed)));
        List<Integer> expected = new ArrayList<>();
        // The expected ids in list order: eight counting down from 1052, then from 1060, then from
        // 1044. That is the refreshed page, the first page and the loaded page.
        for (int id : new int[]{1052, 1060, 1044}) {
            for (int i = 0; i < 8; i++) {
                expected.add(id - i);
            }
        }
        assertEquals(expected, ids(adapter(feed)));
        controller.pause().stop().destroy();

        // The next start shows the cached list (ads at 1, 5, 9, 13) and goes on from the saved cursor.
        ArticleMainActivity again = start(ArticleMainActivity.class);
        assertEquals(expected, ids(adapter(again)));
        waitUntil(() -> rows(adapter(again)).startsWith("TTAD"));
        // After the restart, the cached 24 articles show with ads at list indexes 1, 5, 9 and 13,
        // then 14 plain articles. The marker row is gone.
        assertEquals("TTADAAADAAADAAAD" + "AAAAAAAAAAAAAA", rows(adapter(again)));
        // Five pulls (size 24 through 56, stepping by 8), each waiting for the id count to grow.
        // The sixth pull below passes the end: it must finish loading without adding rows, leaving
        // 60 distinct ids.
        for (int size = 24; size < 60; size += 8) {
            int before = ids(adapter(again)).size();
            pull(shownPage(again).getView(), -300);
            waitUntil(() -> ids(adapter(again)).size() > before);
        }
        SmartRefreshLayout refresh = shownPage(again).getView().findViewById(R.id.refresh_layout);
        pull(shownPage(again).getView(), -300);
        waitUntil(() -> !refresh.isLoading());
        List<Integer> all = ids(adapter(again));
        assertEquals(60, all.size());
        assertEquals(60, all.stream().distinct().count());
    }

    @Test
    public void loadMoreEndsWhileTheStaleListRefreshesAndWhenItFailsAfterTheFeedClosed() throws Exception {
        // A first run fills the headline cache and is then destroyed.
        ActivityController<ArticleMainActivity> first = Robolectric.buildActivity(ArticleMainActivity.class).setup();
        waitUntil(() -> ids(adapter(first.get())).size() > 0);
        first.pause().stop().destroy();
        // An hour later the cached list shows and is refreshed; the app server holds its answer meanwhile.
        ConfigUtils.setLong(RuntimeEnvironment.getApplication(), "last_get_articles_time_头条", 0);
        ActivityController<ArticleMainActivity> controller = Robolectric.buildActivity(ArticleMainActivity.class);
        SmartRefreshLayout refresh;
        // Holds the monitor of the object stored under that property while setup runs and the pull
        // up is made. Both therefore happen before the refresh answer is handled.
        synchronized (System.getProperties().get("kandian.stub.servers")) {
            controller.setup();
            refresh = shownPage(controller.get()).getView().findViewById(R.id.refresh_layout);
            pull(shownPage(controller.get()).getView(), -300);
        }
        // The load-more begun during the refresh ends with the no-more toast, and loading is off.
        waitUntil(() -> "暂无更多文章".equals(latestToast()));
        assertFalse(refresh.isLoading());

        // A load that fails after the feed has closed: pulled up at the end, the answer handled only once closed.
        RecyclerView rv = shownPage(controller.get()).getView().findViewById(R.id.rv_articles);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        idleFor(100);
        System.setProperty("stubserver.down", "/one-wave-news/get-article-list");
        try {
            long t = SystemClock.uptimeMillis();
            // A hand-built drag on the refresh layout: down at y 400, moves to 380 and then 100,
            // and lifts there, a 300 px pull up. No idling happens between events, so the load has
            // started but not been answered.
            for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 380},
                    {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
                refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
            }
            // Loading has started. The activity is then destroyed, and the wait checks that the
            // failed answer, handled after closing, still ends the loading.
            assertTrue(refresh.isLoading());
            controller.pause().stop().destroy();
            waitUntil(() -> !refresh.isLoading());
        } finally {
            System.clearProperty("stubserver.down");
        }
    }
}
