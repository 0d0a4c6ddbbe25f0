/*
 * Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout), written for this
 * project: only what the app uses.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.api.ScrollBoundaryDecider;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content child. Pulling down at the top refreshes, pulling up at the bottom loads
 * more; the content is moved by the pull and held open by a fixed height until finished.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int mTouchSlop;
    private final float mTriggerHeight;
    private OnRefreshListener mRefreshListener;
    private OnLoadmoreListener mLoadmoreListener;
    private ScrollBoundaryDecider mScrollBoundaryDecider;
    private boolean mEnableRefresh = true;
    private boolean mEnableLoadmore = true;
    private boolean mRefreshing;
    private boolean mLoading;
    private boolean mNoMoreData;
    private float mDownX, mDownY;
    private int mDragging; // 1 pulling down, -1 pulling up, 0 none

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerHeight = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getPaddingLeft() + getPaddingRight();
        int h = getPaddingTop() + getPaddingBottom();
        // Only the first child is measured and laid out here. This stub has no header or footer
        // views, unlike the library, which draws them in the space the pull opens.
        View content = getChildAt(0);
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            w += content.getMeasuredWidth();
            h += content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        if (content != null) {
            content.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + content.getMeasuredWidth(),
                    getPaddingTop() + content.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        View content = getChildAt(0);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = e.getX();
                mDownY = e.getY();
                mDragging = 0;
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = e.getY() - mDownY;
                if (mDragging == 0 && content != null && Math.abs(dy) > mTouchSlop
                        && Math.abs(dy) > Math.abs(e.getX() - mDownX)) {
                    mDragging = dy > 0 ? (canRefresh(content) ? 1 : 0) : (canLoadmore(content) ? -1 : 0);
                    if (mDragging != 0) {
                        // The pull starts here; the content stops getting this gesture.
                        mDownY = e.getY();
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                }
                if (mDragging != 0) {
                    float offset = (e.getY() - mDownY) / 2;
                    content.setTranslationY(mDragging > 0 ? Math.max(0, offset) : Math.min(0, offset));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging != 0) {
                    release(content);
                    mDragging = 0;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    private boolean canRefresh(View content) {
        if (!mEnableRefresh || mRefreshing || mLoading) return false;
        return mScrollBoundaryDecider != null ? mScrollBoundaryDecider.canRefresh(content)
                : !content.canScrollVertically(-1);
    }

    private boolean canLoadmore(View content) {
        if (!mEnableLoadmore || mNoMoreData || mRefreshing || mLoading) return false;
        return mScrollBoundaryDecider != null ? mScrollBoundaryDecider.canLoadmore(content)
                : !content.canScrollVertically(1);
    }

    private void release(View content) {
        float offset = content.getTranslationY();
        if (mDragging > 0 && offset >= mTriggerHeight) {
            startRefresh();
        } else if (mDragging < 0 && -offset >= mTriggerHeight) {
            mLoading = true;
            moveContent(-mTriggerHeight);
            if (mLoadmoreListener != null) mLoadmoreListener.onLoadmore(this);
        } else {
            moveContent(0);
        }
    }

    private void startRefresh() {
        mRefreshing = true;
        mNoMoreData = false;
        moveContent(mTriggerHeight);
        if (mRefreshListener != null) mRefreshListener.onRefresh(this);
    }

    private void moveContent(float y) {
        View content = getChildAt(0);
        if (content != null) content.animate().translationY(y).setDuration(200);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        mLoadmoreListener = listener;
    }

    public void setScrollBoundaryDecider(ScrollBoundaryDecider decider) {
        mScrollBoundaryDecider = decider;
    }

    public void setEnableRefresh(boolean enable) {
        mEnableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        mEnableLoadmore = enable;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    public boolean isLoading() {
        return mLoading;
    }

    /** Opens the header and calls the refresh listener, unless a refresh or load is running. */
    public boolean autoRefresh() {
        if (!mEnableRefresh || mRefreshing || mLoading) return false;
        startRefresh();
        return true;
    }

    public void finishRefresh(int delayed) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRefreshing) {
                    mRefreshing = false;
                    moveContent(0);
                }
            }
        }, delayed);
    }

    /**
     * The success flag is ignored in this stub and the refresh ends at once. The library hands the
     * flag to its header and may hold the header open for a short minimum time first.
     */
    public void finishRefresh(boolean success) {
        finishRefresh(0);
    }

    public void finishLoadmore() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoading) {
                    mLoading = false;
                    moveContent(0);
                }
            }
        });
    }

    /**
     * The success flag is ignored in this stub, while the library hands it to its footer.
     */
    public void finishLoadmore(boolean success) {
        finishLoadmore();
    }

    /** Ends the load; pulling up loads nothing more until the next refresh. */
    public void finishLoadmoreWithNoMoreData() {
        mNoMoreData = true;
        finishLoadmore();
    }
}
