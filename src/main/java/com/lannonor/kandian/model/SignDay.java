package com.lannonor.kandian.model;

/**
 * One day of the 7-day sign-in strip.
 */
public class SignDay {
    public int day;
    public int reward;
    /**
     * Client state: the day is already signed.
     */
    public boolean isSign;
}
