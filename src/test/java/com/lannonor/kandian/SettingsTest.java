/*
 * Covers the settings screen's font size and cache rows, and the About screen, both reached from
 * the me tab. The first test writes a 3 KB file into the cache's glide folder so the cache size is
 * non-zero, picks the large font through FontSizeDialog, then opens an article page by URI to
 * check its WebView uses the new zoom. It ends by clearing the cache through CleanCacheDialog and
 * checking the file is gone and the size reads zero. The second test checks About's rows and that
 * the privacy policy opens in WebViewActivity at its URL.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.lannonor.kandian.activity.AboutActivity;
import com.lannonor.kandian.activity.ArticleDetailActivity;
import com.lannonor.kandian.activity.WebViewActivity;
import com.lannonor.kandian.dialog.CleanCacheDialog;
import com.lannonor.kandian.dialog.FontSizeDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static com.lannonor.kandian.AccountTest.meTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 settings: font size and cache; J9 About. */
@Config(qualifiers = "w360dp-h800dp")
public class SettingsTest extends AppTest {

    @Test
    public void fontSizeIsSavedShownAndUsedByArticlePageAndCacheIsCleaned() throws Exception {
        // Written before the screen opens so the size it computes includes these 3 KB.
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "glide/image_1");
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3 * 1024]);
        }
        loginNewUser();
        tap(meTab(home()), "设置");
        Activity settings = startNext();
        View screen = settings.getWindow().getDecorView();
        // The fifth text is the cache size, computed asynchronously, so the wait is until it shows
        // a KB value.
        waitUntil(() -> texts(screen).get(4).endsWith("KB"));
        // Kept as the tap target for the cache row, since its text is the size rather than a
        // label.
        String size = texts(screen).get(4);
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("字体大小", "中", "清除缓存")));

        tap(screen, "中");
        tap(shown(FontSizeDialog.class).getWindow().getDecorView(), "大");
        assertTrue(texts(screen).contains("大"));
        Intent article = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class)
                .setData(Uri.parse("kandian://article?json=" + Uri.encode("{\"id\":1001,\"title\":\"暑期研学活动丰富，孩子走出课堂看世界\","
                        + "\"url\":\"http://api.newsfeed.example:808/article/1001.html\"}")));
        // The article page is started on its own, so its zoom can only come from the saved
        // setting.
        Activity page = start(ArticleDetailActivity.class, article);
        WebView web = ArticlePageTest.web(page);
        // Large font maps to a text zoom of 150.
        assertEquals(150, web.getSettings().getTextZoom());

        tap(screen, size);
        tap(shown(CleanCacheDialog.class).getWindow().getDecorView(), "确定");
        assertEquals("缓存已清除", latestToast());
        // After clearing, the row shows zero bytes as 0.0B.
        assertTrue(texts(screen).contains("0.0B"));
        assertFalse(cached.exists());
    }

    @Test
    public void aboutShowsVersionPagesAndUpdateRow() throws Exception {
        loginNewUser();
        tap(meTab(home()), "关于我们");
        AboutActivity about = (AboutActivity) startNext();
        View screen = about.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("关于我们", "V1.0.0", "用户协议", "隐私政策", "检查更新")));

        tap(screen, "隐私政策");
        Activity page = startNext();
        assertEquals(WebViewActivity.class, page.getClass());
        assertTrue(texts(page.getWindow().getDecorView()).contains("隐私政策"));
        // WebViewActivity loads the policy from this fixed address, read from the shadow's last
        // loaded URL.
        assertEquals("http://www.company.example/privacy_policy.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
