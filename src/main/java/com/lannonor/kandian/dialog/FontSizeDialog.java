/*
 * Offers three font sizes in a full-width panel that grows from the bottom, with the stored size
 * shown as selected. The stored value is read from FontSizeUtils once, when customPanel runs
 * during construction, as 0 for small, 1 for middle or 2 for large. A tap records the option and
 * dismisses. After the exit animation, onDismissed moves the selected state, saves the new value
 * through FontSizeUtils and then notifies the listener, so the listener sees the value already
 * stored.
 */
package com.lannonor.kandian.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.utils.FontSizeUtils;

public class FontSizeDialog extends BaseDialog implements View.OnClickListener {

    private View view;
    private TextView tv_font_small, tv_font_middle, tv_font_large;
    private OnFontSizeChangeListener onFontSizeChangeListener;

    public FontSizeDialog(Context context, OnFontSizeChangeListener onFontSizeChangeListener) {
        // animat 0 selects the bottom grow and shrink animations, and MATCH_PARENT width with
        // BOTTOM gravity lays the panel along the bottom edge.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onFontSizeChangeListener = onFontSizeChangeListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View root_layout = findViewById(R.id.root_layout);
            if (root_layout != null) {
                root_layout.setFitsSystemWindows(false);
            }
        }
    }

    public interface OnFontSizeChangeListener {
        void onFontSizeChange();
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_font_size, null);
        tv_font_small = view.findViewById(R.id.tv_font_small);
        tv_font_middle = view.findViewById(R.id.tv_font_middle);
        tv_font_large = view.findViewById(R.id.tv_font_large);
        tv_font_small.setOnClickListener(this);
        tv_font_middle.setOnClickListener(this);
        tv_font_large.setOnClickListener(this);
        // A value other than 0, 1 or 2 leaves every option unselected.
        int fontSize = FontSizeUtils.getFontSize(mContext);
        if (fontSize == 0) {
            tv_font_small.setSelected(true);
        } else if (fontSize == 1) {
            tv_font_middle.setSelected(true);
        } else if (fontSize == 2) {
            tv_font_large.setSelected(true);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Example: tapping tv_font_large stores it here; after dismissal the branch below selects
        // only the large option and saves 2.
        view = v;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Selection is changed on this dialog's own views, so the same instance shows the new
        // choice if shown again; the listener is optional and is null-checked.
        if (view != null) {
            if (R.id.tv_font_small == view.getId()) {
                tv_font_small.setSelected(true);
                tv_font_middle.setSelected(false);
                tv_font_large.setSelected(false);
                FontSizeUtils.setFontSize(mContext, 0);
                // Called after setFontSize so the listener already reads the new value.
                if (onFontSizeChangeListener != null) {
                    onFontSizeChangeListener.onFontSizeChange();
                }
            } else if (R.id.tv_font_middle == view.getId()) {
                tv_font_small.setSelected(false);
                tv_font_middle.setSelected(true);
                tv_font_large.setSelected(false);
                FontSizeUtils.setFontSize(mContext, 1);
                if (onFontSizeChangeListener != null) {
                    onFontSizeChangeListener.onFontSizeChange();
                }
            } else if (R.id.tv_font_large == view.getId()) {
                tv_font_small.setSelected(false);
                tv_font_middle.setSelected(false);
                tv_font_large.setSelected(true);
                FontSizeUtils.setFontSize(mContext, 2);
                if (onFontSizeChangeListener != null) {
                    onFontSizeChangeListener.onFontSizeChange();
                }
            }
        }
        // Cleared so that a close by background tap or the back key does not reapply the last
        // choice.
        view = null;
    }
}
