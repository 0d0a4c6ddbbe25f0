package com.lannonor.kandian.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex.
 */
public class HASH {

    public static String md5(String text) {
        try {
            return md5(text.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present, so this is not expected to happen.
            throw new RuntimeException(e);
        }
    }

    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff keeps negative bytes positive and %02x pads to two digits: byte -1
                // gives "ff" and byte 10 gives "0a". The result is always 32 characters.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new RuntimeException(e);
        }
    }

    /**
     * Digest of a URL or key, used as a file name (downloaded APKs, cached images) and as a task
     * key; the same text always gives the same name.
     */
    public static String md5sum(String text) {
        return md5(text);
    }
}
