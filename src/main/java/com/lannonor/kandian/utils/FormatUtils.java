package com.lannonor.kandian.utils;

public class FormatUtils {

    /**
     * Hides the middle four digits of a phone number: 13800000000 becomes 138****0000. Shorter
     * texts are returned as they are.
     */
    public static String formatPhone(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        // Keeps everything after the 7th character, so a longer text keeps its whole tail.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }
}
