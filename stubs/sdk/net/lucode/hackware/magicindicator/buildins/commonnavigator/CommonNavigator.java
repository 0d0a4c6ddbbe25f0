/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project:
 * only what the app uses.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IMeasurablePagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of titles built from the adapter, with the adapter's indicator under them. In adjust
 * mode the titles share the width equally; otherwise they keep their own width and scroll,
 * following the selected page.
 */
public class CommonNavigator extends FrameLayout implements IPagerNavigator {
    private static final int MATCH = LayoutParams.MATCH_PARENT;
    private static final int WRAP = LayoutParams.WRAP_CONTENT;
    private final List<PositionData> mPositions = new ArrayList<>();
    private CommonNavigatorAdapter mAdapter;
    private boolean mAdjustMode;
    private HorizontalScrollView mScrollView;
    private LinearLayout mTitleContainer;
    private IPagerIndicator mIndicator;
    private int mCurrentIndex;
    private float mLastPositionSum;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        // Setting an adapter builds no views here. Titles appear only through
        // onAttachToMagicIndicator or the adapter's data-change callback. The library also
        // rebuilds at once when an adapter is set after its views exist.
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                init();
            }
        });
    }

    @Override
    public void onAttachToMagicIndicator() {
        init();
    }

    private void init() {
        removeAllViews();
        Context context = getContext();
        FrameLayout content = new FrameLayout(context);
        if (mAdjustMode) {
            mScrollView = null;
            addView(content, MATCH, MATCH);
        } else {
            mScrollView = new HorizontalScrollView(context);
            mScrollView.setHorizontalScrollBarEnabled(false);
            mScrollView.setFillViewport(true);
            addView(mScrollView, MATCH, MATCH);
            mScrollView.addView(content, new LayoutParams(WRAP, MATCH));
        }
        mIndicator = mAdapter == null ? null : mAdapter.getIndicator(context);
        if (mIndicator instanceof View) {
            content.addView((View) mIndicator, MATCH, MATCH);
        }
        mTitleContainer = new LinearLayout(context);
        content.addView(mTitleContainer, mAdjustMode ? MATCH : WRAP, MATCH);
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View title = (View) mAdapter.getTitleView(context, i);
            mTitleContainer.addView(title, mAdjustMode ? new LinearLayout.LayoutParams(0, MATCH, 1f)
                    : new LinearLayout.LayoutParams(WRAP, MATCH));
        }
        for (int i = 0; i < count; i++) {
            if (i == mCurrentIndex) {
                title(i).onSelected(i, count);
            } else {
                title(i).onDeselected(i, count);
            }
        }
        onPageScrolled(mCurrentIndex, 0, 0);
    }

    private IPagerTitleView title(int index) {
        return (IPagerTitleView) mTitleContainer.getChildAt(index);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mTitleContainer == null) return;
        mPositions.clear();
        for (int i = 0; i < mTitleContainer.getChildCount(); i++) {
            View v = mTitleContainer.getChildAt(i);
            PositionData data = new PositionData();
            data.mLeft = v.getLeft();
            data.mRight = v.getRight();
            if (v instanceof IMeasurablePagerTitleView) {
                data.mContentLeft = ((IMeasurablePagerTitleView) v).getContentLeft();
                data.mContentRight = ((IMeasurablePagerTitleView) v).getContentRight();
            } else {
                data.mContentLeft = data.mLeft;
                data.mContentRight = data.mRight;
            }
            mPositions.add(data);
        }
        if (mIndicator != null) mIndicator.onPositionDataProvide(mPositions);
    }

    /**
     * Every title learns how selected it now is: the one at position by 1 - offset, the next by
     * offset, the rest not at all. The selected title hears it through onLeave, others onEnter.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mTitleContainer == null) return;
        int count = mTitleContainer.getChildCount();
        boolean leftToRight = position + positionOffset >= mLastPositionSum;
        mLastPositionSum = position + positionOffset;
        for (int i = 0; i < count; i++) {
            float amount = i == position ? 1 - positionOffset : i == position + 1 ? positionOffset : 0;
            if (i == mCurrentIndex) {
                title(i).onLeave(i, count, 1 - amount, leftToRight);
            } else {
                title(i).onEnter(i, count, amount, leftToRight);
            }
        }
        if (mScrollView != null && position < count) {
            View current = mTitleContainer.getChildAt(position);
            View next = mTitleContainer.getChildAt(Math.min(position + 1, count - 1));
            float from = current.getLeft() + current.getWidth() / 2f;
            float to = next.getLeft() + next.getWidth() / 2f;
            mScrollView.scrollTo((int) (from + (to - from) * positionOffset - mScrollView.getWidth() / 2f), 0);
        }
        if (mIndicator != null) mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (mTitleContainer != null) {
            int count = mTitleContainer.getChildCount();
            if (mCurrentIndex < count) title(mCurrentIndex).onDeselected(mCurrentIndex, count);
            if (position < count) title(position).onSelected(position, count);
        }
        mCurrentIndex = position;
        if (mIndicator != null) mIndicator.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mIndicator != null) mIndicator.onPageScrollStateChanged(state);
    }
}
