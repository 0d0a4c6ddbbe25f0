/*
 * Stand-in for MagicIndicator (net.lucode.hackware.magicindicator), written for this project:
 * only what the app uses.
 */
package net.lucode.hackware.magicindicator.abs;

/**
 * The view a MagicIndicator shows; it follows the bound pager's page changes.
 */
public interface IPagerNavigator {
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /** Called once the navigator is shown by a MagicIndicator: builds its views. */
    void onAttachToMagicIndicator();
}
