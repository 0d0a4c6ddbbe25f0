/*
 * Keeps the font choice in the shared config under "font_size"; values are stored as given, so a
 * reader sees whatever was last set.
 */
package com.lannonor.kandian.utils;

import android.content.Context;

/**
 * Article font size: 0 small, 1 middle (default), 2 large.
 */
public class FontSizeUtils {

    private static final String KEY = "font_size";

    public static int getFontSize(Context context) {
        return ConfigUtils.getInt(context, KEY, 1);
    }

    public static void setFontSize(Context context, int fontSize) {
        ConfigUtils.setInt(context, KEY, fontSize);
    }
}
