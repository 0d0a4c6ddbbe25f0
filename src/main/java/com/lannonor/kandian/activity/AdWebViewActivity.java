/*
 * Displays a web page in a WebView and routes URLs by scheme: http and https load in place, and
 * any other scheme is handed to the system through an ACTION_VIEW intent. initViewAndEvent
 * configures the settings and clients, then loads the "url" extra. When the user is logged in and
 * the URL lacks "user_id", it first rewrites the URL through BaseJsonUtils.fixUrlWhitImei. A load
 * error swaps the WebView for an error layout that reloads when tapped. A "JSBridge" object lets
 * page scripts show a toast, copy text or open the share dialog. Back steps through WebView
 * history before finishing, and onDestroy releases the WebView and, for launches flagged
 * from_notify, opens MainActivity.
 */
package com.lannonor.kandian.activity;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lannonor.kandian.MainActivity;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dialog.InvitationShareDialog;
import com.lannonor.kandian.http.BaseJsonUtils;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.ToastUtils;

/**
 * 广告WebView页面
 */
public class AdWebViewActivity extends BaseFragmentActivity {
    private WebView webview;
    private ProgressBar progressBar;
    private View ll_error_page_layout;
    /**
     * Read from the "from_notify" extra; when true, closing this page starts MainActivity from
     * onDestroy.
     */
    private boolean from_notify;

    private String shareTitle = "";
    private String shareContent = "";
    private String shareImage = "";
    private String shareUrl = "";
    private String shareShortUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_webview);
        // A missing or empty title still calls setTitle, passing an empty string.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            BannerUtils.setTitle(mActivity, title);
        } else {
            BannerUtils.setTitle(mActivity, "");
        }
        ImageView iv_close = findViewById(R.id.iv_close);
        // The close icon finishes the page at once and skips any WebView history, unlike the back
        // key.
        iv_close.setVisibility(View.VISIBLE);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled","AddJavascriptInterface"})
    @Override
    public void initViewAndEvent() {
        from_notify = getIntent().getBooleanExtra("from_notify", false);
        ll_error_page_layout = findViewById(R.id.ll_error_page_layout);
        webview = findViewById(R.id.webview);
        progressBar = findViewById(R.id.pb_progress);
        // WebChromeClient reports progress from 0 to 100, so this maximum matches those values
        // directly.
        progressBar.setMax(100);
        WebSettings mWebSettings = webview.getSettings();
        //支持JavaScript
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 设置WebView全屏布局
        mWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // 设置WEB视图是否可以使用wide viewport
        mWebSettings.setUseWideViewPort(true);
        //缩放至屏幕的大小
        mWebSettings.setLoadWithOverviewMode(true);
        // 设置SavePassword
        mWebSettings.setSavePassword(true);
        mWebSettings.setSaveFormData(true);
        mWebSettings.setGeolocationEnabled(true); // 启用地理定位
        mWebSettings.setDomStorageEnabled(true);    //开启DOM形式存储
        mWebSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式
        mWebSettings.setAllowContentAccess(true);//是否可访问Content Provider的资源
        mWebSettings.setAllowFileAccess(true);    //是否可访问本地文件

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {// 4.1
            // 是否允许通过file url加载的Javascript读取本地文件
            mWebSettings.setAllowFileAccessFromFileURLs(false);
            // 是否允许通过file url加载的Javascript读取全部资源(包括文件,http,https)
            mWebSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // android 5.0之后，默认不允许加载http与https混合内容，需要设置webview允许其加载混合网络协议内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // android 5.0
            mWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        mWebSettings.setAppCacheEnabled(true);//开启应用程序缓存,可以使用缓存的功能
        mWebSettings.setDatabaseEnabled(true);
        mWebSettings.setDomStorageEnabled(true);
        // Progress drives the bar: it stays visible while below 100 and hides once loading reaches
        // 100.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                DLog.d(TAG, "onProgressChanged: " + newProgress);
                progressBar.setProgress(newProgress);
                // 完成隐藏加载条progressBar
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        webview.setWebViewClient(new MyWebViewClient());
        // Back while the WebView has focus steps back through its history; with no history the
        // listener returns false, so the event reaches the activity's onKeyDown, which finishes.
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    //表示按返回键
                    if (webview.canGoBack()) {
                        webview.goBack(); //返回上个页面
                        return true; //表示消耗掉返回事件，不在派发这个事件
                    }
                }
                return false;
            }
        });
        webview.setDownloadListener(new MyDownloadListener());
        // Exposed to page scripts as the global JSBridge; only methods annotated with
        // @JavascriptInterface can be called from JavaScript.
        webview.addJavascriptInterface(new JSBridge(), "JSBridge");
        String url = getIntent().getStringExtra("url");
        // A non-web scheme at launch is offered to other apps; if none accepts it, the exception
        // is caught and the WebView tries to load the URL itself.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                webview.loadUrl(url);
            }
        } else {
            boolean isLogin = MyApplication.getInstance().getUserInfo().isLogin;
            // The URL is rewritten only for logged-in users and only when it does not already
            // contain "user_id", so a URL that already carries it passes through unchanged.
            if (isLogin && !url.contains("user_id")) {
                url = BaseJsonUtils.fixUrlWhitImei(mContext, url);
            }
            webview.loadUrl(url);
        }
    }

    // 展示页面错误页
    private void showErrorPage() {
        // The error layout replaces the WebView, and tapping it calls hideErrorPage to retry.
        ll_error_page_layout.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        ll_error_page_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorPage();
            }
        });
    }

    // 隐藏页面错误页
    private void hideErrorPage() {
        ll_error_page_layout.setVisibility(View.GONE);
        // The reload is issued before the WebView is shown again; a second failure reaches
        // onReceivedError and brings the error layout back.
        webview.reload();
        webview.setVisibility(View.VISIBLE);
    }

    /**
     * 展示要分享的弹窗
     */
    private void showShareDialog() {
        // Reached from JSBridge.share() with no arguments, already on the UI thread.
        InvitationShareDialog shareDialog = new InvitationShareDialog(mContext, new InvitationShareDialog.OnShareClickListener() {
            @Override
            public void onShareClick(int type) {
            }
        });
        shareDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back anywhere in the activity goes one page back in the WebView history, or finishes
        // when there is no history; both cases consume the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                webview.goBack(); // goBack()表示返回WebView的上一页面
                return true;
            } else {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // releaseWebView checks for null and clears the field, so a second call does nothing.
        super.onDestroy();
        releaseWebView();
        // For a launch from a notification, closing this page starts MainActivity.
        if (from_notify) {
            startActivity(new Intent(mContext, MainActivity.class));
        }
    }

    /**
     * 释放webview
     */
    private void releaseWebView() {
        //释放资源
        if (webview != null) {
            //将Webview从父容器中移除
            if (webview.getParent() != null) {
                // The WebView is detached from its parent before destroy(), and the field is then
                // nulled so that later null checks skip it.
                ViewGroup parent = (ViewGroup) webview.getParent();
                parent.removeView(webview);
            }
            webview.destroy();
            webview = null;
        }
    }

    private class MyWebViewClient extends WebViewClient {
        /**
         * Always returns true, so the WebView never follows a link on its own. Web URLs are loaded
         * explicitly with loadUrl and other schemes go to an external app. If no app accepts such
         * a scheme, the exception is logged and the current page stays, unlike the launch path,
         * which falls back to loading the URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DLog.d(TAG, "shouldOverrideUrlLoading: " + url);
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DLog.d(TAG, "onPageFinished: " + url);
        }

        /**
         * This callback signature reports failures to load the main resource, and each failure
         * switches to the error layout.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            showErrorPage();
        }
    }

    /**
     * Page scripts call these methods on a WebView background thread, so each method posts its UI
     * work through runOnUiThread. The page calls share with one argument to copy text and with no
     * argument to open the dialog.
     */
    public class JSBridge {
        @JavascriptInterface
        public void postMessage(final String content) {
            DLog.d(TAG, "postMessage: " + content);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(mContext, content);
                }
            });
        }

        @JavascriptInterface
        public void share(final String content) {
            DLog.d(TAG, "share: " + content);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text from the page replaces the clipboard content, and a toast confirms
                    // the copy.
                    ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(content);
                    ToastUtils.show(mContext, R.string.copy_to_clipboard);
                }
            });
        }

        @JavascriptInterface
        public void share() {
            DLog.d(TAG, "share");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareDialog();
                }
            });
        }
    }

    /**
     * Downloads are not handled in the app: the file URL goes to any app that handles ACTION_VIEW,
     * and if none does, the failure is only logged.
     */
    private class MyDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
