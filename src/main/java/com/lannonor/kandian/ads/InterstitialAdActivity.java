/*
 * Full-screen page that shows an interstitial ad, taken either from a ChaPingInfo in the starting
 * intent or, when none is given, loaded through ChaPingUtils. With a passed ad, the page fills its
 * native layout, records exposure, and reports clicks through ChaPingUtils before closing. Without
 * one, ChaPingUtils shows the loaded ad, and the page closes when that ad is dismissed or fails to
 * load.
 */
package com.lannonor.kandian.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;

/**
 * 弹窗广告页
 */

public class InterstitialAdActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Null when the page loads its own ad; the click handlers are then never attached.
     */
    private ChaPingInfo chaPingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_interstitial_layout);
    }

    @Override
    public void initViewAndEvent() {
        // The key must match the one written by start.
        chaPingInfo = getIntent().getParcelableExtra("chaPingInfo");
        if (chaPingInfo != null) {
            findViewById(R.id.ll_native).setVisibility(View.VISIBLE);
            ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
            ImageView ivIcon = (ImageView) findViewById(R.id.iv_icon);
            ImageView ivClose = (ImageView) findViewById(R.id.iv_close);
            TextView tvTitle = (TextView) findViewById(R.id.tv_title);
            TextView tvContent = (TextView) findViewById(R.id.tv_content);
            Button btnYes = (Button) findViewById(R.id.btn_yes);

            Glide.with(mContext).load(Uri.parse(chaPingInfo.iconUrl)).into(ivIcon);
            Glide.with(mContext).load(Uri.parse(chaPingInfo.imageUrl)).into(ivImage);
            tvTitle.setText(chaPingInfo.title);
            tvContent.setText(chaPingInfo.content);
            ivClose.setOnClickListener(this);
            if (chaPingInfo.isDownload) {
                btnYes.setText("安装");
            } else {
                btnYes.setText("了解更多");
            }
            btnYes.setOnClickListener(this);
            ivImage.setOnClickListener(this);
            ivIcon.setOnClickListener(this);
            ChaPingUtils.onExposured(mContext, chaPingInfo);
        } else {
            // With no ad in the intent, ChaPingUtils loads and shows one on this activity; the
            // page only waits and finishes on dismissal or failure.
            ChaPingUtils.getInstance(mContext).loadAd(new ChaPingUtils.OnInteractionLoadListener() {
                @Override
                public void onADLoad(ChaPingInfo chaPingInfo) {
                    ChaPingUtils.show(mActivity, chaPingInfo, new ChaPingUtils.OnInteractionShowListener() {
                        @Override
                        public void onAdShow() {

                        }

                        @Override
                        public void onAdClicked() {

                        }

                        @Override
                        public void onAdDismissed() {
                            finish();
                        }
                    });
                }

                @Override
                public void onAdFailed(String reson) {
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The image, the icon and the action button all count as an ad click: the click is
            // reported, then the page closes.
            case R.id.btn_yes:
            case R.id.iv_image:
            case R.id.iv_icon:
                ChaPingUtils.click(mContext, chaPingInfo);
                finish();
                break;
            case R.id.iv_close:
                finish();
                break;
        }
    }


    /**
     * Returning true consumes every key press without calling the superclass, so the back key does
     * not leave this page; it closes only through the handlers above.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * A null chaPingInfo is allowed and makes the page load its own ad.
     */
    public static void start(Context context, ChaPingInfo chaPingInfo) {
        Intent intent = new Intent(context, InterstitialAdActivity.class);
        intent.putExtra("chaPingInfo", chaPingInfo);
        context.startActivity(intent);
    }
}
