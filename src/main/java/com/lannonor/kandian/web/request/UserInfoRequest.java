/*
 * Posts the session token to the get-user-info endpoint and has the reply read as a
 * UserInfoResponse, which turns data into a UserInfo. The Builder holds the token in its inherited
 * field, and build() copies it into a new request.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.UserInfoResponse;

import java.util.HashMap;

public class UserInfoRequest extends BaseRequest<UserInfoResponse> {

    protected Context mContext;

    protected String token;


    public UserInfoRequest(Context context){
        this.TAG = "UserInfoRequest";
        this.mContext = context;
    }

    public UserInfoRequest(Context context, UserInfoRequest request){
        this.TAG = "UserInfoRequest";
        this.mContext = context;

        this.token = request.token;
    }

    @Override
    protected Class<UserInfoResponse> getResponseType() {
        return UserInfoResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Only the token is sent. If it was never set, the key is still put with a null value
        // before the base implementation adds to the map.
        params.put("token", token);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-user-info";
    }

    public static class Builder extends UserInfoRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public UserInfoRequest build(){
            return new UserInfoRequest(mContext, this);
        }
    }
}
