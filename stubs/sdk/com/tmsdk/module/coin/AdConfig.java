/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

import android.os.Bundle;

/** The ad request of a task type; the bundle's keys are AD_KEY names. */
public class AdConfig {
    public enum AD_KEY {
        AD_NUM, AD_CHANNEL_NO
    }

    final int businessId;

    public AdConfig(int businessId, Bundle params) {
        this.businessId = businessId;
    }
}
