/*
 * Shows a list of download-app ad tasks, each row pairing one loaded download ad with one open
 * coin task, and submits that task for coins once the app reports installed or the ad SDK reports
 * status 1. initViewAndEvent calls loadAd, whose worker thread fetches tasks, waits for ads
 * through getdownloadAd, pairs them with tasks, sets each row's button state and posts the rows to
 * mHandler on the main thread. Download events from AppDownloadUtils are turned into broadcasts by
 * sendDownloadBroadcast, caught by downloadListenerReceiver, matched to a row by package name and
 * redrawn. isLock stops a second load from starting while one is running, and clickedCpdInfo
 * carries the last clicked row into the SDK event callback.
 */
package com.lannonor.kandian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.tencent.ep.shanhuad.adpublic.ADError;
import com.tencent.ep.shanhuad.adpublic.adbuilder.ADDownLoad;
import com.tencent.ep.shanhuad.adpublic.adbuilder.AdInfoListener;
import com.tencent.ep.shanhuad.adpublic.models.AdID;
import com.tencent.ep.shanhuad.adpublic.models.AdMetaInfo;
import com.tmsdk.module.coin.AdConfig;
import com.tmsdk.module.coin.AdConfigManager;
import com.tmsdk.module.coin.AdRequestData;
import com.tmsdk.module.coin.CmpAdConfig;
import com.tmsdk.module.coin.Coin;
import com.tmsdk.module.coin.CoinManager;
import com.tmsdk.module.coin.CoinRequestInfo;
import com.tmsdk.module.coin.CoinTask;
import com.tmsdk.module.coin.CoinTaskType;
import com.tmsdk.module.coin.ManagerCreator;
import com.tmsdk.module.coin.SubmitResultItem;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.dowanload.AppDownloadUtils;
import com.lannonor.kandian.model.CpdInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.PackageUtils;
import com.lannonor.kandian.view.AddGoldToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CpdTaskActivity extends BaseFragmentActivity {
    /**
     * Result codes for mHandler: MSG_ERROR when the task fetch fails, MSG_NULL when no ads or no
     * usable ad-task pairs are found, MSG_SUCCEED with the built row list in msg.obj.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_NULL = 1;
    private static final int MSG_SUCCEED = 2;
    private RecyclerView rv_task;
    private TaskAdapter taskAdapter;
    private TextView tv_empty;
    private ProgressBar loading_progressbar;

    /**
     * loadAd adds fetched ads here under their config and reads them back for pairing; no shown
     * code removes entries.
     */
    private HashMap<AdConfig, List<AdMetaInfo>> configStyleAdMap = new HashMap<>();

    private CoinManager mCoinManager;            //金币广告对象
    /**
     * Maps each ad to the task it was paired with; loadAd replaces it with an empty map on every
     * run, and a hit means the ad is already used by an earlier task.
     */
    private Map<AdMetaInfo, CoinTask> mAdKeyTaskValue = new HashMap<>();
    /**
     * initViewAndEvent overwrites both with the user's id and token before its first loadAd, so
     * every request built below carries the current user.
     */
    private String ACCOUNT_ID = "3333";
    private String LOGIN_KEY = "3333333";
    /**
     * Created anew by each getdownloadAd call; the adapter registers row views with it, and rows
     * only exist after a load that created it.
     */
    private ADDownLoad mADDownLoad;
    /**
     * Set by loadAd and cleared in mHandler when a result message arrives, so a retry tap during a
     * load does not start a parallel one.
     */
    private boolean isLock;
    /**
     * onResume shows these as a toast only when both are set, then clears them so the toast
     * appears once.
     */
    private SpannableString spannableString;
    private int taskCoin;
    private CpdInfo clickedCpdInfo;     // 最近点击的广告，下载状态事件不带广告信息

    /**
     * Runs on the main thread; each action looks up the row by its packageName extra, ignores
     * packages with no row, updates status and progress, and redraws the whole list.
     */
    BroadcastReceiver downloadListenerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    DLog.i(TAG, "clickListenerReceiver action: " + action);
                }
                // A new download starts from 0 percent; the downloading state also disables the
                // row's button.
                if ("APP_DOWNLOAD_START".equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    CpdInfo cpdInfo = taskAdapter.getCpdInfo(packageName);
                    if (cpdInfo != null) {
                        cpdInfo.status = CpdInfo.downloading;
                        cpdInfo.downloadProgress = 0;
                        taskAdapter.notifyDataSetChanged();
                    }
                } else if ("APP_DOWNLOAD_FAIL".equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    CpdInfo cpdInfo = taskAdapter.getCpdInfo(packageName);
                    if (cpdInfo != null) {
                        cpdInfo.status = CpdInfo.wait;
                        cpdInfo.downloadProgress = 0;
                        taskAdapter.notifyDataSetChanged();
                    }
                } else if ("APP_DOWNLOAD_SUCCEED".equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    CpdInfo cpdInfo = taskAdapter.getCpdInfo(packageName);
                    if (cpdInfo != null) {
                        cpdInfo.status = CpdInfo.downloaded;
                        cpdInfo.downloadProgress = 0;
                        taskAdapter.notifyDataSetChanged();
                    }
                } else if ("APP_DOWNLOAD_PROGRESS".equals(action)) {
                    // A missing extra reads as 0; the value is shown on the button as a
                    // percentage, e.g. 42 becomes "42%".
                    String packageName = intent.getStringExtra("packageName");
                    int progress = intent.getIntExtra("progress", 0);
                    CpdInfo cpdInfo = taskAdapter.getCpdInfo(packageName);
                    if (cpdInfo != null) {
                        cpdInfo.status = CpdInfo.downloading;
                        cpdInfo.downloadProgress = progress;
                        taskAdapter.notifyDataSetChanged();
                    }
                } else if ("APP_INSTALL_START".equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    CpdInfo cpdInfo = taskAdapter.getCpdInfo(packageName);
                    if (cpdInfo != null) {
                        cpdInfo.status = CpdInfo.installStart;
                        cpdInfo.downloadProgress = 0;
                        taskAdapter.notifyDataSetChanged();
                    }
                } else if ("APP_INSTALL_SUCCEED".equals(action)) {
                    String packageName = intent.getStringExtra("packageName");
                    CpdInfo cpdInfo = taskAdapter.getCpdInfo(packageName);
                    if (cpdInfo != null) {
                        cpdInfo.status = CpdInfo.installed;
                        cpdInfo.downloadProgress = 0;
                        taskAdapter.notifyDataSetChanged();

                        // 提交任务
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CoinRequestInfo requestInfo = new CoinRequestInfo();
                                requestInfo.accountId = ACCOUNT_ID;
                                requestInfo.loginKey = LOGIN_KEY;
                                ArrayList<CoinTask> submitTasks = new ArrayList<>();
                                // The batch holds just the task paired with this row.
                                submitTasks.add(cpdInfo.coinTask);
                                ArrayList<SubmitResultItem> submitResult = new ArrayList<>();
                                Coin coin = new Coin();
                                // The return code and results are only logged; the row's state
                                // does not depend on whether the submission succeeded.
                                int nRet = mCoinManager.SubmitBatchTask(requestInfo, submitTasks,
                                        coin, submitResult);
                                DLog.d(TAG, "提交任务： " + nRet + "|总积分=" + coin.totalCoin);
                                if (submitResult.size() > 0)
                                    for (SubmitResultItem resultItem : submitResult) {
                                        DLog.d(TAG,
                                                resultItem.orderId + "_"
                                                        + resultItem.coinNum);
                                    }
                            }
                        }).start();
                    }
                }
            }
        }
    };

    // 下载器的回调转为本页监听的广播
    AppDownloadUtils.DownloadListener downloadListener = new AppDownloadUtils.DownloadListener() {
        // Each downloader callback maps to one broadcast action; only the progress callback
        // carries a meaningful percentage.
        @Override
        public void onDownloadStart(AdMetaInfo adInfo) {
            sendDownloadBroadcast("APP_DOWNLOAD_START", adInfo, 0);
        }

        @Override
        public void onInstallStart(AdMetaInfo adInfo) {
            sendDownloadBroadcast("APP_INSTALL_START", adInfo, 0);
        }

        @Override
        public void onDownloadProgress(AdMetaInfo adInfo, int progress) {
            sendDownloadBroadcast("APP_DOWNLOAD_PROGRESS", adInfo, progress);
        }

        @Override
        public void onDownloaded(AdMetaInfo adInfo, String path) {
            sendDownloadBroadcast("APP_DOWNLOAD_SUCCEED", adInfo, 100);
        }

        @Override
        public void onDownloadFail(AdMetaInfo adInfo) {
            sendDownloadBroadcast("APP_DOWNLOAD_FAIL", adInfo, 0);
        }
    };

    /**
     * The same permission string is passed here and at registration in onCreate, so the event
     * reaches the receiver only when both sides hold it; a row whose packageName is null never
     * matches.
     */
    private void sendDownloadBroadcast(String action, AdMetaInfo adInfo, int progress) {
        Intent intent = new Intent(action);
        intent.putExtra("packageName", adInfo.getPackageName());
        intent.putExtra("progress", progress);
        getApplicationContext().sendBroadcast(intent, Constants.BROADCAST_PERMISSION);
    }

    /**
     * Built on the main thread as a field, so handleMessage runs there and may touch views; every
     * message ends a load, so isLock is cleared and the spinner hidden first.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isLock = false;
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    rv_task.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    // An error leaves the empty text clickable so a tap retries loadAd; the
                    // no-data case below disables it.
                    tv_empty.setEnabled(true);
                    break;
                case MSG_NULL:
                    rv_task.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText("没有广告数据");
                    tv_empty.setEnabled(false);
                    break;
                case MSG_SUCCEED:
                    // msg.obj is the list built in loadAd; addList replaces any rows from a
                    // previous load.
                    ArrayList<CpdInfo> cpdInfos = (ArrayList<CpdInfo>) msg.obj;
                    rv_task.setVisibility(View.VISIBLE);
                    taskAdapter.addList(cpdInfos);
                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpd_task);

        BannerUtils.setTitle(mActivity, R.string.task_cpd_task_title);

        // These six actions match those sendDownloadBroadcast is given plus install-succeeded; the
        // receiver stays registered until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("APP_DOWNLOAD_START");
        intentFilter.addAction("APP_DOWNLOAD_FAIL");
        intentFilter.addAction("APP_DOWNLOAD_SUCCEED");
        intentFilter.addAction("APP_DOWNLOAD_PROGRESS");
        intentFilter.addAction("APP_INSTALL_START");
        intentFilter.addAction("APP_INSTALL_SUCCEED");
        registerReceiver(downloadListenerReceiver, intentFilter, Constants.BROADCAST_PERMISSION, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (spannableString != null && taskCoin > 0) {
            AddGoldToast.showToast(mContext, spannableString,
                    String.valueOf(taskCoin));
            spannableString = null;
            taskCoin = 0;
        }
    }

    @Override
    public void initViewAndEvent() {
        ACCOUNT_ID = MyApplication.getInstance().getUserInfo().user_id;
        LOGIN_KEY = MyApplication.getInstance().getUserInfo().token;

        //#金币广告 1.获取积分广告管理器对象，用于调用积分广告相关API接口
        // CoinManager对象
        mCoinManager = ManagerCreator.getManager(CoinManager.class);

        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        // Retry tap: shows the spinner and hides the text; if a load is still running, no new one
        // starts and the spinner stays until that load's message arrives.
        tv_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                if (!isLock) {
                    loadAd();
                }
            }
        });
        rv_task = (RecyclerView) findViewById(R.id.rv_task);
        rv_task.setHasFixedSize(true);
        rv_task.setLayoutManager(new LinearLayoutManager(mContext));
        taskAdapter = new TaskAdapter();
        rv_task.setAdapter(taskAdapter);
        loadAd();
    }

    /**
     * Returns at once while a load is in flight; the work runs on a new thread because GetTasks
     * and getdownloadAd both block until they have results.
     */
    private void loadAd() {
        if (isLock) {
            return;
        }
        isLock = true;
        new Thread() {
            @Override
            public void run() {
                List<CpdInfo> cpdInfos = new ArrayList<>();
                // A fresh map per load so pairings from the last load do not keep ads out of this
                // one.
                mAdKeyTaskValue = new HashMap<>();

                CoinRequestInfo requestInfo = new CoinRequestInfo();
                requestInfo.accountId = ACCOUNT_ID;
                requestInfo.loginKey = LOGIN_KEY;
                ArrayList<CoinTaskType> resultTask = new ArrayList<>();
                Coin coin = new Coin();

                // The same type id is used for the task request and for the ad config below, so
                // the tasks and the ads fetched belong together.
                ArrayList<Integer> typeIds = new ArrayList<>();
                int DBDT_ID = 134;
                typeIds.add(DBDT_ID);
                // GetTasks fills coin and resultTask; any nonzero return is treated as failure and
                // ends the load with MSG_ERROR.
                int nRet = mCoinManager.GetTasks(requestInfo, typeIds, coin, resultTask);
                if (nRet != 0) {
                    DLog.d(TAG, "拉取任务出错");
                    mHandler.sendEmptyMessage(MSG_ERROR);
                    return;
                }

                //-----------------------------广告请求--------------------------------
                List<AdConfig> adConfigs = new ArrayList<>();

                Bundle requestInfoBundle = new Bundle();
                // Asks for up to 20 ads for this channel.
                requestInfoBundle.putInt(AdConfig.AD_KEY.AD_NUM.name(), 20);
                requestInfoBundle.putString(AdConfig.AD_KEY.AD_CHANNEL_NO.name(), "kandian");
                AdConfig adConfig = new AdConfig(DBDT_ID, requestInfoBundle);
                adConfigs.add(adConfig);

                CmpAdConfig cmpAdConfig = AdConfigManager.checkParam(adConfig, 5000L);
                AdRequestData adRequestData = AdConfigManager.getSimplePositionAdConfig(cmpAdConfig);

                // Only the "COIN_DOWNLOAD_APP_AD" business returns ads; any other business yields
                // null, which falls into the no-data branch below.
                List<AdMetaInfo> adMetaInfos = getAdFromBusiness("" + adRequestData.business, adRequestData);  // 填充相应广告数据
                if (!configStyleAdMap.containsKey(cmpAdConfig.getAdConfig())) {
                    configStyleAdMap.put(cmpAdConfig.getAdConfig(), new ArrayList<AdMetaInfo>());
                }
                // Both ads and at least one task type are needed; otherwise the load ends with
                // MSG_NULL.
                if (adMetaInfos != null && !adMetaInfos.isEmpty() && !resultTask.isEmpty()) {
                    configStyleAdMap.get(cmpAdConfig.getAdConfig()).addAll(adMetaInfos);
                } else {
                    DLog.d(TAG, "未请求到广告信息");
                    mHandler.sendEmptyMessage(MSG_NULL);
                    return;
                }
                //----------------------------广告请求完成-----------------------------
                List<AdMetaInfo> ads = configStyleAdMap.get(adConfig);
                // Only the first returned task type is paired with ads.
                CoinTaskType coinTaskType = resultTask.get(0);
                DLog.d(TAG, "任务数: " + coinTaskType.coinTasks.size());
                DLog.d(TAG, "广告数: " + ads.size());
                try {
                    // Each task with status 1 takes the first ad that passes the filters, then
                    // breaks. Example: tasks T1(1), T2(0), T3(1) and ads A (installed), B, C give
                    // T1-B, T2 skipped, T3 skips A and the used B and takes C, so two rows.
                    for (CoinTask coinTask : coinTaskType.coinTasks) {
                        if (coinTask.task_status != 1) {
                            continue;
                        }
                        for (AdMetaInfo metaInfo : ads) {
                            // Ads whose package is already recorded in TaskDBUtils under "shahu"
                            // are skipped, as are apps already installed.
                            if (!TextUtils.isEmpty(metaInfo.getPackageName())
                                    && TaskDBUtils.hasTask(mContext, metaInfo.getPackageName(), "shahu")) {
                                continue;
                            }
                            if (PackageUtils.isInstall(mContext, metaInfo.getPackageName())) {
                                continue;
                            }
                            if (mAdKeyTaskValue.containsKey(metaInfo)) {
                                continue;
                            }
                            mAdKeyTaskValue.put(metaInfo, coinTask);

                            CpdInfo cpdInfo = new CpdInfo();
                            cpdInfo.adMetaInfo = metaInfo;
                            cpdInfo.coinTask = coinTask;
                            cpdInfo.status = CpdInfo.wait;
                            cpdInfo.title = metaInfo.title;
                            cpdInfo.desc = metaInfo.desc;
                            cpdInfo.icon = metaInfo.icon;
                            cpdInfo.packageName = metaInfo.getPackageName();
                            cpdInfo.downloadUrl = metaInfo.getDownLoadUrl();
                            DLog.d(TAG, "广告---" + cpdInfo.toString());
                            cpdInfos.add(cpdInfo);
                            break;  // 每种任务只添加一个广告
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                if (cpdInfos.size() == 0) {
                    DLog.d(TAG, "未请求到广告信息");
                    mHandler.sendEmptyMessage(MSG_NULL);
                } else {
                    // Button states are set on the worker thread before the list is handed to the
                    // main thread.
                    initButtonStatus(cpdInfos);
                    Message msg = new Message();
                    msg.what = MSG_SUCCEED;
                    msg.obj = cpdInfos;
                    mHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Only the download-app business is handled; every other value returns null.
     */
    private List<AdMetaInfo> getAdFromBusiness(String business, AdRequestData adRequest) {
        if (business.equals("COIN_DOWNLOAD_APP_AD")) {  // 下载类型广告
            return getdownloadAd(adRequest.positionId, adRequest.positionFormatTypes);
        }
        return null;
    }

    // 同步等待广告加载回调，返回加载到的广告列表
    private List<AdMetaInfo> getdownloadAd(int positionID, List<Integer> content_styles) {
        // The one-element array lets the anonymous callbacks store the result; the latch is
        // released by onAdLoaded or onAdError, and await has no timeout, so the caller waits until
        // one of them runs.
        final List[] adMetaInfoList = {null};
        final CountDownLatch latch = new CountDownLatch(1);

        List<AdID> listAdId = new ArrayList<AdID>(1);
        listAdId.add(new AdID(positionID, null, 968, 300));
        // Replaced on every call, so the adapter always registers rows with the instance of the
        // latest load.
        mADDownLoad = new ADDownLoad();
        mADDownLoad.load(getApplicationContext(), new AdInfoListener() {
            @Override
            public void onAdLoaded(final List<AdMetaInfo> list) {
                // onAdLoaded releases the latch from the UI thread, so this method must be called
                // off the main thread; called on it, await would never return.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list counts as no fill and leaves the result null.
                        if (list != null && list.size() > 0) {
                            adMetaInfoList[0] = list;
                        } else {
                            DLog.d(TAG, "getdownloadAd onAdLoaded: 无广告填充");
                        }
                        latch.countDown();
                    }
                });
            }

            @Override
            public void onAdError(ADError adError) {
                DLog.d(TAG, "getdownloadAd onAdError: " + adError.msg);
                latch.countDown();
            }

            @Override
            public void onGDTEventStatusChanged(int statusID) {
                DLog.d(TAG, "getdownloadAd onGDTEventStatusChanged: " + statusID);
                // On status 1 the last clicked row's task is submitted the same way as on install;
                // copying it to a local final keeps a later click from changing which task this
                // thread submits.
                if (statusID == 1) {
                    final CpdInfo cpdInfo = clickedCpdInfo;
                    if (cpdInfo != null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                CoinRequestInfo requestInfo = new CoinRequestInfo();
                                requestInfo.accountId = ACCOUNT_ID;
                                requestInfo.loginKey = LOGIN_KEY;
                                ArrayList<CoinTask> submitTasks = new ArrayList<>();
                                submitTasks.add(cpdInfo.coinTask);
                                ArrayList<SubmitResultItem> submitResult = new ArrayList<>();
                                Coin coin = new Coin();
                                int nRet = mCoinManager.SubmitBatchTask(requestInfo, submitTasks,
                                        coin, submitResult);
                                DLog.d(TAG, "提交任务： " + nRet + "|总积分=" + coin.totalCoin);
                                if (submitResult.size() > 0)
                                    for (SubmitResultItem resultItem : submitResult) {
                                        DLog.d(TAG,
                                                resultItem.orderId + "_"
                                                        + resultItem.coinNum);
                                    }
                            }
                        }).start();
                    }
                }

            }

            @Override
            public void onAdClick(NativeUnifiedADData nativeUnifiedADData) {
                DLog.d(TAG, "getdownloadAd onAdClick: " + nativeUnifiedADData.getTitle());
                // Rows are matched by title; if several share a title the last one wins, and no
                // match keeps the previously clicked row.
                for (CpdInfo cpdInfo : taskAdapter.cpdInfos) {
                    if (cpdInfo.title != null && cpdInfo.title.equals(nativeUnifiedADData.getTitle())) {
                        clickedCpdInfo = cpdInfo;
                    }
                }
            }

            @Override
            public void onAdShow() {
                DLog.d(TAG, "getdownloadAd onAdShow");
            }
        }, listAdId);

        // On interrupt the method returns whatever was stored, which is null if no ad arrived yet.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return adMetaInfoList[0];
    }

    // 初始化按钮的展示状态
    private void initButtonStatus(List<CpdInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            CpdInfo cpdInfo = list.get(i);
            cpdInfo.status = CpdInfo.wait;
            cpdInfo.downloadProgress = 0;
            if (!TextUtils.isEmpty(cpdInfo.packageName)) {
                if (PackageUtils.isInstall(mContext, cpdInfo.packageName)) {
                    cpdInfo.status = CpdInfo.installed;
                } else if (MyApplication.getInstance().getDownloadUrls()
                        .contains(cpdInfo.downloadUrl)) {
                    cpdInfo.status = CpdInfo.downloading;
                } else if (new File(Constants.DOWNLOAD_PATH, HASH.md5sum(cpdInfo.downloadUrl)
                        + ".apk").exists()) {
                    cpdInfo.status = CpdInfo.downloaded;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // caught and only logged.
            unregisterReceiver(downloadListenerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows hold CpdInfo objects that the receiver mutates in place before calling
     * notifyDataSetChanged.
     */
    private class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<CpdInfo> cpdInfos = new ArrayList<>();

        /**
         * Replaces all rows rather than appending.
         */
        public void addList(ArrayList<CpdInfo> list) {
            cpdInfos.clear();
            cpdInfos.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Returns the first row with that package, or null when none matches or the row has no
         * package name.
         */
        public CpdInfo getCpdInfo(String packageName) {
            for (CpdInfo cpdInfo : cpdInfos) {
                if (cpdInfo.packageName != null && cpdInfo.packageName.equals(packageName)) {
                    return cpdInfo;
                }
            }
            return null;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_task_cpd, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.tv_desc = (TextView) view.findViewById(R.id.tv_desc);
            viewHolder.btn_download = (TextView) view.findViewById(R.id.btn_download);
            viewHolder.iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
            viewHolder.divider = view.findViewById(R.id.divider);
            viewHolder.nativeAdContainer = (NativeAdContainer) view.findViewById(R.id.native_ad_container);
            viewHolder.ad_view = (ViewGroup) view.findViewById(R.id.ad_view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The divider is hidden only under the last row.
            if (position == cpdInfos.size() - 1) {
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.divider.setVisibility(View.VISIBLE);
            }

            final CpdInfo cpdInfo = cpdInfos.get(position);
            // Registers the row's container with the ad SDK so its show and click callbacks, such
            // as onAdClick above, fire for this ad.
            mADDownLoad.registerViewForInteraction(cpdInfo.adMetaInfo, viewHolder.nativeAdContainer, viewHolder.ad_view);
            Glide.with(mActivity).load(Uri.parse(cpdInfo.icon)).into(viewHolder.iv_icon);
            viewHolder.tv_name.setText(cpdInfo.title);
            viewHolder.tv_desc.setText(cpdInfo.desc);
            // Views are recycled, so enabled is reset each bind; only the downloading state
            // disables the button.
            viewHolder.btn_download.setEnabled(true);
            if (cpdInfo.status == CpdInfo.wait) {
                viewHolder.btn_download.setText("下载");
            } else if (cpdInfo.status == CpdInfo.downloaded) {
                viewHolder.btn_download.setText("安装");
            } else if (cpdInfo.status == CpdInfo.installed) {
                viewHolder.btn_download.setText("打开");
            } else if (cpdInfo.status == CpdInfo.installStart) {
                viewHolder.btn_download.setText("安装中");
            } else if (cpdInfo.status == CpdInfo.downloading) {
                viewHolder.btn_download.setText(cpdInfo.downloadProgress + "%");
                viewHolder.btn_download.setEnabled(false);
            }
            // Installed rows open the app; every other state builds a new AppDownloadUtils with
            // the shared listener, so its events come back through the broadcasts above.
            viewHolder.btn_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cpdInfo.status == CpdInfo.installed) {
                        PackageUtils.openApp(mContext, cpdInfo.packageName);
                        return;
                    }
                    AppDownloadUtils appDownloadUtils = new AppDownloadUtils(getApplicationContext());
                    appDownloadUtils.setAdMetaInfo(cpdInfo.adMetaInfo);
                    appDownloadUtils.setDownloadListener(downloadListener);
                    appDownloadUtils.createNotify();
                    appDownloadUtils.startDownloadApp();
                }
            });
        }

        @Override
        public int getItemCount() {
            return cpdInfos.size();
        }

        /**
         * The id is just the row's position, so it changes when rows are replaced.
         */
        @Override
        public long getItemId(int position) {
            return position;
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
