/*
 * Builds one XingZuoFragment per name in XINGZUO, keeps them in fragments and serves them through
 * a FragmentPagerAdapter. A MagicIndicator navigator draws a coloured title per name with a line
 * under the selected one, and ViewPagerHelper ties it to the pager. Tab i and page i stay matched
 * because both adapters count from the same array.
 */
package com.lannonor.kandian.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.fragment.XingZuoFragment;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.view.ColorTransitionPagerImageTitleView;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

/**
 * The twelve signs as tabs, one XingZuoFragment each; the sign's name is its "xingzuo" argument.
 */
public class XingZuoActivity extends BaseFragmentActivity {

    /**
     * Order matters: index i is both the tab title and the page of fragment i.
     */
    private static final String[] XINGZUO = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"};

    private ViewPager mViewPager;
    /**
     * Filled once in initViewAndEvent; the pager adapter reads from it, so it is built before
     * setAdapter.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xingzuo);
        BannerUtils.setTitle(mActivity, R.string.tab_xingzuo);
    }

    @Override
    public void initViewAndEvent() {
        for (String xingzuo : XINGZUO) {
            XingZuoFragment fragment = new XingZuoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("xingzuo", xingzuo);
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }

        mViewPager = findViewById(R.id.viewpager);
        // FragmentPagerAdapter keeps created fragments in the fragment manager, so each page's
        // fragment stays alive once visited.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        MagicIndicator magicIndicator = findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // Without adjust mode the titles are not stretched to share the width, so the row of
        // twelve can scroll.
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return XINGZUO.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerImageTitleView titleView = new ColorTransitionPagerImageTitleView(context);
                // The title colour moves between the normal and main colour as the page changes.
                titleView.setNormalColor(getResources().getColor(R.color.tab_color_normal));
                titleView.setSelectedColor(getResources().getColor(R.color.main_color));
                titleView.setText(XINGZUO[index]);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                titleView.getPaint().setFakeBoldText(true);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Jumps straight to the page without the scroll animation, even across
                        // many pages.
                        mViewPager.setCurrentItem(index, false);
                    }
                });
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // The line is as wide as the title's content, 4dp high with 2dp rounded ends,
                // converted to pixels for the screen.
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                indicator.setLineHeight(DPUtils.dip2px(mContext, 4));
                indicator.setRoundRadius(DPUtils.dip2px(mContext, 2));
                indicator.setColors(getResources().getColor(R.color.tab_indicator_color));
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Passes the pager's scroll and selection events to the indicator so the tab line follows
        // swipes.
        ViewPagerHelper.bind(magicIndicator, mViewPager);
    }
}
