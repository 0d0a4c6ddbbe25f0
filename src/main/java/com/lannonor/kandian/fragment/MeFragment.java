/*
 * Shows the user's profile tab: avatar, name, phone, today's and current coin counts, a fixed
 * settings list and an optional banner carousel. The header is filled from MyApplication's
 * UserInfo by updateUI, and updateCoin refreshes just the coin counts. A broadcast receiver
 * registered once in initView and unregistered in onDestroy calls these methods on coin, user and
 * login or logout actions. The banner list is fetched by BannerListRequest, and the callback
 * stores it and posts message 0 to mHandler, which shows and starts the banner or hides it.
 * Settings rows and non-ad banner clicks check the login flag and send logged-out users to
 * LoginActivity.
 */
package com.lannonor.kandian.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.AboutActivity;
import com.lannonor.kandian.activity.AdWebViewActivity;
import com.lannonor.kandian.activity.CoinMarketActivity;
import com.lannonor.kandian.activity.IncomeExpensesActivity;
import com.lannonor.kandian.activity.LoginActivity;
import com.lannonor.kandian.activity.PersonalInformationActivity;
import com.lannonor.kandian.activity.SettingsActivity;
import com.lannonor.kandian.activity.WithdrawalsDetailActivity;
import com.lannonor.kandian.ads.BannerAdInfo;
import com.lannonor.kandian.ads.BannerAdUtils;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.model.SettingsInfo;
import com.lannonor.kandian.model.UserInfo;
import com.lannonor.kandian.utils.ActivityUtils;
import com.lannonor.kandian.utils.AppUpdateUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.FormatUtils;
import com.lannonor.kandian.utils.GlideBannerImageLoader;
import com.lannonor.kandian.utils.ToastUtils;
import com.lannonor.kandian.web.request.BannerListRequest;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.response.BannerListResponse;
import com.lannonor.kandian.web.response.BaseResponse;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class MeFragment extends BaseFragment implements View.OnClickListener, OnBannerListener {
    /*
    *标识是否初始化
     */
    private boolean init = false;
    /**
     * Inflated once and reused across onCreateView calls, in the same way as MainFragment.
     */
    private View view;

    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_user_id;

    private TextView tv_today_coin;
    private TextView tv_current_coin;
    /**
     * 轮播图
     */
    private Banner banner;
    /**
     * Replaced as a whole by each banner response; initBannerView and OnBannerClick both index
     * into it by banner position.
     */
    private List<BannerAdInfo> bannerInfos = new ArrayList<>();
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the fragment; message
     * 0 is the only one it handles.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                // An empty banner list hides the carousel instead of starting it with no images.
                if (bannerInfos.size() > 0) {
                    banner.setVisibility(View.VISIBLE);
                    initBannerView();
                } else {
                    banner.setVisibility(View.GONE);
                }
            }
        }
    };

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two checks are independent, not else-if, so one broadcast could trigger both a
            // coin refresh and a full header refresh.
            if ("UPDATE_COIN".equals(action)) {
                updateCoin();
            }

            if ("UPDATE_USER_UI".equals(action) ||
                    "LOGIN_SUCCEED".equals(action) ||
                    "LOGOUT_SUCCEED".equals(action)) {
                updateUI();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so it is inflated only on the first call.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_me, container, false);
        }

        // The cached view is detached from its old parent before it is returned, because a View
        // can have only one parent.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }

        // Setup, including receiver registration, runs once per fragment instance.
        if (!init) {
            initView();
        }
        return view;
    }

    private void initView() {
        init = true;
        banner = (Banner) view.findViewById(R.id.banner_relative);
        // Banner taps are routed to OnBannerClick.
        banner.setOnBannerListener(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("UPDATE_COIN");
        intentFilter.addAction("UPDATE_USER_UI");
        intentFilter.addAction("LOGIN_SUCCEED");
        intentFilter.addAction("LOGOUT_SUCCEED");
        // Registered on mContext here and unregistered in onDestroy, so the receiver lives as long
        // as the fragment instance rather than its view.
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);

        view.findViewById(R.id.ll_user).setOnClickListener(this);
        iv_avatar = (ImageView) view.findViewById(R.id.iv_avatar);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_user_id = (TextView) view.findViewById(R.id.tv_user_id);

        view.findViewById(R.id.ll_today).setOnClickListener(this);
        view.findViewById(R.id.ll_current).setOnClickListener(this);

        tv_today_coin = (TextView) view.findViewById(R.id.tv_today_coin);
        tv_current_coin = (TextView) view.findViewById(R.id.tv_current_coin);

        ListView lv_settings = (ListView) view.findViewById(R.id.lv_settings);

        List<SettingsInfo> settingsInfos = new ArrayList<>();

        // This instance is replaced right away; only the entries below end up in the list.
        SettingsInfo settingsInfo = new SettingsInfo();

        // The order of the adds sets the row order: record, withdrawals, market, settings, about.
        settingsInfo = new SettingsInfo();
        settingsInfo.name = getString(R.string.settings_record);
        settingsInfo.icon = R.drawable.ic_list_record;
        settingsInfo.intent = new Intent(mContext, IncomeExpensesActivity.class);
        settingsInfos.add(settingsInfo);

        settingsInfo = new SettingsInfo();
        settingsInfo.name = getString(R.string.settings_withdrawals);
        settingsInfo.icon = R.drawable.ic_list_withdrawals;
        settingsInfo.intent = new Intent(mContext, WithdrawalsDetailActivity.class);
        settingsInfos.add(settingsInfo);

        settingsInfo = new SettingsInfo();
        settingsInfo.name = getString(R.string.settings_market);
        settingsInfo.icon = R.drawable.ic_list_market;
        settingsInfo.intent = new Intent(mContext, CoinMarketActivity.class);
        settingsInfos.add(settingsInfo);

        settingsInfo = new SettingsInfo();
        settingsInfo.name = getString(R.string.settings_settings);
        settingsInfo.icon = R.drawable.ic_list_settings;
        settingsInfo.intent = new Intent(mContext, SettingsActivity.class);
        settingsInfos.add(settingsInfo);

        settingsInfo = new SettingsInfo();
        settingsInfo.name = getString(R.string.settings_about);
        settingsInfo.icon = R.drawable.ic_list_about;
        settingsInfo.intent = new Intent(mContext, AboutActivity.class);
        // The About row's red point is evaluated once, when the list is built, from
        // AppUpdateUtils.isNewVersion.
        settingsInfo.showRedPoint = AppUpdateUtils.isNewVersion(mContext);
        settingsInfos.add(settingsInfo);

        SettingsAdapter settingsAdapter = new SettingsAdapter(settingsInfos);
        lv_settings.setAdapter(settingsAdapter);

        // The header is filled before the banner request starts.
        updateUI();
        loadBanner();
    }

    private void updateUI() {
        // The UserInfo fields are read directly, with no null check on the returned object.
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        tv_today_coin.setText(String.valueOf(userInfo.todayCoin));
        tv_current_coin.setText(String.valueOf(userInfo.coin));

        if (userInfo.isLogin) {
            // A bound WeChat account loads its avatar URL through Glide. Otherwise the default
            // avatar is shown and the avatar background is made transparent.
            if (userInfo.wechat_bind == 1) {
                Glide.with(mContext).load(Uri.parse(userInfo.wechatInfo.avatar)).into(iv_avatar);
            } else {
                iv_avatar.setImageResource(R.drawable.user_default_avatar);
                view.findViewById(R.id.ll_avatar_bg).setBackgroundResource(R.color.transparent);
            }
            tv_name.setText(userInfo.user_name);

            // The phone number is shown only when logged in, formatted by FormatUtils.
            tv_user_id.setText("手机号 : " + FormatUtils.formatPhone(userInfo.phone));
            tv_user_id.setVisibility(View.VISIBLE);
        } else {
            tv_user_id.setVisibility(View.GONE);

            // The logged-out state shows a tap-to-login prompt and the default avatar, and hides
            // the phone line.
            tv_name.setText("点击登录");
            iv_avatar.setImageResource(R.drawable.user_default_avatar);
            view.findViewById(R.id.ll_avatar_bg).setBackgroundResource(R.color.transparent);
        }
    }

    /**
     * Updates only the two coin texts, for the "UPDATE_COIN" broadcast.
     */
    public void updateCoin() {
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        tv_today_coin.setText(String.valueOf(userInfo.todayCoin));
        tv_current_coin.setText(String.valueOf(userInfo.coin));
    }

    /**
     * Binds SettingsInfo rows to item_settings views, sets dividers and the optional remind text
     * and red point, and applies the login gate on click.
     */
    private class SettingsAdapter extends BaseAdapter {
        private List<SettingsInfo> settingsInfos = new ArrayList<>();
        private LayoutInflater mLayoutInflater;

        public SettingsAdapter(List<SettingsInfo> settingsInfos) {
            this.settingsInfos = settingsInfos;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return settingsInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return settingsInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Recycled rows reuse the Holder stored as the view's tag instead of repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_settings, null);
                holder = new Holder();
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_remind = (TextView) convertView.findViewById(R.id.tv_remind);
                holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                holder.divider = convertView.findViewById(R.id.divider);
                holder.divider_big = convertView.findViewById(R.id.divider_big);
                holder.content_view = convertView.findViewById(R.id.content_view);
                holder.iv_red_point = (CircleImageView) convertView.findViewById(R.id.iv_red_point);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            final SettingsInfo settingsInfo = (SettingsInfo) getItem(position);

            // The last row has no divider. For example, with the 5 entries built here, position 4
            // hides both dividers, and the others use the big or normal divider according to
            // showBigLine.
            if (position == (settingsInfos.size() - 1)) {
                holder.divider.setVisibility(View.GONE);
                holder.divider_big.setVisibility(View.GONE);
            } else if (settingsInfo.showBigLine) {
                holder.divider.setVisibility(View.GONE);
                holder.divider_big.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
                holder.divider_big.setVisibility(View.GONE);
            }
            holder.tv_name.setText(settingsInfo.name);
            holder.iv_icon.setImageResource(settingsInfo.icon);
            // The remind text is shown only when the entry has a non-empty value.
            if (!TextUtils.isEmpty(settingsInfo.value)) {
                holder.tv_remind.setVisibility(View.VISIBLE);
                holder.tv_remind.setText(settingsInfo.value);
            } else {
                holder.tv_remind.setVisibility(View.GONE);
            }

            if (settingsInfo.showRedPoint) {
                holder.iv_red_point.setVisibility(View.VISIBLE);
            } else {
                holder.iv_red_point.setVisibility(View.GONE);
            }

            // A new listener is set on every bind, capturing this row's settingsInfo, so a
            // recycled view opens its current entry.
            holder.content_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Withdrawals, records and market need login and redirect to the login screen
                    // when logged out; the other entries open for everyone.
                    if ((!settingsInfo.name.equals(mContext.getString(R.string.settings_withdrawals)) &&
                            !settingsInfo.name.equals(mContext.getString(R.string.settings_record)) &&
                            !settingsInfo.name.equals(mContext.getString(R.string.settings_market))) ||
                            MyApplication.getInstance().getUserInfo().isLogin) {
                        // A failure to start the target activity is printed and does not
                        // propagate.
                        try {
                            startActivity(settingsInfo.intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Logged-out taps on a gated row show a toast and open the login screen.
                        ToastUtils.show(mContext, R.string.no_login);
                        startActivity(new Intent(mContext, LoginActivity.class));
                    }
                }
            });
            return convertView;
        }

        private class Holder {
            private TextView tv_name, tv_remind;
            private ImageView iv_icon;
            private View divider, divider_big;
            private View content_view;
            private CircleImageView iv_red_point;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_today:
            case R.id.ll_current:
                // Both coin areas open the income and expenses screen without a login check.
                startActivity(new Intent(mContext, IncomeExpensesActivity.class));
                break;

            case R.id.ll_user:
                // The user header opens personal information when logged in, and the login screen
                // otherwise.
                if (MyApplication.getInstance().getUserInfo().isLogin) {
                    startActivity(new Intent(mContext, PersonalInformationActivity.class));
                } else {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
                break;
        }
    }

    private void initBannerView() {
        // The banner arrives through an asynchronous callback, so it is skipped if the fragment is
        // no longer added or the activity is reported finished.
        if (!isAdded()) {
            return;
        }

        if (ActivityUtils.isFinished(mActivity)) {
            return;
        }

        List<String> images = new ArrayList<>();
        // Image URLs are collected in list order, so a banner position maps directly to the same
        // index in bannerInfos.
        for (int i = 0; i < bannerInfos.size(); i++) {
            images.add(bannerInfos.get(i).image);//传图片List
        }

        // The banner rotates every 3000 ms and loads its images with Glide.
        banner.setImages(images)//附带设置图片
                .setDelayTime(3000)//设置轮播时间
                .setBannerStyle(1) //设置指示器
                .setImageLoader(new GlideBannerImageLoader())
                .start();
    }

    private void loadBanner() {
        // When ads are switched off, no request is made and the banner keeps its layout state.
        if (!Constants.isShowAd(mContext)) {
            return;
        }

        new BannerListRequest.Builder(mContext).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                BannerListResponse response = (BannerListResponse) baseResponse;
                // The response list replaces the current list before the handler is told to
                // redraw.
                bannerInfos = response.getListData();
                mHandler.sendEmptyMessage(0);
            }

            // Errors are ignored, so the banner keeps whatever state it had.
            @Override
            public void onError(Exception error) {
            }
        });

    }

    /**
     * 轮播图点击
     */
    @Override
    public void OnBannerClick(int position) {
        // The position is used directly as an index into bannerInfos.
        BannerAdInfo bannerAdInfo = bannerInfos.get(position);
        // Ad banners go to BannerAdUtils without any login check. Other banners require login and
        // then open AdWebViewActivity with their url and title.
        if (bannerAdInfo.isAd) {//广告
            BannerAdUtils.click(mContext, bannerAdInfo);
        } else {
            if (!MyApplication.getInstance().getUserInfo().isLogin) {
                ToastUtils.show(mContext, R.string.no_login);
                startActivity(new Intent(mContext, LoginActivity.class));
                return;
            }

            Intent intent = new Intent(mContext, AdWebViewActivity.class);
            intent.putExtra("url", bannerAdInfo.url);
            intent.putExtra("title", bannerAdInfo.title);
            mContext.startActivity(intent);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is assigned at declaration, so this check passes. The try/catch covers
        // unregistering a receiver that was never registered, which throws
        // IllegalArgumentException, for example when initView never ran.
        if (mBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
