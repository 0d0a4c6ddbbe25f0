/*
 * Stand-in for CircleProgressView (at.grabner.circleprogress), written for this project: only
 * what the app uses. It reads no XML attributes.
 */
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc from the top, clockwise, for value against the maximum value.
 */
public class CircleProgressView extends View {
    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircle = new RectF();
    private float mMaxValue = 100;
    private float mValue;
    private ValueAnimator mAnimator;

    /**
     * attrs goes only to View here. The library's view reads its own styled attributes from it, so
     * colours and widths set in XML are ignored.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * context.getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(width);
        mRimPaint.setColor(0x33000000);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(width);
        mBarPaint.setColor(0xFFFF5A36);
    }

    public void setBarStrokeCap(Paint.Cap cap) {
        mBarPaint.setStrokeCap(cap);
        invalidate();
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setValueAnimated(float value) {
        setValueAnimated(value, 900);
    }

    /** Moves the arc from the current value to value over duration ms (0: at once). */
    public void setValueAnimated(float value, long duration) {
        if (mAnimator != null) mAnimator.cancel();
        if (duration <= 0) {
            mValue = value;
            invalidate();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mValue, value).setDuration(duration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mBarPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mCircle.set(left + half, top + half, left + size - half, top + size - half);
        canvas.drawArc(mCircle, 0, 360, false, mRimPaint);
        canvas.drawArc(mCircle, -90, 360 * Math.min(1, mValue / mMaxValue), false, mBarPaint);
    }
}
