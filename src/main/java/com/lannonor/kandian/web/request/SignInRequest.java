/*
 * Posts the user's token to the sign-in endpoint and parses the reply as SignInResponse. The
 * nested Builder stores the token on itself, and build copies it into a new request through the
 * copy constructor.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.SignInResponse;

import java.util.HashMap;

public class SignInRequest extends BaseRequest<SignInResponse> {

    protected Context mContext;

    protected String token;


    public SignInRequest(Context context){
        this.TAG = "SignInRequest";
        this.mContext = context;
    }

    public SignInRequest(Context context, SignInRequest request){
        this.TAG = "SignInRequest";
        this.mContext = context;

        // The token is the only value carried over from the builder.
        this.token = request.token;
    }

    @Override
    protected Class<SignInResponse> getResponseType() {
        return SignInResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Added before the base class's fillParams runs; a token never set goes out as null.
        params.put("token", token);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/sign-in";
    }

    public static class Builder extends SignInRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public SignInRequest build(){
            return new SignInRequest(mContext, this);
        }
    }
}
