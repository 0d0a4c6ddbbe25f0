/*
 * Stand-in for the Tencent X5 web core (com.tencent.smtt), written for this project: only what
 * the app uses, handed on to android.webkit (the system core).
 */
package com.tencent.smtt.export.external.interfaces;

import java.io.InputStream;

/** A response a WebViewClient can give instead of loading a resource. */
public class WebResourceResponse {
    private final String mMimeType;
    private final String mEncoding;
    private final InputStream mData;

    public WebResourceResponse(String mimeType, String encoding, InputStream data) {
        mMimeType = mimeType;
        mEncoding = encoding;
        mData = data;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public InputStream getData() {
        return mData;
    }
}
