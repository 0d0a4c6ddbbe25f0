/*
 * Shows a horoscope reading for the sign passed in the "xingzuo" argument, for one of five periods
 * picked by a row of text views. Picking a period either renders that period's cached result or
 * calls getData, which runs an HTTP GET on a background thread, parses the JSON with fastjson into
 * the matching XingZuoInfo type, stores it in that period's field and posts a message to mHandler.
 * The handler clears the loading state and then calls updateData or shows the retry text. isLock
 * is set when a request starts and cleared only in the handler, so period taps are ignored while
 * one is in flight. The shared field type is read by updateButton, updateData and the worker, and
 * decides what each of them does.
 */
package com.lannonor.kandian.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.XingZuoInfo;

import java.util.HashMap;

/**
 * 星座fragment
 */
public class XingZuoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept across onCreateView calls, so the same inflated tree is returned each time and its
     * widgets are looked up only once.
     */
    private View view;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private View ll_content_layout;
    private TextView tv_info, tv_today, tv_tomorrow, tv_week, tv_month, tv_year;
    /**
     * Set at the start of initView so the lookup, listener wiring and first fetch happen once per
     * fragment instance, even when onCreateView runs again.
     */
    private boolean init = false;
    /**
     * Re-read from the arguments on every onCreateView and sent to the service as consName.
     */
    private String xingzuo;
    /**
     * Written only on the thread that runs getData and mHandler; true from the start of a request
     * until its result message is handled.
     */
    private boolean isLock;
    /**
     * Must be one of the five listed strings; any other value selects no button, renders nothing,
     * and makes every fetch end in MSG_ERROR because no parse branch matches.
     */
    private String type = "today";// today，tomorrow，week，month，year
    /**
     * One cache per period, filled by the worker after a successful parse and never cleared, so
     * each period is fetched at most once per successful load for the life of this instance.
     */
    private XingZuoInfo.Today today;
    private XingZuoInfo.Tomorrow tomorrow;
    private XingZuoInfo.Week week;
    private XingZuoInfo.Month month;
    private XingZuoInfo.Year year;

    private static final int MSG_ERROR = 0;
    private static final int MSG_SUCCEED = 1;
    /**
     * A Handler built without a Looper binds to the Looper of the thread that constructs the
     * fragment; the worker posts here so all view changes run on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Done for both outcomes; clearing isLock here is what lets period taps and new
            // fetches through again.
            loading_progressbar.setVisibility(View.GONE);
            isLock = false;
            switch (msg.what) {
                // Any failure lands here: an empty or non-JSON body, a non-zero error_code, or a
                // parse that yields null. tv_empty becomes a tap-to-retry button, with its icons cleared.
                case MSG_ERROR:
                    ll_content_layout.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    updateData();
                    ll_content_layout.setVisibility(View.VISIBLE);
                    tv_empty.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate only on the first call; later calls hand back the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_xingzuo, container, false);
        }
        // The fragment must be created with arguments: getArguments() returns null otherwise and
        // this line throws.
        xingzuo = getArguments().getString("xingzuo");

        // A view kept from an earlier call can still be attached to its old parent; a view with a
        // parent cannot be added to another, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        if (!init) {
            initView();
        }
        return view;
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // Set before anything else so a second onCreateView never repeats this setup.
        init = true;
        ll_content_layout = view.findViewById(R.id.ll_content_layout);
        loading_progressbar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);

        tv_info = (TextView) view.findViewById(R.id.tv_info);
        tv_today = (TextView) view.findViewById(R.id.tv_today);
        tv_tomorrow = (TextView) view.findViewById(R.id.tv_tomorrow);
        tv_week = (TextView) view.findViewById(R.id.tv_week);
        tv_month = (TextView) view.findViewById(R.id.tv_month);
        tv_year = (TextView) view.findViewById(R.id.tv_year);

        tv_today.setOnClickListener(this);
        tv_tomorrow.setOnClickListener(this);
        tv_week.setOnClickListener(this);
        tv_month.setOnClickListener(this);
        tv_year.setOnClickListener(this);

        // Runs after every lookup above because getData changes the visibility of
        // ll_content_layout, loading_progressbar and tv_empty. The first fetch uses the default
        // "today".
        updateButton();
        getData();
    }

    /**
     * 更新按钮状态
     */
    private void updateButton() {
        // Clear every button first, then select the one matching type, so exactly one shows as
        // selected for the five known values.
        tv_today.setSelected(false);
        tv_tomorrow.setSelected(false);
        tv_week.setSelected(false);
        tv_month.setSelected(false);
        tv_year.setSelected(false);
        if (type.equals("today")) {
            tv_today.setSelected(true);
        } else if (type.equals("tomorrow")) {
            tv_tomorrow.setSelected(true);
        } else if (type.equals("week")) {
            tv_week.setSelected(true);
        } else if (type.equals("month")) {
            tv_month.setSelected(true);
        } else if (type.equals("year")) {
            tv_year.setSelected(true);
        }
    }

    /**
     * 更新数据到界面
     */
    private void updateData() {
        // Each branch renders only when its cached object is non-null. Otherwise tv_info keeps
        // whatever text it showed before. The content is then shown in place of an earlier error.
        String str;
        // Today and tomorrow share one layout of labelled lines; for example, all = 80 gives the
        // line "综合指数：80%". The summary line comes after a blank line.
        if (type.equals("today")) {
            if (today != null) {
                String s_QFriend = "速配星座：" + today.QFriend;
                String s_number = "幸运数字：" + today.number;
                String s_color = "幸运色：" + today.color;
                String s_all = "综合指数：" + today.all + "%";
                String s_health = "健康指数：" + today.health + "%";
                String s_love = "爱情指数：" + today.love + "%";
                String s_money = "财运指数：" + today.money + "%";
                String s_work = "工作指数：" + today.work + "%";
                String s_summary = "解析：" + today.summary;
                str = s_QFriend + "\n" + s_number + "\n" + s_color + "\n" +
                        s_all + "\n" + s_health + "\n" + s_love + "\n" +
                        s_money + "\n" + s_work + "\n\n" + s_summary + "\n";
                tv_info.setText(str);
            }
        } else if (type.equals("tomorrow")) {
            if (tomorrow != null) {
                String s_QFriend = "速配星座：" + tomorrow.QFriend;
                String s_number = "幸运数字：" + tomorrow.number;
                String s_color = "幸运色：" + tomorrow.color;
                String s_all = "综合指数：" + tomorrow.all + "%";
                String s_health = "健康指数：" + tomorrow.health + "%";
                String s_love = "爱情指数：" + tomorrow.love + "%";
                String s_money = "财运指数：" + tomorrow.money + "%";
                String s_work = "工作指数：" + tomorrow.work + "%";
                String s_summary = "解析：" + tomorrow.summary;
                str = s_QFriend + "\n" + s_number + "\n" + s_color + "\n" +
                        s_all + "\n" + s_health + "\n" + s_love + "\n" +
                        s_money + "\n" + s_work + "\n\n" + s_summary + "\n";
                tv_info.setText(str);
            }
        } else if (type.equals("week")) {
            if (week != null) {
                // Week text is the date, then optional health, then job, love, money and work,
                // each followed by a blank line except the last. A null field among the last four
                // is appended by StringBuilder as the text "null".
                StringBuilder sb = new StringBuilder();
                sb.append("日期：" + week.date);
                sb.append("\n");
                sb.append("\n");
                // health is skipped, with its blank line, when it is null or empty.
                if (!TextUtils.isEmpty(week.health)) {
                    sb.append(week.health);
                    sb.append("\n");
                    sb.append("\n");
                }
                sb.append(week.job).append("\n").append("\n")
                        .append(week.love).append("\n").append("\n")
                        .append(week.money).append("\n").append("\n")
                        .append(week.work).append("\n");
                tv_info.setText(sb.toString());
            }
        } else if (type.equals("month")) {
            if (month != null) {
                // Month prints the date and five fields separated by blank lines; a null field
                // concatenates as "null".
                String date = "日期：" + month.date;
                String all = month.all;
                String health = month.health;
                String love = month.love;
                String money = month.money;
                String work = month.work;
                str = date + "\n\n" + all + "\n\n" + health + "\n\n" + love + "\n\n" + money + "\n\n" + work + "\n";
                tv_info.setText(str);
            }
        } else if (type.equals("year")) {
            if (year != null) {
                StringBuilder sb = new StringBuilder();
                sb.append("日期：" + year.date);
                sb.append("\n");
                sb.append("\n");
                // Every year section is optional and is skipped when its object or list is
                // missing; each list shows only its first element. For example, career = ["A",
                // "B"] adds "事业运\nA\n\n" and "B" is not shown.
                if (year.mima != null) {
                    sb.append("年度密码");
                    sb.append("\n");
                    sb.append(year.mima.info);
                    sb.append("\n");
                    // mima.info is printed even when null; only its text list is checked for being
                    // empty.
                    if (year.mima.text != null && year.mima.text.size() > 0) {
                        sb.append(year.mima.text.get(0));
                        sb.append("\n");
                    }
                    sb.append("\n");
                }
                if (year.career != null && year.career.size() > 0) {
                    sb.append("事业运");
                    sb.append("\n");
                    sb.append(year.career.get(0));
                    sb.append("\n");
                    sb.append("\n");
                }
                if (year.love != null && year.love.size() > 0) {
                    sb.append("感情运");
                    sb.append("\n");
                    sb.append(year.love.get(0));
                    sb.append("\n");
                    sb.append("\n");
                }
                if (year.health != null && year.health.size() > 0) {
                    sb.append("健康运");
                    sb.append("\n");
                    sb.append(year.health.get(0));
                    sb.append("\n");
                    sb.append("\n");
                }
                if (year.finance != null && year.finance.size() > 0) {
                    sb.append("财运");
                    sb.append("\n");
                    sb.append(year.finance.get(0));
                    sb.append("\n");
                    sb.append("\n");
                }
                tv_info.setText(sb.toString());
            }
        }
        ll_content_layout.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.GONE);
    }

    /**
     * 获取数据
     */
    private void getData() {
        // The loading state is shown before the lock check, so a call made while a request is
        // pending still shows the progress bar; that request's handler message later replaces it.
        ll_content_layout.setVisibility(View.GONE);
        loading_progressbar.setVisibility(View.VISIBLE);
        tv_empty.setVisibility(View.GONE);
        if (isLock) {
            return;
        }
        // Set on the calling thread before the worker starts, so a second call made before the
        // worker runs still sees the lock.
        isLock = true;
        // The GET blocks, so it runs off the main thread; the worker touches no views and reports
        // only through mHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // type and xingzuo are read when the worker runs; onClick refuses period changes
                // while isLock is true, so type cannot change during the request.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("key",
                        "YOUR_JUHE_API_KEY");
                params.put("consName", xingzuo);
                params.put("type", type);
                String json = OkHttpUtils.okHttpGet(
                        "http://web.juhe.cn:8080/constellation/getAll", params);
                // error_code is read before the typed parse. A missing field reads as 0 and is
                // treated as success; a body that is not a JSON object counts as an error.
                if (!TextUtils.isEmpty(json)) {
                    JSONObject result;
                    try {
                        result = JSON.parseObject(json);
                    } catch (JSONException e) {
                        result = null;
                    }
                    // -1 marks a body that fastjson could not parse as an object, which sends it
                    // to the error path.
                    int error_code = result == null ? -1 : result.getIntValue("error_code");
                    if (error_code == 0) {
                        // The typed parse is chosen by the current type. Each branch stores its
                        // result in the cache field before sending MSG_SUCCEED, so updateData
                        // finds it, and returns so the error message below is not sent as well.
                        if (XingZuoFragment.this.type.equals("today")) {
                            XingZuoInfo.Today today1 = JSON.parseObject(json,
                                    XingZuoInfo.Today.class);
                            if (today1 != null) {
                                XingZuoFragment.this.today = today1;
                                Message msg = new Message();
                                msg.what = MSG_SUCCEED;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        } else if (type.equals("tomorrow")) {
                            XingZuoInfo.Tomorrow tomorrow1 = JSON.parseObject(json,
                                    XingZuoInfo.Tomorrow.class);
                            if (tomorrow1 != null) {
                                XingZuoFragment.this.tomorrow = tomorrow1;
                                Message msg = new Message();
                                msg.what = MSG_SUCCEED;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        } else if (type.equals("week")) {
                            XingZuoInfo.Week week1 = JSON.parseObject(json,
                                    XingZuoInfo.Week.class);
                            if (week1 != null) {
                                XingZuoFragment.this.week = week1;
                                Message msg = new Message();
                                msg.what = MSG_SUCCEED;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        } else if (type.equals("month")) {
                            XingZuoInfo.Month month1 = JSON.parseObject(json,
                                    XingZuoInfo.Month.class);
                            if (month1 != null) {
                                XingZuoFragment.this.month = month1;
                                Message msg = new Message();
                                msg.what = MSG_SUCCEED;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        } else if (type.equals("year")) {
                            XingZuoInfo.Year year1 = JSON.parseObject(json,
                                    XingZuoInfo.Year.class);
                            if (year1 != null) {
                                XingZuoFragment.this.year = year1;
                                Message msg = new Message();
                                msg.what = MSG_SUCCEED;
                                mHandler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                }
                // Reached on an empty body, unparseable JSON, a non-zero error_code, a null typed
                // parse, or a type that matched no branch.
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Retry tap: no isLock check here because getData checks the lock itself.
            case R.id.tv_empty:
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                getData();
                break;
            // Period taps are ignored while a request is in flight. Otherwise the tap switches
            // type and the selected button, then renders from the cache when it is filled, or
            // fetches when it is not.
            case R.id.tv_today:
                if (isLock) {
                    return;
                }
                type = "today";
                updateButton();
                if (today != null) {
                    updateData();
                } else {
                    getData();
                }
                break;
            case R.id.tv_tomorrow:
                if (isLock) {
                    return;
                }
                type = "tomorrow";
                updateButton();
                if (tomorrow != null) {
                    updateData();
                } else {
                    getData();
                }
                break;
            case R.id.tv_week:
                if (isLock) {
                    return;
                }
                type = "week";
                updateButton();
                if (week != null) {
                    updateData();
                } else {
                    getData();
                }
                break;
            case R.id.tv_month:
                if (isLock) {
                    return;
                }
                type = "month";
                updateButton();
                if (month != null) {
                    updateData();
                } else {
                    getData();
                }
                break;
            case R.id.tv_year:
                if (isLock) {
                    return;
                }
                type = "year";
                updateButton();
                if (year != null) {
                    updateData();
                } else {
                    getData();
                }
                break;
        }
    }
}
