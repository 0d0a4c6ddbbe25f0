/*
 * Converts the data array into WithdrawalsInfo items through parseList. With no array or a non-200
 * code, getListData returns an empty list.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.model.WithdrawalsInfo;

import java.util.List;

public class WithdrawalsRecordResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        listData = parseList(json, WithdrawalsInfo.class);
    }

    @Override
    public List<WithdrawalsInfo> getListData() {
        return listData;
    }
}
