/*
 * Shows a pull-to-refresh, load-more list of jokes from a list endpoint that pages against a fixed
 * timestamp, and lets the user mark each joke with one of two exclusive labels. initViewAndEvent
 * records the snapshot time, wires the list and starts the first load. getDataList fetches and
 * parses on a new thread and posts MSG_SUCCEED, MSG_NULL or MSG_ERROR to mHandler, which updates
 * views on the main thread. isLock keeps one request in flight, and page and time are the paging
 * state the worker updates after a good response. A page shorter than size also ends paging.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.JokeInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 笑话
 */
public class JokeActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Values of Message.what sent by the worker in getDataList and switched on in mHandler.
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
     * Set while a request is running; getDataList returns at once while it is set, and each
     * handler branch clears it.
     */
    private boolean isLock;
    /**
     * Next page for the list endpoint. It advances only after a non-empty data array is parsed; a
     * refresh asks for page 1 again.
     */
    public int page = 1;
    /**
     * Page size sent as pagesize; a response with fewer items is taken as the last page.
     */
    public int size = 20;
    /**
     * Unix time in seconds, fixed when views are set up and taken anew by a refresh. Every page is
     * requested against this same timestamp, so paging stays over one snapshot.
     */
    public long time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_joke);
        BannerUtils.setTitle(mActivity, R.string.tab_xiaohua);
    }

    @Override
    public void initViewAndEvent() {
        // Taken before the first load so page 1 and the pages after it share one timestamp;
        // integer division turns 5,250 ms into 5 s.
        time = System.currentTimeMillis() / 1000;
        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = findViewById(R.id.loading_progressbar);
        tv_empty = findViewById(R.id.tv_empty);
        refresh_layout = findViewById(R.id.refresh_layout);
        RecyclerView rv_list = findViewById(R.id.rv_list);

        rv_list.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        rv_list.setLayoutManager(layoutManager);

        jokeAdapter = new JokeAdapter();
        rv_list.setAdapter(jokeAdapter);

        refresh_layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onRefresh");
                // A refresh that arrives during a request is closed at once, since getDataList
                // would drop it without any callback.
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
                getDataList(false);
            }
        });

        tv_empty.setOnClickListener(this);

        // The first load appends page 1 against the time taken above.
        getDataList(false);
    }

    private void getDataList(final boolean isRefresh) {
        if (isLock) {
            return;
        }
        isLock = true;
        // A refresh asks for the first page of a new snapshot; page and time follow it only once
        // it has loaded.
        final int requestPage = isRefresh ? 1 : page;
        final long requestTime = isRefresh ? System.currentTimeMillis() / 1000 : time;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every request sends time, page, pagesize and sort desc; load-more reuses the
                // stored time, so new jokes added meanwhile do not shift the pages.
                HashMap<String, Object> params = new HashMap();
                params.put("key", "YOUR_API_KEY");
                params.put("time", requestTime);
                params.put("page", requestPage);
                params.put("pagesize", size);
                params.put("sort", "desc");
                String jsonString = OkHttpUtils.okHttpGet("http://v.juhe.cn/joke/content/list.php", params);
                if (!TextUtils.isEmpty(jsonString)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(jsonString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Success here is error_code 0. A body that is not JSON, any other code, a
                    // missing result object or an empty body all fall through to MSG_ERROR.
                    if (jsonObject != null && jsonObject.getIntValue("error_code") == 0) {
                        jsonObject = jsonObject.getJSONObject("result");
                        if (jsonObject != null) {
                            // result.data is parsed into JokeInfo items; a null or empty array is
                            // the end of data.
                            List<JokeInfo> jokeInfos = JSON.parseArray(jsonObject.getString("data"), JokeInfo.class);
                            if (jokeInfos != null && jokeInfos.size() > 0) {
                                // Example: after pages 1 and 2 have loaded, page is 3; a refresh
                                // that succeeds then sets page to 2 and time to the refresh's
                                // timestamp.
                                page = requestPage + 1;
                                time = requestTime;
                                Message msg = new Message();
                                msg.obj = jokeInfos;
                                msg.what = MSG_SUCCEED;
                                msg.arg1 = isRefresh ? 1 : 0;
                                mHandler.sendMessage(msg);

                                // A short page ends paging. With size 20, a page of 7 items is
                                // shown and MSG_NULL then marks no more data; a full page leaves
                                // load-more open until a later empty page.
                                if (jokeInfos.size() < size) {
                                    mHandler.sendEmptyMessage(MSG_NULL);
                                }
                                return;
                            }
                            mHandler.sendEmptyMessage(MSG_NULL);
                            return;
                        }
                    }
                }
                // Reached on an empty body, a body that is not JSON, a nonzero error_code or a
                // missing result object.
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        }).start();
    }

    /**
     * Built with the activity, so messages are handled on its thread and may touch views. Every
     * branch hides the first-load spinner and clears isLock.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);

            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    refresh_layout.finishRefresh(0);
                    // Both spinners are closed because either gesture could have started the
                    // failed request; page and time are unchanged, so a retry asks for the same
                    // page again.
                    refresh_layout.finishLoadmore();
                    // The error view replaces the list only while it is empty; tv_empty is enabled
                    // so a tap retries.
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
                    refresh_layout.finishRefresh(0);
                    // With nothing shown, the empty state appears and cannot be tapped; otherwise
                    // load-more is closed and marked as having no more data.
                    if (jokeAdapter.getItemCount() == 0) {
                        refresh_layout.finishLoadmore();
                        ll_content_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText("暂无数据");
                        tv_empty.setEnabled(false);
                    } else {
                        refresh_layout.finishLoadmoreWithNoMoreData();
                    }
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    // Unchecked cast of the List of JokeInfo that getDataList put in obj.
                    List<JokeInfo> jokeInfos = (List<JokeInfo>) msg.obj;

                    // The content may have been hidden by an earlier error or empty state.
                    ll_content_layout.setVisibility(View.VISIBLE);
                    refresh_layout.finishLoadmore();
                    refresh_layout.finishRefresh(0);
                    // arg1 == 1 comes from pull-to-refresh, and its first page replaces the current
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
     * Keeps the displayed items; addList appends a page, updateList replaces them all, and both
     * redraw every row.
     */
    private class JokeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<JokeInfo> jokeInfos = new ArrayList();

        public void addList(List<JokeInfo> jokeInfos) {
            this.jokeInfos.addAll(jokeInfos);
            notifyDataSetChanged();
        }

        public void updateList(List<JokeInfo> jokeInfos) {
            this.jokeInfos.clear();
            this.jokeInfos.addAll(jokeInfos);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_joke, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final JokeInfo jokeInfo = jokeInfos.get(position);

            viewHolder.tv_content.setText(jokeInfo.content);
            viewHolder.tv_time.setText("发布于 " + jokeInfo.updatetime);
            // The two labels' selected state comes from the item's xiao and ku flags on every
            // bind, so a reused holder shows the flags of its new item.
            viewHolder.tv_xiao.setSelected(jokeInfo.xiao);
            viewHolder.tv_ku.setSelected(jokeInfo.ku);
            // A tap sets this label's flag and clears the other, so after a tap exactly one of the
            // two is set. The flags live only on the item object, which a refresh replaces, and
            // notifyDataSetChanged rebinds every row to show the change.
            viewHolder.tv_ku.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jokeInfo.ku = true;
                    jokeInfo.xiao = false;
                    notifyDataSetChanged();
                }
            });
            // Mirror of the handler above for the other label.
            viewHolder.tv_xiao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    jokeInfo.ku = false;
                    jokeInfo.xiao = true;
                    notifyDataSetChanged();
                }
            });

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
            private TextView tv_content;
            private TextView tv_time;
            private TextView tv_xiao;
            private TextView tv_ku;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                tv_content = itemView.findViewById(R.id.tv_content);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_xiao = itemView.findViewById(R.id.tv_xiao);
                tv_ku = itemView.findViewById(R.id.tv_ku);
            }
        }
    }

    /**
     * Only tv_empty is handled, and it is tappable only in the error state. A tap shows the
     * spinner and retries with the current page and time; if a request is already running, no new
     * one starts.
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
