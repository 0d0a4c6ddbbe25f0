/*
 * Shows a centered text-edit dialog for changing a nickname or a real name, with cancel and
 * confirm buttons. A caller fills it with setNickName or setRealName, which set the title and
 * prefill the field. Button taps store the view and dismiss, and onDismissed reports either cancel
 * or confirm with the entered text. Empty text is not passed on; a toast is shown instead.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannonor.kandian.R;

public class NicknameDialog extends BaseDialog implements View.OnClickListener {

    private OnButtonClickListener onButtonClickListener;
    private View view;
    private TextView btn_left;
    private TextView btn_right;
    private EditText editText_message;
    private TextView tv_title;

    public NicknameDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;

        // android 5.0以上设置状态栏颜色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // setStatusBarColor needs translucent status cleared and system bar drawing on, so
            // these calls precede it.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // 设置状态栏颜色
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 设置透明
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // This guards against a layout with no root_layout.
            View root_layout = findViewById(R.id.root_layout);
            if(root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {

        LinearLayout content = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_nickname, null);

        // These fields are assigned only here, so setNickName and setRealName work only after the
        // panel is built.
        editText_message = (EditText) content.findViewById(R.id.modify_nickname_edit);
        tv_title = (TextView) content.findViewById(R.id.tv_title);
        btn_left = (TextView) content.findViewById(R.id.btn_left);
        btn_right = (TextView) content.findViewById(R.id.btn_right);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);

        return content;
    }

    public void setNickName(String nickName) {
        tv_title.setText("修改昵称");
        editText_message.setText(nickName);
        // Puts the cursor after the prefilled text; for example, "Tom" places it at index 3, so
        // typing appends rather than inserting at the start.
        editText_message.setSelection(editText_message.getText().length());
    }

    public void setRealName(String realname) {
        // Same as setNickName except for the title text.
        tv_title.setText("修改真实姓名");
        editText_message.setText(realname);
        editText_message.setSelection(editText_message.getText().length());
    }

    @Override
    public void onClick(View view) {
        this.view = view;
        // The choice is acted on in onDismissed; a second tap before then replaces the stored
        // view.
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if(view != null) {
            if (R.id.btn_left == view.getId()) {
                onButtonClickListener.onLeftButtonClick();
            } else if (R.id.btn_right == view.getId()) {
                // The text is read at dismissal, so whatever was typed up to the tap is used.
                String editStr = editText_message.getText().toString();
                // TextUtils.isEmpty is true only for null or length 0, so a value of spaces such
                // as "  " still reaches onRightButtonClick unchanged.
                if (!TextUtils.isEmpty(editStr)) {
                    onButtonClickListener.onRightButtonClick(editStr);
                } else {
                    // For empty input the listener gets no call at all, and the toast is the only
                    // response.
                    Toast.makeText(mContext, "为空保持不变", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Resetting keeps a previous tap from being reported again.
        view = null;
    }

    public interface OnButtonClickListener{

        void onLeftButtonClick();

        void onRightButtonClick(String msg);
    }
}
