/*
 * Shows a full-width share panel along the bottom of the screen and reports which share target the
 * user tapped. Each target row and the cancel text route to onClick, which saves the tapped view
 * and dismisses. onDismissed then maps that view's id to a share-type number, hands it to the
 * listener and clears the saved view. The listener is called without a null check, so callers must
 * pass one.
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

public class InvitationShareDialog extends BaseDialog implements View.OnClickListener {

    private OnShareClickListener onShareClickListener;
    private View view;

    public InvitationShareDialog(Context context, OnShareClickListener onShareClickListener) {
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height docks the panel across
        // the full width of the bottom edge.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onShareClickListener = onShareClickListener;

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor only takes effect once the translucent-status flag is cleared and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added, so these calls have to stay together
            // ahead of it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // findViewById returns null when no view carries root_layout, hence the check before
            // turning off fitsSystemWindows.
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_invitation_share, null);

        view.findViewById(R.id.ll_share_to_wechat_community).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_wechat_friend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_qq_friend).setOnClickListener(this);
        view.findViewById(R.id.ll_share_to_qq_zone).setOnClickListener(this);
        view.findViewById(R.id.ll_share_copy_link).setOnClickListener(this);
        view.findViewById(R.id.ll_share_qrcode).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // The tapped view is kept rather than acted on here, so the listener fires from
        // onDismissed instead of from the click. A second tap before that overwrites it.
        this.view = view;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();

        if(this.view != null) {
            // Row ids map to fixed codes; for example, ll_share_qrcode yields onShareClick(6) and
            // ll_share_copy_link yields 7. tv_cancel matches no branch, so cancelling closes the
            // panel with no callback.
            if (R.id.ll_share_to_wechat_community == view.getId()) {
                onShareClickListener.onShareClick(1);
            }else if (R.id.ll_share_to_wechat_friend == view.getId()) {
                onShareClickListener.onShareClick(2);
            } else if (R.id.ll_share_to_qq_zone == view.getId()) {
                onShareClickListener.onShareClick(3);
            } else if (R.id.ll_share_to_qq_friend == view.getId()) {
                onShareClickListener.onShareClick(4);
            } else if (R.id.ll_share_copy_link == view.getId()) {
                onShareClickListener.onShareClick(7);
            } else if (R.id.ll_share_qrcode == view.getId()) {
                onShareClickListener.onShareClick(6);
            }
        }
        // Clearing the saved view keeps a stale tap from being reported again on a later dismissal
        // that no tap caused.
        this.view = null;
    }

    /**
     * Receives the numeric share type chosen in onDismissed.
     */
    public interface OnShareClickListener{
        void onShareClick(int shareType);
    }
}
