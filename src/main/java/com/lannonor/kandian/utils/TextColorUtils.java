/*
 * Wraps a text in a SpannableString and lays a ForegroundColorSpan over matches of a keyword,
 * either every match or just the first; a null or empty keyword returns the text uncoloured.
 */
package com.lannonor.kandian.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

/**
 * Colours a keyword inside a text.
 */
public class TextColorUtils {

    /** Colours every occurrence of keyword. */
    public static SpannableString highlightText(int color, String text, String keyword) {
        return highlight(color, text, keyword, true);
    }

    /** Colours only the first occurrence, e.g. the count in "(1/1)". */
    public static SpannableString highlightOnlyText(int color, String text, String keyword) {
        return highlight(color, text, keyword, false);
    }

    private static SpannableString highlight(int color, String text, String keyword, boolean all) {
        SpannableString spannableString = new SpannableString(text);
        if (TextUtils.isEmpty(keyword)) {
            return spannableString;
        }
        int index = text.indexOf(keyword);
        while (index >= 0) {
            spannableString.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The next search starts past the end of this match, so spans never overlap: keyword
            // "aa" in "aaa" colours only indexes 0 to 2. With all false, -1 ends the loop after
            // one span.
            index = all ? text.indexOf(keyword, index + keyword.length()) : -1;
        }
        return spannableString;
    }
}
