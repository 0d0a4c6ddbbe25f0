/*
 * Asks the server for the newest app version with a POST that has no parameters of its own; the
 * reply stays a generic BaseResponse, so the caller pulls the version fields out of its data.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.BaseResponse;

/**
 * The newest app version; data is {"version_code","version_name","url","desc"}, read from
 * BaseResponse.getData() as a JSON object.
 */
public class NewVersionRequest extends BaseRequest<BaseResponse> {

    protected Context mContext;


    public NewVersionRequest(Context context){
        this.TAG = "NewVersionRequest";
        this.mContext = context;
    }

    public NewVersionRequest(Context context, NewVersionRequest request){
        this.TAG = "NewVersionRequest";
        this.mContext = context;
    }

    @Override
    protected Class<BaseResponse> getResponseType() {
        return BaseResponse.class;
    }

    /**
     * No fillParams override, so only the base class's entries are sent.
     */
    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-new-version";
    }

    public static class Builder extends NewVersionRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        /**
         * build takes nothing from the builder except the context passed in.
         */
        public NewVersionRequest build(){
            return new NewVersionRequest(mContext, this);
        }
    }
}
