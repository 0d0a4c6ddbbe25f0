package com.lannonor.kandian.ads;

/**
 * One ad slot of a place in the ad config (assets/ad.json or the stored copy).
 */
public class AdSlotInfo {
    public String slot_id;
    /**
     * "gdt", "toutiao", "toutiao_express" or "xiaomi".
     */
    public String slot_platform;
    /**
     * The first slot of a place whose weight is above a draw in 0..99 is chosen.
     */
    public int slot_weight;
    public boolean isXiaoMi;
}
