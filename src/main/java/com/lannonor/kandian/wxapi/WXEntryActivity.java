/*
 * Receives callbacks from the WeChat Open SDK: onCreate and onNewIntent pass each incoming intent
 * to the SDK, which calls back onReq or onResp on this activity. onReq only logs the extInfo of
 * show-message requests. onResp turns mini-program launch results, login results and share results
 * into broadcasts, a launch of MainActivity, or toasts, and finishes the activity after each.
 * mIWXAPI is created in onCreate and reused by onNewIntent, so onCreate must run first.
 */
package com.lannonor.kandian.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.lannonor.kandian.MainActivity;
import com.lannonor.kandian.R;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.ToastUtils;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI mIWXAPI;
    /**
     * Both constants are the SDK's own command types, so they can serve directly as switch cases
     * against baseResp.getType().
     */
    private final static int RETURN_MSG_TYPE_LOGIN = ConstantsAPI.COMMAND_SENDAUTH; //登录
    private final static int RETURN_MSG_TYPE_SHARE = ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX; //分享

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The true argument asks the SDK to check the signature of the calling app.
        mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
        mIWXAPI.registerApp("YOUR_WX_APP_ID");
        // Hands the launching intent to the SDK, which dispatches it to onReq or onResp on this
        // handler.
        mIWXAPI.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent() in step with the newest delivery when this
        // activity instance is reused.
        setIntent(intent);
        mIWXAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        DLog.d("WXEntryActivity", "onReq:" + baseReq.toString());
        if (baseReq.getType() == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX) {
            // The request's media object is read as an app-extend object so its extInfo can be
            // logged.
            WXAppExtendObject ext = (WXAppExtendObject) ((ShowMessageFromWX.Req) baseReq).message.mediaObject;

            DLog.d("WXEntryActivity", "onReq launchMiniProResp.extInfo:" + ext.extInfo);
            // The debug toast appears only when logging is enabled.
            if (DLog.EnableLog) {
                ToastUtils.show(this, "onReq launchMiniProResp.extInfo:" + ext.extInfo);
            }
        }
    }

    @Override
    public void onResp(final BaseResp baseResp) {
        DLog.d("WXEntryActivity", "ShareUtils onResp onResp:" + baseResp.errStr);
        DLog.d("WXEntryActivity", "ShareUtils onResp errCode:" + baseResp.errCode);
        DLog.d("WXEntryActivity", "ShareUtils onResp type:" + baseResp.getType());
        DLog.d("WXEntryActivity", "ShareUtils onResp transaction:" + baseResp.transaction);
        // Mini-program launch results are handled apart from the errCode switch, and the activity
        // finishes whatever extMsg holds.
        if (baseResp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
            String extraData = launchMiniProResp.extMsg;

            DLog.d("WXEntryActivity", "onResp launchMiniProResp.extMsg:" + extraData);
            if (DLog.EnableLog) {
                ToastUtils.show(this,  "onResp launchMiniProResp.extMsg:" + extraData);
            }
            // extMsg comes back as "key=value"
            if (!TextUtils.isEmpty(extraData)) {
                if (extraData.contains("=")) {
                    // For "complete=1" the parts are ["complete","1"] and OPEN_WX_MINI_APP is
                    // broadcast; "open=1" starts MainActivity; any other key or value does
                    // nothing. "complete=" splits to just ["complete"] because trailing empty
                    // strings are dropped, so the length check skips it.
                    String[] parts = extraData.split("=");
                    if (parts.length >= 2) {
                        if (parts[0].equals("complete") && parts[1].equals("1")) {
                            sendBroadcast(new Intent("OPEN_WX_MINI_APP"));
                        } else if (parts[0].equals("open") && parts[1].equals("1")) {
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            // The intent is started from the application context, not an activity,
                            // so it needs the new-task flag.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                }
            }
            finish();
        } else {
            // Other responses branch on the error code first and then on the command type.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK: {
                    switch(baseResp.getType()) {
                        // The login type is the SDK's auth command type; the cast below depends
                        // on that match.
                        case RETURN_MSG_TYPE_LOGIN: //登录请求
                            String code = ((SendAuth.Resp) baseResp).code;
                            DLog.d("WXEntryActivity", "onResp login code=" + code);

                            Intent intent = new Intent("WX_ACCESS_TOKEN");
                            // Limiting the broadcast to this package keeps the auth code, passed
                            // under the "code" extra, within this app's receivers.
                            intent.setPackage(getPackageName());
                            intent.putExtra("code", code);
                            sendBroadcast(intent);

                            finish();
                            break;
                        case RETURN_MSG_TYPE_SHARE: //分享请求
                            sendBroadcast(new Intent("SHARE_SUCCEED"));
                            ToastUtils.show(this, R.string.shared_succeed);
                            finish();
                            break;
                        default:
                            finish();
                            break;
                    }
                    break;
                }

                case BaseResp.ErrCode.ERR_USER_CANCEL:
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    // On cancel or denial, share results broadcast SHARE_FAIL with a share-failed
                    // toast; any other type, such as login, shows the authorization-failure toast.
                    if (RETURN_MSG_TYPE_SHARE == baseResp.getType()) {
                        sendBroadcast(new Intent("SHARE_FAIL"));
                        ToastUtils.show(this, R.string.shared_fail);
                    } else {
                        ToastUtils.show(this, R.string.wx_authorization_fail);
                    }
                    finish();
                    break;
                // Any other error code closes the activity without a broadcast or toast.
                default:
                    finish();
                    break;
            }
        }
    }
}
