package com.lannonor.kandian.utils;

import android.content.Context;

/**
 * Articles read towards the reading reward (5 articles). The count starts again each day.
 */
public class ReadTimeUtils {

    private static final String KEY_DAY = "reading_day";
    private static final String KEY_PROGRESS = "reading_progress";

    /** Clears the count when the stored day is not today. */
    public static void checkReadDay(Context context) {
        // The day is kept as the formatted year-month-day text, so the count starts again at the
        // first check on a new day, not at midnight itself.
        String today = DateUtils.parseYearMonthDay(System.currentTimeMillis());
        // A missing stored day also fails this test, so the first check ever stores today and
        // clears the count.
        if (!today.equals(ConfigUtils.getString(context, KEY_DAY))) {
            ConfigUtils.setString(context, KEY_DAY, today);
            clearReadingProgress(context);
        }
    }

    /**
     * Does not look at the day; checkReadDay has to run first for a new day to begin at zero.
     */
    public static void addReadingProgress(Context context) {
        ConfigUtils.setInt(context, KEY_PROGRESS, ConfigUtils.getInt(context, KEY_PROGRESS) + 1);
    }

    /**
     * The stored int widened to float, e.g. 3 articles read gives 3.0.
     */
    public static float getReadingProgress(Context context) {
        return ConfigUtils.getInt(context, KEY_PROGRESS);
    }

    public static void clearReadingProgress(Context context) {
        ConfigUtils.setInt(context, KEY_PROGRESS, 0);
    }
}
