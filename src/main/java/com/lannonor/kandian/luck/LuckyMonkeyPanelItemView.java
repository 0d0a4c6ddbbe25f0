/*
 * Renders one cell of a prize panel. The three-argument constructor inflates the cell layout into
 * this RelativeLayout and caches its background, name and image views. setResource fills in the
 * name and picture, and setFocus swaps the background drawable to mark or unmark the highlighted
 * cell.
 */
package com.lannonor.kandian.luck;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannonor.kandian.R;

public class LuckyMonkeyPanelItemView extends RelativeLayout implements ItemView {
    private TextView tvName;
    private ImageView imagePic;
    private View itemBg;

    /**
     * Both shorter constructors chain into the three-argument one, so the layout is inflated
     * exactly once whichever is called.
     */
    public LuckyMonkeyPanelItemView(Context context) {
        this(context, null);
    }

    public LuckyMonkeyPanelItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LuckyMonkeyPanelItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_panel_item, this);
        itemBg = findViewById(R.id.item_bg);
        tvName = (TextView) findViewById(R.id.item_name);
        imagePic = (ImageView) findViewById(R.id.item_image);
    }

    public void setResource(Bitmap bitmap, String name) {
        tvName.setText(name);
        imagePic.setImageBitmap(bitmap);
    }

    public void setResource(LuckItem luckItem) {
        tvName.setText(luckItem.name);
        // A positive resource id takes precedence over the bitmap; when neither is set, the image
        // view keeps the picture it already showed.
        if (luckItem.iconRes > 0) {
            imagePic.setImageResource(luckItem.iconRes);
        } else if (luckItem.icon != null) {
            imagePic.setImageBitmap(luckItem.icon);
        }
    }

    @Override
    public void setFocus(boolean selected) {
        // If the inflated layout has no item_bg view, focus changes are ignored instead of
        // throwing.
        if (itemBg != null) {
            itemBg.setBackgroundResource(selected ? R.drawable.lucky_prize_bg_focused : R.drawable.lucky_prize_bg_normal);
        }
    }
}
