/*
 * Shows a pull-to-refresh, load-more list of jokes from a public joke API, fetched page by page,
 * with video entries dropped. initViewAndEvent wires the RecyclerView and SmartRefreshLayout and
 * starts the first load. getDataList fetches and parses on a new thread, then posts MSG_SUCCEED,
 * MSG_NULL or MSG_ERROR to mHandler, which updates the adapter and views on the main thread. The
 * isLock flag is set before a request and cleared in each handler branch, so only one request runs
 * at a time. When the list is empty, tv_empty shows an error or empty state, and tapping the error
 * state retries.
 */
package com.lannonor.kandian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.JokeInfo2;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 段子2
 */
public class Joke2Activity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Values of Message.what that the worker in getDataList sends and mHandler switches on.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_NULL = 1;
    private static final int MSG_SUCCEED = 2;

    private View ll_content_layout;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private SmartRefreshLayout refresh_layout;
    private JokeAdapter jokeAdapter;
    /**
     * Set when a request starts and cleared by the first message mHandler handles for it; while
     * set, getDataList returns at once and a refresh gesture is closed straight away.
     */
    private boolean isLock;
    /**
     * Next page to request. It starts at 1 and advances only after a non-empty parse, so a failed
     * or empty response asks for the same page again; a refresh asks for page 1 again.
     */
    public int page = 1;
    /**
     * Items asked for per page, sent as the count parameter.
     */
    public int size = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joke_2);
        BannerUtils.setTitle(mActivity, R.string.tab_duanzi);
    }

    /**
     * Binds views and listeners, then loads the first page; because page starts at 1, the
     * getDataList(false) call at the end fetches page 1 and appends it to the still empty adapter.
     */
    @Override
    public void initViewAndEvent() {
        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = findViewById(R.id.loading_progressbar);
        tv_empty = findViewById(R.id.tv_empty);
        refresh_layout = findViewById(R.id.refresh_layout);
        RecyclerView rv_list = findViewById(R.id.rv_list);

        // The RecyclerView's own size does not depend on its item count, so adapter changes need
        // not relayout its bounds.
        rv_list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        rv_list.setLayoutManager(layoutManager);

        jokeAdapter = new JokeAdapter();
        rv_list.setAdapter(jokeAdapter);

        refresh_layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onRefresh");
                // A refresh while a request runs is finished here at once, since getDataList would
                // drop it and leave the refresh header spinning.
                if (!isLock) {
                    getDataList(true);
                } else {
                    refresh_layout.finishRefresh(0);
                }
            }
        });
        refresh_layout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onLoadMore");
                // No lock check here: getDataList itself returns when a request is running, and
                // that request's message then finishes the load-more.
                getDataList(false);
            }
        });

        tv_empty.setOnClickListener(this);

        // The first load appends, so it uses the current page rather than forcing a refresh.
        getDataList(false);
    }

    /**
     * Fetches the current page, or page 1 for a refresh, on a worker thread and reports back
     * through mHandler. isRefresh travels in arg1 and chooses replace (1) or append (0). Calls made
     * while isLock is set are dropped without a callback, so a pull-to-refresh that is already
     * showing would not be finished.
     */
    private void getDataList(final boolean isRefresh) {
        if (isLock) {
            return;
        }
        isLock = true;
        // Captured before the thread starts, so the worker uses the page chosen at call time even
        // if page changes meanwhile.
        final int requestPage = isRefresh ? 1 : page;

        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap();
                params.put("key", "YOUR_API_KEY");
                params.put("page", requestPage);
                params.put("count", size);
                String jsonString = OkHttpUtils.okHttpGet("https://api.apiopen.top/getJoke", params);
                // TextUtils.isEmpty also covers a null body, so both skip parsing and end in
                // MSG_ERROR.
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Success means code 200; the result field holds the array that is parsed into
                    // JokeInfo2 items.
                    if (jsonObject != null && jsonObject.getIntValue("code") == 200) {
                        List<JokeInfo2> jokeInfos = JSON.parseArray(jsonObject.getString("result"), JokeInfo2.class);
                        if (jokeInfos != null && jokeInfos.size() > 0) {

                            // 过滤视频
                            for (int i = 0; i < jokeInfos.size(); i++) {
                                // Removing shifts later items down by one, so i steps back to
                                // recheck the slot. Example: with types video, video, text, index
                                // 0 is removed twice, and the text item then stays at index 0.
                                if (JokeInfo2.type_video.equals(jokeInfos.get(i).type)) {
                                    jokeInfos.remove(i);
                                    i--;
                                }
                            }

                            // The next page is derived from the page that was requested, not from
                            // the field, so a refresh that succeeds always sets page to 2.
                            page = requestPage + 1;
                            Message msg = new Message();
                            msg.obj = jokeInfos;
                            msg.what = MSG_SUCCEED;
                            msg.arg1 = isRefresh ? 1 : 0;
                            mHandler.sendMessage(msg);

                            // After filtering, the list can be empty although the server sent
                            // items. The success message still goes first; on the first page
                            // MSG_NULL follows so the empty view appears. A later page of only
                            // videos just ends this load, as more pages may follow.
                            if (jokeInfos.size() == 0 && requestPage == 1) {
                                mHandler.sendEmptyMessage(MSG_NULL);
                            }
                            return;
                        }
                        // The server answered 200 but sent no items, which is treated as the end
                        // of data, not as an error.
                        mHandler.sendEmptyMessage(MSG_NULL);
                        return;
                    }
                }
                // Reached on an empty body, a body that is not JSON or a code other than 200; all
                // are reported as a network error.
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        }).start();
    }

    /**
     * Built along with the activity, so handleMessage runs on that thread and may touch views.
     * Every branch clears isLock and hides the first-load spinner.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);

            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    // Both spinners are finished because the failed request may have come from
                    // either gesture; page is unchanged, so a retry asks for the same page.
                    refresh_layout.finishLoadmore();
                    refresh_layout.finishRefresh(0);
                    // The error view replaces the list only while nothing is shown; with items
                    // present, a failed load just stops the spinner. Enabling tv_empty makes it
                    // tappable for a retry.
                    if (jokeAdapter.getItemCount() == 0) {
                        ll_content_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText(R.string.network_error_retry);
                        tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        tv_empty.setEnabled(true);
                    }
                    break;
                case MSG_NULL:
                    isLock = false;
                    // Load-more is finished plainly only on the empty branch; with items shown,
                    // finishLoadmoreWithNoMoreData ends the load and marks that no more data
                    // follows.
                    refresh_layout.finishRefresh(0);
                    if (jokeAdapter.getItemCount() == 0) {
                        refresh_layout.finishLoadmore();
                        ll_content_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText("暂无数据");
                        // Disabled so that a tap on the empty state does not start a retry through
                        // onClick.
                        tv_empty.setEnabled(false);
                    } else {
                        refresh_layout.finishLoadmoreWithNoMoreData();
                    }
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    // Unchecked cast; getDataList always puts a List of JokeInfo2 in obj for this
                    // code.
                    List<JokeInfo2> jokeInfos = (List<JokeInfo2>) msg.obj;

                    // An earlier error or empty state may have hidden the content, so it is shown
                    // again.
                    ll_content_layout.setVisibility(View.VISIBLE);
                    refresh_layout.finishLoadmore();
                    refresh_layout.finishRefresh(0);
                    // arg1 == 1 marks a pull-to-refresh, and its first page replaces the existing
                    // items.
                    if (msg.arg1 == 1) {
                        jokeAdapter.updateList(jokeInfos);
                    } else {
                        jokeAdapter.addList(jokeInfos);
                    }

                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Keeps the displayed items. addList appends a page and updateList replaces everything; both
     * redraw the whole list.
     */
    private class JokeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JokeInfo2> jokeInfos = new ArrayList();
        private int imageWidth = 0;

        public JokeAdapter() {
            // Computed once, when the adapter is built. Example: on a 1080 px wide screen where 52
            // dp converts to 156 px, each image is 924 px wide.
            imageWidth = DeviceUtils.getDeviceWidth(mActivity) - DPUtils.dip2px(mActivity, 52);
        }

        public void addList(List<JokeInfo2> jokeInfos) {
            this.jokeInfos.addAll(jokeInfos);
            notifyDataSetChanged();
        }

        public void updateList(List<JokeInfo2> jokeInfos) {
            this.jokeInfos.clear();
            this.jokeInfos.addAll(jokeInfos);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_joke_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final JokeInfo2 jokeInfo = jokeInfos.get(position);

            viewHolder.tv_text.setText(jokeInfo.text);
            // The comment title and content are shown or hidden together and set on every bind,
            // because a reused holder may still show the previous item's comment.
            if (!TextUtils.isEmpty(jokeInfo.top_comments_content)) {
                viewHolder.tv_comment_content.setText(jokeInfo.top_comments_content);
                viewHolder.tv_comment_title.setVisibility(View.VISIBLE);
                viewHolder.tv_comment_content.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_comment_title.setVisibility(View.GONE);
                viewHolder.tv_comment_content.setVisibility(View.GONE);
            }

            // The image's layout params must be LinearLayout params for this cast. Width is fixed
            // to imageWidth and height wraps, so each picture takes the same width.
            LinearLayout.LayoutParams imageWrapContentParams = (LinearLayout.LayoutParams) viewHolder.iv_image.getLayoutParams();
            imageWrapContentParams.width = imageWidth;
            imageWrapContentParams.height =  LinearLayout.LayoutParams.WRAP_CONTENT;
            viewHolder.iv_image.setLayoutParams(imageWrapContentParams);

            // Text items hide the image so that a reused holder shows no old picture; any other
            // type shows the view and loads images into it with Glide.
            if (jokeInfo.type.equals(JokeInfo2.type_text)) {
                viewHolder.iv_image.setVisibility(View.GONE);
            } else {
                viewHolder.iv_image.setVisibility(View.VISIBLE);
                Glide.with(mActivity)
                    .load(jokeInfo.images)
                    .into(viewHolder.iv_image);
            }

            viewHolder.tv_time.setText("发布于 " + jokeInfo.passtime);

            viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return jokeInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private ImageView iv_image;
            private TextView tv_text;
            private TextView tv_comment_content;
            private TextView tv_comment_title;
            private TextView tv_time;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                iv_image = itemView.findViewById(R.id.iv_image);
                tv_text = itemView.findViewById(R.id.tv_text);
                tv_comment_content = itemView.findViewById(R.id.tv_comment_content);
                tv_comment_title = itemView.findViewById(R.id.tv_comment_title);
                tv_time = itemView.findViewById(R.id.tv_time);
            }
        }
    }

    /**
     * Only tv_empty is handled, and it is enabled only in the error state. A tap shows the spinner
     * and retries the current page; if a request is already running, no new one starts, and that
     * request's message hides the spinner again.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_empty:
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                if (!isLock) {
                    getDataList(false);
                }
                break;
        }
    }
}
