package com.lannonor.kandian.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.lannonor.kandian.model.UserInfo;

/**
 * The logged-in user and the token, kept across starts.
 */
public class UserCacheUtils {

    private static final String KEY_USER = "user_info";
    private static final String KEY_TOKEN = "user_token";

    /**
     * Never null: a blank (logged-out) UserInfo when none is saved.
     */
    public static UserInfo getUserInfo(Context context) {
        // fastjson gives null for null or empty text, which the next line turns into a blank
        // UserInfo.
        UserInfo userInfo = JSON.parseObject(ConfigUtils.getString(context, KEY_USER), UserInfo.class);
        return userInfo != null ? userInfo : new UserInfo();
    }

    /**
     * Stored as a JSON string, so only fields fastjson can write and read back survive a restart.
     */
    public static void saveUserInfo(Context context, UserInfo userInfo) {
        ConfigUtils.setString(context, KEY_USER, JSON.toJSONString(userInfo));
    }

    public static void cleanUserInfo(Context context) {
        // Only the user entry is cleared; the token is a separate key and needs clearToken as
        // well.
        ConfigUtils.setString(context, KEY_USER, null);
    }

    /** The saved token, "" when logged out. */
    public static String getToken(Context context) {
        // The "" default lets callers test for emptiness instead of null.
        return ConfigUtils.getString(context, KEY_TOKEN, "");
    }

    public static void setToken(Context context, String token) {
        ConfigUtils.setString(context, KEY_TOKEN, token);
    }

    public static void clearToken(Context context) {
        // Clears only the token key; the saved UserInfo stays until cleanUserInfo is called.
        ConfigUtils.setString(context, KEY_TOKEN, null);
    }
}
