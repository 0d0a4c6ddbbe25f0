/*
 * Shows a centered consent prompt that the back key and outside taps cannot close; only its own
 * confirm or close control can. The agreement and privacy links open WebViewActivity with a url
 * and title while the dialog stays open. The confirm button closes the dialog only when the
 * checkbox is ticked and otherwise shows a toast. The chosen view is recorded, and its callback
 * fires from onDismissed after the exit animation.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.WebViewActivity;
import com.lannonor.kandian.utils.ToastUtils;

public class GrantPermissionTipsDialog extends BaseDialog implements View.OnClickListener {

    private CheckBox cb_checked;
    private View view;
    private OnButtonClickListener onButtonClickListener;

    public GrantPermissionTipsDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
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

        // Turns off all three close paths: BaseDialog's background-tap flag, Dialog's
        // outside-touch flag and cancelling by the back key.
        setCancelableOnTouchMenuOutside(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public interface OnButtonClickListener {
        void onOkClick();
        void onCloseClick();
    }

    @Override
    protected View customPanel() {
        // This local view shadows the field of the same name; the field holds only the clicked
        // view.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_grant_permissiton_tips, null);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        cb_checked = view.findViewById(R.id.cb_checked);
        TextView tv_agreement = view.findViewById(R.id.tv_agreement);
        TextView tv_privacy = view.findViewById(R.id.tv_privacy);
        tv_agreement.setOnClickListener(this);
        // setFlags replaces all paint flags with underline alone, so anti-aliasing is turned back
        // on right after.
        tv_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_agreement.getPaint().setAntiAlias(true);
        tv_privacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_privacy.getPaint().setAntiAlias(true);
        tv_privacy.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_agreement) {
            Intent agreement = new Intent(mContext, WebViewActivity.class);
            // The dialog is not dismissed here, so it stays open behind the opened page.
            agreement.putExtra("url", "http://www.docs-host.example/user_ybkd.html");
            agreement.putExtra("title", "用户协议");
            mContext.startActivity(agreement);
        } else if (id == R.id.tv_privacy) {
            Intent privacy = new Intent(mContext, WebViewActivity.class);
            privacy.putExtra("url", "http://www.docs-host.example/privacy_ybkd.html");
            privacy.putExtra("title", "隐私政策");
            mContext.startActivity(privacy);
        } else if (id == R.id.btn_ok) {
            // The checkbox gates confirmation; while unticked, nothing is recorded and the dialog
            // stays.
            if (cb_checked.isChecked()) {
                view = v;
                dismiss();
            } else {
                ToastUtils.show(mContext, "请阅读并点击同意下方的用户协议");
            }
        } else {
            // Among the registered views only iv_close reaches this branch, and it closes
            // regardless of the checkbox.
            view = v;
            dismiss();
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null) {
            if (R.id.btn_ok == view.getId()) {
                onButtonClickListener.onOkClick();
            } else if (R.id.iv_close == view.getId()) {
                onButtonClickListener.onCloseClick();
            }
        }
        // Cleared so that the next dismissal does not repeat this callback.
        view = null;
    }
}
