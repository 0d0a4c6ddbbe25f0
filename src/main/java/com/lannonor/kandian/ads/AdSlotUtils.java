/*
 * Keeps the ad slot configuration as a map from place key to a list of AdSlotInfo. The map is
 * parsed from JSON stored under ad_slot_json or, when nothing is stored, from the bundled ad.json
 * asset. Lookups use the shared instance from getInstance, return null while Constants.isShowAd is
 * false, and parse lazily when the map is empty. updateSync, run on a background thread by update,
 * keeps the stored JSON at the highest version among the stored, asset and remote copies, and it
 * reparses after each replacement. Parsing also saves the appid values and the ad display flag
 * found under adinfo.
 */
package com.lannonor.kandian.ads;

import android.content.Context;
import android.text.TextUtils;

import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.utils.AssetsUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告槽位
 */
public class AdSlotUtils {

    /**
     * Single shared instance; it keeps the context passed on the first getInstance call.
     */
    private static AdSlotUtils mAdSlotUtils;
    private Context mContext;
    /**
     * Place key to its slots in JSON order; an empty map is what triggers lazy parsing in the
     * lookup methods.
     */
    private HashMap<String, List<AdSlotInfo>> adSlotInfoMaps = new HashMap<>();

    public AdSlotUtils(Context context) {
        this.mContext = context;
    }

    public synchronized static AdSlotUtils getInstance(Context context) {
        if (mAdSlotUtils == null) {
            mAdSlotUtils = new AdSlotUtils(context);
        }
        return mAdSlotUtils;
    }

    /**
     * Reads the JSON only when the top-level code is 200; any other code, or a JSONException,
     * leaves the map and settings as they were. A tt_appid entry is saved before
     * TTAdManagerHolder.init is called.
     */
    private synchronized void initAdSlotInfos() {
        String json = ConfigUtils.getString(mContext, "ad_slot_json");
        if (TextUtils.isEmpty(json)) {
            json = AssetsUtils.getAssetsFileString(mContext, "ad.json");
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt("code");
            if (code == 200) {
                JSONObject jsonAdInfo = jsonObject.optJSONObject("adinfo");
                if (jsonAdInfo != null) {
                    if (jsonAdInfo.has("tt_appid")) {
                        String tt_appid = jsonAdInfo.optString("tt_appid");
                        ConfigUtils.setString(mContext, "tt_appid", tt_appid);
                        TTAdManagerHolder.init(mContext, true);
                    }
                    if (jsonAdInfo.has("gdt_appid")) {
                        String gdt_appid = jsonAdInfo.optString("gdt_appid");
                        ConfigUtils.setString(mContext, "gdt_appid", gdt_appid);
                    }
                    if (jsonAdInfo.has("ad_display")) {
                        boolean ad_display = jsonAdInfo.optBoolean("ad_display");
                        Constants.setShowAd(mContext, ad_display);
                    }
                }
                JSONObject jsonPlaces = jsonObject.optJSONObject("places");
                Iterator<String> jsonPlacesKeys = jsonPlaces != null ? jsonPlaces.keys() : null;
                if (jsonPlacesKeys != null) {
                    // The map is cleared only once a places object exists, so a config without
                    // places keeps the previous slots.
                    adSlotInfoMaps.clear();
                    while (jsonPlacesKeys.hasNext()) {
                        String key = jsonPlacesKeys.next();
                        JSONArray jsonArray = jsonPlaces.optJSONArray(key);
                        // Keys whose array is missing or empty get no entry, so lookups for them
                        // return null.
                        if (jsonArray != null && jsonArray.length() > 0) {
                            List<AdSlotInfo> adSlotInfos = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.optJSONObject(i);
                                AdSlotInfo adSlotInfo = new AdSlotInfo();
                                adSlotInfo.slot_id = item.optString("slot_id");
                                adSlotInfo.slot_platform = item.optString("slot_platform");
                                adSlotInfo.slot_weight = item.optInt("slot_weight");
                                // The flag is set only on an exact, case-sensitive match of
                                // slot_platform. getAdSlotUtils and getRetryAdSlotUtils drop
                                // flagged slots, and getXiaoMiAdSlotUtils returns them.
                                adSlotInfo.isXiaoMi = "xiaomi".equals(adSlotInfo.slot_platform);
                                adSlotInfos.add(adSlotInfo);
                            }
                            adSlotInfoMaps.put(key, adSlotInfos);
                            DLog.d("AdSlotUtils", key + ":" + adSlotInfos.size());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized List<AdSlotInfo> getAdSlotUtils(String adKey) {
        // Returns a new list of the key's slots without isXiaoMi ones, which may be empty; null
        // means ads are off, no slots loaded or the key is unknown.
        if (Constants.isShowAd(mContext)) {
            if (adSlotInfoMaps == null || adSlotInfoMaps.size() == 0) {
                initAdSlotInfos();
            }
            if (adSlotInfoMaps != null && adSlotInfoMaps.size() > 0) {
                List<AdSlotInfo> adSlotInfos = adSlotInfoMaps.get(adKey);
                if (adSlotInfos != null) {
                    List<AdSlotInfo> adInfoList = new ArrayList<>();
                    for (AdSlotInfo adSlotInfo : adSlotInfos) {
                        if (!adSlotInfo.isXiaoMi) {
                            adInfoList.add(adSlotInfo);
                        }
                    }
                    return adInfoList;
                }
            }
        }
        return null;
    }

    /**
     * 对于重试的广告
     * adIds 排除相同的广告
     */
    public synchronized List<AdSlotInfo> getRetryAdSlotUtils(String adKey, List<String> adIds) {
        // Same as getAdSlotUtils, but it also drops slots whose slot_id is in adIds, e.g. slots A,
        // B, C with adIds [B] give [A, C]; adIds must be non-null once the key has slots.
        if (Constants.isShowAd(mContext)) {
            if (adSlotInfoMaps == null || adSlotInfoMaps.size() == 0) {
                initAdSlotInfos();
            }
            if (adSlotInfoMaps != null && adSlotInfoMaps.size() > 0) {
                List<AdSlotInfo> adSlotInfos = adSlotInfoMaps.get(adKey);
                if (adSlotInfos != null) {
                    List<AdSlotInfo> adInfoList = new ArrayList<>();
                    for (AdSlotInfo adSlotInfo : adSlotInfos) {
                        if (!adSlotInfo.isXiaoMi && !adIds.contains(adSlotInfo.slot_id)) {
                            adInfoList.add(adSlotInfo);
                        }
                    }
                    return adInfoList;
                }
            }
        }
        return null;
    }

    //获取小米平台的广告位
    public synchronized AdSlotInfo getXiaoMiAdSlotUtils(String adKey) {
        // Returns the first isXiaoMi slot for the key in JSON order, or null under the same
        // conditions as getAdSlotUtils or when the key has no such slot.
        if (Constants.isShowAd(mContext)) {
            if (adSlotInfoMaps == null || adSlotInfoMaps.size() == 0) {
                initAdSlotInfos();
            }
            if (adSlotInfoMaps != null && adSlotInfoMaps.size() > 0) {
                List<AdSlotInfo> adSlotInfos = adSlotInfoMaps.get(adKey);
                if (adSlotInfos != null) {
                    for (AdSlotInfo adSlotInfo : adSlotInfos) {
                        if (adSlotInfo.isXiaoMi) {
                            return adSlotInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs updateSync on a new thread because updateSync waits for the HTTP result; each call
     * starts its own thread.
     */
    public static void update(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateSync(context);
            }
        }).start();
    }

    /**
     * 更新广告位数据
     * 1.如果本地有数据，与assets数据比较版本，取较新的
     * 2.如果本地没有数据，使用assets的数据
     * 3.远程获取数据，版本更新时更新
     */
    public static void updateSync(Context context) {
        try {
            // Version of the stored JSON; a missing version field reads as 0.
            int localVersion = 0;//本地数据版本
            //本地获取数据
            String json = ConfigUtils.getString(context, "ad_slot_json");
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                localVersion = jsonObject.optInt("version");
                //	如果assets版本高于本地版本，更新为assets版本
                String defaultJson = AssetsUtils.getAssetsFileString(context, "ad.json");
                JSONObject defaultObj = new JSONObject(defaultJson);
                int defaultJsonVersion = defaultObj.optInt("version");
                // Example: stored version 3 with asset version 5 stores the asset JSON and raises
                // localVersion to 5; an asset at version 3 or lower is ignored.
                if (defaultJsonVersion > localVersion) {
                    ConfigUtils.setString(context, "ad_slot_json", defaultJson);//更新为Assets的json数据
                    AdSlotUtils.getInstance(context).initAdSlotInfos();
                    DLog.d("AdSlotUtils", "更新为Assets中的广告数据");
                    localVersion = defaultJsonVersion;
                }
            } else {
                // With nothing stored, the asset JSON is stored and parsed unconditionally.
                String defaultJson = AssetsUtils.getAssetsFileString(context, "ad.json");
                JSONObject defaultObj = new JSONObject(defaultJson);
                localVersion = defaultObj.optInt("version");
                ConfigUtils.setString(context, "ad_slot_json", defaultJson);//设置为Assets的json数据
                AdSlotUtils.getInstance(context).initAdSlotInfos();
                DLog.d("AdSlotUtils", "设置默认的广告数据");
            }

            //请求远程获取数据
            String onlineJson = OkHttpUtils.okHttpGet("");
            DLog.d("AdSlotUtils", "update: " + onlineJson);
            // The remote copy replaces the stored one only when its version is strictly higher
            // than localVersion, e.g. 6 over 5; an equal version is skipped.
            if (!TextUtils.isEmpty(onlineJson)) {
                JSONObject jsonObject = new JSONObject(onlineJson);
                int onlineVersion = jsonObject.optInt("version");
                if (onlineVersion > localVersion) {
                    // adinfo settings are applied here without the code 200 check, and
                    // initAdSlotInfos below applies them again when the code is 200.
                    JSONObject jsonAdInfo = jsonObject.optJSONObject("adinfo");
                    if (jsonAdInfo != null) {
                        if (jsonAdInfo.has("tt_appid")) {
                            String tt_appid = jsonAdInfo.optString("tt_appid");
                            ConfigUtils.setString(context, "tt_appid", tt_appid);
                            TTAdManagerHolder.init(context, true);
                        }
                        if (jsonAdInfo.has("gdt_appid")) {
                            String gdt_appid = jsonAdInfo.optString("gdt_appid");
                            ConfigUtils.setString(context, "gdt_appid", gdt_appid);
                        }
                        if (jsonAdInfo.has("ad_display")) {
                            boolean ad_display = jsonAdInfo.optBoolean("ad_display");
                            Constants.setShowAd(context, ad_display);
                        }
                    }
                    ConfigUtils.setString(context, "ad_slot_json", onlineJson);//更新为云端的json数据
                    AdSlotUtils.getInstance(context).initAdSlotInfos();
                    DLog.d("AdSlotUtils", "更新云端的广告数据");
                }
            }
        } catch (JSONException e) {
            // A parse failure anywhere above, including in the stored or asset JSON, ends the
            // method before any later step, so the remote fetch may never run.
            e.printStackTrace();
        }
    }
}
