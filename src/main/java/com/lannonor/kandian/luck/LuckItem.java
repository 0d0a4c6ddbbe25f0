package com.lannonor.kandian.luck;

import android.graphics.Bitmap;

/**
 * One cell of the lucky wheel: its name and icon (a resource, or else a bitmap).
 */
public class LuckItem {
    public String name;
    public int iconRes;
    public Bitmap icon;
}
