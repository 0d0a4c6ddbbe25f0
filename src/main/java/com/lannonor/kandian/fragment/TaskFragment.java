/*
 * Shows the task tab: a horizontal seven-day sign-in strip with a sign button, and a list of daily
 * tasks built from the application's shared user info and task map. initView runs once per
 * fragment instance. It registers a receiver for login, logout and task-count broadcasts, then
 * fills both sections. Those broadcasts, sign-in results and network replies all feed back into
 * updateSignDay and updateDailyTasks, which rebuild the views from MyApplication state, with
 * network callbacks posting view work through runOnUiThread. Signing in updates the cached user
 * info locally and broadcasts UPDATE_COIN. Each task row starts the activity or reward-video load
 * that matches its task type.
 */
package com.lannonor.kandian.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.ArticleMainActivity;
import com.lannonor.kandian.activity.CpdTaskActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.activity.LotteryActivity;
import com.lannonor.kandian.activity.RewardVideoTaskActivity;
import com.lannonor.kandian.ads.RewardVideoUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.dialog.SignSucceedDialog;
import com.lannonor.kandian.model.SignDay;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.utils.ActivityUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.TextColorUtils;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.utils.UserCacheUtils;
import com.lannonor.kandian.view.AddGoldToast;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.SignInRequest;
import com.lannonor.kandian.web.request.SignTaskListRequest;
import com.lannonor.kandian.web.request.TaskListRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.SignInResponse;
import com.lannonor.kandian.web.response.SignTaskListResponse;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The inflated root is kept across onCreateView calls, so the same view tree is reused when
     * the fragment's view is requested again.
     */
    private View view;
    /**
     * Set by initView so that receiver registration and view setup happen only once per fragment
     * instance, even though onCreateView may run many times.
     */
    private boolean init = false;
    private ListView lv_daily_task;
    private TaskAdapter dailyTaskAdapter;
    private RecyclerView rv_sign_days;
    private TextView tv_sign_day;
    private TextView btn_sign;
    private SignAdapter signAdapter;
    private List<SignDay> signDays = new ArrayList<SignDay>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_task, container, false);
        }
        // The cached view may still be attached to a parent from an earlier pass. A view can have
        // only one parent, so returning it without detaching would make the container's addView
        // throw IllegalStateException.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        if (!init) initView();
        return view;
    }

    private void initView() {
        // Registered before the first fill, so login and logout broadcasts from this point refresh
        // both sections; onDestroy unregisters it.
        registerTaskBroadcastReceiver();
        init = true;
        TextView title = (TextView) view.findViewById(R.id.tv_activity_title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.task_list);
        lv_daily_task = (ListView) view.findViewById(R.id.lv_daily_task);
        lv_daily_task.addFooterView(new View(mContext));
        rv_sign_days = (RecyclerView) view.findViewById(R.id.rv_sign_days);
        // A horizontal manager lays the sign days out as one scrolling row.
        LinearLayoutManager manager = new LinearLayoutManager(mContext);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_sign_days.setLayoutManager(manager);
        tv_sign_day = (TextView) view.findViewById(R.id.tv_sign_day);
        btn_sign = (TextView) view.findViewById(R.id.btn_sign);
        btn_sign.setOnClickListener(this);
        dailyTaskAdapter = new TaskAdapter();
        lv_daily_task.setAdapter(dailyTaskAdapter);
        // updateSignDay also creates signAdapter, which onClick reads for the reward amount, so it
        // must run before any sign tap.
        updateSignDay();
        updateDailyTasks();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_sign) {
            // Logged-out users are sent to the login screen instead of signing.
            if (!MyApplication.getInstance().getUserInfo().isLogin) {
                ToastUtils.show(mContext, R.string.no_login);
                startActivity(new Intent(mContext, LoginActivity.class));
                return;
            }
            // Disabled before the request so repeated taps cannot send a second sign-in. Both
            // failure paths re-enable it, and on success updateSignDay keeps it disabled.
            btn_sign.setEnabled(false);
            // The coin is the reward of the first unsigned day in the current strip; it feeds both
            // the success dialog and todayCoin.
            sign(signAdapter.getCoin());
        }
    }

    private void sign(final int coin) {
        new SignInRequest.Builder(mActivity).setToken(MyApplication.getInstance().getUserInfo().token).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                // Success updates the cached user info in place. signStatus 1 marks today as
                // signed, signDay counts one more day, coin takes the total returned by the
                // server, and todayCoin adds this sign's reward (for example, 200 plus a reward of
                // 150 gives 350).
                if (response.isSuccess()) {
                    SignInResponse signInResponse = (SignInResponse) response;
                    MyApplication.getInstance().getUserInfo().signStatus = 1;
                    MyApplication.getInstance().getUserInfo().signDay++;
                    MyApplication.getInstance().getUserInfo().coin = signInResponse.getData();
                    MyApplication.getInstance().getUserInfo().todayCoin += coin;
                    // Receivers of UPDATE_COIN elsewhere can refresh their coin display from this
                    // cached info.
                    mContext.sendBroadcast(new Intent("UPDATE_COIN"));
                    // View work is posted to the UI thread. updateSignDay then sees signStatus 1
                    // and shows the disabled, signed-in button.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            SignSucceedDialog.showSignSucceedDialog(mActivity, coin);
                            updateSignDay();
                        }
                    });
                } else {
                    // When the server refuses, the button is re-enabled and the server's message
                    // is shown.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            btn_sign.setEnabled(true);
                            ToastUtils.show(mContext, response.getMsg());
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                // A network failure gets the same recovery, with a fixed network-error toast.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        btn_sign.setEnabled(true);
                        ToastUtils.show(mContext, "签到失败,请检查网络后重试");
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Task completion is rechecked each time the tab resumes, for example after returning from
        // a task activity.
        MyApplication.getInstance().getTaskManager().checkTaskComplete(mActivity);
    }

    public void updateSignDay() {
        // The day count is forced to 0 when logged out, so no day is shown or marked as signed.
        int signDay = MyApplication.getInstance().getUserInfo().signDay;
        if (!MyApplication.getInstance().getUserInfo().isLogin) {
            signDay = 0;
        }
        // Button text and enabled state follow signStatus; the background and text colour then
        // follow the enabled state, so the two always agree.
        if (MyApplication.getInstance().getUserInfo().signStatus == 1) {
            btn_sign.setText("已签到");
            btn_sign.setEnabled(false);
        } else {
            btn_sign.setText("签到");
            btn_sign.setEnabled(true);
        }
        if (btn_sign.isEnabled()) {
            btn_sign.setBackgroundResource(R.drawable.btn_red_gradient_selector);
            btn_sign.setTextColor(getResources().getColor(R.color.white));
        } else {
            btn_sign.setBackgroundResource(R.drawable.btn_red_disable);
            btn_sign.setTextColor(getResources().getColor(R.color.secondary_textcolor_2));
        }
        // The count is formatted into the description and then highlighted within it; for example,
        // signDay 3 highlights "3" in the formatted text.
        String desc = getString(R.string.task_login_desc, signDay);
        String info = signDay + "";
        SpannableString highlightInfo = TextColorUtils.highlightOnlyText(getResources().getColor(R.color.main_color), desc, info);
        tv_sign_day.setText(highlightInfo);
        // With the field list empty, a local default strip is shown at once. For a logged-in user
        // it is replaced by the server's list when that arrives.
        if (signDays.size() == 0) {
            getLocalSignDays();
            if (MyApplication.getInstance().getUserInfo().isLogin) {
                getWebSignDays();
            }
        } else {
            for (int i = 0; i < signDays.size(); i++) {
                SignDay signDay1 = signDays.get(i);
                signDay1.isSign = signDay >= signDay1.day;
                signDays.add(signDay1);
            }
            signAdapter = new SignAdapter(signDays);
            rv_sign_days.setAdapter(signAdapter);
        }
    }

    private void getLocalSignDays() {
        // Built in a local list, not the signDays field; the new adapter holds this list.
        List<SignDay> signDays = new ArrayList<SignDay>();
        int signDay = MyApplication.getInstance().getUserInfo().signDay;
        for (int i = 0; i < 7; i++) {
            SignDay signDay1 = new SignDay();
            // Seven days whose rewards rise by 50: day 1 gets 100 and day 7 gets 400 (i = 6 gives
            // 6*50+100). A day is marked signed once signDay reaches it, so signDay 3 marks days 1
            // to 3, and getCoin would then return day 4's 250.
            signDay1.day = i + 1;
            signDay1.isSign = signDay >= signDay1.day;
            signDay1.reward = i * 50 + 100;
            signDays.add(signDay1);
        }
        signAdapter = new SignAdapter(signDays);
        rv_sign_days.setAdapter(signAdapter);
    }

    private void getWebSignDays() {
        new SignTaskListRequest.Builder(mActivity).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                // Server days are re-marked from the cached signDay, so the strip matches the
                // local count.
                List<SignDay> signDays1 = ((SignTaskListResponse) response).getListData();
                int signDay = MyApplication.getInstance().getUserInfo().signDay;
                for (SignDay signDay2 : signDays1) {
                    signDay2.isSign = signDay >= signDay2.day;
                }
                updateSignDaysUI(signDays1);
            }

            // Errors are ignored, which leaves the local strip from getLocalSignDays in place.
            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void updateSignDaysUI(final List<SignDay> signDays) {
        // Skipped once the activity is finishing, so no adapter is set on a view that is going
        // away.
        if (ActivityUtils.isFinished(mActivity)) return;
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Replacing signAdapter also changes which list getCoin reads on the next sign
                // tap.
                signAdapter = new SignAdapter(signDays);
                rv_sign_days.setAdapter(signAdapter);
            }
        });
    }

    /**
     * Used when the shared task map is empty. The response list is not read here: a successful,
     * non-empty reply only triggers updateDailyTasks on the UI thread, which rebuilds from the
     * application's task map. The token comes from UserCacheUtils rather than the in-memory user
     * info.
     */
    private void getDetailTasks() {
        new TaskListRequest.Builder(mContext).setToken(UserCacheUtils.getToken(mContext)).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response.isSuccess() && response.getListData().size() > 0) {
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateDailyTasks();
                        }
                    });
                }
            }

            // Failures are ignored and the list stays as it was.
            @Override
            public void onError(Exception e) {
            }
        });
    }


    /**
     * Rebuilds the task rows from MyApplication's task map, which is read by id from 1 to
     * TaskInfo.task_max. When logged out, the rows are cleared; when logged in with an empty map,
     * the server is asked through getDetailTasks instead.
     */
    private void updateDailyTasks() {
        if (MyApplication.getInstance().getUserInfo().isLogin) {
            DLog.d(TAG, "task count : " + MyApplication.getInstance().getTaskInfoMaps().size());
            if (MyApplication.getInstance().getTaskInfoMaps().size() > 0) {
                List<TaskInfo> taskInfos = new ArrayList<TaskInfo>();
                for (int i = 1; i <= TaskInfo.task_max; i++) {
                    // Ids missing from the map return null and are skipped by the check below.
                    TaskInfo taskInfo = MyApplication.getInstance().getTaskInfoMaps().get(i);
                    // task types 5 and 7 are never listed; 4 and 6 get an action but are left out too
                    if (taskInfo != null && taskInfo.max > 0 && taskInfo.task_type != TaskInfo.task_sign_double && taskInfo.task_type != TaskInfo.task_lottery_box) {
                        // A task is done once count reaches max, for example count 3 of max 3, and
                        // getView then disables its button. Otherwise the label comes from the
                        // task type, with a generic label for types not named.
                        if (taskInfo.count >= taskInfo.max) {
                            taskInfo.action = getString(R.string.btn_already_done);
                            taskInfo.done = true;
                        } else if (taskInfo.task_type == TaskInfo.task_read_article)
                            taskInfo.action = getString(R.string.btn_go_read);
                        else if (taskInfo.task_type == TaskInfo.task_download_cpd) {
                            taskInfo.action = getString(R.string.btn_go_play);
                        } else if (taskInfo.task_type == TaskInfo.task_luck_draw)
                            taskInfo.action = getString(R.string.btn_go_luck);
                        else if (taskInfo.task_type == 6)
                            taskInfo.action = getString(R.string.btn_go_done);
                        else if (taskInfo.task_type == TaskInfo.task_watch_reward_video)
                            taskInfo.action = getString(R.string.btn_go_watch);
                        else
                            taskInfo.action = getString(R.string.btn_go_done);
                        // Action labels are written onto the shared TaskInfo objects even for
                        // entries that are kept out of the list here.
                        if (taskInfo.task_type != TaskInfo.task_download_cpd && taskInfo.task_type != 6) {
                            taskInfos.add(taskInfo);
                        }
                    }
                }
                if (dailyTaskAdapter == null) {
                    dailyTaskAdapter = new TaskAdapter();
                    lv_daily_task.setAdapter(dailyTaskAdapter);
                }
                // The adapter keeps this new list as its own, so a later cleanAll empties it.
                dailyTaskAdapter.updateList(taskInfos);
            } else {
                getDetailTasks();
            }
        } else if (dailyTaskAdapter != null) dailyTaskAdapter.cleanAll();
    }

    private void registerTaskBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOGIN_SUCCEED");
        intentFilter.addAction("LOGOUT_SUCCEED");
        intentFilter.addAction("UPDATE_TASK_COUNT");
        intentFilter.addAction("OPEN_WX_MINI_APP");
        mContext.registerReceiver(taskBroadcastReceiver, intentFilter);
    }

    /**
     * A receiver registered without a handler runs on the main thread, so it updates views
     * directly.
     */
    BroadcastReceiver taskBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Login and logout both change isLogin, which drives the sign count, the button and
            // whether any tasks are listed.
            if ("LOGIN_SUCCEED".equals(action)) {
                updateSignDay();
                updateDailyTasks();
            } else if ("LOGOUT_SUCCEED".equals(action)) {
                updateSignDay();
                updateDailyTasks();
                // Logout also asks receivers of UPDATE_TOP to refresh.
                mContext.sendBroadcast(new Intent("UPDATE_TOP"));
            } else if ("UPDATE_TASK_COUNT".equals(action)) {
                updateDailyTasks();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must equal 3004. The result intent then carries isComplete, plus coin on
        // completion or info otherwise.
        if (requestCode == 3004 && resultCode == 3004) {
            boolean isCompleted = data.getBooleanExtra("isComplete", false);
            if (isCompleted) {
                int extra_gold = data.getIntExtra("coin", 0);
                // The toast title shows the luck-draw task's progress, for example "(2/5)" with
                // the 2 highlighted, and the coin extra (0 if absent) as the amount.
                TaskInfo taskInfo = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_luck_draw);
                if (taskInfo != null) {
                    String title = mContext.getString(R.string.task_luck_draw_title) + "(" + taskInfo.count + "/" + taskInfo.max + ")";
                    String highLight = taskInfo.count + "";
                    SpannableString titleSpan = TextColorUtils.highlightOnlyText(getResources().getColor(R.color.main_color), title, highLight);
                    AddGoldToast.showToast(mContext, titleSpan, extra_gold + "");
                }
            } else {
                String extra_msg = data.getStringExtra("info");
                ToastUtils.show(mContext, extra_msg);
            }
        }
        // Assumes the host context is a HomeActivity; updateViewPager(0) moves its pager to the
        // first page.
        if (requestCode == 8001 && resultCode == 8001) {
            ((HomeActivity) mContext).updateViewPager(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is the case when initView never ran; the catch absorbs that.
        if (taskBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(taskBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Backs the daily task ListView. Each row shows the title, description, total reward, progress
     * and an action button for one TaskInfo.
     */
    private class TaskAdapter extends BaseAdapter {
        private List<TaskInfo> taskInfos;
        private LayoutInflater mLayoutInflater;

        public TaskAdapter() {
            taskInfos = new ArrayList<TaskInfo>();
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        /**
         * Keeps the given list itself, not a copy.
         */
        public void updateList(List<TaskInfo> infoList) {
            taskInfos = infoList;
            this.notifyDataSetChanged();
        }

        /**
         * Empties the current list in place, which is the list last passed to updateList.
         */
        public void cleanAll() {
            taskInfos.clear();
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return taskInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return taskInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Rows are recycled. A new row gets a Holder of looked-up views stored as its tag, and
            // a reused row reads that tag back, so every field below must be set on every call.
            Holder taskHolder = null;
            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.item_task, null);
                taskHolder = new Holder();
                taskHolder.iv_icon = view.findViewById(R.id.iv_icon);
                taskHolder.iv_hot = view.findViewById(R.id.iv_hot);
                taskHolder.tv_desc = view.findViewById(R.id.tv_desc);
                taskHolder.tv_title = view.findViewById(R.id.tv_title);
                taskHolder.tv_gold = view.findViewById(R.id.tv_gold);
                taskHolder.btn_action = view.findViewById(R.id.btn_action);
                taskHolder.tv_count = view.findViewById(R.id.tv_count);
                taskHolder.divider = view.findViewById(R.id.divider);
                view.setTag(taskHolder);
            } else {
                taskHolder = (Holder) view.getTag();
            }
            final TaskInfo taskInfo = (TaskInfo) getItem(position);
            // The last row hides its divider.
            if (position == taskInfos.size() - 1) {
                taskHolder.divider.setVisibility(View.GONE);
            } else {
                taskHolder.divider.setVisibility(View.VISIBLE);
            }
            taskHolder.tv_title.setText(taskInfo.task_name);
            taskHolder.tv_desc.setText(taskInfo.task_desc);
            // The reward shown is the per-completion reward times max, for example 10 × 5 gives
            // 50; a zero reward hides the coin label.
            if (taskInfo.reward == 0) {
                taskHolder.tv_gold.setVisibility(View.GONE);
            } else {
                taskHolder.tv_gold.setVisibility(View.VISIBLE);
                taskHolder.tv_gold.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_coin, 0);
                taskHolder.tv_gold.setText(mContext.getResources().getString(R.string.gold_add, taskInfo.reward * taskInfo.max));
            }
            // Progress text is " count/max" with the count highlighted, for example " 2/5"
            // highlighting " 2". It is hidden for the luck draw, type 6 and tasks without a max.
            if (taskInfo.task_type == TaskInfo.task_luck_draw || taskInfo.task_type == 6) {
                taskHolder.tv_count.setVisibility(View.GONE);
            } else {
                if (taskInfo.max > 0) {
                    taskHolder.tv_count.setVisibility(View.VISIBLE);
                    String count = " " + taskInfo.count + "/" + taskInfo.max;
                    String highLight = " " + taskInfo.count;
                    SpannableString titleSpan = TextColorUtils.highlightText(getResources().getColor(R.color.main_color), count, highLight);
                    taskHolder.tv_count.setText(titleSpan);
                } else taskHolder.tv_count.setVisibility(View.GONE);
            }
            // A non-empty countDown replaces the action label, and the click handler below ignores
            // taps while it is set.
            if (!TextUtils.isEmpty(taskInfo.countDown)) {
                taskHolder.btn_action.setText(taskInfo.countDown);
            } else taskHolder.btn_action.setText(taskInfo.action);
            // Done tasks get a disabled, grey button.
            taskHolder.btn_action.setEnabled(!taskInfo.done);
            if (taskHolder.btn_action.isEnabled()) {
                taskHolder.btn_action.setBackgroundResource(R.drawable.btn_red_gradient_selector);
                taskHolder.btn_action.setTextColor(getResources().getColor(R.color.white));
            } else {
                taskHolder.btn_action.setBackgroundResource(R.drawable.btn_red_disable);
                taskHolder.btn_action.setTextColor(getResources().getColor(R.color.secondary_textcolor_2));
            }
            // A new listener is set on each bind, capturing this row's TaskInfo, because the
            // recycled row may have shown another task before.
            taskHolder.btn_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!MyApplication.getInstance().getUserInfo().isLogin) {
                        ToastUtils.show(mContext, R.string.no_login);
                        startActivity(new Intent(mContext, LoginActivity.class));
                        return;
                    }
                    if (!TextUtils.isEmpty(taskInfo.countDown)) return;
                    // Each task type opens its own screen; the reward-video type loads an ad
                    // through RewardVideoUtils instead.
                    if (taskInfo.task_type == TaskInfo.task_read_article) {
                        startActivity(new Intent(mContext, ArticleMainActivity.class));
                    } else if (taskInfo.task_type == TaskInfo.task_watch_reward_video) {
                        new RewardVideoUtils(mActivity).loadRewardVideoAd(true, true, true, null);
                    } else if (taskInfo.task_type == TaskInfo.task_download_cpd) {
                        startActivity(new Intent(mContext, CpdTaskActivity.class));
                    } else if (taskInfo.task_type == TaskInfo.task_luck_draw) {
                        startActivity(new Intent(mContext, LotteryActivity.class));
                    } else if (taskInfo.task_type == 6) {
                        startActivity(new Intent(mContext, RewardVideoTaskActivity.class));
                    }
                }
            });
            return view;
        }

        private class Holder {
            private ImageView iv_icon;
            private ImageView iv_hot;
            private TextView tv_desc;
            private TextView tv_title;
            private TextView tv_gold;
            private TextView btn_action;
            private TextView tv_count;
            private View divider;
        }
    }

    /**
     * Backs the sign-day strip. The list it is given is used as is, and getCoin reads that same
     * list.
     */
    private class SignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<SignDay> signDays = new ArrayList<SignDay>();

        public SignAdapter(List<SignDay> signDays) {
            this.signDays = signDays;
        }

        /**
         * Returns the reward for the next sign: the first day not yet signed, or the last day's
         * reward when all are signed. For example, the local list with all seven days signed
         * returns 400. The list must be non-empty, or get(size - 1) throws.
         */
        public int getCoin() {
            for (int i = 0; i < signDays.size(); i++) {
                SignDay signDay = signDays.get(i);
                if (!signDay.isSign) {
                    return signDay.reward;
                }
            }
            return signDays.get(signDays.size() - 1).reward;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_sign, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.tv_coin = view.findViewById(R.id.tv_coin);
            viewHolder.tv_day = view.findViewById(R.id.tv_day);
            viewHolder.iv_left_line = view.findViewById(R.id.iv_left_line);
            viewHolder.iv_right_line = view.findViewById(R.id.iv_right_line);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SignDay signDay = signDays.get(position);
            ViewHolder viewHolder = (ViewHolder) holder;
            // Connector lines: the first day hides its left line and the last day hides its right
            // one, and INVISIBLE keeps the hidden line's space. A single-item list takes the first
            // branch.
            if (position == 0) {
                viewHolder.iv_left_line.setVisibility(View.INVISIBLE);
                viewHolder.iv_right_line.setVisibility(View.VISIBLE);
            } else if (position == getItemCount() - 1) {
                viewHolder.iv_left_line.setVisibility(View.VISIBLE);
                viewHolder.iv_right_line.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.iv_left_line.setVisibility(View.VISIBLE);
                viewHolder.iv_right_line.setVisibility(View.VISIBLE);
            }
            viewHolder.tv_coin.setText(String.format("+%s", signDay.reward));
            // Selected state marks signed days on every part of the item, for any state-based
            // drawables or colours in its layout.
            viewHolder.tv_coin.setSelected(signDay.isSign);
            viewHolder.tv_day.setText(String.format("第%s天", signDay.day));
            viewHolder.tv_day.setSelected(signDay.isSign);
            viewHolder.iv_left_line.setSelected(signDay.isSign);
            viewHolder.iv_right_line.setSelected(signDay.isSign);
        }

        @Override
        public int getItemCount() {
            return signDays.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tv_coin;
            private TextView tv_day;
            private View iv_left_line;
            private View iv_right_line;

            private ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
