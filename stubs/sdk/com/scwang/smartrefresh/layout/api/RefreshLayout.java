/*
 * Stand-in for SmartRefreshLayout 1.0.x (com.scwang.smartrefresh.layout), written for this
 * project: only what the app uses.
 */
package com.scwang.smartrefresh.layout.api;

/**
 * The refresh layout handed to the listeners. The app calls nothing on it.
 */
public interface RefreshLayout {
}
