/*
 * Looks up dream interpretations for a typed keyword with an HTTP query and lists the results. A
 * button tap passes the keyword to getDataList, which puts the screen into its loading state.
 * Unless a lookup is already running, it queries on a new thread, parses the JSON body with
 * fastjson, and posts either the result list or an error to mHandler. The handler runs on the
 * thread that created the activity; it clears isLock and shows either the list or a retry text.
 * MengAdapter replaces its contents with each new result set.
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.MengInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JieMengActivity extends BaseFragmentActivity implements View.OnClickListener {
    private EditText et_word;
    private TextView btn_jiemeng;

    private View ll_content_layout;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private MengAdapter mengAdapter;

    /**
     * True from the start of a lookup until the handler receives its message, so a second tap
     * cannot start a parallel query.
     */
    private boolean isLock;
    private final static int MSG_ERROR = 0;
    private final static int MSG_SUCCEED = 1;

    /**
     * Every message hides the spinner that getDataList or the retry tap turned on.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    // Every failure reaches this one case: no body, a body that is not JSON, a
                    // nonzero error_code, a missing result or an empty array. All of them show the
                    // same retry text.
                    ll_content_layout.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    // Clears any drawables set on the text view, leaving only the message text.
                    tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    List<MengInfo> mengList = (List<MengInfo>) msg.obj;
                    ll_content_layout.setVisibility(View.VISIBLE);
                    mengAdapter.addList(mengList);
                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiemeng);
        BannerUtils.setTitle(mActivity, R.string.tab_jiemeng);
    }

    @Override
    public void initViewAndEvent() {
        et_word = (EditText) findViewById(R.id.et_word);
        btn_jiemeng = (TextView) findViewById(R.id.btn_jiemeng);
        btn_jiemeng.setOnClickListener(this);

        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);

        RecyclerView rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setHasFixedSize(true);
        rv_list.setLayoutManager(new LinearLayoutManager(mContext));
        mengAdapter = new MengAdapter();
        rv_list.setAdapter(mengAdapter);
    }

    private void getDataList(final String word) {
        // The screen switches to loading before the lock check, so a tap during a running lookup
        // still hides the old results; that lookup's reply then restores the view.
        ll_content_layout.setVisibility(View.GONE);
        loading_progressbar.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.GONE);
        if (isLock) {
            return;
        }
        isLock = true;
        // The blocking HTTP call runs on a new thread, and its outcome comes back only through
        // mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, Object> params = new HashMap<>();
                params.put("key", "YOUR_JUHE_APP_KEY");
                params.put("full", 1);
                try {
                    // The keyword is URL-encoded as UTF-8; if encoding throws, q is left out of
                    // the parameters.
                    params.put("q", URLEncoder.encode(word, "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String url = "http://v.juhe.cn/dream/query";
                String json = OkHttpUtils.okHttpGet(url, params);
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A body that is not JSON counts as an error too.
                    int error_code = jsonObject != null ? jsonObject.getIntValue("error_code") : -1;

                    // Success needs error_code 0 and a result that parses to at least one entry;
                    // for example, a result of [] falls through to the error message.
                    if (error_code == 0) {
                        if (jsonObject.containsKey("result")) {
                            String result = jsonObject.getString("result");
                            List<MengInfo> mengInfos = JSON.parseArray(result, MengInfo.class);
                            if (mengInfos != null && mengInfos.size() > 0) {
                                Message message = new Message();
                                message.obj = mengInfos;
                                message.what = MSG_SUCCEED;
                                mHandler.sendMessage(message);
                                return;
                            }
                        }
                    }
                }
                // Reached by every path that did not post a result list above.
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        }).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_jiemeng:
                String word = et_word.getText().toString();
                // An empty keyword starts no lookup and only shows a toast asking for one.
                if (!TextUtils.isEmpty(word)) {
                    getDataList(word);
                } else {
                    ToastUtils.show(mContext, "关键词不能为空");
                }
                break;
            case R.id.tv_empty:
                // The retry tap shows the spinner itself, since getDataList is skipped while a
                // lookup is still pending.
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                if (!isLock) {
                    // Retries with whatever the input field holds now, not the word of the failed
                    // lookup.
                    getDataList(et_word.getText().toString());
                }
                break;
        }
    }

    private class MengAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<MengInfo> mengInfos;

        public MengAdapter() {
            mengInfos = new ArrayList<>();
        }

        /**
         * Each lookup replaces the previous results instead of adding to them.
         */
        public void addList(List<MengInfo> items) {
            mengInfos.clear();
            mengInfos.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the activity's own mContext, because this adapter has no context field
            // of its own.
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_meng, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            MengInfo item = mengInfos.get(position);
            viewHolder.tv_title.setText(item.title);
            viewHolder.tv_desc.setText(item.des);
            if (item.list != null) {
                // Each line is followed by a newline, so ["a", "b"] becomes "a\nb\n"; an empty
                // list shows an empty text.
                StringBuilder builder = new StringBuilder();
                for (String s : item.list) {
                    builder.append(s);
                    builder.append("\n");
                }
                viewHolder.tv_content.setText(builder.toString());
                viewHolder.tv_content.setVisibility(View.VISIBLE);
            } else {
                // Entries without a list hide the detail text, so a recycled row does not keep the
                // text of another entry.
                viewHolder.tv_content.setVisibility(View.GONE);
            }
            viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        @Override
        public int getItemCount() {
            return mengInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private TextView tv_title;
            private TextView tv_desc;
            private TextView tv_content;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                tv_desc = (TextView) itemView.findViewById(R.id.tv_desc);
                tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            }
        }
    }
}
