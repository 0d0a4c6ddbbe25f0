/*
 * Shared base for the app's HTTP requests: subclasses supply the URL, method, response class and
 * parameters, and request() performs the call with OkHttp on a new thread. There, fillParams,
 * fillHeaders and fillFiles fill fresh maps, and getMethod picks get, post or postFile. Each of
 * these runs the call synchronously and reports back through RequestListener. A response object is
 * created reflectively from getResponseType and given the HTTP status code. When it reports
 * success, it also parses the body. Parameters are signed with an MD5 over their sorted pairs
 * before version, channel and login fields are added.
 */
package com.lannonor.kandian.web.request;

import android.text.TextUtils;

import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.web.response.BaseResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class BaseRequest<T> {

    /**
     * Set to the runtime class's simple name by the constructor; subclasses may overwrite it.
     */
    protected String TAG = "";

    /**
     * Values returned by getMethod to choose among get, post and postFile in request().
     */
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_POST_FILE = 3;//文件上传

    /**
     * Used for every file isImage accepts, including .jpg and .gif; other files are sent as
     * octet-stream.
     */
    private MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private MediaType MEDIA_TYPE_FILE = MediaType.parse("application/octet-stream");

    public BaseRequest(){
        TAG = getClass().getSimpleName();
    }

    /**
     * Both callbacks are invoked from the worker thread started by request(), not from the
     * caller's thread.
     */
    public interface RequestListener{

        void onResponse(BaseResponse response);

        void onError(Exception e);
    }

    protected abstract Class<T> getResponseType();

    protected abstract int getMethod();
    protected abstract String getUrl();

    /**
     * Subclasses put their own entries first and then call this, so the signature covers them.
     * Keys are sorted and null or empty values dropped. The pairs are joined with '&', the sign
     * key is appended, and the MD5 of that string is stored under "sign". Example: {size=10,
     * channel_id=3, page=2} gives "channel_id=3&page=2&size=10&key=" followed by the sign key.
     * Entries put after the sign (apk_sign, version, channel, token) are not covered by it.
     */
    protected void fillParams(HashMap<String, String> map) {
        Set<String> keys = map.keySet();
        List<String> keyList = new ArrayList<>(keys);

        // 按键名排序后拼接非空参数用于签名
        Collections.sort(keyList);
        String params = "";
        for (int i = 0; i < keyList.size(); i++) {
            String key = keyList.get(i);
            DLog.d(TAG, "key: " + key);
            String value = map.get(key);
            // TextUtils.isEmpty treats null as empty, so null values never reach the signature
            // string.
            if(!TextUtils.isEmpty(value)){
                if (params.length() == 0) {
                    params += key + "=" + value;
                } else {
                    params += "&" + key + "=" + value;
                }
            }
        }

        DLog.v(TAG, "params: " + params);
        params += "&key=" + getSignKey();
        map.put("sign", HASH.md5(params));

        map.put("apk_sign", MyApplication.getInstance().getSign());
        map.put("apk_ver_name", "1.0.0");
        map.put("apk_ver_code", String.valueOf(100));

        map.put("channel", MyApplication.getInstance().getChannel());

        // The token is added only for a logged-in user, and it replaces any "token" a subclass put
        // earlier.
        if(MyApplication.getInstance().getUserInfo().isLogin){
            map.put("token", MyApplication.getInstance().getUserInfo().token);
        }

    }

    protected void fillFiles(HashMap<String, List<File>> files) {
    }

    protected void fillHeaders(HashMap<String, String> headers) {
    }

    /**
     * Returns at once; building the parameters and the network call both happen on a new thread
     * per call. If getMethod returns none of the three constants, nothing is sent and the listener
     * is never called.
     */
    public void request(final RequestListener listener) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // 进行真正的网络访问
                HashMap<String, String> params = new HashMap<>();
                // 子类会添加参数
                fillParams(params);
                HashMap<String, String> headers = new HashMap<>();
                fillHeaders(headers);
                // 子类会添加文件
                HashMap<String, List<File>> files = new HashMap<>();
                fillFiles(files);

                String url = getUrl();
                // For GET, the parameters go into the query string, joined with '&' if the URL
                // already has a '?', else with '?'. With empty params, the URL is unchanged and
                // parsrParameters is not called.
                if (getMethod() == METHOD_GET && !params.isEmpty()) {
                    String paramsStr = parsrParameters(params, "UTF-8");
                    DLog.d(TAG, "request paramsStr: "+paramsStr);
                    url += (url.contains("?") ? "&" : "?") + paramsStr;
                }
                DLog.d(TAG, "request: "+url);
                DLog.d(TAG, "request params: "+ params.toString());
                DLog.d(TAG, "request headers: "+ headers.toString());
                if (getMethod() == METHOD_GET) {
                    get(url, headers, listener);
                } else if (getMethod() == METHOD_POST) {
                    post(url, headers, params, listener);
                } else if (getMethod() == METHOD_POST_FILE) {
                    postFile(url, headers, params, files, listener);
                }
            }
        }).start();
    }

    /**
     * Uses a fresh OkHttpClient per call (10 s connect, 30 s read and write) and blocks the worker
     * thread until the call completes.
     */
    private void get(String url, HashMap<String, String> headers, RequestListener listener) {

        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Request.Builder builder = null;
        if (null != headers && !headers.isEmpty()) {
            builder = getBuilder(headers);
        } else {
            builder = getBaseBuilder();
        }
        builder.url(url);
        Request request = builder.build();

        try {
            Response response = httpClient.newCall(request).execute();
            if (null != response) {

                // Needs the response class to have an accessible no-argument constructor.
                // Otherwise the reflective call throws and the catch below reports it through
                // onError.
                BaseResponse resp = (BaseResponse) getResponseType().newInstance();
                resp.setResultCode(response.code());
                DLog.d(TAG, "get response code: "+resp.getResultCode());
                // isSuccess is judged by the response object from the status code set above. Only
                // then is the body read and parsed.
                if (resp.isSuccess()) {
                    String body = response.body().string();
                    DLog.d(TAG, "get response body: " + body);
                    resp.parseData(body);
                    listener.onResponse(resp);
                } else {
                    // On failure, the error body text, if there is one, becomes the message of the
                    // exception passed to onError.
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String bodyStr = responseBody.string();
                        DLog.e(TAG, "get error: " + bodyStr);
                        listener.onError(new Exception("get response: " + bodyStr));
                    } else {
                        listener.onError(new Exception("get response: 网络异常"));
                    }
                }
            } else {
                listener.onError(new Exception("get response is null"));
            }
        } catch (Exception e) {
            // Network errors, reflection failures, parse errors and anything thrown by onResponse
            // all end up here.
            listener.onError(e);
        }
    }

    /**
     * Same flow as get, but the parameters are sent as a form-encoded POST body, leaving out
     * entries whose value is null.
     */
    private void post(String url, HashMap<String, String> headers, HashMap<String, String> params, RequestListener listener) {

        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();

        Request.Builder builder = null;
        if (null != headers && !headers.isEmpty()) {
            builder = getBuilder(headers);
        } else {
            builder = getBaseBuilder();
        }

        builder.url(url);

        // request() always passes a new map, so a POST body is always attached, even an empty
        // form.
        if (null != params) {
            FormBody.Builder requestBody = new FormBody.Builder();
            for (String key : params.keySet()) {
                String value = params.get(key);
                if (value != null) {
                    requestBody.add(key, value);
                }
            }
            builder.post(requestBody.build());
        }

        Request request = builder.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (null != response) {
                BaseResponse resp = (BaseResponse) getResponseType().newInstance();
                resp.setResultCode(response.code());
                DLog.d(TAG, "post response code: "+resp.getResultCode());
                if (resp.isSuccess()) {
                    String body = response.body().string();
                    DLog.d(TAG, "post response body: " + body);
                    resp.parseData(body);
                    listener.onResponse(resp);
                } else {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String bodyStr = responseBody.string();
                        DLog.e(TAG, "post error: " + bodyStr);
                        listener.onError(new Exception("post response: " + bodyStr));
                    } else {
                        listener.onError(new Exception("post response: 网络异常"));
                    }
                }
            } else {
                listener.onError(new Exception("post response is null"));
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * Sends parameters and files together as one multipart/form-data POST, with longer timeouts
     * for uploads (30 s connect, 300 s read and write). Each file in a key's list becomes its own
     * part under that key, named by the file's name.
     */
    private void postFile(String url, HashMap<String, String> headers, HashMap<String, String> params, HashMap<String, List<File>> files, RequestListener listener) {
        OkHttpClient httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .build();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null && params.size() > 0) {
            for (String key : params.keySet()) {
                if (params.get(key) != null) {
                    builder.addFormDataPart(key, params.get(key));
                }
            }
        }
        if (files != null && files.size() > 0) {
            for (String key : files.keySet()) {
                List<File> fs = files.get(key);
                if (fs != null) {
                    for (File file : fs) {
                        DLog.d("postFile", key + "_" + file.getAbsolutePath());
                        if (isImage(file)) {
                            builder.addFormDataPart(key, file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));
                        } else {
                            builder.addFormDataPart(key, file.getName(), RequestBody.create(MEDIA_TYPE_FILE, file));
                        }
                    }
                }
            }
        }

        Request.Builder rb = null;
        if (null != headers && !headers.isEmpty()) {
            rb = getBuilder(headers);
        } else {
            rb = getBaseBuilder();
        }
        rb.url(url);
        rb.post(builder.build());
        Request request = rb.build();
        try {
            Response response = httpClient.newCall(request).execute();
            if (null != response) {
                BaseResponse resp = (BaseResponse) getResponseType().newInstance();
                resp.setResultCode(response.code());
                DLog.d(TAG, "postFile response code: "+resp.getResultCode());
                if (resp.isSuccess()) {
                    String body = response.body().string();
                    DLog.d(TAG, "postFile response body: " + body);
                    resp.parseData(body);
                    listener.onResponse(resp);
                } else {
                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {
                        String bodyStr = responseBody.string();
                        DLog.e(TAG, "postFile error: " + bodyStr);
                        listener.onError(new Exception("postFile response: " + bodyStr));
                    } else {
                        listener.onError(new Exception("postFile response: 网络异常"));
                    }
                }
            } else {
                listener.onError(new Exception("postFile response is null"));
            }
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    /**
     * 判断文件是否是图片
     */
    private boolean isImage(File file) {
        // Case-insensitive suffix check: "Photo.JPG" and "a.jpeg" count as images, "a.webp" does
        // not.
        return (file.getName().toLowerCase().endsWith(".jpg") ||
                file.getName().toLowerCase().endsWith(".png") ||
                file.getName().toLowerCase().endsWith(".gif") ||
                file.getName().toLowerCase().endsWith(".jpeg"));
    }

    /**
     * parse the parameters
     */
    protected String parsrParameters(Map<String, String> parameters, String charset) {
        // URL-encodes each key and value in the given charset and joins them as key=value pairs
        // with '&', skipping null values. The order follows the map's iteration, not the sorted
        // order used for the signature. Example: {page=2, q=a b} gives "page=2&q=a+b" in some
        // order.
        StringBuilder result = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                result.append(URLEncoder.encode(entry.getKey(), charset));
                result.append('=');
                result.append(URLEncoder.encode(entry.getValue(), charset));
                result.append('&');
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset is unsupported, the pairs appended so far are still returned.
            e.printStackTrace();
        }

        // Strips the trailing '&' after the last pair, so at least one pair must have been
        // appended; with none the end index would be -1 and substring throws.
        return result.substring(0, result.length() - 1);//移除末尾
    }

    /**
     * 取得base的Builder
     */
    private static Request.Builder getBaseBuilder() {
        return new Request.Builder();
    }

    /**
     * Copies each map entry onto a new builder with addHeader; the map holds each name once.
     */
    private static Request.Builder getBuilder(HashMap<String, String> headers) {
        Request.Builder builder = getBaseBuilder();
        Set<String> ks = headers.keySet();
        Iterator<String> it = ks.iterator();
        while (it.hasNext()) {
            String key = it.next();
            builder.addHeader(key, headers.get(key));
        }
        return builder;
    }

    /**
     * Secret appended as "&key=" to the sorted parameter string before hashing in fillParams.
     */
    private String getSignKey() {
        return "YOUR_SIGN_KEY";
    }
}
