/*
 * Stand-in for the Tencent Shanhu ad SDK (com.tencent.ep.shanhuad), written for this project:
 * only what the app uses. Ads are made from the request; callbacks are posted on the main looper.
 */
package com.tencent.ep.shanhuad.adpublic.adbuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.tencent.ep.shanhuad.adpublic.ADError;
import com.tencent.ep.shanhuad.adpublic.models.AdID;

/**
 * load() posts loaded(), or onAdError for a position id of 0 or less. showAD() plays the video
 * (in a full-screen dialog when loaded with an Activity): onVideoPlay, after VIDEO_MS
 * onVideoComplete, CLOSE_MS later onClose. A tap on the video is onClick.
 */
public class RewardVideo {
    public static final long VIDEO_MS = 5000;
    public static final long CLOSE_MS = 1000;
    public static final int ERROR_EMPTY_POSITION = 1;

    private RVListener listener;
    private Context context;
    private AdID adID;

    public interface RVListener {
        void loaded();

        void onAdError(ADError error);

        void onVideoComplete();

        void onVideoPlay();

        void onClick();

        void onClose();
    }

    public void load(RVListener listener, Context context, AdID adID) {
        this.listener = listener;
        this.context = context;
        this.adID = adID;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adID.positionId <= 0) {
                listener.onAdError(new ADError(ERROR_EMPTY_POSITION, "广告位 id 为空"));
            } else {
                listener.loaded();
            }
        });
    }

    public void showAD() {
        Dialog dialog = null;
        if (context instanceof Activity) {
            dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            TextView view = new TextView(context);
            view.setText("广告 " + adID.positionId + "\n激励视频播放中");
            view.setPadding(32, 32, 32, 32);
            view.setOnClickListener(v -> listener.onClick());
            dialog.setContentView(view);
            dialog.setCancelable(false);
            dialog.show();
        }
        Dialog shown = dialog;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> listener.onVideoPlay());
        main.postDelayed(() -> listener.onVideoComplete(), VIDEO_MS);
        main.postDelayed(() -> {
            if (shown != null) {
                shown.dismiss();
            }
            listener.onClose();
        }, VIDEO_MS + CLOSE_MS);
    }
}
