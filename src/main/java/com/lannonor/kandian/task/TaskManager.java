package com.lannonor.kandian.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.model.AdTaskItem;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.view.AddGoldToast;

import java.util.HashSet;
import java.util.Set;

/**
 * App trials: a trial app that has been installed is timed by TaskListenerService, which sets its
 * row to state 6 when the time is done; checkTaskComplete then pays each done trial once.
 */
public class TaskManager {

    /** Packages whose payment is on its way to the server. */
    private final Set<String> committing = new HashSet<>();

    /**
     * Records the trial as listened (state 3, unless already 5) and starts timing it; the service
     * opens the app.
     */
    public void addTask(Context context, AdTaskItem task) {
        DLog.d("TaskManager", "addTask: " + task.packageName);
        if (task.state != 5) {
            task.state = 3;
        }
        TaskDBUtils.addTask(context, task);
        Intent intent = new Intent(context, TaskListenerService.class);
        intent.putExtra("packageName", task.packageName);
        context.startService(intent);
    }

    /**
     * Submits each done (state 6) trial not yet paid as the download task; a paid trial is marked
     * with the flag "task_complete_" + package. Waits until the task list has been loaded.
     */
    public void checkTaskComplete(final Activity activity) {
        // commitTask needs the download task's info; until the task list is loaded nothing is
        // sent, and a later call tries again.
        if (MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_download_cpd) == null) {
            return;
        }
        for (final String packageName : TaskDBUtils.getInvisableTaskPackageName(activity)) {
            final String paidKey = "task_complete_" + packageName;
            // committing.add returns false while a payment for the package is in flight, so a
            // repeat call sends no second claim.
            if (ConfigUtils.getBoolean(activity, paidKey) || !committing.add(packageName)) {
                continue;
            }
            final AdTaskItem task = TaskDBUtils.getTask(activity, packageName);
            new TaskUtils(activity).commitTask(TaskInfo.task_download_cpd, task.taskId, 0, new TaskUtils.OnTaskCommitListener() {
                @Override
                public void onTaskCommitSucceed(int taskType, int coin) {
                    // The paid flag stops every later check from paying this package again.
                    ConfigUtils.setBoolean(activity, paidKey, true);
                    committing.remove(packageName);
                    AddGoldToast.showToast(activity, "试玩[" + task.name + "]奖励", coin + "");
                }

                @Override
                public void onTaskCommitFail(int type, String msg) {
                    DLog.d("TaskManager", "checkTaskComplete fail: " + packageName + " " + msg);
                    // Only the in-flight mark is cleared, so the next check tries the payment
                    // again.
                    committing.remove(packageName);
                }
            });
        }
    }
}
