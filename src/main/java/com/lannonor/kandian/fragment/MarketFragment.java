package com.lannonor.kandian.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.http.BaseJsonUtils;

/**
 * The coin market page, from the app's server, in a web view.
 */
public class MarketFragment extends BaseFragment {

    private WebView webview;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_market, container, false);
        webview = view.findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link clicks inside this web view instead of opening a
        // browser.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(BaseJsonUtils.fixUrl("http://api.newsfeed.example:808/one-wave-news/market"));
        return view;
    }

    /**
     * False when back went back inside the page; true when there is nothing to go back to.
     */
    public boolean canBack() {
        // webview is null before onCreateView; there is then no page history, and back is left to
        // the caller.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
            return false;
        }
        return true;
    }
}
