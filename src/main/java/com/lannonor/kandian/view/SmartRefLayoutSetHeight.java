/*
 * Gives a SmartRefreshLayout a ScrollBoundaryDecider that uses the wrapped list's scroll metrics
 * to decide whether pull-to-refresh or load-more may begin. Refresh is allowed only at scroll
 * offset 0 while no refresh is running. Load-more is allowed only when the content is at least as
 * tall as the view and scrolled to its end, while no load is running. The two overloads apply the
 * same rules to a RecyclerView or a NestedScrollView, and they read the captured view rather than
 * the content argument.
 */
package com.lannonor.kandian.view;

import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.ScrollBoundaryDecider;

public class SmartRefLayoutSetHeight {
    public static void setSmartReftChildView(final SmartRefreshLayout refresh_layout, final RecyclerView rv_articles){
        refresh_layout.setScrollBoundaryDecider(new ScrollBoundaryDecider() {
            @Override
            public boolean canLoadmore(View content) {
                if(rv_articles==null) return false;
                int rvContentHeight = rv_articles.computeVerticalScrollRange();
                int rvOffSet = rv_articles.computeVerticalScrollOffset();
                int rvExtent = rv_articles.computeVerticalScrollExtent();

                // A list shorter than its view cannot scroll, so it never triggers load-more.
                if(rv_articles.getHeight()>rvContentHeight){
                    return false;
                }
                // 已滚动到底部且未在加载
                return rvContentHeight<=(rvOffSet+rvExtent) && !refresh_layout.isLoading();
            }

            @Override
            public boolean canRefresh(View content) {
                // With no list to inspect, refresh is refused.
                if(rv_articles==null) return false;
                // 可刷新状态
                return rv_articles.computeVerticalScrollOffset() == 0 && !refresh_layout.isRefreshing();

            }
        });
    }
    public static void setSmartReftChildView(final SmartRefreshLayout refresh_layout, final NestedScrollView scrollView){
        refresh_layout.setScrollBoundaryDecider(new ScrollBoundaryDecider() {
            @Override
            public boolean canLoadmore(View content) {
                if(scrollView==null) return false;
                int contentHeight = scrollView.computeVerticalScrollRange();
                int offset = scrollView.computeVerticalScrollOffset();
                int extent = scrollView.computeVerticalScrollExtent();
                // Same short-content guard as the RecyclerView version.
                if(scrollView.getHeight()>contentHeight){
                    return false;
                }
                // 已滚动到底部且未在加载
                return contentHeight<=(offset+extent) && !refresh_layout.isLoading();

            }

            @Override
            public boolean canRefresh(View content) {
                if(scrollView==null) return false;
                // 可刷新状态

                return scrollView.computeVerticalScrollOffset() == 0 && !refresh_layout.isRefreshing();

            }
        });
    }
}
