/*
 * Stand-in for the GDT ad SDK (com.qq.e), written for this project: only what the app uses. Ads
 * are plain views made from the request; callbacks are posted on the main looper.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

/**
 * fetchAndShowIn(container) adds a plain view titled "广告 <posId>" to the container and posts
 * onADPresent, onADExposure, onADTick(3000), then onADTick(2000) and onADTick(1000) a second
 * apart, and onADDismissed after SHOW_MS. A tap is onADClicked. An empty position id gets onNoAD.
 */
public class SplashAD {
    public static final int ERROR_EMPTY_POS_ID = 4001;
    public static final long SHOW_MS = 3000;

    private final Activity activity;
    private final String posId;
    private final SplashADListener listener;

    /**
     * appId and fetchDelay are ignored here, whereas GDT uses fetchDelay as the time limit for
     * fetching the ad.
     */
    public SplashAD(Activity activity, String appId, String posId, SplashADListener listener, int fetchDelay) {
        this.activity = activity;
        this.posId = posId;
        this.listener = listener;
    }

    public void fetchAndShowIn(ViewGroup container) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(posId)) {
            main.post(() -> listener.onNoAD(new AdError(ERROR_EMPTY_POS_ID, "广告位 id 为空")));
            return;
        }
        main.post(() -> {
            TextView view = new TextView(activity);
            view.setText("广告 " + posId + "\n开屏广告");
            view.setPadding(32, 32, 32, 32);
            view.setOnClickListener(v -> listener.onADClicked());
            container.addView(view);
            listener.onADPresent();
            listener.onADExposure();
            for (long left = SHOW_MS; left > 0; left -= 1000) {
                long millisUntilFinished = left;
                main.postDelayed(() -> listener.onADTick(millisUntilFinished), SHOW_MS - left);
            }
            main.postDelayed(listener::onADDismissed, SHOW_MS);
        });
    }
}
