/*
 * Describes a POST call that adds to the user's lottery count, sending the token; the response is
 * parsed as AddLotteryCountResponse. Requests are made with the nested Builder: its setters fill
 * its own inherited fields, and build copies them into a fresh request through the copy
 * constructor.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.AddLotteryCountResponse;

import java.util.HashMap;

public class AddLotteryCountRequest extends BaseRequest<AddLotteryCountResponse> {

    protected Context mContext;

    protected String token;


    public AddLotteryCountRequest(Context context){
        this.TAG = "AddLotteryCountRequest";
        this.mContext = context;
    }

    /**
     * Copy constructor behind build; only the token is taken from the given request, and the
     * context comes from the argument.
     */
    public AddLotteryCountRequest(Context context, AddLotteryCountRequest request){
        this.TAG = "AddLotteryCountRequest";
        this.mContext = context;

        this.token = request.token;
    }

    @Override
    protected Class<AddLotteryCountResponse> getResponseType() {
        return AddLotteryCountResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Put before the base class's fillParams runs on the same map; an unset token goes in as
        // null.
        params.put("token", token);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/add-lottery-count";
    }

    public static class Builder extends AddLotteryCountRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public AddLotteryCountRequest build(){
            return new AddLotteryCountRequest(mContext, this);
        }
    }
}
