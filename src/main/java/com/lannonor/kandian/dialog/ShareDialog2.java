/*
 * Shows a bottom sheet of share targets and display options, with two marker images that bob in a
 * loop while it is open. customPanel builds the content, sends every item to onClick, and creates
 * and starts both animators. onShow restarts the animators if they are idle and onDismissed
 * cancels them, so the animators from customPanel must exist before either hook runs. Any tap
 * closes the dialog and keeps the tapped view in the view field.
 */
package com.lannonor.kandian.dialog;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.utils.DPUtils;

/**
 * 点击分享的弹框
 */
public class ShareDialog2 extends BaseDialog implements View.OnClickListener {

    private ShareDialog.OnShareClickListener onShareClickListener;
    /**
     * Last tapped item, set in onClick and cleared in onDismissed.
     */
    private View view;
    private ObjectAnimator objectAnimator;
    private ObjectAnimator objectAnimator2;

    public ShareDialog2(Context context, ShareDialog.OnShareClickListener onShareClickListener) {
        // The dialog sits at the bottom and fills the width with its height wrapping the
        // content, over a translucent background.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false,R.color.translucent);
        this.onShareClickListener = onShareClickListener;
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Lets the dialog window extend under the status bar, which the next two steps then
            // draw transparent.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // root_layout may not be found in the window at this point, hence the null check; when
            // it is found, this stops system-window insets from padding the content.
            View rootView = findViewById(R.id.root_layout);
            if (rootView != null)
                rootView.setFitsSystemWindows(false);
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_share_2, null);



        // Every item, cancel included, goes to the same onClick, which does not tell them apart.
        view.findViewById(R.id.ll_share_to_wechat_community).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_wechat_friend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_qq_friend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_qq_zone).setOnClickListener(this);
        view.findViewById(R.id.ll_share_copy_link).setOnClickListener(this);
        view.findViewById(R.id.ll_share_report).setOnClickListener(this);
        view.findViewById(R.id.ll_share_font).setOnClickListener(this);
        view.findViewById(R.id.ll_share_nightmodel).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);


        ImageView iv_mark_1=(ImageView)view.findViewById(R.id.iv_mark_1);
        ImageView iv_mark_2=(ImageView)view.findViewById(R.id.iv_mark_2);
        // Each mark bobs upward by 2dp and then snaps back (RESTART) every 200ms while the dialog
        // shows; onDismissed cancels both animators and onShow starts them again.
        objectAnimator = ObjectAnimator.ofPropertyValuesHolder(iv_mark_1,
                PropertyValuesHolder.ofFloat("translationY", 0.0f, DPUtils.dip2px(mContext, -2)));
        // With a 200ms duration and infinite RESTART repeats, each mark makes five bobs per
        // second; the 200ms start delay applies only before the first cycle.
        objectAnimator.setDuration(200);
        objectAnimator.setStartDelay(200);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.start();

        objectAnimator2 = ObjectAnimator.ofPropertyValuesHolder(iv_mark_2,
                PropertyValuesHolder.ofFloat("translationY", 0.0f, DPUtils.dip2px(mContext, -2)));
        objectAnimator2.setDuration(200);
        objectAnimator2.setStartDelay(200);
        objectAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator2.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator2.start();
        return view;
    }

    @Override
    public void onClick(View view) {
        // The dialog closes for whichever item was tapped, and the view is recorded afterward.
        dismiss();
        this.view = view;
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        view = null;
        objectAnimator.cancel();
        objectAnimator2.cancel();
    }

    @Override
    protected void onShow() {
        super.onShow();
        // Both animators are started together, so checking the first one is enough; the check
        // skips a restart when customPanel has just started them.
        if (!objectAnimator.isStarted()) {
            objectAnimator.start();
            objectAnimator2.start();
        }
    }


}
