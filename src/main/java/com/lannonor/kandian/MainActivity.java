/*
 * Decides the launch path: with the stored "agree_privacy" flag set it goes straight to the splash
 * ad; otherwise it first shows the consent dialog. The splash ad is drawn into splash_container,
 * and once it fails or is dismissed the activity starts HomeActivity and finishes itself.
 */
package com.lannonor.kandian;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.lannonor.kandian.activity.HomeActivity;
import com.lannonor.kandian.ads.SplashUtils;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.dialog.GrantPermissionTipsDialog;
import com.lannonor.kandian.utils.ConfigUtils;

/**
 * Launcher: the consent dialog on the first run, then the splash ad, then the home screen.
 */
public class MainActivity extends BaseFragmentActivity {

    /**
     * Holds the splash ad; it is looked up in initViewAndEvent before showSplash can use it.
     */
    private ViewGroup splash_container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    public void initViewAndEvent() {
        splash_container = findViewById(R.id.splash_container);
        // Agreeing once is kept, so later runs go straight to the splash.
        if (ConfigUtils.getBoolean(mContext, "agree_privacy")) {
            showSplash();
            return;
        }
        // Nothing else loads without consent: OK saves the flag before the splash so the dialog is
        // not shown again, and close finishes the activity.
        new GrantPermissionTipsDialog(mContext, new GrantPermissionTipsDialog.OnButtonClickListener() {
            @Override
            public void onOkClick() {
                ConfigUtils.setBoolean(mContext, "agree_privacy", true);
                showSplash();
            }

            @Override
            public void onCloseClick() {
                finish();
            }
        }).show();
    }

    private void showSplash() {
        // Only failure and dismissal lead on; presence, clicks, ticks, exposure and cancel leave
        // the screen as it is.
        new SplashUtils().getView(mActivity, splash_container, new SplashUtils.OnSplashListener() {
            @Override
            public void onAdPresent() {
            }

            @Override
            public void onAdFailed() {
                goHome();
            }

            @Override
            public void onAdDismissed() {
                goHome();
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onADTick(long millisUntilFinished) {
            }

            @Override
            public void onADExposure() {
            }
        });
    }

    /**
     * Finishing here takes this activity out of the back stack, so back from home does not return
     * to the splash.
     */
    private void goHome() {
        startActivity(new Intent(mContext, HomeActivity.class));
        finish();
    }
}
