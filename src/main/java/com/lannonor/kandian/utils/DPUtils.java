/*
 * Converts between dp and pixels using the display density.
 */
package com.lannonor.kandian.utils;

import android.content.Context;

public class DPUtils {

    public static int dip2px(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds half away from zero: at density 2.0, 1.3 dp gives 3 px and -1.3 dp gives -3 px.
        return (int) (dp * scale + (dp >= 0 ? 0.5f : -0.5f));
    }

    public static int px2dip(Context context, float px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5f);
    }
}
