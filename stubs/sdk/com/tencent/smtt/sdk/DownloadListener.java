/*
 * Stand-in for the Tencent X5 web core (com.tencent.smtt), written for this project: only what
 * the app uses, handed on to android.webkit (the system core).
 */
package com.tencent.smtt.sdk;

public interface DownloadListener {
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                         long contentLength);
}
