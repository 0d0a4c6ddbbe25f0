/*
 * Walks one user through the banner's web page: a new user logs in, the first banner page on the
 * me tab is tapped, and the AdWebViewActivity it starts is checked. The ShadowWebView loads
 * nothing, so the test calls the activity's WebChromeClient and WebViewClient by hand and pushes
 * history entries itself. Both back-key steps depend on that history.
 */
package com.lannonor.kandian;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lannonor.kandian.activity.AdWebViewActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dialog.InvitationShareDialog;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import static com.lannonor.kandian.AccountTest.meTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10 the banner's page in AdWebViewActivity: progress, error page, history, JSBridge, share sheet. */
@Config(qualifiers = "w360dp-h800dp")
public class WebPagesTest extends AppTest {

    /** Runs the call on its own thread, as the page's JavaScript calls the bridge. */
    private static void fromPage(Runnable call) throws Exception {
        // The call runs off the main thread. The join waits for it to return, so idleFor starts
        // only after whatever the call posted.
        Thread js = new Thread(call);
        js.start();
        js.join();
        idleFor(1000);
    }

    @Test
    public void bannerPageShowsProgressErrorPageHistoryAndBridgeCalls() throws Exception {
        loginNewUser();
        View me = meTab(home());
        ViewPager banner = (ViewPager) ((android.view.ViewGroup) me.findViewById(R.id.banner_relative)).getChildAt(0);
        // The banner's pages arrive later, so clicking at once could find no child to click.
        waitUntil(() -> banner.getChildCount() > 0);
        banner.getChildAt(0).performClick();
        AdWebViewActivity page = (AdWebViewActivity) startNext();
        assertTrue(texts(page.getWindow().getDecorView()).contains("金币商城上新啦"));
        WebView web = page.findViewById(R.id.webview);
        ShadowWebView engine = shadowOf(web);
        String market = "http://api.newsfeed.example:808/static/market.html";
        // Only the part before the first "&" is compared, so later parameters go unchecked. For
        // example, "…market.html?user_id=7&t=1" becomes "…market.html?user_id=7". The URL must
        // contain an "&", or substring(0, -1) throws.
        assertEquals(market + "?user_id=" + MyApplication.getInstance().getUserInfo().user_id,
                engine.getLastLoadedUrl().substring(0, engine.getLastLoadedUrl().indexOf("&")));

        // With this entry pushed, the later back key has the market page to return to.
        engine.pushEntryToHistory(engine.getLastLoadedUrl());
        ProgressBar progress = page.findViewById(R.id.pb_progress);
        // The engine's progress callback is called directly: 40 keeps the bar visible at 40, and
        // 100 hides it.
        engine.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        engine.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        String help = "http://api.newsfeed.example:808/static/help.html";
        // Returning true means the activity loads the link itself. The next assert shows it did so
        // in the same WebView.
        assertTrue(engine.getWebViewClient().shouldOverrideUrlLoading(web, help));
        assertEquals(help, engine.getLastLoadedUrl());
        engine.pushEntryToHistory(help);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error page replaces the WebView.
        engine.getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", help);
        View error = page.findViewById(R.id.ll_error_page_layout);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // A tap on the error page hides it again, shows the WebView and asks for exactly one
        // reload.
        error.performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, engine.getReloadInvocations());

        // History now holds market then help, so back goes to the market page instead of
        // finishing.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(web.getUrl().startsWith(market));
        assertFalse(page.isFinishing());

        // This is the object the activity registered under the name "JSBridge".
        AdWebViewActivity.JSBridge bridge = (AdWebViewActivity.JSBridge) engine.getJavascriptInterface("JSBridge");
        fromPage(() -> bridge.postMessage("任务已完成"));
        assertEquals("任务已完成", latestToast());
        fromPage(() -> bridge.share("http://api.newsfeed.example:808/static/invite.html"));
        assertEquals("已复制到剪贴板", latestToast());
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://api.newsfeed.example:808/static/invite.html", clipboard.getText().toString());
        // share with no URL opens the invitation sheet instead of copying.
        fromPage(() -> bridge.share());
        Dialog share = latestDialog();
        assertTrue(share instanceof InvitationShareDialog);
        tap(share.getWindow().getDecorView(), "微信好友");
        assertFalse(share.isShowing());
        assertFalse("the share callback stays empty: the page stays", page.isFinishing());

        // Nothing earlier is left in history, so this back finishes the activity.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }
}
