/*
 * Converts the data object into a UserInfo and stores it in the inherited data field. getData
 * casts it back, returning null when data was absent or the reply failed.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.model.UserInfo;

public class UserInfoResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        data = json.getObject("data", UserInfo.class);
    }

    @Override
    public UserInfo getData() {
        return (UserInfo) data;
    }
}
