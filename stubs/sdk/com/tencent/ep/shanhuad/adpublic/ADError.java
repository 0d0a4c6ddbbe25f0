/*
 * Stand-in for the Tencent Shanhu ad SDK (com.tencent.ep.shanhuad), written for this project:
 * only what the app uses. Ads are made from the request; callbacks are posted on the main looper.
 */
package com.tencent.ep.shanhuad.adpublic;

public class ADError {
    public int code;
    public String msg;

    public ADError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
