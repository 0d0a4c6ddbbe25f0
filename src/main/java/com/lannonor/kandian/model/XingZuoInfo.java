/*
 * Holds horoscope answers as plain string fields, one nested class per period. Today and Tomorrow
 * share the same fields, while Year carries lists and a nested Mima.
 */
package com.lannonor.kandian.model;

import java.util.List;

/**
 * Horoscope answers, one class per period type.
 */
public class XingZuoInfo {

    public static class Today {
        public String QFriend;
        public String number;
        public String color;
        public String all;
        public String health;
        public String love;
        public String money;
        public String work;
        public String summary;
    }

    /**
     * Adds no fields, so a tomorrow answer has exactly the fields of Today.
     */
    public static class Tomorrow extends Today {
    }

    /**
     * Unlike Today, has job as well as work, and no all, summary, colour or number.
     */
    public static class Week {
        public String date;
        public String health;
        public String job;
        public String love;
        public String money;
        public String work;
    }

    public static class Month {
        public String date;
        public String all;
        public String health;
        public String love;
        public String money;
        public String work;
    }

    public static class Year {
        public String date;
        public Mima mima;
        /**
         * Year gives a list of strings for each area instead of the single strings of the shorter
         * periods.
         */
        public List<String> career;
        public List<String> love;
        public List<String> health;
        public List<String> finance;
    }

    public static class Mima {
        public String info;
        public List<String> text;
    }
}
