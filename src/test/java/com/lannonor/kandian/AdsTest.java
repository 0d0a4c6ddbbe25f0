/*
 * Robolectric tests for the ad places. Each test overwrites the stored ad config with places built
 * from slot() and rebuilds the slots through storeAdConfig. It then opens the screens that show
 * each kind and reads back the text the rendered ads show, including the slot id. Banner, splash,
 * feed, article page, sign dialog, reward video, interstitial, API interstitial and full-screen
 * video are covered. Most places list a first slot that fails, so the retry to the next slot is
 * exercised.
 */
package com.lannonor.kandian;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.lannonor.kandian.activity.ArticleMainActivity;
import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.activity.LotteryActivity;
import com.lannonor.kandian.ads.AdSlotInfo;
import com.lannonor.kandian.ads.AdSlotUtils;
import com.lannonor.kandian.ads.ApiAdInfo;
import com.lannonor.kandian.ads.BannerAdInfo;
import com.lannonor.kandian.ads.BannerAdUtils;
import com.lannonor.kandian.ads.ChaPingInfo;
import com.lannonor.kandian.ads.ChaPingUtils;
import com.lannonor.kandian.ads.FullVideoInfo;
import com.lannonor.kandian.ads.FullVideoUtils;
import com.lannonor.kandian.ads.InterstitialAdActivity;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.Constants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J33: the ad places, each kind through the stand-in SDKs into the screens that show it. */
public class AdsTest extends AppTest {

    static String slot(String id, String platform, int weight) {
        // For example, slot("tt_feed", "toutiao", 100) gives
        // {"slot_id":"tt_feed","slot_platform":"toutiao","slot_weight":100}. The tests pass an
        // empty id for a slot that is expected to fail, so the next slot is tried.
        return "{\"slot_id\":\"" + id + "\",\"slot_platform\":\"" + platform + "\",\"slot_weight\":" + weight + "}";
    }

    /**
     * Stores an ad config of this version as the app keeps one, after the start's own update
     * has stored assets/ad.json, then runs the update as the next start does.
     */
    void storeAdConfig(int version, String places) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Waiting for a non-empty stored config keeps the test's write from landing before the
        // start's own.
        waitUntil(() -> !TextUtils.isEmpty(ConfigUtils.getString(app, "ad_slot_json")));
        ConfigUtils.setString(app, "ad_slot_json", "{\"code\":200,\"version\":" + version
                + ",\"adinfo\":{\"tt_appid\":\"tt\",\"gdt_appid\":\"gdt\",\"ad_display\":true},\"places\":{" + places + "}}");
        resetAdSlots();
        AdSlotUtils.updateSync(app);
    }


    static List<String> ids(List<AdSlotInfo> slots) {
        List<String> ids = new ArrayList<>();
        for (AdSlotInfo slot : slots) {
            ids.add(slot.slot_id);
        }
        return ids;
    }


    /** The view with this id in the nearest parent of the text that has one. */
    static View near(View root, String text, int id) {
        View view = find(root, text);
        // Climbs parents until one contains the id, so it relies on some ancestor of the text
        // having that id.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    /** Taps the row (the nearest clickable parent) that shows this text. */
    static void clickRow(View root, String text) {
        View view = find(root, text);
        // Climbs to the nearest view with a click listener, which may be the text view itself.
        // idleFor(10) then lets work posted by the click run.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idleFor(10);
    }

    static String dialogTexts() {
        return texts(latestDialog().getWindow().getDecorView()).toString();
    }

    @Test
    public void storedConfigVersionWeightRetryListAndBanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A version-0 config does not replace what is already stored, so the banner slots remain
        // tt_banner_01 then tte_banner_01.
        storeAdConfig(0, "\"banner\":[" + slot("tt_old", "toutiao", 100) + "]");
        assertEquals(Arrays.asList("tt_banner_01", "tte_banner_01"),
                ids(AdSlotUtils.getInstance(app).getAdSlotUtils("banner")));
        storeAdConfig(1, "\"banner\":[" + slot("tt_never", "toutiao", 0) + ","
                + slot("tte_banner", "toutiao_express", 100) + "," + slot("tt_banner", "toutiao", 100) + "]");
        AdSlotUtils slots = AdSlotUtils.getInstance(app);
        // Version 1 takes over and keeps the listed order, including the weight-0 slot. The retry
        // list for a failed tte_banner drops only that id, and a place the config omits gives
        // null.
        assertEquals(Arrays.asList("tt_never", "tte_banner", "tt_banner"), ids(slots.getAdSlotUtils("banner")));
        assertEquals(Arrays.asList("tt_never", "tt_banner"),
                ids(slots.getRetryAdSlotUtils("banner", Arrays.asList("tte_banner"))));
        assertNull(slots.getAdSlotUtils("splash"));

        // weight 0 is never drawn: the express banner loads and renders into the container
        Activity activity = start(LotteryActivity.class);
        List<BannerAdInfo> banners = new ArrayList<>();
        BannerAdUtils.getInstance(activity).loadAd(1, new BannerAdUtils.OnAdLoadListener() {
            @Override
            public void onAdLoadSucceed(List<BannerAdInfo> infos) {
                banners.addAll(infos);
            }

            @Override
            public void onAdLoadFail() {
            }
        });
        waitUntil(() -> banners.size() == 1);
        FrameLayout container = new FrameLayout(activity);
        BannerAdUtils.initView(activity, banners.get(0), container);
        idleFor(10);
        assertEquals("[广告 tte_banner\n横幅模板广告 1]", texts(container).toString());

        // a config with no places object gives no slots instead of a crash
        ConfigUtils.setString(app, "ad_slot_json", "{\"code\":200,\"version\":3}");
        resetAdSlots();
        assertNull(AdSlotUtils.getInstance(app).getAdSlotUtils("banner"));

        Constants.setShowAd(app, false);
        // The instance obtained earlier answers null once ads are switched off, so the switch is
        // read at lookup time rather than when the instance was made.
        assertNull(slots.getAdSlotUtils("banner"));
    }

    @Test
    public void splashRetriesTheOtherSlotThenHome() throws Exception {
        // The gdt slot has an empty id and fails, so the splash container shows tt_splash.
        storeAdConfig(2, "\"splash\":[" + slot("", "gdt", 100) + "," + slot("tt_splash", "toutiao", 100) + "]");
        Application app = RuntimeEnvironment.getApplication();
        ConfigUtils.setBoolean(app, "agree_privacy", true);
        Activity main = start(MainActivity.class);
        assertEquals("[广告 tt_splash\n开屏广告]", texts(main.findViewById(R.id.splash_container)).toString());
        // After 3 s of idle time the splash ends, MainActivity finishes, and HomeActivity is the
        // next activity started.
        idleFor(3000);
        assertTrue(main.isFinishing());
        assertEquals(HomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // a newer config turns ads off while the first slot loads: home when it fails
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onActivityPostCreated")) {
                        Constants.setShowAd(app, false);
                    }
                    return null;
                }));
        // MainActivity is already finishing when start returns, so no second slot is shown once
        // ads are off.
        assertTrue(start(MainActivity.class).isFinishing());
    }

    @Test
    public void feedAdRetriedShownAndDislikedThenArticlePageAds() throws Exception {
        // The same two-slot list serves both single- and multi-image article rows, so whichever
        // row kind gets the ad falls back to tt_feed.
        String feed = "[" + slot("", "gdt", 100) + "," + slot("tt_feed", "toutiao", 100) + "]";
        storeAdConfig(2, "\"article_list\":" + feed + ",\"article_list_multi_image\":" + feed
                + ",\"article_detail\":[" + slot("tte_detail", "toutiao_express", 100) + "],\"article_recommend\":["
                + slot("gdt_recommend", "gdt", 100) + "]");
        View feedRoot = start(ArticleMainActivity.class).getWindow().getDecorView();
        waitUntil(() -> find(feedRoot, "广告 tt_feed") != null);
        assertTrue(texts(feedRoot).toString().contains("刚刚, 信息流广告 1, 广告 tt_feed"));

        // The close button next to the ad opens a dislike list. Picking its first item must remove
        // the ad row.
        near(feedRoot, "广告 tt_feed", R.id.iv_close).performClick();
        idleFor(10);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        idleFor(10);
        assertNull(find(feedRoot, "信息流广告 1"));

        clickRow(feedRoot, "军营开放日，市民近距离走进军营");
        Activity detail = startNext();
        View page = detail.getWindow().getDecorView();
        android.webkit.WebView web = ArticlePageTest.web(detail);
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand before waiting
        // for the recommended-list ad.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        waitUntil(() -> find(page, "广告 gdt_recommend\n原生模板广告 5") != null);
        // article_detail fills native_container with the express ad, while the article_recommend
        // ad heads the recommended list.
        assertEquals("[广告 tte_detail\n信息流模板广告 1]", texts(page.findViewById(R.id.native_container)).toString());
        assertTrue(texts(page.findViewById(R.id.rv_recommend)).toString().startsWith("[广告 gdt_recommend\n原生模板广告 1, "));
    }

    @Test
    public void signDialogAdAndRewardVideoTaskRetriesItsOwnPlace() throws Exception {
        String phone = loginNewUser();
        storeAdConfig(2, "\"sign\":[" + slot("tt_sign", "toutiao", 100) + "],\"reward_video\":["
                + slot("", "toutiao", 100) + "," + slot("tt_video", "toutiao", 100) + "]");
        View root = home().getWindow().getDecorView();
        waitUntil(() -> find(root, "看视频领金币") != null);
        root.findViewById(R.id.btn_sign).performClick();
        // The sign dialog is found among all shown dialogs by the text in its ad container and is
        // closed from inside the wait.
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View ad = dialog.findViewById(R.id.ad_container);
                if (ad != null && dialog.isShowing() && texts(ad).toString().equals("[信息流广告 1, 广告 tt_sign]")) {
                    dialog.findViewById(R.id.iv_close).performClick();
                    return true;
                }
            }
            return false;
        });

        // The first reward_video slot has an empty id, so the video dialog shows tt_video. The
        // place retried is the task's own place, not the sign place.
        near(root, "看视频领金币", R.id.btn_action).performClick();
        idleFor(10);
        assertEquals("[广告 tt_video\n视频广告播放中]", dialogTexts());
        // After 5 s the video ends and the reward is submitted. Task type 3's count in the
        // application task map becomes 1, matching the server's count.
        idleFor(5000);
        waitUntil(() -> MyApplication.getInstance().getTaskInfoMaps().get(3).count == 1);
        assertEquals(1, TestServers.taskCount(phone, 3));
        idleFor(1000);
        assertFalse(latestDialog().isShowing());
        assertEquals("[看视频赚金币(1/5), +50]", texts(ShadowToast.getLatestToast().getView()).toString());
    }

    @Test
    public void interstitialHostApiInterstitialAndFullScreenVideo() throws Exception {
        storeAdConfig(2, "\"chaping\":[" + slot("", "toutiao", 100) + "," + slot("tte_chaping", "toutiao_express", 100)
                + "],\"full_video\":[" + slot("", "toutiao", 100) + "," + slot("tt_full", "toutiao", 100) + "]");
        // Starting the host alone shows the chaping ad in a dialog after the empty-id toutiao slot
        // fails. Closing the dialog finishes the host.
        Activity host = start(InterstitialAdActivity.class);
        assertEquals("[广告 tte_chaping\n插屏模板广告 1, 关闭]", dialogTexts());
        find(latestDialog().getWindow().getDecorView(), "关闭").performClick();
        idleFor(10);
        assertTrue(host.isFinishing());

        // An API ad marked isDownload opens in its own activity with an install button, and
        // btn_yes closes that activity.
        ChaPingInfo api = new ChaPingInfo();
        api.apiAdInfo = new ApiAdInfo();
        api.title = "天天消消乐";
        api.content = "三分钟一局";
        api.iconUrl = api.imageUrl = "http://api.newsfeed.example:808/static/ad.png";
        api.isDownload = true;
        Activity lottery = start(LotteryActivity.class);
        ChaPingUtils.show(lottery, api, null);
        Activity apiAd = startNext();
        assertEquals("[天天消消乐, 三分钟一局, 安装]", texts(apiAd.findViewById(R.id.ll_native)).toString());
        apiAd.findViewById(R.id.btn_yes).performClick();
        assertTrue(apiAd.isFinishing());

        List<FullVideoInfo> videos = new ArrayList<>();
        FullVideoUtils.getInstance(lottery).loadAd(new FullVideoUtils.OnFullViewLoadListener() {
            @Override
            public void onADLoad(FullVideoInfo info) {
                videos.add(info);
            }

            @Override
            public void onAdFailed(String reason) {
            }
        });
        waitUntil(() -> videos.size() == 1);
        FullVideoUtils.show(lottery, videos.get(0), null);
        assertEquals("[广告 tt_full\n视频广告播放中]", dialogTexts());
        // The video dialog must have closed by itself within 6 s of play.
        idleFor(6000);
        assertFalse(latestDialog().isShowing());
    }
}
