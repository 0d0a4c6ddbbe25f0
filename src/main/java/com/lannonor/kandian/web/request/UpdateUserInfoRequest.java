/*
 * Posts a token, a user name and a real name to the update-user-info endpoint and reads the reply
 * as a plain BaseResponse, so callers get only its code and message. Values are set on the
 * Builder, which inherits the request's fields. build() copies them into a new request, so later
 * setter calls on the same Builder do not change a request already built.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.BaseResponse;

import java.util.HashMap;

public class UpdateUserInfoRequest extends BaseRequest<BaseResponse> {

    protected Context mContext;

    protected String token;
    protected String user_name;
    protected String real_name;


    public UpdateUserInfoRequest(Context context){
        this.TAG = "UpdateUserInfoRequest";
        this.mContext = context;
    }

    /**
     * Copy constructor used by Builder.build(). The three strings are copied by reference, and any
     * field never set stays null.
     */
    public UpdateUserInfoRequest(Context context, UpdateUserInfoRequest request){
        this.TAG = "UpdateUserInfoRequest";
        this.mContext = context;

        this.token = request.token;
        this.user_name = request.user_name;
        this.real_name = request.real_name;
    }

    @Override
    protected Class<BaseResponse> getResponseType() {
        return BaseResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        params.put("token", token);
        params.put("user_name", user_name);
        params.put("real_name", real_name);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/update-user-info";
    }

    public static class Builder extends UpdateUserInfoRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setUserName(String userName) {
            this.user_name = userName;
            return this;
        }

        public Builder setRealName(String realName) {
            this.real_name = realName;
            return this;
        }

        public UpdateUserInfoRequest build(){
            return new UpdateUserInfoRequest(mContext, this);
        }
    }
}
