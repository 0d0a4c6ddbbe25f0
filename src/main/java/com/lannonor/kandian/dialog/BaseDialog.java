/*
 * Wraps Dialog so that each window holds a full-screen background layer with a panel on top, and a
 * subclass supplies the panel's content through customPanel. Each constructor stores its layout
 * and style options and then builds the views at once, so those options take effect only if given
 * at construction. show and dismiss fade the background and grow or shrink the panel. They use
 * mDismissed and animing to ignore calls that overlap an open dialog or a running animation. The
 * real Dialog.dismiss and the onDismissed hook run only when the panel animation finishes, or
 * straight away with NOANIM.
 */
package com.lannonor.kandian.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lannonor.kandian.R;

/**
 * Dialog的基类
 *
 */

public class BaseDialog extends Dialog {

    /**
     * Holds the subclass's content; its layout params carry the width, height and gravity given at
     * construction, and it is the view that runs the grow and shrink animations.
     */
    private LinearLayout mPanel;

    /**
     * True while the dialog is closed; it starts true so the first show goes through, show sets it
     * false, and it becomes true again only after Dialog.dismiss has actually run.
     */
    private boolean mDismissed = true;

    /**
     * Full-screen layer behind the panel; it fades in and out and, while mCancelableOnTouchOutside
     * is set, closes the dialog when tapped.
     */
    private View mBg;

    private boolean mCancelableOnTouchOutside = true;

    private boolean isTransparent;

    /**
     * Values for animat: BOTTOM picks the grow and shrink from bottom animations, NOANIM skips the
     * panel animation, and any other value, MIDDLE included, picks the middle ones.
     */
    private final int BOTTOM = 0;
    private final int MIDDLE = 1;
    private final int NOANIM = 2;

    protected Context mContext;

    private int gravity = Gravity.BOTTOM;
    private int width = WindowManager.LayoutParams.MATCH_PARENT;
    private int height = WindowManager.LayoutParams.WRAP_CONTENT;

    private int animat = BOTTOM;

    /**
     * Color resource id for mBg; zero means none, and any nonzero id replaces the transparent or
     * translucent choice.
     */
    private int ownBgColor = 0;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        // The window itself always gets bottom gravity; where the panel sits comes from the
        // gravity field set on the panel's layout params.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // initViews calls the subclass's customPanel before the subclass constructor body runs, so
        // customPanel cannot use the subclass's constructor arguments, and a field it assigns must
        // have no initializer, since that would run afterwards and overwrite it.
        initViews();
    }

    public BaseDialog(Context context, int theme, int gravity, int width, int height, int animat) {
        super(context, theme);
        mContext = context;
        this.gravity = gravity;
        this.width = width;
        this.height = height;
        this.animat = animat;

        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        initViews();
    }

    public BaseDialog(Context context, int theme, int gravity, int width, int height, int animat, boolean isTransparent, int ownBgColor) {
        super(context, theme);

        mContext = context;
        this.gravity = gravity;
        this.width = width;
        this.height = height;
        this.animat = animat;
        this.isTransparent = isTransparent;
        this.ownBgColor = ownBgColor;
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        initViews();
    }

    public BaseDialog(Context context, int theme, boolean isTransparent) {
        super(context, theme);

        mContext = context;
        this.isTransparent = isTransparent;
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initViews();
    }

    public BaseDialog(Context context, int theme, boolean isTransparent, int ownBgColor) {
        super(context, theme);

        mContext = context;
        this.isTransparent = isTransparent;
        this.ownBgColor = ownBgColor;
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initViews();
    }

    public BaseDialog(Context context, int theme, boolean isTransparent, int ownBgColor, int gravity) {
        super(context, theme);

        mContext = context;
        this.isTransparent = isTransparent;
        this.ownBgColor = ownBgColor;
        this.gravity = gravity;
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initViews();
    }

    /**
     * Only stores the value; createView and initViews read isTransparent once, during
     * construction.
     */
    public void setTransBg(boolean isTransparent) {
        this.isTransparent = isTransparent;
    }

    /**
     * Only stores the value; createView reads gravity once, during construction, for the panel's
     * layout params.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    private void initViews() {
        // The content is set first so that the root_layout lookup below finds the FrameLayout that
        // createView gave that id.
        getWindow().setContentView(createView());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Transparent dialogs get a transparent status bar and the others the translucent
            // color; subclass constructors may change this again afterwards.
            if (isTransparent) {
                window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            } else {
                window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));
            }
            View root_layout = findViewById(R.id.root_layout);
            if (root_layout != null) {
                // With fitsSystemWindows the root is padded for the system bars; several
                // subclasses set it back to false.
                root_layout.setFitsSystemWindows(true);
            }
        }
    }

    private View createView() {
        FrameLayout viewGroup = new FrameLayout(mContext);
        FrameLayout.LayoutParams root_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root_lp.gravity = Gravity.BOTTOM;
        viewGroup.setLayoutParams(root_lp);
        viewGroup.setId(R.id.root_layout);

        mBg = new View(mContext);
        mBg.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        if (isTransparent) {
            mBg.setBackgroundResource(R.color.transparent);
        } else {
            mBg.setBackgroundResource(R.color.translucent);
        }
        // Checked after isTransparent so a nonzero resource wins; for example isTransparent true
        // with ownBgColor R.color.translucent still gives a translucent background.
        if (ownBgColor != 0) {
            mBg.setBackgroundResource(ownBgColor);
        }
        // Both layers start invisible and show makes them visible, so nothing is drawn before the
        // enter animations begin.
        mBg.setVisibility(View.INVISIBLE);
        mBg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mCancelableOnTouchOutside) {
                    dismiss();
                }
            }
        });

        mPanel = new LinearLayout(mContext);
        FrameLayout.LayoutParams mPanel_lp = new FrameLayout.LayoutParams(width, height);
        mPanel_lp.gravity = gravity;
        mPanel.setLayoutParams(mPanel_lp);
        mPanel.setOrientation(LinearLayout.VERTICAL);
        // Setting even a null click listener makes the panel clickable, so taps inside it are
        // consumed there and do not fall through to mBg and close the dialog.
        mPanel.setOnClickListener(null);
        mPanel.setVisibility(View.INVISIBLE);

        // A null result leaves the panel empty.
        View customPanel = customPanel();
        if (customPanel != null) {
            mPanel.addView(customPanel);
        }

        // Added in this order so mBg is drawn beneath mPanel and gets only the taps outside the
        // panel.
        viewGroup.addView(mBg);
        viewGroup.addView(mPanel);
        return viewGroup;
    }

    /**
     * 面板动画是否正在执行
     */
    private boolean animing;

    @Override
    public void show() {
        // Ignored if the dialog is already showing or a panel animation is running; both listeners
        // set animing from animation start to end.
        if (!mDismissed) {
            return;
        }
        if (animing)
            return;
        super.show();

        // The background fade runs in every mode; only the panel animation depends on animat.
        mBg.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.overflow_menu_fade_in));

        if (animat != NOANIM) {
            Animation anim = null;
            if (animat == BOTTOM) {
                anim = AnimationUtils.loadAnimation(mContext, R.anim.grow_from_bottom);
            } else {
                anim = AnimationUtils.loadAnimation(mContext, R.anim.grow_from_middle);
            }
            anim.setAnimationListener(new ShowAnimationListener());
            mPanel.startAnimation(anim);
        } else {
            // With NOANIM there is no animation end to wait for, so onShow runs at once.
            onShow();
        }

        mPanel.setVisibility(View.VISIBLE);
        mBg.setVisibility(View.VISIBLE);
        // Set here rather than at animation end, so a second show during the enter animation
        // returns early.
        mDismissed = false;
    }

    @Override
    public void dismiss() {
        if (mDismissed) {
            return;
        }
        if (animing)
            return;

        // With an animation, Dialog.dismiss, mDismissed = true and onDismissed are put off until
        // dismissAnimationListener sees the animation end; subclasses deliver their button
        // callbacks from onDismissed, so those fire after the exit animation.
        if (animat != NOANIM) {
            Animation animation;
            if (animat == BOTTOM) {
                animation = AnimationUtils.loadAnimation(mContext, R.anim.shrink_from_bottom);
            } else {
                animation = AnimationUtils.loadAnimation(mContext, R.anim.shrink_from_middle);
            }
            animation.setAnimationListener(new dismissAnimationListener());
            mPanel.startAnimation(animation);
        } else {
            super.dismiss();

            mDismissed = true;
            onDismissed();
        }

        // The fade-out and hiding run in both branches; the panel is made invisible right after
        // its shrink animation is started.
        mBg.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.overflow_menu_fade_out));
        mPanel.setVisibility(View.INVISIBLE);
        mBg.setVisibility(View.INVISIBLE);
    }

    /**
     * Governs only taps on mBg; Dialog's own setCanceledOnTouchOutside is a separate setting.
     * Returns this so calls can be chained.
     */
    public BaseDialog setCancelableOnTouchMenuOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return this;
    }

    /**
     * Called once, from createView during construction.
     */
    protected View customPanel() {
        return null;
    }

    /**
     * Runs after Dialog.dismiss has completed, from either branch of dismiss.
     */
    protected void onDismissed() {
    }

    /**
     * Runs when the enter animation ends, or at once with NOANIM.
     */
    protected void onShow() {
    }

    private class dismissAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            animing = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Cleared before superDismiss so that show, if called from onDismissed, is not
            // ignored.
            animing = false;
            superDismiss();
        }

        /**
         * Goes through BaseDialog.super because calling the overridden dismiss here, with
         * mDismissed still false and animing cleared, would start another shrink animation instead
         * of closing the window.
         */
        private void superDismiss() {
            BaseDialog.super.dismiss();

            mDismissed = true;
            onDismissed();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private class ShowAnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            animing = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Cleared before onShow so that a dismiss requested from onShow is not ignored.
            animing = false;
            onShow();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
