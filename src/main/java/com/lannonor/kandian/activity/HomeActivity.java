/*
 * Hosts the app's main screen, a ViewPager of three fragments (home, task, me) driven by a
 * MagicIndicator tab bar built from parallel title and icon lists. On create it checks storage,
 * location and phone-state permissions and starts an app update check. The initViewAndEvent
 * override then wires up the pager, the tab bar, a broadcast receiver, a second update check and a
 * delayed dialog for new users. Login and logout broadcasts rebuild the tabs, and network
 * broadcasts re-run the update check. Back must be pressed twice within three seconds to leave,
 * and onDestroy unregisters the receiver, cleans the cache and stops two services.
 */
package com.lannonor.kandian.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dialog.NewUserHongBaoDialog;
import com.lannonor.kandian.fragment.MainFragment;
import com.lannonor.kandian.fragment.MarketFragment;
import com.lannonor.kandian.fragment.MeFragment;
import com.lannonor.kandian.fragment.NewMainFragment;
import com.lannonor.kandian.fragment.TaskFragment;
import com.lannonor.kandian.permissions.PermissionsManager;
import com.lannonor.kandian.permissions.PermissionsResultAction;
import com.lannonor.kandian.service.CoreService;
import com.lannonor.kandian.task.TaskTipsService;
import com.lannonor.kandian.utils.AppUpdateUtils;
import com.lannonor.kandian.utils.CacheUtils;
import com.lannonor.kandian.utils.ConfigUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.NetworkUtil;
import com.lannonor.kandian.utils.ToastUtils;

import java.util.ArrayList;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.CommonPagerTitleView;

public class HomeActivity extends BaseFragmentActivity {

    /**
     * Gets its background reset to main_color each time a page is selected.
     */
    private View root_layout;
    private ViewPager mViewPager;
    /**
     * Order fixes the page positions 0 to 2, and it must line up index for index with
     * mTitleDataList and mIconList, because the tab click handler hardcodes indices 0, 1 and 2.
     */
    private ArrayList<BaseFragment> fragments = new ArrayList<>();

    private MainFragment mainFragment;
    private NewMainFragment newMainFragment;
    /**
     * Kept as a field so onActivityResult can forward results to it.
     */
    private TaskFragment taskFragment;
    private MarketFragment marketFragment;
    private MeFragment meFragment;
    /**
     * Held in a field so the tab click handler and the broadcast receiver can call
     * notifyDataSetChanged, which rebuilds every tab view.
     */
    private CommonNavigatorAdapter commonNavigatorAdapter;

    private ArrayList<String> mTitleDataList = new ArrayList<>();
    private ArrayList<Integer> mIconList = new ArrayList<>();
    /**
     * Becomes true on the first back press and pairs with firstExitTime to detect a second press
     * within the window.
     */
    private boolean mDoubleClickExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        requestPermissions();
        AppUpdateUtils appUpdateUtils = new AppUpdateUtils(mContext);
        appUpdateUtils.checkUpdate(false);
    }

    /**适配android M权限系统*/
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        // Must match the list in grantPermissions so that the check and the request cover the same
        // set.
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };

        // Starts true and flips on the first missing permission; the loop then breaks, because one
        // missing permission is enough to hand the whole set to grantPermissions.
        boolean isGranted = true;//设置一个boolean值,false为权限不够
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {//如果权限不够,它返回值是PackageManager.PERMISSION_DENIED,否则是PackageManager.PERMISSION_GRANTED
                isGranted = false;
                break;
            }
        }
        if (!isGranted) {//如果不是true调用grantPermissions()去获取权限
            grantPermissions();//获取权限
        }
    }
    /**
     * Passes all five permissions to PermissionsManager. Both callbacks are empty, so neither
     * grant nor denial changes anything here. The system answer comes back through
     * onRequestPermissionsResult.
     */
    private void grantPermissions() {
        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE
        };
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, permissions, new PermissionsResultAction() {
            @Override
            public void onGranted() {

            }
            @Override
            public void onDenied(String permission) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including each return from another activity, not only on first
        // display.
        MyApplication.getInstance().getTaskStackHelper().cleanAll();
    }

    @Override
    public void initViewAndEvent() {
        root_layout = findViewById(R.id.root_layout);

        mainFragment = new MainFragment();
        newMainFragment = new NewMainFragment();
        taskFragment = new TaskFragment();
        marketFragment = new MarketFragment();
        meFragment = new MeFragment();

        fragments.add(newMainFragment);
        fragments.add(taskFragment);
        fragments.add(meFragment);

        // Titles and icons are indexed in parallel with fragments; getTitleView reads both lists
        // by the same index.
        mTitleDataList.add(getString(R.string.tab_home));
        mTitleDataList.add(getString(R.string.tab_task));
        mTitleDataList.add(getString(R.string.tab_me));

        mIconList.add(R.drawable.ic_tab_home_selector);
        mIconList.add(R.drawable.ic_tab_task_selector);
        mIconList.add(R.drawable.ic_tab_me_selector);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 is more than the three pages, so every fragment stays alive while the user
        // swipes between them.
        mViewPager.setOffscreenPageLimit(4);

        FragmentAdapter fragmentAdapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(fragmentAdapter);

        final MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // Above five titles the navigator scrolls. With the current three, adjust mode is on and
        // the tabs share the bar's width.
        if (mTitleDataList.size() > 5) {
            commonNavigator.setAdjustMode(false);
        } else {
            commonNavigator.setAdjustMode(true);
        }


        commonNavigatorAdapter = new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return mTitleDataList == null ? 0 : mTitleDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                CommonPagerTitleView commonPagerTitleView = new CommonPagerTitleView(context);
                // Each tab gets a freshly inflated layout, so a rebuild through
                // notifyDataSetChanged recreates icons, text and listeners from the lists.
                View layout = LayoutInflater.from(context).inflate(R.layout.tab_home_layout, null);
                final ImageView titleImg = (ImageView) layout.findViewById(R.id.title_img);
                final TextView titleText = (TextView) layout.findViewById(R.id.title_text);

                titleImg.setImageResource(mIconList.get(index));
                titleText.setText(mTitleDataList.get(index));

                commonPagerTitleView.setContentView(layout);
                // Toggling the selected state on both views lets the selector drawables and
                // colours follow the current page.
                commonPagerTitleView.setOnPagerTitleChangeListener(new CommonPagerTitleView.OnPagerTitleChangeListener() {
                    @Override
                    public void onSelected(int index, int totalCount) {
                        titleImg.setSelected(true);
                        titleText.setSelected(true);
                    }

                    @Override
                    public void onDeselected(int index, int totalCount) {
                        titleImg.setSelected(false);
                        titleText.setSelected(false);
                    }

                    @Override
                    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
                    }

                    @Override
                    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {

                    }
                });
                commonPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (index == 0) {


                            // Skips the switch when the home tab is already showing.
                            if (index != mViewPager.getCurrentItem()) {
                                mViewPager.setCurrentItem(index, false);
                            }
                        } else if (index == 1) {
                            // The task tab is gated on login: a logged-out user gets a toast and
                            // the login screen, and the pager stays on its current page.
                            if (!MyApplication.getInstance().getUserInfo().isLogin) {
                                ToastUtils.show(mContext, R.string.no_login);
                                startActivity(new Intent(mContext, LoginActivity.class));
                            } else {
                                mViewPager.setCurrentItem(index, false);
                            }
                        } else if (index == 2) {
                            mViewPager.setCurrentItem(index, false);
                        }

                        // Rebuilds all tabs after every click, including a blocked one, so the
                        // selected state is redrawn to match the pager's actual page.
                        commonNavigatorAdapter.notifyDataSetChanged();
                    }
                });
                return commonPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                // Returning null leaves the bar without an indicator line; only the selected state
                // marks the current tab.
                return null;
            }
        };

        commonNavigator.setAdapter(commonNavigatorAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int index) {
                // The colour is the same for every index, so the page number has no effect here.
                root_layout.setBackgroundColor(getResources().getColor(R.color.main_color));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        magicIndicator.setNavigator(commonNavigator);

        // Binding makes the tab bar follow swipes and programmatic page changes, not only taps.
        ViewPagerHelper.bind(magicIndicator, mViewPager);

        // The receiver is registered only after commonNavigatorAdapter is assigned, so its
        // notifyDataSetChanged calls always find an adapter.
        registerBroadcastReceiver();
        /**连网更新app*/
        AppUpdateUtils appUpdateUtils = new AppUpdateUtils(mContext);
        appUpdateUtils.checkUpdate(false);
        checkNewUser();
    }

    /**
     * On a fresh install new_user defaults to true. If the user is already logged in, the flag is
     * cleared and no dialog is shown. Otherwise the hongbao flag is written before the 3000 ms
     * delay starts, so the dialog is scheduled at most once even if this method runs again.
     */
    private void checkNewUser() {
        if (ConfigUtils.getBoolean(mContext, "new_user", true)) {
            if (MyApplication.getInstance().getUserInfo().isLogin) {
                ConfigUtils.setBoolean(mContext, "new_user", false);
                return;
            }
            if (!ConfigUtils.getBoolean(mContext, "hongbao_dialog_is_show")) {
                ConfigUtils.setBoolean(mContext, "hongbao_dialog_is_show", true);
                // The Handler posts to the thread that called it; here that is the UI thread, so
                // the dialog is shown on it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showHongBaoDialog(true);
                    }
                }, 3000);
            }
        }
    }

    private void showHongBaoDialog(boolean isNewUser) {
        if (isNewUser) {
            // Pressing OK in the new-user dialog opens the login screen.
            NewUserHongBaoDialog dialog = new NewUserHongBaoDialog(mContext, new NewUserHongBaoDialog.OnButtonClickListener() {
                @Override
                public void onOkClick() {
                    startActivity(new Intent(mContext, LoginActivity.class));
                }
            });
            dialog.setNewUser(isNewUser);
            dialog.show();
        }
    }

    /**
     * Returns the activity's own fragment instances by position; FragmentPagerAdapter keeps each
     * created fragment attached instead of destroying it.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {

        private ArrayList<BaseFragment> fragments;

        public FragmentAdapter(FragmentManager fm, ArrayList<BaseFragment> fragments) {
            super(fm);
            // Keeps a reference to the passed list, so page count and order follow the activity's
            // fragments list.
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Listens for the app's own login, logout and network-change actions plus the system
     * connectivity action; the matching unregister is in onDestroy.
     */
    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("LOGIN_SUCCEED");
        filter.addAction("LOGOUT_SUCCEED");
        filter.addAction("ACTION_NETWORK_CHANGE");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DLog.i(TAG, "BroadcastReceiver action: " + action);
            // Login and logout both only rebuild the tabs, so labels and icons are redrawn while
            // the click handler checks the login state again on each tap.
            if ("LOGIN_SUCCEED".equals(action)) {
                commonNavigatorAdapter.notifyDataSetChanged();
            } else if ("LOGOUT_SUCCEED".equals(action)) {
                commonNavigatorAdapter.notifyDataSetChanged();
            } else if ("ACTION_NETWORK_CHANGE".equals(action)) {
                // The update check runs only when NetworkUtil reports a usable network; otherwise
                // the broadcast is ignored.
                if (NetworkUtil.getNetWorkState(mContext)) {
                    AppUpdateUtils appUpdateUtils = new AppUpdateUtils(mContext);
                    appUpdateUtils.checkUpdate(false);
                }
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (NetworkUtil.getNetWorkState(mContext)) {
                    AppUpdateUtils appUpdateUtils = new AppUpdateUtils(mContext);
                    appUpdateUtils.checkUpdate(false);
                }
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Lets other code switch pages directly; unlike the tab click handler, it applies no login
     * check.
     */
    public void updateViewPager(int position) {
        mViewPager.setCurrentItem(position);
    }

    public void updateViewPager(int position, boolean smoothScroll) {
        mViewPager.setCurrentItem(position, smoothScroll);
    }

    private long firstExitTime = 0;

    /**
     * Example: a press at t=0 shows the exit toast and records 0. A second press at 2000 ms is
     * under 3000 and finishes the activity. A second press at 5000 ms instead takes the else
     * branch and starts a new window.
     */
    @Override
    public void onBackPressed() {
        long now = System.currentTimeMillis();
        if (mDoubleClickExit && now - firstExitTime < 3000){
            finish();

            super.onBackPressed();
        } else {
            firstExitTime = now;
            ToastUtils.show(this, R.string.exit_tips);
            mDoubleClickExit = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(TAG, "onActivityResult requestCode=" + requestCode + "|resultCode=" + resultCode);

        // Results are forwarded to the task fragment only when request and result codes are both
        // 3004, or both 3005.
        if (requestCode == 3004 && resultCode == 3004) {
            taskFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 3005 && resultCode == 3005) {
            taskFragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 10000 &&
                resultCode == Activity.RESULT_OK) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The try covers the case where initViewAndEvent never reached registerBroadcastReceiver,
        // since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        if (mBroadcastReceiver != null) {
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs the cache cleanup and then stops CoreService and TaskTipsService when this screen
        // is destroyed.
        CacheUtils.autoCleanCache();
        try {
            stopService(new Intent(mContext, CoreService.class));
            stopService(new Intent(mContext, TaskTipsService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 适配M权限系统回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        DLog.d(TAG, "onRequestPermissionsResult");
        // Forwards the system's answer to PermissionsManager, which handles the request made in
        // grantPermissions.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
}
