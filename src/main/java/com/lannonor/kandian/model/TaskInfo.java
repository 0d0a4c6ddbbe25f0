/*
 * Describes one reward task as serializable fields. task_type holds one of the task_ constants
 * from 1 to 7.
 */
package com.lannonor.kandian.model;

import java.io.Serializable;

public class TaskInfo implements Serializable {
    public static final int task_read_article = 1;
    public static final int task_luck_draw = 2;
    public static final int task_watch_reward_video = 3;
    public static final int task_download_cpd = 4;
    public static final int task_sign_double = 5;
    public static final int task_h5 = 6;
    public static final int task_lottery_box = 7;
    /**
     * Equals the highest type, 7, so it can bound a range check on task_type.
     */
    public static final int task_max = 7;
    //运营设计的金币任务类型 1.看文章 2.转盘  3.阅读视频邀请,4.下载app，5.签到奖励翻倍
    public int task_type;
    public String task_desc;
    public String task_name;
    public int reward;
    public int count;
    public int state;//0 待完成 1 未开始 2已完成
    public String action;
    public String countDown;
    public boolean done;
    public String url;
    public int max;
}
