package com.lannonor.kandian.model;

/**
 * An app-trial task, one row of the ad_task table (keyed by packageName).
 */
public class AdTaskItem {
    /**
     * Stored in the userId column.
     */
    public String taskId;
    public String name;
    /**
     * Also names the paid flag "task_complete_" + packageName that TaskManager sets.
     */
    public String packageName;
    /**
     * Trial time needed, ms.
     */
    public long taskTime;
    /**
     * Trial time done, ms.
     */
    public long finishTime;
    /**
     * 3/5 listening, 6 done.
     */
    public int state;
    public String tips;
    public long installTime;
    public int adType;
    public long startTime;
    public String price;
    public String icon;
    /**
     * Stored in the url column.
     */
    public String downloadUrl;
    public String ad_channel;
}
