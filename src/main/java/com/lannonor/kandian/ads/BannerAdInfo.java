/*
 * Holds one banner entry: isAd separates ads from plain title, image and url content, and the
 * other fields carry loaded ad objects and their container.
 */
package com.lannonor.kandian.ads;

import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTBannerAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.io.Serializable;

public class BannerAdInfo implements Serializable {

    public boolean isAd;
    public String title;
    public String image;
    public String url;

    //用于广告载入
    public TTBannerAd ttBannerAd;
    public TTNativeExpressAd ttNativeExpressAd;
    public FrameLayout container;
    public ApiAdInfo apiAdInfo;

}
