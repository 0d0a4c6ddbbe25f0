/*
 * Tests the me tab of the home screen at a 360×740 dp size, so every settings row is laid out and
 * can be tapped by its text. They check the logged-out header, the header after login with a
 * masked phone number, and coins that follow a sign-in on the task tab. They also check which rows
 * ask for login and the banner carousel loaded from the server. Started activities are read from
 * the application shadow through nextStarted, which takes one intent at a time, so the queue is
 * cleared where earlier intents would get in the way.
 */
package com.lannonor.kandian;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannonor.kandian.activity.AboutActivity;
import com.lannonor.kandian.activity.AdWebViewActivity;
import com.lannonor.kandian.activity.CoinMarketActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.IncomeExpensesActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.activity.SettingsActivity;
import com.lannonor.kandian.activity.WithdrawalsDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J11: the me tab of the home screen, on a phone tall enough to show all its rows. */
@Config(qualifiers = "w360dp-h740dp")
public class MeTabTest extends AppTest {

    @Test
    public void meTabShowsTheUserAndFollowsTheCoins() throws Exception {
        HomeActivity home = home();
        tap(home.findViewById(R.id.magic_indicator), "我的");
        TextView name = home.findViewById(R.id.tv_name);
        TextView phoneText = home.findViewById(R.id.tv_user_id);
        assertEquals("点击登录", name.getText().toString());
        assertEquals(View.GONE, phoneText.getVisibility());

        String phone = loginNewUser();
        waitUntil(() -> phoneText.getVisibility() == View.VISIBLE);
        // The name shows the phone's last four digits, and the number shows the first three and
        // the last four around four stars. For example, 13800001234 gives 用户1234 and 138****1234.
        assertEquals("用户" + phone.substring(7), name.getText().toString());
        assertEquals("手机号 : " + phone.substring(0, 3) + "****" + phone.substring(7), phoneText.getText().toString());

        // Signing in on the task tab sends UPDATE_COIN; the me tab shows the new coins.
        tap(home.findViewById(R.id.magic_indicator), "任务");
        // Signing in on the task tab pays 100 coins. Both today's coins and current coins on the
        // me tab reach 100, matching the server.
        home.findViewById(R.id.btn_sign).performClick();
        TextView today = home.findViewById(R.id.tv_today_coin);
        waitUntil(() -> "100".equals(today.getText().toString()));
        assertEquals("100", ((TextView) home.findViewById(R.id.tv_current_coin)).getText().toString());
        assertEquals(100, TestServers.userInt(phone, "coin"));

        tap(home.findViewById(R.id.magic_indicator), "我的");
        tap(home.findViewById(R.id.lv_settings), "金币明细");
        assertEquals(IncomeExpensesActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void onlyTheAccountRowsAskForLogin() throws Exception {
        HomeActivity home = home();
        tap(home.findViewById(R.id.magic_indicator), "我的");
        View rows = home.findViewById(R.id.lv_settings);
        tap(rows, "设置");
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(rows, "关于我们");
        assertEquals(AboutActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Each account row, tapped while logged out, shows the login toast and starts
        // LoginActivity. Settings and about, checked above, open without login.
        String[] accountRows = {"金币明细", "提现记录", "金币商城"};
        for (String row : accountRows) {
            // Cleared before each tap so the toast asserted comes from that row alone.
            ShadowToast.reset();
            tap(rows, row);
            assertEquals("请先登录", latestToast());
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        }

        loginNewUser();
        // Drops any intents queued before or during login, so the next assertion sees only the row
        // tap's intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        tap(rows, "提现记录");
        assertEquals(WithdrawalsDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(rows, "金币商城");
        assertEquals(CoinMarketActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void bannerComesFromTheServer() throws Exception {
        HomeActivity home = home();
        tap(home.findViewById(R.id.magic_indicator), "我的");
        View banner = home.findViewById(R.id.banner_relative);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        ViewPager pager = (ViewPager) ((ViewGroup) banner).getChildAt(0);
        // The carousel holds four pages, as served.
        assertEquals(4, pager.getAdapter().getCount());

        // A content item asks a logged-out user to log in; the ad item goes to
        // BannerAdUtils.click, which opens nothing and asks nothing.
        bannerPage(pager, 0).performClick();
        assertEquals("请先登录", latestToast());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Both queues are emptied so the two null checks that follow reflect only the tap on page
        // 3.
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bannerPage(pager, 3).performClick();
        assertNull(nextStarted());
        assertNull(latestToast());

        // Logged in, a content item opens its page.
        loginNewUser();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        bannerPage(pager, 1).performClick();
        Intent web = nextStarted();
        assertEquals(AdWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The title and url extras come from the tapped banner item.
        assertEquals("邀请好友一起赚金币", web.getStringExtra("title"));
        assertEquals("http://api.newsfeed.example:808/static/invite.html", web.getStringExtra("url"));
    }

    /**
     * Takes the next started intent from the application shadow, or null when none is queued.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Turns the carousel to the page, as a swipe does, and returns the image shown. */
    private static View bannerPage(ViewPager pager, int index) {
        // Jumps without smooth scrolling, then idles 100 ms so the pager lays out the page. The
        // child whose left edge equals the pager's scrollX is the one on screen. If no child lines
        // up, the page was not laid out and the helper fails.
        pager.setCurrentItem(index, false);
        idleFor(100);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner page " + index);
    }
}
