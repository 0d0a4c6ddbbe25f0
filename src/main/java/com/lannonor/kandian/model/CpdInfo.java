/*
 * Pairs an AdMetaInfo and a CoinTask with the display and download fields of one downloadable app,
 * tracking its progress and a status stage.
 */
package com.lannonor.kandian.model;

import android.support.annotation.NonNull;

import com.tencent.ep.shanhuad.adpublic.models.AdMetaInfo;
import com.tmsdk.module.coin.CoinTask;

public class CpdInfo {
    /**
     * Status stages: wait is -1 and the others run from 1 to 4, so 0 is not a named stage.
     */
    public static final int wait = -1;
    public static final int downloading = 1;
    public static final int downloaded = 2;
    public static final int installStart = 3;
    public static final int installed = 4;
    public AdMetaInfo adMetaInfo;
    public CoinTask coinTask;
    public String title;
    public String desc;
    public String icon;
    public String downloadUrl;
    public String packageName;
    public int downloadProgress;
    public int status = wait;

    @NonNull
    @Override
    public String toString() {
        // Leaves out the SDK objects, progress and status; null fields print as "null".
        return "title=" + title + "--desc=" + desc + "--packageName=" + packageName + "---icon=" + icon + "--downloadUrl=" + downloadUrl;
    }
}
