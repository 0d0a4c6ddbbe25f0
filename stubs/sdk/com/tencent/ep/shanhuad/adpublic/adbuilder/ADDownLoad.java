/*
 * Stand-in for the Tencent Shanhu ad SDK (com.tencent.ep.shanhuad), written for this project:
 * only what the app uses. Ads are made from the request; callbacks are posted on the main looper.
 */
package com.tencent.ep.shanhuad.adpublic.adbuilder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.tencent.ep.shanhuad.adpublic.ADError;
import com.tencent.ep.shanhuad.adpublic.models.AdID;
import com.tencent.ep.shanhuad.adpublic.models.AdMetaInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * App-download ads. load() posts onAdLoaded with ADS_PER_POSITION ads per position (packages
 * com.example.trial1..3), or onAdError for an empty list or a position id of 0 or less.
 * registerViewForInteraction() posts onAdShow; a tap on the ad view is onAdClick. The stand-in
 * downloads nothing itself, so onGDTEventStatusChanged never comes.
 */
public class ADDownLoad {
    public static final int ADS_PER_POSITION = 3;
    public static final int ERROR_EMPTY_POSITION = 1;

    private AdInfoListener listener;

    public void load(Context context, AdInfoListener listener, List<AdID> adIds) {
        this.listener = listener;
        new Handler(Looper.getMainLooper()).post(() -> {
            List<AdMetaInfo> ads = new ArrayList<>();
            for (AdID adId : adIds) {
                if (adId.positionId <= 0) {
                    ads.clear();
                    break;
                }
                for (int n = 1; n <= ADS_PER_POSITION; n++) {
                    ads.add(new AdMetaInfo(adId.positionId, n));
                }
            }
            if (ads.isEmpty()) {
                listener.onAdError(new ADError(ERROR_EMPTY_POSITION, "广告位 id 为空"));
            } else {
                listener.onAdLoaded(ads);
            }
        });
    }

    public void registerViewForInteraction(AdMetaInfo adMetaInfo, NativeAdContainer container, ViewGroup adView) {
        NativeUnifiedADData data = () -> adMetaInfo.title;
        adView.setOnClickListener(v -> listener.onAdClick(data));
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdShow());
    }
}
