package com.lannonor.kandian.web.response;

/** A list of articles, parsed as ArticleListResponse parses it. */
public class RelateArticleListResponse extends ArticleListResponse {
}
