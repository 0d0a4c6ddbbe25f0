package com.lannonor.kandian.model;

import java.io.Serializable;

/**
 * The signed-in user as the server sends it (login and get-user-info) and as the app caches it.
 * isLogin/isLogout are client state set at login and logout.
 */
public class UserInfo implements Serializable {
    /**
     * UserInfo is Serializable, so any new field must be serializable too.
     */
    public boolean isLogin;
    public boolean isLogout;
    public String token;
    public String user_id;
    public String user_name;
    public String phone;
    public int coin;
    public int todayCoin;
    /**
     * 1 = signed in today.
     */
    public int signStatus;
    /**
     * Days signed in a row.
     */
    public int signDay;
    /**
     * 1 = WeChat bound, 0 = not bound; wechatInfo is set only when bound.
     */
    public int wechat_bind;
    public WechatInfo wechatInfo;
    /**
     * Total withdrawn, shown as is.
     */
    public String totalCashed;

    /**
     * Serializable because it is held inside the Serializable UserInfo.
     */
    public static class WechatInfo implements Serializable {
        public String nickname;
        public String real_name;
        public String avatar;
    }
}
