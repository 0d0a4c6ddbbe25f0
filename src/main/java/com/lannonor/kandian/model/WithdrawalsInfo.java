package com.lannonor.kandian.model;

/**
 * One withdrawal record.
 */
public class WithdrawalsInfo {
    /**
     * Seconds from the server; the screen turns it into milliseconds in place.
     */
    public long ctime;
    public String title;
    /**
     * Amount in yuan, as the server writes it.
     */
    public String money;
    /**
     * 1 under review, 2 paid, anything else failed (reason in info).
     */
    public int state;
    public String info;
    public String date;
    public String group;
}
