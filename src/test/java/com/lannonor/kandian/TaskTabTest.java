/*
 * Tests sign-in and the daily task list on the home screen's tasks tab, and holds static helpers
 * that LotteryTest and RewardVideoTest also use. tab() finds the three tab titles inside the
 * indicator and clicks one; row() binds a fresh view for a task type from the daily list's
 * adapter. onOtherPhone sends requests with the logged-in user's token as a second device would,
 * so the server's state moves ahead of what the app last loaded. Each test checks both what the
 * screen shows and what TestServers holds for the phone.
 */
package com.lannonor.kandian;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannonor.kandian.activity.ArticleMainActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.SignInRequest;
import com.lannonor.kandian.web.request.SubmitTaskRequest;
import com.lannonor.kandian.web.response.BaseResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 sign-in and J16 daily tasks on the tasks tab; the helpers serve LotteryTest and RewardVideoTest too. */
public class TaskTabTest extends AppTest {

    /** Taps the bottom bar's tab: 0 home, 1 tasks, 2 me. */
    static void tab(HomeActivity home, int index) {
        // Descends through the indicator's last child until it reaches a group of exactly three
        // children, taken to be the tab titles.
        ViewGroup titles = home.findViewById(R.id.magic_indicator);
        while (titles.getChildCount() != 3) {
            titles = (ViewGroup) titles.getChildAt(titles.getChildCount() - 1);
        }
        titles.getChildAt(index).performClick();
        // Lets the click's handlers and any page change run.
        idleFor(100);
    }

    /** The row of the daily list showing this task type, or null (the list scrolls in the small screen, so it is bound afresh). */
    static View row(HomeActivity home, int type) {
        ListView list = home.findViewById(R.id.lv_daily_task);
        // Null items are skipped; the first item with a matching task_type wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object info = list.getAdapter().getItem(i);
            if (info != null && ((TaskInfo) info).task_type == type) {
                // getView with no view to reuse binds a new one each call, so callers get a
                // snapshot and must call row again after the data changes.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    /** Runs the clock in 100 ms steps (spins, videos) until the condition holds, letting request threads answer. */
    static void spinUntil(Callable<Boolean> condition) throws Exception {
        // A 30 s wall-clock limit; each pass sleeps 5 ms of real time for request threads, then
        // advances the looper clock by 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out spinning", System.currentTimeMillis() < end);
            Thread.sleep(5);
            idleFor(100);
        }
    }

    /** The showing dialog with this text, or null. */
    static Dialog dialogWith(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count; the texts are joined with line breaks, so the
            // wanted text must lie within one view's text.
            if (dialog.isShowing() && String.join("\n", texts(dialog.getWindow().getDecorView())).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** The texts of the latest toast with a view of its own (AddGoldToast). */
    static List<String> goldToast() {
        // Reads the view of the latest toast, which is only set for toasts that carry a view of
        // their own.
        return texts(ShadowToast.getLatestToast().getView());
    }

    /** Sends the app's request n times, as the same user's other phone would, and waits for each answer. */
    static void onOtherPhone(int n, Function<Context, BaseRequest<?>> request) throws Exception {
        // Each request is answered, by success or by error, before the next is sent, so n
        // submissions reach the server in order.
        for (int i = 0; i < n; i++) {
            AtomicBoolean answered = new AtomicBoolean();
            request.apply(RuntimeEnvironment.getApplication()).request(new BaseRequest.RequestListener() {
                public void onResponse(BaseResponse response) {
                    answered.set(true);
                }

                public void onError(Exception e) {
                    answered.set(true);
                }
            });
            waitUntil(answered::get);
        }
    }

    static Function<Context, BaseRequest<?>> submit(int taskType) {
        // Each call gets a distinct task id and the logged-in user's current token, so the server
        // counts it for the same user.
        return c -> new SubmitTaskRequest.Builder(c).setTaskType(taskType).setTaskId("other-" + System.nanoTime())
                .setToken(MyApplication.getInstance().getUserInfo().token).build();
    }

    /** Home, logged in, on the tasks tab with the daily list loaded. */
    static HomeActivity tasksTab() throws Exception {
        HomeActivity home = home();
        tab(home, 1);
        // Type 3's row appearing is the sign that the daily list has loaded.
        waitUntil(() -> row(home, 3) != null);
        return home;
    }

    @Test
    public void signInPaysOnceWithDialogAdAndDoubleReward() throws Exception {
        HomeActivity home = home();
        tab(home, 1);
        // Logged out, the tasks tab refuses with a toast and starts the login screen.
        assertEquals("请先登录", latestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        home.findViewById(R.id.btn_sign).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        String phone = loginNewUser();
        tab(home, 1);
        waitUntil(() -> row(home, 3) != null);
        View task = home.findViewById(R.id.btn_sign).getRootView();
        // The strip is the server's (its seventh day pays 500, the built-in one 400).
        waitUntil(() -> texts(task).contains("+500"));
        assertTrue(texts(task).containsAll(Arrays.asList("已连续签到0天", "签到", "+100", "第1天", "第7天")));

        home.findViewById(R.id.btn_sign).performClick();
        waitUntil(() -> dialogWith("签到成功") != null);
        Dialog dialog = dialogWith("签到成功");
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("+100"));
        // The ad arrives after the dialog opens, so the wait is for the container to get a child.
        waitUntil(() -> ((ViewGroup) dialog.findViewById(R.id.ad_container)).getChildCount() > 0);
        assertTrue(String.join("", texts(dialog.findViewById(R.id.ad_container))).startsWith("广告 "));
        // The server paid 100 coins for the first day's sign-in.
        assertEquals(100, TestServers.userInt(phone, "coin"));
        assertFalse(home.findViewById(R.id.btn_sign).isEnabled());
        assertTrue(texts(task).containsAll(Arrays.asList("已连续签到1天", "已签到")));
        ViewGroup strip = home.findViewById(R.id.rv_sign_days);
        // Only the first day of the strip is marked after one sign-in.
        assertTrue(strip.getChildAt(0).findViewById(R.id.tv_day).isSelected());
        assertFalse(strip.getChildAt(1).findViewById(R.id.tv_day).isSelected());
        assertEquals("100", ((TextView) home.findViewById(R.id.tv_current_coin)).getText().toString());
        assertEquals("100", ((TextView) home.findViewById(R.id.tv_today_coin)).getText().toString());

        // the double reward is paid once the reward video has played and closed
        dialog.findViewById(R.id.btn_double_reward).performClick();
        idleFor(1000);
        assertNotNull(dialogWith("视频广告播放中"));
        // Type 5 is the double reward; nothing is paid while the video still plays.
        assertEquals(0, TestServers.taskCount(phone, 5));
        idleFor(5000);
        // Waits for both the server's payment and the toast with its own view, since they land
        // separately.
        waitUntil(() -> TestServers.taskCount(phone, 5) == 1 && ShadowToast.getLatestToast().getView() != null);
        assertEquals(Arrays.asList("签到翻倍奖励", "+100"), goldToast());
        // 100 for signing in and 100 doubled give 200.
        assertEquals(200, TestServers.userInt(phone, "coin"));
        assertEquals("200", ((TextView) home.findViewById(R.id.tv_today_coin)).getText().toString());
    }

    @Test
    public void secondSignInTheSameDayIsRefusedByTheServer() throws Exception {
        String phone = loginNewUser();
        HomeActivity home = tasksTab();
        assertTrue(home.findViewById(R.id.btn_sign).isEnabled());
        // The same user signs in from the other phone first, so the server has already paid 100.
        onOtherPhone(1, c -> new SignInRequest.Builder(c).setToken(MyApplication.getInstance().getUserInfo().token).build());
        assertEquals(100, TestServers.userInt(phone, "coin"));

        home.findViewById(R.id.btn_sign).performClick();
        // The button is disabled while the request is out and enabled again once the refusal
        // arrives.
        assertFalse(home.findViewById(R.id.btn_sign).isEnabled());
        waitUntil(() -> home.findViewById(R.id.btn_sign).isEnabled());
        assertEquals("今天已经签到过了，明天再来吧", latestToast());
        assertNull(dialogWith("签到成功"));
        assertEquals(100, TestServers.userInt(phone, "coin"));
        // One coin record, from the other phone's sign-in, proves this phone's attempt added none.
        assertEquals(1, TestServers.user(phone).getJSONArray("coinRecords").size());
    }

    @Test
    public void dailyListFromTheServerAndItsActions() throws Exception {
        String phone = loginNewUser();
        // Five type 3 submissions made before home is built make its row show 5/5, done, and 5 ×
        // 50 = 250.
        onOtherPhone(5, submit(3));
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class);
        // Set after building and before setup() creates the activity, so the activity starts as it
        // does after the first-run agreement.
        ConfigUtils.setBoolean(RuntimeEnvironment.getApplication(), "agree_privacy", true);
        HomeActivity home = controller.setup().get();
        tab(home, 1);
        waitUntil(() -> row(home, 3) != null);

        // The task map holds seven types, yet only types 1 to 3 get rows.
        assertEquals(7, MyApplication.getInstance().getTaskInfoMaps().size());
        assertEquals(Arrays.asList("阅读文章", " 0/5", "+150", "每阅读5篇文章可领取一次奖励", "去阅读"), texts(row(home, 1)));
        assertEquals(Arrays.asList("幸运大转盘", "+200", "转盘抽中金币即可领取", "去抽奖"), texts(row(home, 2)));
        assertEquals(Arrays.asList("看视频领金币", " 5/5", "+250", "完整观看一段视频即得奖励", "已完成"), texts(row(home, 3)));
        assertFalse(row(home, 3).findViewById(R.id.btn_action).isEnabled());
        for (int type = 4; type <= 7; type++) {
            assertNull("type " + type + " stays out of the list", row(home, type));
        }

        row(home, 1).findViewById(R.id.btn_action).performClick();
        assertEquals(ArticleMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // an app trial the trial service finished is paid when the tab comes back
        AdTaskItem trial = new AdTaskItem();
        trial.taskId = "trial-" + phone;
        trial.name = "试玩小游戏";
        trial.packageName = "com.example.trial" + phone;
        trial.state = 6;
        TaskDBUtils.addTask(home, trial);
        // The pause and resume make the activity go through its resume steps, where the stored
        // finished trial is paid as task type 4.
        controller.pause().resume();
        waitUntil(() -> TestServers.taskCount(phone, 4) == 1 && ShadowToast.getLatestToast().getView() != null);
        assertEquals(Arrays.asList("试玩[试玩小游戏]奖励", "+200"), goldToast());
        // A second resume pays nothing more: the server still counts one type 4 task.
        controller.pause().resume();
        idleFor(1000);
        assertEquals(1, TestServers.taskCount(phone, 4));
    }
}
