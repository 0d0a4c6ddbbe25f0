/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

/** task_status: 1 can be done, 2 submitted. */
public class CoinTask {
    public int task_id;
    public int task_status;
    public int coin_num;
}
