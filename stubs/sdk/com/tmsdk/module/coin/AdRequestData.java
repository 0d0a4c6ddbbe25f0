/*
 * Stand-in for the Tencent coin-task SDK (com.tmsdk.module.coin), written for this project: only
 * what the app uses. Tasks are made and kept in the stand-in; no network.
 */
package com.tmsdk.module.coin;

import java.util.ArrayList;
import java.util.List;

/** business is "COIN_DOWNLOAD_APP_AD" for the download type (134), "COIN_REWARD_VIDEO_AD" otherwise. */
public class AdRequestData {
    public String business;
    public int positionId;
    public List<Integer> positionFormatTypes = new ArrayList<>();
}
