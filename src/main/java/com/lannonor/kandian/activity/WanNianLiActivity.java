/*
 * Fetches today's calendar entry and shows it in five text views. getData shows the spinner and
 * queries the juhe calendar endpoint on a worker thread with today's date. mHandler then fills
 * date, lunar year, suit, avoid and holiday on success, or shows a tappable retry message on
 * failure. isLock prevents overlapping fetches and is cleared by either outcome.
 */
package com.lannonor.kandian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.utils.BannerUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Today's calendar (lunar date, what suits and what to avoid), from the juhe service.
 */
public class WanNianLiActivity extends BaseFragmentActivity implements View.OnClickListener {

    private View ll_content_layout;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private TextView tv_date, tv_lunar, tv_suit, tv_avoid, tv_holiday;

    /**
     * Set when a fetch starts and cleared only in mHandler, so a retry tap is ignored until the
     * outcome is handled.
     */
    private boolean isLock;
    private final static int MSG_ERROR = 0;
    private final static int MSG_SUCCEED = 1;

    /**
     * Built on the main thread with the activity, so handleMessage runs there and may update
     * views.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    ll_content_layout.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    JSONObject data = (JSONObject) msg.obj;
                    // Date and weekday share one line, separated by a space.
                    tv_date.setText(data.getString("date") + " " + data.getString("weekday"));
                    // Lunar year, then the animal in full-width brackets followed by 年, then the
                    // lunar date: lunarYear X, animalsYear Y and lunar Z give "X（Y年） Z".
                    tv_lunar.setText(data.getString("lunarYear") + "（" + data.getString("animalsYear") + "年） "
                            + data.getString("lunar"));
                    // The 宜 and 忌 prefixes label what suits and what to avoid.
                    tv_suit.setText("宜：" + data.getString("suit"));
                    tv_avoid.setText("忌：" + data.getString("avoid"));
                    String holiday = data.getString("holiday");
                    tv_holiday.setText(holiday);
                    // The holiday row is hidden when the day has none, null or empty.
                    tv_holiday.setVisibility(TextUtils.isEmpty(holiday) ? View.GONE : View.VISIBLE);
                    ll_content_layout.setVisibility(View.VISIBLE);
                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wannianli);
        BannerUtils.setTitle(mActivity, R.string.tab_wannianli);
        // Reads the views bound in initViewAndEvent, which must already have run.
        getData();
    }

    @Override
    public void initViewAndEvent() {
        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);

        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_lunar = (TextView) findViewById(R.id.tv_lunar);
        tv_suit = (TextView) findViewById(R.id.tv_suit);
        tv_avoid = (TextView) findViewById(R.id.tv_avoid);
        tv_holiday = (TextView) findViewById(R.id.tv_holiday);
    }

    private void getData() {
        // The loading state is shown before the lock check, so a call during a fetch just keeps
        // showing it.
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
                // Year, month and day without leading zeros: the fifth of March ends in -3-5.
                params.put("date", new SimpleDateFormat("yyyy-M-d").format(new Date()));

                String url = "http://v.juhe.cn/calendar/day";
                String json = OkHttpUtils.okHttpGet(url, params);
                // An empty or null body skips parsing and goes straight to MSG_ERROR.
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = JSON.parseObject(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only error_code 0 with result.data counts as success; a body that is not
                    // JSON does not.
                    if (jsonObject != null && jsonObject.getIntValue("error_code") == 0) {
                        JSONObject result = jsonObject.getJSONObject("result");
                        if (result != null && result.getJSONObject("data") != null) {
                            Message message = new Message();
                            // Only the inner data object is handed over; mHandler reads its fields
                            // directly.
                            message.obj = result.getJSONObject("data");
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
                // The empty view is only visible after an error, and the lock check stops a second
                // fetch.
                if (!isLock) {
                    getData();
                }
                break;
        }
    }
}
