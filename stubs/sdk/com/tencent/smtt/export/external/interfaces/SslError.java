/*
 * Stand-in for the Tencent X5 web core (com.tencent.smtt), written for this project: only what
 * the app uses, handed on to android.webkit (the system core).
 */
package com.tencent.smtt.export.external.interfaces;

/** The certificate error of a page; the app reads nothing from it. */
public interface SslError {
}
