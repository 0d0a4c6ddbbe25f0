/*
 * Stand-in for the Tencent common base utilities (com.tencent.ep.commonbase), written for this
 * project: only what the app uses.
 */
package com.tencent.ep.commonbase.utils;

import android.content.Context;

public class Tools {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
