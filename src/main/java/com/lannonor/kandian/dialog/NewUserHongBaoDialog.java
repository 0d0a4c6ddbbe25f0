/*
 * Shows a red-packet popup whose artwork and closing rules depend on whether the user is new.
 * setNewUser picks the background and, for new users, blocks closing by outside touch. Taps on the
 * packet or the close icon store the view and dismiss. onDismissed calls onOkClick only when the
 * packet itself was tapped and newUser is true.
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
import android.widget.ImageView;

import com.lannonor.kandian.R;

public class NewUserHongBaoDialog extends BaseDialog implements View.OnClickListener {

    private OnButtonClickListener onButtonClickListener;
    private View view;
    private ImageView iv_hongbao;
    private boolean newUser;

    public NewUserHongBaoDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The translucent flag must be cleared and system bar drawing enabled for the
            // transparent status color to show.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // The null check covers a layout without root_layout.
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    public void setNewUser(boolean newUser) {
        this.newUser = newUser;
        // iv_hongbao is set in customPanel, so this must run after the panel exists. true selects
        // hongbao_bg_01 and disables outside-touch cancelling; false selects hongbao_bg_02 and
        // allows it.
        iv_hongbao.setBackgroundResource(newUser ? R.drawable.hongbao_bg_01 : R.drawable.hongbao_bg_02);

        if(newUser) {
            setCancelableOnTouchMenuOutside(false);
            setCanceledOnTouchOutside(false);
        }else{
            setCancelableOnTouchMenuOutside(true);
            setCanceledOnTouchOutside(true);
        }
    }

    @Override
    protected View customPanel() {
        View content = LayoutInflater.from(mContext).inflate(R.layout.dialog_newuser_hongbao, null);

        content.findViewById(R.id.iv_close).setOnClickListener(this);

        iv_hongbao = (ImageView) content.findViewById(R.id.iv_hongbao);
        iv_hongbao.setOnClickListener(this);

        return content;
    }

    @Override
    public void onClick(View view) {
        // The view is stored so that onDismissed, not the click itself, decides whether to call
        // the listener.
        this.view = view;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();

        if(view != null) {
            // Tapping the close icon, or tapping the packet while newUser is false, closes the
            // popup with no callback. newUser stays false until setNewUser runs.
            if (R.id.iv_hongbao == view.getId()) {
                if(newUser){
                    onButtonClickListener.onOkClick();
                }
            }
        }

        // Resetting keeps an old tap from being acted on by a later dismissal.
        view = null;
    }

    public interface OnButtonClickListener{

        void onOkClick();
    }
}
