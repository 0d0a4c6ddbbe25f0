/*
 * Picks a rewarded-video ad slot by weight, loads it through the toutiao ad SDK and can play it at
 * once, reporting results to an OnAdLoadListener. loadRewardVideoAd saves its flags and listener
 * in fields, and the asynchronous SDK callbacks read them later, so one instance handles one load
 * at a time. A failed or unsupported slot goes through loadFail and retry, which add its id to
 * retryIds and pick another slot at random until none are returned. showVideo commits the watch
 * task when a rewarded video completes, then shows the earned-gold toast when the ad is closed.
 */
package com.lannonor.kandian.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.text.SpannableString;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.task.TaskUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.TextColorUtils;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.view.AddGoldToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

//穿山甲
public class RewardVideoUtils {
    private String TAG = "RewardVideoUtils";
    private Activity mActivity;
    private AdSlotInfo adSlotInfo = null;
    /**
     * Ids of slots that failed on this instance; the list is kept across calls and handed to the
     * retry slot lookup.
     */
    private List<String> retryIds = new ArrayList<>();
    private OnAdLoadListener onAdLoadListener;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * When true, a successfully loaded ad is played straight from the load callback.
     */
    private boolean loadAndShow = false;
    /**
     * complete, spannableString and gold are written by showVideo's callbacks: onVideoComplete
     * clears them, a successful task commit fills them, and onAdClose reads them to decide whether
     * to show the gold toast.
     */
    private boolean complete = false;
    private SpannableString spannableString = null;
    private int gold = 0;
    private boolean reward;

    public RewardVideoUtils(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Entry point: stores the flags and listener for the load callbacks, picks one "reward_video"
     * slot by weight and starts loading it; the outcome arrives later through onAdLoadListener.
     */
    public void loadRewardVideoAd(boolean showProgress, boolean loadAndShow, boolean reward, OnAdLoadListener onAdLoadListener) {
        this.onAdLoadListener = onAdLoadListener;
        this.showProgress = showProgress;
        this.loadAndShow = loadAndShow;
        this.reward = reward;
        adSlotInfo = null;
        String page = "reward_video";
        List<AdSlotInfo> adSlotInfoList = AdSlotUtils.getInstance(mActivity).getAdSlotUtils(page);
        if (adSlotInfoList != null && adSlotInfoList.size() > 0) {
            Random random = new Random();
            int r = random.nextInt(100);
            DLog.d(TAG, "random: " + r);
            for (AdSlotInfo adSlotInfo_ : adSlotInfoList) {
                // Takes the first slot whose slot_weight exceeds r (0 to 99); e.g. weights 30 then
                // 100 with r = 45 skip the first and pick the second, and if no weight exceeds r,
                // adSlotInfo stays null.
                if (r < adSlotInfo_.slot_weight) {
                    adSlotInfo = adSlotInfo_;
                    break;
                }
            }
        }
        // With no slot chosen, failure is reported directly and the retry chain is not entered.
        if (adSlotInfo == null) {
            String error = "未找到广告位";
            DLog.d(TAG, "loadFail: " + error);
            if (onAdLoadListener != null) {
                onAdLoadListener.onAdLoadFail(error);
            }
        } else {
            String platform = adSlotInfo.slot_platform;
            String id = adSlotInfo.slot_id;
            if ("toutiao".equals(platform)) {
                loadTTRewardVideoAd(id);
            } else {
                // Platforms other than toutiao are treated as a load failure, which sends the slot
                // into retry.
                loadFail(platform, id, "未支持的广告位");
            }
        }
    }

    /**
     * Logs the failure and hands the id to retry; the page label is used only in this log line.
     */
    private void loadFail(String platform, String id, String errorMsg) {
        String page = "chaping";
        DLog.d(TAG, "loadFail: " + "page=" + page + "|platform=" + platform + "|id=" + id + "|error=" + errorMsg);
        retry(id);
    }

    /**
     * Records the failed id and asks AdSlotUtils for retry candidates given every id collected so
     * far; a null or empty answer ends the chain with onAdLoadFail.
     */
    private void retry(String id) {
        retryIds.add(id);
        String page = "reward_video";
        List<AdSlotInfo> adSlotInfoList = AdSlotUtils.getInstance(mActivity).getRetryAdSlotUtils(page, retryIds);
        if (adSlotInfoList != null && adSlotInfoList.size() > 0) {
            Random random = new Random();
            // Retries choose uniformly among the candidates, ignoring slot_weight.
            int index = random.nextInt(adSlotInfoList.size());
            AdSlotInfo adSlotInfo_ = adSlotInfoList.get(index);
            if (adSlotInfo_ != null) {
                if ("toutiao".equals(adSlotInfo_.slot_platform)) {
                    loadTTRewardVideoAd(adSlotInfo_.slot_id);
                } else {
                    loadFail(adSlotInfo_.slot_platform, adSlotInfo_.slot_id, "未支持的广告位");
                }
            }
        } else {
            DLog.v(TAG, "onAdFailed");
            if (onAdLoadListener != null) {
                onAdLoadListener.onAdLoadFail("没有合适的广告位了");
            }
        }
    }

    /**
     * Shows a loading dialog the user cannot dismiss for the first 5000 ms, after which it becomes
     * cancelable if it is still showing. new Handler() binds to the calling thread's Looper, so
     * this needs a thread with one, such as the main thread.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("正在加载...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setCancelable(true);
                }
            }
        }, 5000);
    }

    /**
     * Does nothing when no dialog has been created yet.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Requests one toutiao rewarded video for the slot id; every failure path closes the dialog
     * and goes to loadFail, so it may be called again by retry with another id.
     */
    private void loadTTRewardVideoAd(String id) {
        if (showProgress) {
            showProgressDialog();
        }
        //step1:获取TTAdManager
        TTAdManager ttAdManager = MyApplication.getInstance().getTtAdManager();
        if (ttAdManager == null) {
            DLog.d("AdUtils", "showTTRewardVideoAd onError:广告插件加载失败");
            // Closing the dialog before loadFail matters because a retry may open a new dialog and
            // overwrite the progressDialog field.
            dismissDialog();
            loadFail("toutiao", id, "广告插件加载失败");
            return;
        }
        //step2:创建TTAdNative对象
        TTAdNative mTTAdNative = ttAdManager.createAdNative(mActivity);
        //step3:创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(id)
                .setUserID("")//用户id,必传参数
                .setOrientation(TTAdConstant.VERTICAL)//设置横竖屏
                .setSupportDeepLink(true)
                .setImageAcceptedSize(360, 640)//这个参数设置即可，不影响代码展示
                .build();
        //step4:请求广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                DLog.d(TAG, "showRewardVideoAd onError: " + message);
                dismissDialog();
                // The SDK error code and message are joined as "code_message" for the failure log.
                loadFail("toutiao", id, code + "_" + message);
            }

            //rewardVideoAd vide data variable caching is complete
            @Override
            public void onRewardVideoCached() {
                DLog.d(TAG, "showRewardVideoAd onRewardVideoCached");
            }

            //视频广告物料加载完成的回调
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                DLog.d(TAG, "showRewardVideoAd onRewardVideoAdLoad");
                if (ad != null) {
                    dismissDialog();
                    RewardVideoInfo rewardVideoInfo = new RewardVideoInfo();
                    rewardVideoInfo.ttRewardVideoAd = ad;
                    // With loadAndShow the video starts before onAdLoadSucceed fires, using the
                    // reward flag and listener saved by loadRewardVideoAd.
                    if (loadAndShow) {
                        showVideo(rewardVideoInfo, reward, onAdLoadListener);
                    }
                    if (onAdLoadListener != null) {
                        onAdLoadListener.onAdLoadSucceed(rewardVideoInfo);
                    }
                } else {
                    dismissDialog();
                    loadFail("toutiao", id, "没有获取到广告");
                }
            }
        });
    }

    /**
     * Plays a loaded ad and wires its playback callbacks; nothing happens if the RewardVideoInfo
     * holds no toutiao ad. The reward flag and listener are parameters captured by the callbacks,
     * so a caller can play an ad it kept from onAdLoadSucceed.
     */
    public void showVideo(RewardVideoInfo rewardVideoInfo, boolean reward, OnAdLoadListener onAdLoadListener) {
        if (rewardVideoInfo.ttRewardVideoAd != null) {
            rewardVideoInfo.ttRewardVideoAd.setShowDownLoadBar(true);
            rewardVideoInfo.ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    DLog.d(TAG, "showRewardVideoAd onAdShow");
                }

                @Override
                public void onAdVideoBarClick() {
                    DLog.d(TAG, "showRewardVideoAd onAdVideoBarClick");
                }

                @Override
                public void onAdClose() {
                    DLog.d(TAG, "showRewardVideoAd onAdClose");
                    if (onAdLoadListener != null) {
                        onAdLoadListener.onAdClose();
                    }
                    // The toast appears only if the task commit succeeded before the ad was closed
                    // and its task info was found; a commit still pending at close time shows
                    // nothing.
                    if (complete && spannableString != null) {
                        AddGoldToast.showToast(mActivity, spannableString, gold + "");
                    }
                }

                @Override
                public void onVideoComplete() {
                    DLog.d(TAG, "showRewardVideoAd onVideoComplete");
                    // Without the reward flag the video plays with no task commit and no toast.
                    if (reward) {
                        complete = false;
                        spannableString = null;
                        gold = 0;
                        long timestamp = System.currentTimeMillis();
                        // The guid hashes a fixed prefix, the current time in ms and the user id,
                        // giving each completed view its own commit key.
                        String guid = HASH.md5("reward_video_" + timestamp + MyApplication.getInstance().getUserInfo().user_id);
                        TaskUtils taskUtils = new TaskUtils(mActivity);
                        // 3: watch reward video task
                        taskUtils.commitTask(TaskInfo.task_watch_reward_video, guid, 0, new TaskUtils.OnTaskCommitListener() {
                            @Override
                            public void onTaskCommitSucceed(int taskType, int gold_task) {
                                complete = true;
                                // Task progress is read from the application's task map; if the
                                // type is missing, complete is true but spannableString stays
                                // null, so no toast follows.
                                TaskInfo taskInfo = MyApplication.getInstance().getTaskInfoMaps().get(taskType);
                                if (taskInfo != null) {
                                    // E.g. count 3 and max 10 give the title "...(3/10)" with "3"
                                    // highlighted in the yellow colour.
                                    String title = mActivity.getString(R.string.task_watch_reward_video_title) + "(" + taskInfo.count + "/" + taskInfo.max + ")";
                                    String desc = "" + taskInfo.count;
                                    spannableString = TextColorUtils.highlightOnlyText(mActivity.getResources().getColor(R.color.yellow_bg), title, desc);
                                    gold = gold_task;
                                }
                            }

                            @Override
                            public void onTaskCommitFail(int code, String msg) {
                                // A failed commit only shows the server message; complete stays
                                // false, so no gold toast follows on close.
                                ToastUtils.show(mActivity, msg);
                            }
                        });
                    }
                }

                //视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励梳理，rewardName：奖励名称
                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName) {
                    DLog.d(TAG, "showRewardVideoAd onRewardVerify: " + rewardVerify + "_" + rewardAmount + "_" + rewardName);
                }

                @Override
                public void onSkippedVideo() {
                    DLog.d(TAG, "showRewardVideoAd onSkippedVideo");
                }

                @Override
                public void onVideoError() {
                    DLog.d(TAG, "showRewardVideoAd onVideoError");
                    if (onAdLoadListener != null) {
                        // Playback errors reuse onAdLoadFail with an empty message.
                        onAdLoadListener.onAdLoadFail("");
                    }
                }
            });
            rewardVideoInfo.ttRewardVideoAd.showRewardVideoAd(mActivity);
        }
    }

    public interface OnAdLoadListener {

        void onAdLoadSucceed(RewardVideoInfo rewardVideoInfo);

        void onAdLoadFail(String errorMsg);

        void onAdClose();
    }
}
