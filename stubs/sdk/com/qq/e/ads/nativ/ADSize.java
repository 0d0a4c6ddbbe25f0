/*
 * Stand-in for the GDT ad SDK (com.qq.e), written for this project: only what the app uses. Ads
 * are plain views made from the request; callbacks are posted on the main looper.
 */
package com.qq.e.ads.nativ;

/** The wanted size of an express ad; the stand-in's views size themselves. */
public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public ADSize(int width, int height) {
    }
}
