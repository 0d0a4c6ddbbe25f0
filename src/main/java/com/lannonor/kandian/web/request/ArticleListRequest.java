/*
 * Builds the signed POST request that fetches a channel's article list, parsed into
 * ArticleListResponse. Callers set page, size and channel id on the nested Builder and call
 * build(). They then call request() from BaseRequest, which runs fillParams on a worker thread.
 */
package com.lannonor.kandian.web.request;

import android.content.Context;

import com.lannonor.kandian.web.response.ArticleListResponse;

import java.util.HashMap;

public class ArticleListRequest extends BaseRequest<ArticleListResponse> {

    protected Context mContext;

    protected int page;
    protected int size;
    protected String channel_id;


    public ArticleListRequest(Context context){
        this.TAG = "ArticleListRequest";
        this.mContext = context;
    }

    /**
     * Copy constructor used by Builder.build(). The new request holds its own page, size and
     * channel id, so later setter calls on the builder do not change it.
     */
    public ArticleListRequest(Context context, ArticleListRequest request){
        this.TAG = "ArticleListRequest";
        this.mContext = context;

        this.page = request.page;
        this.size = request.size;
        this.channel_id = request.channel_id;
    }

    @Override
    protected Class<ArticleListResponse> getResponseType() {
        return ArticleListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        params.put("channel_id", channel_id);
        // Page is sent only when positive, so an unset page (0) is left out. Size is always sent,
        // as "0" if never set.
        if (page > 0) {
            params.put("page", String.valueOf(page));
        }
        params.put("size", String.valueOf(size));
        // Called last so the signature computed there covers the entries put above.
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String getUrl() {
        return "http://api.newsfeed.example:808/one-wave-news/get-article-list";
    }

    public static class Builder extends ArticleListRequest{
        public Builder(Context context){
            super(context);
            this.mContext = context;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setChannelId(String channel_id) {
            this.channel_id = channel_id;
            return this;
        }

        public ArticleListRequest build(){
            return new ArticleListRequest(mContext, this);
        }
    }
}
