/*
 * Shows a centred dialog with the coins won for reading, once the read-article task has been
 * committed to the server through TaskUtils. showRewardDialog builds a fresh task id and commits
 * it. Only on success does it create, fill and show the dialog and then tell the caller; on
 * failure the server's message is toasted instead. The OK button only dismisses the dialog.
 */
package com.lannonor.kandian.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.task.TaskUtils;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.ToastUtils;

/**
 * 阅读奖励的弹框: the reward for reading five articles, with the coins it brought.
 */
public class ReadRewardDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_gold;

    public interface OnSucceedListener {
        void onSucceed();
    }

    public ReadRewardDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_read_reward, null);
        tv_gold = (TextView) view.findViewById(R.id.tv_gold);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    public void setCoin(int coin) {
        // Shows the amount with a plus sign; for example, 30 becomes "+30".
        tv_gold.setText(String.format("+%s", coin));
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Claims the read-article task; on success shows the coins and calls onSucceed, otherwise
     * toasts the server's message.
     */
    public static void showRewardDialog(final Activity activity, String articleId, final OnSucceedListener onSucceedListener) {
        // The current time in ms is hashed in, so each call yields a new id even for the same user
        // and article.
        String taskId = HASH.md5("read_article_" + MyApplication.getInstance().getUserInfo().user_id
                + articleId + System.currentTimeMillis());
        new TaskUtils(activity).commitTask(TaskInfo.task_read_article, taskId, 0, new TaskUtils.OnTaskCommitListener() {
            @Override
            public void onTaskCommitSucceed(int taskType, int coin) {
                ReadRewardDialog dialog = new ReadRewardDialog(activity);
                dialog.setCoin(coin);
                dialog.show();
                // Runs after the dialog is shown and only on success; a failed commit never
                // reaches the caller's listener.
                onSucceedListener.onSucceed();
            }

            @Override
            public void onTaskCommitFail(int type, String msg) {
                ToastUtils.show(activity, msg);
            }
        });
    }
}
