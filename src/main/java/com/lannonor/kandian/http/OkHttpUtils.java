/*
 * Makes blocking HTTP calls: JSON and form POSTs, a multipart avatar upload, GETs with query
 * parameters, a raw HttpURLConnection POST, and report pings whose URL placeholders are filled
 * before sending. Each OkHttp method builds its own OkHttpClient with a 10 s connect timeout and
 * 30 s read and write timeouts, and runs the call synchronously, so callers must stay off
 * Android's main thread. Default headers come from getBaseBuilder, and getBuilder adds caller
 * headers to them. The OkHttp request methods return the body on HTTP 200 and null otherwise. post
 * returns "" on failure, and report returns the status code.
 */
package com.lannonor.kandian.http;

import android.net.Uri;
import android.text.TextUtils;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.NetworkUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Request.Builder;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpUtils {

    /**
     * json post
     *
     * @param url
     * @param json
     * @return
     */
    public static String postJson(String url, String json) {
        // Null headers make the overload below fall back to getBaseBuilder.
        return postJson(url, null, json);
    }

    /**
     * avatar post
     *
     * @param url
     * @param tempPath
     * @return
     */
    public static String postAvatar(String url, String tempPath) {
        Request request = null;
        OkHttpClient client = new OkHttpClient();
        client = client
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                // 设置读取超时时间
                .readTimeout(30, TimeUnit.SECONDS)
                // 设置写的超时时间
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        // With a path, the file goes out as multipart field "avatar" labelled image/png. Without a
        // path the request has no body, so OkHttp sends a GET.
        if (!TextUtils.isEmpty(tempPath)) {
            File file = new File(tempPath);
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("avatar", file.getName(), RequestBody.create(MediaType.parse("image/png"), file))
                    .build();
            request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
        } else {
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json; charset=utf-8");
            builder.url(url);
            request = builder.build();
        }

        try {
            Response response = client.newCall(request).execute();

            // On 200 the body string is returned, and string() also closes the body. On any other
            // code the body is read only for the log, and null is returned.
            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                return response.body().string();
            } else if (response != null) {
                DLog.d("OkHttpUtils", "code=" + response.code() + "_" + response.body().string());
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * json post
     *
     * @param url
     * @param params
     * @return
     */
    public static String postJson(String url, HashMap<String, String> headers, HashMap<String, Object> params) {
        String json = "";
        // Each entry is copied into a JSONObject. A null map leaves json empty, and the overload
        // below then sends a GET with no body.
        if (params != null) {
            JSONObject paramsJson = new JSONObject();
            for (String key : params.keySet()) {
                try {
                    // A value that JSONObject rejects, such as a NaN Double, is logged and
                    // skipped, and the other keys are kept.
                    paramsJson.put(key, params.get(key));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            json = paramsJson.toString();
        }
        return postJson(url, headers, json);
    }

    /**
     * json post
     *
     * @param url
     * @param json
     * @return
     */
    public static String postJson(String url, HashMap<String, String> headers, String json) {
        Request request = null;
        OkHttpClient client = new OkHttpClient();
        client = client
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                // 设置读取超时时间
                .readTimeout(30, TimeUnit.SECONDS)
                // 设置写的超时时间
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Builder builder;
        if (headers != null) {
            builder = getBuilder(headers);
        } else {
            builder = getBaseBuilder();
        }

        builder.url(url);
        // A body, and the logging of url, body and headers, happen only for non-empty json;
        // otherwise the request stays a GET.
        if (!TextUtils.isEmpty(json)) {
            builder.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));
            DLog.d("OkHttpUtils postJson", "request url: " + url);
            DLog.d("OkHttpUtils postJson", "request body: " + json);
            if (headers != null) {
                DLog.d("OkHttpUtils postJson", "request headers: " + headers.toString());
            }
        }
        request = builder.build();
        try {
            Response response = client.newCall(request).execute();

            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                return response.body().string();
            } else if (response != null) {
                DLog.d("OkHttpUtils", "code=" + response.code());
                // The body is not read on this path, so closing it frees the connection.
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * form post
     *
     * @param url
     * @param formBody
     * @return
     */
    public static String postForm(String url, HashMap<String, Object> formBody) {

        // Null headers mean only the default header from getBaseBuilder is sent.
        return postForm(url, null, formBody);
    }

    /**
     * form post
     *
     * @param url
     * @param formBody
     * @return
     */
    public static String postForm(String url, HashMap<String, String> headers, HashMap<String, Object> formBody) {
        Request request = null;
        OkHttpClient client = new OkHttpClient();
        client = client
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                // 设置读取超时时间
                .readTimeout(30, TimeUnit.SECONDS)
                // 设置写的超时时间
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Builder builder;
        if (headers != null) {
            builder = getBuilder(headers);
        } else {
            builder = getBaseBuilder();
        }

        builder.url(url);

        if (formBody != null) {
            FormBody.Builder builderFormBody = new FormBody.Builder();
            for (String key : formBody.keySet()) {
                // Every value is turned into text with + "", so null becomes "null" and 3 becomes
                // "3".
                builderFormBody.add(key, formBody.get(key) + "");
            }

            // A null formBody skips this, and the request goes out as a GET with no body.
            builder.post(builderFormBody.build());

            DLog.d("OkHttpUtils postForm", "request url: " + url);
            DLog.d("OkHttpUtils postForm", "request formBody: " + formBody.toString());
            if (headers != null) {
                DLog.d("OkHttpUtils postForm", "request headers: " + headers.toString());
            }
        }

        request = builder.build();

        try {
            Response response = client.newCall(request).execute();

            if (response != null && response.code() == HttpURLConnection.HTTP_OK) {
                return response.body().string();
            } else if (response != null) {
                DLog.d("OkHttpUtils", "code=" + response.code());
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String okHttpGet(String url) {
        // Returns null without making a request when NetworkUtil reports no network. The
        // two-argument overload does not check this.
        if (!NetworkUtil.getNetWorkState(MyApplication.getInstance()))
            return null;
        try {
            return okHttpGet(url, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String okHttpGet(String url, HashMap<String, Object> params) {
        String result = null;
        try {
            // Any exception, unchecked ones included, ends up as a null result.
            result = okHttpGet(url, null, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String okHttpGet(String url, HashMap<String, String> headers, HashMap<String, Object> params) {
        Request request = null;
        OkHttpClient client = new OkHttpClient();
        client = client
                .newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                // 设置读取超时时间
                .readTimeout(30, TimeUnit.SECONDS)
                // 设置写的超时时间
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Builder builder;
        if (headers != null) {
            builder = getBuilder(headers);
        } else {
            builder = getBaseBuilder();
        }

        int idx = 0;
        if (params != null) {
            for (String key : params.keySet()) {
                // Only the first key gets '?', and only if url has none; later keys use '&'.
                // "/list" with page=2 and size=10 gives "/list?page=2&size=10", though HashMap
                // order is not fixed. Values are not encoded.
                if (idx == 0 && !url.contains("?")) {
                    url += "?" + key + "=" + params.get(key);
                } else {
                    url += "&" + key + "=" + params.get(key);
                }
                idx++;
            }
        }

        DLog.d("OkHttpUtils", "url=" + url);

        builder.url(url);
        request = builder.build();
        try {
            Response response = client.newCall(request).execute();
            if (response != null) {
                DLog.d("OkHttpUtils", "code=" + response.code());
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    return response.body().string();
                }
                // Non-200 responses are closed unread before null is returned.
                response.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Builder getBaseBuilder() {
        Builder builder = new Request.Builder();
        // Every request built from here starts with a JSON Content-Type header.
        builder.addHeader("Content-Type", "application/json; charset=utf-8");
        return builder;
    }

    public static Request.Builder getBuilder(HashMap<String, String> headers) {
        Builder builder = getBaseBuilder();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // addHeader appends, so a Content-Type in headers sits beside the default instead
                // of replacing it.
                builder.addHeader(key, headers.get(key));
            }
        }

        return builder;
    }

    /**
     * Sends raw bytes through HttpURLConnection instead of OkHttp. It returns the response text,
     * or "" when any exception occurs, including the IOException that getInputStream throws for a
     * status of 400 or more.
     */
    public static String post(String strUrl, HashMap<String, String> headers, byte[] paramsBytes) {
        DLog.i("OkHttpUtils post url", strUrl);
        String responseStr = "";
        HttpURLConnection connection = null;
        try {
            // 创建URL，可以抛出异常
            URL url = new URL(strUrl);
            // 打开一个http连接
            connection = (HttpURLConnection) url.openConnection();
            // 设置一些属性
            connection.setDoInput(true);
            connection.setDoOutput(true);

            connection.setRequestMethod("POST");

            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx response is read as it stands.
            connection.setInstanceFollowRedirects(false);

            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (headers != null) {
                for (String key : headers.keySet()) {
                    // Caller headers are added on top of the form-urlencoded Content-Type.
                    connection.addRequestProperty(key, headers.get(key));
                }
            }
            // 建立连接
            connection.connect();

            // 获得一个输出流用来传数据
            if (paramsBytes != null) {
                // The body is written after connect. When paramsBytes is null, the POST is sent
                // with no body.
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.write(paramsBytes);
                out.flush();
                out.close();
            }

            // 正常响应之后获取一个输入流用来获取响应结果
            InputStream is = connection.getInputStream();
            // 字符流可以一行一行获取用以组装成字符串
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so a multi-line response is joined into a single
                // line with no separators.
                responseStr += line;
            }
            // 释放资源
            is.close();
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // 关闭这个http连接，出错时也关闭
            if (connection != null) {
                // Runs on success and on failure, so the connection is always released.
                connection.disconnect();
            }
        }

        return responseStr;
    }

    /**
     * Fills placeholders in a tracking URL, sends a GET with the stored browser user agent, and
     * returns the HTTP status, or 500 when an IOException occurs.
     */
    public static int report(String url, String package_name) {
        try {
            OkHttpClient client = new OkHttpClient();
            client = client
                    .newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    // 设置读取超时时间
                    .readTimeout(30, TimeUnit.SECONDS)
                    // 设置写的超时时间
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            if (package_name != null && !TextUtils.isEmpty(package_name)) {
                // ${CLICKID} and {packageName} are both replaced with package_name, and only when
                // it is non-empty.
                url = url.replace("${CLICKID}", package_name);
            }

            if (url.contains("%%WIN_PRICE%%")) {
                url = url.replace("%%WIN_PRICE%%", "0");
            }

            if (url.contains("IT_TS")) {
                // IT_TS gets milliseconds and {dev_time} gets seconds; at 5000 ms these are "5000"
                // and "5".
                url = url.replace("IT_TS", System.currentTimeMillis() + "");
            }

            if (url.contains("{dev_time}")) {
                url = url.replace("{dev_time}", System.currentTimeMillis() / 1000 + "");
            }

            if (package_name != null && !TextUtils.isEmpty(package_name)) {
                if (url.contains("{packageName}")) {
                    url = url.replace("{packageName}", package_name);
                }
            }
            String _timestamp = System.currentTimeMillis() + "";
            // _timestamp_ and the sign below use the same timestamp value.
            url = url.replace("_timestamp_", _timestamp);

            // 用 appId + apiToken + 时间戳 的 md5 替换 apiToken
            if (url.contains("apiToken") && url.contains("appId")) {
                Uri uri = Uri.parse(url);
                String apiToken = uri.getQueryParameter("apiToken");
                String sign = null;
                if (!TextUtils.isEmpty(apiToken)) {
                    // With appId=7, apiToken=abc and timestamp 5000, the md5 of "7abc5000"
                    // replaces the token text in the URL.
                    sign = uri.getQueryParameter("appId") + apiToken + _timestamp;
                    sign = HASH.md5(sign);
                    if (apiToken != null) {
                        url = url.replace(apiToken, sign);
                    }
                }
            }

            DLog.d("report", url);

            Builder builder = new Request.Builder();
            builder.url(url);
            // Removing the header before adding it leaves a single User-Agent header.
            builder.removeHeader("User-Agent");
            builder.addHeader("User-Agent", ConfigUtils.getString(MyApplication.getInstance(), "browser_ua"));

            Request request = builder.build();

            Response response = client.newCall(request).execute();
            if (response != null) {
                response.close();
                // The status is read after close, because the code is stored on the Response and
                // stays readable.
                return response.code();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 500;
    }

}
