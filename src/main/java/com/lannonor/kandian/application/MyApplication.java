/*
 * Holds the process-wide state of the app: the signature, the distribution channel, the current
 * user, the task map, the download URL list, the task manager and the news stack helper. onCreate
 * first publishes the instance. It then reads the channel from the manifest metadata and starts
 * the analytics SDK, the QbSdk web core and the ad SDK, in that order. The current user is kept in
 * memory and mirrored to a persistent cache through UserCacheUtils.
 */
package com.lannonor.kandian.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.lannonor.kandian.ads.AdSlotUtils;
import com.lannonor.kandian.ads.TTAdManagerHolder;
import com.lannonor.kandian.model.TaskInfo;
import com.lannonor.kandian.model.UserInfo;
import com.lannonor.kandian.stack.TaskStackHelper;
import com.lannonor.kandian.task.TaskManager;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.SignUtils;
import com.lannonor.kandian.utils.UserCacheUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MyApplication extends Application {
    private static final String TCP_SERVER = "mazu.3g.qq.com";
    private static final String TCP_SERVER_TEST = "mazutest.3g.qq.com";

    private UserInfo mUserInfo = new UserInfo();

    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before the
     * application is created.
     */
    public static MyApplication instance;
    private String sign;
    /**
     * Stays "default" only when the package lookup throws; otherwise it takes the UMENG_CHANNEL
     * metadata value, which is null if that key is missing.
     */
    private String channel="default";
    /**
     * Returned as the live map by getTaskInfoMaps, so callers read and change this same instance.
     */
    private HashMap<Integer, TaskInfo> taskCountHashMap = new HashMap<Integer, TaskInfo>();
    private TaskManager taskManager;
    private TaskStackHelper taskStackHelper;
    private ArrayList<String> downloadUrls=new ArrayList<>();
    public static synchronized MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Computed once at startup; getSign returns this cached value.
        sign=SignUtils.getSign(this);
        taskManager=new TaskManager();
        //获取配置的渠道信息
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            channel= appInfo.metaData.getString("UMENG_CHANNEL");
            DLog.v("MyApplication","channel="+ channel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs after the channel lookup so that analytics is started with the channel read from
        // the manifest.
        UMConfigure.init(this, "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        // Lets the web core be downloaded over non-Wi-Fi networks.
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.PreInitCallback preInitCallback = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean isX5) {
                //x5內核初始化完成回调接口，此接口回调并表示已经加载起来了x5，有可能特殊情况下x5内核加载失败，切换到系统内核。
                DLog.d("QbSdk", " X5内核 onViewInitFinished is " + isX5);

                // A throwaway WebView is built only to read the default user agent once the X5
                // core is ready, and the string is cached under "browser_ua"; the view is then
                // destroyed.
                WebView wb = new WebView(getApplicationContext());
                wb.layout(0, 0, 0, 0);
                WebSettings ws = wb.getSettings();
                String ua = ws.getUserAgentString();
                ConfigUtils.setString(getApplicationContext(), "browser_ua", ua);
                wb.destroy();
            }

            @Override
            public void onCoreInitFinished() {
                DLog.d("QbSdk", " X5内核 onCoreInitFinished");
            }
        };
        // Any exception from web core setup is caught and printed, so the remaining SDKs still
        // initialise.
        try {
            QbSdk.initX5Environment(getApplicationContext(), preInitCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 穿山甲提前初始化
        TTAdManagerHolder.init(this, true);
        // Runs after TTAdManagerHolder.init so that slot updates see an initialised ad manager.
        AdSlotUtils.update(this);

        // 新闻栈
        taskStackHelper = new TaskStackHelper();
    }

    /**
     * Filled lazily by getTtAdManager rather than in onCreate.
     */
    private TTAdManager ttAdManager;

    /**
     * A logged-in user is returned straight from memory. A user marked isLogout is returned
     * without reading the cache, so stale cached data cannot undo a logout. Any other
     * non-logged-in user is reloaded from the cache on every call, which picks up a login saved
     * elsewhere. When the field is null, it is loaded from the cache once.
     */
    public UserInfo getUserInfo() {
        if (mUserInfo == null) {
            mUserInfo = UserCacheUtils.getUserInfo(this);
        } else {
            if (mUserInfo.isLogout) {
                return mUserInfo;
            }
            if (!mUserInfo.isLogin) {
                mUserInfo = UserCacheUtils.getUserInfo(this);
            }
        }
        return mUserInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        // The new value is saved at once, so memory and cache stay in step.
        mUserInfo = userInfo;
        //保存到缓存中去
        updateUserInfo();
    }

    public void cleanUserInfo() {
        // A fresh user flagged isLogout makes getUserInfo stop reloading from the cache until
        // setUserInfo replaces it.
        mUserInfo = new UserInfo();
        mUserInfo.isLogout = true;
        //保存到缓存中去
        UserCacheUtils.cleanUserInfo(this);
    }

    public void updateUserInfo() {
        //保存到缓存中去
        UserCacheUtils.saveUserInfo(this,mUserInfo);
    }

    public String getSign() {
        return sign;
    }
    public String getChannel() {
        return channel;
    }

    public HashMap<Integer, TaskInfo> getTaskInfoMaps() {
        return taskCountHashMap;
    }

    public TaskManager getTaskManager() {
        return taskManager;
    }

    public TaskStackHelper getTaskStackHelper(){
        return taskStackHelper;
    }

    public ArrayList<String> getDownloadUrls() {
        return downloadUrls;
    }

    public TTAdManager getTtAdManager() {
        if(ttAdManager==null){
            // If the holder returns null, the lookup is simply tried again on the next call.
            ttAdManager=TTAdManagerHolder.get();
        }
        return ttAdManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can be
        // loaded by the time onCreate starts its SDKs.
        MultiDex.install(this);
    }
}
