/*
 * Sends the user's token and a code in a POST to the bind-wechat endpoint and reads the reply as
 * UserInfoResponse. The nested Builder collects both values on itself, and build copies them into
 * a new request through the copy constructor.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.UserInfoResponse;

import java.util.HashMap;

public class BindWechatRequest extends BaseRequest<UserInfoResponse> {

    protected Context mContext;

    protected String token;
    protected String code;


    public BindWechatRequest(Context context){
        this.TAG = "BindWechatRequest";
        this.mContext = context;
    }

    /**
     * Copies token and code from the builder; any value never set stays null.
     */
    public BindWechatRequest(Context context, BindWechatRequest request){
        this.TAG = "BindWechatRequest";
        this.mContext = context;

        this.token = request.token;
        this.code = request.code;
    }

    @Override
    protected Class<UserInfoResponse> getResponseType() {
        return UserInfoResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Both keys are put even when a value was never set, in which case the map holds null for
        // it; they go in before the base class's fillParams runs.
        params.put("token", token);
        params.put("code", code);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/bind-wechat";
    }

    public static class Builder extends BindWechatRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        public BindWechatRequest build(){
            return new BindWechatRequest(mContext, this);
        }
    }
}
