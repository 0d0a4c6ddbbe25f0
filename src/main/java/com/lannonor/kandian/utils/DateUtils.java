package com.lannonor.kandian.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts. All take and give milliseconds.
 */
public class DateUtils {

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat is made per call because one instance is not thread-safe. The
        // device's time zone applies.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /** Record row time, e.g. "2020-05-01 08:30". */
    public static String parseLongTime1(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    /** Day key, e.g. "2020-05-01". */
    public static String parseYearMonthDay(long time) {
        return format("yyyy-MM-dd", time);
    }

    /** Day label, e.g. "2020年05月01日". */
    public static String parseYearMonthDayCN(long time) {
        return format("yyyy年MM月dd日", time);
    }

    /** Read-history time, e.g. "05月01日 08:30". */
    public static String parseYearMonthDayCN2(long time) {
        return format("MM月dd日 HH:mm", time);
    }

    /** An article's "yyyy-MM-dd HH:mm:ss" publish time in ms, 0 when it can't be read. */
    public static long parseDateToLong(String date) {
        try {
            // Only ParseException is caught. The text must carry all six fields of the pattern.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** How long ago: "刚刚", "5分钟前", "3小时前", "2天前", then the date. */
    public static String parseArticleTime(long time) {
        // A time in the future gives a negative diff and reads as "刚刚".
        long diff = System.currentTimeMillis() - time;
        long minute = 60 * 1000L;
        if (diff < minute) {
            return "刚刚";
        } else if (diff < 60 * minute) {
            // Whole units, rounded down: 90 minutes ago gives "1小时前".
            return diff / minute + "分钟前";
        } else if (diff < 24 * 60 * minute) {
            return diff / (60 * minute) + "小时前";
        } else if (diff < 7 * 24 * 60 * minute) {
            return diff / (24 * 60 * minute) + "天前";
        }
        // Seven days or more show the plain day key.
        return parseYearMonthDay(time);
    }
}
