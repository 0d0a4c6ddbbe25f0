/*
 * Holds one advert as a serializable record of public fields: identifiers, display text, download
 * data, task timing, tracking URLs and report flags. The TrackingEvent constants serve as keys of
 * trackingUrls, each mapping to a list of URLs. Its natural order looks only at isEnd, so sorting
 * a list moves ended adverts after unfinished ones.
 */
package com.lannonor.kandian.model;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.lannonor.kandian.ads.ApiAdInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AdvertInfo implements Serializable, Comparable<AdvertInfo> {
    /**
     * Event codes from 1000 to 1007, used as keys into trackingUrls.
     */
    public static final int TrackingEvent_AD_CLICK = 1000;
    public static final int TrackingEvent_AD_EXPOSURE = 1001;
    public static final int TrackingEvent_AD_CLOSE = 1002;
    public static final int TrackingEvent_APP_AD_DOWNLOAD_START = 1003;
    public static final int TrackingEvent_APP_AD_DOWNLOAD = 1004;
    public static final int TrackingEvent_APP_AD_INSTALL_START = 1005;
    public static final int TrackingEvent_APP_AD_INSTALL = 1006;
    public static final int TrackingEvent_APP_AD_ACTIVE = 1007;
    /**
     * Starts empty, so a lookup for an event with no URLs returns null rather than an empty list.
     */
    public HashMap<Integer, ArrayList<String>> trackingUrls = new HashMap<>();
    public String ad_id = "";
    public int ad_op_type = 1;//投放类型,1.应用;2.文本链接
    public String ad_name = "";
    public String ad_channel = "";
    public String ad_searchword = "";
    public String ad_tip = "";
    public String ad_icon = "";
    public String ad_image_url = "";
    public String ad_download = "";
    public String ad_size = "";
    public String ad_price = "";//每个任务所花的金额
    public String ad_points = "";//每个任务获得的积分数；若该参数>0，则积分任务显示
    public String ad_packname = "";
    /**
     * Default of two minutes in milliseconds: 2 × 60 × 1000 = 120000.
     */
    public long ad_task_time = 2 * 60 * 1000;
    public long ad_finish_time = 0;
    public long ad_time_cycle = 0;
    public long ad_end_time = 0;
    public long ad_begin_time = 0;
    public boolean is_link = false;
    public int ad_comment_required = 2;
    public String ad_comment_prompt = "";
    public boolean isSelf;//是否是自己广告
    public Bitmap ad_bitmap_icon;
    public ArrayList<Tag> tags = new ArrayList<>();
    public int taskDrawerId;
    public int ad_lad = 0;
    public int ad_rapidactivation = 0;//0:隐藏 1:显示秒回、激活适配模块 2:显示免卸载模块
    public ApiAdInfo apiAdInfo;
    public boolean isAD;
    public String ad_sort_name = "";//广告名称前固定的名称
    public String adtime_replace;//广告定时任务自定义间隔时间

    public String state;
    public int progress;
    public boolean isEnd;
    public int ad_show_max;//每天最大展示次数

    /**
     * One flag per reporting stage, all starting false.
     */
    public boolean exposuredReport;
    public boolean clickReport;
    public boolean downloadStartReport;
    public boolean downloadReport;
    public boolean installReport;


    public boolean downloading;

    /**
     * 排序用的，已完结的广告放在最后面
     *
     * @param o 另一个广告
     * @return 比较结果
     */
    @Override
    public int compareTo(@NonNull AdvertInfo o) {
        // Only the end state counts: an ended ad against an unfinished one returns 1, and the
        // reverse returns -1.
        boolean selfEnd = this.isEnd;
        boolean otherEnd = o.isEnd;

        // Two ended ads, like two unfinished ones, compare equal.
        if (selfEnd && !otherEnd) {
            return 1;
        }
        if (otherEnd && !selfEnd) {
            return -1;
        }
        return 0;
    }
}
