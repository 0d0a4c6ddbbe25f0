/*
 * Shows the signed-in user's withdrawal records as a paged list under sticky date headers, with
 * the total cashed amount above it. initViewAndEvent wires the views and starts the first load.
 * getCashedDetail fetches one page of size records and turns each record's timestamp into display
 * and group strings. It reports the outcome to mHandler as MSG_SUCCEED, MSG_NULL or MSG_ERROR, and
 * the handler appends data to WithdrawalsAdapter, ends the load-more state and switches between
 * the list and tv_empty. isLock is set by getCashedDetail and cleared by each handler branch, so a
 * single request is in flight at a time.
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
import com.lannonor.kandian.model.WithdrawalsInfo;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DateUtils;
import com.lannonor.kandian.view.SmartRefLayoutSetHeight;
import com.lannonor.kandian.web.request.BaseRequest;
import com.lannonor.kandian.web.request.WithdrawalsRecordRequest;
import com.lannonor.kandian.web.response.BaseResponse;
import com.lannonor.kandian.web.response.WithdrawalsRecordResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 提现记录
 */
public class WithdrawalsDetailActivity extends BaseFragmentActivity implements View.OnClickListener {

    private View ll_withdrawals_layout;
    private TextView tv_empty;
    private ProgressBar loading_progressbar;

    private SmartRefreshLayout refresh_layout;
    private WithdrawalsAdapter withdrawalsAdapter;

    /**
     * Next page to request; starts at 1 and is incremented only after a page returns at least one
     * record, so a failed or empty request retries the same page.
     */
    public int page = 1;
    /**
     * Records asked for per page; a page shorter than this is treated as the last one.
     */
    public int size = 20;
    /**
     * True while a request is outstanding; getCashedDetail returns at once while it is set, and
     * every mHandler branch clears it.
     */
    private boolean isLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdrawals_detail);
        //初始化标题
        BannerUtils.setTitle(mActivity, R.string.activity_withdrawals_record);
    }

    @Override
    public void initViewAndEvent() {
        ll_withdrawals_layout = findViewById(R.id.ll_withdrawals_layout);
        TextView tv_total_withdrawals = findViewById(R.id.tv_total_withdrawals);
        // The total comes from the cached user info, not from the record request, so loading pages
        // does not change it.
        tv_total_withdrawals.setText(MyApplication.getInstance().getUserInfo().totalCashed);
        loading_progressbar = findViewById(R.id.loading_progressbar);
        tv_empty = findViewById(R.id.tv_empty);
        refresh_layout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh is off; only the load-more gesture fetches further pages.
        refresh_layout.setEnableRefresh(false);

        RecyclerView rv_withdrawals = findViewById(R.id.rv_withdrawals);
        rv_withdrawals.setHasFixedSize(true);
        rv_withdrawals.setLayoutManager(new LinearLayoutManager(mContext));
        withdrawalsAdapter = new WithdrawalsAdapter(mContext);
        final StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(withdrawalsAdapter);
        rv_withdrawals.addItemDecoration(headersDecor);

        // addList calls notifyDataSetChanged, which reaches onChanged here; the decoration's
        // cached headers are invalidated so that newly added date groups get their headers.
        withdrawalsAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                headersDecor.invalidateHeaders();
            }
        });
        rv_withdrawals.setAdapter(withdrawalsAdapter);

        refresh_layout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(final RefreshLayout refreshlayout) {
                DLog.d(TAG, "onLoadMore");
                getCashedDetail();
            }
        });
        SmartRefLayoutSetHeight.setSmartReftChildView(refresh_layout, rv_withdrawals);

        tv_empty.setOnClickListener(this);

        // Initial load of page 1; later pages come from the load-more listener above.
        getCashedDetail();
    }

    private static final int MSG_ERROR = 0;
    private static final int MSG_NULL = 1;
    private static final int MSG_SUCCEED = 2;

    /**
     * Receives every request outcome. It is created during activity construction, so with the
     * default constructor it runs on the main thread's looper, where view changes are allowed. The
     * progress bar is hidden for every message.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    isLock = false;
                    // On error the page number is kept, so the next attempt repeats it. The error
                    // text replaces the list only when nothing is loaded yet, and tv_empty is
                    // enabled so a tap retries through onClick.
                    refresh_layout.finishLoadmore();
                    if (withdrawalsAdapter.getItemCount() == 0) {
                        ll_withdrawals_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText(R.string.network_error_retry);
                        tv_empty.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        tv_empty.setEnabled(true);
                    }
                    break;
                // MSG_NULL means there are no more records or the user is signed out. With an
                // empty adapter it shows the no-withdrawals text and disables tap-to-retry;
                // otherwise it marks load-more as finished for good.
                case MSG_NULL:
                    isLock = false;
                    if (withdrawalsAdapter.getItemCount() == 0) {
                        refresh_layout.finishLoadmore();
                        ll_withdrawals_layout.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText(R.string.no_withdrawals);
                        tv_empty.setEnabled(false);
                    } else {
                        refresh_layout.finishLoadmoreWithNoMoreData();
                    }
                    break;
                case MSG_SUCCEED:
                    isLock = false;
                    // msg.obj holds the record list built in getCashedDetail, with date and group
                    // already filled in.
                    ArrayList<WithdrawalsInfo> withdrawalsInfos_cur = (ArrayList<WithdrawalsInfo>) msg.obj;
                    ll_withdrawals_layout.setVisibility(View.VISIBLE);
                    refresh_layout.finishLoadmore();
                    withdrawalsAdapter.addList(withdrawalsInfos_cur);
                    tv_empty.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void getCashedDetail() {
        // Also reached from the load-more listener and from onClick, so this check drops calls
        // made while a request is pending.
        if (isLock) return;
        isLock = true;
        // A signed-out user gets MSG_NULL without any request, which shows the empty state when
        // the list is empty.
        if (!MyApplication.getInstance().getUserInfo().isLogin) {
            mHandler.sendEmptyMessage(MSG_NULL);
            return;
        }
        WithdrawalsRecordRequest.Builder builder = new WithdrawalsRecordRequest.Builder(mContext);
        builder.setToken(MyApplication.getInstance().getUserInfo().token);
        builder.setPage(page);
        builder.setSize(size);
        // Both callbacks report only through mHandler, so all view updates happen in
        // handleMessage.
        builder.build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response.isSuccess()) {
                    WithdrawalsRecordResponse withdrawalsRecordResponse = (WithdrawalsRecordResponse) response;
                    List<WithdrawalsInfo> withdrawalsInfos = withdrawalsRecordResponse.getListData();
                    for (int i = 0; i < withdrawalsInfos.size(); i++) {
                        WithdrawalsInfo withdrawalsInfo = withdrawalsInfos.get(i);
                        // ctime is multiplied by 1000 in place before the strings are derived,
                        // e.g. 1500000000 becomes 1500000000000; date is the row text and group is
                        // the header key used by getHeaderId.
                        withdrawalsInfo.ctime = 1000 * withdrawalsInfo.ctime;
                        withdrawalsInfo.date = DateUtils.parseLongTime1(withdrawalsInfo.ctime);
                        withdrawalsInfo.group = DateUtils.parseYearMonthDayCN(withdrawalsInfo.ctime);
                    }
                    if (withdrawalsInfos.size() > 0) {
                        // page advances before the message is sent, so a load-more request made
                        // after this asks for the next page.
                        page++;
                        Message message = new Message();
                        message.obj = withdrawalsInfos;
                        message.what = MSG_SUCCEED;
                        mHandler.sendMessage(message);
                        // A short page also ends paging. Example: with size 20, a page of 7 queues
                        // MSG_SUCCEED and then MSG_NULL; the first adds 7 items, so the second
                        // sees a count of 7 and takes the no-more-data branch.
                        if (withdrawalsInfos.size() < size) {
                            mHandler.sendEmptyMessage(MSG_NULL);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_NULL);
                    }
                } else {
                    // A non-success response is handled the same way as a network failure.
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            }

            @Override
            public void onError(Exception e) {
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        });
    }

    /**
     * Append-only adapter over withdrawalsInfos that also supplies sticky header ids and header
     * views; rows whose group strings are equal share one header id.
     */
    private class WithdrawalsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

        private ArrayList<WithdrawalsInfo> withdrawalsInfos;
        private Context mContext;

        public WithdrawalsAdapter(Context context) {
            this.withdrawalsInfos = new ArrayList<>();
            this.mContext = context;
        }

        /**
         * Appends a page and rebinds everything; notifyDataSetChanged also triggers the header
         * invalidation registered in initViewAndEvent.
         */
        public void addList(ArrayList<WithdrawalsInfo> withdrawalsInfoList) {
            withdrawalsInfos.addAll(withdrawalsInfoList);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_withdrawals, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            WithdrawalsInfo withdrawalsInfo = withdrawalsInfos.get(position);
            viewHolder.tv_name.setText(withdrawalsInfo.title);
            viewHolder.tv_date.setText(withdrawalsInfo.date);
            viewHolder.tv_money.setText(getString(R.string.money_yuan, withdrawalsInfo.money));
            // States 1 and 2 have fixed labels and colours; any other value shows the failure
            // label followed by info.
            if (withdrawalsInfo.state == 1) {
                viewHolder.tv_state.setText("审核中");
                viewHolder.tv_state.setTextColor(mContext.getResources().getColor(R.color.yellow_bg));
            } else if (withdrawalsInfo.state == 2) {
                viewHolder.tv_state.setText("提现成功");
                viewHolder.tv_state.setTextColor(mContext.getResources().getColor(R.color.blue));
            } else {
                viewHolder.tv_state.setText("提现失败: " + withdrawalsInfo.info);
                viewHolder.tv_state.setTextColor(mContext.getResources().getColor(R.color.red2));
            }
        }

        @Override
        public long getHeaderId(int position) {
            // Equal group strings give equal ids; masking with 0xffffffffL keeps the id
            // non-negative, e.g. a hashCode of -1 becomes 4294967295.
            return withdrawalsInfos.get(position).group.hashCode() & 0xffffffffL;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.group_date, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The header shows the group of the item at position, which carries the group that
            // produced this header id.
            WithdrawalsInfo withdrawalsInfo = withdrawalsInfos.get(position);
            headerViewHolder.tv_title.setText(withdrawalsInfo.group);
        }

        @Override
        public int getItemCount() {
            return withdrawalsInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {

            private TextView tv_title;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                tv_title = itemView.findViewById(R.id.tv_title);
            }
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tv_name;
            private TextView tv_date;
            private TextView tv_money;
            private TextView tv_state;

            private ViewHolder(View itemView) {
                super(itemView);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_date = itemView.findViewById(R.id.tv_date);
                tv_money = itemView.findViewById(R.id.tv_money);
                tv_state = itemView.findViewById(R.id.tv_state);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_empty: {
                // Retry tap on tv_empty, which only the error branch leaves enabled; the progress
                // bar stays visible until mHandler hides it, and a running request makes the call
                // a no-op.
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                if (!isLock) {
                    getCashedDetail();
                }
                break;
            }
        }

    }
}
