/*
 * Drives the coin-record, withdrawal-record and coin-market screens under Robolectric against
 * TestServers, logging in first through the login screen or loginNewUser where data is needed.
 * rows() flattens a record list into one string per row, "[header] text…", by scrolling each
 * position into view and asking the sticky-header decoration whether space was reserved above it.
 * Tests then match titles, signed amounts and states with regular expressions, and
 * assertDayHeaders checks that a header appears exactly where the date changes. swipeUp feeds a
 * synthetic finger gesture to the refresh layout to trigger its load-more. The error test sets the
 * stubserver.down property only while the screens make their first requests and clears it in
 * finally.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lannonor.kandian.activity.CoinMarketActivity;
import com.lannonor.kandian.activity.IncomeExpensesActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.activity.WithdrawalsDetailActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.SubmitTaskRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12 coin records, J13 withdrawal records, J14 the coin market, each started by its intent. */
@Config(qualifiers = "w360dp-h740dp")
public class RecordsTest extends AppTest {

    @Test
    public void coinRecordsShowDecodedTitlesSignedAmountsUnderDayHeaders() throws Exception {
        loginTestPhone();
        Activity records = start(IncomeExpensesActivity.class);
        assertTrue(texts(records.getWindow().getDecorView()).contains("金币明细"));
        RecyclerView rv = records.findViewById(R.id.rv_gold_record);
        // The list fills asynchronously after the request answers, so rows are read only once the
        // adapter has items.
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        List<String> rows = rows(rv);
        // Each row reads title, two whitespace-free tokens (the second is the date that
        // assertDayHeaders parses), then the signed amount at the very end: withdrawals show a
        // minus sign and rewards a plus.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches(".*提现扣除 \\S+ \\S+ -1000")));
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.matches(".*新人红包 \\S+ \\S+ \\+6000")));
        assertDayHeaders(rows);
    }

    @Test
    public void coinRecordsPageToTheEnd() throws Exception {
        String phone = loginNewUser();
        // 21 tasks done today: one page of 20 and one of 1.
        int[] counts = {0, 5, 10, 5, 1};
        for (int type = 1; type < counts.length; type++) {
            for (int i = 0; i < counts[type]; i++) {
                // The listener ignores every answer; completion is judged on the server's record
                // count below instead.
                new SubmitTaskRequest.Builder(MyApplication.getInstance()).setTaskType(type).setTaskId("")
                        .setToken(MyApplication.getInstance().getUserInfo().token).build()
                        .request(new BaseRequest.RequestListener() {
                            public void onResponse(BaseResponse response) {
                            }

                            public void onError(Exception error) {
                            }
                        });
            }
        }
        // Waiting on the server's coinRecords array makes sure all 21 submissions landed before
        // the screen first loads.
        waitUntil(() -> TestServers.user(phone).getJSONArray("coinRecords").size() == 21);

        Activity records = start(IncomeExpensesActivity.class);
        RecyclerView rv = records.findViewById(R.id.rv_gold_record);
        SmartRefreshLayout refresh = records.findViewById(R.id.refresh_layout);
        // Exactly 20 on the first load shows the page size, leaving one record for the next page.
        waitUntil(() -> rv.getAdapter().getItemCount() == 20);
        swipeUp(refresh);
        // Loading right after the gesture shows the pull-up reached the end of the list and
        // started a page request.
        assertTrue(refresh.isLoading());
        waitUntil(() -> rv.getAdapter().getItemCount() == 21);
        // Lets the second page's load settle before pulling again, so the next gesture is judged
        // on the finished state.
        idleFor(500);
        // The short page was the last: pulling up again loads nothing.
        swipeUp(refresh);
        assertFalse(refresh.isLoading());
        List<String> rows = rows(rv);
        assertEquals(21, rows.size());
        // Type 3 tasks pay +50 each, so at least one of the ten rows must show that title and
        // amount.
        assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains("看视频领金币 ") && r.endsWith(" +50")));
        assertDayHeaders(rows);
    }

    @Test
    public void emptyStatesTakeNoTap() throws Exception {
        // Logged out, the empty text shows at once and is disabled, so tapping it does nothing.
        Activity records = start(IncomeExpensesActivity.class);
        assertEmpty(records, "暂无金币记录", false);
        loginNewUser();
        assertEmpty(start(IncomeExpensesActivity.class), "暂无金币记录", false);
        assertEmpty(start(WithdrawalsDetailActivity.class), "暂无提现记录", false);
    }

    @Test
    public void errorStatesRetry() throws Exception {
        loginTestPhone();
        Activity records;
        Activity withdrawals;
        // Both activities are started while the property is set, so their first requests fail;
        // clearing it in finally lets the retries below succeed and keeps it from leaking into
        // other tests.
        System.setProperty("stubserver.down", "/one-wave-news/");
        try {
            records = start(IncomeExpensesActivity.class);
            withdrawals = start(WithdrawalsDetailActivity.class);
            assertEmpty(records, "网络异常，点击重试", true);
            assertEmpty(withdrawals, "网络异常，点击重试", true);
        } finally {
            System.clearProperty("stubserver.down");
        }
        // A tap on the enabled empty text retries; success is read as both the empty text and the
        // progress bar being gone.
        for (Activity activity : new Activity[]{records, withdrawals}) {
            activity.findViewById(R.id.tv_empty).performClick();
            waitUntil(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.GONE
                    && activity.findViewById(R.id.loading_progressbar).getVisibility() == View.GONE);
        }
        // The test phone's records fill at least ten rows once the retry succeeds.
        assertTrue(((RecyclerView) records.findViewById(R.id.rv_gold_record)).getAdapter().getItemCount() >= 10);
        assertEquals(View.VISIBLE, withdrawals.findViewById(R.id.ll_withdrawals_layout).getVisibility());
    }

    @Test
    public void withdrawalRecordsShowTotalAndStates() throws Exception {
        loginTestPhone();
        Activity withdrawals = start(WithdrawalsDetailActivity.class);
        RecyclerView rv = withdrawals.findViewById(R.id.rv_withdrawals);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals("提现记录", texts(withdrawals.getWindow().getDecorView()).get(0));
        // Only the successful withdrawals count toward the total: 2.00 + 0.50 = 2.50, while the
        // 1.00 under review and the failed 1.00 are left out.
        assertEquals("2.50", ((TextView) withdrawals.findViewById(R.id.tv_total_withdrawals)).getText().toString());
        List<String> rows = rows(rv);
        assertEquals(4, rows.size());
        String[] states = {" 1.00元 审核中", " 2.00元 提现成功", " 0.50元 提现成功", " 1.00元 提现失败: 微信账号未实名认证"};
        // Parallel to states: pending in yellow_bg, success in blue, failure in red2.
        int[] colors = {R.color.yellow_bg, R.color.blue, R.color.blue, R.color.red2};
        for (int i = 0; i < 4; i++) {
            assertTrue(rows.get(i), rows.get(i).contains("微信提现 ") && rows.get(i).endsWith(states[i]));
            // findViewHolderForAdapterPosition returns null for rows not laid out, so each row is
            // scrolled in and the looper idled first.
            rv.scrollToPosition(i);
            idleFor(50);
            TextView state = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_state);
            assertEquals(withdrawals.getResources().getColor(colors[i]), state.getCurrentTextColor());
        }
        assertDayHeaders(rows);
    }

    @Test
    public void coinMarketGoesBackInsideThePageFirst() throws Exception {
        Activity market = start(CoinMarketActivity.class);
        assertEquals("金币商城", texts(market.getWindow().getDecorView()).get(0));
        WebView web = market.findViewById(R.id.webview);
        String page = web.getUrl();
        // The market page is a server page with a query string appended by the activity.
        assertTrue(page, page.startsWith("http://api.newsfeed.example:808/one-wave-news/market?"));
        // Fetched directly with OkHttp because the Robolectric WebView renders nothing, so this is
        // the only way to check what the URL serves.
        String html = new OkHttpClient().newCall(new Request.Builder().url(page).build()).execute().body().string();
        assertTrue(html, html.contains("<h2>金币商城</h2>"));
        // A link inside the page opens in the same view (the engine records each page it shows);
        // back returns to the market first.
        shadowOf(web).pushEntryToHistory(page);
        web.loadUrl("http://api.newsfeed.example:808/static/help.html");
        shadowOf(web).pushEntryToHistory(web.getUrl());
        // With history behind it, back navigates the WebView and leaves the activity running; only
        // the second back finishes it.
        market.onBackPressed();
        assertFalse(market.isFinishing());
        assertEquals(page, web.getUrl());
        market.onBackPressed();
        assertTrue(market.isFinishing());
    }

    /**
     * Checks an empty state once it shows: the text, whether it is tappable (read as enabled), and
     * that the progress bar has been hidden.
     */
    private static void assertEmpty(Activity activity, String text, boolean tappable) throws Exception {
        TextView empty = activity.findViewById(R.id.tv_empty);
        waitUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(text, empty.getText().toString());
        assertEquals(tappable, empty.isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.loading_progressbar).getVisibility());
    }

    /** Each row shows a header above it exactly where its day differs from the row before. */
    private static void assertDayHeaders(List<String> rows) {
        // Starting from null forces the first row to carry a header.
        String day = null;
        for (String row : rows) {
            // Turns the row's date token, written YYYY-MM-DD, into the header form YYYY年MM月DD日,
            // whether or not the row begins with a bracketed header.
            String date = row.replaceAll("^(\\[.*?\\] )?\\S+ (\\d{4})-(\\d\\d)-(\\d\\d) .*", "$2年$3月$4日");
            // Expected header is null when the date equals the previous row's, else the converted
            // date; the actual header is the bracket text or null when the row has none.
            assertEquals(row, date.equals(day) ? null : date, row.startsWith("[") ? row.substring(1, row.indexOf(']')) : null);
            day = date;
        }
    }

    /** A finger swipe up from the bottom of the list: scrolls it, and at its end pulls up. */
    private static void swipeUp(View layout) {
        // Starts 10 px above the bottom edge, in the middle horizontally.
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() - 10;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // 300 moves of 10 px, 10 ms apart, drag 3000 px upward: far enough to scroll any page to
        // its end and pull past it.
        for (int dy = 10; dy <= 3000; dy += 10) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + dy, MotionEvent.ACTION_MOVE, x, y - dy, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 3010, MotionEvent.ACTION_UP, x, y - 3000, 0));
    }

    /** Each row as the user scrolls to it: "[header] texts…", the header only where one is drawn above it. */
    private static List<String> rows(RecyclerView rv) {
        // Assumes the sticky-header decoration was added first, at index 0.
        StickyRecyclerHeadersDecoration decor = (StickyRecyclerHeadersDecoration) rv.getItemDecorationAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idleFor(50);
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            // A positive top decoration height means the decoration reserved room for a header
            // above this row; the header's text is then read from the decoration's view for that
            // position.
            String header = rv.getLayoutManager().getTopDecorationHeight(row) > 0
                    ? "[" + ((TextView) decor.getHeaderView(rv, i)).getText() + "] " : "";
            out.add(header + String.join(" ", texts(row)));
        }
        return out;
    }

    private static void loginTestPhone() throws Exception {
        // TEST_PHONE is the account whose records and withdrawals these tests expect; login
        // finishes asynchronously, so the wait is on the app's isLogin flag.
        LoginActivity login = start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText(TestServers.TEST_PHONE);
        login.findViewById(R.id.tv_login).performClick();
        waitUntil(() -> MyApplication.getInstance().getUserInfo().isLogin);
    }
}
