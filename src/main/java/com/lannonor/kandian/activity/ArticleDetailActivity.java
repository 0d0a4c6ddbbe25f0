/*
 * Shows one article inside a two-page ViewPager: page 0 is an empty NoneFragment and page 1 is the
 * ArticleDetailFragment, and the activity opens on page 1. Leaving means scrolling to page 0,
 * either by swiping or through finishAnim from the back key. While page 0 comes into view, the
 * mask darkness follows the scroll offset, and the activity finishes once page 0 fully settles.
 * The article comes from the "articleInfo" extra or, failing that, from a "json" query parameter
 * on the launching URI; with neither, the activity finishes before building any views. It
 * registers with the application's task stack helper in onCreate and is removed from it in
 * onDestroy.
 */
package com.lannonor.kandian.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dao.ReadDBUtils;
import com.lannonor.kandian.fragment.ArticleDetailFragment;
import com.lannonor.kandian.fragment.NoneFragment;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.view.FixedSpeedScroller;
import com.lannonor.kandian.view.NoScrollViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文章详情
 */
public class ArticleDetailActivity extends BaseFragmentActivity {
    private ArrayList<Fragment> fragments;
    private int position;
    private String channelName;
    private ArticleDetailFragment articleDetailFragment;
    private NoScrollViewPager mViewPager;
    private View mask_view;
    private ArticleInfo articleInfo;
    private boolean from_link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        MyApplication.getInstance().getTaskStackHelper().addTask(this);
    }

    @SuppressLint("AddJavascriptInterface")
    @Override
    public void initViewAndEvent() {
        articleInfo = (ArticleInfo) getIntent().getSerializableExtra("articleInfo");
        // Only articles opened with the "push" extra are recorded in the read database here, and
        // only when the extra actually carried an article.
        if (articleInfo != null && getIntent().getBooleanExtra("push", false)) {
            ReadDBUtils.insertReadDB(mContext, articleInfo);
        }
        channelName = getIntent().getStringExtra("channelName");
        from_link = getIntent().getBooleanExtra("from_link", false);
        DLog.v(TAG, "channelName: " + channelName);
        // The value -1 means no list position was supplied; it is passed to the fragment
        // unchanged.
        position = getIntent().getIntExtra("position", -1);
        if (articleInfo == null) {
            Uri uri = getIntent().getData();
            // On the deep-link path, the URI's "json" query parameter holds the article fields.
            // With no data URI or no such parameter there is nothing to show, so the page closes.
            if (uri != null && uri.getQueryParameter("json") != null) {
//            把获取到的url中所带的参数打印出来
                String jsonParam = uri.getQueryParameter("json");
                DLog.d(TAG, "from data: " + jsonParam);
                try {
                    JSONObject json = new JSONObject(jsonParam);
                    articleInfo = new ArticleInfo();
                    // optInt and optString give 0 and "" for absent keys, while content is
                    // assigned only when the key is present and otherwise keeps its default.
                    articleInfo.id = json.optInt("id");
                    if (json.has("content")) {
                        articleInfo.content = json.optString("content");
                    }
                    articleInfo.title = json.optString("title");
                    articleInfo.description = json.optString("description");
                    articleInfo.images.add(json.optString("image"));
                    articleInfo.url = json.optString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                    finish();
                    return;
                }
            } else {
                finish();
                return;
            }
        }
        mask_view = findViewById(R.id.mask_view);
        // This is the same colour string that onPageScrolled builds at offset 1 (alpha value 75),
        // so the mask does not jump when the first swipe begins.
        mask_view.setBackgroundColor(Color.parseColor("#75000000"));

        fragments = new ArrayList<>();
        fragments.add(new NoneFragment());
        articleDetailFragment = new ArticleDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("articleInfo", articleInfo);
        bundle.putString("channelName", channelName);
        bundle.putBoolean("from_link", from_link);
        bundle.putInt("position", position);
        articleDetailFragment.setArguments(bundle);
        fragments.add(articleDetailFragment);
        mViewPager = findViewById(R.id.viewpager);
        mViewPager.setNoScroll(false);
        try {
            // Reflection swaps ViewPager's private mScroller for a FixedSpeedScroller with
            // duration 200; if the field cannot be reached, the exception is swallowed and the
            // default scroller stays.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), new AccelerateInterpolator());
            field.set(mViewPager, scroller);
            scroller.setmDuration(200);
        } catch (Exception e) {
        }
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new FragmentChangeListener());
        // Opening on page 1 without animation leaves the empty page 0 reachable by swiping back.
        mViewPager.setCurrentItem(1, false);
    }

    /**
     * Toggles whether the user can swipe between the two pages.
     */
    public void setNoScroll(boolean noScroll) {
        mViewPager.setNoScroll(noScroll);
    }

    /**
     * Only animates to the empty page; the activity finishes later, in onPageScrolled, once that
     * page settles.
     */
    public void finishAnim() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(0, true);
        }
    }

    public void finishActivity() {
        finish();
    }

    /**
     * Back never finishes directly; it runs the slide-out through finishAnim instead.
     */
    @Override
    public void onBackPressed() {
        finishAnim();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getTaskStackHelper().destroy(this);
    }

    public class FragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments;

        public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    public class FragmentChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            DLog.d(TAG, "onPageSelected position: " + position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            DLog.d(TAG, "onPageScrolled position: " + position + "|positionOffset=" + positionOffset + "|positionOffsetPixels=" + positionOffsetPixels);
            //实现背景的渐变，如果页面在第一页
            if (position == 0) {
                // With position 0, the offset is the share of page 1 still on screen, and its
                // scaled value is written as decimal digits into the alpha slot of "#AA000000".
                // For example, offset 0.5 gives 37 and "#37000000", while offset 0.05 gives 3 and
                // needs the leading zero to make "#03000000".
                int alpha = (int) (positionOffset * 75);
                //当背景值小于10，背景字符串补0，如（09， 08）
                String colorStr = (alpha < 10 ? "#0" : "#") + alpha + "000000";
                mask_view.setBackgroundColor(Color.parseColor(colorStr));
            }
            // All three values at zero mean page 0 is fully on screen with no scroll left, which
            // closes the activity.
            if (position == 0 && positionOffset == 0.0 && positionOffsetPixels == 0){
                finishActivity();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            DLog.d(TAG, "onPageScrollStateChanged position: " + state);
        }
    }
}
