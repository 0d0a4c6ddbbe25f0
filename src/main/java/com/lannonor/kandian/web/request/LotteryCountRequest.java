/*
 * Fetches the user's lottery count with a token-only POST, parsed as LotteryCountResponse; it has
 * the same shape as AddLotteryCountRequest and differs only in endpoint and response type.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.LotteryCountResponse;

import java.util.HashMap;

public class LotteryCountRequest extends BaseRequest<LotteryCountResponse> {

    protected Context mContext;

    protected String token;


    public LotteryCountRequest(Context context){
        this.TAG = "LotteryCountRequest";
        this.mContext = context;
    }

    /**
     * Takes only the token from the builder; the context comes from the argument.
     */
    public LotteryCountRequest(Context context, LotteryCountRequest request){
        this.TAG = "LotteryCountRequest";
        this.mContext = context;

        this.token = request.token;
    }

    @Override
    protected Class<LotteryCountResponse> getResponseType() {
        return LotteryCountResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Put even when null, since the token is not checked.
        params.put("token", token);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-lottery-count";
    }

    public static class Builder extends LotteryCountRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Each call returns a new request object built from the builder's current token.
         */
        public LotteryCountRequest build(){
            return new LotteryCountRequest(mContext, this);
        }
    }
}
