/*
 * Requests the sign task list with a POST that carries no parameters of its own, not even a token,
 * and parses the reply as SignTaskListResponse.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.SignTaskListResponse;

public class SignTaskListRequest extends BaseRequest<SignTaskListResponse> {

    protected Context mContext;


    public SignTaskListRequest(Context context){
        this.TAG = "SignTaskListRequest";
        this.mContext = context;
    }

    /**
     * Nothing to copy, since the request holds only the context.
     */
    public SignTaskListRequest(Context context, SignTaskListRequest request){
        this.TAG = "SignTaskListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<SignTaskListResponse> getResponseType() {
        return SignTaskListResponse.class;
    }

    /**
     * No fillParams override, so the body holds only what the base class adds.
     */
    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-sign-task-list";
    }

    public static class Builder extends SignTaskListRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public SignTaskListRequest build(){
            return new SignTaskListRequest(mContext, this);
        }
    }
}
