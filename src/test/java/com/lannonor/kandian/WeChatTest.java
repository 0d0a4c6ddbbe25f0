/*
 * Feeds WXEntryActivity the replies WeChat sends back and checks what the app makes of each.
 * fromWeChat passes a bundle through the SDK's message channel with WeChat as the sender and
 * starts the entry activity on the intent that results; resp turns a reply object with an error
 * code into such a bundle. The test reads only the newest broadcast and toast, so each assertion
 * must come right after its own reply, and the broadcast count taken before the denied login shows
 * that no broadcast was added.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.lannonor.kandian.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: what WeChat sends back to WXEntryActivity becomes the app's broadcasts, toasts and start. */
public class WeChatTest extends AppTest {

    /**
     * Sends the bundle as WeChat does: through the SDK's own message channel (content, checksum,
     * sender package com.tencent.mm) with WeChat's token, and opens WXEntryActivity with it.
     */
    static Activity fromWeChat(Bundle bundle) {
        Application app = RuntimeEnvironment.getApplication();
        // The token key and value mark the bundle as a message of WeChat's channel.
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        // The wrapper reports com.tencent.mm as its package so the SDK names WeChat as the sender;
        // send answers whether the message went out.
        assertTrue(MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args));
        // The activity start made by send is recorded by Robolectric, and that recorded intent is
        // the one WXEntryActivity is started with.
        return start(WXEntryActivity.class, shadowOf(app).getNextStartedActivity());
    }

    static Bundle resp(BaseResp resp, int errCode) {
        // Set before toBundle, so the code travels in the bundle.
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return bundle;
    }

    static List<Intent> broadcasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
    }

    static String lastBroadcast() {
        // Needs at least one broadcast; on an empty list get(-1) throws.
        return broadcasts().get(broadcasts().size() - 1).getAction();
    }

    @Test
    public void authShareAndMiniProgramResults() {
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.code = "wx-code-7";
        Activity entry = fromWeChat(resp(auth, BaseResp.ErrCode.ERR_OK));
        Intent token = broadcasts().get(broadcasts().size() - 1);
        assertEquals("WX_ACCESS_TOKEN", token.getAction());
        assertEquals("wx-code-7", token.getStringExtra("code"));
        // The login code goes out in a broadcast limited to the app's own package.
        assertEquals("com.lannonor.kandian", token.getPackage());
        assertTrue(entry.isFinishing());

        assertTrue(fromWeChat(resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_OK)).isFinishing());
        assertEquals("SHARE_SUCCEED", lastBroadcast());
        assertEquals("分享成功", latestToast());
        fromWeChat(resp(new SendMessageToWX.Resp(), BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("SHARE_FAIL", lastBroadcast());
        assertEquals("分享失败", latestToast());
        int sent = broadcasts().size();
        assertTrue(fromWeChat(resp(new SendAuth.Resp(), BaseResp.ErrCode.ERR_AUTH_DENIED)).isFinishing());
        assertEquals("微信授权失败", latestToast());
        // A denied login shows only a toast: the broadcast count stays where it was.
        assertEquals(sent, broadcasts().size());

        WXLaunchMiniProgram.Resp mini = new WXLaunchMiniProgram.Resp();
        // The extMsg text decides the result: "complete=1" sends a broadcast, while "open=1"
        // starts MainActivity with FLAG_ACTIVITY_NEW_TASK.
        mini.extMsg = "complete=1";
        assertTrue(fromWeChat(resp(mini, BaseResp.ErrCode.ERR_OK)).isFinishing());
        assertEquals("OPEN_WX_MINI_APP", lastBroadcast());
        mini.extMsg = "open=1";
        fromWeChat(resp(mini, BaseResp.ErrCode.ERR_OK));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // a mini program's "back to the app" message is only logged (a toast while logging is on)
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        show.message = new WXMediaMessage(new WXAppExtendObject("from=mini", (String) null));
        Bundle bundle = new Bundle();
        show.toBundle(bundle);
        fromWeChat(bundle);
        assertEquals("onReq launchMiniProResp.extInfo:from=mini", latestToast());
    }
}
