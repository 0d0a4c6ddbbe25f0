/*
 * Builds the signed POST request that reports a task with its id, type, optional coin amount and
 * token, parsed into SubmitTaskResponse. Values are collected on the nested Builder and copied
 * into a fresh request by build(). request() then fills and sends them on a worker thread.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.SubmitTaskResponse;

import java.util.HashMap;

public class SubmitTaskRequest extends BaseRequest<SubmitTaskResponse> {

    protected Context mContext;

    protected String task_id;
    protected int task_type;
    protected int coin;
    protected String token;


    public SubmitTaskRequest(Context context){
        this.TAG = "SubmitTaskRequest";
        this.mContext = context;
    }

    public SubmitTaskRequest(Context context, SubmitTaskRequest request){
        this.TAG = "SubmitTaskRequest";
        this.mContext = context;

        this.task_id = request.task_id;
        this.task_type = request.task_type;
        this.coin = request.coin;
        this.token = request.token;
    }

    @Override
    protected Class<SubmitTaskResponse> getResponseType() {
        return SubmitTaskResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // This token is part of the signature. When the user is logged in, BaseRequest.fillParams
        // later replaces the "token" entry with the stored user token, after the sign has been
        // computed.
        params.put("token", token);
        params.put("task_id", task_id);
        params.put("task_type", String.valueOf(task_type));
        // Coin is sent only when positive, so 0 or a negative value leaves it out. task_type is
        // always sent, as "0" if unset.
        if (coin > 0) {
            params.put("coin", String.valueOf(coin));
        }
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/submit-task";
    }

    public static class Builder extends SubmitTaskRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setTaskId(String taskId) {
            this.task_id = taskId;
            return this;
        }

        public Builder setTaskType(int taskType) {
            this.task_type = taskType;
            return this;
        }

        public Builder setCoin(int coin) {
            this.coin = coin;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Returns a separate copy, so the builder can be changed or reused without affecting
         * requests already built.
         */
        public SubmitTaskRequest build(){
            return new SubmitTaskRequest(mContext, this);
        }
    }
}
