/*
 * Resizes a bitmap to an exact width and height with filtering, without keeping its aspect ratio.
 */
package com.lannonor.kandian.utils;

import android.graphics.Bitmap;

public class DrawableUtils {

    public static Bitmap scaleTo(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
