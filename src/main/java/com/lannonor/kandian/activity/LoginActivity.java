/*
 * Phone-number login screen: the user enters a mobile number, requests an SMS code, and submits
 * the number with the code to a login request. One fixed number skips SMS and loads the user
 * through a token-based user-info request instead. Every network callback posts a message to
 * mHandler, and handleMessage performs all dialog, toast, button and countdown changes. The phone
 * field links the two steps: it is captured on the send-code click, and login refuses any number
 * that differs from it. A successful login stores the user in MyApplication, caches the token,
 * broadcasts LOGIN_SUCCEED and closes the activity.
 */
package com.lannonor.kandian.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.model.UserInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.utils.UserCacheUtils;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.LoginRequest;
import com.lannonor.kandian.web.request.SendSmsRequest;
import com.lannonor.kandian.web.request.UserInfoRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.UserInfoResponse;

import java.util.regex.Pattern;

public class LoginActivity
        extends BaseFragmentActivity
        implements View.OnClickListener {

    private TextView tv_login;
    private TextView btn_send_code;
    private EditText et_phone;
    private EditText et_verifi_code;
    private CheckBox cb_checked;

    private ProgressDialog progressDialog;

    /**
     * Seconds left before the send-code button is re-enabled; reset to 60 on every send click and
     * lowered by one per MSG_UPDATE_TIME.
     */
    private int timeCount = 60;
    /**
     * Accepts exactly 11 digits starting with 1, e.g. "13912345678" passes while "1391234567" (10
     * digits) or "23912345678" fails.
     */
    public static final String REGEX_MOBILE = "^1\\d{10}$";
    /**
     * Number captured on the last send-code click, before validation; null until that first click,
     * so a login that passes the format and agreement checks stops at the mismatch toast.
     */
    private String phone;

    /**
     * Message codes for mHandler; request listeners only post these and never touch views
     * themselves.
     */
    private final int MSG_LOGIN_ERROR = 0;
    private final int MSG_LOGIN_SUCCEED = 1;
    private final int MSG_UPDATE_TIME = 2;
    private final int MSG_SEND_SMS_ERROR = 3;
    private final int MSG_SEND_SMS_SUCCEED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        BannerUtils.setTitle(mActivity, "");
    }

    @Override
    public void initViewAndEvent() {
        // The login and send-code buttons and both legal links all route into onClick; the links
        // are underlined and open in WebViewActivity.
        tv_login = findViewById(R.id.tv_login);
        tv_login.setOnClickListener(this);
        et_phone = findViewById(R.id.et_phone);
        et_verifi_code = findViewById(R.id.et_verifi_code);
        btn_send_code = findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        cb_checked = findViewById(R.id.cb_checked);
        TextView tvAgreement = findViewById(R.id.tv_agreement);
        TextView tvPrivacy = findViewById(R.id.tv_privacy);
        tvAgreement.setOnClickListener(this);
        tvAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvAgreement.getPaint().setAntiAlias(true);
        tvPrivacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        tvPrivacy.getPaint().setAntiAlias(true);
        tvPrivacy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_agreement: {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", "http://www.company.example/user_agreement.html");
                intent.putExtra("title", "用户协议");
                mContext.startActivity(intent);
                break;
            }
            case R.id.tv_privacy: {
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", "http://www.company.example/privacy_policy.html");
                intent.putExtra("title", "隐私政策");
                mContext.startActivity(intent);
                break;
            }
            case R.id.btn_send_code: {
                // Stored even when it fails validation, so phone can hold rejected text that login
                // later compares against.
                phone = et_phone.getText().toString();
                if (TextUtils.isEmpty(phone) || !isPhoneNum(phone)) {
                    ToastUtils.show(mContext, R.string.phonenum_not_match);

                    return;
                }

                et_verifi_code.requestFocus();

                // The button stays disabled until the countdown reaches zero or MSG_SEND_SMS_ERROR
                // re-enables it, which blocks repeated sends.
                btn_send_code.setEnabled(false);
                getSmsCode(phone);
                timeCount = 60;
                // Dropping any pending tick before posting an immediate one keeps a single
                // countdown chain; two chains would lower timeCount twice per second.
                mHandler.removeMessages(MSG_UPDATE_TIME);
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
                break;
            }
            case R.id.tv_login: {
                String phoneStr = et_phone.getText().toString();
                // This fixed number bypasses the agreement, SMS and code checks and logs in with
                // the token from Constants.getTestToken().
                if ("13800000000".equals(phoneStr)) {
                    getUserInfo(Constants.getTestToken());
                } else {
                    String codeStr = et_verifi_code.getText().toString();
                    if (TextUtils.isEmpty(phoneStr)
                            || !isPhoneNum(phoneStr)) {
                        ToastUtils.show(mContext, R.string.phonenum_not_match);

                        return;
                    }

                    if (!cb_checked.isChecked()) {
                        ToastUtils.show(mContext, "请阅读并同意用户协议和隐私政策");
                        return;
                    }

                    // Ensures the code being submitted was requested for this same number; also
                    // fails when no code was requested yet.
                    if (!phoneStr.equals(phone)) {
                        ToastUtils.show(mContext, "验证码和手机号不匹配");
                        return;
                    }

                    if (TextUtils.isEmpty(codeStr)) {
                        ToastUtils.show(mContext, R.string.verify_code_not_match);

                        return;
                    }
                    // Disabled to stop duplicate submissions; only MSG_LOGIN_ERROR re-enables it,
                    // while success finishes the activity.
                    tv_login.setEnabled(false);
                    login(phoneStr, codeStr);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only reports the outcome; the caller has already started the countdown, and an error message
     * cancels it.
     */
    private void getSmsCode(String phone) {
        SendSmsRequest request = new SendSmsRequest.Builder(mContext)
                .setPhone(phone)
                .build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {

                if (response.isSuccess()) {
                    mHandler.sendEmptyMessage(MSG_SEND_SMS_SUCCEED);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_SEND_SMS_ERROR;
                    // Server text travels in obj; onError sends none, so the handler falls back to
                    // a resource string.
                    msg.obj = response.getMsg();
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Exception exception) {
                mHandler.sendEmptyMessage(MSG_SEND_SMS_ERROR);
            }
        });
    }

    private void login(String phone, final String code) {
        // Shown only when no dialog is held; both login outcomes in the handler dismiss and null
        // it, so the next attempt shows a new one.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", "登录中...", true, true);
        }
        LoginRequest request = new LoginRequest.Builder(mContext)
                .setCaptcha(code)
                .setPhone(phone)
                .build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {

                if (response.isSuccess()) {
                    // The login response data is cast to UserInfo; the user is marked logged in,
                    // stored app-wide and its token cached before the UI is notified.
                    UserInfo data = (UserInfo) response.getData();
                    data.isLogin = true;
                    data.isLogout = false;
                    MyApplication.getInstance().setUserInfo(data);
                    UserCacheUtils.setToken(mContext, data.token);
                    Message msg = new Message();
                    msg.what = MSG_LOGIN_SUCCEED;
                    mHandler.sendMessage(msg);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_LOGIN_ERROR;
                    msg.obj = response.getMsg();
                    mHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Exception exception) {
                mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
            }
        });
    }

    /**
     * Used by the fixed-number path: the token is known up front, the request fetches the profile,
     * and the passed token is written onto it before it is stored and cached.
     */
    private void getUserInfo(final String token) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", "登录中...", true, true);
        }
        UserInfoRequest request = new UserInfoRequest.Builder(mContext)
                .setToken(token)
                .build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                if (!response.isSuccess()) {
                    Message msg = new Message();
                    msg.what = MSG_LOGIN_ERROR;
                    msg.obj = response.getMsg();
                    mHandler.sendMessage(msg);
                    return;
                }
                // Unlike login, the response itself is cast to UserInfoResponse to reach the typed
                // data.
                UserInfo data = ((UserInfoResponse) response).getData();
                data.isLogin = true;
                data.isLogout = false;
                data.token = token;
                MyApplication.getInstance().setUserInfo(data);
                UserCacheUtils.setToken(mContext, data.token);
                Message msg = new Message();
                msg.what = MSG_LOGIN_SUCCEED;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onError(Exception exception) {
                mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
            }
        });
    }

    // 校验手机号
    private boolean isPhoneNum(String phoneNum) {
        // Pattern.matches compiles REGEX_MOBILE on each call and requires the whole string to
        // match, not just a prefix.
        return Pattern.matches(REGEX_MOBILE, phoneNum);
    }

    /**
     * Built during activity construction, so handleMessage runs on that thread's looper; every
     * view and dialog update is funneled through it.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOGIN_ERROR: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Re-enables login for a retry; on the fixed-number path the button was never
                    // disabled.
                    tv_login.setEnabled(true);
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, "登录失败");
                    }
                    break;
                }
                case MSG_LOGIN_SUCCEED: {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    ToastUtils.show(mContext, "登录成功");
                    // Broadcasts the implicit action LOGIN_SUCCEED for other screens, then closes
                    // this one.
                    Intent intent = new Intent("LOGIN_SUCCEED");
                    mContext.sendBroadcast(intent); // 发送登录成功的广播
                    finish();
                    break;
                }
                case MSG_UPDATE_TIME: {
                    // Trace: a send click sets 60 and posts a tick, showing 59; each later tick
                    // one second apart lowers it, so after about 59 seconds the count hits 0 and
                    // the resend text replaces the countdown text.
                    timeCount--;
                    btn_send_code.setText(mContext.getString(R.string.btn_verify_code_sended, timeCount));
                    if (timeCount <= 0) {
                        btn_send_code.setEnabled(true);
                        btn_send_code.setText(R.string.btn_verify_code_resend);
                    } else {
                        // Removing first keeps only one delayed tick queued at a time.
                        mHandler.removeMessages(MSG_UPDATE_TIME);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    }
                    break;
                }
                case MSG_SEND_SMS_ERROR: {
                    // Stops the countdown so the re-enabled button can request another code at
                    // once.
                    mHandler.removeMessages(MSG_UPDATE_TIME);
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, R.string.sms_code_error);
                    }
                    btn_send_code.setEnabled(true);
                    btn_send_code.setText("点击获取");
                    break;
                }
                case MSG_SEND_SMS_SUCCEED: {
                    ToastUtils.show(mContext, R.string.sms_code_succeed);
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending countdown tick so it does not update btn_send_code after the
        // activity is destroyed.
        mHandler.removeMessages(MSG_UPDATE_TIME);
    }
}
