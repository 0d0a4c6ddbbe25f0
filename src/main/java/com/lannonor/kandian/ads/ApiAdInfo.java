package com.lannonor.kandian.ads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An ad served by an ad API (not an SDK): what it shows, the APK to download and its tracking.
 */
public class ApiAdInfo implements Serializable {
    /**
     * Every field must stay Serializable, because ChaPingInfo writes the whole object with
     * writeSerializable.
     */
    public String title;
    public String appName;
    public String content;
    public String image;
    public String packageName;
    /**
     * The APK download url.
     */
    public String click_url;
    /**
     * Tracking urls keyed by the AdvertInfo.TrackingEvent_ codes (1003 download start ... 1007
     * active); may be null.
     */
    public HashMap<Integer, ArrayList<String>> trackingUrls;
    /**
     * Time of each tracking event, ms, keyed like trackingUrls.
     */
    public HashMap<Integer, Long> times = new HashMap<>();
    public boolean downloadStartReport;
    public boolean downloadReport;
    public boolean installReport;
}
