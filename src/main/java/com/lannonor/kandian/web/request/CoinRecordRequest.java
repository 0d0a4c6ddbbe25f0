/*
 * Sends a paged POST for the user's coin records, carrying token, page and size, parsed as
 * CoinRecordResponse. The nested Builder gathers the values on itself, and build copies all three
 * into a new request.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.CoinRecordResponse;

import java.util.HashMap;

public class CoinRecordRequest extends BaseRequest<CoinRecordResponse> {

    protected Context mContext;

    protected String token;
    protected int page;
    protected int size;


    public CoinRecordRequest(Context context){
        this.TAG = "CoinRecordRequest";
        this.mContext = context;
    }

    public CoinRecordRequest(Context context, CoinRecordRequest request){
        this.TAG = "CoinRecordRequest";
        this.mContext = context;

        this.token = request.token;
        this.page = request.page;
        this.size = request.size;
    }

    @Override
    protected Class<CoinRecordResponse> getResponseType() {
        return CoinRecordResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        params.put("token", token);
        // page defaults to 0, and any value of 0 or below leaves the key out entirely: setPage(2)
        // sends page=2, while an unset page sends no page key.
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        // size is sent in every case, as "0" when setSize was never called.
        params.put("size", String.valueOf(size));
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-coin-record";
    }

    public static class Builder extends CoinRecordRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        /**
         * Returns a separate request, so later setter calls on the builder don't change it.
         */
        public CoinRecordRequest build(){
            return new CoinRecordRequest(mContext, this);
        }
    }
}
