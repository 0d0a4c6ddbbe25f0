/*
 * Stand-in for the GDT ad SDK (com.qq.e), written for this project: only what the app uses. Ads
 * are plain views made from the request; callbacks are posted on the main looper.
 */
package com.qq.e.ads.nativ.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The frame an ad's views sit in; used in layouts. */
public class NativeAdContainer extends FrameLayout {

    public NativeAdContainer(Context context) {
        super(context);
    }

    public NativeAdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
