/*
 * Reads a whole asset file into memory by copying it in 4 KB chunks into a byte buffer and then
 * decoding those bytes as UTF-8.
 */
package com.lannonor.kandian.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    /**
     * The UTF-8 text of assets/fileName, or "" when it can't be read.
     */
    public static String getAssetsFileString(Context context, String fileName) {
        // Declared outside the try so the finally block can close the stream whether reading
        // succeeded or failed; it stays null when open throws, as for a missing file.
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
