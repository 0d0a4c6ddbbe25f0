/*
 * Sends a phone number and captcha in a POST to the login endpoint and parses the reply as
 * UserInfoResponse; no token is involved. It is built through the nested Builder, whose build
 * copies phone and captcha into a new request.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.UserInfoResponse;

import java.util.HashMap;

public class LoginRequest extends BaseRequest<UserInfoResponse> {

    protected Context mContext;

    protected String phone;
    protected String captcha;


    public LoginRequest(Context context){
        this.TAG = "LoginRequest";
        this.mContext = context;
    }

    /**
     * Copy constructor behind build; values never set on the builder arrive as null.
     */
    public LoginRequest(Context context, LoginRequest request){
        this.TAG = "LoginRequest";
        this.mContext = context;

        this.phone = request.phone;
        this.captcha = request.captcha;
    }

    @Override
    protected Class<UserInfoResponse> getResponseType() {
        return UserInfoResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Both keys are added, null or not, before the base class's fillParams runs.
        params.put("phone", phone);
        params.put("captcha", captcha);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/login";
    }

    public static class Builder extends LoginRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        /**
         * The setters return the builder so calls can be chained before build.
         */
        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setCaptcha(String captcha) {
            this.captcha = captcha;
            return this;
        }

        public LoginRequest build(){
            return new LoginRequest(mContext, this);
        }
    }
}
