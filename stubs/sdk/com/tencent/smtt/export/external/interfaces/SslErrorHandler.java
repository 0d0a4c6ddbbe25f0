/*
 * Stand-in for the Tencent X5 web core (com.tencent.smtt), written for this project: only what
 * the app uses, handed on to android.webkit (the system core).
 */
package com.tencent.smtt.export.external.interfaces;

public interface SslErrorHandler {
    /** Stops loading the page that had the certificate error. */
    void cancel();
}
