/*
 * Stand-in for the GDT ad SDK (com.qq.e), written for this project: only what the app uses. Ads
 * are plain views made from the request; callbacks are posted on the main looper.
 */
package com.qq.e.comm.util;

public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
