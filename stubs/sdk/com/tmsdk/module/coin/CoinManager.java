/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * GetTasks answers, for each asked type, the stand-in's tasks of that type: type 134 (app
 * downloads) has DOWNLOAD_TASKS tasks of DOWNLOAD_COIN coins, any other type (131, the reward
 * video) one task of VIDEO_COIN coins. Task ids are type * 100 + n. SubmitBatchTask marks the given
 * tasks submitted (status 2 from then on), adds their coins to the total and answers one result
 * item per newly submitted task. The state lives as long as the process; both answer 0 (ok).
 */
public class CoinManager {
    public static final int TYPE_DOWNLOAD = 134;
    public static final int DOWNLOAD_TASKS = 3;
    public static final int DOWNLOAD_COIN = 300;
    public static final int VIDEO_COIN = 100;

    private final Set<Integer> submitted = new HashSet<>();
    private int totalCoin;

    CoinManager() {
    }

    public synchronized int GetTasks(CoinRequestInfo requestInfo, ArrayList<Integer> taskTypes, Coin coin,
                                     ArrayList<CoinTaskType> result) {
        for (int type : taskTypes) {
            CoinTaskType taskType = new CoinTaskType();
            int count = type == TYPE_DOWNLOAD ? DOWNLOAD_TASKS : 1;
            for (int n = 1; n <= count; n++) {
                CoinTask task = new CoinTask();
                task.task_id = type * 100 + n;
                task.coin_num = type == TYPE_DOWNLOAD ? DOWNLOAD_COIN : VIDEO_COIN;
                task.task_status = submitted.contains(task.task_id) ? 2 : 1;
                taskType.coinTasks.add(task);
            }
            result.add(taskType);
        }
        coin.totalCoin = totalCoin;
        return 0;
    }

    public synchronized int SubmitBatchTask(CoinRequestInfo requestInfo, ArrayList<CoinTask> tasks, Coin coin,
                                            ArrayList<SubmitResultItem> result) {
        for (CoinTask task : tasks) {
            if (submitted.add(task.task_id)) {
                task.task_status = 2;
                totalCoin += task.coin_num;
                SubmitResultItem item = new SubmitResultItem();
                item.orderId = requestInfo.accountId + "_" + task.task_id;
                item.coinNum = task.coin_num;
                result.add(item);
            }
        }
        coin.totalCoin = totalCoin;
        return 0;
    }
}
