/*
 * Shows a centered tip asking for the permission named by package_usage_permission, with one
 * button whose label decides what it does. The body text is built from a string resource with that
 * name inserted and highlighted in blue. While the button shows the dialog_button_settings label,
 * a tap calls onSettingClick and leaves the dialog open. After setButtonText changes the label, a
 * tap dismisses it.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.os.Build;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.utils.TextColorUtils;

public class PackageUsageTipsDialog extends BaseDialog implements View.OnClickListener {

    private OnButtonClickListener onButtonClickListener;
    private TextView btn_settings;
    private TextView tv_content;

    public PackageUsageTipsDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // Both flag changes are needed before setStatusBarColor can apply the transparent
            // color.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // The null check covers layouts that have no root_layout.
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    public void setButtonText(int resId){
        // btn_settings is set in customPanel, so call this after the panel exists. Changing the
        // label away from dialog_button_settings turns the button into a close button.
        btn_settings.setText(resId);
    }

    @Override
    protected View customPanel() {

        View content = LayoutInflater.from(mContext).inflate(R.layout.dialog_package_usage_tips, null);

        tv_content = (TextView) content.findViewById(R.id.tv_content);
        String permissionName = mContext.getResources().getString(R.string.package_usage_permission);
        // The permission name fills the format argument, so dialog_content_package_usage needs a
        // placeholder for it. The same name is then passed to highlightText as the part to color.
        String content_tips = mContext.getResources().getString(R.string.dialog_content_package_usage,permissionName);
        SpannableString spannableString = TextColorUtils.highlightText(mContext.getResources().getColor(R.color.blue), content_tips, permissionName);
        tv_content.setText(spannableString);

        btn_settings = (TextView) content.findViewById(R.id.btn_settings);
        btn_settings.setOnClickListener(this);
        return content;
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btn_settings) {
            // With a null listener a tap does nothing, not even dismiss.
            if(onButtonClickListener != null) {
                // The label as currently shown is compared with the settings string. A match calls
                // onSettingClick without dismissing; any other label only closes the dialog.
                if(btn_settings.getText().equals(mContext.getString(R.string.dialog_button_settings))) {
                    onButtonClickListener.onSettingClick();
                }else{
                    dismiss();
                }
            }
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();

    }

    public interface OnButtonClickListener{
        void onSettingClick();
    }
}
