/*
 * Shows one web page in a WebView under a title, both taken from the intent extras.
 */
package com.lannonor.kandian.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.utils.BannerUtils;

/**
 * A titled page (extras "url" and "title"); back goes back through the page's history first.
 */
public class WebViewActivity extends BaseFragmentActivity {
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        BannerUtils.setTitle(mActivity, getIntent().getStringExtra("title"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initViewAndEvent() {
        webview = findViewById(R.id.webview);
        // JavaScript and DOM storage are on so pages that rely on them work.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
