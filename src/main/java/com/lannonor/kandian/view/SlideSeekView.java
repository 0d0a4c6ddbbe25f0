/*
 * An ImageView used as a draggable thumb inside a RelativeLayout. It moves by changing its left
 * margin and turns that margin into a progress value for a listener. Call
 * setSlideSeekBarChangeListener first, since it caches the parent and layout params that the other
 * methods use. Then call setMax after layout, since it reads real widths to find the farthest
 * margin. A touch only becomes a drag after the finger moves 2dp sideways. reset puts the thumb
 * back at the left edge.
 */
package com.lannonor.kandian.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DPUtils;

@SuppressLint("AppCompatCustomView")
public class SlideSeekView extends ImageView {
    private Context mContext;
    /**
     * Set on each down and raised only once the move threshold is passed.
     */
    private boolean isDraging = false;
    //父容器
    private RelativeLayout parent;
    //最大进度
    private int maxProgress;
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * The left margin the thumb had when the current touch went down.
     */
    private int x;
    /**
     * Parent width minus thumb width: the margin that puts the thumb at the right edge.
     */
    private int maxLeftMargin;

    public SlideSeekView(Context context) {
        super(context);
        mContext = context;

    }

    public SlideSeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public SlideSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setSlideSeekBarChangeListener(final OnSlideSeekBarChangeListener slideSeekBarChangeListener) {
        // The parent must be a RelativeLayout and the view already attached, or these casts fail.
        parent = (RelativeLayout) getParent();
        layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        setOnTouchListener(new OnTouchListener() {
            // Raw screen X is used because the view itself moves, so its local coordinates would
            // shift under the finger.
            private float lastRawX = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isDraging = false;
                        lastRawX = event.getRawX();
                        // A new drag goes on from where the thumb was left.
                        x = layoutParams.leftMargin;
                        slideSeekBarChangeListener.onStartTrackingTouch(SlideSeekView.this);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isDraging) {

                            // The offset is measured from the down point, not the previous move,
                            // because lastRawX stays fixed. For example, margin 50 at down and the
                            // finger going from 100 to 130 gives 80. The 2dp used to start the
                            // drag is included, so the thumb does not jump.
                            layoutParams.leftMargin = x + (int) (event.getRawX() - lastRawX);
                            if (layoutParams.leftMargin < 0) {
                                layoutParams.leftMargin = 0;
                            }
                            if (layoutParams.leftMargin > maxLeftMargin) {
                                layoutParams.leftMargin = maxLeftMargin;
                            }

                            parent.updateViewLayout(SlideSeekView.this, layoutParams);
                            // Example: maxLeftMargin 400, maxProgress 100, margin 200 gives 50,
                            // with integer truncation. maxLeftMargin must be positive here, so
                            // setMax has to run after layout with the parent wider than the thumb.
                            int progress = layoutParams.leftMargin * maxProgress / maxLeftMargin;
                            slideSeekBarChangeListener.onProgressChanged(SlideSeekView.this, progress);
                        } else {
                            // Small finger jitter below 2dp is not treated as a drag.
                            if (Math.abs(event.getRawX() - lastRawX) >= DPUtils.dip2px(mContext, 2.0F)) {
                                isDraging = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        lastRawX = 0;
                        // Stop is reported only for real drags, while start is reported on every
                        // down.
                        if (isDraging) {
                            slideSeekBarChangeListener.onStopTrackingTouch(SlideSeekView.this);
                        }
                        break;
                    default:
                        break;
                }
                // Consuming every event keeps the move and up events coming to this listener.
                return true;
            }
        });
    }

    public void setMax(int max) {
        maxProgress = max;
        int mParentWidth = parent.getWidth();
        int mViewWidth = getWidth();
        // Before layout both widths are 0, which would leave the thumb no room to move.
        maxLeftMargin = mParentWidth - mViewWidth;
        DLog.d("SlideSeekView", "maxProgress: " + max);
        DLog.d("SlideSeekView", "mParentWidth: " + mParentWidth);
        DLog.d("SlideSeekView", "mViewWidth: " + mViewWidth);
        DLog.d("SlideSeekView", "maxLeftMargin: " + maxLeftMargin);
    }


    public interface OnSlideSeekBarChangeListener {

        void onProgressChanged(SlideSeekView seekBar, int progress);

        void onStartTrackingTouch(SlideSeekView seekBar);

        void onStopTrackingTouch(SlideSeekView seekBar);
    }


    public void reset() {
        DLog.d("SlideSeekView", "reset");
        // Clearing x keeps the cached drag start in step with the margin set back to 0.
        x = 0;
        layoutParams.leftMargin = 0;
        parent.updateViewLayout(SlideSeekView.this, layoutParams);
    }
}
