/*
 * Maps the data array to SignDay objects with parseList. A missing array or a failed reply leaves
 * an empty list.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.model.SignDay;

import java.util.List;

public class SignTaskListResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        listData = parseList(json, SignDay.class);
    }

    @Override
    public List<SignDay> getListData() {
        return listData;
    }
}
