/*
 * Stand-in for the GDT ad SDK (com.qq.e), written for this project: only what the app uses. Ads
 * are plain views made from the request; callbacks are posted on the main looper.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressADView extends FrameLayout {
    private final NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, String text, NativeExpressAD.NativeExpressADListener listener) {
        super(context);
        this.listener = listener;
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(32, 32, 32, 32);
        textView.setBackgroundColor(0xFFF2F2F2);
        addView(textView);
        setOnClickListener(v -> listener.onADClicked(this));
    }

    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onRenderSuccess(this);
            listener.onADExposure(this);
        });
    }
}
