/*
 * Shows the logged-in user's coin income and expense records as a paged list grouped under sticky
 * day headers. getGoldRecord fetches one page using page and size on the first load, on each
 * load-more and on each retry tap, fills every item's date and group strings, then posts a message
 * to mHandler. The handler runs on the thread that built the activity. It is the only place that
 * appends to the adapter, clears isLock and switches between the list, the error text and the
 * empty text. GoldRecordAdapter keeps every page appended in arrival order and draws one header
 * per run of items with the same day string.
 */
package com.lannonor.kandian.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.lannonor.kandian.R;
import com.lannonor.kandian.application.MyApplication;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.model.CoinItem;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DateUtils;
import com.lannonor.kandian.view.SmartRefLayoutSetHeight;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.CoinRecordRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.CoinRecordResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class IncomeExpensesActivity extends BaseFragmentActivity implements View.OnClickListener {
    private GoldRecordAdapter goldRecordAdapter;

    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private SmartRefreshLayout refresh_layout;

    /**
     * Set while a request is in flight, so a load-more and a retry tap cannot start a second one
     * at the same time; every handler case clears it, and the not-logged-in path never sets it.
     */
    private boolean isLock;
    /**
     * Next page to request, starting at 1; it advances only after a nonempty page arrives, so a
     * failed request retries the same page.
     */
    public int page = 1;
    /**
     * Page size sent to the server and also the short-page threshold: a page with fewer than 20
     * items means nothing more is left to load.
     */
    public int size = 20;
    private final static int MSG_ERROR = 0;
    private final static int MSG_NULL = 1;
    private final static int MSG_SUCCEED = 2;

    /**
     * Each message first hides the loading spinner, because both the first load and a retry tap
     * show it.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    refresh_layout.finishLoadmore();
                    // The error text replaces the list only when nothing has loaded yet; with rows
                    // already shown, a failed load-more just stops the footer spinner and leaves
                    // the rows.
                    if (goldRecordAdapter.getItemCount() == 0) {
                        refresh_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText(R.string.network_error_retry);
                        // Enabled so a tap reaches onClick and retries the same page.
                        tv_empty.setEnabled(true);
                    }
                    break;
                case MSG_NULL:
                    isLock = false;
                    // With no rows, including the logged-out case, the no-records text is shown
                    // and disabled, so tapping it does nothing; with rows it only marks the footer
                    // as having no more data.
                    if (goldRecordAdapter.getItemCount() == 0) {
                        refresh_layout.finishLoadmore();
                        refresh_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText(R.string.empty_gold_record);
                        tv_empty.setEnabled(false);
                    } else {
                        refresh_layout.finishLoadmoreWithNoMoreData();
                    }
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    // The cast to ArrayList matches the parameter type of addList.
                    ArrayList<CoinItem> list = (ArrayList<CoinItem>) msg.obj;
                    refresh_layout.setVisibility(View.VISIBLE);
                    refresh_layout.finishLoadmore();
                    goldRecordAdapter.addList(list);
                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_expenses);
        BannerUtils.setTitle(mActivity, R.string.settings_record);
    }

    @Override
    public void initViewAndEvent() {
        loading_progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);
        tv_empty = (TextView) findViewById(R.id.tv_empty);

        refresh_layout = (SmartRefreshLayout) findViewById(R.id.refresh_layout);
        // Pull-to-refresh is off, so only load-more at the bottom fetches further pages.
        refresh_layout.setEnableRefresh(false);

        RecyclerView rv_gold_record = (RecyclerView) findViewById(R.id.rv_gold_record);
        rv_gold_record.setHasFixedSize(true);
        rv_gold_record.setLayoutManager(new LinearLayoutManager(mContext));
        goldRecordAdapter = new GoldRecordAdapter(mContext);
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(goldRecordAdapter);
        rv_gold_record.addItemDecoration(headersDecor);
        // notifyDataSetChanged from addList lands here, and the sticky headers are recomputed so
        // they match the grown list.
        goldRecordAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        rv_gold_record.setAdapter(goldRecordAdapter);

        refresh_layout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                DLog.d(TAG, "onLoadMore");
                getGoldRecord();
            }
        });
        SmartRefLayoutSetHeight.setSmartReftChildView(refresh_layout, rv_gold_record);

        tv_empty.setOnClickListener(this);

        getGoldRecord();
    }

    /**
     * Requests page number page of size items and turns the outcome into exactly one handler
     * message, or two for a short final page.
     */
    private void getGoldRecord() {
        // A logged-out user gets the empty state without any request.
        if (!MyApplication.getInstance().getUserInfo().isLogin) {
            mHandler.sendEmptyMessage(MSG_NULL);
            return;
        }
        if (isLock) {
            return;
        }
        isLock = true;
        CoinRecordRequest request = new CoinRecordRequest.Builder(mContext)
                // 添加token 提交手机app登录token
                .setToken(MyApplication.getInstance().getUserInfo().token)
                .setPage(page)
                .setSize(size)
                .build();

        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse resp) {
                if (resp.isSuccess()) {
                    List<CoinItem> datas = ((CoinRecordResponse) resp).getListData();
                    for (int i = 0; i < datas.size(); i++) {
                        CoinItem item = datas.get(i);
                        // The scaled value is written back into the item, and the two DateUtils
                        // calls below read it from there.
                        item.ctime = item.ctime * 1000;
                        item.date = DateUtils.parseLongTime1(item.ctime);
                        item.group = DateUtils.parseYearMonthDayCN(item.ctime);
                    }
                    // Example with size 20: a reply of 7 items advances page and posts
                    // MSG_SUCCEED, then MSG_NULL because 7 < 20; a reply of 0 items posts only
                    // MSG_NULL and leaves page unchanged.
                    if (datas.size() > 0) {
                        page++;
                        Message message = new Message();
                        message.obj = datas;
                        message.what = MSG_SUCCEED;
                        mHandler.sendMessage(message);
                        // The handler takes messages in the order they are sent, so the items are
                        // appended before MSG_NULL checks the count and switches the footer to
                        // no-more-data.
                        if (datas.size() < size) {
                            mHandler.sendEmptyMessage(MSG_NULL);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_NULL);
                    }
                } else {
                    // A reply the server marks unsuccessful is shown the same way as a transport
                    // failure.
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            }

            @Override
            public void onError(Exception error) {
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_empty) {
            // The spinner shows even when a request is already running; that request's reply will
            // hide it.
            loading_progressbar.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
            if (!isLock) {
                getGoldRecord();
            }
        }
    }

    /**
     * Keeps all loaded records in one growing list; the sticky header decoration asks it for
     * header ids and header views by item position.
     */
    private class GoldRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private ArrayList<CoinItem> goldRecordItems;

        public GoldRecordAdapter(Context context) {
            goldRecordItems = new ArrayList<>();
            mContext = context;
        }

        /**
         * Appends rather than replaces, because each call delivers the next page.
         */
        public void addList(ArrayList<CoinItem> items) {
            goldRecordItems.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_gold_record, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            CoinItem item = goldRecordItems.get(position);
            try {
                // Titles arrive URL-encoded; a malformed percent escape throws
                // IllegalArgumentException, and the raw title is shown instead.
                viewHolder.tv_name.setText(URLDecoder.decode(item.title, "utf-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                viewHolder.tv_name.setText(item.title);
            }
            viewHolder.tv_date.setText(item.date);
            // Only positive amounts get an explicit sign: 5 shows "+5", while -3 shows "-3" and 0
            // shows "0" from the number itself.
            if (item.coin > 0) {
                viewHolder.tv_point.setText("+" + item.coin);
            } else {
                viewHolder.tv_point.setText("" + item.coin);
            }
        }

        @Override
        public long getHeaderId(int position) {
            // Items whose day strings are equal share a header id, so adjacent records from the
            // same day sit under one sticky header. The hash is taken unsigned: the decoration
            // draws no header for a negative id.
            return goldRecordItems.get(position).group.hashCode() & 0xffffffffL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.group_date, parent, false);
            return new HeaderViewHolder(itemView);
        }

        /**
         * Any item of a run gives the same text, since items sharing a header have equal group
         * strings.
         */
        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, final int position) {
            HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
            CoinItem item = goldRecordItems.get(position);
            viewHolder.tv_title.setText(item.group);
        }

        @Override
        public int getItemCount() {
            return goldRecordItems.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_title;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_name;
            private TextView tv_date;
            private TextView tv_point;

            private ViewHolder(View itemView) {
                super(itemView);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                tv_date = (TextView) itemView.findViewById(R.id.tv_date);
                tv_point = (TextView) itemView.findViewById(R.id.tv_point);
            }
        }
    }
}
