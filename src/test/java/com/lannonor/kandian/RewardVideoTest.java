/*
 * Plays the reward video task (type 3) from its row in the daily list, using TaskTabTest's
 * helpers. watch() taps the row's button, checks the loading dialog gives way to the playing one,
 * runs the clock past the video, then waits until either a toast appears or the task's local count
 * rises. The second test submits from the same user's other phone before and between watches so
 * this phone's counts fall behind the server's, and the server must refuse the watch that would
 * exceed five.
 */
package com.lannonor.kandian;

import android.widget.TextView;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.TaskInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.lannonor.kandian.TaskTabTest.dialogWith;
import static com.lannonor.kandian.TaskTabTest.goldToast;
import static com.lannonor.kandian.TaskTabTest.onOtherPhone;
import static com.lannonor.kandian.TaskTabTest.row;
import static com.lannonor.kandian.TaskTabTest.submit;
import static com.lannonor.kandian.TaskTabTest.tasksTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J18 the reward video task, from its row in the daily list. */
public class RewardVideoTest extends AppTest {

    /** Taps 去观看 and lets the video play to its end; the answer to the task's submission arrives before it closes. */
    private static void watch(HomeActivity home) throws Exception {
        // The count before tapping is kept so a paid result can be told from a refusal.
        TaskInfo task = MyApplication.getInstance().getTaskInfoMaps().get(3);
        int count = task.count;
        row(home, 3).findViewById(R.id.btn_action).performClick();
        assertNotNull(dialogWith("正在加载..."));
        // Runs the clock far enough for the loading dialog to change into the playing one, then on
        // through the end of the video.
        idleFor(1000);
        assertNotNull(dialogWith("视频广告播放中"));
        idleFor(4500);
        // Either a refusal toast or a higher count ends the wait; the extra second afterwards lets
        // the closing steps and toast finish.
        waitUntil(() -> latestToast() != null || task.count > count);
        idleFor(1000);
    }

    @Test
    public void watchedVideoPaysTheTask() throws Exception {
        String phone = loginNewUser();
        HomeActivity home = tasksTab();
        ShadowToast.reset();
        watch(home);
        // The first of five watches shows 1/5 and pays 50.
        assertEquals(Arrays.asList("看视频赚金币(1/5)", "+50"), goldToast());
        assertEquals(1, TestServers.taskCount(phone, 3));
        assertEquals(50, TestServers.userInt(phone, "coin"));
        assertTrue(texts(row(home, 3)).contains(" 1/5"));
        assertEquals("50", ((TextView) home.findViewById(R.id.tv_current_coin)).getText().toString());
    }

    @Test
    public void refusedAtTheMaximum() throws Exception {
        String phone = loginNewUser();
        // Three submissions elsewhere make this phone's watch the fourth, shown as 4/5.
        onOtherPhone(3, submit(3));
        HomeActivity home = tasksTab();
        ShadowToast.reset();
        watch(home);
        assertEquals(Arrays.asList("看视频赚金币(4/5)", "+50"), goldToast());
        // the fifth is watched on the other phone: the server refuses this one's
        onOtherPhone(1, submit(3));
        ShadowToast.reset();
        watch(home);
        // Three elsewhere, one here and one more elsewhere make five, so the server refuses; the
        // totals stay at 5 tasks and 5 × 50 = 250.
        assertEquals("该任务今天已完成", latestToast());
        assertEquals(5, TestServers.taskCount(phone, 3));
        assertEquals(250, TestServers.userInt(phone, "coin"));
    }
}
