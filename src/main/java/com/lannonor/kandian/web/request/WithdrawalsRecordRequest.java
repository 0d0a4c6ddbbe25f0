/*
 * Posts a paged query for withdrawal records and has the reply read as a WithdrawalsRecordResponse
 * list. The Builder sets token, page and size on its inherited fields, and build() copies all
 * three into a new request. fillParams then turns them into string form parameters.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.WithdrawalsRecordResponse;

import java.util.HashMap;

public class WithdrawalsRecordRequest extends BaseRequest<WithdrawalsRecordResponse> {

    protected Context mContext;

    protected String token;
    /**
     * Both ints default to 0 when the Builder never sets them.
     */
    protected int page;
    protected int size;


    public WithdrawalsRecordRequest(Context context){
        this.TAG = "WithdrawalsRecordRequest";
        this.mContext = context;
    }

    public WithdrawalsRecordRequest(Context context, WithdrawalsRecordRequest request){
        this.TAG = "WithdrawalsRecordRequest";
        this.mContext = context;

        this.token = request.token;
        this.page = request.page;
        this.size = request.size;
    }

    @Override
    protected Class<WithdrawalsRecordResponse> getResponseType() {
        return WithdrawalsRecordResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        params.put("token", token);
        // Page is sent only when positive. setPage(2) gives "page"="2", while the default 0 or a
        // negative page leaves the key out entirely.
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        // Size has no such check, so an unset size is sent as "0".
        params.put("size", String.valueOf(size));
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-withdrawals-record";
    }

    public static class Builder extends WithdrawalsRecordRequest{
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

        public WithdrawalsRecordRequest build(){
            return new WithdrawalsRecordRequest(mContext, this);
        }
    }
}
