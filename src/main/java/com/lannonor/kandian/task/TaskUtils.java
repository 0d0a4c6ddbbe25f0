/*
 * Submits a completed task to the server for its reward and reports the result to a
 * caller-supplied listener. commitTask looks up the task type in the application-wide TaskInfo
 * map. When the entry is missing or its count has reached max, it fails locally and sends no
 * request; otherwise it sends a SubmitTaskRequest with the current user's token. A successful
 * response updates the shared user's coin totals and posts a message to mTaskHandler, which bumps
 * the task count, sends the UPDATE_COIN and UPDATE_TASK_COUNT broadcasts and calls the listener.
 * Error responses and network errors post a failure message that carries its text under the "msg"
 * key.
 */
package com.lannonor.kandian.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.SubmitTaskRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.SubmitTaskResponse;

public class TaskUtils {

    private String TAG = "TaskUtils";

    public static final int MSG_TASK_SUCCEED = 0x0001;
    public static final int MSG_TASK_FAIL = 0X0002;

    private Context mContext;

    public TaskUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Built without an explicit Looper, so it binds to the Looper of the thread that constructs
     * this TaskUtils, and listener callbacks and count updates run there whatever thread the
     * request callback uses.
     */
    Handler mTaskHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TASK_SUCCEED:
                    // arg1 holds the task type and arg2 the reward from the server response, not
                    // the coin value passed to commitTask.
                    int type = msg.arg1;
                    int coin = msg.arg2;
                    mContext.sendBroadcast(new Intent("UPDATE_COIN"));
                    TaskInfo taskInfo = MyApplication.getInstance().getTaskInfoMaps().get(type);
                    if (taskInfo != null) {
                        // Raising the shared count makes the next commitTask for this type hit the
                        // local limit sooner; e.g. with max=5 and count=4, count becomes 5 and the
                        // next commit fails without a request.
                        taskInfo.count++;
                    }
                    // Sent after the increment so receivers of this broadcast read the updated
                    // count.
                    mContext.sendBroadcast(new Intent("UPDATE_TASK_COUNT"));
                    ((OnTaskCommitListener) msg.obj).onTaskCommitSucceed(type, coin);
                    break;
                case MSG_TASK_FAIL:
                    ((OnTaskCommitListener) msg.obj).onTaskCommitFail(msg.arg1, msg.getData().getString("msg"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Submits a completed task to the server.
     *
     * @param task_type task type
     * @param taskId    task id
     * @param coin      coin amount
     */

    public void commitTask(final int task_type, String taskId, int coin, final OnTaskCommitListener onTaskCommitListener) {
        // The map is keyed by task type; an absent entry falls through to the task-not-loaded
        // failure at the end.
        TaskInfo taskInfo = MyApplication.getInstance().getTaskInfoMaps().get(task_type);
        if (taskInfo != null) {
            DLog.d("JsonUtils", "commitTask: " + taskInfo.task_name + "|max=" + taskInfo.max + "_count=" + taskInfo.count);
            // Local limit check: the listener is called synchronously on the caller's thread and
            // no request is sent.
            if (taskInfo.count >= taskInfo.max) {
                onTaskCommitListener.onTaskCommitFail(task_type, "\u8be5\u5956\u52b1\u5df2\u5b8c\u6210");
                return;
            }
            new SubmitTaskRequest.Builder(mContext).setCoin(coin).setTaskId(taskId).setTaskType(task_type)
                    .setToken(MyApplication.getInstance().getUserInfo().token)
                    .build()
                    .request(new BaseRequest.RequestListener() {
                        @Override
                        public void onResponse(BaseResponse response) {
                            if (response.isSuccess()) {
                                SubmitTaskResponse data = (SubmitTaskResponse) response;
                                // The stored coin is replaced by the server's total, while
                                // todayCoin accumulates the reward; both change before the handler
                                // message is processed.
                                MyApplication.getInstance().getUserInfo().coin = data.getCoin();
                                MyApplication.getInstance().getUserInfo().todayCoin += data.getReward();
                                Message message = new Message();
                                message.what = MSG_TASK_SUCCEED;
                                message.arg1 = task_type;
                                message.arg2 = data.getReward();
                                message.obj = onTaskCommitListener;
                                mTaskHandler.sendMessage(message);
                            } else {
                                Message message = new Message();
                                message.what = MSG_TASK_FAIL;
                                message.arg1 = task_type;
                                message.obj = onTaskCommitListener;
                                message.getData().putString("msg", response.getMsg());
                                mTaskHandler.sendMessage(message);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Message message = new Message();
                            message.what = MSG_TASK_FAIL;
                            message.obj = onTaskCommitListener;
                            // Network failures always report this fixed text instead of a server
                            // message.
                            message.getData().putString("msg", "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u91cd\u8bd5");
                            message.arg1 = task_type;
                            mTaskHandler.sendMessage(message);
                        }
                    });
        } else {
            // Missing task info fails synchronously with a resource string.
            onTaskCommitListener.onTaskCommitFail(task_type, mContext.getString(R.string.task_not_loaded));
        }

    }

    /**
     * Success receives the task type and the server's reward; failure receives the task type and a
     * message text.
     */
    public interface OnTaskCommitListener {
        void onTaskCommitSucceed(int taskType, int coin);

        void onTaskCommitFail(int type, String msg);

    }
}
