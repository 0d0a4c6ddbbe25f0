/*
 * Reads the whole data value as one int and exposes it boxed through getData. getIntValue gives 0
 * when data is missing or null.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;

/**
 * data: 本次抽奖后今天已抽的次数
 */
public class AddLotteryCountResponse extends BaseResponse {

    private int count;

    @Override
    protected void parseData(JSONObject json) {
        count = json.getIntValue("data");
    }

    @Override
    public Integer getData() {
        return count;
    }
}
