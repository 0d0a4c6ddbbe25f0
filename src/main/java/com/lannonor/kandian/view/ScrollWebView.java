package com.lannonor.kandian.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The X5 web view of the article page, placed in its layout (inside a RelativeLayout, whose
 * height the page sets as the article grows).
 */
public class ScrollWebView extends WebView {

    public ScrollWebView(Context context) {
        super(context);
    }

    /**
     * The AttributeSet constructor is the one used when the view is inflated from the layout.
     */
    public ScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
