/*
 * Reads data as a single int, 0 when absent, and returns it boxed from getData in place of the raw
 * object the base class would keep.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;

/**
 * data: 签到后的金币总数
 */
public class SignInResponse extends BaseResponse {

    private int coin;

    @Override
    protected void parseData(JSONObject json) {
        coin = json.getIntValue("data");
    }

    @Override
    public Integer getData() {
        return coin;
    }
}
