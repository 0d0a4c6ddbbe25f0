package com.lannonor.kandian.luck;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The wheel of luck: eight LuckyMonkeyPanelItemView cells round a 3x3 square, clockwise from the
 * top left, the centre left free for the draw button. The focus runs round the ring until
 * tryToStop slows it down onto the given cell.
 */
public class LuckyMonkeyPanelView extends LinearLayout {

    /**
     * Ring index of each grid cell (row by row); -1 is the free centre.
     */
    private static final int[] RING = {0, 1, 2, 7, -1, 3, 6, 5, 4};
    private static final int DEFAULT_SPEED = 100;

    private LuckyMonkeyPanelItemView[] itemViewArr = new LuckyMonkeyPanelItemView[8];
    private int currentIndex = 0;
    private int currentSpeed = DEFAULT_SPEED;
    private boolean isGameRunning = false;
    private boolean isTryToStop = false;
    private int stepsToStop;
    private LuckyMonkeyAnimationListener gameListener;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface LuckyMonkeyAnimationListener {
        void onAnimationEnd();
    }

    public LuckyMonkeyPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int r = 0; r < 3; r++) {
            LinearLayout row = new LinearLayout(context);
            // Rows, and the cells within each row, all have weight 1, giving a grid of three equal
            // rows and three equal columns.
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            for (int c = 0; c < 3; c++) {
                int index = RING[r * 3 + c];
                View cell;
                if (index >= 0) {
                    LuckyMonkeyPanelItemView itemView = new LuckyMonkeyPanelItemView(context);
                    itemView.setFocus(false);
                    // Stored by ring index rather than grid order, so stepping the index moves the
                    // focus clockwise.
                    itemViewArr[index] = itemView;
                    cell = itemView;
                } else {
                    cell = new View(context);
                }
                row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A square as wide as the panel is given.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Items in ring order; item i goes to ring cell i.
     */
    public void setLuckItems(List<LuckItem> luckItems) {
        for (int i = 0; i < itemViewArr.length; i++) {
            // luckItems must hold at least eight items; extra items are ignored, and fewer throw
            // IndexOutOfBoundsException.
            itemViewArr[i].setResource(luckItems.get(i));
        }
    }

    public boolean isGameRunning() {
        return isGameRunning;
    }

    public void setGameListener(LuckyMonkeyAnimationListener listener) {
        this.gameListener = listener;
    }

    public void startGame() {
        isGameRunning = true;
        isTryToStop = false;
        currentSpeed = DEFAULT_SPEED;
        // The first move comes after DEFAULT_SPEED, 100 ms.
        mHandler.postDelayed(step, currentSpeed);
    }

    /**
     * Slows down over one more round and stops on the cell at position.
     */
    public void tryToStop(int position) {
        // Adding the length before % keeps the result non-negative. Example: currentIndex 6,
        // position 2, 8 cells: 8 + (2 - 6 + 8) % 8 = 12 steps, one full round plus four, ending on
        // cell 2.
        stepsToStop = itemViewArr.length + (position - currentIndex + itemViewArr.length) % itemViewArr.length;
        isTryToStop = true;
    }

    private Runnable step = new Runnable() {
        @Override
        public void run() {
            itemViewArr[currentIndex].setFocus(false);
            currentIndex = (currentIndex + 1) % itemViewArr.length;
            itemViewArr[currentIndex].setFocus(true);
            if (isTryToStop) {
                // While stopping, each step waits 25 ms longer, so after k stopping steps the wait
                // is 100 + 25k ms.
                currentSpeed += 25;
                // Ends with the target cell focused; the listener runs on the main thread, where
                // the handler posts.
                if (--stepsToStop == 0) {
                    isGameRunning = false;
                    if (gameListener != null) {
                        gameListener.onAnimationEnd();
                    }
                    return;
                }
            }
            mHandler.postDelayed(this, currentSpeed);
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending step so it does not run for a detached view.
        mHandler.removeCallbacks(step);
    }
}
