/*
 * Turns a data array into ArticleInfo objects through parseList, giving an empty list when data is
 * absent. TopListResponse and RelateArticleListResponse reuse it unchanged.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.model.ArticleInfo;

import java.util.List;

public class ArticleListResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        listData = parseList(json, ArticleInfo.class);
    }

    @Override
    public List<ArticleInfo> getListData() {
        return listData;
    }
}
