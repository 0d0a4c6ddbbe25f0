/*
 * Shows a centered update prompt with a message and a single update button, using BaseDialog's
 * middle grow and shrink animation. The layout is inflated by customPanel while the BaseDialog
 * constructor runs, so the text and button fields are ready before any setter is called. A button
 * tap reports to the caller's listener and disables the button without closing the dialog. The
 * caller re-enables the button or changes its text through the setters, and decides through
 * setForceUpdate whether the back key may close the dialog.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannonor.kandian.R;

public class AppUpdateTipsDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_content, btn_update;
    private OnButtonClickListener onButtonClickListener;

    public AppUpdateTipsDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;

        // Taps on the dimmed background and outside the window are both ignored, so only the back
        // key (while cancelable) or code can close this dialog.
        setCancelableOnTouchMenuOutside(false);
        setCanceledOnTouchOutside(false);
        // Replaces the status bar setup BaseDialog applied with a transparent bar and a root that
        // does not fit system windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View root_layout = findViewById(R.id.root_layout);
            if (root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    public void setButton(String str) {
        btn_update.setText(str);
    }

    public void setButtonEnable(boolean enable) {
        btn_update.setEnabled(enable);
    }

    public void setUpdateMessage(String message) {
        tv_content.setText(message);
    }

    public void setForceUpdate(boolean force) {
        // A forced update makes the dialog not cancelable, so the back key no longer closes it;
        // passing false restores cancelling.
        setCancelable(force == true ? false : true);
    }

    public interface OnButtonClickListener {
        void onUpdateClick();
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_app_update_tips, null);
        tv_content = view.findViewById(R.id.tv_content);
        btn_update = view.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_update) {
            if (onButtonClickListener != null) {
                onButtonClickListener.onUpdateClick();
                // The button is disabled only when a listener received the tap, which blocks
                // repeat taps; setButtonEnable(true) turns it back on.
                btn_update.setEnabled(false);
            }
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }
}
