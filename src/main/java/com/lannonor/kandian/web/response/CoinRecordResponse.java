/*
 * Converts the data array into CoinItem objects through parseList. With no array, or when the
 * reply code is not 200, getListData returns an empty list.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.model.CoinItem;

import java.util.List;

public class CoinRecordResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        listData = parseList(json, CoinItem.class);
    }

    @Override
    public List<CoinItem> getListData() {
        return listData;
    }
}
