/*
 * Builds the coin-reward toast's view tree in code: a vertical, rounded, dark panel holding the
 * title above a horizontal row of coin icon and amount. Sizes are written in dp and multiplied by
 * the screen density; at density 3, padding is 48 px and the icon 72 px square.
 */
package com.lannonor.kandian.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lannonor.kandian.R;

/**
 * A centred toast telling the user coins were added: the title on top, the coin icon and
 * "+coins" below. Its views are built in code.
 */
public class AddGoldToast {

    public static void showToast(Context context, CharSequence title, String gold) {
        float density = context.getResources().getDisplayMetrics().density;
        // Base spacing unit: the panel uses twice it on the sides, and the coin row and amount
        // text use half of it.
        int padding = (int) (16 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding * 2, padding, padding * 2, padding);
        GradientDrawable bg = new GradientDrawable();
        // The CC alpha byte leaves the black background about 80% opaque.
        bg.setColor(Color.parseColor("#CC000000"));
        bg.setCornerRadius(8 * density);
        layout.setBackground(bg);

        TextView tvTitle = new TextView(context);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvTitle.setText(title);
        layout.addView(tvTitle);

        LinearLayout coinLayout = new LinearLayout(context);
        coinLayout.setGravity(Gravity.CENTER_VERTICAL);
        coinLayout.setPadding(0, padding / 2, 0, 0);
        ImageView ivCoin = new ImageView(context);
        ivCoin.setImageResource(R.drawable.ic_coin);
        int iconSize = (int) (24 * density);
        coinLayout.addView(ivCoin, new LinearLayout.LayoutParams(iconSize, iconSize));
        TextView tvGold = new TextView(context);
        tvGold.setTextColor(Color.parseColor("#FFD33F"));
        tvGold.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        tvGold.setPadding(padding / 2, 0, 0, 0);
        // The plus sign is added here, so callers pass only the number, e.g. "10" shows as "+10".
        tvGold.setText("+" + gold);
        coinLayout.addView(tvGold);
        layout.addView(coinLayout);

        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(layout);
        toast.setDuration(Toast.LENGTH_SHORT);
        // A custom view is given through setView; centre gravity with zero offsets puts the toast
        // in the middle of the screen.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
