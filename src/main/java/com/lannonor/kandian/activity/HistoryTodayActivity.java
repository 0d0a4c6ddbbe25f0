/*
 * Loads today's events in history and lists them. getDataList shows the spinner, then fetches from
 * the juhe endpoint on a worker thread with today's month and day. The outcome returns through
 * mHandler, which on success fills HistoryAdapter and shows the list, and otherwise shows a
 * tappable retry message. isLock keeps a second fetch from starting while one runs and is cleared
 * by either handler branch.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.utils.BannerUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Today's events in history, from the juhe service.
 */
public class HistoryTodayActivity extends BaseFragmentActivity implements View.OnClickListener {

    private View ll_content_layout;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private HistoryAdapter historyAdapter;

    /**
     * True from the start of a fetch until mHandler handles its outcome; read and written on the
     * main thread.
     */
    private boolean isLock;
    private final static int MSG_ERROR = 0;
    private final static int MSG_SUCCEED = 1;

    /**
     * Built with the activity on the main thread, so handleMessage runs there and may touch the
     * views the worker thread must not.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The spinner hides for both outcomes.
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    ll_content_layout.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    // Removes any drawable from the empty view so only the retry text shows.
                    tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    // Enabled so a tap reaches onClick and retries.
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    ll_content_layout.setVisibility(View.VISIBLE);
                    // The adapter keeps this JSONArray itself; each element is read for "date" and
                    // "title".
                    historyAdapter.setList((JSONArray) msg.obj);
                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_today);
        BannerUtils.setTitle(mActivity, R.string.tab_history_today);
        // Uses the views bound in initViewAndEvent, so those must be set before this call.
        getDataList();
    }

    @Override
    public void initViewAndEvent() {
        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);

        RecyclerView rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setHasFixedSize(true);
        rv_list.setLayoutManager(new LinearLayoutManager(mContext));
        historyAdapter = new HistoryAdapter();
        rv_list.setAdapter(historyAdapter);
    }

    private void getDataList() {
        // The loading state is shown even if a fetch is running; that fetch's outcome will replace
        // it.
        ll_content_layout.setVisibility(View.GONE);
        loading_progressbar.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.GONE);
        if (isLock) {
            return;
        }
        isLock = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("key", "YOUR_JUHE_APP_KEY");
                // Month and day without leading zeros: the fifth of March gives 3/5.
                params.put("date", new SimpleDateFormat("M/d").format(new Date()));

                String url = "http://v.juhe.cn/todayOnhistory/queryEvent.php";
                String json = OkHttpUtils.okHttpGet(url, params);
                // An empty or null body skips parsing and goes straight to MSG_ERROR below.
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only error_code 0 with a non-empty "result" array counts as success; a body
                    // that is not JSON does not.
                    if (jsonObject != null && jsonObject.getIntValue("error_code") == 0) {
                        JSONArray result = jsonObject.getJSONArray("result");
                        if (result != null && result.size() > 0) {
                            Message message = new Message();
                            message.obj = result;
                            message.what = MSG_SUCCEED;
                            mHandler.sendMessage(message);
                            return;
                        }
                    }
                }
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_empty:
                if (!isLock) {
                    getDataList();
                }
                break;
        }
    }

    /**
     * Starts with an empty array so getItemCount is 0 before the first result arrives.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private JSONArray items = new JSONArray();

        public void setList(JSONArray items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_history_today, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // Positions map straight to array indices; a field that is absent gives null, which
            // TextView shows as empty text.
            JSONObject item = items.getJSONObject(position);
            viewHolder.tv_date.setText(item.getString("date"));
            viewHolder.tv_title.setText(item.getString("title"));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_date;
            private TextView tv_title;

            private ViewHolder(View itemView) {
                super(itemView);
                tv_date = (TextView) itemView.findViewById(R.id.tv_date);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
