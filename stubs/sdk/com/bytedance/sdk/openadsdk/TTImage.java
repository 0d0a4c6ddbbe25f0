/*
 * Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk), written for this project: only
 * what the app uses. Ads are plain views made from the request; callbacks are posted on the main
 * looper.
 */
package com.bytedance.sdk.openadsdk;

public class TTImage {
    private final String imageUrl;

    TTImage(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
