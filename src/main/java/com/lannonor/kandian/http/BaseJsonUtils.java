/*
 * Builds the device and user parameters shared by requests, either as JSONObjects or appended to a
 * URL query string. Login state, user id, channel and sign come from the MyApplication singleton,
 * and hardware and network details come from DeviceUtils, NetworkUtil and Build. getBaseJsonObject
 * and getBaseCpdJsonObject use different key names for overlapping data. The CPD variant also
 * packs several values into one URL-encoded "topics" string.
 */
package com.lannonor.kandian.http;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DeviceUtils;
import com.lannonor.kandian.utils.NetworkUtil;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseJsonUtils {

    public static JSONObject getBaseJsonObject(Context context) {
        JSONObject object = new JSONObject();

        try {
            object.put("client_type", 1);
            // user_id is added only when the stored user info says logged in; otherwise the key is
            // absent, not empty.
            if (MyApplication.getInstance().getUserInfo().isLogin) {
                object.put("user_id", MyApplication.getInstance().getUserInfo().user_id);
            }
            object.put("channel", MyApplication.getInstance().getChannel());
            // channel and channel_name both carry the same getChannel value.
            object.put("channel_name", MyApplication.getInstance().getChannel());
            object.put("v1_sign", MyApplication.getInstance().getSign());
            object.put("v1_ver", 100);
            object.put("api_ver", 1);

            // The operator lookups get their own try blocks, so if one fails an empty string is
            // stored and the later fields are still filled.
            try {
                object.put("mobileOperator", DeviceUtils.getSimOperator(context));
            } catch (Exception e) {
                e.printStackTrace();
                object.put("mobileOperator", "");
            }

            try {
                object.put("mobileOperatorName", DeviceUtils.getSimOperatorName(context));
            } catch (Exception e) {
                e.printStackTrace();
                object.put("mobileOperatorName", "");
            }

            object.put("deviceid", DeviceUtils.getAndroidId(context));

            object.put("mac", DeviceUtils.getMac(context));

            object.put("imsi", DeviceUtils.getImsi(context));
            object.put("imei", DeviceUtils.getImei(context));

            object.put("net_type", DeviceUtils.getNetType(context));

            object.put("os_version", Build.VERSION.RELEASE);

            object.put("model", Build.MODEL);
            object.put("brand", Build.BRAND);
        } catch (JSONException e) {
            // A JSONException stops filling at that point, and the partly filled object is still
            // returned.
            e.printStackTrace();
        }
        return object;
    }

    /**
     * CPD上报参数
     * 
     * @param context
     * @return
     */
    public static JSONObject getBaseCpdJsonObject(Context context) {
        JSONObject object = new JSONObject();

        try {
            if (MyApplication.getInstance().getUserInfo().isLogin) {
                object.put("user_id", MyApplication.getInstance().getUserInfo().user_id);
            }
            object.put("device_id", DeviceUtils.getAndroidId(context));
            object.put("device_mac", DeviceUtils.getMac(context));
            object.put("device_imsi", DeviceUtils.getImsi(context));
            object.put("device_imei", DeviceUtils.getImei(context));

            object.put("os_version", Build.VERSION.RELEASE);

            object.put("device_model", Build.MODEL);
            object.put("device_vendor", Build.BRAND);

            // Height comes first, so a display 1080 wide and 1920 tall gives "1920x1080".
            object.put("screen_size", DeviceUtils.getDeviceHeight(context) + "x" + DeviceUtils.getDeviceWidth(context));

            object.put("ua", ConfigUtils.getString(context, "browser_ua"));

            object.put("sptype", DeviceUtils.getSpType(context));

            object.put("connectiontype", NetworkUtil.getConnectiontype2(context));

            StringBuilder b = new StringBuilder();
            // Build.getSerial is called only on API 26 or newer with READ_PHONE_STATE granted,
            // because it needs that permission there; in every other case DeviceUtils supplies the
            // serial.
            String serialno = Build.VERSION.SDK_INT >=Build.VERSION_CODES.O
                    && ActivityCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE)== PackageManager.PERMISSION_GRANTED ? Build.getSerial() : DeviceUtils.getSerialNumber();
            b.append("serialno=" + serialno);
            b.append("&api_level=" + Build.VERSION.SDK_INT);
            b.append("&versionCode=100");
            b.append("&dip=" + DeviceUtils.getDeviceDpi(context));// 设备像素比
            // The query-style string, such as serialno=abc&api_level=28&versionCode=100&dip=...,
            // is encoded as a whole, so '=' and '&' become %3D and %26 inside this one JSON value.
            object.put("topics", URLEncoder.encode(b.toString(), "utf-8"));

        } catch (Exception e) {
            // Any Exception, including one from URLEncoder or a DeviceUtils call, ends filling
            // early, and the object is returned with the fields put so far.
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The parameters start a new query when url has no '?', and are joined with '&' otherwise. For
     * example, "/news" becomes "/news?user_id=...&client_type=1&v1_ver=100&channel=...". Values
     * are not URL-encoded, and a null url throws NullPointerException.
     */
    public static String fixUrl(String url) {
        String result = null;
        if (!url.contains("?")) {
            result = url + "?user_id=" + MyApplication.getInstance().getUserInfo().user_id + "&client_type=1"
                    + "&v1_ver=100" + "&channel=" + MyApplication.getInstance().getChannel();
        } else {
            result = url + "&user_id=" + MyApplication.getInstance().getUserInfo().user_id + "&client_type=1"
                    + "&v1_ver=100" + "&channel=" + MyApplication.getInstance().getChannel();
        }
        return result;
    }

    /**
     * Same as fixUrl, but an imei parameter is placed between v1_ver and channel.
     */
    public static String fixUrlWhitImei(Context context, String url) {
        String result = null;
        if (!url.contains("?")) {
            result = url + "?user_id=" + MyApplication.getInstance().getUserInfo().user_id + "&client_type=1"
                    + "&v1_ver=100" + "&imei=" + DeviceUtils.getImei(context) + "&channel="
                    + MyApplication.getInstance().getChannel();
        } else {
            result = url + "&user_id=" + MyApplication.getInstance().getUserInfo().user_id + "&client_type=1"
                    + "&v1_ver=100" + "&imei=" + DeviceUtils.getImei(context) + "&channel="
                    + MyApplication.getInstance().getChannel();
        }
        return result;
    }
}
