/*
 * Stand-in for the Tencent Shanhu ad SDK (com.tencent.ep.shanhuad), written for this project:
 * only what the app uses. Ads are made from the request; callbacks are posted on the main looper.
 */
package com.tencent.ep.shanhuad.adpublic.models;

import com.tencent.qqpim.discovery.AdDisplayModel;

/** An app-download ad: "广告 <position> 应用<n>" for package com.example.trial<n>. */
public class AdMetaInfo {
    public String title;
    public String desc;
    public String icon = "http://api.newsfeed.example:808/static/ad.png";
    private final AdDisplayModel adDisplayModel;

    public AdMetaInfo(int positionId, int n) {
        adDisplayModel = new AdDisplayModel("com.example.trial" + n);
        title = "广告 " + positionId + " 应用" + n;
        desc = "下载试玩 " + adDisplayModel.packageName;
    }

    public AdDisplayModel getAdDisplayModel() {
        return adDisplayModel;
    }

    public String getPackageName() {
        return adDisplayModel.packageName;
    }

    public String getDownLoadUrl() {
        return adDisplayModel.appDownloadUrl;
    }
}
