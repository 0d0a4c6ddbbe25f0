/*
 * Downloads an advertised app's APK on a worker thread, resumes interrupted transfers, and reports
 * the ad's tracking events around the download. startDownloadApp sets up the target file once and
 * fires the download-start reports. It then spawns a thread that opens a ranged HTTP connection,
 * appends to a .tmp file while saving total and finished byte counts in a .cfg file, and retries
 * through reDownload. The worker reports back only through mHandler messages (3 failure, 4
 * progress, 5 completion), which drive the listener, the optional progress notification, the
 * download and install reports, and the installer. A static list of URLs stops two instances from
 * downloading the same URL at once, and downloadImage is a separate static helper that caches an
 * image by URL.
 */
package com.lannonor.kandian.ads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.lannonor.kandian.R;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.AdvertInfo;
import com.lannonor.kandian.notify.NotificationUtils;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.utils.DrawableUtils;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.PackageUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * API广告app下载类
 */
public class ApiAppDownloadUtils {
    
    public Context mContext;
    /**
     * Retries left. reDownload decrements it and nothing resets it, so one instance makes at most
     * four attempts in total: the first plus three retries.
     */
    private int continueCount = 3;//重新下载的次数
    private String downloadurl;
    private NotificationManager nm;
    private Bitmap appIcon;
    private String appName;
    /**
     * Default notification id; createNotify replaces it with a value derived from the clock.
     */
    private int NF_ID = 2015;
    private String fileName;
    private String savePath;
    /**
     * Gates every notification call in the handler. createNotify sets it true after assigning nm
     * and builder, and the handler uses both whenever it is true.
     */
    private boolean showNotify = false;
    private Notification nf;
    /**
     * Total APK size and bytes already written to the .tmp file. Both are saved to the .cfg file
     * and drive every resume decision, and they are long so files over 2 GB work.
     */
    private long totalSize = 0;
    private long finishedSize = 0;
    private boolean openInstaller = true;
    private String packageName;
    private String clickId;

    // 进度条
    private NotificationCompat.Builder builder;
    /**
     * Set once the first call of startDownloadApp has done the duplicate check, path setup and
     * start report, so retries through reDownload go straight to the connection thread.
     */
    private boolean init;
    /**
     * Suffixes added to the hashed file name, so the partial download and its saved byte counts
     * sit beside the final .apk.
     */
    private static final String TMP = ".tmp";
    private static final String CFG = ".cfg";

    private DownloadListener downloadListener;
    /**
     * Supplies the name, package, URL and tracking URLs through setAdInfo. startDownloadApp and
     * the handler dereference it, so it must be set before downloading.
     */
    private ApiAdInfo apiAdInfo;

    /**
     * Callbacks run on the handler's thread: onDownloaded gets the final APK path and onError gets
     * the URL that failed.
     */
    public static interface DownloadListener {
        void onDownloaded(String path);

        void onError(String url);

        void onInstalled();
    }

    /**
     * Created with the no-argument constructor, so it dispatches on the looper of the thread that
     * constructs this object. The worker thread posts what=3 failure, 4 progress and 5 completion
     * here, so the listener, notification and installer run on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Final failure. Removing the URL from urls lets a later start for the same URL
                // run instead of being rejected as already downloading.
                case 3:
                    if (downloadListener != null) {
                        downloadListener.onError(downloadurl);
                    }
                    urls.remove(ApiAppDownloadUtils.this.downloadurl);
                    if (showNotify) {
                        nm.cancel(NF_ID);// 移除通知
                    }

                    // Receivers get the package name only when one is known; without it no
                    // broadcast is sent.
                    if (!TextUtils.isEmpty(packageName)) {
                        Intent in = new Intent("APP_DOWNLOAD_FAILD");
                        in.putExtra("packageName", packageName);
                        mContext.sendBroadcast(in);
                    }
                    break;
                case 4:
                    // msg.obj carries an Integer percentage, boxed by the worker thread.
                    DLog.i("download progress", msg.obj + "%");

                    if (showNotify) {
                        builder.setContentText(msg.obj + "%");
                        // The (int) cast unboxes msg.obj, which every what=4 sender sets to an
                        // Integer.
                        builder.setProgress(100, (int) msg.obj, false);
                        nf = builder.build();
                        nm.notify(NF_ID, nf);
                    }

                    break;
                case 5:

                    // Rebuilt from savePath and fileName; the worker sends the absolute path of
                    // this same file in msg.obj.
                    String appPath =  new File(savePath, fileName).getAbsolutePath();
                    if (downloadListener != null) {
                        downloadListener.onDownloaded(appPath);
                    }
                    // 上报安装开始
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // trackingUrls里1004不为空，并且下载没有上报过
                            if (apiAdInfo.trackingUrls != null && !apiAdInfo.downloadReport) {
                                // Runs on a new thread, one URL after another. The completion time
                                // is stored first so _end_ can be filled, while _start_ takes the
                                // download start time recorded when the download began.
                                // downloadReport is set only after the loop, and only when this
                                // list exists.
                                List<String> trackingUrls = apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD);
                                if (trackingUrls != null) {
                                    apiAdInfo.times.put(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD, System.currentTimeMillis());
                                    for (int i = 0; i < trackingUrls.size(); i++) {
                                        String url = trackingUrls.get(i);
                                        // Example: with download start time S and completion time
                                        // E, a template containing s=_start_&e=_end_ becomes
                                        // s=S&e=E; a time missing from the map becomes the text
                                        // null.
                                        url = url.replace("_start_", "" + apiAdInfo.times.get(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD_START)).replace(
                                                "_end_", "" + apiAdInfo.times.get(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD));
                                        int code = OkHttpUtils.report(url, clickId);
                                        DLog.i("debug", "下载完成上报code: " + code);
                                        DLog.appendWrite("/sdcard/report_log.txt", appName
                                                + "_下载完成上报地址=" + url + "_上报结果=" + code);
                                    }
                                    apiAdInfo.downloadReport = true;

                                }
                            }

                            // trackingUrls里1005不为空，并且安装没有上报过
                            if (apiAdInfo.trackingUrls != null && !apiAdInfo.installReport) {
                                // The install-start report spans download completion to install
                                // start. The start time is also saved in config under
                                // install_start_time plus the package name, so it is kept beyond
                                // this object.
                                List<String> trackingUrls = apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_INSTALL_START);
                                if (trackingUrls != null) {
                                    apiAdInfo.times.put(AdvertInfo.TrackingEvent_APP_AD_INSTALL_START, System.currentTimeMillis());
                                    ConfigUtils.setString(mContext, "install_start_time"
                                            + packageName, apiAdInfo.times.get(AdvertInfo.TrackingEvent_APP_AD_INSTALL_START) + "");
                                    for (int i = 0; i < trackingUrls.size(); i++) {
                                        String url = trackingUrls.get(i);
                                        url = url.replace("_start_", "" + apiAdInfo.times.get(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD))
                                                .replace("_end_", "" + apiAdInfo.times.get(AdvertInfo.TrackingEvent_APP_AD_INSTALL_START));

                                        int code = OkHttpUtils.report(url, clickId);
                                        DLog.i("debug", "安装开始上报code: " + code);
                                        DLog.appendWrite("/sdcard/report_log.txt", appName
                                                + "_安装开始上报地址=" + url + "_上报结果=" + code);
                                    }
                                    apiAdInfo.installReport = true;
                                }

                            }
                        }
                    }).start();

                    // Resolved from the APK on disk when the ad gave no package name, because the
                    // saved tracking lists below are keyed by it.
                    if (TextUtils.isEmpty(packageName)) {
                        // 获取包名
                        packageName = PackageUtils.getPackageName(mContext, appPath);
                    }
                    // 获取1006安装完成上报监控url 保存到本地
                    if (apiAdInfo.trackingUrls != null
                            && apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_INSTALL) != null) {
                        // Install and active tracking URLs are saved in local config under keys
                        // built from packageName, so they are kept after this download ends.
                        ConfigUtils.setStringList(mContext, "intall_track_" + packageName,
                                apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_INSTALL));
                    }
                    // 获取1007激活上报监控url 保存到本地
                    if (apiAdInfo.trackingUrls != null
                            && apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_ACTIVE) != null) {
                        ConfigUtils.setStringList(mContext, "active_track_" + packageName,
                                apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_ACTIVE));
                    }

                    // Completion clears the duplicate-check entry and the .cfg resume state but
                    // keeps the .apk. A later start of the same URL finds that file and finishes
                    // at once if its size matches.
                    urls.remove(ApiAppDownloadUtils.this.downloadurl);
                    File file = new File(savePath, fileName + CFG);
                    if (file.exists())
                        file.delete();
                    if (showNotify) {
                        nm.cancel(NF_ID);// 移除通知
                    }

                    // msg.obj here is the absolute path sent by the worker; CoreService is started
                    // before the install request.
                    if (openInstaller) {
                        mContext.startService(new Intent(mContext, CoreService.class));
                        PackageUtils.installApp(mContext, (String) msg.obj);
                    }

                    break;
            }
        }
    };

    /**
     * Only stores the context. Ad info, URL and listener come from the setters, and createNotify
     * must run first if a progress notification is wanted.
     */
    public ApiAppDownloadUtils(Context context) {
        this.mContext = context;
    }

    // 创建通知  
    public void createNotify() {
        // 用当前时间的后半段作为通知ID
        String currentTimeStr = System.currentTimeMillis() + "";
        // Keeps the second half of the current millisecond count as a number. For example, a
        // 13-digit value keeps its last 7 digits, at most 9999999.
        NF_ID = Integer.parseInt(currentTimeStr.substring(currentTimeStr.length() / 2,
                currentTimeStr.length()));
        // 获取通知管理器
        nm = NotificationUtils.getInstance(mContext).getNotificationManager();
        builder = NotificationUtils.getInstance(mContext).getNotificationBuilder();

        // 定制样式
        // 设置small icon
        builder.setSmallIcon(android.R.drawable.stat_sys_download);

        //设置Large icon
        if (appIcon == null) {
            // Falls back to the coin drawable when no icon was set, so setAppIcon must be called
            // before this method to take effect.
            appIcon = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_coin)).getBitmap();
        }
        builder.setLargeIcon(appIcon);
        builder.setContentTitle(appName);// 设置通知栏标题
        builder.setContentText("0%");// 进度条内容显示
        builder.setProgress(100, 0, false);// 判断是否是确定要显示的进度条 
        builder.setOngoing(true);// 设置为持续显示的通知
        //创建Notification实例
        nf = builder.build();

        // Flags and icon are set on this built instance only; the handler posts fresh builds from
        // builder on each progress update.
        nf.flags = Notification.FLAG_NO_CLEAR;
        nf.flags |= Notification.FLAG_ONGOING_EVENT;
        nf.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        // 控件栏图标  
        nf.icon = android.R.drawable.stat_sys_download;
        nf.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0); //跳转页面
        // Turned on only after nm and builder exist, since the handler calls both whenever this is
        // true.
        showNotify = true;
    }

    // === 数据 ===

    public void setAdInfo(ApiAdInfo apiAdInfo) {
        // Copies name, package and click URL out of the ad info. Later calls to setAppName,
        // setPackageName or setDownloadurl override these copies.
        this.apiAdInfo = apiAdInfo;
        this.appName = apiAdInfo.appName;
        this.packageName = apiAdInfo.packageName;
        this.downloadurl = apiAdInfo.click_url;
    }

    public void setClickId(String clickId) {
        this.clickId = clickId;
    }

    public boolean isOpenInstaller() {
        return openInstaller;
    }
    
    public void setOpenInstaller(boolean openInstaller) {
        this.openInstaller = openInstaller;
    }
    
    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    /**
     * Icons wider than 48 dp, in pixels for this screen, are scaled to a 48 dp square; a null icon
     * leaves the current one in place.
     */
    public void setAppIcon(Bitmap appIcon) {
        if (appIcon != null) {
            int size = DPUtils.dip2px(mContext, 48);
            if (appIcon.getWidth() > size) {
                this.appIcon = DrawableUtils.scaleTo(appIcon, size, size);
            } else {
                this.appIcon = appIcon;
            }
        }
    }

    public void setAppName(String appName) {
        // Null becomes an empty string so the notification title and toasts do not show the text
        // null.
        if (appName == null) {
            appName = "";
        }
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    /**
     * Writes value as 8 bytes, least significant first. Example: 258 is written as 02 01 followed
     * by six 00 bytes.
     */
    static void writeLong(OutputStream output, long value) throws IOException {
        output.write((byte)(value >>> 0));
        output.write((byte)(value >>> 8));
        output.write((byte)(value >>> 16));
        output.write((byte)(value >>> 24));
        output.write((byte)(value >>> 32));
        output.write((byte)(value >>> 40));
        output.write((byte)(value >>> 48));
        output.write((byte)(value >>> 56));
    }

    static long readLong(InputStream input) throws IOException {
        // Rebuilds the 8 bytes written by writeLong, low byte first. Masking with 0xFFL keeps each
        // byte unsigned before shifting, so high bits are not sign-extended.
        return ((read(input) & 0xFFL) << 0) | ((read(input) & 0xFFL) << 8) | ((read(input) & 0xFFL) << 16) | ((read(input) & 0xFFL) << 24) | ((read(input) & 0xFFL) << 32) | ((read(input) & 0xFFL) << 40) | ((read(input) & 0xFFL) << 48) | ((read(input) & 0xFFL) << 56);
    }

    private static int read(InputStream in) throws IOException{
        int b = in.read();
        // End of stream becomes EOFException, so a .cfg shorter than 16 bytes fails inside
        // readConfig instead of mixing -1 into the result.
        if (b == -1) throw new EOFException();
        return b;
    }

    /**
     * Loads totalSize, then finishedSize, from the .cfg file. A missing file leaves both fields
     * unchanged. A short file sets totalSize only if its first 8 bytes are complete, and errors
     * are only logged.
     */
    private void readConfig() {
        File file = new File(savePath, fileName + CFG);
        if (!file.exists() || !file.isFile()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            totalSize = readLong(in);
            finishedSize = readLong(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    
    /**
     * Overwrites the .cfg with 16 bytes, totalSize then finishedSize. It is called after every
     * chunk so an interrupted download can resume from the last written byte; write errors are
     * logged and otherwise ignored.
     */
    private void writeConfig() {
        File file = new File(savePath, fileName + CFG);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            writeLong(out, totalSize);
            writeLong(out, finishedSize);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Shared by all instances. It holds each URL currently downloading, added by startDownloadApp
     * and removed by the handler on completion or final failure.
     */
    public static final ArrayList<String> urls = new ArrayList<String>();

    // === 下载 ====

    public void startDownloadApp() {

        // Setup runs only on the first call. Retries re-enter with init true, which they need
        // because their URL is already in urls and would otherwise be rejected.
        if (!init) {
            if (urls.contains(downloadurl)) {
                if (showNotify) {
                    Toast.makeText(mContext, appName + "下载中", Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                if (showNotify) {
                    Toast.makeText(mContext, appName + "开始下载", Toast.LENGTH_SHORT).show();
                }
            }
            urls.add(downloadurl);
            savePath = Constants.DOWNLOAD_PATH;
            if (!new File(savePath).exists())
                new File(savePath).mkdirs(); //创建文件夹
            
            // The file name is the MD5 of the URL, so every instance downloading the same URL
            // shares one .apk, .tmp and .cfg and can resume another's partial file.
            String md5 = HASH.md5sum(downloadurl);
            fileName = md5 + ".apk";

            // Restores byte counts left by an earlier interrupted run of the same URL; on a fresh
            // download they stay 0.
            readConfig();
            
            init = true;
            
            // 获取广告下载监控url 开始下载上报
            {
                // Guarded by downloadStartReport, which is set after all URLs are sent. Sending
                // happens on its own thread so the connection below is not delayed. _start_
                // becomes the click time and _end_ the moment recorded in the thread.
                final List<String> trackingUrls = apiAdInfo.trackingUrls != null
                        ? apiAdInfo.trackingUrls.get(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD_START) : null;
                if (trackingUrls != null && trackingUrls.size() > 0 && !apiAdInfo.downloadStartReport) {
                    DLog.i("AppUpdateDownloadUtils", "广告开始下载上报trackingUrls size: " + trackingUrls.size());
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            apiAdInfo.times.put(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD_START, System.currentTimeMillis());
                            for (int i = 0; i < trackingUrls.size(); i++) {
                                String url = trackingUrls.get(i);
                                url = url.replace("_start_", "" + apiAdInfo.times.get(AdvertInfo.TrackingEvent_AD_CLICK))
                                        .replace("_end_", "" + apiAdInfo.times.get(AdvertInfo.TrackingEvent_APP_AD_DOWNLOAD_START));

                                int code = OkHttpUtils.report(url, clickId);
                                DLog.i("AppUpdateDownloadUtils", "广告开始下载上报code: " + code + "_url="
                                        + url);
                                DLog.appendWrite("/sdcard/report_log.txt", appName
                                        + "_开始下载上报地址=" + url + "_上报结果=" + code);
                            }
                            apiAdInfo.downloadStartReport = true;
                        }
                    }).start();
                }
            }
        }
        // Each attempt, first or retry, runs on its own thread. Every exit path either posts a
        // handler message or calls reDownload, which calls back into this method.
        new Thread(new Runnable(){
            @Override
            public void run() {
                HttpURLConnection con = getHttpURLConnection();
                if (con == null) {
                    reDownload();
                    return;
                }
                int code = 0;
                try {
                    // An I/O error leaves code at 0, which falls to the last branch and retries.
                    code = con.getResponseCode();
                    
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Any 2xx or 3xx status is treated as file data; redirects are followed by the
                // connection itself.
                if (code >= 200 && code < 400) {
                    // 如果此请求能返回正确结果
                    final int filesize = con.getContentLength(); // 获取网络上文件的大小
                    File file = new File(savePath, fileName);
                    File temp = new File(savePath, fileName + TMP);
                    // A finished .apk from an earlier run is reused only if its size equals this
                    // response's length. Otherwise the .apk and .tmp are deleted, the counts are
                    // reset to 0 and the attempt is retried from scratch.
                    if (file.exists()) {
                        if(file.length() == filesize){
                            con.disconnect();
                            Message msg = new Message();
                            msg.what = 5;
                            msg.obj = file.getAbsolutePath();
                            mHandler.sendMessage(msg);
                            return;
                        }else{
                            file.delete();
                            if (temp.exists()) {
                                temp.delete();
                            }
                            
                            con.disconnect();
                            totalSize = finishedSize = 0;
                            writeConfig();
                            reDownload();
                            return;
                        }
                    }
                    // A fresh start takes the response length as the total. Resume example:
                    // totalSize 1000 and finishedSize 400 need a 600-byte response. A server that
                    // ignores the range and returns 1000 gives 1400, so state and .tmp are
                    // discarded and the download restarts at byte 0.
                    if(finishedSize == 0 || totalSize == 0){
                        totalSize = filesize;
                    }else{
                        if (!(finishedSize + filesize == totalSize)) {
                            totalSize = finishedSize = 0;
                            writeConfig();
                            
                            if (temp.exists()) {
                                temp.delete();
                            }
                            con.disconnect();
                            
                            reDownload();
                            return;
                        }
                    }
                    InputStream input = null;
                    RandomAccessFile accessFile = null;
                    
                    try {
                        input = con.getInputStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(input == null){
                        con.disconnect();
                        reDownload();
                        return;
                    }
                    
                    try {
                        accessFile = new RandomAccessFile(temp, "rw");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Failing to open the .tmp file posts failure directly without using a retry.
                    if(accessFile == null){
                        if(input != null){
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        con.disconnect();
                        mHandler.sendEmptyMessage(3);
                        return;
                    }
                    
                    long length = 0;
                    try {
                        length = accessFile.length();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    // The .cfg claims more bytes than the .tmp holds, so resuming at finishedSize
                    // would leave a gap. Everything is reset and retried.
                    if( finishedSize > length ){
                        totalSize = finishedSize = 0;
                        writeConfig();
                        try {
                            input.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        con.disconnect();
                        try {
                            accessFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (temp.exists()) {
                            temp.delete();
                        }
                        
                        reDownload();
                        return;
                    }
                    // A fresh download posts 0% first so the notification shows progress before
                    // any data arrives.
                    if( finishedSize == 0){
                        Message msg = new Message();
                        msg.obj = 0;
                        msg.what = 4;// 进度更新
                        mHandler.sendMessage(msg);
                    }
                    
                    int len;// 读取长度
                    byte[] buffer = new byte[1024 * 8];
                    long progress = 0; //进度  
                    
                    try {
                        // Writing starts at finishedSize, after the bytes saved by earlier
                        // attempts.
                        accessFile.seek(finishedSize);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    
                    try {
                        while ((len = input.read(buffer)) != -1) {
                            accessFile.write(buffer, 0, len);
                            // 必须用long 否则大于2G 时出错。
                            finishedSize = finishedSize + len;
                            // 每下载一段数据后,都保存配置文件
                            writeConfig();
                            
                            // Percent of totalSize written so far. A message goes out only when it
                            // is at least 2 above the last value sent. From progress 0, i=1 sends
                            // nothing and i=2 sends 2.
                            int i = (int) (finishedSize * 100 / totalSize);
                            // 当进度比前一个大于一个数据时刷新一次
                            if (i - 1 > progress) {
                                progress = i;
                                Message msg = new Message();
                                msg.obj = (int) progress;
                                msg.what = 4;// 进度更新
                                mHandler.sendMessage(msg);
                            }
                        }
                    } catch (IOException e) {
                        // A read or write error ends the loop; the byte-count check below then
                        // decides the outcome, with no retry.
                        e.printStackTrace();
                    } finally {
                        try {
                            input.close();
                            accessFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // 下载不完整时不会重命名。
                    if( finishedSize != totalSize && totalSize >= 0 ){
                        // Reached when the byte count differs from a known total. With an unknown
                        // length totalSize is -1, so the test is false and the .tmp is renamed
                        // whatever its size.
                        mHandler.sendEmptyMessage(3);
                    }else{
                        // The .tmp becomes the final .apk only through this rename; a failed
                        // rename is posted as a failure.
                        if(temp.renameTo(new File(savePath, fileName))){
                            Message msg = new Message();
                            msg.what = 5;
                            msg.obj = new File(savePath, fileName).getAbsolutePath();
                            mHandler.sendMessage(msg);
                        }else{
                            mHandler.sendEmptyMessage(3);
                        }
                    }

                    con.disconnect();
                }else if(code == 416){
                    con.disconnect();
                    
                    File file = new File(savePath, fileName + CFG);
                    if (file.exists()) {
                        file.delete();
                    }
                    
                    totalSize = finishedSize = 0;
                    
                    reDownload();
                }else{
                    // Other statuses, including code 0 from a failed request, disconnect and
                    // retry.
                    con.disconnect();
                    reDownload();
                }
            }
        }).start();
        
    }

    /**
     * Called on the worker thread. It waits 500 ms, then starts another attempt while retries
     * remain, or else posts failure. continueCount belongs to the instance, so all causes share
     * the same three retries.
     */
    private void reDownload() {
        // 以下用来做重新下载的次数限制。
        // 返回超时或不足时以及网络出错会重新下载
        
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        
        if (continueCount > 0) {
            continueCount--;
            startDownloadApp();
        } else {
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Builds, but does not open, a GET connection for downloadurl, and returns null when the URL
     * cannot be parsed or openConnection fails. When finishedSize is above 0, a Range header asks
     * for the rest of the file, e.g. bytes=400- after 400 bytes.
     */
    private HttpURLConnection getHttpURLConnection(){
        HttpURLConnection con = null;
        try {
            URL url = new URL(downloadurl);
            con = (HttpURLConnection) url.openConnection();//建立一个远程连接句柄，此时尚未真正连接
            con.setConnectTimeout(5 * 1000); // 设置连接超时时间为5秒
            con.setRequestMethod("GET"); // 设置请求方式为GET   
            con.setDoInput(true); // 打开输入流 
            con.setInstanceFollowRedirects(true); // 设置重定向为true
            
            // 断点续传
            if(finishedSize > 0){
                con.setRequestProperty("RANGE", "bytes=" + finishedSize + "-");
            }
            con.setRequestProperty("User-Agent", "AnyDownloader");
            
            con.setReadTimeout(30 * 1000);
            con.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return con;
    }

    /**
     * Returns the local path of the image for url, downloading it into the image cache only when
     * absent. The body goes to a .temp file, renamed to the MD5-named cache file only when its
     * byte count fits the declared length. Any exception or mismatch returns null, and the network
     * call runs on the calling thread.
     */
    public static String downloadImage(String url) {

        HttpURLConnection con = null;
        InputStream in = null;
        FileOutputStream out = null;

        File imgFile = new File(Constants.IMAGECACHE_PATH, HASH.md5sum(url));
        File tmpFile = new File(Constants.IMAGECACHE_PATH, HASH.md5sum(url) + ".temp");

        if (!new File(Constants.IMAGECACHE_PATH).exists())
            new File(Constants.IMAGECACHE_PATH).mkdirs();

        // Creates the file at Constants.nomedia if it is missing; a failure is only logged.
        if (!new File(Constants.nomedia).exists()) {
            try {
                new File(Constants.nomedia).createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Cache hit, checked after the directory setup and before any network call.
        if (imgFile.exists()) {
            return imgFile.getAbsolutePath();
        }
        try {
            con = (HttpURLConnection) new URL(url).openConnection();//建立一个远程连接句柄，此时尚未真正连接
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            con.setInstanceFollowRedirects(true);
            in = con.getInputStream();
            long realLength;
            long downloadLength = 0;
            out = new FileOutputStream(tmpFile);

            byte[] block = new byte[1024 * 4];
            realLength = con.getContentLength();

            int length;
            while ((length = in.read(block)) != -1) {
                out.write(block, 0, length);
                downloadLength += length;
            }

            // Example: a declared length of 5000 needs exactly 5000 bytes read. -1 means the
            // server sent no length, so any stream read to its end is accepted.
            if (realLength == downloadLength || realLength == -1) {
                tmpFile.renameTo(imgFile);
                return imgFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
                con = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                in = null;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }

        return null;
    }
}
