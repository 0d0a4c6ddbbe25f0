/*
 * Stand-in for the youth Banner 1.4.x (com.youth.banner), written for this project: only what
 * the app uses.
 */
package com.youth.banner.listener;

public interface OnBannerListener {
    /** position is the 0-based index of the clicked image in the list given to setImages. */
    void OnBannerClick(int position);
}
