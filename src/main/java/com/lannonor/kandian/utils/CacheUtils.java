/*
 * Measures and empties three cache directories: the app's internal and external cache directories
 * and the ad image directory from Constants. Sizes are summed recursively and formatted into a
 * readable unit. autoCleanCache compares the total with AUTO_CLEAN_SIZE before calling cleanCache.
 */
package com.lannonor.kandian.utils;

import com.lannonor.kandian.application.MyApplication;

import java.io.File;
import java.util.Locale;

/**
 * The app's caches: its cache directories (Glide and web files) and the ad image cache.
 */
public class CacheUtils {

    /** autoCleanCache empties the caches once they pass this size. */
    private static final long AUTO_CLEAN_SIZE = 100 * 1024 * 1024;

    /**
     * getExternalCacheDir can return null when external storage is unavailable; getSize and
     * deleteContents both accept a null entry.
     */
    private static File[] getCacheDirs() {
        MyApplication app = MyApplication.getInstance();
        return new File[]{app.getCacheDir(), app.getExternalCacheDir(), new File(Constants.IMAGECACHE_PATH)};
    }

    private static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for a directory it can't read, which then counts as empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are emptied first because File.delete removes a directory only when it
                // is empty; the three top directories themselves are kept.
                deleteContents(child);
                child.delete();
            }
        }
    }

    private static long getTotalSize() {
        long size = 0;
        for (File dir : getCacheDirs()) {
            size += getSize(dir);
        }
        return size;
    }

    /** Size of the caches, e.g. "0.0B", "12.5KB", "3.2MB". */
    public static String getCacheSize() {
        double size = getTotalSize();
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        // Divides by 1024 until the size is below 1024 or the unit is GB: 3,355,443 bytes gives
        // 3276.8 KB, then 3.2 MB, formatted as "3.2MB".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, units[unit]);
    }

    public static void cleanCache() {
        for (File dir : getCacheDirs()) {
            deleteContents(dir);
        }
    }

    public static void autoCleanCache() {
        if (getTotalSize() > AUTO_CLEAN_SIZE) {
            cleanCache();
        }
    }
}
