/*
 * Downloads one ad's APK over HTTP on a background thread, resuming from a partial file where it
 * can, then reports progress, failure or completion and launches installation. Callers set the ad
 * with setAdMetaInfo, optionally set a listener and call createNotify, then call startDownloadApp.
 * Bytes go to a .tmp file while a .cfg file keeps the total and finished sizes as two
 * little-endian longs, so a later start can send a Range request. The worker thread posts message
 * codes 3 (fail), 4 (progress) and 5 (done) to mHandler. mHandler then updates the listener, the
 * notification and the application's shared list of in-progress URLs.
 */
package com.lannonor.kandian.dowanload;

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

import com.tencent.ep.shanhuad.adpublic.models.AdMetaInfo;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.dao.TaskDBUtils;
import com.lannonor.kandian.notify.NotificationUtils;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.task.NoticeManagerService;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.HASH;
import com.lannonor.kandian.utils.PackageUtils;
import com.lannonor.kandian.utils.ToastUtils;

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

public class AppDownloadUtils {


    private NotificationManager nm;
    /**
     * Serves as both the notification id and the PendingIntent request code; createNotify replaces
     * the 2015 default with digits taken from the clock.
     */
    private int NF_ID = 2015;
    public Context mContext;

    /**
     * Both are fixed on the first startDownloadApp. The directory is Constants.DOWNLOAD_PATH and
     * the name is the MD5 of the URL plus .apk, which names the finished file; with the CFG and
     * TMP suffixes it also names the state file and the partial file.
     */
    private String savePath;
    private String fileName;
    /**
     * Set after the first start, so retries from reDownload keep the in-memory sizes instead of
     * re-reading the config, and do not fire onDownloadStart again.
     */
    private boolean init;
    private String packageName;
    /**
     * Expected full length and bytes already stored in the temp file; writeConfig persists them
     * after every chunk, and they are zeroed together whenever the partial data is discarded.
     */
    private long totalSize = 0;
    private long finishedSize = 0;
    private NotificationCompat.Builder builder;
    private Notification nf;
    private String downloadurl;
    private DownloadListener downloadListener;
    private static final String CFG = ".cfg";
    private static final String TMP = ".tmp";
    private String appName;
    private Bitmap appIcon;
    private AdMetaInfo adMetaInfo;
    private static String TAG = "AppDownloadUtils";

    public AppDownloadUtils(Context context) {
        mContext = context;

    }

    /**
     * The handler invokes every callback on the looper thread that built this object;
     * onInstallStart follows onDownloaded, just before installApk is called.
     */
    public static interface DownloadListener {
        public void onDownloadStart(AdMetaInfo adInfo);

        public void onInstallStart(AdMetaInfo adInfo);

        public void onDownloadProgress(AdMetaInfo adInfo, int progress);

        public void onDownloaded(AdMetaInfo adInfo, String path);

        public void onDownloadFail(AdMetaInfo adInfo);
    }

    /**
     * Needs setAdMetaInfo to have run first, since the title, package and URL feed the
     * notification and its intent.
     */
    public void createNotify() {

        String millis = System.currentTimeMillis() + "";
        // Keeps the back half of the millisecond string as the id. For example, "1234567890123"
        // has length 13, so substring(6) gives 7890123, which is short enough to parse as an int.
        String millisTail = millis.substring(millis.length() / 2, millis.length());
        NF_ID = Integer.parseInt(millisTail);
        nm = NotificationUtils.getInstance(mContext).getNotificationManager();

        builder = NotificationUtils.getInstance(mContext).getNotificationBuilder();

        builder.setSmallIcon(R.mipmap.ic_launcher);
        // Falls back to the bitmap of the bundled coin drawable when no app icon is set.
        if (appIcon == null) {
            appIcon = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.ic_task_coin)).getBitmap();
        }
        builder.setLargeIcon(appIcon);
        builder.setContentTitle(appName);
        builder.setContentText("0%");

        builder.setProgress(100, 0, false);
        builder.setOngoing(true);
        nf = builder.build();
        // The non-clearable, ongoing and foreground-service flags and the system download icon
        // apply to this nf object only; later progress updates rebuild nf from the builder.
        nf.flags = Notification.FLAG_NO_CLEAR;
        nf.flags |= Notification.FLAG_ONGOING_EVENT;
        nf.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        nf.icon = android.R.drawable.stat_sys_download;
        // Tapping the notification starts NoticeManagerService with the package, the expected
        // final APK path and the notification id. Using NF_ID as the request code with
        // FLAG_UPDATE_CURRENT gives each notification its own pending intent.
        Intent intent = new Intent(mContext, NoticeManagerService.class);
        intent.putExtra("packageName", packageName);
        intent.putExtra("path", Constants.DOWNLOAD_PATH + HASH.md5sum(downloadurl) + ".apk");
        intent.putExtra("nf_id", NF_ID);
        builder.setContentIntent(PendingIntent.getService(mContext, NF_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT));

    }

    /**
     * Takes the package, download URL and title from the ad; info and its display model are
     * dereferenced, so both must be non-null.
     */
    public void setAdMetaInfo(AdMetaInfo info) {
        adMetaInfo = info;
        packageName = info.getAdDisplayModel().packageName;
        downloadurl = info.getAdDisplayModel().appDownloadUrl;
        appName = info.title;

    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    /**
     * Writes a <code>long</code> to the output stream as eight bytes, low byte first.
     *
     * @param v a <code>long</code> to be written.
     * @throws IOException if an I/O error occurs.
     */
    static void writeLong(OutputStream out, final long v) throws IOException {
        // Together with readLong this fixes the .cfg layout: 16 bytes, totalSize then
        // finishedSize. For example, 1000 is written as E8 03 followed by six zero bytes.
        out.write((byte) (v));
        out.write((byte) (v >>> 8));
        out.write((byte) (v >>> 16));
        out.write((byte) (v >>> 24));
        out.write((byte) (v >>> 32));
        out.write((byte) (v >>> 40));
        out.write((byte) (v >>> 48));
        out.write((byte) (v >>> 56));
    }

    /**
     * Reads an eight byte <code>long</code> from the input stream, low byte first.
     *
     * @return the <code>long</code> that was read from the stream.
     * @throws EOFException if this stream reaches the end before reading all the bytes
     * @throws IOException  if an I/O error occurs
     */
    static long readLong(InputStream in) throws IOException {
        // Each byte is widened to long before shifting, so the shifts of 32 and more keep their
        // bits. A config shorter than 16 bytes makes read throw EOFException.
        return
                (0xFFL & (long) read(in)) << 0 |
                        (0xFFL & (long) read(in)) << 8 |
                        (0xFFL & (long) read(in)) << 16 |
                        (0xFFL & (long) read(in)) << 24 |
                        (0xFFL & (long) read(in)) << 32 |
                        (0xFFL & (long) read(in)) << 40 |
                        (0xFFL & (long) read(in)) << 48 |
                        (0xFFL & (long) read(in)) << 56;
    }

    /**
     * Returns the next byte of input in the stream.
     *
     * @return next byte read from stream
     * @throws EOFException if the end of the stream is reached
     * @throws IOException  if an I/O error occurs
     */
    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    /**
     * Loads totalSize and finishedSize from the .cfg file when it exists, and leaves them
     * unchanged when it does not. A short or unreadable file is only logged, which can leave
     * totalSize read but finishedSize unchanged.
     */
    private void readConfig() {
        File file = new File(savePath, fileName + CFG);
        if (!file.exists()) {
            return;
        }
        if (!file.isFile()) {
            return;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            totalSize = readLong(inputStream);
            finishedSize = readLong(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites the .cfg file with the current sizes. Errors are only logged, so the on-disk
     * state can lag behind the values in memory.
     */
    private void writeConfig() {
        File file = new File(savePath, fileName + CFG);
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            writeLong(outputStream, totalSize);
            writeLong(outputStream, finishedSize);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 开始下载
     */
    public void startDownloadApp() {

        DLog.i("AppUpdateDownloadUtils", "startDownloadApp: " + downloadurl);
        // Marks the URL as in progress in the application-wide list before anything else; handler
        // codes 3 and 5 remove it again.
        addUrl(downloadurl);

        if (!init) {

            savePath = Constants.DOWNLOAD_PATH;
            File f = new File(savePath);
            if (!f.exists()) {
                f.mkdirs();
            }
            // The name depends only on the URL, so repeated downloads of the same URL share the
            // final, temp and config files.
            fileName = HASH.md5sum(downloadurl) + ".apk";
            readConfig();
            init = true;
            if (downloadListener != null) {
                downloadListener.onDownloadStart(adMetaInfo);
            }
        }

        // All network and disk work runs on a new thread, and each retry through reDownload starts
        // another one.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpURLConnection conn = getHttpURLConnection();

                if (conn != null) {
                    int respCode = 0;
                    try {
                        respCode = conn.getResponseCode();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Any 2xx or 3xx code counts as usable. Other codes go to reDownload, and so
                    // does a failed getResponseCode, which leaves respCode at 0.
                    if (respCode >= HttpURLConnection.HTTP_OK && respCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        // 获取文件总长度
                        int size = conn.getContentLength();
                        File srcFile = new File(savePath, fileName);
                        File tmpFile = new File(savePath, fileName + TMP);
                        // If a finished file is already present and its length equals the reported
                        // content length, it is reported as done without reading the body. If the
                        // length differs, the final file, the temp file and the saved sizes are
                        // all discarded and the download restarts.
                        if (srcFile.exists()) {
                            if (srcFile.length() == size) {
                                conn.disconnect();
                                Message msg = new Message();
                                msg.what = 5;
                                msg.obj = srcFile.getAbsolutePath();
                                mHandler.sendMessage(msg);
                                return;
                            } else {
                                File tempFile = new File(srcFile.getAbsolutePath() + System.currentTimeMillis());
                                // The file is first moved to a unique timestamped name and then
                                // deleted, so the original path is vacated by the rename itself.
                                srcFile.renameTo(tempFile);
                                tempFile.delete();
                                if (tmpFile.exists()) {
                                    File tempFile2 = new File(tmpFile.getAbsolutePath() + System.currentTimeMillis());
                                    tmpFile.renameTo(tempFile2);
                                    tempFile2.delete();
                                }
                                conn.disconnect();
                                totalSize = finishedSize = 0;
                                writeConfig();
                                reDownload();
                                return;
                            }
                        } else {
                            // With no saved progress, the reported length becomes the total.
                            // Otherwise a ranged response should report only the rest: total 1000
                            // with 400 finished expects 600. A server that ignores Range reports
                            // 1000, and 1000+400 ≠ 1000, so the partial data is dropped and the
                            // download restarts.
                            if (finishedSize == 0 || totalSize == 0) {
                                totalSize = size;
                            } else {
                                if (size + finishedSize != totalSize) {
                                    totalSize = finishedSize = 0;
                                    writeConfig();

                                    if (tmpFile.exists()) {
                                        File tempFile2 = new File(tmpFile.getAbsolutePath() + System.currentTimeMillis());
                                        tmpFile.renameTo(tempFile2);
                                        tempFile2.delete();
                                    }
                                    conn.disconnect();
                                    reDownload();
                                    return;
                                }
                            }
                        }

                        // 下面对下载的文件进行检测
                        InputStream is = null;
                        RandomAccessFile oSavedFile = null;
                        try {
                            is = conn.getInputStream();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        // A missing body stream leads to a retry. Failing to open the temp file,
                        // by contrast, fails at once with code 3 and no retry.
                        if (is == null) {
                            conn.disconnect();
                            reDownload();
                            return;
                        }
                        try {
                            oSavedFile = new RandomAccessFile(tmpFile, "rw");
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (oSavedFile == null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            conn.disconnect();
                            mHandler.sendEmptyMessage(3);
                            return;
                        }
                        // 临时文件的实际长度
                        long mReceiveSize = 0;
                        try {
                            mReceiveSize = oSavedFile.length();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // A config claiming more bytes than the temp file holds cannot be resumed
                        // (for example, 500 finished with a 300-byte file), so everything is reset
                        // and retried. A longer temp file is accepted, and writing resumes at
                        // finishedSize rather than at the end of the file.
                        if (finishedSize > mReceiveSize) {// 配置与临时文件不一致，重置后重新下载
                            totalSize = finishedSize = 0;
                            writeConfig();
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            conn.disconnect();
                            try {
                                oSavedFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (tmpFile.exists()) {
                                File tempFile2 = new File(tmpFile.getAbsolutePath() + System.currentTimeMillis());
                                tmpFile.renameTo(tempFile2);
                                tempFile2.delete();
                            }
                            reDownload();
                            return;
                        }
                        // A fresh download reports 0% before any bytes arrive.
                        if (finishedSize == 0) {
                            Message msg = new Message();
                            msg.obj = 0;
                            msg.what = 4;
                            mHandler.sendMessage(msg);
                        }
                        byte[] buf = new byte[8192];
                        int readSize = 0;
                        try {
                            oSavedFile.seek(finishedSize);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        long lastProgress = 0;
                        boolean readFailed = false;
                        try {
                            // Each chunk of up to 8192 bytes is written, counted and persisted
                            // before the next read. An interruption therefore leaves a config
                            // whose finishedSize never exceeds the temp file's length.
                            while ((readSize = is.read(buf)) != -1) {

                                oSavedFile.write(buf, 0, readSize);
                                finishedSize = finishedSize + readSize;
                                writeConfig();
                                // finishedSize*100 is computed in long arithmetic, so large files
                                // do not overflow before the division.
                                int progress = (int) (finishedSize * 100 / totalSize);
                                // Progress is posted only when it passes the last posted value by
                                // more than 2 points: after 0 the next message goes out at 3, then
                                // at 6, and so on. This limits handler and notification traffic.
                                if (progress - 2 > lastProgress) {
                                    Message msg = new Message();
                                    msg.obj = progress;
                                    msg.what = 4;
                                    mHandler.sendMessage(msg);
                                    lastProgress = progress;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            readFailed = true;
                        } finally {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                oSavedFile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Reads as readFailed || (finishedSize != totalSize && totalSize >= 0).
                        // With a negative totalSize the length check is skipped, so a stream that
                        // ended without an exception counts as complete.
                        if (readFailed || finishedSize != totalSize && totalSize >= 0) {
                            mHandler.sendEmptyMessage(3);
                        } else {
                            // Completion is signalled only if the temp file can be renamed to the
                            // final name; the handler removes the config file afterwards.
                            if (tmpFile.renameTo(new File(savePath, fileName))) {
                                Message msg = new Message();
                                msg.what = 5;
                                msg.obj = new File(savePath, fileName).getAbsolutePath();
                                mHandler.sendMessage(msg);
                            } else {
                                mHandler.sendEmptyMessage(3);
                            }
                        }
                        conn.disconnect();
                    } else {
                        // An error status closes the connection and uses up a retry attempt.
                        conn.disconnect();
                        reDownload();
                    }
                } else {
                    reDownload();
                }
            }
        }).start();
    }

    /**
     * 下载重试的次数
     */
    private int continueCount = 3;

    /**
     * Runs on the worker thread: waits 500 ms, then calls startDownloadApp again while
     * continueCount stays positive. continueCount starts at 3 and is never reset on this instance,
     * so each object gets at most three retries in total; after that it posts failure code 3.
     */
    private void reDownload() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (continueCount > 0) {
            continueCount--;
            startDownloadApp();
        } else {
            mHandler.sendEmptyMessage(3);
        }
    }

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * this object. All listener, notification and toast work happens on that thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Failure frees the URL, notifies the listener, and cancels the notification only
                // if createNotify built one. It then shows a toast and deletes the task record for
                // the package, but leaves the temp and config files for a later resume.
                case 3:
                    removeUrl(downloadurl);
                    if (downloadListener != null) {
                        downloadListener.onDownloadFail(adMetaInfo);
                    }
                    if (nf != null && builder != null) {
                        nm.cancel(NF_ID);
                        builder = null;
                        nf = null;
                    }
                    ToastUtils.show(mContext, appName + mContext.getResources().getString(R.string.download_error));
                    TaskDBUtils.deleteTask(mContext, packageName);
                    break;
                case 4:
                    // msg.obj is an Integer percentage posted by the worker. The notification is
                    // rebuilt and reposted under the same id only while the builder exists.
                    int progress = (Integer) msg.obj;
                    DLog.i("AppUpdateDownloadUtils", "download process : " + progress + "%");
                    if (downloadListener != null) {
                        downloadListener.onDownloadProgress(adMetaInfo, progress);
                    }
                    if (builder != null) {
                        builder.setContentText(progress + "%");
                        builder.setProgress(100, progress, false);
                        nf = builder.build();

                        nm.notify(NF_ID, nf);
                    }

                    break;
                case 5:
                    // On success the listener hears onDownloaded first. The .cfg file is then
                    // removed so a later start does not read stale sizes, and onInstallStart and
                    // installApk run before the notification is cancelled.
                    String path = (String) msg.obj;
                    removeUrl(downloadurl);
                    if (downloadListener != null) {
                        downloadListener.onDownloaded(adMetaInfo, path);
                    }
                    File f = new File(savePath, fileName + CFG);
                    if (f.exists()) {
                        File tempFile = new File(f.getAbsolutePath() + System.currentTimeMillis());
                        f.renameTo(tempFile);
                        tempFile.delete();
                    }
                    if (downloadListener != null) {
                        downloadListener.onInstallStart(adMetaInfo);
                    }
                    installApk(mContext, packageName, path);
                    if (builder != null && nf != null) {
                        nm.cancel(NF_ID);
                        builder = null;
                        nf = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only builds and configures the connection; nothing is sent until the worker calls
     * getResponseCode. A malformed URL or failed open is logged and yields null, and if a later
     * setter throws, a partly configured connection is returned.
     */
    private HttpURLConnection getHttpURLConnection() {
        HttpURLConnection conn = null;

        try {
            URL url = new URL(downloadurl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(true);
            // Resumes with a Range header starting at the first missing byte, for example
            // bytes=400- after 400 stored bytes.
            if (finishedSize > 0) {
                conn.setRequestProperty("RANGE", "bytes=" + finishedSize + "-");
            }
            conn.setRequestProperty("User-Agent", "AnyDownloader");
            conn.setReadTimeout(30000);
            conn.setUseCaches(false);
        } catch (IOException e) {
            e.printStackTrace();

        }

        return conn;
    }

    /**
     * 判断是否正在下载
     */
    public static boolean isDownloading(String url) {
        // Checks the application-wide list that addUrl and removeUrl maintain; a null or empty URL
        // is never reported as in progress.
        if (TextUtils.isEmpty(url)) return false;
        return MyApplication.getInstance().getDownloadUrls().contains(url);
    }

    /**
     * 移除下载中
     */
    public static void removeUrl(String url) {
        if (TextUtils.isEmpty(url)) return;
        MyApplication.getInstance().getDownloadUrls().remove(url);
    }

    /**
     * 添加下载列表
     */
    public static void addUrl(String url) {
        if (TextUtils.isEmpty(url)) return;
        // Adds the URL only when it is absent, so it is listed once even when a retry runs
        // startDownloadApp again.
        if (!MyApplication.getInstance().getDownloadUrls().contains(url)) {
            MyApplication.getInstance().getDownloadUrls().add(url);
        }
    }

    /**
     * 判断是否已下载
     */
    public static boolean isDownloaded(String url) {
        // Tests only that a final file exists at the path startDownloadApp would use. Its length
        // is not checked, and a temp file does not count.
        if (TextUtils.isEmpty(url)) return false;
        String path = Constants.DOWNLOAD_PATH + HASH.md5sum(url) + ".apk";
        if (new File(path).exists()) {
            return true;
        }
        return false;
    }

    /**
     * 弹出安装页
     */
    public static void installApk(Context context, String packageName, String path) {
        // Stores the APK path under the key formed by the package name plus "_filePath", starts
        // CoreService, then hands the file to PackageUtils for installation.
        ConfigUtils.setString(context, packageName + "_filePath", path);
        context.startService(new Intent(context, CoreService.class));
        PackageUtils.installApp(context, path);
    }
}
