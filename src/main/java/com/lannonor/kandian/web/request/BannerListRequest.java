/*
 * Describes a POST call for the banner list with no parameters of its own, parsed as
 * BannerListResponse; the nested Builder carries only the context, and build returns a new request
 * from it.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.BannerListResponse;

public class BannerListRequest extends BaseRequest<BannerListResponse> {

    protected Context mContext;


    public BannerListRequest(Context context){
        this.TAG = "BannerListRequest";
        this.mContext = context;
    }

    /**
     * Nothing is copied from the given request, since it holds no fields beyond the context.
     */
    public BannerListRequest(Context context, BannerListRequest request){
        this.TAG = "BannerListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<BannerListResponse> getResponseType() {
        return BannerListResponse.class;
    }

    /**
     * No fillParams override, so only what the base class adds is sent.
     */
    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-banner-list";
    }

    public static class Builder extends BannerListRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public BannerListRequest build(){
            return new BannerListRequest(mContext, this);
        }
    }
}
