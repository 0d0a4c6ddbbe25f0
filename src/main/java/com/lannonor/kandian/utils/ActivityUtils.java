package com.lannonor.kandian.utils;

import android.app.Activity;

public class ActivityUtils {

    /**
     * True when there is no activity or it is finishing or destroyed.
     */
    public static boolean isFinished(Activity activity) {
        // Check this before touching views or showing a dialog from a callback that may arrive
        // after the screen has closed.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
