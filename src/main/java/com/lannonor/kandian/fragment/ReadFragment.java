/*
 * Shows one channel's article feed in a pull-to-refresh list, mixing fetched articles with native
 * ads and, for the first channel, pinned items. initData fills the list from a disk cache or from
 * the network. getArticles sends an article request and, unless a recent ad batch is still
 * waiting, an ad request at the same time. Both results meet in updateArticleInfos, which merges
 * them only once the article batch (arriving via mHandler) and the ad batch are both present. The
 * isLock flag blocks a second article request until the handler releases it, and the paging
 * cursor, last fetch time and scroll position persist through ConfigUtils.
 */
package com.lannonor.kandian.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lannonor.kandian.R;
import com.lannonor.kandian.adapter.ArticlesAdapter;
import com.lannonor.kandian.ads.NativeAdUtils;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.dao.ReadDBUtils;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.ArticleCacheUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.view.SmartRefLayoutSetHeight;
import com.lannonor.kandian.web.request.ArticleListRequest;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.TopListRequest;
import com.lannonor.kandian.web.response.ArticleListResponse;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.TopListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * @description 阅读页中单个频道的文章列表Fragment
 */
public class ReadFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Message codes posted to mHandler; for the first three codes, arg1 carries 1 for a
     * pull-to-refresh and 0 for a load-more.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_NULL = 1;
    private static final int MSG_SUCCEED = 2;
    private static final int MSG_TOP_SUCCEED = 3;

    private View view;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private SmartRefreshLayout refresh_layout;
    private RecyclerView rv_articles;

    private ArticlesAdapter articlesAdapter;

    /**
     * Set true by the first initView, so a re-created view reuses the cached view and its
     * listeners instead of binding them again.
     */
    private boolean init = false;
    private int position = -1;
    private String channelId = "";
    private String channelName = "";

    /**
     * page starts at 1 but is replaced before use: -1 asks for the newest articles, otherwise it
     * holds the id of the last article received, used as the cursor for the next request; size is
     * the count asked for per call.
     */
    private int page = 1;
    private int size = 8;

    private ArrayList<String> ids = new ArrayList<>();  // 用于判断是否有重复的新闻id

    /**
     * updateType is -1 while no article batch waits, else 1 for refresh or 0 for load-more;
     * articleInfos and adInfos are the two halves updateArticleInfos waits for, and null means
     * that half hasn't arrived yet.
     */
    private int updateType;
    private List<ArticleInfo> articleInfos;
    private List<ArticleInfo> adInfos;
    private boolean isLock;  // 用于加载数据时加锁

    /**
     * Together with a non-empty adInfos, this lets a recent ad batch be reused by the next
     * getArticles call.
     */
    private long lastAdTime;  // 上一次加载广告的时间

    /**
     * Built with no Looper argument, so it binds to the thread that constructs the fragment; every
     * message first hides the progress bar.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    boolean flag = msg.arg1 == 1;  // 当时是下拉刷新还是上拉加载
                    // A failed refresh keeps the current rows and only shows a toast; a failed
                    // load-more on an empty list replaces it with an enabled retry text, whose
                    // click handler fetches again.
                    if (flag) {
                        refresh_layout.finishRefresh(false);
                        if (isVisible && isAdded()) {
                            ToastUtils.showTop(mContext, getString(R.string.network_error_retry));
                        }
                    } else {
                        refresh_layout.finishLoadmore(false);
                        if (articlesAdapter.getItemCount() == 0) {
                            refresh_layout.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText(R.string.network_error_retry);
                            tv_empty.setEnabled(true);
                        } else if (isAdded()) {
                            ToastUtils.show(mContext, getString(R.string.network_error_retry_2));
                        }
                    }
                    break;

                case MSG_NULL:
                    isLock = false;
                    boolean flag2 = msg.arg1 == 1;  //当时是下拉刷新还是上拉加载

                    // An empty refresh closes the header at once; an empty load-more on an empty
                    // list shows a disabled message so taps don't retry, otherwise the footer is
                    // marked as having no more data.
                    if (flag2) {
                        refresh_layout.finishRefresh(0);
                        if (isVisible) {
                            ToastUtils.showTop(mContext, getString(R.string.no_article));
                        }
                    } else {
                        if (articlesAdapter.getItemCount() == 0) {
                            refresh_layout.finishLoadmore();
                            refresh_layout.setVisibility(View.GONE);
                            tv_empty.setVisibility(View.VISIBLE);
                            tv_empty.setText(R.string.no_article);
                            tv_empty.setEnabled(false);
                        } else {
                            refresh_layout.finishLoadmoreWithNoMoreData();
                        }
                    }
                    break;

                case MSG_SUCCEED:
                    // The lock is released before merging, but updateArticleInfos may still wait
                    // for the ad batch, so the rows can appear later from an ad callback.
                    isLock = false;
                    updateType = msg.arg1;
                    articleInfos = (List<ArticleInfo>) msg.obj;
                    updateArticleInfos();
                    break;

                // Pinned items leave isLock alone, since getTopList never sets it.
                case MSG_TOP_SUCCEED:
                    ArrayList<ArticleInfo> topList = (ArrayList<ArticleInfo>) msg.obj;
                    articlesAdapter.updateTopList(topList);
                    if (topList.size() > 0) {
                        refresh_layout.setVisibility(View.VISIBLE);
                        tv_empty.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read on every call, so a re-created view still knows its channel.
        position = getArguments().getInt("position", -1);
        channelName = getArguments().getString("channelName");
        channelId = getArguments().getString("channelId");

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_read, container, false);
        }

        // The cached view may still sit in the container from an earlier onCreateView; Android
        // won't add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        if (!init) {
            initView();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DLog.d(TAG, "channelName:" + channelName);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll keys are shared by all channels, so only the page the user is viewing records
        // its position.
        if (getUserVisibleHint()) {
            saveScrollPosition();
        }
    }

    private void initView() {
        init = true;
        loading_progressbar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);
        refresh_layout = (SmartRefreshLayout) view.findViewById(R.id.refresh_layout);
        rv_articles = (RecyclerView) view.findViewById(R.id.rv_articles);
        rv_articles.setHasFixedSize(true);
        rv_articles.setLayoutManager(new LinearLayoutManager(mContext));
        articlesAdapter = new ArticlesAdapter(mContext, channelName);
        articlesAdapter.setFragment(this);
        rv_articles.setAdapter(articlesAdapter);

        refresh_layout.setOnRefreshListener(new OnRefreshListener() {    // 下拉刷新
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                DLog.d(TAG, "onRefresh");
                // While another request holds the lock, the gesture is closed at once so the
                // header doesn't spin with no request behind it.
                if (!isLock) {
                    getArticles(true);
                } else {
                    refresh_layout.finishRefresh(0);
                }
            }
        });

        refresh_layout.setOnLoadmoreListener(new OnLoadmoreListener() {   // 上拉加载
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                DLog.d(TAG, "onLoadMore");
                if (!isLock) {
                    getArticles(false);
                } else {
                    refresh_layout.finishLoadmore();
                }
            }
        });

        tv_empty.setOnClickListener(this);

        // The first channel and the page shown (chosen before it was attached) load when created.
        // Other channels load when initData is called from outside.
        if (position == 0 || getUserVisibleHint()) {
            // 第一个频道创建时直接加载数据
            initData();
        }

        rv_articles.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide requests pause during a fling and resume when the user drags or the list
                // stops, so images aren't fetched for rows flying past.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:    //停止滚动
                        Glide.with(mContext).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:    //拖动，拖动与滑动不一样，拖动是按住屏幕移动的过程!!!!!!
                        Glide.with(mContext).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:    //滚动 (滑动与拖动的区别)
                        Glide.with(mContext).pauseRequests();
                        break;
                }
            }
        });
    }

    public void initData() {
        if (!isAdded()) {
            return;
        }
        // Does nothing while a request runs, before initView has built the adapter, or once the
        // list has rows, so repeated calls from outside don't load twice.
        if (isLock || articlesAdapter == null || articlesAdapter.getList().size() > 0) {
            return;
        }

        // 从缓存文件中更新列表
        List<ArticleInfo> articleCaches = ArticleCacheUtils.getArticles(mActivity, channelName);
        // Cached ids go into ids so later responses skip articles already on screen. If no cursor
        // was saved, page falls back to -1, the same value used to fetch the newest articles.
        if (articleCaches.size() > 0) {
            for (int i = 0; i < articleCaches.size(); i++) {
                ids.add(String.valueOf(articleCaches.get(i).id));
            }

            loading_progressbar.setVisibility(View.GONE);
            tv_empty.setVisibility(View.GONE);
            articlesAdapter.updateList(articleCaches);
            // 重新赋值缓存中记录的 page
            page = ConfigUtils.getInt(mContext, "last_id_" + channelId, -1);

            refresh_layout.setVisibility(View.VISIBLE);
            SmartRefLayoutSetHeight.setSmartReftChildView(refresh_layout, rv_articles);

            // 检查上次请求处理数据的时间，如果超过1小时，则重新刷新一次接口
            if (System.currentTimeMillis() - ConfigUtils.getLong(mContext, "last_get_articles_time_" + channelName) > 60 * 60 * 1000 && !isLock) {
                // Example: cache fetched two hours ago gives 7,200,000 ms, above 3,600,000, so the
                // cursor resets and a refresh runs over the cached rows.
                page = -1;
                getArticles(true);
            }
        } else {   // 如果缓存没有就请求接口
            // With no cache, the newest articles come through the load-more path, so a failure
            // shows the retry text instead of a toast.
            page = -1;
            getArticles(false);
        }
        // Pinned items are requested on every call that gets this far, cached or not.
        getTopList();
    }

    /**
     * 获取更新数据
     *
     * @param isRefresh true: 代表用户下拉刷新; false: 代表用户上拉加载
     */
    private void getArticles(boolean isRefresh) {
        if (isLock) {
            return;
        }
        // Locked before anything else; the error, empty and success branches of mHandler clear it.
        isLock = true;

        // 存储上一次处理请求接口的最新时间
        ConfigUtils.setLong(mContext, "last_get_articles_time_" + channelName, System.currentTimeMillis());

        // Drops any earlier batch so updateArticleInfos can't merge an old article list with this
        // call's ads.
        updateType = -1;
        articleInfos = null;

        new ArticleListRequest.Builder(mContext)
                .setChannelId(channelId)
                .setPage(page)
                .setSize(size)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        ArticleListResponse articleListResponse = (ArticleListResponse) response;
                        List<ArticleInfo> articleInfos = new ArrayList<>();
                        // The read ids are matched as strings, so each article id is turned into a
                        // string before lookup.
                        List idList = ReadDBUtils.getIds(mContext);
                        for (int i = 0; i < articleListResponse.getListData().size(); i++) {
                            ArticleInfo articleInfo = articleListResponse.getListData().get(i);
                            articleInfo.channel_id = channelId;
                            // An id already in ids is skipped, which removes duplicates both
                            // against the list and within one response.
                            if (!ids.contains(String.valueOf(articleInfo.id))) {
                                if (idList.contains("" + articleInfo.id)) {
                                    articleInfo.read = true;
                                }

                                // Fewer than three images gives type 0, three or more gives type
                                // 1; getTopList uses the same rule.
                                if (articleInfo.images.size() < 3) {
                                    articleInfo.type = 0;
                                } else {
                                    articleInfo.type = 1;
                                }
                                ids.add(String.valueOf(articleInfo.id));
                                articleInfos.add(articleInfo);
                            }
                        }

                        // The cursor becomes the id of the last kept article; example: kept ids
                        // 105, 104, 101 give page 101, saved under "last_id_" plus the channel id.
                        if (articleInfos.size() > 0) {
                            page = articleInfos.get(articleInfos.size() - 1).id;
                            // 存储下次请求接口的 page 值
                            ConfigUtils.setInt(mContext, "last_id_" + channelId, page);
                            DLog.d(TAG, "一共获取了: " + articleInfos.size() + "条");
                            // The result goes through mHandler so views are only changed on the
                            // handler's thread.
                            Message success_msg = new Message();
                            success_msg.what = MSG_SUCCEED;
                            success_msg.arg1 = isRefresh ? 1 : 0;
                            success_msg.obj = articleInfos;
                            mHandler.sendMessage(success_msg);
                        } else {
                            Message nu_msg = new Message();
                            nu_msg.what = MSG_NULL;
                            nu_msg.arg1 = isRefresh ? 1 : 0;
                            mHandler.sendMessage(nu_msg);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        Message error_msg = new Message();
                        error_msg.what = MSG_ERROR;
                        error_msg.arg1 = isRefresh ? 1 : 0;
                        mHandler.sendMessage(error_msg);
                    }
                });

        // An ad batch still unmerged and under two minutes old is reused, so no new ad request is
        // made and the merge waits only for the articles.
        if (adInfos != null && adInfos.size() > 0 && System.currentTimeMillis() - lastAdTime < 2 * 60 * 1000) {
            return;
        }
        adInfos = null;
        lastAdTime = 0;

        // nextInt(3) == 1 holds for about one call in three, which asks for "article_list" ads;
        // the rest ask for the multi-image type.
        Random random = new Random();
        String type = "article_list_multi_image";
        if (random.nextInt(3) == 1){
            type = "article_list";
        }

        NativeAdUtils.getInstance(mContext).loadAd(5, type, new NativeAdUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(List<ArticleInfo> infos) {
                // adInfos is made non-null even when infos is null or loading fails, so the merge
                // is never blocked; an empty list just means no ads are inserted.
                adInfos = new ArrayList<>();
                if (infos != null) {
                    lastAdTime = System.currentTimeMillis();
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
            public void onAdClose(NativeExpressADView adView) {

            }

            @Override
            public void onClick() {

            }
        });
    }

    private void getTopList() {
        // Only the first channel fetches pinned items; an error or an empty response sends
        // nothing, leaving the adapter's top list as it was.
        if (position != 0) {
            return;
        }
        new TopListRequest.Builder(mContext)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        TopListResponse topListResponse = (TopListResponse) response;
                        List<ArticleInfo> topList = new ArrayList<>();
                        for (int i = 0; i < topListResponse.getListData().size(); i++) {
                            ArticleInfo topInfo = topListResponse.getListData().get(i);
                            topInfo.top = true;
                            topInfo.channel_id = channelId;
                            if (topInfo.images.size() < 3) {
                                topInfo.type = 0;
                            } else {
                                topInfo.type = 1;
                            }
                            topList.add(topInfo);
                        }
                        if (topList.size() > 0) {
                            DLog.d(TAG, "一共获取了: " + topList.size() + "条置顶");

                            Message topsuccess_msg = new Message();
                            topsuccess_msg.what = MSG_TOP_SUCCEED;
                            topsuccess_msg.obj = topList;
                            mHandler.sendMessage(topsuccess_msg);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {

                    }
                });
    }

    /**
     * 更新文章列表
     */
    private void updateArticleInfos() {
        if (!isAdded()) {
            return;
        }
        // Called from the handler and from the ad callbacks, which may come in either order; the
        // checks inside run on the UI thread, so only the call that finds both halves present does
        // the merge.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (updateType == -1 || articleInfos == null || adInfos == null) {
                    return;
                }

                if (updateType == 1) {   // 下拉刷新
                    if (isVisible) {
                        ToastUtils.showTopRefresh(mActivity, mContext.getString(R.string.update_article, "" + articleInfos.size()));
                    }
                    List<ArticleInfo> articleInfoList = new ArrayList<>();
                    articleInfoList.addAll(0, articleInfos);
                    // A single ad goes to index 3 when there are more than three articles, index 1
                    // when there are two or three, and the end otherwise.
                    if (adInfos.size() == 1) {
                        if (articleInfoList.size() > 3) {
                            articleInfoList.add(3, adInfos.get(0));
                        } else if (articleInfoList.size() > 1) {
                            articleInfoList.add(1, adInfos.get(0));
                        } else {
                            articleInfoList.add(adInfos.get(0));
                        }
                    } else if (adInfos.size() > 1) {
                        for (int i = 0; i < adInfos.size(); i++) {
                            if (articleInfos.size() > 3) {
                                if (articleInfoList.size() > 3 + i * 4) {
                                    articleInfoList.add(3 + i * 4, adInfos.get(i));
                                } else {
                                    articleInfoList.add(adInfos.get(i));
                                    break;
                                }
                            } else {
                                if (articleInfoList.size() > 1 + i * 4) {
                                    articleInfoList.add(1 + i * 4, adInfos.get(i));
                                } else {
                                    articleInfoList.add(adInfos.get(i));
                                    break;
                                }
                            }
                        }
                    }
                    // After the merge, both halves and updateType are reset so the next batch
                    // starts empty.
                    articlesAdapter.updateListNew(articleInfoList);
                    refresh_layout.finishRefresh(0);
                    articleInfos.clear();
                    articleInfos = null;
                    adInfos.clear();
                    adInfos = null;
                    updateType = -1;
                } else {   // 上拉加载
                    List<ArticleInfo> articleInfoList = new ArrayList<>();
                    articleInfoList.addAll(articleInfos);
                    // For load-more the rows are appended, so ad positions are counted within this
                    // batch only.
                    if (adInfos.size() == 1) {
                        if (articleInfoList.size() > 1) {
                            articleInfoList.add(1, adInfos.get(0));
                        } else {
                            articleInfoList.add(adInfos.get(0));
                        }
                    } else if (adInfos.size() > 1) {
                        // The index is counted back from the end and the check reduces to newsNum
                        // - 1 - 3i > 0. Example with 8 articles: ads go to 1, 5 and 9; at i=3 the
                        // index 13 exceeds size 11, so that ad is appended and the loop stops.
                        int newsNum = articleInfos.size();
                        for (int i = 0; i < adInfos.size(); i++) {
                            if (articleInfoList.size() > articleInfoList.size() - (newsNum - 1 - i * 3)) {
                                articleInfoList.add(articleInfoList.size() - (newsNum - 1 - i * 3), adInfos.get(i));
                            } else {
                                articleInfoList.add(adInfos.get(i));
                                break;
                            }
                        }
                    }

                    articlesAdapter.addListNew(articleInfoList);
                    refresh_layout.finishLoadmore();
                    articleInfos.clear();
                    articleInfos = null;
                    adInfos.clear();
                    adInfos = null;
                    updateType = -1;
                }

                // Any merge shows the list and writes the whole adapter list to the disk cache for
                // the next initData.
                refresh_layout.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                saveJsonCache();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The retry starts from the newest articles; the progress bar shows even when a request
        // already runs, and that request's message hides it.
        if (v.getId() == R.id.tv_empty) {
            loading_progressbar.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
            if (!isLock) {
                page = -1;
                getArticles(false);
            }
        }
    }

    public void refreshData() {
        // Jumps to the top first so the header is visible, then autoRefresh drives the
        // OnRefreshListener set in initView.
        if (refresh_layout != null && !refresh_layout.isRefreshing()) {
            rv_articles.scrollToPosition(0);
            refresh_layout.autoRefresh();
        }
    }

    /**
     * 当列表数据更新时进行数据缓存
     */
    public void saveJsonCache() {
        if (articlesAdapter != null) {
            List<ArticleInfo> articleInfoList = articlesAdapter.getList();
            // An empty list is never written, so a cleared adapter can't wipe the cache.
            if (articleInfoList.size() > 0) {
                ArticleCacheUtils.saveArticles(mContext, channelName, articleInfoList);
            }
        }
    }

    /**
     * 保存列表的滚动位置
     */
    public void saveScrollPosition() {
        DLog.d(TAG, "saveScrollPosition: " + channelName);
        if (rv_articles != null) {
            // 存储上次进入阅读页的 channelName
            ConfigUtils.setString(mContext, "article_last_scroll_channel", channelName);
            LinearLayoutManager layoutManager = ((LinearLayoutManager) rv_articles.getLayoutManager());
            // This local position hides the field of the same name.
            int position = layoutManager.findFirstVisibleItemPosition();
            final int offset;
            // Index and offset are stored only past the first row; otherwise both are saved as 0,
            // which restores to the very top.
            if (position > 0) {
                View itemView = rv_articles.getChildAt(0);
                if (itemView != null) {
                    offset = itemView.getTop();
                } else {
                    offset = 0;
                }
                // 存储阅读页第一个可视item的位置和偏移
                ConfigUtils.setInt(mContext, "article_last_scroll_index", position);
                ConfigUtils.setInt(mContext, "article_last_scroll_top", offset);
            } else {
                ConfigUtils.setInt(mContext, "article_last_scroll_index", 0);
                ConfigUtils.setInt(mContext, "article_last_scroll_top", 0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(TAG, "onActivityResult requestCode=" + requestCode + "|resultCode=" + resultCode);
    }
}
