/*
 * Describes a POST to a fixed top-list endpoint whose reply is read as a TopListResponse. It sends
 * no parameters of its own, and its Builder only carries the Context into the built request.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.TopListResponse;

public class TopListRequest extends BaseRequest<TopListResponse> {

    protected Context mContext;


    public TopListRequest(Context context){
        this.TAG = "TopListRequest";
        this.mContext = context;
    }

    /**
     * TopListRequest has no request fields, so this copy constructor takes only the context and
     * never reads the second argument.
     */
    public TopListRequest(Context context, TopListRequest request){
        this.TAG = "TopListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<TopListResponse> getResponseType() {
        return TopListResponse.class;
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-top-list";
    }

    public static class Builder extends TopListRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public TopListRequest build(){
            return new TopListRequest(mContext, this);
        }
    }
}
