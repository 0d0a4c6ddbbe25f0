package com.lannonor.kandian.model;

/**
 * An unfinished app-trial task as listed from the ad_task table.
 */
public class TaskRecordInfo {
    public String id;
    public String name;
    public String icon;
    public String income;
    public String detail;
    public String packageName;
    public String downloadUrl;
    public boolean notComplete;
}
