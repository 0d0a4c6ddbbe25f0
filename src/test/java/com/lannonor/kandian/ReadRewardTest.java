/*
 * Robolectric tests of the reading reward on the article detail screen, where read articles are
 * counted per day and the fifth lets the reader claim a reward once. Helpers load the article page
 * and its related list, scroll the page, pull up for more related items and tap the read timer.
 * The tests then check toasts, the timer's claim marker, the reward dialog and the counts kept by
 * the test servers. Sleeps of just over ten seconds and one second come between scroll steps, and
 * an article is expected to count only on a scroll made after them.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannonor.kandian.dialog.ReadRewardDialog;
import com.lannonor.kandian.fragment.ArticleDetailFragment;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DateUtils;
import com.lannonor.kandian.utils.ReadTimeUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static com.lannonor.kandian.ArticlePageTest.web;
import static com.lannonor.kandian.NewsFeedTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadRewardTest extends AppTest {

    /** The engine loads the article, whose page is 900 px high (shown folded), and the related list. */
    static void load(Activity detail) throws Exception {
        // The shadow gives access to the JavaScript interface registered as App, and calling
        // resize(900) on it acts as the page reporting its height.
        ShadowWebView engine = shadowOf(web(detail));
        ArticlePageTest.loaded(detail);
        ((ArticleDetailFragment) engine.getJavascriptInterface("App")).resize(900);
        // Waits for the related-list label so the list exists before callers scroll.
        waitUntil(() -> find(root(detail), "相关推荐") != null);
    }

    static NestedScrollView scroll(Activity detail) {
        return detail.findViewById(R.id.scroll_view);
    }

    static int bottom(Activity detail) {
        NestedScrollView scroll = scroll(detail);
        // The largest scroll offset: the content's height minus the scroll view's visible height.
        return scroll.getChildAt(0).getHeight() - scroll.getHeight();
    }

    static void scrollTo(Activity detail, int y) {
        scroll(detail).scrollTo(0, y);
        // Idling 100 ms lets scroll handling and posted work run before callers assert.
        idleFor(100);
    }

    /** At the end of the page, pulled up for more related articles. */
    static void loadMoreRelated(Activity detail) throws Exception {
        RecyclerView related = detail.findViewById(R.id.rv_recommend);
        // The count is taken before the pull, so the wait ends only once more related items have
        // arrived.
        int count = related.getAdapter().getItemCount();
        scrollTo(detail, bottom(detail));
        NewsFeedTest.drag(detail.findViewById(R.id.recommend_refresh_layout), 100, 300, 0, -300);
        waitUntil(() -> related.getAdapter().getItemCount() > count);
    }

    static View timer(Activity detail) {
        return ((ViewGroup) detail.findViewById(R.id.ll_read_timer_container)).getChildAt(0);
    }

    static void tap(View view) {
        // A down and an up 50 ms apart at (30, 30) are sent through the view's own touch handling,
        // unlike performClick.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 30, 30, 0));
    }

    @Test
    public void fiveArticlesReadPayOnce() throws Exception {
        String phone = loginNewUser();
        FragmentActivity feed = (FragmentActivity) NewsFeedTest.openFeed().get();
        Application app = RuntimeEnvironment.getApplication();
        // Four progress steps stand for four articles read today, so the article opened next is
        // the fifth.
        ReadTimeUtils.checkReadDay(app);
        for (int i = 0; i < 4; i++) {
            ReadTimeUtils.addReadingProgress(app);   // four read earlier today
        }
        Activity detail = ArticlePageTest.openArticle(feed, 0);
        View timer = timer(detail);
        assertEquals(View.VISIBLE, timer.getVisibility());
        load(detail);
        tap(root(detail), "展开全文");
        loadMoreRelated(detail);
        Thread.sleep(10100);
        // After the ten-second wait, a 40 px scroll, more than 30 px, is the step expected to
        // count the article.
        scrollTo(detail, scroll(detail).getScrollY() - 40);
        assertEquals("已经阅读5篇文章，可以领取奖励了", latestToast());
        assertEquals(View.VISIBLE, timer.findViewById(R.id.iv_click_text).getVisibility());

        tap(timer);
        waitUntil(() -> latestDialog() instanceof ReadRewardDialog);
        Dialog dialog = latestDialog();
        // The claim is expected to pay 30 coins once, record one count under taskCount 1, hide the
        // claim marker and reset progress to 0.
        assertEquals("+30", ((TextView) dialog.findViewById(R.id.tv_gold)).getText().toString());
        assertEquals(1, TestServers.taskCount(phone, 1));
        assertEquals(30, TestServers.userInt(phone, "coin"));
        assertEquals(View.GONE, timer.findViewById(R.id.iv_click_text).getVisibility());
        assertEquals(0f, ReadTimeUtils.getReadingProgress(app), 0);

        dialog.findViewById(R.id.btn_ok).performClick();
        idleFor(1000);
        // A second tap after the dialog closes must not pay again; the sleep and idle give any
        // request time to reach the server before the count is checked.
        tap(timer);
        Thread.sleep(300);
        idleFor(1000);
        assertEquals("paid once", 1, TestServers.taskCount(phone, 1));
    }

    @Test
    public void whatCountsAsReading() throws Exception {
        loginNewUser();
        FragmentActivity feed = (FragmentActivity) NewsFeedTest.openFeed().get();
        Application app = RuntimeEnvironment.getApplication();
        // Yesterday's five articles: the progress starts again today.
        ConfigUtils.setString(app, "reading_day", DateUtils.parseYearMonthDay(System.currentTimeMillis() - 24 * 3600 * 1000L));
        ConfigUtils.setInt(app, "reading_progress", 5);

        Activity first = ArticlePageTest.openArticle(feed, 0);
        assertEquals(View.GONE, timer(first).findViewById(R.id.iv_click_text).getVisibility());
        load(first);
        scrollTo(first, bottom(first));
        loadMoreRelated(first);
        int shown = ShadowToast.shownToastCount();
        Thread.sleep(10100);
        int y = bottom(first) - 40;
        scrollTo(first, y);
        assertEquals("a folded article does not count", shown, ShadowToast.shownToastCount());
        tap(root(first), "展开全文");
        Thread.sleep(1100);
        // After the full text is opened, the related layout's top is expected to lie within 470 px
        // below y + 20, so the next steps scroll close to the list.
        assertTrue(y + 20 + 470 >= first.findViewById(R.id.ll_recommend_layout).getTop());
        scrollTo(first, y + 20);
        assertEquals("a step under 30 px does not count", shown, ShadowToast.shownToastCount());
        scrollTo(first, y + 40);
        // A 40 px step now counts the article, and the toast reports how many articles are left.
        assertEquals("再阅读4篇文章就可以领取阅读奖励了", latestToast());
        shown = ShadowToast.shownToastCount();
        Thread.sleep(1100);
        scrollTo(first, y + 80);
        assertEquals("an article counts once", shown, ShadowToast.shownToastCount());
        first.findViewById(R.id.iv_back).performClick();
        ArticlePageTest.frames(first, 500);

        // The second article counts only after the full text is opened, the related list is
        // reached and more related items are pulled in; the scroll after that counts it, leaving
        // three to go.
        Activity second = ArticlePageTest.openArticle(feed, 1);
        load(second);
        tap(root(second), "展开全文");
        scrollTo(second, 100);
        Thread.sleep(10100);
        scrollTo(second, 200);
        assertEquals("the related list not reached", shown, ShadowToast.shownToastCount());
        Thread.sleep(1100);
        scrollTo(second, bottom(second));
        assertEquals("no more related asked for", shown, ShadowToast.shownToastCount());
        loadMoreRelated(second);
        Thread.sleep(1100);
        scrollTo(second, bottom(second) - 40);
        assertEquals("再阅读3篇文章就可以领取阅读奖励了", latestToast());
    }
}
