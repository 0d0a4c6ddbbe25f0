/*
 * Hosts MainFragment in fragment_container under a fixed title; the title is set on create and the
 * fragment is added once the views are looked up.
 */
package com.lannonor.kandian.activity;

import android.os.Bundle;

import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.fragment.MainFragment;
import com.lannonor.kandian.utils.BannerUtils;

/**
 * The channel news feed (MainFragment), opened by the read-article task.
 */
public class ArticleMainActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_main);
        BannerUtils.setTitle(mActivity, R.string.article_main_title);
    }

    @Override
    public void initViewAndEvent() {
        addScreen(R.id.fragment_container, new MainFragment(), false);
    }
}
