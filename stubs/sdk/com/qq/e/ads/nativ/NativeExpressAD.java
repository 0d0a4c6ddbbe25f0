/*
 * Stand-in for the GDT ad SDK (com.qq.e), written for this project: only what the app uses. Ads
 * are plain views made from the request; callbacks are posted on the main looper.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

/**
 * loadAD(count) posts onADLoaded with count views titled "广告 <posId>", or onNoAD for an empty
 * position id. Each view's render() posts onRenderSuccess then onADExposure; a tap is onADClicked.
 */
public class NativeExpressAD {
    public static final int ERROR_EMPTY_POS_ID = 4001;

    private final Context context;
    private final String posId;
    private final NativeExpressADListener listener;

    /**
     * appId and adSize are ignored here, whereas GDT lays the express ad out to adSize.
     */
    public NativeExpressAD(Context context, ADSize adSize, String appId, String posId, NativeExpressADListener listener) {
        this.context = context;
        this.posId = posId;
        this.listener = listener;
    }

    public interface NativeExpressADListener {
        void onNoAD(AdError adError);

        void onADLoaded(List<NativeExpressADView> list);

        void onRenderFail(NativeExpressADView view);

        void onRenderSuccess(NativeExpressADView view);

        void onADExposure(NativeExpressADView view);

        void onADClicked(NativeExpressADView view);

        void onADClosed(NativeExpressADView view);

        void onADLeftApplication(NativeExpressADView view);

        void onADOpenOverlay(NativeExpressADView view);

        void onADCloseOverlay(NativeExpressADView view);
    }

    public void loadAD(int count) {
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(posId)) {
            main.post(() -> listener.onNoAD(new AdError(ERROR_EMPTY_POS_ID, "广告位 id 为空")));
            return;
        }
        main.post(() -> {
            List<NativeExpressADView> views = new ArrayList<>();
            for (int i = 1; i <= count; i++) {
                views.add(new NativeExpressADView(context, "广告 " + posId + "\n原生模板广告 " + i, listener));
            }
            listener.onADLoaded(views);
        });
    }
}
