/*
 * Wraps one private SharedPreferences file named "config" with typed getters and setters. Every
 * setter saves with apply, which writes to disk in the background while later reads in the process
 * see the new value at once. String lists pass through fastjson: getStringList parses the stored
 * JSON text, and setStringList serialises the list back. Appending therefore reads the whole list,
 * adds the value and rewrites it.
 */
package com.lannonor.kandian.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in one SharedPreferences file. String lists are stored as JSON arrays.
 */
public class ConfigUtils {

    private static final String NAME = "config";

    /**
     * Looked up on each call; any Context of the app gives the same file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never set.
     */
    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void setString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        // An unset key reads as 0, like getInt without a default.
        return getPreferences(context).getLong(key, 0);
    }

    public static void setLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).apply();
    }

    /**
     * Never null: an unset key gives an empty list.
     */
    public static List<String> getStringList(Context context, String key) {
        // The null check covers text that parses to nothing, as with an unset key.
        List<String> list = JSON.parseArray(getString(context, key), String.class);
        return list != null ? list : new ArrayList<String>();
    }

    /**
     * Appends one value to the stored list.
     */
    public static void setStringList(Context context, String key, String value) {
        List<String> list = getStringList(context, key);
        // Duplicates are not checked: appending "a" to ["a"] stores ["a","a"].
        list.add(value);
        setStringList(context, key, list);
    }

    /**
     * Replaces the stored list.
     */
    public static void setStringList(Context context, String key, List<String> list) {
        // The list is stored as its JSON text, for example ["a","b"].
        setString(context, key, JSON.toJSONString(list));
    }
}
