package com.lannonor.kandian.model;

import android.content.Intent;

/**
 * One tile of the home tool grid.
 */
public class MainTabInfo {
    public int icon;
    public String title;
    public String desc;
    public Intent intent;
}
