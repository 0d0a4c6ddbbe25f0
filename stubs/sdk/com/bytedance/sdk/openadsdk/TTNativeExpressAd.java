/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * A template ad: render() makes its view and posts onRenderSuccess (then onAdShow for feed and
 * banner ads). An interstitial one is shown by showInteractionExpressAd: onAdShow, and
 * onAdDismiss when it is closed.
 */
public class TTNativeExpressAd {
    private final Context context;
    private final String title;
    private final String description;
    private final float width;
    private final float height;
    private final boolean interstitial;
    private ExpressAdInteractionListener listener;
    private View view;

    TTNativeExpressAd(Context context, String title, String description, float width, float height,
                      boolean interstitial) {
        this.context = context;
        this.title = title;
        this.description = description;
        this.width = width;
        this.height = height;
        this.interstitial = interstitial;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * This stub never calls onRenderFail, so a render always succeeds.
     */
    public void render() {
        StandIn.post(() -> {
            if (view == null) {
                view = StandIn.view(context, title, description);
                view.setOnClickListener(v -> listener.onAdClicked(v, StandIn.TYPE_LANDING_PAGE));
            }
            listener.onRenderSuccess(view, width, height);
            if (!interstitial) {
                listener.onAdShow(view, StandIn.TYPE_LANDING_PAGE);
            }
        }, 0);
    }

    public void showInteractionExpressAd(Activity activity) {
        StandIn.interstitial(activity, view, () -> {
            if (listener instanceof AdInteractionListener) {
                ((AdInteractionListener) listener).onAdDismiss();
            }
        });
        StandIn.post(() -> listener.onAdShow(view, StandIn.TYPE_LANDING_PAGE), 0);
    }
}
