/*
 * Robolectric tests that drive the account screens end to end: SMS login from the me tab, the
 * login screen's refusals and countdown, a refused token, renaming, logout, and WeChat binding
 * with a real-name change. Each test starts activities through helpers inherited from AppTest,
 * acts by tapping labelled views, and waits on toasts or activity state. TestServers answers the
 * app's requests and is then queried to see what the server stored. Login state is checked on
 * screen, in MyApplication, and through a fresh MyApplication built by userAfterRestart.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lannonor.kandian.activity.BindWechatActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.activity.PersonalInformationActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dialog.LogoutDialog;
import com.lannonor.kandian.dialog.NicknameDialog;
import com.lannonor.kandian.model.UserInfo;
import com.lannonor.kandian.utils.UserCacheUtils;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 SMS login, J5 profile, J6 logout, J7 WeChat binding. */
@Config(qualifiers = "w360dp-h800dp")
public class AccountTest extends AppTest {

    /** The me tab of the home screen, shown. */
    static View meTab(HomeActivity home) {
        // Switches to the me page by tapping its label, then returns the root of the view holding
        // ll_user so callers can search the whole window.
        tap(home.getWindow().getDecorView(), "我的");
        return home.findViewById(R.id.ll_user).getRootView();
    }

    /** The process started again: a new Application reading what the last one saved. */
    static UserInfo userAfterRestart() throws Exception {
        // The new MyApplication is never created by the framework, so its onCreate does not run.
        // The attached base context is its only link to the running instance, so the UserInfo it
        // returns reflects what was stored through that context.
        MyApplication app = new MyApplication();
        // attachBaseContext is protected on ContextWrapper, so it is reached by reflection and
        // made accessible before the call.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, RuntimeEnvironment.getApplication().getBaseContext());
        return app.getUserInfo();
    }

    @Test
    public void smsLoginFromMeTabUpdatesTabsAndSurvivesRestart() throws Exception {
        HomeActivity home = home();
        View me = meTab(home);
        tap(me, "点击登录");
        LoginActivity login = (LoginActivity) startNext();
        // Builds an 11-digit number that differs between runs. Microseconds from nanoTime are
        // taken modulo 10^8 and zero-padded to 8 digits, so 1234567 becomes "13701234567".
        String phone = "137" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        TextView send = login.findViewById(R.id.btn_send_code);
        send.performClick();
        waitUntil(() -> "验证码已发送".equals(latestToast()));
        // Once the sent toast has arrived, the countdown label must still read 59 seconds.
        assertEquals("59秒后重发", send.getText().toString());
        ((EditText) login.findViewById(R.id.et_verifi_code)).setText(TestServers.smsCode(phone));
        ((CheckBox) login.findViewById(R.id.cb_checked)).setChecked(true);
        login.findViewById(R.id.tv_login).performClick();
        waitUntil(login::isFinishing);
        assertEquals("登录成功", latestToast());

        // substring(7) is the last four digits. For 13701234567 the expected name is 用户4567 and
        // the masked phone is 137****4567.
        String name = "用户" + phone.substring(7);
        assertEquals(name, ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("手机号 : " + phone.substring(0, 3) + "****" + phone.substring(7),
                ((TextView) me.findViewById(R.id.tv_user_id)).getText().toString());
        tap(home.getWindow().getDecorView(), "任务");
        // Page index 1 of the home ViewPager is the tasks tab. Logged out, the same tap only
        // toasts, as logoutClearsUserAndTabs checks.
        assertEquals("the tasks tab opens once logged in", 1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());

        // Read back through a new application object, the login must keep the phone and the
        // server-issued token, and UserCacheUtils must hold that same token.
        UserInfo saved = userAfterRestart();
        assertTrue(saved.isLogin);
        assertEquals(phone, saved.phone);
        assertEquals(TestServers.user(phone).getString("token"), saved.token);
        assertEquals(saved.token, UserCacheUtils.getToken(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loginRefusesBadInputCountsDownAndKeepsScreenOnFailedReply() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        EditText phone = login.findViewById(R.id.et_phone);
        EditText code = login.findViewById(R.id.et_verifi_code);
        TextView send = login.findViewById(R.id.btn_send_code);
        TextView submit = login.findViewById(R.id.tv_login);

        // Ten digits starting with 2 must be refused locally. The toast is checked with no wait,
        // and the send button stays enabled.
        phone.setText("2370000123");
        send.performClick();
        assertEquals("请输入正确的手机号", latestToast());
        assertTrue(send.isEnabled());

        String number = "136" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
        phone.setText(number);
        send.performClick();
        waitUntil(() -> TestServers.smsCode(number) != null);
        assertFalse(send.isEnabled());
        // The label reads 59 just after sending, so after 55 more seconds a single digit remains
        // and the button is still disabled. Six further seconds end the countdown and re-enable it
        // with the resend label.
        idleFor(55000);
        assertTrue(send.getText().toString().matches("\\d秒后重发"));
        assertFalse(send.isEnabled());
        idleFor(6000);
        assertEquals("重新获取", send.getText().toString());
        assertTrue(send.isEnabled());

        // These three submits are asserted without waiting, so each refusal happens on the device.
        // They cover the unticked agreement box, the empty code, and a code that was sent to a
        // different number.
        submit.performClick();
        assertEquals("请阅读并同意用户协议和隐私政策", latestToast());
        ((CheckBox) login.findViewById(R.id.cb_checked)).setChecked(true);
        submit.performClick();
        assertEquals("验证码和手机号不匹配", latestToast());
        phone.setText("13722223333");
        code.setText(TestServers.smsCode(number));
        submit.performClick();
        assertEquals("验证码和手机号不匹配", latestToast());

        phone.setText(number);
        String wrong = TestServers.smsCode(number).equals("000000") ? "111111" : "000000";
        code.setText(wrong);
        submit.performClick();
        // The login button is disabled while the request is pending and enabled again once the
        // server's refusal arrives.
        assertFalse(submit.isEnabled());
        waitUntil(submit::isEnabled);
        assertEquals("验证码错误", latestToast());
        assertFalse(login.isFinishing());
        assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
        assertNull(TestServers.user(number));
    }

    @Test
    public void testPhoneWhoseTokenTheServerRefusesIsToldWhyAndStays() throws Exception {
        // setToken returns the previous token, which the finally block puts back so later tests
        // find the test phone unchanged.
        String token = TestServers.setToken(TestServers.TEST_PHONE, "token-expired");
        try {
            LoginActivity login = start(LoginActivity.class);
            ((EditText) login.findViewById(R.id.et_phone)).setText(TestServers.TEST_PHONE);
            // No code is typed and the agreement box is left unticked, yet the expected toast is
            // the server's answer. This phone is therefore expected to pass the local checks and
            // reach the server.
            login.findViewById(R.id.tv_login).performClick();
            waitUntil(() -> latestToast() != null);
            assertEquals("登录已失效，请重新登录", latestToast());
            assertFalse(login.isFinishing());
            assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
        } finally {
            TestServers.setToken(TestServers.TEST_PHONE, token);
        }
    }

    /** Opens the profile from the me tab of a new home screen, for the user logged in now. */
    private static ActivityController<PersonalInformationActivity> profile() throws Exception {
        // Tapping the current user name on the me tab starts the profile. The intent is taken from
        // the shadow application and built with setup(), so the returned controller can still
        // pause and resume it.
        View me = meTab(home());
        tap(me, MyApplication.getInstance().getUserInfo().user_name);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(PersonalInformationActivity.class, next).setup();
    }

    @Test
    public void profileRenamesOnServerAndEmptyTextKeepsName() throws Exception {
        String phone = loginNewUser();
        PersonalInformationActivity profile = profile().get();
        View screen = profile.getWindow().getDecorView();
        assertTrue(texts(screen).containsAll(java.util.Arrays.asList("用户" + phone.substring(7),
                phone.substring(0, 3) + "****" + phone.substring(7), "点击绑定")));

        tap(screen, "用户" + phone.substring(7));
        Dialog dialog = shown(NicknameDialog.class);
        assertEquals("修改昵称", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.modify_nickname_edit)).setText("小明");
        tap(dialog.getWindow().getDecorView(), "确定");
        waitUntil(() -> "个人信息修改成功".equals(latestToast()));
        assertEquals("小明", TestServers.user(phone).getString("user_name"));
        assertEquals("小明", ((TextView) profile.findViewById(R.id.tv_name)).getText().toString());

        // An empty name is refused with a toast that is checked at once, and the server keeps the
        // previous name.
        tap(screen, "小明");
        ((EditText) shown(NicknameDialog.class).findViewById(R.id.modify_nickname_edit)).setText("");
        tap(shown(NicknameDialog.class).getWindow().getDecorView(), "确定");
        assertEquals("为空保持不变", latestToast());
        assertEquals("小明", TestServers.user(phone).getString("user_name"));
    }

    @Test
    public void logoutClearsUserAndTabs() throws Exception {
        loginNewUser();
        HomeActivity home = home();
        View me = meTab(home);
        tap(me, MyApplication.getInstance().getUserInfo().user_name);
        Activity profile = startNext();
        // The first tap only opens LogoutDialog; the button inside the dialog confirms.
        tap(profile.getWindow().getDecorView(), "退出登录");
        tap(shown(LogoutDialog.class).getWindow().getDecorView(), "退出登录");
        assertTrue(profile.isFinishing());
        assertEquals("点击登录", ((TextView) me.findViewById(R.id.tv_name)).getText().toString());
        // Logout must clear the persisted login as well as the cached token, which reads back as
        // the empty string.
        assertFalse(userAfterRestart().isLogin);
        assertEquals("", UserCacheUtils.getToken(RuntimeEnvironment.getApplication()));
        // Logged out, the tasks tab refuses with a toast and starts LoginActivity instead of
        // switching pages.
        tap(home.getWindow().getDecorView(), "任务");
        assertEquals("请先登录", latestToast());
        assertEquals(LoginActivity.class, startNext().getClass());
    }

    /** WeChat's answer to the app's auth request, as WeChat hands it to the app's WXEntryActivity. */
    private static Activity wechatAnswers(int errCode, String code) throws Exception {
        // The reply is written into a Bundle in the form the WeChat SDK reads back, and state
        // bind_wechat ties it to the binding request.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = "bind_wechat";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = "com.lannonor.kandian.wxapi.WXEntryActivity";
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        args.bundle = bundle;
        // The SDK takes the sender's package name from this context. The wrapper reports WeChat's
        // package while every other call goes to the test application.
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        assertTrue(MMessageActV2.send(wechat, args));
        return startNext();
    }

    @Test
    public void bindWechatWithoutWechatAppTellsUserThenBindsTheCodeWechatSends() throws Exception {
        String phone = loginNewUser();
        ActivityController<PersonalInformationActivity> controller = profile();
        // The profile is paused before binding so that controller.resume() later brings it back,
        // after which the WeChat status label is checked.
        PersonalInformationActivity profile = controller.pause().get();
        tap(profile.getWindow().getDecorView(), "点击绑定");
        BindWechatActivity bind = (BindWechatActivity) startNext();
        // No WeChat app is installed under Robolectric, so BindWechatActivity shows the
        // not-installed toast but stays open to receive the reply.
        assertEquals("您还没有安装微信", latestToast());

        // A cancelled authorization must close the entry screen, show the failure toast, and leave
        // wechat_bind at 0 on the server.
        Activity entry = wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null);
        assertTrue(entry.isFinishing());
        assertEquals("微信授权失败", latestToast());
        assertEquals(0, TestServers.userInt(phone, "wechat_bind"));

        // A successful reply carries a code. The binding activity finishes only after the server
        // has recorded the bind.
        entry = wechatAnswers(BaseResp.ErrCode.ERR_OK, "wx-code-" + phone);
        assertTrue(entry.isFinishing());
        waitUntil(bind::isFinishing);
        assertEquals(1, TestServers.userInt(phone, "wechat_bind"));
        controller.resume();
        String wechatName = "微信用户" + phone.substring(7);
        assertEquals(wechatName, ((TextView) profile.findViewById(R.id.tv_wechat_status)).getText().toString());

        tap(profile.getWindow().getDecorView(), "真实姓名");
        // The same NicknameDialog serves the real-name field and is told apart only by its title.
        assertEquals("修改真实姓名", ((TextView) shown(NicknameDialog.class).findViewById(R.id.tv_title)).getText().toString());
        ((EditText) shown(NicknameDialog.class).findViewById(R.id.modify_nickname_edit)).setText("王小明");
        tap(shown(NicknameDialog.class).getWindow().getDecorView(), "确定");
        // No toast is checked here; the test waits until the server record holds the new real
        // name.
        waitUntil(() -> "王小明".equals(TestServers.user(phone).getString("real_name")));
    }
}
