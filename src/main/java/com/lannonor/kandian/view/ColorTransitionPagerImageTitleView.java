package com.lannonor.kandian.view;

import android.content.Context;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * A channel tab title: text whose colour blends between the normal and selected colours as its
 * page scrolls in or out (setNormalColor, setSelectedColor).
 */
public class ColorTransitionPagerImageTitleView extends ColorTransitionPagerTitleView {

    /**
     * Only the context constructor exists, so this tab title is made in code, not from layout XML.
     */
    public ColorTransitionPagerImageTitleView(Context context) {
        super(context);
    }
}
