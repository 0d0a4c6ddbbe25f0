/*
 * Reads count and max from the data object with getIntValue, so a missing key gives 0. Both also
 * stay 0 when the reply code is not 200, because parseData is then never called.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;

/**
 * data: {"count": 今天已抽次数, "max": 每天可抽次数}
 */
public class LotteryCountResponse extends BaseResponse {

    private int count;
    private int max;

    @Override
    protected void parseData(JSONObject json) {
        JSONObject data = json.getJSONObject("data");
        count = data.getIntValue("count");
        max = data.getIntValue("max");
    }

    public int getCount() {
        return count;
    }

    public int getMax() {
        return max;
    }
}
