/*
 * Shows short toasts: plain ones with default placement, one moved near the top, and one whose
 * view is a full-width coloured TextView built in code. Offsets are given in dp and turned into
 * pixels by DPUtils.dip2px.
 */
package com.lannonor.kandian.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lannonor.kandian.R;

public class ToastUtils {

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** A toast near the top of the screen, over the list. */
    public static void showTop(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        // With TOP gravity the 100 dp y offset is measured down from the top edge of the screen.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DPUtils.dip2px(context, 100));
        toast.show();
    }

    /** The refresh result ("updated N articles") as a full-width bar under the tabs. */
    public static void showTopRefresh(Activity activity, String msg) {
        TextView textView = new TextView(activity);
        int padding = DPUtils.dip2px(activity, 10);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(activity.getResources().getColor(R.color.main_color));
        textView.setText(msg);
        Toast toast = new Toast(activity);
        toast.setView(textView);
        toast.setDuration(Toast.LENGTH_SHORT);
        // FILL_HORIZONTAL stretches the TextView across the width while its own centred gravity
        // keeps the text in the middle; 88 dp is the drop from the top edge.
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, DPUtils.dip2px(activity, 88));
        toast.show();
    }
}
