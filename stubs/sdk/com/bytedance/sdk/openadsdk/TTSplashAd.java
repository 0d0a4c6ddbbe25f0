/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

/** getSplashView() makes the view; onAdShow is posted, onAdTimeOver comes SPLASH_MS later. */
public class TTSplashAd {
    private final Context context;
    private final String title;
    private AdInteractionListener listener;

    TTSplashAd(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public View getSplashView() {
        View view = StandIn.view(context, title, "开屏广告");
        view.setOnClickListener(v -> listener.onAdClicked(v, StandIn.TYPE_LANDING_PAGE));
        StandIn.post(() -> listener.onAdShow(view, StandIn.TYPE_LANDING_PAGE), 0);
        StandIn.post(() -> listener.onAdTimeOver(), StandIn.SPLASH_MS);
        return view;
    }
}
