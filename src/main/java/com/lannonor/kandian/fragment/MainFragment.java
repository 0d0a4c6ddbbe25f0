/*
 * Shows one ReadFragment per news channel in a ViewPager, with a MagicIndicator tab strip bound to
 * it. The channel list comes from stored JSON: first "like_channels_new_2", then
 * "all_channel_json", then the bundled asset. It is parsed into ChannelInfo objects that fill
 * three parallel lists (fragments, titles, item ids), and the pager adapter and the tab navigator
 * both read from these lists. ReadFragments are cached by channel name, so rebuilding the list
 * reuses them. The edit button opens ChannelManagerActivity for a result, and an OK result
 * rebuilds everything through updateChannel and reselects a channel.
 */
package com.lannonor.kandian.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.ChannelManagerActivity;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.model.ChannelInfo;
import com.lannonor.kandian.utils.AssetsUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.view.ColorTransitionPagerImageTitleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

public class MainFragment extends BaseFragment implements View.OnClickListener {
    /*
    *标识是否初始化
     */
    private boolean init = false;

    /**
     * Inflated once and kept for the life of the fragment, so later onCreateView calls return the
     * same view with its pager state.
     */
    private View view;


    /**
     * 使用map记录fragment，防止重复创建，重新创建时候会把数据清零
     */
    private HashMap<String, ReadFragment> fragmentsMaps = new HashMap<>();
    private ViewPager mViewPager;
    /**
     * Shared list object: the FragmentAdapter holds this same reference, so clearing and refilling
     * it here also changes what the adapter returns.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();

    /**
     * Parallel to fragments by page position; it also supplies tab labels, lookups by channel name
     * and the value reported on edit.
     */
    private ArrayList<String> mTitleDataList = new ArrayList<>();
    /**
     * Parallel to fragments by page position; it holds the hash of each channel id string and is
     * returned as the pager item id.
     */
    private ArrayList<Integer> ids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view outlives the fragment's view lifecycle, so only the first call inflates.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_main, container, false);
        }

        // A View can have only one parent, and adding a view that is still attached throws
        // IllegalStateException, so the cached view is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // Listeners, the pager and the indicator are set up once per fragment instance; later
        // calls just return the wired view.
        if (!init) {
            initView();
        }

        return view;
    }

    private void initView() {
        init = true;

        view.findViewById(R.id.iv_edit).setOnClickListener(this);

        // An empty stored name is replaced by updateChannel with its fixed default channel.
        String selectChannelName = ConfigUtils.getString(mContext, "article_last_scroll_channel");
        updateChannel(selectChannelName);
    }

    private void initChannelData() {
        // Fallback order: the user's channel list, then the full stored list, then the asset file
        // shipped with the app.
        String likeChannels = ConfigUtils.getString(mContext, "like_channels_new_2");
        if (TextUtils.isEmpty(likeChannels)) {
            likeChannels = ConfigUtils.getString(mContext, "all_channel_json");
            if (TextUtils.isEmpty(likeChannels)) {
                likeChannels = AssetsUtils.getAssetsFileString(mContext, "article_channel.json");
            }
        }
        DLog.d(TAG, "likeChannels=" + likeChannels);

        // All three lists are emptied together so that a rebuild after editing channels does not
        // append to the old pages.
        fragments.clear();
        mTitleDataList.clear();
        ids.clear();

        List<ChannelInfo> channelInfoList = JSON.parseArray(likeChannels, ChannelInfo.class);

        for (int i = 0; i < channelInfoList.size(); i++) {
            ChannelInfo channelInfo = channelInfoList.get(i);

            // A cached fragment keeps the arguments from when it was created, including its old
            // "position", even if the channel has since moved in the list.
            ReadFragment homeFragment = fragmentsMaps.get(channelInfo.channel_name);
            if (homeFragment == null) {
                homeFragment = new ReadFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("position", i);
                bundle.putString("channelName", channelInfo.channel_name);
                bundle.putString("channelId", String.valueOf(channelInfo.channel_id));
                homeFragment.setArguments(bundle);
                fragmentsMaps.put(channelInfo.channel_name, homeFragment);
            }
            fragments.add(homeFragment);

            mTitleDataList.add(channelInfo.channel_name);
            // Example: channel_id 7 becomes "7".hashCode() = 55. FragmentPagerAdapter builds its
            // fragment tags from this id, so pages are keyed by channel, not by position.
            ids.add(String.valueOf(channelInfo.channel_id).hashCode());
        }

        mViewPager = view.findViewById(R.id.viewpager);
        // Each rebuild installs a new adapter over the refilled lists.
        FragmentAdapter mAdapter = new FragmentAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(mAdapter);

        MagicIndicator magicIndicator = view.findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // With more than 4 tabs the strip scrolls; with 4 or fewer, adjust mode spreads the tabs
        // over the full width.
        if (mTitleDataList.size() > 4) {
            commonNavigator.setAdjustMode(false);
        } else {
            commonNavigator.setAdjustMode(true);
        }
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return mTitleDataList == null ? 0 : mTitleDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerImageTitleView colorTransitionPagerImageTitleView = new ColorTransitionPagerImageTitleView(context);
                colorTransitionPagerImageTitleView.setNormalColor(getResources().getColor(R.color.tab_color_normal));
                colorTransitionPagerImageTitleView.setSelectedColor(getResources().getColor(R.color.main_color));
                colorTransitionPagerImageTitleView.setText(mTitleDataList.get(index));
                colorTransitionPagerImageTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                colorTransitionPagerImageTitleView.getPaint().setFakeBoldText(true);

                colorTransitionPagerImageTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping another tab jumps to it without animation; tapping the tab
                        // already selected refreshes that page instead.
                        if (index != mViewPager.getCurrentItem()) {
                            mViewPager.setCurrentItem(index, false);
                        } else {
                            refreshData();
                        }
                    }
                });

                return colorTransitionPagerImageTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // The 4dp line height and 2dp corner radius are converted to pixels for the screen
                // density.
                indicator.setLineHeight(DPUtils.dip2px(mContext, 4));
                indicator.setRoundRadius(DPUtils.dip2px(mContext, 2));
                indicator.setColors(getResources().getColor(R.color.tab_indicator_color));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);

        // Registered before updateChannel calls setCurrentItem, so selecting a page during a
        // rebuild also reaches onPageSelected.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Data loading is deferred: each ReadFragment gets initData when its page becomes
                // selected.
                BaseFragment fragment = fragments.get(position);
                if (fragment instanceof ReadFragment) {
                    ((ReadFragment) fragment).initData();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Links pager scrolling and selection to the tab strip so the indicator follows the pages.
        ViewPagerHelper.bind(magicIndicator, mViewPager);
    }

    public void refreshData() {
        // Guards calls made before initView has run or when the channel list is empty.
        if (mViewPager != null && fragments.size() > 0) {
            BaseFragment fragment = fragments.get(mViewPager.getCurrentItem());
            if (fragment instanceof ReadFragment) {
                ((ReadFragment) fragment).refreshData();
            }
        }
    }

    public class FragmentAdapter extends FragmentPagerAdapter {
        private ArrayList<BaseFragment> fragments;

        public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The int hash from ids is widened to the long id that the adapter uses.
            return ids.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    private void updateChannel(String channelName) {
        // Null or empty names fall back to a fixed default channel title.
        if (TextUtils.isEmpty(channelName)) {
            channelName = "头条";
        }

        DLog.d(TAG, "updateChannel: " + channelName);

        // The channel lists are rebuilt before selecting, so the lookup below uses the current
        // stored list.
        initChannelData();

        // A name that is no longer in the list, such as one removed in the channel manager,
        // selects the first page.
        if (mTitleDataList.contains(channelName)) {
            mViewPager.setCurrentItem(mTitleDataList.indexOf(channelName),false);
        } else {
            mViewPager.setCurrentItem(0,false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_edit:
                Intent intent = new Intent(mContext, ChannelManagerActivity.class);
                // The extra is the current tab's title, or the integer 0 when there are no
                // channels.
                intent.putExtra("selectChannel", mTitleDataList.size() > 0 ?
                        mTitleDataList.get(mViewPager.getCurrentItem()) : 0);
                // The request code 10000 is matched in onActivityResult.
                startActivityForResult(intent, 10000);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(TAG,"onActivityResult requestCode="+requestCode+"|resultCode="+resultCode);
        // Only OK results from the channel manager rebuild the pages.
        if (requestCode == 10000 && resultCode == Activity.RESULT_OK) {
            String channelName = "";
            if (data != null) {
                channelName = data.getStringExtra("channel");
            }

            // At this point the lists still hold the pre-edit channels, so the title of the tab
            // that was showing is kept as the target.
            if (TextUtils.isEmpty(channelName) && mTitleDataList.size() > 0 && mViewPager != null) {//防止频道里面也没有点
                channelName = mTitleDataList.get(mViewPager.getCurrentItem());
            }

            updateChannel(channelName);
        }
    }

}
