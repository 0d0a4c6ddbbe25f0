/*
 * Stand-in for the Tencent discovery ad SDK (com.tencent.qqpim.discovery), written for this
 * project: only what the app uses; no network, callbacks posted on the main looper.
 */
package com.tencent.qqpim.discovery;

/** An app-download ad: the package and its APK on the app's server (/static/<package>.apk). */
public class AdDisplayModel {
    public String packageName;
    public String appDownloadUrl;

    public AdDisplayModel(String packageName) {
        this.packageName = packageName;
        appDownloadUrl = "http://api.newsfeed.example:808/static/" + packageName + ".apk";
    }
}
