/*
 * Tests of the lucky-wheel activity, reached from the third row of the daily task list. openWheel
 * stores the started activity in the lottery field, which text and draw both read, so every test
 * must call it first. draw clicks the draw button and spins the looper until the panel stops. It
 * then identifies the winning cell by its focused background resource. Server-side results come
 * from TestServers counts. Draw and task counts are raised beforehand with onOtherPhone, and the
 * arithmetic in the box test shows it adds one per request sent.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LotteryActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.luck.LuckyMonkeyPanelItemView;
import com.lannonor.kandian.luck.LuckyMonkeyPanelView;
import com.lannonor.kandian.web.request.AddLotteryCountRequest;
import com.lannonor.kandian.web.request.BaseRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static com.lannonor.kandian.TaskTabTest.dialogWith;
import static com.lannonor.kandian.TaskTabTest.goldToast;
import static com.lannonor.kandian.TaskTabTest.onOtherPhone;
import static com.lannonor.kandian.TaskTabTest.row;
import static com.lannonor.kandian.TaskTabTest.spinUntil;
import static com.lannonor.kandian.TaskTabTest.submit;
import static com.lannonor.kandian.TaskTabTest.tasksTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J17 the lucky wheel, opened from the daily list. */
public class LotteryTest extends AppTest {

    /**
     * Builds an add-lottery-count request with the token of the current user. The token is read
     * when the function is applied, so it is only used after loginNewUser.
     */
    private static final Function<Context, BaseRequest<?>> DRAW = c -> new AddLotteryCountRequest.Builder(c)
            .setToken(MyApplication.getInstance().getUserInfo().token).build();
    /**
     * Set by openWheel and read by text and draw.
     */
    private Activity lottery;

    private void openWheel() throws Exception {
        HomeActivity home = tasksTab();
        row(home, 2).findViewById(R.id.btn_action).performClick();
        lottery = startNext();
        assertEquals(LotteryActivity.class, lottery.getClass());
        // Waits until the count label leaves its zero text, which means the remaining-draw count
        // has arrived.
        waitUntil(() -> !text(R.id.tv_lucky_count).equals("剩余抽奖次数：0次"));
    }

    private String text(int id) {
        return ((TextView) lottery.findViewById(id)).getText().toString();
    }

    /** Draws once; answers the name of the cell the wheel stopped on, the only focused one. */
    private String draw() throws Exception {
        // The cells are looked up as a 3×3 grid: cell i is row i/3, column i%3. For example, i = 5
        // gives row 1, column 2. Children that are not LuckyMonkeyPanelItemView, such as the
        // centre button, are skipped.
        LuckyMonkeyPanelView panel = lottery.findViewById(R.id.lucky_panel);
        lottery.findViewById(R.id.id_draw_btn).performClick();
        assertTrue(panel.isGameRunning());
        spinUntil(() -> !panel.isGameRunning());
        List<String> focused = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            View cell = ((ViewGroup) panel.getChildAt(i / 3)).getChildAt(i % 3);
            if (cell instanceof LuckyMonkeyPanelItemView && shadowOf(cell.findViewById(R.id.item_bg).getBackground())
                    .getCreatedFromResId() == R.drawable.lucky_prize_bg_focused) {
                focused.addAll(texts(cell));
            }
        }
        // Exactly one cell may carry the focused background when the wheel stops. A second one, or
        // none, fails here.
        assertEquals(1, focused.size());
        return focused.get(0);
    }

    /**
     * The gift prize may appear either as an interstitial or as a full-screen video dialog, so
     * either one is accepted.
     */
    private static Dialog giftAd() {
        Dialog ad = dialogWith("插屏");
        return ad != null ? ad : dialogWith("广告 tt_full_video");
    }

    @Test
    public void drawPaysCoinsWithDoubleRewardOrShowsAGiftAd() throws Exception {
        String phone = loginNewUser();
        openWheel();
        // A new user starts with 100 draws.
        assertEquals("剩余抽奖次数：100次", text(R.id.tv_lucky_count));

        // The first draw of a new user lands on coins. It pays 20 coins and counts once toward
        // task 2, and the draw dialog carries an ad container.
        assertEquals("金币", draw());
        assertEquals("剩余抽奖次数：99次", text(R.id.tv_lucky_count));
        Dialog coin = dialogWith("恭喜获得金币");
        assertTrue(texts(coin.getWindow().getDecorView()).contains("+20"));
        assertTrue(String.join("", texts(coin.findViewById(R.id.ad_container))).startsWith("广告 "));
        assertEquals(20, TestServers.userInt(phone, "coin"));
        assertEquals(1, TestServers.taskCount(phone, 2));
        // The double-reward button waits 6 s of looper time, then a gold toast with a custom view
        // arrives. The second +20 brings the total to 40.
        coin.findViewById(R.id.btn_double_reward).performClick();
        idleFor(6000);
        waitUntil(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null);
        assertEquals(Arrays.asList("抽奖额外奖励", "+20"), goldToast());
        assertEquals(40, TestServers.userInt(phone, "coin"));

        // The second draw lands on the gift. It pays no coins, but the server still counts it, so
        // lotteryCount is 2.
        assertEquals("礼包", draw());
        assertNotNull("an interstitial or a full-screen video", giftAd());
        assertEquals(40, TestServers.userInt(phone, "coin"));
        assertEquals(2, TestServers.userInt(phone, "lotteryCount"));
    }

    @Test
    public void aFailedDrawStopsTheWheelAndGivesTheButtonBack() throws Exception {
        loginNewUser();
        openWheel();
        LuckyMonkeyPanelView panel = lottery.findViewById(R.id.lucky_panel);
        // Set only around the click so that the add-lottery-count path fails. It is cleared in
        // finally so that a failing assertion cannot leak it into later tests.
        System.setProperty("stubserver.down", "/one-wave-news/add-lottery-count");
        try {
            lottery.findViewById(R.id.id_draw_btn).performClick();
            assertTrue(panel.isGameRunning());
            spinUntil(() -> !panel.isGameRunning());
        } finally {
            System.clearProperty("stubserver.down");
        }
        // The failed draw shows a network toast and re-enables the button. It spends no draw, so
        // the count stays at 100 and the next draw still lands on coins, as a first draw does.
        assertEquals("网络异常请重试", latestToast());
        assertTrue(lottery.findViewById(R.id.id_draw_btn).isEnabled());
        assertEquals("剩余抽奖次数：100次", text(R.id.tv_lucky_count));
        assertEquals("金币", draw());
    }

    @Test
    public void oddDrawsWinCoinsUntilTheWheelTaskIsDone() throws Exception {
        String phone = loginNewUser();
        // Nine earlier task-2 submissions, so the first wheel draw takes the task count to 10,
        // which is asserted just below.
        onOtherPhone(9, submit(2));
        openWheel();
        assertEquals("金币", draw());
        assertNotNull(dialogWith("恭喜获得金币"));
        assertEquals(10, TestServers.taskCount(phone, 2));
        // Once task 2 reaches 10, the next two draws both land on the gift and leave the coin
        // total as it was, while the draw count rises to 3.
        int coins = TestServers.userInt(phone, "coin");
        assertEquals("礼包", draw());
        assertEquals("礼包", draw());
        assertEquals(3, TestServers.userInt(phone, "lotteryCount"));
        assertEquals(coins, TestServers.userInt(phone, "coin"));
    }

    @Test
    public void boxesOpenAtTheirThresholdsAndPayOnce() throws Exception {
        String phone = loginNewUser();
        // The draw counts at which boxes 1 to 4 open, which pair with the box views below.
        int[] thresholds = {5, 30, 60, 100};
        int[] boxes = {R.id.iv_box_1, R.id.iv_box_2, R.id.iv_box_3, R.id.iv_box_4};
        // Three draws sent before the wheel opens, so the first UI draw makes the count 4, one
        // below the first threshold of 5.
        onOtherPhone(3, DRAW);
        openWheel();
        assertEquals(View.VISIBLE, lottery.findViewById(R.id.ll_box).getVisibility());
        for (int k = 0; k < 4; k++) {
            if (k > 0) {
                // Brings the count to two below the next threshold. After box 1 the count is 5;
                // adding 30 − 5 − 2 = 23 gives 28, so the next draw makes 29.
                onOtherPhone(thresholds[k] - thresholds[k - 1] - 2, DRAW);
            }
            // The first draw stops one short of the threshold with the box still shut. The second
            // draw reaches the threshold, and the label then shows 100 minus the threshold.
            draw();
            assertEquals(thresholds[k] - 1, TestServers.userInt(phone, "lotteryCount"));
            assertFalse("box " + (k + 1) + " shut below " + thresholds[k], lottery.findViewById(boxes[k]).isEnabled());
            draw();
            assertEquals("剩余抽奖次数：" + (100 - thresholds[k]) + "次", text(R.id.tv_lucky_count));
            // Only box k is enabled. Earlier boxes stay shut after being paid, and later ones have
            // not been reached.
            for (int b = 0; b < 4; b++) {
                assertEquals("box " + (b + 1) + " at " + thresholds[k], b == k, lottery.findViewById(boxes[b]).isEnabled());
            }
            int coins = TestServers.userInt(phone, "coin");
            List<String> paid = Arrays.asList("抽奖宝箱奖励(" + (k + 1) + "/4)", "+100");
            // The box is disabled at once on click. The toast names the box as k+1 of 4 and pays
            // 100 coins, and task 7 counts one per box.
            lottery.findViewById(boxes[k]).performClick();
            assertFalse(lottery.findViewById(boxes[k]).isEnabled());
            waitUntil(() -> ShadowToast.getLatestToast().getView() != null && goldToast().equals(paid));
            idleFor(1000);
            assertEquals(k + 1, TestServers.taskCount(phone, 7));
            assertEquals(coins + 100, TestServers.userInt(phone, "coin"));
            assertFalse(lottery.findViewById(boxes[k]).isEnabled());
        }
        // After the 100th draw, none are left, so the draw button is disabled.
        assertFalse(lottery.findViewById(R.id.id_draw_btn).isEnabled());
    }
}
