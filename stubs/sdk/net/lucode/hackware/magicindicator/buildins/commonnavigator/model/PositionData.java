/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project:
 * only what the app uses.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.model;

/**
 * Where one title lies: its bounds and its content's bounds, in the title strip's coordinates.
 */
public class PositionData {
    /**
     * Lacks MagicIndicator's vertical bounds.
     */
    public int mLeft;
    public int mRight;
    public int mContentLeft;
    public int mContentRight;
}
