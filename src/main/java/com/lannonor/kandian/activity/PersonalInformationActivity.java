/*
 * Shows the signed-in user's profile and lets the user edit the display name or real name, bind a
 * linked account, or log out. initViewAndEvent finds the views and sends their clicks to onClick.
 * onResume reloads the shared user record from MyApplication into userInfo and the labels. Edits
 * go through NicknameDialog to updateUserInfo, which sends the change to the server. On success it
 * writes the change into the shared record, persists it and broadcasts UPDATE_USER_UI.
 */
package com.lannonor.kandian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dialog.LogoutDialog;
import com.lannonor.kandian.dialog.NicknameDialog;
import com.lannonor.kandian.model.UserInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.FormatUtils;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.utils.UserCacheUtils;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.UpdateUserInfoRequest;
import com.lannonor.kandian.web.response.BaseResponse;

public class PersonalInformationActivity extends BaseFragmentActivity implements View.OnClickListener {

    private TextView tv_name;
    private TextView tv_real_name;
    private TextView tv_phone_number;
    private TextView tv_wechat_status;
    private View ll_real_name;
    private View ll_real_name_line;

    /**
     * Reference to the shared user record, set in updateData. The click handlers and the request
     * token read it, so onResume must run before any click is handled.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        BannerUtils.setTitle(mActivity,R.string.activity_personal_title);
    }


    @Override
    public void initViewAndEvent() {

        tv_real_name = findViewById(R.id.tv_real_name);
        tv_name = findViewById(R.id.tv_name);
        tv_phone_number = findViewById(R.id.tv_phone_number);

        tv_wechat_status = findViewById(R.id.tv_wechat_status);
        ll_real_name = findViewById(R.id.ll_real_name);
        ll_real_name_line = findViewById(R.id.ll_real_name_line);

        findViewById(R.id.ll_real_name).setOnClickListener(this);
        findViewById(R.id.ll_personal_name).setOnClickListener(this);
        findViewById(R.id.ll_personal_wechat).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rereads on every resume, so a bind completed in BindWechatActivity or a change saved
        // elsewhere shows as soon as the user returns here.
        updateData();
    }


    private void updateData() {
        userInfo = MyApplication.getInstance().getUserInfo();
        tv_name.setText(userInfo.user_name);
        tv_phone_number.setText(FormatUtils.formatPhone(userInfo.phone));
        // wechat_bind 1 shows the real-name row and line and prints the linked nickname in blue.
        // Any other value hides both and shows a fixed tappable prompt in red. wechatInfo is read
        // only on the bound branch.
        if (userInfo.wechat_bind == 1) {
            ll_real_name.setVisibility(View.VISIBLE);
            ll_real_name_line.setVisibility(View.VISIBLE);
            tv_real_name.setText(userInfo.wechatInfo.real_name);
            tv_wechat_status.setTextColor(mContext.getResources().getColor(R.color.blue));
            tv_wechat_status.setText(userInfo.wechatInfo.nickname);

        } else {
            ll_real_name.setVisibility(View.GONE);
            ll_real_name_line.setVisibility(View.GONE);
            tv_wechat_status.setTextColor(mContext.getResources().getColor(R.color.red));
            tv_wechat_status.setText("点击绑定");
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_real_name:
                modifyRealName();
                break;
            case R.id.ll_personal_name:
                modifyNickName();
                break;
            case R.id.ll_personal_wechat:
                // Only an unbound account (0) opens the binding screen; a tap on a bound row does
                // nothing.
                if (userInfo.wechat_bind == 0) {
                    startActivity(new Intent(mContext, BindWechatActivity.class));
                }
                break;
            case R.id.btn_logout:
                LogoutDialog dialog = new LogoutDialog(mContext, new LogoutDialog.OnButtonClickListener() {
                    @Override
                    public void onLeftButtonClick() {
                    }

                    @Override
                    public void onRightButtonClick() {
                        MyApplication.getInstance().cleanUserInfo();
                        UserCacheUtils.clearToken(mContext);
                        MyApplication.getInstance().getTaskInfoMaps().clear();
                        mContext.sendBroadcast(new Intent("LOGOUT_SUCCEED"));
                        setResult(4001);
                        finish();
                    }
                });
                dialog.show();
                break;
            default:
                break;
        }
    }

    private void modifyNickName() {
        NicknameDialog dialog = new NicknameDialog(mActivity, new NicknameDialog.OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
            }

            @Override
            public void onRightButtonClick(String content) {
                // The label changes before the server answers. If the request fails, the label
                // keeps the new text until the next updateData restores the stored name.
                tv_name.setText(content);
                // An empty string means the field is unchanged, because the success branch of
                // updateUserInfo skips empty arguments. Renaming to "Ann" sends ("Ann", ""), so
                // only user_name is written to the shared record.
                updateUserInfo(content, "");
            }
        });
        dialog.setNickName(userInfo.user_name);
        dialog.show();
    }

    private void modifyRealName() {
        NicknameDialog dialog = new NicknameDialog(mActivity, new NicknameDialog.OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
            }

            @Override
            public void onRightButtonClick(String content) {
                tv_real_name.setText(content);
                updateUserInfo("", content);
            }
        });
        // Reachable only through the real-name row, which updateData shows only when wechat_bind
        // is 1, so wechatInfo is read only in that state.
        dialog.setRealName(userInfo.wechatInfo.real_name);
        dialog.show();
    }

    /**
     * Sends both fields with the cached token in one request. On success, each non-empty argument
     * is copied into the shared user record and saved with MyApplication.updateUserInfo. The
     * method then broadcasts UPDATE_USER_UI and sets result 4001. Toasts are posted through
     * runOnUiThread, so the listener is not assumed to run on the UI thread.
     */
    protected void updateUserInfo(String userName, String realName) {

        new UpdateUserInfoRequest.Builder(mContext).setRealName(realName).setUserName(userName).setToken(userInfo.token).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response.isSuccess()) {
                    if (!TextUtils.isEmpty(userName)) {
                        MyApplication.getInstance().getUserInfo().user_name = userName;
                        MyApplication.getInstance().updateUserInfo();
                    }

                    if (!TextUtils.isEmpty(realName)) {
                        MyApplication.getInstance().getUserInfo().wechatInfo.real_name = realName;
                        MyApplication.getInstance().updateUserInfo();
                    }
                    mContext.sendBroadcast(new Intent("UPDATE_USER_UI"));
                    setResult(4001);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(mContext, "个人信息修改成功");
                        }
                    });
                } else {
                    // A rejected request shows the server's own message, while onError (a
                    // transport failure) shows a fixed failure text. In both cases nothing local
                    // is changed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(mContext, response.getMsg());
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(mContext, "个人信息修改失败");
                    }
                });
            }
        });
    }
}
