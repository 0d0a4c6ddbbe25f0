/*
 * A RecyclerView that pauses Glide image requests while the list is dragged or flung, and resumes
 * them once scrolling stops, so images load only while the list is at rest. Both shorter
 * constructors chain into the three-argument one, so init runs once however the view is created.
 * init attaches the listener.
 */
package com.lannonor.kandian.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;

public class AutoLoadRecyclerView extends RecyclerView {
    public AutoLoadRecyclerView(Context context) {
        this(context, null);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLoadRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // 滚动监听
        addOnScrollListener(new ImageAutoLoadScrollListener());
    }
    /**
     * An inner (non-static) class, so getContext() here is the outer view's context.
     */
    public class ImageAutoLoadScrollListener extends OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) { super.onScrolled(recyclerView, dx, dy);
            // TODO:暂不做处理
        }
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            switch (newState) {
                // Idle means the scroll has fully stopped, so held image loads are let through
                // again.
                case RecyclerView.SCROLL_STATE_IDLE:
                    // 空闲状态
                    try {
                        if (getContext() != null) {
                            Glide.with(getContext()).resumeRequests();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    // 滚动状态
                    try {
                        if (getContext() != null) {
                            Glide.with(getContext()).pauseRequests();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // A fling is treated like a drag, so requests stay paused until the list comes to
                // rest.
                case RecyclerView.SCROLL_STATE_SETTLING:
                    // 惯性滚动状态
                    try {
                        if (getContext() != null) {
                            Glide.with(getContext()).pauseRequests();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }
}
