package com.lannonor.kandian.activity;

import android.os.Bundle;

import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.fragment.MarketFragment;
import com.lannonor.kandian.utils.BannerUtils;

public class CoinMarketActivity extends BaseFragmentActivity {

    private MarketFragment marketFragment;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);
        BannerUtils.setTitle(mActivity, R.string.settings_market);
    }

    @Override
    public void initViewAndEvent() {
        marketFragment = new MarketFragment();
        addScreen(R.id.fragment_container, marketFragment, false);
    }

    @Override
    public void onBackPressed() {
        if (!marketFragment.canBack()) {
            return;
        }
        finish();
        super.onBackPressed();
    }

}
