/*
 * Posts a phone number to the send-sms endpoint, with no token, and reads the reply as a plain
 * BaseResponse. The nested Builder holds the phone, and build copies it into a new request.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.BaseResponse;

import java.util.HashMap;

public class SendSmsRequest extends BaseRequest<BaseResponse> {

    protected Context mContext;

    protected String phone;


    public SendSmsRequest(Context context){
        this.TAG = "SendSmsRequest";
        this.mContext = context;
    }

    /**
     * Only the phone is copied; the context comes from the argument.
     */
    public SendSmsRequest(Context context, SendSmsRequest request){
        this.TAG = "SendSmsRequest";
        this.mContext = context;

        this.phone = request.phone;
    }

    @Override
    protected Class<BaseResponse> getResponseType() {
        return BaseResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Sent even if setPhone was never called, in which case the value is null.
        params.put("phone", phone);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/send-sms";
    }

    public static class Builder extends SendSmsRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * Each build gives a new request, separate from the builder.
         */
        public SendSmsRequest build(){
            return new SendSmsRequest(mContext, this);
        }
    }
}
