/*
 * Fetches articles related to a given article in a given channel, page by page, with a POST parsed
 * as RelateArticleListResponse. The nested Builder collects article id, channel id, page and size,
 * and build copies all four into a new request, which puts them into the params map before the
 * base class adds its own.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.RelateArticleListResponse;

import java.util.HashMap;

public class RelateArticleListRequest extends BaseRequest<RelateArticleListResponse> {

    protected Context mContext;

    protected String article_id;
    protected String channel_id;
    protected int page;
    protected int size;


    public RelateArticleListRequest(Context context){
        this.TAG = "RelateArticleListRequest";
        this.mContext = context;
    }

    public RelateArticleListRequest(Context context, RelateArticleListRequest request){
        this.TAG = "RelateArticleListRequest";
        this.mContext = context;

        this.article_id = request.article_id;
        this.channel_id = request.channel_id;
        this.page = request.page;
        this.size = request.size;
    }

    @Override
    protected Class<RelateArticleListResponse> getResponseType() {
        return RelateArticleListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Both ids are put even when unset, as null values.
        params.put("article_id", article_id);
        params.put("channel_id", channel_id);
        // Pages below 1, including the default 0, omit the page key; setPage(3) sends page=3.
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        // size goes out whatever its value, as "0" if never set.
        params.put("size", String.valueOf(size));
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-relate-article-list";
    }

    public static class Builder extends RelateArticleListRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        /**
         * The setters take camel-case names but fill the snake_case fields, whose names match the
         * parameter keys sent.
         */
        public Builder setArticleId(String articleId) {
            this.article_id = articleId;
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.channel_id = channelId;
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

        public RelateArticleListRequest build(){
            return new RelateArticleListRequest(mContext, this);
        }
    }
}
