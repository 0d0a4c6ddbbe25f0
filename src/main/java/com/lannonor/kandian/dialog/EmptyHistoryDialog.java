/*
 * Presents a centered two-button confirmation that delivers its choice only after closing. A
 * button tap only records the view and calls dismiss. The choice reaches the listener from
 * onDismissed, which BaseDialog calls after Dialog.dismiss once the shrink animation ends. Closing
 * by a background tap or the back key records no view, so no callback fires.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannonor.kandian.R;

public class EmptyHistoryDialog extends BaseDialog implements View.OnClickListener {

    private View view;
    private TextView btn_left, btn_right;
    private OnButtonClickListener onButtonClickListener;

    public EmptyHistoryDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
        // Swaps BaseDialog's status bar settings for a transparent bar and a root that does not
        // fit system windows.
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

    public interface OnButtonClickListener {
        void onLeftButtonClick();
        void onRightButtonClick();
    }

    @Override
    protected View customPanel() {
        LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_empty_history, null);
        btn_left = view.findViewById(R.id.btn_left);
        btn_right = view.findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The view is only remembered here; acting on it waits for onDismissed, after the window
        // is gone.
        view = v;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null) {
            if (R.id.btn_left == view.getId()) {
                onButtonClickListener.onLeftButtonClick();
            } else if (R.id.btn_right == view.getId()) {
                onButtonClickListener.onRightButtonClick();
            }
        }
        // Reset so that a close not caused by a button does not deliver the previous choice again.
        view = null;
    }
}
