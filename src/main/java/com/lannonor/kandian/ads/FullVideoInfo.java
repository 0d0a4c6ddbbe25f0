package com.lannonor.kandian.ads;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;

/**
 * A loaded full-screen video ad.
 */
public class FullVideoInfo {
    public TTFullScreenVideoAd ttFullScreenVideoAd;
}
