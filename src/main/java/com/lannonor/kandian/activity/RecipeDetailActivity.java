/*
 * Shows the detail screen for one recipe passed in the launching intent under "info".
 * initViewAndEvent binds the views, attaches the adapters and starts getDetail, which fetches and
 * parses the detail JSON on a background thread. The worker posts a success or error code to
 * mHandler, which runs on the main thread and switches between the spinner, the retry text and the
 * content. Tapping the retry text starts the fetch again. On success, updateDetailUI fills a fixed
 * four-cell method grid, a materials grid and a list of steps, hiding any section that has no
 * data.
 */
package com.lannonor.kandian.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.bumptech.glide.Glide;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.RecipeDetailInfo;
import com.lannonor.kandian.model.RecipeInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DPUtils;
import com.lannonor.kandian.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 菜谱详情
 */

public class RecipeDetailActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Read from the intent. It supplies the title, the id used in the request URL and the
     * description text; the detail response does not supply the description.
     */
    private RecipeInfo recipeInfo;
    /**
     * Written by the worker thread in getDetail and read on the main thread only after mHandler
     * receives MSG_SUCCEED.
     */
    private RecipeDetailInfo recipeDetailInfo;
    private View ll_content_layout;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private ImageView iv_image;
    private TextView tv_title;
    private TextView tv_desc;

    private GridView gv_info;
    private MethodAdapter methodAdapter;

    private GridView gv_material;

    private RecyclerView rv_step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_detail);
    }

    @Override
    public void initViewAndEvent() {
        // The extra must be present, because the next line and getDetail dereference recipeInfo
        // without a null check.
        recipeInfo = (RecipeInfo) getIntent().getSerializableExtra("info");
        BannerUtils.setTitle(mActivity, recipeInfo.title);
        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);

        iv_image = (ImageView) findViewById(R.id.iv_image);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_desc = (TextView) findViewById(R.id.tv_desc);

        gv_info = (GridView) findViewById(R.id.gv_info);
        // Attached before any data arrives, so until setMothed is called the grid shows its four
        // titles with "无" as each value.
        methodAdapter = new MethodAdapter();
        gv_info.setAdapter(methodAdapter);

        gv_material = (GridView) findViewById(R.id.gv_material);

        rv_step = (RecyclerView) findViewById(R.id.rv_step);
        rv_step.setHasFixedSize(true);
        rv_step.setLayoutManager(new LinearLayoutManager(mContext));

        // Needs every view field above to be assigned first, since the handler touches them when
        // the result arrives.
        getDetail();
    }

    /**
     * Values of Message.what sent from the worker thread to mHandler.
     */
    private static final int MSG_ERROR = 0;
    private static final int MSG_SUCCEED = 1;
    /**
     * The no-argument Handler binds to the looper of the thread that builds it, which is the main
     * thread because this field is set when the activity is constructed; view updates are
     * therefore safe here.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The spinner is hidden for both outcomes, so a retry must show it again (see
            // onClick).
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    ll_content_layout.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText(R.string.network_error_retry);
                    // Clears any compound drawables so the retry text shows only the error
                    // message, and enables it so its click starts a new fetch.
                    tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            0, 0);
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    ll_content_layout.setVisibility(View.VISIBLE);
                    tv_empty.setVisibility(View.GONE);
                    updateDetailUI();
                    break;
            }
        }

    };

    private void updateDetailUI() {
        // The image and title come from the fetched detail, while the description comes from the
        // list item passed in the intent.
        Glide.with(mContext).load(recipeDetailInfo.img).into(iv_image);
        tv_title.setText(recipeDetailInfo.title);

        if (!TextUtils.isEmpty(recipeInfo.message)) {
            tv_desc.setText(recipeInfo.message);
        } else {
            tv_desc.setVisibility(View.GONE);
        }

        // Only the first entry of info feeds the method grid. Each section below is hidden when
        // its list is null or empty; for example, a null material list hides gv_material.
        if (null != recipeDetailInfo.info && recipeDetailInfo.info.size() > 0) {
            RecipeDetailInfo.Mothed mothed = recipeDetailInfo.info.get(0);
            methodAdapter.setMothed(mothed);
        } else {
            gv_info.setVisibility(View.GONE);
        }


        if (null != recipeDetailInfo.material && recipeDetailInfo.material.size() > 0) {
            gv_material.setAdapter(new MaterialAdapter(recipeDetailInfo.material));
        } else {
            gv_material.setVisibility(View.GONE);
        }

        if (null != recipeDetailInfo.step_word && recipeDetailInfo.step_word.size() > 0) {
            rv_step.setAdapter(new StepAdapter(recipeDetailInfo.step_word));
        } else {
            rv_step.setVisibility(View.GONE);
        }

    }

    private void getDetail() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A blocking network call, which is why it runs on its own thread rather than the
                // main thread.
                String result = OkHttpUtils.okHttpGet("https://recipes.example/api/v1/recipe/" + recipeInfo.recipeId);
                // An empty or null response, a body that is not JSON and one that parses to null
                // all end in MSG_ERROR.
                if (!TextUtils.isEmpty(result)) {
                    try {
                        recipeDetailInfo = JSON.parseObject(result, RecipeDetailInfo.class);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Tests the field rather than a local, so the result depends on what the parse
                // above stored.
                if (recipeDetailInfo != null) {
                    mHandler.sendEmptyMessage(MSG_SUCCEED);
                } else {
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Only tv_empty registers this listener. It restores the loading state before refetching,
        // because the handler hides the spinner again when the result comes back.
        switch (v.getId()) {
            case R.id.tv_empty:
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                getDetail();
                break;
        }
    }


    /**
     * Renders one row per step: the step text and an image whose width is fixed to the screen
     * width minus 20dp.
     */
    private class StepAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<RecipeDetailInfo.Step> steps = new ArrayList<>();

        private int imageWidth = 0;

        public StepAdapter(List<RecipeDetailInfo.Step> steps) {
            this.steps = steps;
            // For example, if getDeviceWidth returns 1080 and dip2px returns 60, each step image
            // is 1020 pixels wide. The value is computed once, when the adapter is built.
            imageWidth = DeviceUtils.getDeviceWidth(mActivity) - DPUtils.dip2px(mActivity, 20);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recipe_step, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            RecipeDetailInfo.Step step = steps.get(position);
            viewHolder.tv_title.setText(step.step);

            // The cast requires the image's parent in item_recipe_step to be a LinearLayout, or
            // binding throws ClassCastException. The width is fixed and the height wraps, so Glide
            // sizes the height to keep the image's proportions.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.iv_image.getLayoutParams();
            params.width = imageWidth;
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            viewHolder.iv_image.setLayoutParams(params);
            Glide.with(mActivity).load(step.img).into(viewHolder.iv_image);

        }

        @Override
        public int getItemCount() {
            return steps.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the position as the id; the stored steps list is used as given.
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tv_title;
            private ImageView iv_image;

            private ViewHolder(View itemView) {
                super(itemView);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                iv_image = (ImageView) itemView.findViewById(R.id.iv_image);
            }
        }
    }

    /**
     * Shows each material's name and amount as a title/value pair, reusing the item_recipe_method
     * layout that the method grid uses.
     */
    private class MaterialAdapter extends BaseAdapter {

        private List<RecipeDetailInfo.Material> materials = new ArrayList<>();
        private LayoutInflater mLayoutInflater;

        public MaterialAdapter(List<RecipeDetailInfo.Material> materials) {
            this.materials = materials;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return materials.size();
        }

        @Override
        public Object getItem(int position) {
            return materials.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The standard holder pattern: the first inflation stores the looked-up views in the
            // view's tag, and recycled views fetch them back instead of calling findViewById
            // again.
            Holder holder = null;
            if (null == convertView) {
                // Inflating with a null parent means the root layout parameters from the XML are
                // not applied; the GridView supplies its own parameters.
                convertView = mLayoutInflater.inflate(R.layout.item_recipe_method, null);
                holder = new Holder();
                holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            RecipeDetailInfo.Material material = (RecipeDetailInfo.Material) getItem(position);
            holder.tv_title.setText(material.name);
            holder.tv_desc.setText(material.num);

            return convertView;
        }

        private class Holder {

            private TextView tv_desc;
            private TextView tv_title;
        }
    }

    /**
     * Shows exactly four fixed cells (method, flavour, difficulty, time), filled from one Mothed
     * entry or "无" when none is set.
     */
    private class MethodAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private RecipeDetailInfo.Mothed mothed;
        /**
         * Must match the number of position branches in getView (0 to 3). A larger count would
         * produce cells that are never given text.
         */
        private int count = 4;

        public MethodAdapter() {
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        /**
         * Triggers a redraw so the four cells change from "无" to the values of the given entry.
         */
        public void setMothed(RecipeDetailInfo.Mothed mothed) {
            this.mothed = mothed;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; getView builds each cell from its position and the stored
            // Mothed.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder = null;
            if (null == convertView) {
                convertView = mLayoutInflater.inflate(R.layout.item_recipe_method, null);
                holder = new Holder();
                holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
                holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Each position maps to one field of Mothed: 0 is method, 1 is flavour, 2 is degree
            // and 3 is time. A null mothed gives "无" in every cell.
            if (position == 0) {
                holder.tv_title.setText("做法");
                if (null != mothed) {
                    holder.tv_desc.setText(mothed.method);
                } else {
                    holder.tv_desc.setText("无");
                }
            } else if (position == 1) {
                holder.tv_title.setText("口味");
                if (null != mothed) {
                    holder.tv_desc.setText(mothed.flavour);
                } else {
                    holder.tv_desc.setText("无");
                }

            } else if (position == 2) {
                holder.tv_title.setText("难度");
                if (null != mothed) {
                    holder.tv_desc.setText(mothed.degree);
                } else {
                    holder.tv_desc.setText("无");
                }

            } else if (position == 3) {
                holder.tv_title.setText("用时");
                if (null != mothed) {
                    holder.tv_desc.setText(mothed.time);
                } else {
                    holder.tv_desc.setText("无");
                }

            }
            return convertView;
        }

        private class Holder {

            private TextView tv_desc;
            private TextView tv_title;
        }
    }
}
