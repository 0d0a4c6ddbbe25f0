/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

public class SubmitResultItem {
    public String orderId;
    public int coinNum;
}
