/*
 * Builds each BannerAdInfo by hand from an object in the data array, copying title, image, url and
 * isAd. Each item is appended to the inherited list.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.ads.BannerAdInfo;

import java.util.List;

public class BannerListResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        JSONArray array = json.getJSONArray("data");
        // The null check sits in the loop condition, so a missing array leaves listData as the
        // empty list it started as.
        for (int i = 0; array != null && i < array.size(); i++) {
            JSONObject item = array.getJSONObject(i);
            BannerAdInfo bannerAdInfo = new BannerAdInfo();
            bannerAdInfo.title = item.getString("title");
            bannerAdInfo.image = item.getString("image");
            bannerAdInfo.url = item.getString("url");
            // getBooleanValue yields false when isAd is absent.
            bannerAdInfo.isAd = item.getBooleanValue("isAd");
            listData.add(bannerAdInfo);
        }
    }

    @Override
    public List<BannerAdInfo> getListData() {
        return listData;
    }
}
