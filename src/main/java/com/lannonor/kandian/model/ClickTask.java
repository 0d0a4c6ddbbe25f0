/*
 * Describes one click task as serializable fields, with count and pv starting at 0 and enable at
 * false.
 */
package com.lannonor.kandian.model;

import java.io.Serializable;

public class ClickTask implements Serializable {

    public String host;
    public String url = "";
    public String keyword = "";
    /**
     * These boxed fields can be set to null, unlike the int type field, so callers that unbox them
     * must handle that case.
     */
    public Integer count = 0;
    //点击任务名称
    public String name = "";
    //来源名称
    public String source = "";
    //话术
    public String message = "";
    public Boolean enable = false;
    public Integer startTime = 0;
    public Integer endTime = 24;
    public Integer pv = 0;
    public int type;//0普通点击，1激活点击
}
