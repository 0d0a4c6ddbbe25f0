/*
 * Pulls coin and reward out of the data object as ints, each 0 if its key is missing. On a non-200
 * code parseData is skipped and both getters return 0.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;

/**
 * data: {"coin": 提交后的金币总数, "reward": 本次获得的金币}
 */
public class SubmitTaskResponse extends BaseResponse {

    private int coin;
    private int reward;

    @Override
    protected void parseData(JSONObject json) {
        JSONObject data = json.getJSONObject("data");
        coin = data.getIntValue("coin");
        reward = data.getIntValue("reward");
    }

    public int getCoin() {
        return coin;
    }

    public int getReward() {
        return reward;
    }
}
