/*
 * Stand-in for the Tencent Shanhu ad SDK (com.tencent.ep.shanhuad), written for this project:
 * only what the app uses. Ads are made from the request; callbacks are posted on the main looper.
 */
package com.tencent.ep.shanhuad.adpublic.adbuilder;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.tencent.ep.shanhuad.adpublic.ADError;
import com.tencent.ep.shanhuad.adpublic.models.AdMetaInfo;

import java.util.List;

public interface AdInfoListener {
    void onAdLoaded(List<AdMetaInfo> list);

    void onAdError(ADError adError);

    void onGDTEventStatusChanged(int statusID);

    void onAdClick(NativeUnifiedADData nativeUnifiedADData);

    void onAdShow();
}
