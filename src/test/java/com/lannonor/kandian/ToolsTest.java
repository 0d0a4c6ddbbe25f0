/*
 * Tests the home grid's content tools from start to end in Robolectric. Each test taps a tile by
 * its title, waits on the screen it opens, and checks rows, paging, refresh, local toggles and the
 * retry text against the server's canned replies. Small helpers find the list (rv_list), a
 * laid-out row, visibility and texts under any root view, while pullUp and autoRefresh drive
 * SmartRefreshLayout the way a finger would. Outages are switched on by setting the system
 * property stubserver.down to a path before an action and clearing it afterwards; serverUp clears
 * it after every test.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lannonor.kandian.activity.HistoryTodayActivity;
import com.lannonor.kandian.activity.JieMengActivity;
import com.lannonor.kandian.activity.Joke2Activity;
import com.lannonor.kandian.activity.JokeActivity;
import com.lannonor.kandian.activity.RecipeActivity;
import com.lannonor.kandian.activity.RecipeDetailActivity;
import com.lannonor.kandian.activity.WanNianLiActivity;
import com.lannonor.kandian.activity.XingZuoActivity;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The home grid's tools (J26-J32) against the replacements of the outside APIs.
 */
public class ToolsTest extends AppTest {

    /**
     * Text the screens put in tv_empty when a load fails; tapping that view retries the load.
     */
    private static final String ERROR = "网络异常，点击重试";

    /**
     * Runs after each test, pass or fail, so a test that stops on an assertion while a path is
     * down does not leave that outage set for the tests after it.
     */
    @After
    public void serverUp() {
        System.clearProperty("stubserver.down");
    }

    /** Taps the home grid's tile with this title and shows the screen it opens. */
    private static Activity openTile(String title) throws Exception {
        GridView grid = home().findViewById(R.id.gv_kandian);
        // Only the grid's current child views are searched, so the tile must be laid out; when no
        // title matches, the method throws instead of returning null.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (title.equals(((TextView) tile.findViewById(R.id.tv_title)).getText().toString())) {
                tile.findViewById(R.id.content_view).performClick();
                return startNext();
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /**
     * Searches under any root, so it works for an activity's decor view and for a fragment's view;
     * the count is the adapter's, so rows not yet laid out are counted too.
     */
    private static int count(View list) {
        return ((RecyclerView) list.findViewById(R.id.rv_list)).getAdapter().getItemCount();
    }

    private static int count(Activity a) {
        return count(screen(a));
    }

    private static View row(Activity a, int index) {
        RecyclerView rv = a.findViewById(R.id.rv_list);
        // findViewHolderForAdapterPosition gives null for a position that has no laid-out holder,
        // so the list is scrolled there and idled for a layout pass before the lookup.
        rv.scrollToPosition(index);
        idleFor(100);
        return rv.findViewHolderForAdapterPosition(index).itemView;
    }

    private static boolean shown(Activity a, int id) {
        return shown(screen(a), id);
    }

    private static boolean shown(View v, int id) {
        return v.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end and pulls up there, as a finger does; true if a load started. */
    private static boolean pullUp(Activity a) {
        RecyclerView rv = a.findViewById(R.id.rv_list);
        // Images arriving make rows taller: scroll on until the end holds after a frame.
        for (int i = 0; i < 50 && rv.canScrollVertically(1); i++) {
            // The loop stops after 50 steps, so a list that keeps growing cannot keep this loop
            // running.
            rv.scrollBy(0, 2000);
            idleFor(100);
        }
        SmartRefreshLayout layout = a.findViewById(R.id.refresh_layout);
        // The drag runs from y 400 up to 40 px plus 140 dp higher; at density 2.0, end = 400 - 40
        // - 280 = 80, a 320 px pull, so the distance covers the same dp on any screen.
        float y = 400;
        float end = y - 40 - 140 * a.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // All four events share one timestamp; only their order and positions make the gesture.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y - 40, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, end, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, end, 0));
        // Read right after ACTION_UP: true only if this gesture started a load-more.
        return layout.isLoading();
    }

    /** Pulls up for the next page and waits until the list has this many rows. */
    private static void nextPage(final Activity a, final int rows) throws Exception {
        assertTrue("a load starts", pullUp(a));
        // Waits on both the row total and the end of loading, so the next pull never starts while
        // this page is still finishing.
        waitUntil(() -> count(a) == rows && !((SmartRefreshLayout) a.findViewById(R.id.refresh_layout)).isLoading());
    }

    private static void noMoreData(Activity a) {
        // The count is taken before the pull so the check can show that no rows were added as well
        // as that no load began.
        int rows = count(a);
        assertFalse("no load after the end", pullUp(a));
        assertEquals(rows, count(a));
    }

    /** Pulls down for a refresh and waits until it has ended with the list at this many rows. */
    private static void refresh(final Activity a, final int rows) throws Exception {
        final SmartRefreshLayout layout = a.findViewById(R.id.refresh_layout);
        // autoRefresh answers whether a refresh began; waiting also for isRefreshing to turn false
        // lets the header settle before the next step.
        assertTrue("a refresh starts", layout.autoRefresh());
        waitUntil(() -> count(a) == rows && !layout.isRefreshing());
    }

    @Test
    public void shortJokesShowTextAndImageRowsWithoutVideosToTheEnd() throws Exception {
        final Activity a = openTile("搞笑段子");
        assertEquals(Joke2Activity.class, a.getClass());
        waitUntil(() -> count(a) > 0);
        // 20 jokes a page; the page's one video is dropped.
        assertEquals(19, count(a));
        // A row's texts come in view order: content, the label, and at index 3 the time line.
        List<String> first = texts(row(a, 0));
        assertTrue(first.get(0).startsWith("小明问爸爸"));
        assertEquals("神评论", first.get(1));
        assertTrue(first.get(3).startsWith("发布于 20"));
        // Row 0 of the first page carries only text, and row 4 has an image.
        assertFalse("a text row has no image", row(a, 0).findViewById(R.id.iv_image).isShown());
        assertTrue("an image row shows it", row(a, 4).findViewById(R.id.iv_image).isShown());
        // Totals are cumulative: 19 + 18 = 37, then 37 + 14 = 51.
        nextPage(a, 37);
        nextPage(a, 51);
        // The fourth page is empty: no more data.
        assertTrue(pullUp(a));
        // The empty page still starts a load, so its end is awaited before checking that the next
        // pull starts none.
        waitUntil(() -> !((SmartRefreshLayout) a.findViewById(R.id.refresh_layout)).isLoading());
        noMoreData(a);
        // A refresh brings the first page again in place of the rows, and paging goes on from it.
        refresh(a, 19);
        // The same first joke as before the paging shows the refresh replaced the rows instead of
        // appending to them.
        assertTrue(texts(row(a, 0)).get(0).startsWith("小明问爸爸"));
        nextPage(a, 37);
    }

    @Test
    public void recipesPageByNextAndOpenTheirDetail() throws Exception {
        final Activity a = openTile("美食菜谱");
        assertEquals(RecipeActivity.class, a.getClass());
        // Ten recipes a page: 10, 20, 30, then a last page of 2 for 32 in all.
        waitUntil(() -> count(a) == 10);
        assertEquals("番茄炒蛋", text(row(a, 0), R.id.tv_title));
        assertTrue(text(row(a, 0), R.id.tv_desc).startsWith("配料："));
        nextPage(a, 20);
        nextPage(a, 30);
        // The last page has no "next": its rows come, then no more data.
        nextPage(a, 32);
        noMoreData(a);
        // A refresh fetches the first page again in place of the rows, and paging goes on from it.
        refresh(a, 10);
        nextPage(a, 20);

        // After the refresh, row 0 is again the first recipe, so its detail screen carries the
        // same title.
        row(a, 0).performClick();
        final Activity d = startNext();
        assertEquals(RecipeDetailActivity.class, d.getClass());
        waitUntil(() -> shown(d, R.id.ll_content_layout));
        // The detail screen's texts start with the title and include the labels, an ingredient
        // with its amount, and steps numbered as "1. ".
        List<String> all = texts(screen(d));
        assertEquals("番茄炒蛋", all.get(0));
        assertTrue(all.contains("做法"));
        assertTrue(all.contains("用时"));
        assertTrue(all.contains("番茄"));
        assertTrue(all.contains("2个"));
        assertTrue(all.stream().anyMatch(s -> s.startsWith("1. ")));
    }

    @Test
    public void historyTodayListsTheDaysEvents() throws Exception {
        final Activity a = openTile("历史上的今天");
        assertEquals(HistoryTodayActivity.class, a.getClass());
        waitUntil(() -> count(a) > 0);
        List<String> first = texts(row(a, 0));
        // The first text is a date of digits with year, month and day characters; the second, the
        // event, must not be empty.
        assertTrue(first.get(0).matches("\\d+年\\d+月\\d+日"));
        assertFalse(first.get(1).isEmpty());
    }

    @Test
    public void jokesPageToAShortLastPageAndToggleLocally() throws Exception {
        final Activity a = openTile("开心笑话");
        assertEquals(JokeActivity.class, a.getClass());
        waitUntil(() -> count(a) == 20);
        String newest = text(row(a, 0), R.id.tv_content);
        assertTrue(text(row(a, 0), R.id.tv_time).startsWith("发布于 20"));
        // Each tap is followed by an idle so the row is redrawn before its state is read.
        row(a, 0).findViewById(R.id.tv_xiao).performClick();
        idleFor(100);
        assertTrue(row(a, 0).findViewById(R.id.tv_xiao).isSelected());
        row(a, 0).findViewById(R.id.tv_ku).performClick();
        idleFor(100);
        assertTrue(row(a, 0).findViewById(R.id.tv_ku).isSelected());
        // Selecting tv_ku clears tv_xiao in the same row and leaves other rows alone; no server
        // reply is awaited, so the toggle happens in the app.
        assertFalse(row(a, 0).findViewById(R.id.tv_xiao).isSelected());
        assertFalse(row(a, 1).findViewById(R.id.tv_ku).isSelected());

        // A failed page keeps the rows; the next pull asks for the same page again.
        System.setProperty("stubserver.down", "/joke/");
        // The pull still starts a load; the failure ends it with the 20 rows kept and no empty
        // text shown.
        assertTrue(pullUp(a));
        waitUntil(() -> !((SmartRefreshLayout) a.findViewById(R.id.refresh_layout)).isLoading());
        assertEquals(20, count(a));
        assertFalse(shown(a, R.id.tv_empty));
        System.clearProperty("stubserver.down");
        // Reaching 40 after the outage shows that the failed page was asked for again instead of
        // being skipped.
        nextPage(a, 40);
        // 45 text jokes: the third page is short, so it is the last.
        nextPage(a, 45);
        noMoreData(a);
        // A refresh brings the newest page again in place of the rows, and paging goes on from it.
        refresh(a, 20);
        // Same content as the newest row before paging, so the refresh starts again from the first
        // page.
        assertEquals(newest, text(row(a, 0), R.id.tv_content));
        nextPage(a, 40);
    }

    @Test
    public void horoscopeFetchesEachPeriodOnceForEachSign() throws Exception {
        // Cast because page looks the sign pages up in the support fragment manager.
        final FragmentActivity a = (FragmentActivity) openTile("星座运势");
        assertEquals(XingZuoActivity.class, a.getClass());
        // The indicator's texts are the twelve sign titles in tab order, the first being the one
        // used below.
        List<String> titles = texts(a.findViewById(R.id.magic_indicator));
        assertEquals(12, titles.size());
        assertEquals("白羊座", titles.get(0));
        final View aries = page(a, "白羊座");
        waitUntil(() -> shown(aries, R.id.ll_content_layout));
        String today = text(aries, R.id.tv_info);
        assertTrue(today.startsWith("速配星座："));
        for (int id : new int[]{R.id.tv_tomorrow, R.id.tv_week, R.id.tv_month, R.id.tv_year}) {
            aries.findViewById(id).performClick();
            assertTrue(aries.findViewById(id).isSelected());
            // Checked right after the click: a progress bar shown at once means this period sent a
            // request.
            assertTrue("fetched", shown(aries, R.id.loading_progressbar));
            waitUntil(() -> shown(aries, R.id.ll_content_layout));
        }
        assertTrue(text(aries, R.id.tv_info).contains("年度密码"));
        aries.findViewById(R.id.tv_week).performClick();
        // Fetched once: shown again at once from memory.
        assertFalse(shown(aries, R.id.loading_progressbar));
        // The week text is back on screen without a new load.
        assertTrue(text(aries, R.id.tv_info).startsWith("日期："));
        aries.findViewById(R.id.tv_today).performClick();
        // Returning to today shows exactly the first text, kept since the page opened.
        assertEquals(today, text(aries, R.id.tv_info));

        clickText(a.findViewById(R.id.magic_indicator), "天蝎座");
        // The idle lets the pager switch before the scorpio page is looked up; that page loads its
        // own text, unlike the aries one.
        idleFor(100);
        final View scorpio = page(a, "天蝎座");
        waitUntil(() -> shown(scorpio, R.id.ll_content_layout));
        assertNotEquals(today, text(scorpio, R.id.tv_info));
    }

    @Test
    public void horoscopeShowsAFetchedPeriodAgainAfterAFailedOne() throws Exception {
        final FragmentActivity a = (FragmentActivity) openTile("星座运势");
        final View aries = page(a, "白羊座");
        waitUntil(() -> shown(aries, R.id.ll_content_layout));
        String today = text(aries, R.id.tv_info);
        // Stays set until serverUp clears it after the test, so every constellation request after
        // this line fails.
        System.setProperty("stubserver.down", "/constellation/");
        aries.findViewById(R.id.tv_tomorrow).performClick();
        waitUntil(() -> shown(aries, R.id.tv_empty));
        aries.findViewById(R.id.tv_today).performClick();
        // Today was fetched before the outage, so it shows again at once, with no wait, and hides
        // the empty text.
        assertTrue(shown(aries, R.id.ll_content_layout));
        assertFalse(shown(aries, R.id.tv_empty));
        assertEquals(today, text(aries, R.id.tv_info));
    }

    private static View page(FragmentActivity a, String sign) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Matches on the "xingzuo" argument, so every fragment in the manager must have
            // arguments, or getArguments() gives null and this call throws.
            if (sign.equals(f.getArguments().getString("xingzuo"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + sign);
    }

    private static void clickText(View root, String text) {
        // The return only ends this subtree: the parent loop goes on to the siblings, so every
        // TextView with this text is clicked, not only the first.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    @Test
    public void dreamLookupRefusesAnEmptyWordAndReplacesResultsPerQuery() throws Exception {
        final Activity a = openTile("周公解梦");
        assertEquals(JieMengActivity.class, a.getClass());
        EditText word = a.findViewById(R.id.et_word);
        a.findViewById(R.id.btn_jiemeng).performClick();
        // An empty word gives a toast and starts no load.
        assertEquals("关键词不能为空", latestToast());
        assertFalse(shown(a, R.id.loading_progressbar));

        word.setText("蛇");
        a.findViewById(R.id.btn_jiemeng).performClick();
        // Checked right after the click, before any reply can come.
        assertTrue("loading", shown(a, R.id.loading_progressbar));
        waitUntil(() -> count(a) > 0);
        assertEquals("蛇", text(row(a, 0), R.id.tv_title));
        assertTrue(text(row(a, 0), R.id.tv_content).contains("梦见蛇"));

        word.setText("梦见水");
        a.findViewById(R.id.btn_jiemeng).performClick();
        waitUntil(() -> !shown(a, R.id.loading_progressbar));
        // The second query replaces the first query's rows instead of adding to them: one row
        // only.
        assertEquals(1, count(a));
        assertEquals("水", text(row(a, 0), R.id.tv_title));

        // A word the API knows nothing of gets the retry text; retry asks with the edited word.
        word.setText("外星人");
        a.findViewById(R.id.btn_jiemeng).performClick();
        waitUntil(() -> shown(a, R.id.tv_empty));
        assertEquals(ERROR, text(screen(a), R.id.tv_empty));
        word.setText("蛇");
        // The retry reads et_word again, so the word edited after the failure is the one asked
        // for.
        a.findViewById(R.id.tv_empty).performClick();
        waitUntil(() -> shown(a, R.id.ll_content_layout));
        assertEquals("蛇", text(row(a, 0), R.id.tv_title));
    }

    @Test
    public void calendarShowsToday() throws Exception {
        final Activity a = openTile("万年历");
        assertEquals(WanNianLiActivity.class, a.getClass());
        waitUntil(() -> shown(a, R.id.ll_content_layout));
        View v = screen(a);
        // Each field is checked by its fixed parts only, so the test holds on any date.
        assertTrue(text(v, R.id.tv_date).contains("星期"));
        assertTrue(text(v, R.id.tv_lunar).contains("年"));
        assertTrue(text(v, R.id.tv_suit).startsWith("宜："));
        assertTrue(text(v, R.id.tv_avoid).startsWith("忌："));
    }

    /** Opens the screen while its API is down, sees the retry text, and retries once it is up. */
    private static void failThenRetry(String path, Callable<View> open, final Predicate<View> loaded) throws Exception {
        // The path is set before open.call, because opening is what starts the first request;
        // hence a Callable rather than a ready view.
        System.setProperty("stubserver.down", path);
        final View v = open.call();
        waitUntil(() -> shown(v, R.id.tv_empty));
        assertFalse(shown(v, R.id.ll_content_layout));
        // In the failed state only tv_empty is visible: neither content nor progress bar.
        assertFalse(shown(v, R.id.loading_progressbar));
        assertEquals(ERROR, text(v, R.id.tv_empty));
        System.clearProperty("stubserver.down");
        v.findViewById(R.id.tv_empty).performClick();
        // Checked right after the tap: the progress bar replaces the retry text before any reply.
        assertTrue("loading", shown(v, R.id.loading_progressbar));
        assertFalse(shown(v, R.id.tv_empty));
        waitUntil(() -> loaded.test(v));
    }

    private static View screen(Activity a) {
        // The decor view is the window's root, so searches from it reach every view of the
        // activity.
        return a.getWindow().getDecorView();
    }

    @Test
    public void failedRepliesShowTheRetryTextWhoseTapReloads() throws Exception {
        // A one-element array lets the recipe lambda keep the list activity for the detail step,
        // since a lambda can only capture effectively final locals.
        final Activity[] list = new Activity[1];
        failThenRetry("/getJoke", () -> screen(openTile("搞笑段子")), v -> count(v) == 19);
        failThenRetry("/api/v1/recipe/", () -> screen(list[0] = openTile("美食菜谱")), v -> count(v) == 10);
        // Must follow the recipe-list call, which fills list[0]; tapping its first row opens the
        // detail that the path of recipe 101 serves.
        failThenRetry("/api/v1/recipe/101", () -> {
            row(list[0], 0).performClick();
            return screen(startNext());
        }, v -> shown(v, R.id.ll_content_layout) && text(v, R.id.tv_title).equals("番茄炒蛋"));
        failThenRetry("/todayOnhistory/", () -> screen(openTile("历史上的今天")), v -> count(v) > 0);
        failThenRetry("/joke/", () -> screen(openTile("开心笑话")), v -> count(v) == 20);
        // The horoscope check runs on the sign page's fragment view instead of the decor view.
        failThenRetry("/constellation/", () -> page((FragmentActivity) openTile("星座运势"), "白羊座"),
                v -> text(v, R.id.tv_info).startsWith("速配星座："));
        failThenRetry("/calendar/", () -> screen(openTile("万年历")), v -> shown(v, R.id.ll_content_layout));
    }
}
