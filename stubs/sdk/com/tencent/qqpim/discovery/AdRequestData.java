/*
 * Stand-in for the Tencent discovery ad SDK (com.tencent.qqpim.discovery), written for this
 * project: only what the app uses; no network, callbacks posted on the main looper.
 */
package com.tencent.qqpim.discovery;

public class AdRequestData {
    public int positionId;

    @Override
    public String toString() {
        return "AdRequestData{positionId=" + positionId + "}";
    }
}
