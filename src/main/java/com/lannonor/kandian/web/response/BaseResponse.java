/*
 * Holds one parsed reply. parseData(String) reads code and msg from the body and, only when the
 * code is 200, passes the JSON to the overridable parseData(JSONObject). Subclasses override that
 * hook, and usually getData or getListData, to fill and expose typed results.
 */
package com.lannonor.kandian.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 接口返回 {"code":200,"msg":"…","data":…}。parseData 之前 resultCode 是 HTTP 状态码，之后是 JSON 的 code。
 */
public class BaseResponse {

    public static final int CODE_SUCCESS = 200;

    protected int resultCode;
    protected String msg = "";
    protected Object data;
    protected List listData = new ArrayList();

    public BaseResponse() {
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean isSuccess() {
        return resultCode == CODE_SUCCESS;
    }

    public void parseData(String body) {
        JSONObject json = JSON.parseObject(body);
        // getIntValue yields 0 for a missing code, which isSuccess treats as failure. For
        // {"code":401,"msg":"x"}, data stays null and getListData returns the initial empty list.
        resultCode = json.getIntValue("code");
        msg = json.getString("msg");
        if (isSuccess()) {
            parseData(json);
        }
    }

    /**
     * 子类按各自的类型解析 data
     */
    protected void parseData(JSONObject json) {
        data = json.get("data");
        // Only array data is copied into listData; an object or scalar is kept in data alone.
        if (data instanceof JSONArray) {
            listData = new ArrayList((JSONArray) data);
        }
    }

    /**
     * data 为数组时转成对应类型的列表，没有时为空列表
     */
    protected static <T> ArrayList<T> parseList(JSONObject json, Class<T> clazz) {
        JSONArray array = json.getJSONArray("data");
        if (array == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(array.toJavaList(clazz));
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    public List getListData() {
        return listData;
    }
}
