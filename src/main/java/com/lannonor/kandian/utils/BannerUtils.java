package com.lannonor.kandian.utils;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannonor.kandian.R;

/**
 * Fills the shared title bar (layout_title_bar) of a screen: the title and a back icon.
 */
public class BannerUtils {

    /**
     * resId must be a string resource.
     */
    public static void setTitle(Activity activity, int resId) {
        setTitle(activity, activity.getString(resId));
    }

    /**
     * The back icon finishes the screen, unless the screen has already given it its own listener.
     */
    public static void setTitle(final Activity activity, String title) {
        // The screen's layout must include the title bar and setContentView must already have run.
        // Otherwise findViewById gives null and this throws.
        TextView tv_activity_title = (TextView) activity.findViewById(R.id.tv_activity_title);
        tv_activity_title.setVisibility(View.VISIBLE);
        tv_activity_title.setText(title);
        ImageView iv_back = (ImageView) activity.findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        if (!iv_back.hasOnClickListeners()) {
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }
}
