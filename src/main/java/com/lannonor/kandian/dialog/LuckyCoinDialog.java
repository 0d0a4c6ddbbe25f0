/*
 * Shows a coin reward popup that also carries a native ad and offers to double the reward by
 * watching a rewarded video. Building the panel starts two ad loads: a native ad that fills
 * ad_container when at least one item arrives, and a rewarded video that is only preloaded into
 * preRewardVideoInfo. Tapping the double-reward button plays that video, or loads one and plays it
 * on arrival, and then dismisses. When the video closes, a lucky-draw task is committed with a
 * per-attempt hashed key and the reward is toasted. mContext is cast to Activity, so the dialog
 * must be built from an Activity, as showDialog does.
 */
package com.lannonor.kandian.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.qq.e.ads.nativ.NativeExpressADView;
import com.lannonor.kandian.R;
import com.lannonor.kandian.ads.NativeAdInfo;
import com.lannonor.kandian.ads.NativeAdUtils;
import com.lannonor.kandian.ads.RewardVideoInfo;
import com.lannonor.kandian.ads.RewardVideoUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.task.TaskUtils;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.view.AddGoldToast;

import java.util.List;

public class LuckyCoinDialog extends BaseDialog implements View.OnClickListener{

    private View btn_done;
    private View btn_double_reward;

    private TextView tv_sign_gold;
    /**
     * Stays null until a video load succeeds; its presence decides whether a tap plays at once or
     * loads first.
     */
    private RewardVideoInfo preRewardVideoInfo;
    private ViewGroup ad_container;
    private View view;

    public LuckyCoinDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // These flag changes must come before setStatusBarColor for the transparent color to
            // apply.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
        setCancelableOnTouchMenuOutside(false);
        // Outside taps and, through setCancelable(false), the back key no longer close the popup,
        // so it closes through its buttons or a failed video load.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected View customPanel() {
        View content = LayoutInflater.from(mContext).inflate(R.layout.dialog_lucky_coin, null);

        ad_container = (ViewGroup) content.findViewById(R.id.ad_container);

        tv_sign_gold = (TextView) content.findViewById(R.id.tv_sign_gold);

        btn_double_reward = content.findViewById(R.id.btn_double_reward);
        btn_double_reward.setOnClickListener(this);

        btn_done = content.findViewById(R.id.btn_done);
        btn_done.setOnClickListener(this);

        // Both ad loads start as soon as the panel is built; passing false preloads the video
        // without showing it.
        loadNativeAd();

        loadRewardViewAd(false);

        return content;
    }

    public void setCoin(int coin){
        // Example: setCoin(50) shows "+50". tv_sign_gold is assigned in customPanel, so calling
        // this before the panel exists throws NullPointerException.
        tv_sign_gold.setText(String.format("+%s", coin));
    }

    private void loadNativeAd(){
        NativeAdUtils.getInstance(mContext).loadAd(1,
                "sign",
                new NativeAdUtils.OnAdLoadListener() {
                    @Override
                    public void onAdLoadSucceed(List<ArticleInfo> items) {
                        // Only the first item is shown. An empty list leaves ad_container
                        // untouched, including its visibility.
                        if(items.size() > 0){
                            ad_container.setVisibility(View.VISIBLE);
                            // Emptying the container first means it holds only this ad's view.
                            ad_container.removeAllViews();
                            ArticleInfo infoItem = items.get(0);
                            ad_container.addView(infoItem.nativeAdInfo.adViewGroup);
                            infoItem.nativeAdInfo.viewShow(infoItem, null);
                            infoItem.nativeAdInfo.setOnAdShowListener(new NativeAdInfo.OnAdShowListener() {
                                @Override
                                public void removeItem(View adView, ArticleInfo item) {
                                    // When the ad asks to be removed, the container is emptied but
                                    // stays visible.
                                    ad_container.removeAllViews();
                                }

                                @Override
                                public void onClick(ArticleInfo item) {

                                }
                            });
                        }
                    }

                    @Override
                    public void onAdLoadFail() {

                    }

                    @Override
                    public void onClick() {

                    }

                    @Override
                    public void onAdClose(NativeExpressADView nativeExpressADView) {

                    }
                });
    }

    private void loadRewardViewAd(boolean openVideo){
        // The cast throws ClassCastException if mContext is not an Activity.
        RewardVideoUtils rewardVideoUtils = new RewardVideoUtils((Activity) mContext);
        rewardVideoUtils.loadRewardVideoAd(true, false, false, new RewardVideoUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(RewardVideoInfo rewardVideo) {
                // The video is cached even when openVideo is false, so a later tap can play it
                // without waiting. With openVideo true, which is the tap path, it plays as soon as
                // it arrives.
                preRewardVideoInfo = rewardVideo;
                if(openVideo){
                    showVideo();
                }
            }

            @Override
            public void onAdLoadFail(String errorMsg) {
                // A failed video load closes the whole popup, whether it was the background
                // preload or a tap-triggered load.
                dismiss();
            }

            @Override
            public void onAdClose() {

            }
        });
    }

    private void showVideo(){
        // This is reached only after preRewardVideoInfo has been set, either through the null
        // check in onClick or from a successful load.
        RewardVideoUtils rewardVideoUtils = new RewardVideoUtils((Activity) mContext);
        rewardVideoUtils.showVideo(preRewardVideoInfo, false, new RewardVideoUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(RewardVideoInfo rewardVideo) {

            }

            @Override
            public void onAdLoadFail(String errorMsg) {

            }

            @Override
            public void onAdClose() {
                TaskUtils taskUtils = new TaskUtils(mContext);
                // Prefix, user id and current milliseconds are joined with no separators; for
                // example, user 42 at 123456 ms gives "lucky_double_42123456". Its md5 then
                // differs per attempt. getUserInfo() must not return null here.
                String keywords = "lucky_double_" + MyApplication.getInstance().getUserInfo().user_id + System.currentTimeMillis();
                String maskKey = HASH.md5(keywords);
                taskUtils.commitTask(TaskInfo.task_luck_draw, maskKey, 0, new TaskUtils.OnTaskCommitListener() {
                    @Override
                    public void onTaskCommitSucceed(int taskType, int reward) {
                        // On success the reward amount returned by the commit is shown as text. On
                        // failure the commit's message is toasted.
                        AddGoldToast.showToast(mContext, "抽奖额外奖励", reward + "");
                    }

                    @Override
                    public void onTaskCommitFail(int taskType, String msg) {
                        ToastUtils.show(mContext, msg);
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The popup is dismissed right after starting either path, while the video shows or loads
        // against mContext on its own.
        if(view.getId() == R.id.btn_double_reward){
            if(preRewardVideoInfo != null) {
                showVideo();
            }else{
                loadRewardViewAd(true);
            }
            dismiss();
        }else {
            // Any other button, such as btn_done, just closes the popup.
            this.view = view;
            dismiss();
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();

        view = null;
    }

    /**
     * Builds the dialog from an Activity so the Activity casts succeed, and sets the coin text
     * before showing.
     */
    public static void showDialog(Activity activity, int coin){
        LuckyCoinDialog luckyCoinDialog = new LuckyCoinDialog(activity);
        luckyCoinDialog.setCoin(coin);
        luckyCoinDialog.show();
    }
}
