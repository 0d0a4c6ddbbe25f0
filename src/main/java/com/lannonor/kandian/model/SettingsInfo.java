package com.lannonor.kandian.model;

import android.content.Intent;

/**
 * One row of the settings, about and me lists.
 */
public class SettingsInfo {
    /**
     * 100 = a row that shows its value, or an arrow when the value is empty.
     */
    public int style;
    public String name;
    public String value;
    public String remind;
    public int icon;
    public Intent intent;
    public boolean showRedPoint;
    public boolean showBigLine;
}
