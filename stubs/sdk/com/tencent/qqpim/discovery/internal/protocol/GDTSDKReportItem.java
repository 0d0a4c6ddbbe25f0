/*
 * Stand-in for the Tencent discovery ad SDK (com.tencent.qqpim.discovery), written for this
 * project: only what the app uses; no network, callbacks posted on the main looper.
 */
package com.tencent.qqpim.discovery.internal.protocol;

public class GDTSDKReportItem {
    public long adPullTimestamp;
    public String gdtPositionId;
    public String positionId;
    public String appId;
    public String errMsg;
    public int reportState;
    public boolean isSuccess;
    public double ecpm;
}
