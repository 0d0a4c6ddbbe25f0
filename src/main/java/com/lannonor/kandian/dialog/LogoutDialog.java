/*
 * Shows a centered two-button confirmation and tells the caller which button was pressed. Both
 * buttons route to onClick, which stores the tapped view and dismisses. onDismissed then calls
 * onLeftButtonClick or onRightButtonClick according to the stored view's id and resets it, so each
 * tap yields at most one callback.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannonor.kandian.R;

public class LogoutDialog extends BaseDialog implements View.OnClickListener {

    private OnButtonClickListener onButtonClickListener;
    private View view;
    private TextView btn_left;
    private TextView btn_right;

    public LogoutDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Clearing translucent status and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS are both
            // needed before setStatusBarColor has any effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // findViewById gives null when the layout has no root_layout, so the check avoids a
            // NullPointerException.
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {

        LinearLayout content = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_logout, null);

        // Both buttons are cast to TextView, so dialog_logout must define btn_left and btn_right
        // as TextViews, or this throws ClassCastException.
        btn_left = (TextView) content.findViewById(R.id.btn_left);
        btn_right = (TextView) content.findViewById(R.id.btn_right);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        return content;
    }

    @Override
    public void onClick(View view) {
        // Storing the view defers the callback to onDismissed; a second tap before then replaces
        // it.
        this.view = view;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if(view != null) {
            // A view with neither id falls through with no callback, and the listener is used
            // without a null check.
            if (R.id.btn_left == view.getId()) {
                onButtonClickListener.onLeftButtonClick();
            } else if (R.id.btn_right == view.getId()) {
                onButtonClickListener.onRightButtonClick();
            }
        }
        // Resetting prevents a previous tap from firing again on a later dismissal.
        view = null;
    }

    public interface OnButtonClickListener{

        void onLeftButtonClick();

        void onRightButtonClick();
    }
}
