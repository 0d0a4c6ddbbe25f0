/*
 * Routes android.util.Log calls and a file-append helper through the public static flag EnableLog,
 * which any code can change at run time.
 */
package com.lannonor.kandian.utils;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;

/**
 * The app's log. Nothing is logged or written when EnableLog is false.
 */
public class DLog {

    /**
     * Public and mutable, and read on each call, so changing it takes effect from the next
     * message.
     */
    public static boolean EnableLog = true;

    public static void d(String tag, String msg) {
        if (EnableLog) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, int msg) {
        d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (EnableLog) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (EnableLog) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (EnableLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Appends one line to the file at filePath.
     */
    public static void appendWrite(String filePath, String line) {
        if (!EnableLog) {
            return;
        }
        FileWriter writer = null;
        try {
            // The true argument opens the file in append mode, so each call adds one line after
            // the existing content; the file is opened and closed on every call.
            writer = new FileWriter(filePath, true);
            writer.write(line + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
