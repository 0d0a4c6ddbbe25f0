/*
 * Shows a centered popup after sign-in with the coins earned, a native ad and an offer to double
 * the reward by watching a video. customPanel wires the buttons, starts the native ad load and
 * preloads a reward video into preRewardVideoInfo. The double-reward tap then plays that video, or
 * loads one and plays it when it arrives, and the dialog closes either way. Closing the video
 * commits the sign-double task and toasts either the granted coins or the error.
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

/**
 * 签到成功的弹框
 */
public class SignSucceedDialog extends BaseDialog implements View.OnClickListener {

    private View view;
    private ViewGroup ad_container;
    private TextView tv_sign_gold;
    private View btn_double_reward;
    private View btn_no_double;
    /**
     * Preloaded video, null until the first load succeeds; showVideo plays whatever it holds.
     */
    private RewardVideoInfo preRewardVideoInfo;

    public SignSucceedDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false,R.color.translucent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View rootView = findViewById(R.id.root_layout);
            if (rootView != null)
                rootView.setFitsSystemWindows(false);
        }
        // With back and outside touches disabled, only the close icon or the two buttons can close
        // the dialog.
        setCancelableOnTouchMenuOutside(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected View customPanel() {
        View view=LayoutInflater.from(mContext).inflate(R.layout.dialog_sign_succeed, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        ad_container=(ViewGroup)view.findViewById(R.id.ad_container);
        tv_sign_gold=(TextView)view.findViewById(R.id.tv_sign_gold);

        btn_double_reward=view.findViewById(R.id.btn_double_reward);
        btn_double_reward.setOnClickListener(this);
        btn_no_double=view.findViewById(R.id.btn_no_double);
        btn_no_double.setOnClickListener(this);

        // Both loads start as soon as the panel is built, before the user taps anything.
        loadNativeAd();
        loadRewardViewAd(false);
        return view;
    }

    /**
     * tv_sign_gold is assigned in customPanel, so this needs the panel built first; an integral of
     * 20 shows as "+20".
     */
    public void setCoin(int integral){
        tv_sign_gold.setText(String.format("+%s",integral));
    }
    private void loadNativeAd() {
        // Requests one ad under the "sign" key; an empty result leaves the container untouched.
        NativeAdUtils.getInstance(mContext).loadAd(1, "sign", new NativeAdUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(List<ArticleInfo> list) {
                if (list.size() > 0) {
                    ad_container.setVisibility(View.VISIBLE);
                    ad_container.removeAllViews();
                    ArticleInfo articleInfo = list.get(0);
                    // Only the first returned ad is shown, and the container is cleared first so a
                    // repeat load does not stack views.
                    ad_container.addView(articleInfo.nativeAdInfo.adViewGroup);
                    articleInfo.nativeAdInfo.viewShow(articleInfo, null);
                    articleInfo.nativeAdInfo.setOnAdShowListener(new NativeAdInfo.OnAdShowListener() {
                        @Override
                        public void removeItem(View view, ArticleInfo info) {
                            ad_container.removeAllViews();
                        }

                        @Override
                        public void onClick(ArticleInfo info) {
                        }
                    });
                }
            }

            @Override
            public void onAdLoadFail() {

            }

            @Override
            public void onAdClose(NativeExpressADView adView) {

            }

            @Override
            public void onClick() {

            }
        });
    }

    private void loadRewardViewAd(boolean isShow) {
        // mContext is cast to Activity here and in showVideo, so the dialog must be built with an
        // Activity. isShow false is the preload; true plays the video as soon as it loads.
        new RewardVideoUtils((Activity) mContext).loadRewardVideoAd(true,false,
                false, new RewardVideoUtils.OnAdLoadListener() {
                    @Override
                    public void onAdLoadSucceed(RewardVideoInfo rewardVideoInfo) {
                        // Stored in both cases so a later double-reward tap can reuse it.
                        preRewardVideoInfo=rewardVideoInfo;

                        if(isShow){
                            showVideo();
                        }
                    }

                    @Override
                    public void onAdLoadFail(String error) {
                       // A failed load after the double-reward tap closes the dialog. A failed
                       // preload keeps it open; the tap then loads the video again.
                       if (isShow) {
                           dismiss();
                       }
                    }

                    @Override
                    public void onAdClose() {
                    }
                });
    }

    private void showVideo() {
        new RewardVideoUtils((Activity) mContext).showVideo(preRewardVideoInfo,false,new RewardVideoUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(RewardVideoInfo rewardVideoInfo) {

            }
            @Override
            public void onAdLoadFail(String error) {

            }
            @Override
            public void onAdClose() {
                // The reward is committed when the video closes, whatever its outcome. The key
                // hashes "sign_double_", the user id and the current milliseconds, so user 42 at
                // 1000ms hashes "sign_double_421000" and each close yields a new key.
                new TaskUtils(mContext).commitTask(TaskInfo.task_sign_double, HASH.md5("sign_double_" + MyApplication.getInstance().getUserInfo().user_id + System.currentTimeMillis()), 0, new TaskUtils.OnTaskCommitListener() {
                    @Override
                    public void onTaskCommitSucceed(int taskType, int integral) {
                        // The toast takes the granted integral as text.
                        AddGoldToast.showToast(mContext, "签到翻倍奖励", integral + "");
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
        if(view.getId()==R.id.btn_double_reward){
            // A preloaded video plays at once; otherwise a fresh load with isShow true plays it
            // when ready. The dialog closes immediately in both cases, since the video and the
            // reward commit go through mContext rather than this dialog's views.
            if(preRewardVideoInfo!=null){
                showVideo();
            }else{
                loadRewardViewAd(true);
            }
            dismiss();
        }else{
            // The close icon and the no-double button both just record the view and close.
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
     * Calls setCoin before show(), so it relies on customPanel having run during construction.
     */
    public static void showSignSucceedDialog(Activity activity, int coin){
        SignSucceedDialog signSucceedDialog=new SignSucceedDialog(activity);
        signSucceedDialog.setCoin(coin);
        signSucceedDialog.show();
    }
}
