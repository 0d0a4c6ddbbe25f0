/*
 * Calls the app's request builders directly rather than through screens, gathering each callback
 * into an Answer whose await() polls until a response or an error arrives. The first test loads an
 * article list for a channel, then sets stubserver.down so the same request must end in an error,
 * clearing the property in finally. The second logs in a new user, loads the task list so the app
 * holds type 3's task info, and commits that task one call at a time, waiting for each answer so
 * they stay in order. Five commits are paid and a sixth is refused, with coin and counts checked
 * both in the app and on the server.
 */
package com.lannonor.kandian;

import android.content.Context;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.task.TaskUtils;
import com.lannonor.kandian.web.request.ArticleListRequest;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.TaskListRequest;
import com.lannonor.kandian.web.response.BaseResponse;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's signed requests against the server replacement, and a task paid up to its maximum. */
public class RequestTest extends AppTest {

    /** What reached the listener: the response, or the error. */
    static class Answer implements BaseRequest.RequestListener {
        /**
         * Volatile so the values written by the listener are visible to the polling loop in await
         * even when the callback runs on another thread.
         */
        volatile BaseResponse response;
        volatile Exception error;

        public void onResponse(BaseResponse response) {
            this.response = response;
        }

        public void onError(Exception error) {
            this.error = error;
        }

        /**
         * Returns itself so a caller can read the field straight after waiting; either outcome
         * ends the wait.
         */
        Answer await() throws Exception {
            waitUntil(() -> response != null || error != null);
            return this;
        }
    }

    @Test
    public void signedRequestsAreAnsweredAndADownServerIsAnError() throws Exception {
        Context context = MyApplication.getInstance();
        Answer list = new Answer();
        new ArticleListRequest.Builder(context).setChannelId("2").setSize(8).build().request(list);
        assertTrue(list.await().response.isSuccess());
        List<?> articles = list.response.getListData();
        // Eight were asked for but the channel holds six, so the count proves the server answered,
        // not the size parameter.
        assertEquals(6, articles.size());
        assertEquals("2", ((ArticleInfo) articles.get(0)).channel_id);

        System.setProperty("stubserver.down", "/one-wave-news/");
        try {
            Answer down = new Answer();
            new ArticleListRequest.Builder(context).setChannelId("2").setSize(8).build().request(down);
            assertTrue(down.await().error != null);
        } finally {
            System.clearProperty("stubserver.down");
        }
    }

    @Test
    public void commitTaskPaysUntilItsMaximum() throws Exception {
        String phone = loginNewUser();
        MyApplication app = MyApplication.getInstance();
        new TaskListRequest.Builder(app).setToken(app.getUserInfo().token).build().request(new Answer());
        // commitTask works from the app's task map, so the task list must have filled type 3
        // before any commit.
        waitUntil(() -> app.getTaskInfoMaps().get(3) != null);

        final List<String> answers = new ArrayList<>();
        TaskUtils.OnTaskCommitListener listener = new TaskUtils.OnTaskCommitListener() {
            public void onTaskCommitSucceed(int taskType, int coin) {
                answers.add("+" + coin);
            }

            public void onTaskCommitFail(int type, String msg) {
                answers.add(msg);
            }
        };
        for (int i = 1; i <= 5; i++) {
            new TaskUtils(app).commitTask(3, "", 0, listener);
            // A final copy of i for the lambda; waiting for the nth answer before the next commit
            // keeps the answers in call order.
            final int n = i;
            waitUntil(() -> answers.size() == n);
        }
        assertEquals("[+50, +50, +50, +50, +50]", answers.toString());
        // Five paid commits of 50 each give 250.
        assertEquals(250, app.getUserInfo().coin);
        assertEquals(5, app.getTaskInfoMaps().get(3).count);

        // The sixth answer is read with no wait, so the refusal arrives during the call itself;
        // the server's unchanged count of 5 and coin of 250 confirm nothing more was paid.
        new TaskUtils(app).commitTask(3, "", 0, listener);
        assertEquals("该奖励已完成", answers.get(5));
        assertEquals(5, TestServers.taskCount(phone, 3));
        assertEquals(250, TestServers.userInt(phone, "coin"));
    }
}
