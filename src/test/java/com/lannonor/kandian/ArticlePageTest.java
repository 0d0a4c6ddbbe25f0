/*
 * Opens articles from the feed and drives their detail page. The page's WebView gets no real
 * engine, so the test calls its chrome and view clients and the registered JavaScript interfaces
 * "App" and "OpenImage" itself. Pager scrolls and close animations advance only when drawn, so
 * frames() draws the decor view on a 16 ms looper clock. openArticle picks a feed row through
 * NewsFeedTest's adapter, taps its title, and gets the activity started from NewsFeedTest.next().
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lannonor.kandian.activity.AdWebViewActivity;
import com.lannonor.kandian.activity.ArticleDetailActivity;
import com.lannonor.kandian.activity.ArticleMainActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.ImagesViewActivity;
import com.lannonor.kandian.adapter.ArticlesAdapter;
import com.lannonor.kandian.fragment.ArticleDetailFragment;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.FontSizeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import static com.lannonor.kandian.NewsFeedTest.adapter;
import static com.lannonor.kandian.NewsFeedTest.next;
import static com.lannonor.kandian.NewsFeedTest.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticlePageTest extends AppTest {

    /** The page's inner web view, whose engine the test plays. */
    static WebView web(Activity detail) {
        // R.id.webview is a container, and the WebView itself is its first child.
        return (WebView) ((ViewGroup) detail.findViewById(R.id.webview)).getChildAt(0);
    }

    /** The engine reports the page loaded. */
    static void loaded(Activity detail) {
        WebView web = web(detail);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        idleFor(100);
    }

    /** Frames drawn for ms, as the screen draws them while the pager settles (scrolls run on draw). */
    static void frames(Activity activity, long ms) {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the window must already be laid out with a nonzero
        // size, or createBitmap throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // One frame per 16 ms of looper time. For example, 500 ms gives 32 draws (t = 0, 16, …,
        // 496).
        for (long t = 0; t < ms; t += 16) {
            idleFor(16);
            decor.draw(canvas);
        }
    }

    /** The n-th article row of the feed, opened. */
    static Activity openArticle(FragmentActivity feed, int n) throws Exception {
        waitUntil(() -> adapter(feed).getList().size() > 0);
        // Ad rows are skipped, so n counts articles only. get() throws when the list holds fewer
        // than n + 1 articles.
        ArticleInfo article = adapter(feed).getList().stream().filter(a -> !a.isAd).skip(n).findFirst().get();
        RecyclerView rv = (RecyclerView) NewsFeedTest.shownPage(feed).getView().findViewById(R.id.rv_articles);
        // Top-list rows come before the list in the adapter. For example, 2 top rows and list
        // index 3 scroll to position 5.
        rv.scrollToPosition(adapter(feed).getTopList().size() + adapter(feed).getList().indexOf(article));
        idleFor(100);
        tap(root(feed), article.title);
        return next().get();
    }

    @Test
    public void articlePage() throws Exception {
        // Font size 2 shows up below as a text zoom of 150.
        FontSizeUtils.setFontSize(RuntimeEnvironment.getApplication(), 2);
        FragmentActivity feed = start(ArticleMainActivity.class);
        Activity detail = openArticle(feed, 0);
        assertEquals(ArticleDetailActivity.class, detail.getClass());
        WebView web = web(detail);
        ShadowWebView engine = shadowOf(web);
        assertTrue(engine.getLastLoadDataWithBaseURL().data.contains("<h2>军营开放日，市民近距离走进军营</h2>"));
        assertEquals(150, web.getSettings().getTextZoom());
        // No user logged in during this test, so the reading timer stays hidden.
        assertEquals("no reading timer when logged out", View.GONE, detail.findViewById(R.id.ll_read_timer_container).getVisibility());

        // The engine loads the page, then the page script reports its height.
        loaded(detail);
        ((ArticleDetailFragment) engine.getJavascriptInterface("App")).resize(2000);
        idleFor(100);
        View webFrame = detail.findViewById(R.id.webview);
        assertTrue(webFrame.getHeight() < 2000);
        tap(root(detail), "展开全文");
        assertEquals(2000, webFrame.getHeight());
        assertTrue(find(root(detail), "展开全文") == null);

        // Related articles with ads at 0, 3, 6, 9, 12, and more of them when pulled up at the end.
        waitUntil(() -> find(root(detail), "相关推荐") != null);
        RecyclerView related = detail.findViewById(R.id.rv_recommend);
        // Fifteen related rows, with D at positions 0, 3, 6, 9 and 12, where the comment above
        // puts the ads.
        assertEquals("DAADAADAADAADAA", NewsFeedTest.rows((ArticlesAdapter) related.getAdapter()));
        ReadRewardTest.loadMoreRelated(detail);
        // Pulling up at the end adds a second page, bringing the adapter to 30 rows.
        assertEquals(30, related.getAdapter().getItemCount());

        // An image tapped in the page opens the viewer at that image.
        ((ArticleDetailFragment.OpenImage) engine.getJavascriptInterface("OpenImage"))
                .openImage("http://api.newsfeed.example:808/static/news_1.png,", "http://api.newsfeed.example:808/static/news_1.png");
        ActivityController<? extends Activity> images = next();
        assertEquals(ImagesViewActivity.class, images.get().getClass());
        // The trailing comma adds no empty entry, so the list holds the one address.
        assertEquals(Arrays.asList("http://api.newsfeed.example:808/static/news_1.png"), images.get().getIntent().getSerializableExtra("images"));
        ViewPager pager = images.get().findViewById(R.id.viewpager);
        pager.getChildAt(0).performClick();
        // Tapping the shown image closes the viewer.
        assertTrue(images.get().isFinishing());
        // An image address with a query is kept too, and the viewer opens at it.
        String second = "http://api.newsfeed.example:808/static/news_2.png?w=600";
        ((ArticleDetailFragment.OpenImage) engine.getJavascriptInterface("OpenImage"))
                .openImage("http://api.newsfeed.example:808/static/news_1.png," + second + ",", second);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Arrays.asList("http://api.newsfeed.example:808/static/news_1.png", second), viewer.getSerializableExtra("images"));
        // The viewer opens at index 1, the address carrying the query.
        assertEquals(1, viewer.getIntExtra("position", -1));

        // A link in the page opens in the ad web view.
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "http://api.newsfeed.example:808/static/market.html");
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://api.newsfeed.example:808/static/market.html", link.getStringExtra("url"));

        detail.findViewById(R.id.iv_back).performClick();
        // The close only finishes on drawn frames.
        frames(detail, 500);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void linkWithoutArticleClosesThePage() throws Exception {
        // No data, a link without json, and a link with cut-off json each make the page finish at
        // once.
        for (String link : new String[]{null, "kandian://article", "kandian://article?json=%7B%22id%22"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class);
            assertTrue(link, start(ArticleDetailActivity.class, link == null ? intent : intent.setData(Uri.parse(link))).isFinishing());
        }
    }

    @Test
    public void swipeAndHomeCloseTheArticle() throws Exception {
        ConfigUtils.setBoolean(RuntimeEnvironment.getApplication(), "agree_privacy", true);
        // Home is built after privacy is agreed (skipping the first-run dialog), then backgrounded
        // so it can be brought back later.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        home.pause().stop();
        FragmentActivity feed = start(ArticleMainActivity.class);
        Activity detail = openArticle(feed, 0);
        NewsFeedTest.drag(detail.findViewById(R.id.viewpager), 40, 20, 250, 0);
        frames(detail, 500);
        // After the drag, the drawn frames let the pager settle and close the article.
        assertTrue("swiped away", detail.isFinishing());

        Activity again = openArticle(feed, 0);
        assertFalse(again.isFinishing());
        home.start().resume();
        // Bringing home back to the front finishes the open article.
        assertTrue("closed when home comes back", again.isFinishing());
    }
}
