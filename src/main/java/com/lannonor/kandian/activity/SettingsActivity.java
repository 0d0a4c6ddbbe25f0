/*
 * Settings screen listing two rows, font size and cache size, in a RecyclerView backed by
 * settingsInfos, which the activity and its adapter share. The cache size is computed on a
 * background thread and written into the second row on the UI thread. Clicking a row starts its
 * intent if it has one. Otherwise the row's name is matched against string resources to open
 * either the font-size dialog or the clean-cache dialog, whose callbacks update the row's value
 * and refresh the list.
 */
package com.lannonor.kandian.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dialog.CleanCacheDialog;
import com.lannonor.kandian.dialog.FontSizeDialog;
import com.lannonor.kandian.model.SettingsInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.CacheUtils;
import com.lannonor.kandian.utils.FontSizeUtils;
import com.lannonor.kandian.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends BaseFragmentActivity {
    private RecyclerView rv_settings;

    /**
     * Passed to SettingsAdapter by reference, so changes to row values made here show up after
     * notifyDataSetChanged; the cache thread treats index 1 as the cache row.
     */
    private List<SettingsInfo> settingsInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        BannerUtils.setTitle(mActivity, R.string.settings_settings);
    }

    @Override
    public void initViewAndEvent() {
        rv_settings = (RecyclerView)findViewById(R.id.rv_settings);
        rv_settings.setHasFixedSize(true);
        rv_settings.setLayoutManager(new LinearLayoutManager(mContext));

        settingsInfos = new ArrayList<>();

        SettingsInfo settingsInfo = new SettingsInfo();
        // Style 100 rows show tv_value when value is non-empty, and an arrow instead when it is
        // empty.
        settingsInfo.style = 100;
        settingsInfo.name = getString(R.string.settings_font_size);
        // Maps the stored level 0, 1 or 2 to the small, middle or large label. Any other level
        // leaves value null, so onBindViewHolder shows the arrow for this row.
        int fontSize = FontSizeUtils.getFontSize(mContext);
        if (fontSize == 0) {
            settingsInfo.value = getString(R.string.font_small);
        } else if (fontSize == 1) {
            settingsInfo.value = getString(R.string.font_middle);
        } else if (fontSize == 2) {
            settingsInfo.value = getString(R.string.font_large);
        }
        settingsInfos.add(settingsInfo);

        settingsInfo = new SettingsInfo();
        settingsInfo.style = 100;
        settingsInfo.name = getString(R.string.settings_clean_cache);
        // Shown until the background size calculation finishes.
        settingsInfo.value = "0.0B";
        settingsInfos.add(settingsInfo);

        rv_settings.setAdapter(new SettingsAdapter(settingsInfos));
        // CacheUtils.getCacheSize runs off the main thread, and the result is posted back with
        // runOnUiThread because views may only be updated there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String cache = CacheUtils.getCacheSize();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Relies on the cache row being the second one added above.
                        settingsInfos.get(1).value = cache;
                        rv_settings.getAdapter().notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<SettingsInfo> settingsInfos;

        public SettingsAdapter(List<SettingsInfo> infos) {
            settingsInfos = infos;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_settings, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final SettingsInfo settingsInfo = settingsInfos.get(position);

            ViewHolder viewHolder = (ViewHolder) holder;
            // Visibilities are reset on each bind so a recycled holder does not keep the state of
            // the row it showed before.
            viewHolder.divider_big.setVisibility(View.GONE);
            viewHolder.divider.setVisibility(View.VISIBLE);
            viewHolder.tv_name.setText(settingsInfo.name);
            viewHolder.tv_value.setText(settingsInfo.value);
            viewHolder.iv_icon.setVisibility(View.GONE);
            if (settingsInfo.style == 100) {
                if (TextUtils.isEmpty(settingsInfo.value)) {
                    viewHolder.iv_arrow.setVisibility(View.VISIBLE);
                    viewHolder.iv_arrow.setImageResource(R.drawable.ic_list_next);
                    viewHolder.tv_value.setVisibility(View.GONE);
                } else {
                    viewHolder.iv_arrow.setVisibility(View.GONE);
                    viewHolder.tv_value.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A row's intent takes precedence over the name match. startActivity failures,
                    // such as ActivityNotFoundException, are caught and only printed.
                    if (settingsInfo.intent != null) {
                        try {
                            startActivity(settingsInfo.intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String name = settingsInfo.name;
                        // Rows are identified by their display string, so the names given in
                        // initViewAndEvent and these lookups must use the same resources.
                        if (mContext.getString(R.string.settings_font_size).equals(name)) {
                            FontSizeDialog dialog = new FontSizeDialog(mContext, new FontSizeDialog.OnFontSizeChangeListener() {
                                @Override
                                public void onFontSizeChange() {
                                    // Re-reads the saved size after the dialog has changed it and
                                    // relabels this row using the same 0, 1, 2 mapping as
                                    // initViewAndEvent.
                                    int fontSize = FontSizeUtils.getFontSize(mContext);
                                    if (fontSize == 0) {
                                        settingsInfo.value = getString(R.string.font_small);
                                    } else if (fontSize == 1) {
                                        settingsInfo.value = getString(R.string.font_middle);
                                    } else if (fontSize == 2) {
                                        settingsInfo.value = getString(R.string.font_large);
                                    }

                                    notifyDataSetChanged();
                                }
                            });
                            dialog.show();
                        } else if (mContext.getString(R.string.settings_clean_cache).equals(name)) {
                            CleanCacheDialog dialog = new CleanCacheDialog(mContext, new CleanCacheDialog.OnButtonClickListener() {
                                @Override
                                public void onLeftButtonClick() {

                                }

                                @Override
                                public void onRightButtonClick() {
                                    // Clears the cache synchronously inside the callback, then
                                    // resets the label to the same text shown before the first
                                    // size calculation.
                                    CacheUtils.cleanCache();
                                    settingsInfo.value = "0.0B";
                                    notifyDataSetChanged();
                                    ToastUtils.show(mContext, "缓存已清除");
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return settingsInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private TextView tv_name;
            private TextView tv_value;
            private ImageView iv_icon;
            private ImageView iv_arrow;
            private View divider;
            private View divider_big;

            /**
             * Looks up every child view once per holder, so binding only sets values.
             */
            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_value = itemView.findViewById(R.id.tv_value);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                iv_arrow = itemView.findViewById(R.id.iv_arrow);
                divider = itemView.findViewById(R.id.divider);
                divider_big = itemView.findViewById(R.id.divider_big);
            }
        }
    }


}
