/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

/** A checked AdConfig; getAdConfig() answers the very config that was checked. */
public class CmpAdConfig {
    private final AdConfig adConfig;

    CmpAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }
}
