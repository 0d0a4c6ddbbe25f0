/*
 * Shows a full-width share panel at the bottom of the screen with share targets, a more option,
 * copy link and cancel. All of these route to onClick, which stores the tapped view and dismisses.
 * onDismissed runs the BaseDialog hook and clears the stored view. The listener passed to the
 * constructor is held in onShareClickListener.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.lannonor.kandian.R;

public class ShareDialog extends BaseDialog implements View.OnClickListener {

    private OnShareClickListener onShareClickListener;
    private View view;

    public ShareDialog(Context context, OnShareClickListener onShareClickListener) {
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height docks the panel along the
        // full width of the bottom edge.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onShareClickListener = onShareClickListener;

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The transparent status color applies only after translucent status is cleared and
            // system bar drawing is enabled.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // findViewById may return null here, so fitsSystemWindows is changed only when
            // root_layout exists.
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        // This local view shadows the field of the same name; the field is not touched here.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_share, null);

        view.findViewById(R.id.ll_share_to_wechat_community).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_wechat_friend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_more).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_qq_friend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_qq_zone).setOnClickListener(this);
        view.findViewById(R.id.ll_share_copy_link).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // A second tap before dismissal completes overwrites the stored view.
        this.view = view;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Clearing the stored view leaves no tap behind for a later dismissal.
        this.view = null;
    }

    /**
     * Callback interface carrying a numeric share type.
     */
    public interface OnShareClickListener{
        void onShareClick(int shareType);
    }
}
