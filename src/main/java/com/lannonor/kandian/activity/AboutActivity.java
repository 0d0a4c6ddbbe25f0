/*
 * Shows the about screen: a version label plus a RecyclerView of three setting rows (user
 * agreement, privacy policy, update check), built in initViewAndEvent and rendered by the inner
 * SettingsAdapter. Each row is a SettingsInfo whose remind, value and intent fields decide what
 * the row shows and what a tap does. None of these rows sets an intent, so a tap is routed by
 * comparing the row name with the same string resources used to build it. The update row shows a
 * reminder when AppUpdateUtils reports a newer version and shows the current version string
 * otherwise.
 */
package com.lannonor.kandian.activity;

import android.content.Intent;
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
import com.lannonor.kandian.model.SettingsInfo;
import com.lannonor.kandian.utils.AppUpdateUtils;
import com.lannonor.kandian.utils.BannerUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 关于我们
 */
public class AboutActivity extends BaseFragmentActivity {
    private RecyclerView rv_settings;
    private List<SettingsInfo> settingsInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        BannerUtils.setTitle(mActivity, R.string.settings_about);
    }

    @Override
    public void initViewAndEvent() {
        TextView tv_version = findViewById(R.id.tv_version);
        // The label text is fixed here rather than read from the package; the update row below
        // uses the same number without the V prefix.
        tv_version.setText("V1.0.0");
        rv_settings = findViewById(R.id.rv_settings);
        rv_settings.setHasFixedSize(true);
        rv_settings.setLayoutManager(new LinearLayoutManager(mContext));
        settingsInfos = new ArrayList<>();
        SettingsInfo agreement = new SettingsInfo();
        agreement.name = getString(R.string.settings_agreement);
        // An empty value makes onBindViewHolder hide the value text, so the agreement and privacy
        // rows show only their name and arrow.
        agreement.value = "";
        settingsInfos.add(agreement);
        SettingsInfo privacy = new SettingsInfo();
        privacy.name = getString(R.string.settings_privacy);
        privacy.value = "";
        settingsInfos.add(privacy);
        SettingsInfo update = new SettingsInfo();
        update.name = getString(R.string.settings_update);
        // Only one of remind or value is set for this row, and binding checks remind first: with a
        // newer version the row shows "可更新" and no value, otherwise it shows the value "1.0.0".
        if (AppUpdateUtils.isNewVersion(mContext)) {
            update.remind = "可更新";
        } else {
            update.value = "1.0.0";
        }
        settingsInfos.add(update);
        rv_settings.setAdapter(new SettingsAdapter(settingsInfos));
    }

    /**
     * Binds one item_settings row for each entry of the list it is given and attaches a tap
     * handler to each row.
     */
    private class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<SettingsInfo> settingsInfos;

        public SettingsAdapter(List<SettingsInfo> data) {
            settingsInfos = data;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_settings, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates this adapter's own
            // ViewHolder type.
            final SettingsInfo info = settingsInfos.get(position);
            ViewHolder settingsHolder = (ViewHolder) holder;
            // Every row view is reset on each bind because holders are recycled, and a view left
            // unset would keep the state of the last row it showed.
            settingsHolder.divider_big.setVisibility(View.GONE);
            settingsHolder.divider.setVisibility(View.VISIBLE);
            settingsHolder.tv_name.setText(info.name);
            settingsHolder.tv_value.setText(info.value);
            settingsHolder.tv_remind.setText(info.remind);
            settingsHolder.iv_icon.setVisibility(View.GONE);
            settingsHolder.iv_arrow.setVisibility(View.VISIBLE);
            settingsHolder.iv_arrow.setImageResource(R.drawable.ic_list_next);

            // 提示信息
            if (!TextUtils.isEmpty(info.remind)) {
                // A non-empty remind wins and hides the value; otherwise the value shows only when
                // it is non-empty. For example, the update row with remind "可更新" shows the
                // reminder and no value, and the agreement row with value "" shows neither.
                settingsHolder.tv_value.setVisibility(View.GONE);
                settingsHolder.tv_remind.setVisibility(View.VISIBLE);
            } else {
                settingsHolder.tv_remind.setVisibility(View.GONE);
                if (TextUtils.isEmpty(info.value)) {
                    settingsHolder.tv_value.setVisibility(View.GONE);
                } else {
                    settingsHolder.tv_value.setVisibility(View.VISIBLE);
                }
            }
            // 点击监听
            settingsHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An explicit intent takes priority over name matching; if it fails to start,
                    // for example because no activity matches, the exception is caught and only
                    // logged.
                    if (info.intent != null) {
                        try {
                            startActivity(info.intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String name = info.name;
                        // Rows are matched by display name against the string resources used in
                        // initViewAndEvent, so two rows with the same name would both take the
                        // first matching branch.
                        if (mContext.getString(R.string.settings_update).equals(name)) {
                            AppUpdateUtils checkUpdate = new AppUpdateUtils(mContext);
                            checkUpdate.checkUpdate(true);
                        } else if (mContext.getString(R.string.settings_agreement).equals(name)) {
                            // Both document rows open WebViewActivity with "url" and "title"
                            // extras; the titles are literals here, not the row's resource name.
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("url", "http://www.company.example/user_agreement.html");
                            intent.putExtra("title", "用户协议");
                            mContext.startActivity(intent);
                        } else if (mContext.getString(R.string.settings_privacy).equals(name)) {
                            Intent intent = new Intent(mContext, WebViewActivity.class);
                            intent.putExtra("url", "http://www.company.example/privacy_policy.html");
                            intent.putExtra("title", "隐私政策");
                            mContext.startActivity(intent);
                        }
                    }
                }
            });
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public int getItemCount() {
            return settingsInfos.size();
        }

        /**
         * Looks up the row's child views once for each inflated item so that binding does not
         * repeat findViewById calls.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private TextView tv_name;
            private TextView tv_value;
            private TextView tv_remind;
            private ImageView iv_icon;
            private ImageView iv_arrow;
            private View divider;
            private View divider_big;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_value = itemView.findViewById(R.id.tv_value);
                tv_remind = itemView.findViewById(R.id.tv_remind);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                iv_arrow = itemView.findViewById(R.id.iv_arrow);
                divider = itemView.findViewById(R.id.divider);
                divider_big = itemView.findViewById(R.id.divider_big);
            }
        }
    }
}
