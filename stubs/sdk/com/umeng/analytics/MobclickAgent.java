/*
 * Stand-in for the Umeng analytics SDK (com.umeng), written for this project: only what the app
 * uses; it accepts the calls and sends nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {
    public enum PageMode {
        AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
    }
}
