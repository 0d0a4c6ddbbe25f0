package com.lannonor.kandian.ads;

import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.tencent.ep.shanhuad.adpublic.adbuilder.RewardVideo;
import com.tmsdk.module.coin.CoinTask;

/**
 * A loaded reward video: a Pangle one (RewardVideoUtils), or the coin-SDK task with its Shanhu
 * video (RewardVideoTaskActivity).
 */
public class RewardVideoInfo {
    /**
     * Which fields are set depends on the source: ttRewardVideoAd for Pangle, coinTask with
     * rewardVideo for the coin SDK.
     */
    public TTRewardVideoAd ttRewardVideoAd;
    public CoinTask coinTask;
    public RewardVideo rewardVideo;
}
