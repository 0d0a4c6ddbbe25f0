/*
 * Keeps the parsed tasks as the list and also fills the application-wide task map that other code
 * reads by task type.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.model.TaskInfo;

import java.util.List;

/**
 * 任务列表，解析后按 task_type 放入 MyApplication 的任务表
 */
public class TaskListResponse extends BaseResponse {

    @Override
    protected void parseData(JSONObject json) {
        List<TaskInfo> taskInfos = parseList(json, TaskInfo.class);
        for (TaskInfo taskInfo : taskInfos) {
            // A later item with the same task_type replaces an earlier one. Map entries whose type
            // is absent from this reply are left as they were.
            MyApplication.getInstance().getTaskInfoMaps().put(taskInfo.task_type, taskInfo);
        }
        listData = taskInfos;
    }
}
