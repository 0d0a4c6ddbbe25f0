package braneNex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the loading indicators: a view that can start and stop its own animation.
 */
public abstract class LoadingViewBase extends View {

    /**
     * Implementations begin this view's own animation; stopAnimation is the matching call that
     * halts it.
     */
    public LoadingViewBase(Context context) {
        super(context);
    }

    public LoadingViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract void startAnimation();

    public abstract void stopAnimation();
}
