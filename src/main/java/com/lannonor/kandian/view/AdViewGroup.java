/*
 * A LinearLayout that remembers where the latest touch went down (dx, dy) and where it came up
 * (ux, uy), in the view's own coordinates, then passes every event on to normal dispatch so
 * children still get it.
 */
package com.lannonor.kandian.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class AdViewGroup extends LinearLayout {
    public AdViewGroup(Context context) {
        super(context);
    }

    public AdViewGroup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public AdViewGroup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Public so other code can read the recorded points once a gesture has finished.
     */
    public float dx;
    public float dy;
    public float ux;
    public float uy;
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                dx = ev.getX();
                dy = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                ux = ev.getX();
                uy = ev.getY();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
