/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** What the stand-in's ads share: the main-looper post, the plain ad view and the two players. */
final class StandIn {
    static final String IMAGE_URL = "http://api.newsfeed.example:808/static/ad.png";
    /** A splash shows this long, a video plays this long and closes CLOSE_MS after its end. */
    static final long SPLASH_MS = 3000;
    static final long VIDEO_MS = 5000;
    static final long CLOSE_MS = 1000;
    /** The interaction type the callbacks report: a landing page. */
    static final int TYPE_LANDING_PAGE = 3;

    private StandIn() {
    }

    static void post(Runnable runnable, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    static String title(String codeId) {
        return "广告 " + codeId;
    }

    /** The ad itself: its title over its description. */
    static TextView view(Context context, String title, String description) {
        TextView view = new TextView(context);
        view.setText(title + "\n" + description);
        view.setPadding(32, 32, 32, 32);
        view.setBackgroundColor(0xFFF2F2F2);
        return view;
    }

    /** An interstitial: the ad over a 关闭 button, in a dialog; onDismiss runs when it closes. */
    static void interstitial(Activity activity, View adView, Runnable onDismiss) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(adView);
        Button close = new Button(activity);
        close.setText("关闭");
        box.addView(close);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(box);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> onDismiss.run());
        dialog.show();
    }

    /**
     * A video ad in a full-screen dialog: shown at once, played to its end after VIDEO_MS, closed
     * CLOSE_MS later. A tap on it is a click on its download bar.
     */
    static void play(Activity activity, String title, Runnable onShow, Runnable onClick,
                     Runnable onComplete, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView view = view(activity, title, "视频广告播放中");
        view.setOnClickListener(v -> onClick.run());
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.show();
        post(onShow, 0);
        post(onComplete, VIDEO_MS);
        post(() -> {
            dialog.dismiss();
            onClose.run();
        }, VIDEO_MS + CLOSE_MS);
    }
}
