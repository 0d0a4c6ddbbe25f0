package com.lannonor.kandian.model;

/**
 * One coin income or expense record.
 */
public class CoinItem {
    /**
     * Seconds from the server; the screen turns it into milliseconds in place.
     */
    public long ctime;
    /**
     * URL-encoded title.
     */
    public String title;
    /**
     * Signed amount.
     */
    public int coin;
    public String date;
    /**
     * Day label, the sticky header key.
     */
    public String group;
}
