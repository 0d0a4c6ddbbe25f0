/*
 * Full-screen pager over the image urls passed as the "images" extra. Each page is an ImageView
 * created when the pager asks for it, filled by Glide and removed again in destroyItem; tapping
 * any page finishes the activity.
 */
package com.lannonor.kandian.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;

import java.util.ArrayList;

/**
 * The article's images ("images"), one per page, opening at the tapped one ("position"). A tap
 * closes the viewer.
 */
public class ImagesViewActivity extends BaseFragmentActivity {

    private ArrayList<String> images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images_view);
    }

    @Override
    public void initViewAndEvent() {
        // The extra must be an ArrayList of url strings; its size is the page count.
        images = (ArrayList<String>) getIntent().getSerializableExtra("images");
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so identity is the
                // match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(mContext);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Glide is bound to the activity, so its loads end with the activity's lifecycle.
                Glide.with(mActivity).load(images.get(position)).into(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Drops the view of a page the pager no longer keeps, so the container only holds
                // pages near the current one.
                container.removeView((View) object);
            }
        });
        // position is -1 when the tapped image was not kept; the pager then opens on the first.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0), false);
    }
}
