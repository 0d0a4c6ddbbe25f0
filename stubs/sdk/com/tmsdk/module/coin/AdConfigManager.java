/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

public class AdConfigManager {

    /** Nothing to check in the stand-in: the config is accepted as it is. */
    public static CmpAdConfig checkParam(AdConfig adConfig, long timeoutMs) {
        return new CmpAdConfig(adConfig);
    }

    /** The ad position is the task type itself. */
    public static AdRequestData getSimplePositionAdConfig(CmpAdConfig cmpAdConfig) {
        AdRequestData data = new AdRequestData();
        data.positionId = cmpAdConfig.getAdConfig().businessId;
        data.business = data.positionId == CoinManager.TYPE_DOWNLOAD ? "COIN_DOWNLOAD_APP_AD" : "COIN_REWARD_VIDEO_AD";
        return data;
    }
}
