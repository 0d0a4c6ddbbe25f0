/*
 * Runs a daily draw screen where a tap on the draw button starts the panel spinning and asks the
 * server to add one to the draw count. The stop cell is then picked locally, and either a draw
 * task is committed for coins or an ad is preloaded. stop() keeps the spin going until at least
 * 2.5 seconds have passed since the tap, then stops the panel; when its animation ends, the
 * progress bar and boxes are refreshed and the coin dialog or the loaded ad is shown. Four box
 * buttons unlock at draw counts 5, 30, 60 and 100, and each commits a box task. luckyCount,
 * luckyMax, the two task infos and the preloaded ad fields are shared across these callbacks.
 */
package com.lannonor.kandian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.ads.ChaPingInfo;
import com.lannonor.kandian.ads.ChaPingUtils;
import com.lannonor.kandian.ads.FullVideoInfo;
import com.lannonor.kandian.ads.FullVideoUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dialog.LuckyCoinDialog;
import com.lannonor.kandian.luck.LuckItem;
import com.lannonor.kandian.luck.LuckyMonkeyPanelView;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.task.TaskUtils;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.TextColorUtils;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.view.AddGoldToast;
import com.lannonor.kandian.web.request.AddLotteryCountRequest;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.LotteryCountRequest;
import com.lannonor.kandian.web.response.AddLotteryCountResponse;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.LotteryCountResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LotteryActivity extends BaseFragmentActivity implements View.OnClickListener {

    private LuckyMonkeyPanelView luckyPanelView;
    private List<LuckItem> luckItems;
    private ImageView mDrawBtn;
    /**
     * Set at the moment of the tap and read by stop() to work out how much of the minimum spin
     * time is left.
     */
    private long drawTime;
    /**
     * Positions in luckItems of the "金币" cells (coinIndex) and the "礼包" cells (giftIndex),
     * matching the order built in initLuckView; startGame picks from these arrays and then checks
     * the name at the picked position, so the two must stay in step.
     */
    private int[] coinIndex = new int[]{0, 2, 5, 7};
    private int[] giftIndex = new int[]{1, 3, 4, 6};
    /**
     * 积分任务
     */
    private TaskInfo luckyTaskInfo;
    /**
     * Its count is the number of boxes already claimed: box n is offered only while count is below
     * n, and a null value hides the whole box row.
     */
    private TaskInfo boxTaskInfo;
    private TextView tv_lucky_count;
    private ProgressBar lucky_progress;
    private ImageView iv_box_1, iv_box_2, iv_box_3, iv_box_4;
    /**
     * luckyCount is the draw count reported by the server and luckyMax its limit, so remaining
     * draws are luckyMax minus luckyCount; both start at 0, so the draw button stays disabled
     * until getLotteryCount answers.
     */
    private int luckyCount = 0;
    private int luckyMax = 0;
    /**
     * loadAd clears both ad fields and then sets only the one that loaded, so showAdOrCoin sees at
     * most one of them per draw.
     */
    private ChaPingInfo preChaPingInfo;
    private FullVideoInfo preFullVideoInfo;
    private View ll_box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        BannerUtils.setTitle(mActivity, "天天抽奖");
        // Registered here and unregistered in onDestroy, so count updates from elsewhere refresh
        // this screen while it exists.
        registerTaskBroadcastReceiver();
    }

    private void registerTaskBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_TASK_COUNT");
        mContext.registerReceiver(taskBroadcastReceiver, filter);
    }

    @Override
    public void initViewAndEvent() {
        // Both task infos come from the application-wide map keyed by task id; the box row's
        // visibility depends on whether the box task is present.
        luckyTaskInfo = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_luck_draw);
        boxTaskInfo = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_lottery_box);
        if (luckyTaskInfo == null) {
            finish();
        }
        ll_box = findViewById(R.id.ll_box);
        if (boxTaskInfo != null) {
            ll_box.setVisibility(View.VISIBLE);
        } else {
            ll_box.setVisibility(View.GONE);
        }

        luckyPanelView = (LuckyMonkeyPanelView) findViewById(R.id.lucky_panel);
        mDrawBtn = (ImageView) findViewById(R.id.id_draw_btn);
        mDrawBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once no draws remain.
                if (luckyCount >= luckyMax) {
                    return;
                }
                // 如果游戏能够开始
                if (!luckyPanelView.isGameRunning()) {
                    // The button stays disabled through the spin; showAdOrCoin, or
                    // updateProgressBar on the error path, turns it back on.
                    mDrawBtn.setEnabled(false);
                    drawTime = System.currentTimeMillis();
                    // The panel spins before the server replies, so the spin covers the network
                    // time, and stop() later lands it on the chosen cell.
                    luckyPanelView.startGame();
                    startGame();
                }
            }
        });
        // The listener removes itself on its first call, so initLuckView builds the cells only
        // once, after the first layout pass.
        luckyPanelView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        luckyPanelView.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        initLuckView();
                    }
                });
        tv_lucky_count = findViewById(R.id.tv_lucky_count);
        lucky_progress = findViewById(R.id.lucky_progress);
        iv_box_1 = findViewById(R.id.iv_box_1);
        iv_box_2 = findViewById(R.id.iv_box_2);
        iv_box_3 = findViewById(R.id.iv_box_3);
        iv_box_4 = findViewById(R.id.iv_box_4);
        iv_box_1.setOnClickListener(this);
        iv_box_2.setOnClickListener(this);
        iv_box_3.setOnClickListener(this);
        iv_box_4.setOnClickListener(this);

        // The first render uses the zero counts; getLotteryCount redraws both views when the
        // server answers.
        updateProgressBar();
        updateBox();
        getLotteryCount();
    }

    /**
     * Fetches the current draw count and limit, stores them in the fields, then redraws the
     * progress and boxes through runOnUiThread because they touch views.
     */
    private void getLotteryCount() {
        LotteryCountRequest request = new LotteryCountRequest.Builder(mActivity)
                .setToken(MyApplication.getInstance().getUserInfo().token)
                .build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                LotteryCountResponse countResponse = (LotteryCountResponse) response;
                luckyMax = countResponse.getMax();
                luckyCount = countResponse.getCount();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgressBar();
                        updateBox();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(mContext, "网络异常请重试");
                    }
                });
            }
        });
    }

    private void updateProgressBar() {
        // Shows luckyMax minus luckyCount, for example 3 left when the limit is 10 and 7 draws are
        // used.
        tv_lucky_count.setText(String.format("剩余抽奖次数：%s次", (luckyMax - luckyCount)));
        // Maps the count onto a stepped scale whose breakpoints match the box thresholds: 5 draws
        // give 20, 30 give 45, 60 give 71 and 100 give 101. Integer division rounds down, so 45
        // draws give (15*25)/30 = 12, plus 46, which is 58.
        int progress = 0;
        if (luckyCount <= 5) {
            progress = luckyCount * 4;
        } else if (luckyCount <= 30) {
            progress = luckyCount - 5 + 20;
        } else if (luckyCount <= 60) {
            progress = (luckyCount - 30) * 25 / 30 + 46;
        } else {
            progress = (luckyCount - 60) * 30 / 40 + 71;
        }
        lucky_progress.setMax(luckyMax);
        lucky_progress.setProgress(progress);

        // The draw button's enabled state follows whether any draws remain.
        if (luckyCount >= luckyMax) {
            mDrawBtn.setEnabled(false);
        } else {
            mDrawBtn.setEnabled(true);
        }
    }

    /**
     * Disables every box, then enables each one whose draw threshold is reached and that is not
     * yet claimed; for example, 35 draws with a box count of 0 enable boxes 1 and 2 only.
     */
    private void updateBox() {
        iv_box_1.setEnabled(false);
        iv_box_2.setEnabled(false);
        iv_box_3.setEnabled(false);
        iv_box_4.setEnabled(false);
        if (boxTaskInfo != null) {
            if (luckyCount >= 5 && boxTaskInfo.count < 1) {
                iv_box_1.setEnabled(true);
            }
            if (luckyCount >= 30 && boxTaskInfo.count < 2) {
                iv_box_2.setEnabled(true);
            }
            if (luckyCount >= 60 && boxTaskInfo.count < 3) {
                iv_box_3.setEnabled(true);
            }
            if (luckyCount >= 100 && boxTaskInfo.count < 4) {
                iv_box_4.setEnabled(true);
            }
        }
    }

    /**
     * The server adds one draw and returns the new count, which replaces luckyCount before the
     * stop cell is chosen.
     */
    private void startGame() {
        AddLotteryCountRequest request = new AddLotteryCountRequest.Builder(mActivity)
                .setToken(MyApplication.getInstance().getUserInfo().token)
                .build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                AddLotteryCountResponse countResponse = (AddLotteryCountResponse) response;
                luckyCount = countResponse.getData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int stopIndex;
                        // Once the draw task's count reaches its max, only gift cells are picked.
                        // Otherwise an odd new count picks a random coin cell and an even one a
                        // gift cell, so count 7 lands on a coin and count 8 on a gift.
                        if (luckyTaskInfo.count >= luckyTaskInfo.max) {
                            stopIndex = giftIndex[new Random().nextInt(giftIndex.length)];
                        } else {
                            if (luckyCount % 2 == 1) {
                                stopIndex = coinIndex[new Random().nextInt(coinIndex.length)];
                            } else {
                                stopIndex = giftIndex[new Random().nextInt(giftIndex.length)];
                            }
                        }
                        // Coin cells go through the task commit to learn the amount, and gift
                        // cells go through an ad load; both paths end in stop().
                        if ("金币".equals(luckItems.get(stopIndex).name)) {
                            submitTask(stopIndex);
                        } else {
                            loadAd(stopIndex);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(mContext, "网络异常请重试");
                        // The wheel started with the tap; it stops, and the draw button comes back.
                        luckyPanelView.setGameListener(new LuckyMonkeyPanelView.LuckyMonkeyAnimationListener() {
                            @Override
                            public void onAnimationEnd() {
                                updateProgressBar();
                            }
                        });
                        // Stops on the first gift cell (position 1) with a listener that only
                        // refreshes the progress bar, which re-enables the button if draws remain;
                        // no reward is shown.
                        luckyPanelView.tryToStop(giftIndex[0]);
                    }
                });
            }
        });
    }

    /**
     * The order number is an MD5 of the prefix, the current time, luckyCount plus one and the user
     * id. Success passes the server's coin amount to stop(); failure shows the message and stops
     * with 0, which leads to the "nothing won" toast.
     */
    private void submitTask(final int stopIndex) {
        String orderNo = HASH.md5("lucky_" + System.currentTimeMillis()
                + (luckyCount + 1) + MyApplication.getInstance().getUserInfo().user_id);
        new TaskUtils(mContext).commitTask(TaskInfo.task_luck_draw, orderNo, 0,
                new TaskUtils.OnTaskCommitListener() {
                    @Override
                    public void onTaskCommitSucceed(int taskCenterId, int coin) {
                        stop(stopIndex, coin);
                    }

                    @Override
                    public void onTaskCommitFail(int code, String errorMsg) {
                        ToastUtils.show(mContext, errorMsg);
                        stop(stopIndex, 0);
                    }
                });
    }

    /**
     * index only feeds the order number. On success, the box task is re-read from the shared map
     * to show "count/max" with the count highlighted next to the coin amount; on failure, the box
     * stays disabled until updateBox runs again.
     */
    private void submitBoxTask(int index) {
        String orderNo = HASH.md5("lucky_box_" + System.currentTimeMillis()
                + index + MyApplication.getInstance().getUserInfo().user_id);
        new TaskUtils(mContext).commitTask(TaskInfo.task_lottery_box, orderNo, 0,
                new TaskUtils.OnTaskCommitListener() {
                    @Override
                    public void onTaskCommitSucceed(int taskCenterId, int coin) {
                        TaskInfo info = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_lottery_box);
                        if (info != null) {
                            String msg = "抽奖宝箱奖励(" + info.count + "/"
                                    + info.max + ")";
                            String keywordsAll = info.count + "";
                            SpannableString spannableString = TextColorUtils
                                    .highlightOnlyText(getResources().getColor(R.color.main_color),
                                            msg, keywordsAll);
                            AddGoldToast.showToast(mContext, spannableString, coin + "");
                        }
                    }

                    @Override
                    public void onTaskCommitFail(int code, String errorMsg) {
                        ToastUtils.show(mContext, errorMsg);
                    }
                });
    }

    /**
     * Both ad fields are cleared first, so an ad loaded for an earlier draw cannot be shown again.
     */
    private void loadAd(final int stopIndex) {

        preFullVideoInfo = null;
        preChaPingInfo = null;

        // A random 0 or 1 chooses between an interstitial and a full-screen video; whether the
        // load succeeds or fails, stop() is called with 0 coins.
        int type = new Random().nextInt(2);
        if (type == 0) {
            DLog.d(TAG, "加载插屏广告");
            ChaPingUtils.getInstance(mContext).loadAd(new ChaPingUtils.OnInteractionLoadListener() {
                @Override
                public void onAdFailed(String errorMsg) {
                    stop(stopIndex, 0);
                }

                @Override
                public void onADLoad(ChaPingInfo info) {
                    preChaPingInfo = info;
                    stop(stopIndex, 0);
                }
            });
        } else {
            DLog.d(TAG, "加载全屏视频广告");
            FullVideoUtils.getInstance(mContext).loadAd(new FullVideoUtils.OnFullViewLoadListener() {
                @Override
                public void onAdFailed(String errorMsg) {
                    stop(stopIndex, 0);
                }

                @Override
                public void onADLoad(FullVideoInfo info) {
                    preFullVideoInfo = info;
                    stop(stopIndex, 0);
                }
            });
        }
    }

    /**
     * Coin cells show the dialog only when the amount is above zero. Gift cells show whichever ad
     * was preloaded, or the same "nothing won" toast when neither loaded.
     */
    private void showAdOrCoin(int position, int coin) {
        mDrawBtn.setEnabled(true);
        if ("金币".equals(luckItems.get(position).name)) {
            if (coin > 0) {
                LuckyCoinDialog.showDialog(mActivity, coin);
            } else {
                ToastUtils.show(mActivity, "什么也没有得到，继续加油");
            }
        } else {
            if (preChaPingInfo != null) {
                ChaPingUtils.show(mActivity, preChaPingInfo, null);
            } else if (preFullVideoInfo != null) {
                FullVideoUtils.show(mActivity, preFullVideoInfo, null);
            } else {
                ToastUtils.show(mActivity, "什么也没有得到，继续加油");
            }
        }
    }

    /**
     * Builds eight cells in the order coin, gift, coin, gift, gift, coin, gift, coin, which
     * coinIndex and giftIndex rely on, then hands them to the panel.
     */
    private void initLuckView() {
        luckItems = new ArrayList<>();
        LuckItem luckItem = new LuckItem();
        luckItem.name = "金币";
        luckItem.iconRes = R.drawable.ic_coin;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "礼包";
        luckItem.iconRes = R.drawable.ic_gift;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "金币";
        luckItem.iconRes = R.drawable.ic_coin;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "礼包";
        luckItem.iconRes = R.drawable.ic_gift;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "礼包";
        luckItem.iconRes = R.drawable.ic_gift;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "金币";
        luckItem.iconRes = R.drawable.ic_coin;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "礼包";
        luckItem.iconRes = R.drawable.ic_gift;
        luckItems.add(luckItem);

        luckItem = new LuckItem();
        luckItem.name = "金币";
        luckItem.iconRes = R.drawable.ic_coin;
        luckItems.add(luckItem);
        luckyPanelView.setLuckItems(luckItems);
        // The button is enabled once the cells exist, since a draw indexes into luckItems.
        mDrawBtn.setEnabled(true);
    }

    /**
     * Waits until 2.5 seconds have passed since the tap: a reply after 800 ms waits 1700 ms more,
     * and a reply after 3000 ms stops at once. The runnable is posted to the Looper of the calling
     * thread.
     */
    private void stop(final int stopIndex, final int coin) {
        long delay = System.currentTimeMillis() - drawTime;
        // keep the spin running for at least 2.5 seconds
        if (delay < 2500) {
            delay = 2500 - delay;
        } else {
            delay = 0;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is set before tryToStop so it is in place when the stop animation
                // ends; it then refreshes the counters and shows the reward on the UI thread.
                luckyPanelView.setGameListener(new LuckyMonkeyPanelView.LuckyMonkeyAnimationListener() {
                    @Override
                    public void onAnimationEnd() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressBar();
                                updateBox();
                                showAdOrCoin(stopIndex, coin);
                            }
                        });
                    }
                });
                luckyPanelView.tryToStop(stopIndex);
            }
        }, delay);
    }

    /**
     * Re-checks the same threshold and claim conditions as updateBox, then disables the box at
     * once so a second tap cannot commit it again while the request is pending.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_box_1:
                if (luckyCount >= 5 && boxTaskInfo.count < 1) {
                    submitBoxTask(1);
                    v.setEnabled(false);
                }
                break;
            case R.id.iv_box_2:
                if (luckyCount >= 30 && boxTaskInfo.count < 2) {
                    submitBoxTask(2);
                    v.setEnabled(false);
                }
                break;
            case R.id.iv_box_3:
                if (luckyCount >= 60 && boxTaskInfo.count < 3) {
                    submitBoxTask(3);
                    v.setEnabled(false);
                }
                break;
            case R.id.iv_box_4:
                if (luckyCount >= 100 && boxTaskInfo.count < 4) {
                    submitBoxTask(4);
                    v.setEnabled(false);
                }
                break;
        }
    }

    /**
     * On "UPDATE_TASK_COUNT", re-reads both task infos from the shared map and redraws, so commits
     * made elsewhere are reflected in the draw choice and the box states.
     */
    BroadcastReceiver taskBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("UPDATE_TASK_COUNT".equals(action)) {
                luckyTaskInfo = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_luck_draw);
                boxTaskInfo = MyApplication.getInstance().getTaskInfoMaps().get(TaskInfo.task_lottery_box);
                updateProgressBar();
                updateBox();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // any exception here is printed, and destruction continues.
        try {
            unregisterReceiver(taskBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
