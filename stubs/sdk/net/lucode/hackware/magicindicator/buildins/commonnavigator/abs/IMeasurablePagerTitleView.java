/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project:
 * only what the app uses.
 */
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A title that tells where its content (its text) lies, in its parent's coordinates, so an
 * indicator in MODE_WRAP_CONTENT can span just the content.
 */
public interface IMeasurablePagerTitleView extends IPagerTitleView {
    /**
     * Only horizontal content bounds, unlike MagicIndicator.
     */
    int getContentLeft();

    int getContentRight();
}
