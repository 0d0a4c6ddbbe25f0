/*
 * Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout), written for this
 * project: only what the app uses.
 */
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/**
 * Tells the layout whether its content is at the edge where a pull may start.
 */
public interface ScrollBoundaryDecider {
    boolean canRefresh(View content);

    boolean canLoadmore(View content);
}
