/*
 * Shows one article in a web view, either by rendering URL-decoded HTML carried in the arguments
 * or by loading the article URL. When that content is set, or once page progress reaches 30%, it
 * starts two requests in parallel: a page of related articles and a batch of native ads. The two
 * are merged on the UI thread only after both have answered, then appended to a recommendation
 * list under the article. For a logged-in user whose read-article task is not yet full, a
 * draggable floating timer tracks spaced-out scrolling; finishing an expanded article adds one
 * read to a progress ring out of 5, and tapping the full ring opens a reward dialog. JavaScript
 * bridges report the page height, which sets the collapsed or full web view height, report tapped
 * images, and extract a short text excerpt to use as the description.
 */
package com.lannonor.kandian.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.grabner.circleprogress.CircleProgressView;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.AdWebViewActivity;
import com.lannonor.kandian.activity.ArticleDetailActivity;
import com.lannonor.kandian.activity.ImagesViewActivity;
import com.lannonor.kandian.adapter.ArticlesAdapter;
import com.lannonor.kandian.ads.NativeAdInfo;
import com.lannonor.kandian.ads.NativeAdUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.dao.KSDBUtils;
import com.lannonor.kandian.dao.ReadDBUtils;
import com.lannonor.kandian.dialog.ReadRewardDialog;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.utils.ActivityUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.utils.DeviceUtils;
import com.lannonor.kandian.utils.FontSizeUtils;
import com.lannonor.kandian.utils.ReadTimeUtils;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.view.ScrollWebView;
import com.lannonor.kandian.view.SmartRefLayoutSetHeight;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.RelateArticleListRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.RelateArticleListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Description: 文章详情界面
 */

public class ArticleDetailFragment extends BaseFragment {

    /**
     * Codes posted to mHandler by the related-news callbacks. SUCCEED carries the filtered list in
     * msg.obj; NULL and ERROR carry nothing and are handled the same way.
     */
    public static final int MSG_RELATENEWS_SUCCEED = 1;
    public static final int MSG_RELATENEWS_NULL = 2;
    public static final int MSG_RELATENEWS_ERROR = 3;
    /**
     * Assigned from the "position" argument each time onCreateView runs.
     */
    private int position = -1;//记录本页面的位置
    /**
     * The inflated root is cached across onCreateView calls, so the web view, listeners and
     * adapter are built only once, guarded by init.
     */
    private View view;//根view
    private ArticleInfo mArticleInfo;//本页面的文章数据
    private String channelName;//频道名称
    //控件
    private NestedScrollView scrollView;
    private ScrollWebView webview;
    private ProgressBar progressBar;
    private ImageView iv_click_text;//悬浮宝箱上提示领取红包的文字
    private SmartRefreshLayout recommend_refresh_layout;//相关新闻刷新布局
    private ViewGroup banner_container;
    private ViewGroup native_container;
    //adapter
    private ArticlesAdapter relatenewsArticlesAdapter;
    //数据
    private List<ArticleInfo> articleInfos;//相关新闻列表
    private List<ArticleInfo> adInfos;//广告列表
    //标志位
    private boolean init = false;
    /**
     * Set by the first onPageFinished; until then the scroll listener counts no reading time.
     */
    private boolean finish;
    /**
     * Only the first height report decides between the collapsed and the full layout; later
     * reports only resize.
     */
    private boolean firstCheckHeight = true;//是否是第一次检查webview高度
    /**
     * Page height in physical pixels: the CSS height from JavaScript times the display density,
     * e.g. 1200 × 3.0 = 3600 px.
     */
    private float webHeight;//webview高度

    /**
     * Page number for the next related-news request, starting at 1; it is incremented after every
     * successful response, even one whose items were all duplicates.
     */
    private int page = 1;
    private int size = 10;
    /**
     * Becomes true only after the user triggers load-more; both read-completion checks require it,
     * so the automatic first fetch alone never completes a read.
     */
    private boolean loadMore = false;
    /**
     * Every related-article id already shown, across all pages; used to drop repeats from later
     * pages.
     */
    private List<String> ids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReadTimeUtils.checkReadDay(mContext);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView runs before onResume, so whenever showTimer is true, the layoutParams
        // created in showTimer already exist here.
        updateTimer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_article_detail, container, false);
        }
        // Arguments are re-read on every call, even when the cached view is reused; "articleInfo"
        // must be present because initView dereferences mArticleInfo.
        mArticleInfo = (ArticleInfo) getArguments().getSerializable("articleInfo");
        channelName = getArguments().getString("channelName");
        position = getArguments().getInt("position");

        //视图被复用时，先从原父布局中移除
        ViewGroup parent = (ViewGroup) view.getParent();
        // A View can have only one parent; re-adding the cached root while it is still attached to
        // its old container would throw IllegalStateException.
        if (parent != null) {
            parent.removeView(view);
        }
        if (!init) {
            initView();
        }
        return view;
    }

    private FrameLayout ll_read_timer_container;
    private View timer_view;
    private ImageView iv_redbag;
    private TextView tv_gold;
    private CircleProgressView circleProgressView;
    /**
     * JavaScript bridge registered as "getSource" only when the article has no description;
     * onPageFinished passes it the page's inner HTML.
     */
    public final class GetSource {
        @JavascriptInterface
        public void showSource(final String html) {
            // The excerpt is parsed on a new background-priority thread, so the bridge call
            // returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    mArticleInfo.description = null;
                    String content = "";
                    // Joins the trimmed text of each <p> with newlines and stops as soon as the
                    // result passes 70 characters, cutting it to exactly 70. Example: paragraphs
                    // of 50 and 40 characters give 50 + 1 + 40 = 91, which is cut to 70.
                    for (Element p : Jsoup.parse(html).getElementsByTag("p")) {
                        if (content.length() == 0) {
                            content += p.text().trim();
                        } else {
                            content += "\n" + p.text().trim();
                        }
                        if (content.length() > 70) {
                            content = content.substring(0, 70);
                            break;
                        }
                    }
                    mArticleInfo.description = content;
                    DLog.d(TAG, "showSource content:" + content);
                }
            }).start();

        }
    }

    /**
     * True only for a logged-in user whose read-article task count is below its max. It gates the
     * floating timer and the scroll-based reading check.
     */
    private boolean showTimer;
    /**
     * Overlay holding the expand button, shown while the article is collapsed.
     */
    private View ll_expand_layout;
    private View ll_expand;
    /**
     * Reading only completes while this is true, either because the page was short enough or
     * because the user tapped expand.
     */
    private boolean isExpand;
    private boolean first = true;
    private boolean updateAd;
    /**
     * Milliseconds of counted scrolling for this article; initTimerView resets it to 0.
     */
    private int readTime = 0;
    /**
     * A value of 0 is treated as unset, so the first scroll event seeds it from oldScrollY; the
     * same applies to lastScrollTime.
     */
    private float lastOldScrollY;
    private long lastScrollTime;
    /**
     * 0 until this article has earned its read credit. It is loaded per article id from KSDBUtils,
     * so an article that was already credited does not count again.
     */
    private int readCount = 0;
    /**
     * Margins inside ll_read_timer_container that position the timer; shared by dragging, the snap
     * animation and updateTimer.
     */
    private FrameLayout.LayoutParams layoutParams;
    /**
     * Committed top-left margins of the timer. A drag adds the finger offset to these, and they
     * are replaced only on release and again when the snap animation ends.
     */
    private int x, y;
    /**
     * True while the snap animation runs; touches are consumed and ignored during it.
     */
    private boolean animing;
    /**
     * One-shot guard so the first related-news request and enabling load-more happen only once.
     */
    private boolean loadOtherData;

    private void initView() {
        // Set first, so a later onCreateView with the cached view never rebuilds listeners or
        // settings.
        init = true;
        banner_container = (ViewGroup) view.findViewById(R.id.banner_container);
        native_container = (ViewGroup) view.findViewById(R.id.native_container);
        TextView tv_activity_title = (TextView) view.findViewById(R.id.tv_activity_title);
        tv_activity_title.setVisibility(View.VISIBLE);
        tv_activity_title.setText("");
        ImageView iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back delegates to finishAnim only when the host is ArticleDetailActivity; with
                // any other host the tap does nothing.
                FragmentActivity activity = getActivity();
                if (activity instanceof ArticleDetailActivity) {
                    ((ArticleDetailActivity) activity).finishAnim();
                }
            }
        });
        ll_read_timer_container = (FrameLayout) view.findViewById(R.id.ll_read_timer_container);
        //显示悬浮宝箱
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            TaskInfo taskInfo = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_read_article);
            // With no task entry, or a task already at its max, the timer stays hidden and
            // showTimer stays false.
            if (taskInfo != null && taskInfo.count < taskInfo.max) {
                showTimer = true;
                ll_read_timer_container.setVisibility(View.VISIBLE);
                initTimerView();
                showTimer();
            }
        }

        scrollView = (NestedScrollView) view.findViewById(R.id.scroll_view);
        //只有登录,才检测阅读时长
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            // Registered only for logged-in users; for anyone else no reading time is ever
            // counted.
            scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, final int scrollY, int oldScrollX, int oldScrollY) {
                    // Skips tracking while the page is not finished, when this article is already
                    // credited, when there is no timer, or when the claim prompt is showing
                    // because progress has reached 5.
                    if (!finish || readCount != 0 || !showTimer || iv_click_text.getVisibility() != View.GONE) {//读完 && 领取完本阅读奖励,此功能不需要
                        return;
                    }
                    if (lastOldScrollY == 0) {
                        lastOldScrollY = oldScrollY;
                    }
                    if (lastScrollTime == 0) {
                        lastScrollTime = System.currentTimeMillis();
                    }
                    float newOldScrollY = scrollY;
                    // A scroll event counts only if the position moved at least 30 px from the
                    // last counted position and more than 1 s has passed. The whole gap since the
                    // last counted event is added, so pauses between scrolls count too. Example:
                    // scroll 200 px after 1.5 s adds 1500 ms.
                    if (Math.abs(newOldScrollY - lastOldScrollY) >= 30) {//只有两次滑动的惯性值大于30才算滑动时间有效
                        long newTime = System.currentTimeMillis();
                        if (newTime - lastScrollTime > 1000) {//两次有效滑动间隔需超过1秒
                            readTime += newTime - lastScrollTime;
                            lastScrollTime = newTime;
                            lastOldScrollY = newOldScrollY;
                            // After 10 s in total, completion also needs the expanded article, a
                            // load-more having happened, and the bottom of the screen reaching the
                            // related-news block, or the end of the web content while that block
                            // is hidden.
                            if (readTime >= 10 * 1000/*十秒*/) {
                                if (isExpand) {//完全展开的才算数
                                    DLog.d(TAG, "scrollY=" + scrollY);
                                    if (ll_recommend_layout.getVisibility() == View.VISIBLE) {//相关新闻已经加载完成
                                        // scrollY plus the screen height approximates the bottom
                                        // edge of the visible area in content coordinates.
                                        // Example: 2000 + 1920 = 3920 ≥ 3800, the top of the
                                        // recommend block, so the read completes.
                                        if (scrollY + DeviceUtils.getDeviceHeight(mContext) >= ll_recommend_layout.getTop() && loadMore) {
                                            DLog.d(TAG, "阅读完成本篇文章");
                                            // This sets readCount to 1, so later scroll events
                                            // return at the first guard.
                                            updateReadArticleTime();
                                        }
                                    } else {//相关新闻还没加载完成
                                        if (scrollY + DeviceUtils.getDeviceHeight(mContext) >= webHeight && loadMore) {
                                            DLog.d(TAG, "阅读完成本篇文章");
                                            updateReadArticleTime();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
        ll_expand_layout = view.findViewById(R.id.ll_expand_layout);
        ll_expand = view.findViewById(R.id.ll_expand);
        //点击展开
        ll_expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expanding gives the web view its full measured height, hides the overlay and
                // allows reading to complete.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
                params.height = (int) webHeight;
                webview.setLayoutParams(params);
                ll_expand_layout.setVisibility(View.GONE);
                isExpand = true;
            }
        });
        //相关新闻
        ll_recommend_layout = view.findViewById(R.id.ll_recommend_layout);
        // Hidden until the first merged batch of articles and ads arrives.
        ll_recommend_layout.setVisibility(View.GONE);
        recommend_refresh_layout = (SmartRefreshLayout) view.findViewById(R.id.recommend_refresh_layout);
        recommend_refresh_layout.setEnableRefresh(false);
        // Load-more stays off until loadOtherData enables it; the handler disables it again on an
        // empty or failed response.
        recommend_refresh_layout.setEnableLoadmore(false);
        recommend_refresh_layout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // Each load-more fetches the next page and marks that the user has scrolled into
                // the related news.
                getRelateNews();
                loadMore = true;
            }
        });
        SmartRefLayoutSetHeight.setSmartReftChildView(recommend_refresh_layout, scrollView);
        rv_recommend = (RecyclerView) view.findViewById(R.id.rv_recommend);
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setSmoothScrollbarEnabled(true);
        manager.setAutoMeasureEnabled(true);
        rv_recommend.setLayoutManager(manager);
        rv_recommend.setHasFixedSize(true);
        // Nested scrolling is off, so the outer NestedScrollView does all the scrolling; the list
        // is also made non-focusable so it does not take focus.
        rv_recommend.setNestedScrollingEnabled(false);
        rv_recommend.setFocusable(false);
        rv_recommend.setFocusableInTouchMode(false);
        relatenewsArticlesAdapter = new ArticlesAdapter(mContext, ArticlesAdapter.type_recommend);
        rv_recommend.setAdapter(relatenewsArticlesAdapter);

        ll_error_page_layout = view.findViewById(R.id.ll_error_page_layout);
        ll_webview_content = view.findViewById(R.id.ll_webview_content);

        //webview
        webview = (ScrollWebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_progress);
        progressBar.setMax(100);

        // Applies the stored text size before any page is loaded.
        updateFontSize();

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // 缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSavePassword(true);
        webSettings.setSaveFormData(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        //设置编码格式
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // JELLY_BEAN
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LOLLIPOP
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setAppCacheEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                DLog.d(TAG, "onProgressChanged: " + newProgress);
                // Once the bar has reached 100 it is never updated again, so a later reload does
                // not show it again.
                if (progressBar.getProgress() != 100) {
                    progressBar.setProgress(newProgress);//设置进度值
                    if (newProgress >= 100) {
                        progressBar.setVisibility(View.GONE);//不显示进度条
                    } else {
                        progressBar.setVisibility(View.VISIBLE);//显示进度条
                    }
                }
                // Related news and ads are requested at 30% progress; later calls are no-ops
                // because of the loadOtherData guard.
                if (newProgress >= 30) {
                    loadOtherData();
                }
            }

        });
        webview.setWebViewClient(new MyWebViewClient());
        webview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled. Back walks the web history first; returning false when
                // there is no history lets the activity handle the key.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (webview.canGoBack()) {
                            webview.goBack();
                            return true;
                        }
                        break;
                }
                return false;
            }
        });
        //下载监听
        webview.setDownloadListener(new MyDownloadListener());
        //将本对象以App名称注入js
        webview.addJavascriptInterface(this, "App");
        //添加js监听
        webview.addJavascriptInterface(new OpenImage(), "OpenImage");
        if (TextUtils.isEmpty(mArticleInfo.description)) {
            webview.addJavascriptInterface(new GetSource(), "getSource");
        }
        if (mArticleInfo != null) {
            DLog.d(TAG, "url: " + mArticleInfo.url);
        }
        // Inline content is URL-decoded as UTF-8; if decoding throws, the raw string is used. It
        // is loaded with a null base URL, and related news is requested at once instead of waiting
        // for progress.
        if (!TextUtils.isEmpty(mArticleInfo.content)) {
            String content = mArticleInfo.content;
            try {
                content = URLDecoder.decode(mArticleInfo.content, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            webview.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            loadOtherData();
        } else {
            // With no inline content, the article URL is loaded, and shouldOverrideUrlLoading
            // keeps that same URL inside this view.
            webview.loadUrl(mArticleInfo.url);
        }
    }

    private void initTimerView() {
        if (mArticleInfo != null) {
            // The stored reward count for this article id decides whether this visit can still
            // earn a read.
            readCount = KSDBUtils.getArticleRewardCount(mContext, String.valueOf(mArticleInfo.id));
            readTime = 0;
        }
        timer_view = LayoutInflater.from(mContext).inflate(R.layout.layout_timer, null);
        iv_redbag = (ImageView) timer_view.findViewById(R.id.iv_redbag);
        tv_gold = (TextView) timer_view.findViewById(R.id.tv_gold);
        iv_click_text = (ImageView) timer_view.findViewById(R.id.iv_click_text);
        circleProgressView = (CircleProgressView) timer_view.findViewById(R.id.circle_progress);
        circleProgressView.setBarStrokeCap(Paint.Cap.ROUND);
        // The ring runs from 0 to 5 reads. Stored progress is clamped to 5, and the claim prompt
        // shows only at 5 or more.
        circleProgressView.setMaxValue(5);
        float progress = ReadTimeUtils.getReadingProgress(mContext);
        if (progress >= 5) {
            iv_click_text.setVisibility(View.VISIBLE);
            progress = 5;
        } else {
            iv_click_text.setVisibility(View.GONE);
        }
        circleProgressView.setValueAnimated(progress);
    }

    private void showTimer() {
        if (!showTimer) {
            return;
        }

        // If the timer view is already attached, its parent is emptied before it is added again.
        ViewGroup parent = (ViewGroup) timer_view.getParent();
        if (parent != null && parent.getChildCount() > 0) {
            parent.removeAllViews();
        }
        // Default position is the bottom-right corner: 16dp from the right and 80dp above the
        // bottom; a saved position overrides it. Example at density 3: width 1080 − 48 − 180 =
        // 852.
        int timerWidth = DPUtils.dip2px(mContext, 60);
        int deviceWidth = DeviceUtils.getDeviceWidth(mContext);
        int deviceHeight = DeviceUtils.getDeviceHeight(mContext);
        layoutParams = new FrameLayout.LayoutParams(timerWidth, timerWidth);
        x = ConfigUtils.getInt(mContext, "timer_left_margin", deviceWidth - DPUtils.dip2px(mContext, 16) - timerWidth);
        y = ConfigUtils.getInt(mContext, "timer_top_margin", deviceHeight - DPUtils.dip2px(mContext, 80) - timerWidth);
        // Only y is clamped, to between 60dp from the top and 80dp plus the timer width above the
        // bottom; x is used as stored.
        if (y < DPUtils.dip2px(mContext, 60)) {
            y = DPUtils.dip2px(mContext, 60);
        } else if (y > deviceHeight - DPUtils.dip2px(mContext, 80) - timerWidth) {
            y = deviceHeight - DPUtils.dip2px(mContext, 80) - timerWidth;
        }
        layoutParams.setMargins(x, y, 0, 0);
        ll_read_timer_container.addView(timer_view, layoutParams);
        //拖拽
        timer_view.setOnTouchListener(new View.OnTouchListener() {
            private float lastRawX = 0, lastRawY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                DLog.d(TAG, "action: " + action);
                if (animing) {//动画执行中，不允许点击
                    return true;
                }
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // On touch-down the host activity is asked to stop paging, so the finger
                        // moves the timer and not the page; paging is re-enabled on release.
                        setViewPagerNoScroll(true);
                        isDraging = false;
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isDraging) {
                            // While dragging, the margins are the committed x and y plus the raw
                            // finger offset, so the view follows the finger.
                            layoutParams.setMargins(x + (int) (event.getRawX() - lastRawX), y + (int) (event.getRawY() - lastRawY), 0, 0);
                            ll_read_timer_container.updateViewLayout(timer_view, layoutParams);
                        } else {
                            // A drag begins only after 2dp of movement on either axis, with a
                            // haptic tick; smaller movements change nothing.
                            if (Math.abs(event.getRawX() - lastRawX) >= DPUtils.dip2px(mContext, 2) || Math.abs(event.getRawY() - lastRawY) >= DPUtils.dip2px(mContext, 2)) {
                                timer_view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                                isDraging = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (isDraging) {
                            // The release point is read back from the live margins and y is
                            // clamped to the screen, before snapping.
                            y = layoutParams.topMargin;
                            x = layoutParams.leftMargin;
                            if (y < 0) {
                                y = 0;
                            }
                            if (y > deviceHeight) {
                                y = deviceHeight;
                            }
                            //x超过屏幕一半靠右,否则靠左
                            int newX = x > deviceWidth / 2 ? (deviceWidth - DPUtils.dip2px(mContext, 16) - timerWidth) : DPUtils.dip2px(mContext, 16);
                            int newY;
                            if (y < DPUtils.dip2px(mContext, 60)) {
                                newY = DPUtils.dip2px(mContext, 60);
                            } else if (y > deviceHeight - DPUtils.dip2px(mContext, 80) - timerWidth) {
                                newY = deviceHeight - DPUtils.dip2px(mContext, 80) - timerWidth;
                            } else {
                                newY = y;
                            }
                            DLog.d(TAG, "newY=" + newY + "|Y=" + y);
                            //设置X、Y方向上的动画
                            PropertyValuesHolder translationX = PropertyValuesHolder.ofInt("x", newX - x);
                            PropertyValuesHolder translationY = PropertyValuesHolder.ofInt("y", newY - y);
                            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(translationX, translationY);
                            animator.setDuration(200);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int xValue = (int) animation.getAnimatedValue("x");
                                    int yValue = (int) animation.getAnimatedValue("y");
                                    layoutParams.setMargins(x + xValue, y + yValue, 0, 0);
                                    ll_read_timer_container.updateViewLayout(timer_view, layoutParams);
                                }
                            });
                            animator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    animing = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    animing = false;
                                    // The final margins become the committed position and are
                                    // saved, so showTimer and updateTimer restore it later.
                                    x = layoutParams.leftMargin;
                                    y = layoutParams.topMargin;
                                    ConfigUtils.setInt(mContext, "timer_left_margin", x);
                                    ConfigUtils.setInt(mContext, "timer_top_margin", y);
                                    isDraging = false;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            animator.start();
                        } else {
                            // A release without a drag counts as a tap when either axis moved
                            // under 5 px, and it acts only while the claim prompt is visible.
                            if ((Math.abs(event.getRawX() - lastRawX) < 5 || Math.abs(event.getRawY() - lastRawY) < 5) && iv_click_text.getVisibility() == View.VISIBLE) {//如果随意滑动区域小于5说明是点击,而不是滑动
                                float progress = ReadTimeUtils.getReadingProgress(mContext);
                                // The reward dialog opens only at 5 or more reads; a successful
                                // claim clears the shared progress and the ring.
                                if (progress >= 5) {//阅读进度大于5,才显示红包弹窗
                                    ReadRewardDialog.showRewardDialog(mActivity, String.valueOf(mArticleInfo.id), new ReadRewardDialog.OnSucceedListener() {
                                        @Override
                                        public void onSucceed() {
                                            //进度置为0
                                            resetReadArticleTime();
                                        }
                                    });
                                }
                            }
                        }
                        // Resets the touch origin and lets the host activity page again.
                        lastRawX = 0;
                        lastRawY = 0;
                        setViewPagerNoScroll(false);
                        break;
                }
                return true;
            }
        });
    }

    private void updateTimer() {
        if (showTimer) {
            // Re-applies the saved margins on resume. Defaults here use a 70dp width and no
            // clamping; without a saved value the result differs slightly from showTimer's
            // default.
            int timerWidth = DPUtils.dip2px(mContext, 70);
            int deviceWidth = DeviceUtils.getDeviceWidth(mContext);
            int deviceHeight = DeviceUtils.getDeviceHeight(mContext);
            x = ConfigUtils.getInt(mContext, "timer_left_margin", deviceWidth - DPUtils.dip2px(mContext, 16) - timerWidth);
            y = ConfigUtils.getInt(mContext, "timer_top_margin", deviceHeight - DPUtils.dip2px(mContext, 80) - timerWidth);
            layoutParams.setMargins(x, y, 0, 0);
            ll_read_timer_container.updateViewLayout(timer_view, layoutParams);
        }
    }

    private boolean isDraging = false;

    public void setViewPagerNoScroll(boolean noScroll) {
        FragmentActivity activity = getActivity();
        if (activity instanceof ArticleDetailActivity) {
            ((ArticleDetailActivity) activity).setNoScroll(noScroll);
        }
    }


    /**
     * Runs once per fragment: enables load-more and fetches the first page of related news and
     * ads.
     */
    private void loadOtherData() {
        if (loadOtherData)
            return;
        loadOtherData = true;
        //相关新闻
        recommend_refresh_layout.setEnableLoadmore(true);
        getRelateNews();
    }

    private void updateFontSize() {
        WebSettings webSettings = webview.getSettings();
        int fontSize = FontSizeUtils.getFontSize(mContext);
        // Stored value 0 gives smaller text, 1 normal and 2 larger; any other value leaves the
        // current size. The page is then asked to report its new height.
        if (fontSize == 0) {
            webSettings.setTextSize(WebSettings.TextSize.SMALLER);
        } else if (fontSize == 1) {
            webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        } else if (fontSize == 2) {
            webSettings.setTextSize(WebSettings.TextSize.LARGER);
        }
        webview.loadUrl("javascript:App.resize(document.body.getBoundingClientRect().height)");
    }

    //Js调用后会执行此方法，height为获取到的实际html高度，在此进行处理
    @JavascriptInterface
    public void resize(final float height) {
        DLog.d(TAG, "resize height: " + height);
        // The page's CSS height is converted to physical pixels. Example: 1200 × density 3.0 =
        // 3600 px.
        webHeight = height * (getResources().getDisplayMetrics().density);
        DLog.d(TAG, "resize webHeight: " + webHeight);
        //JS运行在非ui线程，此处切换线程操作界面
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // webview is null after releaseWebView, so a late report is ignored.
                if (webview != null) {
                    if (firstCheckHeight) {
                        firstCheckHeight = false;
                        //判断是否有点击展开控件
                        if (webHeight >= scrollView.getHeight() * 2.1 && scrollView.getScrollY() < DPUtils.dip2px(mContext, 200)) {
                            isExpand = false;
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
                            params.height = (int) (scrollView.getHeight() * 1.6f);
                            webview.setLayoutParams(params);
                            ll_expand_layout.setVisibility(View.VISIBLE);
                        } else {
                            isExpand = true;
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
                            params.height = (int) webHeight;
                            webview.setLayoutParams(params);
                            ll_expand_layout.setVisibility(View.GONE);
                        }
                    } else {
                        // Later reports always apply the full height and leave isExpand and the
                        // overlay as they are.
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webview.getLayoutParams();
                        params.height = (int) webHeight;
                        webview.setLayoutParams(params);
                    }
                }
            }
        });
    }

    private class MyWebViewClient extends WebViewClient {
        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Nullable
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DLog.d(TAG, "shouldOverrideUrlLoading: " + url);
            // The article's own URL loads in place, and any other http(s) link opens in
            // AdWebViewActivity. Every URL, including other schemes, returns true, so the web view
            // itself never navigates.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (url.equals(mArticleInfo.url)) {//文章链接,直接加载
                    view.loadUrl(url);
                } else {//跳转到广告界面浏览
                    Intent intent = new Intent(mContext, AdWebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                }
                return true;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DLog.d(TAG, "onPageFinished: " + url);
            // Marks the page as loaded, which lets the scroll listener start counting reading
            // time.
            if (!finish) {
                finish = true;
            }
            if (webview != null) {
                // Asks the page to report its height, so the web view resizes to the final
                // content.
                webview.loadUrl("javascript:App.resize(document.body.getBoundingClientRect().height)");

                //js注入
                //遍历所有的图片，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
                webview.loadUrl("javascript:(function(){" +
                        "var objs = document.getElementsByTagName(\"img\"); " +
                        "var imgUrl = \"\";" +
                        "for(var i=0;i<objs.length;i++){" +
                        "imgUrl += objs[i].src + ',';" +
                        "objs[i].onclick=function()  " +
                        "{  " +
                        "window.OpenImage.openImage(imgUrl,this.src); " +
                        "}" +
                        "}" +
                        "})()");
                // The excerpt is requested only when the article lacks a description; GetSource is
                // registered under the same condition.
                if (TextUtils.isEmpty(mArticleInfo.description))
                    webview.loadUrl("javascript:window.getSource.showSource(document.getElementsByTagName('html')[0].innerHTML);");
            }
            // One "article_detail" native ad is requested each time a page finishes. Only the
            // first result is shown, after the container is cleared, and the ad's removeItem
            // callback clears it again.
            NativeAdUtils.getInstance(mContext).loadAd(1, "article_detail", new NativeAdUtils.OnAdLoadListener() {
                @Override
                public void onAdLoadSucceed(List<ArticleInfo> infos) {
                    if (infos.size() > 0) {
                        native_container.setVisibility(View.VISIBLE);
                        native_container.removeAllViews();
                        ArticleInfo articleInfo = infos.get(0);
                        native_container.addView(articleInfo.nativeAdInfo.adViewGroup);
                        articleInfo.nativeAdInfo.viewShow(articleInfo, null);
                        articleInfo.nativeAdInfo.setOnAdShowListener(new NativeAdInfo.OnAdShowListener() {
                            @Override
                            public void onClick(ArticleInfo articleInfo) {

                            }

                            @Override
                            public void removeItem(View adView, ArticleInfo articleInfo) {
                                native_container.removeAllViews();
                            }
                        });
                    }
                }

                @Override
                public void onAdLoadFail() {

                }

                @Override
                public void onAdClose(NativeExpressADView adView) {

                }

                @Override
                public void onClick() {

                }
            });
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            DLog.d(TAG, "onReceivedError:" + errorCode + "_" + description + "_" + failingUrl);
            // Any reported load error replaces the content with the error page.
            showErrorPage();
        }

        /**
         * SSL errors only cancel the load; the error page is not shown for them.
         */
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // 证书错误时取消加载
            sslErrorHandler.cancel();
        }
    }

    private View ll_error_page_layout;
    private View ll_webview_content, ll_recommend_layout;
    private RecyclerView rv_recommend;//相关新闻

    /**
     * Tapping the error page hides it and reloads the web view.
     */
    private void showErrorPage() {
        ll_error_page_layout.setVisibility(View.VISIBLE);
        ll_webview_content.setVisibility(View.GONE);
        ll_error_page_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideErrorPage();
            }
        });
    }

    private void hideErrorPage() {
        ll_error_page_layout.setVisibility(View.GONE);
        ll_webview_content.setVisibility(View.VISIBLE);
        webview.reload();
    }


    /**
     * Created on the thread that constructs the fragment, so the network callbacks' messages are
     * handled on that thread's looper.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_RELATENEWS_SUCCEED:
                    // Stores the filtered page; the merge proceeds only once adInfos has also been
                    // set.
                    articleInfos = (List<ArticleInfo>) msg.obj;
                    if (articleInfos.size() > 0) {
                        updateArticleInfos();
                    }
                    break;
                case MSG_RELATENEWS_NULL:
                case MSG_RELATENEWS_ERROR:
                    // On an empty or failed page the section is hidden if the list is still empty,
                    // otherwise a no-more-data footer is shown; load-more is disabled in both
                    // cases.
                    if (relatenewsArticlesAdapter.getItemCount() == 0) {
                        ll_recommend_layout.setVisibility(View.GONE);
                        recommend_refresh_layout.finishLoadmore();
                    } else {
                        recommend_refresh_layout.finishLoadmoreWithNoMoreData();
                    }
                    recommend_refresh_layout.setEnableLoadmore(false);
                    break;
            }
        }
    };

    /**
     * Called by both the handler and the ad callbacks. Whichever arrives first finds the other
     * list still null and returns, and the second performs the merge.
     */
    private void updateArticleInfos() {
        if (!isAdded()) {
            return;
        }
        DLog.v(TAG, "updateArticleInfos");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (articleInfos == null || adInfos == null || ActivityUtils.isFinished(mActivity) || !isAdded()) {
                    return;
                }
                List<ArticleInfo> articles = new ArrayList<>();
                articles.addAll(0, articleInfos);
                // Inserts ads at 0, 3, 6 of the growing list. Example with 6 articles and 3 ads: A
                // a a A a a A a a a. When a target index is past the end, that ad is appended and
                // the remaining ads are dropped.
                if (adInfos.size() > 1) {//广告数据大于1的,才加入广告数据
                    for (int i = 0; i < adInfos.size(); i++) {
                        int position = i * 3;
                        ArticleInfo ad = adInfos.get(i);
                        if (articles.size() <= position) {//不足,继续添加在最后
                            articles.add(ad);
                            break;
                        }
                        articles.add(position, ad);//在 0  3  6...的位置添加广告
                    }
                } else if (adInfos.size() == 1) {//只请求到一条广告数据的,添加到第一个位置
                    // With only one ad, it goes first; with no ads, the articles are added alone.
                    articles.add(0, adInfos.get(0));
                }
                relatenewsArticlesAdapter.addListNew(articles);
                ll_recommend_layout.setVisibility(View.VISIBLE);
                recommend_refresh_layout.finishLoadmore();
                // Both lists are cleared and nulled, so a repeated call cannot add the same batch
                // twice.
                articleInfos.clear();
                articleInfos = null;
                adInfos.clear();
                adInfos = null;
            }
        });
    }


    /**
     * Credits this article both in memory and in the database, then adds one to the shared
     * progress. The toast shows how many reads remain, 5 − progress, e.g. 3 gives 2. The ring is
     * clamped at 5 and animates over 500 ms, followed by the +1 animation.
     */
    private void updateReadArticleTime() {
        readCount = 1;
        KSDBUtils.saveArticleRewardCount(mContext, String.valueOf(mArticleInfo.id), 1);
        ReadTimeUtils.addReadingProgress(mContext);
        float progress = ReadTimeUtils.getReadingProgress(mContext);
        if (progress < 5) {
            ToastUtils.show(mContext, "再阅读" + (int) (5 - progress) + "篇文章就可以领取阅读奖励了");
        } else {
            ToastUtils.show(mContext, "已经阅读5篇文章，可以领取奖励了");
        }
        if (progress >= 5) {
            iv_click_text.setVisibility(View.VISIBLE);
            progress = 5;
        } else {
            iv_click_text.setVisibility(View.GONE);
        }
        circleProgressView.setValueAnimated(progress,500);
        showGoldAnim(1);

    }


    /**
     * Clears the shared progress, hides the claim prompt and snaps the ring back to 0 at once.
     */
    private void resetReadArticleTime() {
        ReadTimeUtils.clearReadingProgress(mContext);
        iv_click_text.setVisibility(View.GONE);
        circleProgressView.setValueAnimated(0,0);
    }

    /**
     * Runs in sequence: the red bag shrinks over 400 ms, then "+gold" rises 40dp while fading to
     * 0.2 over 1 s. After that the text is replaced with the current progress and the bag grows
     * back in over 300 ms.
     */
    private void showGoldAnim(final int gold) {
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
        final ObjectAnimator showAnim = ObjectAnimator.ofPropertyValuesHolder(iv_redbag, scaleX, scaleY);
        showAnim.setDuration(300);

        PropertyValuesHolder alphaGold = PropertyValuesHolder.ofFloat("alpha", 1, 0.2f);
        PropertyValuesHolder translationYGold = PropertyValuesHolder.ofFloat("translationY", 0, DPUtils.dip2px(mContext, -40));
        final ObjectAnimator goldAnim = ObjectAnimator.ofPropertyValuesHolder(tv_gold, alphaGold, translationYGold);
        goldAnim.setDuration(1000);
        goldAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                tv_gold.setVisibility(View.INVISIBLE);
                float progress = ReadTimeUtils.getReadingProgress(mContext);
                tv_gold.setText(String.valueOf(progress));
                iv_redbag.setVisibility(View.VISIBLE);
                showAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        PropertyValuesHolder scaleXHide = PropertyValuesHolder.ofFloat("scaleX", 1f, 0f);
        PropertyValuesHolder scaleYHide = PropertyValuesHolder.ofFloat("scaleY", 1f, 0f);
        final ObjectAnimator hideAnim = ObjectAnimator.ofPropertyValuesHolder(iv_redbag, scaleXHide, scaleYHide);
        hideAnim.setDuration(400);
        hideAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                iv_redbag.setVisibility(View.GONE);
                tv_gold.setText("+" + gold);
                tv_gold.setTranslationY(0);
                tv_gold.setAlpha(1);
                tv_gold.clearAnimation();
                tv_gold.setVisibility(View.VISIBLE);
                goldAnim.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hideAnim.start();
    }

    /**
     * js中点击图片时回调，打开图片浏览界面
     */
    public class OpenImage {
        @JavascriptInterface
        public void openImage(String imgs, String clickedUrl) {
            DLog.d(TAG, "openImage:" + imgs);
            DLog.d(TAG, "openImage click:" + clickedUrl);
            // Java's split drops the trailing empty item left by the script's final comma.
            String[] urls = imgs.split(",");
            DLog.d(TAG, "imgs size:" + urls.length);
            ArrayList<String> arrayList = new ArrayList<>();
            for (int i = 0; i < urls.length; i++) {
                String url = urls[i];
                DLog.d(TAG, url);
                // The extension is read from the path, before any query; the tapped image is kept.
                String path = url.split("[?#]")[0];
                if (url.equals(clickedUrl)
                        || path.endsWith(".jpg")
                        || path.endsWith(".jpeg")
                        || path.endsWith(".png")
                        || path.endsWith(".gif")) {
                    arrayList.add(url);
                }
            }
            // The viewer starts at the index of the tapped URL in the filtered list, which is −1
            // if that URL is absent; it opens only when the host is ArticleDetailActivity, while
            // the transition override always runs.
            if (getActivity() instanceof ArticleDetailActivity) {
                Intent intent = new Intent(mContext, ImagesViewActivity.class);
                intent.putExtra("images", arrayList);
                intent.putExtra("position", arrayList.indexOf(clickedUrl));
                startActivity(intent);
            }
            mActivity.overridePendingTransition(R.anim.activity_open, R.anim.activity_exit);
        }
    }


    private class MyDownloadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
            // Downloads are handed to any app that can view the URL; if none can, the exception is
            // caught and nothing happens.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DLog.d(TAG, "onDetach");
        // releaseWebView runs from both onDetach and onDestroy; the second call does nothing
        // because webview is nulled.
        releaseWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DLog.d(TAG, "onDestroy");
        releaseWebView();
    }

    private void releaseWebView() {
        if (webview != null) {
            webview.stopLoading();
            webview.onPause();
            webview.clearCache(true);
            webview.clearHistory();
            webview.removeAllViews();
            webview.destroyDrawingCache();
            // The web view is detached from its parent before destroy.
            if (webview.getParent() != null) {
                ((ViewGroup) webview.getParent()).removeView(webview);
            }
            webview.destroy();
            webview = null;
        }
    }


    private void getRelateNews() {
        // Both result fields are reset before the requests start, so the merge waits for both of
        // the new responses.
        articleInfos = null;
        new RelateArticleListRequest.Builder(mContext)
                .setArticleId(String.valueOf(mArticleInfo.id))
                .setChannelId(mArticleInfo.channel_id)
                .setPage(page)
                .setSize(size)
                .build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                RelateArticleListResponse relateArticleListResponse = (RelateArticleListResponse) response;
                List<String> articleIds = ReadDBUtils.getIds(mContext);
                List<ArticleInfo> articleInfos = new ArrayList<>();
                for (int i = 0; i < relateArticleListResponse.getListData().size(); i++) {
                    ArticleInfo articleInfo = relateArticleListResponse.getListData().get(i);
                    // Items already shown are skipped. New ones are marked read when their id is
                    // in the read-history table, take this article's channel, and get type 0.
                    if (!ids.contains(String.valueOf(articleInfo.id))) {
                        if (articleIds.contains("" + articleInfo.id)) {//标记已读文章
                            articleInfo.read = true;
                        }
                        articleInfo.channel_id = mArticleInfo.channel_id;
                        articleInfo.type = 0;
                        ids.add(String.valueOf(articleInfo.id));
                        articleInfos.add(articleInfo);
                    }
                }
                page++;
                // If nothing new is left after filtering, NULL is posted, which disables
                // load-more.
                if (articleInfos.size() > 0) {
                    DLog.d(TAG, "一共获取了: " + articleInfos.size() + "条");
                    Message msg = new Message();
                    msg.what = MSG_RELATENEWS_SUCCEED;
                    msg.obj = articleInfos;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_RELATENEWS_NULL;
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Exception e) {
                Message msg = new Message();
                msg.what = MSG_RELATENEWS_ERROR;
                mHandler.sendMessage(msg);
            }
        });
        adInfos = null;
        // Requests 5 ads alongside the page. A failure still sets an empty list, so the merge
        // proceeds with articles only.
        NativeAdUtils.getInstance(mContext).loadAd(5, "article_recommend", new NativeAdUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(List<ArticleInfo> infos) {
                adInfos = new ArrayList<>();
                if (infos != null) {
                    adInfos.addAll(infos);
                }
                updateArticleInfos();
            }

            @Override
            public void onAdLoadFail() {
                adInfos = new ArrayList<>();
                updateArticleInfos();
            }

            @Override
            public void onAdClose(NativeExpressADView nativeExpressADView) {

            }

            @Override
            public void onClick() {

            }
        });
    }
}
