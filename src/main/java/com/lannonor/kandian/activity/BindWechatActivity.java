/*
 * Links a WeChat account to the logged-in user. On open, and on each tap of the bind button, it
 * sends a WeChat authorisation request. The returned code arrives through a receiver registered
 * for the activity's lifetime and goes with the user's token to BindWechatRequest. On success the
 * returned user replaces the stored one, other screens are told through "UPDATE_USER_UI" and the
 * activity closes; otherwise a toast shows the server message or a network error.
 */
package com.lannonor.kandian.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.model.UserInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.BindWechatRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.UserInfoResponse;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Binds the user's WeChat: asks WeChat to authorise, then has the server bind the code that
 * WXEntryActivity sends back as "WX_ACCESS_TOKEN".
 */
public class BindWechatActivity extends BaseFragmentActivity {

    /**
     * Created and registered with the app id in initViewAndEvent; sendAuth needs it.
     */
    private IWXAPI mIWXAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wechat);
        BannerUtils.setTitle(mActivity, R.string.bind_wechat_title);
    }

    @Override
    public void initViewAndEvent() {
        mIWXAPI = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID", true);
        mIWXAPI.registerApp("YOUR_WX_APP_ID");
        // Registered here and removed in onDestroy, so a code only reaches this screen while it is
        // alive.
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter("WX_ACCESS_TOKEN"));
        findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuth();
            }
        });
        // Starts authorisation at once; the button lets the user try again after cancelling or
        // installing WeChat.
        sendAuth();
    }

    private void sendAuth() {
        // Without WeChat installed no request is sent; the toast is all the user sees.
        if (!mIWXAPI.isWXAppInstalled()) {
            ToastUtils.show(mContext, R.string.wechat_not_installed);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for the profile scope; the state value travels with the request.
        req.scope = "snsapi_userinfo";
        req.state = "bind_wechat";
        mIWXAPI.sendReq(req);
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "code" extra gives null, which is still passed on to the server.
            String code = intent.getStringExtra("code");
            DLog.d(TAG, "WX_ACCESS_TOKEN code=" + code);
            bindWechat(code);
        }
    };

    private void bindWechat(String code) {
        // The token is read before the request and written back into the returned user, since that
        // user replaces the stored one.
        final String token = MyApplication.getInstance().getUserInfo().token;
        new BindWechatRequest.Builder(mContext).setToken(token).setCode(code).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(final BaseResponse response) {
                // Both callbacks move to runOnUiThread because they touch toasts, the stored user
                // and the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccess()) {
                            // The server answers with the updated user; the session stays as it is.
                            UserInfo data = ((UserInfoResponse) response).getData();
                            data.isLogin = true;
                            data.isLogout = false;
                            data.token = token;
                            MyApplication.getInstance().setUserInfo(data);
                            mContext.sendBroadcast(new Intent("UPDATE_USER_UI"));
                            finish();
                        } else {
                            ToastUtils.show(mContext, response.getMsg());
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(mContext, R.string.network_error_retry_2);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered, for instance if
        // initViewAndEvent never ran; the catch keeps onDestroy from failing.
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
