/*
 * Stand-in for the youth Banner 1.4.x (com.youth.banner), written for this project: only what
 * the app uses.
 */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Makes the banner's image views and fills each with one entry of the image list.
 */
public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    public ImageView createImageView(Context context) {
        return new ImageView(context);
    }
}
