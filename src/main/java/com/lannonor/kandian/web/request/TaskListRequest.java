/*
 * Fetches the user's task list by posting the token, parsed as TaskListResponse; the nested
 * Builder takes the token, and build copies it into a new request.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.TaskListResponse;

import java.util.HashMap;

public class TaskListRequest extends BaseRequest<TaskListResponse> {

    protected Context mContext;

    protected String token;


    public TaskListRequest(Context context){
        this.TAG = "TaskListRequest";
        this.mContext = context;
    }

    /**
     * Copy constructor called by build; only the token is taken from the given request.
     */
    public TaskListRequest(Context context, TaskListRequest request){
        this.TAG = "TaskListRequest";
        this.mContext = context;

        this.token = request.token;
    }

    @Override
    protected Class<TaskListResponse> getResponseType() {
        return TaskListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // No null check: an unset token is put as null before the base class's fillParams runs.
        params.put("token", token);
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-task-list";
    }

    public static class Builder extends TaskListRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * Returns a new request, so the builder can be changed afterwards without affecting it.
         */
        public TaskListRequest build(){
            return new TaskListRequest(mContext, this);
        }
    }
}
