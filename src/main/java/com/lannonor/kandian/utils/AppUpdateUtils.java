/*
 * Runs the app's update check: checkUpdate sends NewVersionRequest, and its listener posts the
 * reply onto the main thread through a Handler, because the handling shows toasts and dialogs. A
 * successful reply stores the server's version_code under "new_version_code" in ConfigUtils, which
 * isNewVersion reads later. When that code exceeds VERSION_CODE, showUpdateDialog opens a dialog.
 * The static showingContext is shared by all instances: it is set before a dialog shows and
 * cleared on dismiss. The dialog's button starts AppUpdateDownloadUtils, whose callbacks rewrite
 * the button text as the download moves on.
 */
package com.lannonor.kandian.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.lannonor.kandian.R;
import com.lannonor.kandian.dialog.AppUpdateTipsDialog;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.NewVersionRequest;
import com.lannonor.kandian.web.response.BaseResponse;

import java.lang.ref.WeakReference;

/**
 * Asks the server for the newest version; a newer one than the app's own is offered in
 * AppUpdateTipsDialog, whose button downloads it and opens the installer.
 */
public class AppUpdateUtils {

    /**
     * A reply counts as newer only when its version_code is strictly greater, so an equal number
     * gives the "newest" toast when showResult is set.
     */
    private static final int VERSION_CODE = 100;

    /**
     * The screen whose dialog is up: home checks more than once as it starts, and gets one dialog.
     */
    private static WeakReference<Context> showingContext = new WeakReference<>(null);

    private Context mContext;
    /**
     * Kept as a field so the download callbacks can relabel the button of the dialog created in
     * showUpdateDialog.
     */
    private AppUpdateTipsDialog dialog;

    public AppUpdateUtils(Context context) {
        this.mContext = context;
    }

    /**
     * Whether the last reply named a newer version.
     */
    public static boolean isNewVersion(Context context) {
        return ConfigUtils.getInt(context, "new_version_code") > VERSION_CODE;
    }

    /**
     * showResult: also tell the user when there is nothing newer or the check failed.
     */
    public void checkUpdate(final boolean showResult) {
        // Bound to the main looper so that toasts and the dialog triggered from the request
        // callbacks run on the UI thread, whatever thread those callbacks use.
        final Handler handler = new Handler(Looper.getMainLooper());
        new NewVersionRequest.Builder(mContext).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(final BaseResponse response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed reply leaves the stored version code as it was and shows the
                        // server's message only when the caller asked for results.
                        if (!response.isSuccess()) {
                            if (showResult) {
                                ToastUtils.show(mContext, response.getMsg());
                            }
                            return;
                        }
                        JSONObject data = (JSONObject) response.getData();
                        int versionCode = data.getIntValue("version_code");
                        // Stored before the comparison, so isNewVersion follows the latest
                        // successful reply even when no dialog opens; for example, a reply of 101
                        // stores 101, and isNewVersion then returns true.
                        ConfigUtils.setInt(mContext, "new_version_code", versionCode);
                        if (versionCode > VERSION_CODE) {
                            showUpdateDialog(data.getString("url"), data.getString("desc"));
                        } else if (showResult) {
                            ToastUtils.show(mContext, R.string.update_newest);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // Errors are always logged, but the toast is posted to the main thread only when
                // showResult is set.
                DLog.e("AppUpdateUtils", "checkUpdate: " + e);
                if (showResult) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(mContext, R.string.network_error_retry_2);
                        }
                    });
                }
            }
        });
    }

    private void showUpdateDialog(final String url, String desc) {
        // A second check from the screen that already has a dialog up returns here without opening
        // another one; a different context replaces the reference and gets its own dialog.
        if (showingContext.get() == mContext) {
            return;
        }
        showingContext = new WeakReference<>(mContext);
        dialog = new AppUpdateTipsDialog(mContext, new AppUpdateTipsDialog.OnButtonClickListener() {
            @Override
            public void onUpdateClick() {
                // Each tap creates a new downloader for the same url.
                AppUpdateDownloadUtils downloadUtils = new AppUpdateDownloadUtils(mContext);
                downloadUtils.setDownloadurl(url);
                downloadUtils.setUpdateDownloadListener(new AppUpdateDownloadUtils.UpdateDownloadListener() {
                    @Override
                    public void onDownloaded() {
                        // The installer opens by itself; the button opens it again.
                        dialog.setButton(mContext.getString(R.string.update_install));
                        dialog.setButtonEnable(true);
                    }

                    @Override
                    public void onError() {
                        ToastUtils.show(mContext, R.string.download_error);
                        // On failure the button goes back to its first label and is enabled, so
                        // another tap starts a fresh download.
                        dialog.setButton(mContext.getString(R.string.update_now));
                        dialog.setButtonEnable(true);
                    }

                    @Override
                    public void progress(int progress) {
                        // The progress value is shown as it is with a percent sign, for example 42
                        // becomes "42%".
                        dialog.setButton(progress + "%");
                    }
                });
                downloadUtils.startDownloadApp();
            }
        });
        dialog.setUpdateMessage(desc);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Clearing on dismiss lets the same screen show the dialog again on a later check.
                showingContext.clear();
            }
        });
        dialog.show();
    }
}
