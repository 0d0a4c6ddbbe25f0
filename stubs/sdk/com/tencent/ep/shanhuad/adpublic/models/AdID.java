/*
 * Stand-in for the Tencent Shanhu ad SDK (com.tencent.ep.shanhuad), written for this project:
 * only what the app uses. Ads are made from the request; callbacks are posted on the main looper.
 */
package com.tencent.ep.shanhuad.adpublic.models;

/** The ad position; the name and the wanted size are accepted and not used. */
public class AdID {
    public final int positionId;

    public AdID(int positionId, String name, int width, int height) {
        this.positionId = positionId;
    }
}
