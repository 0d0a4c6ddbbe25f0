/*
 * Lists recipes from a paged remote API in a pull-to-refresh RecyclerView. getDataList fetches one
 * page on a worker thread, parses it with fastjson and stores the response's "next" value as the
 * paging cursor. It then reports to mHandler, which runs on the main thread and updates the
 * adapter, the refresh layout and the empty or error text. isLock allows one fetch at a time: it
 * is set before the thread starts and cleared only in mHandler. A refresh replaces the list with
 * the first page; load-more and retry append the page at the cursor.
 */
package com.lannonor.kandian.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.http.OkHttpUtils;
import com.lannonor.kandian.model.RecipeInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class RecipeActivity extends BaseFragmentActivity implements View.OnClickListener {


    private SmartRefreshLayout refresh_layout;
    private View ll_content_layout;
    private TextView tv_empty;
    private ProgressBar loading_progressbar;
    /**
     * True from the start of a fetch until mHandler handles its result message. While it is set,
     * getDataList, the refresh listener and the retry tap return early.
     */
    private boolean isLock;
    public long time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe);
        BannerUtils.setTitle(mActivity, R.string.tab_caipu);

    }


    /**
     * The start of paging, which every refresh fetches whatever the cursor holds.
     */
    private static final String FIRST_PAGE_URL = "https://recipes.example/api/v1/recipe/";

    /**
     * Holds the next page to fetch. It is replaced by the response's "next" value after every
     * fetch, so it is the paging cursor, not a fixed endpoint. A refresh fetches FIRST_PAGE_URL.
     */
    private String url = FIRST_PAGE_URL;

    @Override
    public void initViewAndEvent() {
        // Whole seconds since the epoch, because integer division drops the millisecond remainder.
        time = System.currentTimeMillis() / 1000;
        ll_content_layout = findViewById(R.id.ll_content_layout);
        loading_progressbar = findViewById(R.id.loading_progressbar);
        tv_empty = findViewById(R.id.tv_empty);
        refresh_layout = findViewById(R.id.refresh_layout);
        RecyclerView rv_list = findViewById(R.id.rv_list);
        rv_list.setHasFixedSize(true);
        rv_list.setLayoutManager(new LinearLayoutManager(mContext));
        recipeAdapter = new RecipeAdapter();
        rv_list.setAdapter(recipeAdapter);

        refresh_layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                //只需要下拉更新
                DLog.d(TAG, "onRefresh");
                // A fetch is already running and this pull starts none, so the header is closed at
                // once instead of waiting for a result tied to this pull.
                if (isLock) {
                    refresh_layout.finishRefresh(0);
                    return;
                }

                getDataList(true);
            }
        });

        refresh_layout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                //只需要上拉加载
                DLog.d(TAG, "onLoadMore");
                getDataList(false);
            }
        });

        tv_empty.setOnClickListener(this);

        // The first load fetches at the cursor, which still equals FIRST_PAGE_URL at this point,
        // and appends the page to the empty list.
        getDataList(false);

    }


    private void getDataList(final boolean update) {
        if (isLock)
            return;
        isLock = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A refresh ignores the cursor, but the response still overwrites url. After a
                // refresh, load-more therefore continues from the first page's next link rather
                // than the old position.
                String result = OkHttpUtils.okHttpGet(update ? FIRST_PAGE_URL : url);
                // An empty body, unparsable JSON and a missing "results" key all become message 0.
                // The parse exception is printed and swallowed, which leaves jsonObject null.
                if (TextUtils.isEmpty(result)) {
                    mHandler.sendEmptyMessage(0);
                    return;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (jsonObject == null || !jsonObject.containsKey("results")) {
                    mHandler.sendEmptyMessage(0);
                    return;
                }
                // The cursor moves before the results are checked, so even an empty page replaces
                // url with its "next" value, which may be null or empty.
                url = jsonObject.getString("next");

                List<RecipeInfo> list = JSON.parseArray(jsonObject.getString("results"), RecipeInfo.class);
                // An empty or missing array becomes message 1, with no page to add.
                if (list == null || list.size() <= 0) {
                    mHandler.sendEmptyMessage(1);
                    return;
                }
                // what 0 = network or parse failure, 1 = no more data, 2 = page loaded. arg1 1
                // means a refresh, whose first page replaces the list.
                Message msg = new Message();
                msg.obj = list;
                msg.what = 2;
                msg.arg1 = update ? 1 : 0;
                mHandler.sendMessage(msg);
                // On the last page the items are sent as message 2 and message 1 follows. For
                // example, a final page of 3 items is appended first, and then, with a count above
                // zero, the footer switches to no-more-data.
                if (TextUtils.isEmpty(url)) {
                    mHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every result hides the loading spinner shown at start and on retry.
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                // A failure shows the error only when nothing is listed yet. Items already shown
                // stay, and the text becomes an enabled retry target with its drawable removed.
                case 0:
                    isLock = false;
                    refresh_layout.finishLoadmore();
                    refresh_layout.finishRefresh(0);
                    if (recipeAdapter.getItemCount() == 0) {
                        ll_content_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText(R.string.network_error_retry);
                        tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        tv_empty.setEnabled(true);
                    }
                    break;
                // No data: an empty list shows disabled text that cannot trigger a retry, while a
                // non-empty list keeps its items and marks the footer as having no more data.
                case 1:
                    isLock = false;
                    refresh_layout.finishRefresh(0);
                    if (recipeAdapter.getItemCount() == 0) {
                        refresh_layout.finishLoadmore();
                        ll_content_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText("暂无数据");
                        tv_empty.setEnabled(false);
                    } else {
                        refresh_layout.finishLoadmoreWithNoMoreData();
                    }
                    break;
                case 2:
                    isLock = false;
                    List<RecipeInfo> list = (List<RecipeInfo>) msg.obj;
                    ll_content_layout.setVisibility(View.VISIBLE);
                    refresh_layout.finishLoadmore();
                    refresh_layout.finishRefresh(0);
                    // arg1 1 marks a refresh, so its first page replaces the list. Otherwise the
                    // page is appended after the current items.
                    if (msg.arg1 == 1) {
                        recipeAdapter.updateList(list);
                    } else {
                        recipeAdapter.addList(list);
                    }
                    tv_empty.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Retry hides the text, shows the spinner and fetches at the current cursor, appending
            // like a load-more. If a fetch is already running, its result message will hide the
            // spinner.
            case R.id.tv_empty:
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                if (isLock)
                    return;
                getDataList(false);
                break;
        }
    }


    private RecipeAdapter recipeAdapter;


    /**
     * Holds the loaded recipes in fetch order. Both mutators call notifyDataSetChanged, so every
     * change rebinds all visible rows rather than animating per-item changes.
     */
    private class RecipeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<RecipeInfo> recipeInfos = new ArrayList<>();


        public void addList(List<RecipeInfo> list) {
            recipeInfos.addAll(list);
            notifyDataSetChanged();
        }

        public void updateList(List<RecipeInfo> list) {
            recipeInfos.clear();
            recipeInfos.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_recipe, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            final RecipeInfo recipeInfo = recipeInfos.get(position);
            viewHolder.tv_title.setText(recipeInfo.title);
            // Adds a fixed label before the ingredient text from the model.
            viewHolder.tv_desc.setText("配料：" + recipeInfo.gredient);
            // Glide ties the cover load to the activity, so the request follows that lifecycle. A
            // recycled row gets its image replaced by the new load.
            Glide.with(mActivity).load(Uri.parse(recipeInfo.cover)).into(viewHolder.iv_image);

            // Each bind installs a new listener that captures this position's RecipeInfo, so a
            // recycled row opens the recipe it currently shows. The recipe goes to
            // RecipeDetailActivity as the "info" extra.
            viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, RecipeDetailActivity.class);
                    intent.putExtra("info", recipeInfo);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return recipeInfos.size();
        }

        /**
         * Ids are positions, so they are not stable across updateList, which replaces every item.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private ImageView iv_image;
            private TextView tv_title;
            private TextView tv_desc;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                iv_image = itemView.findViewById(R.id.iv_image);
                tv_title = itemView.findViewById(R.id.tv_title);
                tv_desc = itemView.findViewById(R.id.tv_desc);
            }
        }
    }

}
