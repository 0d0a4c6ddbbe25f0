/*
 * Shows one rewarded-video task. A worker thread fetches coin tasks for one ad position from the
 * coin manager, loads a rewarded video, and pairs that video with the first task whose status is
 * 1. The result goes back to the main thread through mHandler, which clears isLock, hides the
 * spinner and shows either the list or an empty or retry message. Pressing the row's button plays
 * the video. When playback completes, or when an APP_INSTALL_SUCCEED broadcast arrives, the first
 * listed task is submitted on a new thread using the user id and token read in initViewAndEvent.
 */
package com.lannonor.kandian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.tencent.ep.shanhuad.adpublic.ADError;
import com.tencent.ep.shanhuad.adpublic.adbuilder.RewardVideo;
import com.tencent.ep.shanhuad.adpublic.models.AdID;
import com.tmsdk.module.coin.AdConfig;
import com.tmsdk.module.coin.AdConfigManager;
import com.tmsdk.module.coin.AdRequestData;
import com.tmsdk.module.coin.Coin;
import com.tmsdk.module.coin.CoinManager;
import com.tmsdk.module.coin.CoinRequestInfo;
import com.tmsdk.module.coin.CoinTask;
import com.tmsdk.module.coin.CoinTaskType;
import com.tmsdk.module.coin.ManagerCreator;
import com.tmsdk.module.coin.SubmitResultItem;
import com.lannonor.kandian.R;
import com.lannonor.kandian.ads.RewardVideoInfo;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 激励视频任务
 */

public class RewardVideoTaskActivity extends BaseFragmentActivity {
    /**
     * Values of Message.what that the loading thread sends to mHandler; each one selects a
     * different UI state.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_NULL = 1;
    private static final int MSG_SUCCEED = 2;

    /**
     * Overwritten in initViewAndEvent with the logged-in user's id and token, which every fetch
     * and submit request below sends.
     */
    private String ACCOUNT_ID = "3333";
    private String LOGIN_KEY = "3333333";

    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private RecyclerView rv_task;
    private TaskAdapter taskAdapter;

    /**
     * Set on the main thread by loadAd and cleared only in mHandler, so a second load cannot start
     * until the previous thread has posted its result.
     */
    private boolean isLock;

    /**
     * Obtained in initViewAndEvent and used only from worker threads, both for fetching tasks and
     * for submitting them.
     */
    private CoinManager mCoinManager;


    /**
     * Submits the currently listed task when an install-success broadcast arrives. It is
     * registered with Constants.BROADCAST_PERMISSION, so Android only delivers broadcasts from
     * senders holding that permission.
     */
    BroadcastReceiver downloadListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    DLog.i(TAG, "clickListenerReceiver action: " + action);
                }
                if ("APP_INSTALL_SUCCEED".equals(action)) {
                    // Null when no load has succeeded yet; in that case the broadcast is only
                    // logged.
                    RewardVideoInfo rewardVideoInfo = taskAdapter.getRewardVideoInfo();
                    if (rewardVideoInfo != null) {
                        // SubmitBatchTask returns its result code synchronously and fills its
                        // output arguments, so it runs on its own thread instead of the receiver's
                        // main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 提交任务
                                CoinRequestInfo requestInfo = new CoinRequestInfo();
                                requestInfo.accountId = ACCOUNT_ID;
                                requestInfo.loginKey = LOGIN_KEY;

                                ArrayList<CoinTask> taskList = new ArrayList<>();
                                taskList.add(rewardVideoInfo.coinTask);
                                ArrayList<SubmitResultItem> submitResultItems = new ArrayList<>();
                                Coin coin = new Coin();
                                // Submits a one-element batch; ret and the filled coin and
                                // submitResultItems are only logged, and a failure is not retried.
                                int ret = mCoinManager.SubmitBatchTask(requestInfo, taskList, coin, submitResultItems);
                                DLog.d(TAG, "提交任务： " + ret + "|总积分=" + coin.totalCoin);
                                if (submitResultItems.size() > 0) {
                                    for (SubmitResultItem item:submitResultItems) {
                                        DLog.d(TAG, item.orderId + "_" + item.coinNum);
                                    }
                                }

                            }
                        }).start();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpd_task);
        BannerUtils.setTitle(mActivity, R.string.task_cpd_task_title);


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("APP_INSTALL_SUCCEED");
        // Unregistered in onDestroy, so install broadcasts are handled for the whole life of the
        // activity.
        registerReceiver(downloadListenerReceiver, intentFilter, Constants.BROADCAST_PERMISSION, null);
    }

    @Override
    public void initViewAndEvent() {
        // These must be assigned before loadAd at the end of this method, since the worker thread
        // copies them into each request.
        ACCOUNT_ID = MyApplication.getInstance().getUserInfo().user_id;
        LOGIN_KEY = MyApplication.getInstance().getUserInfo().token;
        mCoinManager = ManagerCreator.getManager(CoinManager.class);
        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                // The spinner is shown on every click, but a new load starts only when none is in
                // flight; the running load's handler message hides the spinner again.
                if (!isLock) {
                    loadAd();
                }
            }
        });
        rv_task = (RecyclerView)findViewById(R.id.rv_task);
        rv_task.setHasFixedSize(true);
        rv_task.setLayoutManager(new LinearLayoutManager(mContext));
        taskAdapter = new TaskAdapter();
        rv_task.setAdapter(taskAdapter);
        loadAd();
    }

    /**
     * Runs the whole fetch on a new thread and reports to mHandler. GetTasks returning nonzero
     * sends MSG_ERROR. A failed video load, an empty task-type list, or no task with status 1
     * sends MSG_NULL. Otherwise MSG_SUCCEED is sent with a one-element list. The method returns at
     * once while an earlier load is still running.
     */
    private void loadAd() {
        if (isLock) {
            return;
        }
        isLock = true;
        new Thread() {
            @Override
            public void run() {
                List<RewardVideoInfo> rewardVideoInfos = new ArrayList<>();
                // One position id is used for both the task query and the ad configuration, so the
                // tasks and the video are requested for the same position.
                int positionId = 131;
                // 拉取任务
                CoinRequestInfo requestInfo = new CoinRequestInfo();
                requestInfo.accountId = ACCOUNT_ID;
                requestInfo.loginKey = LOGIN_KEY;

                ArrayList<CoinTaskType> coinTaskType = new ArrayList<>();
                Coin coin = new Coin();
                ArrayList<Integer> positionIdList = new ArrayList<>();
                positionIdList.add(positionId);
                // Fills coin and coinTaskType in place. Any nonzero return is treated as a
                // retryable network error.
                int ret = mCoinManager.GetTasks(requestInfo, positionIdList, coin, coinTaskType);
                if (ret != 0) {
                    DLog.d(TAG, "拉取任务出错");
                    mHandler.sendEmptyMessage(MSG_ERROR);
                    return;
                }
                // 拉取广告
                List<AdConfig> adConfig = new ArrayList<>();
                Bundle bundle = new Bundle();
                // 设置app的渠道号
                bundle.putInt(AdConfig.AD_KEY.AD_NUM.name(), 20);
                bundle.putString(AdConfig.AD_KEY.AD_CHANNEL_NO.name(), "kandian");
                AdConfig ad = new AdConfig(positionId, bundle);
                adConfig.add(ad);
                // checkParam receives the config and 5000L. The positionId from the returned
                // request data, rather than the local positionId, is what getRewardVideo loads.
                AdRequestData ard = AdConfigManager.getSimplePositionAdConfig(AdConfigManager.checkParam(ad, 5000L));

                RewardVideo rewardVideo = new RewardVideo();
                // Blocks this worker thread until the ad listener reports either loaded or an
                // error.
                boolean loaded = getRewardVideo(ard.positionId, rewardVideo);
                // Either failure leads to the non-retryable empty state, because MSG_NULL disables
                // tv_empty.
                if(!loaded || coinTaskType.isEmpty()){
                    DLog.d(TAG, "未请求到广告信息");
                    mHandler.sendEmptyMessage(MSG_NULL);
                    return;
                }

                // Only the first task type returned is examined.
                CoinTaskType ctt = coinTaskType.get(0);
                DLog.d(TAG, "任务数: " + ctt.coinTasks.size());
                // Stops at the first task with task_status 1, so the list holds at most one entry.
                // A Throwable while scanning keeps whatever was already added and falls through to
                // the size check.
                try {
                    // 只取第一个可做的任务
                    for (CoinTask ct: ctt.coinTasks) {
                        if (ct.task_status != 1) {
                            continue;
                        }
                        RewardVideoInfo rewardVideoInfo = new RewardVideoInfo();
                        rewardVideoInfo.coinTask = ct;
                        rewardVideoInfo.rewardVideo = rewardVideo;
                        rewardVideoInfos.add(rewardVideoInfo);
                        break;
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                if (rewardVideoInfos.size() == 0) {
                    DLog.d(TAG, "未请求到广告信息");
                    mHandler.sendEmptyMessage(MSG_NULL);
                } else {
                    Message message = new Message();
                    message.what = MSG_SUCCEED;
                    message.obj = rewardVideoInfos;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Turns the callback-based load into a blocking call. A one-count latch is released by either
     * loaded or onAdError, and the one-element array carries the flag out of the anonymous
     * listener, because captured locals must be effectively final. It is only called from loadAd's
     * worker thread. An interrupt while waiting returns the flag as it stands at that moment.
     */
    private boolean getRewardVideo(int positionId, RewardVideo rewardVideo) {
        final CountDownLatch latch = new CountDownLatch(1);
        final boolean[] isLoad = {false};

        rewardVideo.load(new RewardVideo.RVListener() {
            @Override
            public void loaded() {
                DLog.e(TAG, "getRewardVideo loaded");
                isLoad[0] = true;
                latch.countDown();
            }

            @Override
            public void onAdError(ADError error) {
                DLog.e(TAG, "getRewardVideo onAdError: " + error.msg);
                latch.countDown();
            }

            @Override
            public void onVideoComplete() {
                DLog.e(TAG, "getRewardVideo onVideoComplete");
                RewardVideoInfo rewardVideoInfo = taskAdapter.rewardVideoInfos.get(0);
                if (rewardVideoInfo != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 提交任务
                            CoinRequestInfo requestInfo = new CoinRequestInfo();
                            requestInfo.accountId = ACCOUNT_ID;
                            requestInfo.loginKey = LOGIN_KEY;

                            ArrayList<CoinTask> taskList = new ArrayList<>();
                            taskList.add(rewardVideoInfo.coinTask);
                            ArrayList<SubmitResultItem> submitResultItems = new ArrayList<>();
                            Coin coin = new Coin();
                            int ret = mCoinManager.SubmitBatchTask(requestInfo, taskList, coin, submitResultItems);
                            DLog.d(TAG, "提交任务： " + ret + "|总积分=" + coin.totalCoin);
                            if (submitResultItems.size() > 0) {
                                for (SubmitResultItem item:submitResultItems) {
                                    DLog.d(TAG, item.orderId + "_" + item.coinNum);
                                }
                            }

                        }
                    }).start();
                }
            }

            @Override
            public void onVideoPlay() {
                DLog.e(TAG, "getRewardVideo onVideoPlay");
            }

            @Override
            public void onClick() {
                DLog.e(TAG, "getRewardVideo onClick");
            }

            @Override
            public void onClose() {
                DLog.e(TAG, "getRewardVideo onClose");
            }
        }, mContext, new AdID(positionId, null, 968, 300));
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isLoad[0];
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Caught because unregisterReceiver throws IllegalArgumentException for a receiver
            // that is not registered.
            unregisterReceiver(downloadListenerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Built as a field while the activity is constructed on the main thread, so handleMessage runs
     * there and may touch views. Clearing isLock first lets the next load proceed whatever the
     * outcome was.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isLock = false;
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                // Retryable: tv_empty stays enabled, so its click listener calls loadAd again.
                case MSG_ERROR:
                    rv_task.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    tv_empty.setEnabled(true);
                    break;
                // tv_empty is disabled, so its click listener no longer fires and the user cannot
                // retry from this screen.
                case MSG_NULL:
                    rv_task.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText("没有广告数据");
                    tv_empty.setEnabled(false);
                    break;
                case MSG_SUCCEED:
                    // The unchecked cast holds because loadAd always puts an ArrayList in msg.obj
                    // for MSG_SUCCEED.
                    ArrayList<RewardVideoInfo> rewardVideoInfos = (ArrayList<RewardVideoInfo>) msg.obj;
                    rv_task.setVisibility(View.VISIBLE);
                    taskAdapter.addList(rewardVideoInfos);
                    tv_empty.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the loaded task and video pairs. addList replaces the contents rather than appending,
     * so each successful load shows only its own result.
     */
    private class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<RewardVideoInfo> rewardVideoInfos = new ArrayList<>();

        public void addList(ArrayList<RewardVideoInfo> list) {
            rewardVideoInfos.clear();
            rewardVideoInfos.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Returns null for an empty list instead of throwing, which the install receiver relies
         * on.
         */
        public RewardVideoInfo getRewardVideoInfo() {
            if (rewardVideoInfos.size() > 0) {
                return rewardVideoInfos.get(0);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return rewardVideoInfos.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_task_cpd, parent, false);

            ViewHolder holder = new ViewHolder(view);
            holder.tv_name = view.findViewById(R.id.tv_name);
            holder.tv_desc = view.findViewById(R.id.tv_desc);
            holder.btn_download = view.findViewById(R.id.btn_download);
            holder.iv_icon = view.findViewById(R.id.iv_icon);
            holder.divider = view.findViewById(R.id.divider);
            holder.nativeAdContainer = view.findViewById(R.id.native_ad_container);
            holder.ad_view = view.findViewById(R.id.ad_view);
            return holder;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {

            ViewHolder holder = (ViewHolder) _holder;
            // Hides the divider only under the last row; with the usual single entry, that row is
            // also the first.
            if (position == (rewardVideoInfos.size() - 1)) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            final RewardVideoInfo rewardVideoInfo = rewardVideoInfos.get(position);

            // Re-enabled on every bind because row holders are recycled.
            holder.btn_download.setEnabled(true);

            holder.tv_name.setText("激励视频广告");
            holder.btn_download.setText("播放");
            holder.btn_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Plays the video loaded in getRewardVideo. Completion is handled by that
                    // listener's onVideoComplete, which submits the task.
                    rewardVideoInfo.rewardVideo.showAD();
                }
            });
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_name;
            private TextView tv_desc;
            private TextView btn_download;
            private ImageView iv_icon;
            private View divider;
            private NativeAdContainer nativeAdContainer;
            private ViewGroup ad_view;

            private ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
