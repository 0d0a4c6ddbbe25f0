/*
 * Builds the home screen: a titled grid of seven tiles, each opening a different activity when
 * tapped. The inflated view and the built grid are kept in fields, so recreating the view reuses
 * them. initView fills a list of MainTabInfo entries (icon, title, optional description, intent)
 * and passes it to MainTabAdapter. The adapter binds each entry to a recycled item view and starts
 * the entry's intent on click.
 */
package com.lannonor.kandian.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.HistoryTodayActivity;
import com.lannonor.kandian.activity.JieMengActivity;
import com.lannonor.kandian.activity.Joke2Activity;
import com.lannonor.kandian.activity.JokeActivity;
import com.lannonor.kandian.activity.RecipeActivity;
import com.lannonor.kandian.activity.WanNianLiActivity;
import com.lannonor.kandian.activity.XingZuoActivity;
import com.lannonor.kandian.base.BaseFragment;
import com.lannonor.kandian.model.MainTabInfo;

import java.util.ArrayList;
import java.util.List;

public class NewMainFragment extends BaseFragment {


    /**
     * Set as the first step of initView, so the title and grid are set up once per fragment
     * instance, even though onCreateView can run many times.
     */
    private boolean init = false;


    private GridView gv_kandian;
    /**
     * Root view cached across onCreateView calls; it is inflated only while this is null.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_new_main, container, false);
        }
        // A View can have only one parent, so the cached view is detached from its previous
        // container before being returned again; otherwise attaching it would throw
        // IllegalStateException.
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        // Skipped on later calls because the cached view already holds its title text and grid
        // adapter.
        if (!init) {
            initView();
        }
        return view;
    }

    private void initView() {
        init = true;
        TextView tvActivityTitle = view.findViewById(R.id.tv_activity_title);
        tvActivityTitle.setVisibility(View.VISIBLE);
        tvActivityTitle.setText("今日看点");

        gv_kandian = view.findViewById(R.id.gv_kandian);

        // List order is grid order: short jokes, recipes, history today, jokes, xingzuo, jiemeng,
        // wannianli, seven cells in all.
        List<MainTabInfo> mainTabInfos = new ArrayList<>();
        {
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_duanzi;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_duanzi);
            mainTabInfo.desc = mActivity.getResources().getString(R.string.tab_duanzi_desc);
            // Intents are created here, once, and reused on every tap of the tile.
            mainTabInfo.intent = new Intent(mContext, Joke2Activity.class);
            mainTabInfos.add(mainTabInfo);
        }
        {
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_caipu;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_caipu);
            mainTabInfo.desc = mActivity.getResources().getString(R.string.tab_caipu_desc);
            mainTabInfo.intent = new Intent(mContext, RecipeActivity.class);
            mainTabInfos.add(mainTabInfo);
        }
        {
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_history_today;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_history_today);
            mainTabInfo.desc = mActivity.getResources().getString(R.string.tab_history_today_desc);
            mainTabInfo.intent = new Intent(mContext, HistoryTodayActivity.class);

            mainTabInfos.add(mainTabInfo);
        }
        {
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_xiaohua;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_xiaohua);
            mainTabInfo.desc = mActivity.getResources().getString(R.string.tab_xiaohua_desc);
            mainTabInfo.intent = new Intent(mContext, JokeActivity.class);

            mainTabInfos.add(mainTabInfo);
        }
        {
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_xingzuo;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_xingzuo);
            mainTabInfo.desc = mActivity.getResources().getString(R.string.tab_xingzuo_desc);
            mainTabInfo.intent = new Intent(mContext, XingZuoActivity.class);

            mainTabInfos.add(mainTabInfo);
        }
        {
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_jiemeng;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_jiemeng);
            mainTabInfo.desc = mActivity.getResources().getString(R.string.tab_jiemeng_desc);
            mainTabInfo.intent = new Intent(mContext, JieMengActivity.class);

            mainTabInfos.add(mainTabInfo);
        }
        {
            // This entry sets no desc, unlike the other six, so getView hides its description
            // line.
            MainTabInfo mainTabInfo = new MainTabInfo();
            mainTabInfo.icon = R.drawable.ic_tab_wannianli;
            mainTabInfo.title = mActivity.getResources().getString(R.string.tab_wannianli);
            mainTabInfo.intent = new Intent(mContext, WanNianLiActivity.class);

            mainTabInfos.add(mainTabInfo);
        }
        // The adapter keeps this list instance rather than a copy.
        MainTabAdapter mainTabAdapter = new MainTabAdapter(mainTabInfos);
        gv_kandian.setAdapter(mainTabAdapter);
    }

    /**
     * Feeds the list of MainTabInfo entries to the grid and wires each cell's click to that
     * entry's intent.
     */
    private class MainTabAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private List<MainTabInfo> mainTabInfos = new ArrayList<>();

        public MainTabAdapter(List<MainTabInfo> mainTabInfos) {
            // Replaces the empty list from the field initializer with the caller's list, so
            // getCount and getItem read the entries built in initView.
            this.mainTabInfos = mainTabInfos;
            this.mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mainTabInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mainTabInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list is fixed after construction.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;

            // A recycled view already carries its Holder in its tag, so the findViewById lookups
            // run only when a new item view is inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_main_tab, null);
                holder = new Holder();

                holder.content_view = convertView.findViewById(R.id.content_view);
                holder.iv_icon = convertView.findViewById(R.id.iv_icon);
                holder.tv_desc = convertView.findViewById(R.id.tv_desc);
                holder.tv_title = convertView.findViewById(R.id.tv_title);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            final MainTabInfo mainTabInfo = (MainTabInfo) getItem(position);


            holder.tv_title.setText(mainTabInfo.title);

            // Visibility is set in both branches because a recycled view may arrive with the
            // description hidden by an earlier entry. For example, the wannianli cell's view
            // reused for the recipe cell is shown again here.
            if (!TextUtils.isEmpty(mainTabInfo.desc)) {
                holder.tv_desc.setText(mainTabInfo.desc);
                holder.tv_desc.setVisibility(View.VISIBLE);
            } else {
                holder.tv_desc.setVisibility(View.GONE);
            }


            holder.iv_icon.setImageResource(mainTabInfo.icon);

            // A new listener is attached on every bind, so it captures the entry for the current
            // position. A recycled view therefore opens the activity of the entry it now shows,
            // not the one it first showed.
            holder.content_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An entry without an intent is shown but does nothing on tap; startActivity
                    // here is the fragment's own.
                    if (mainTabInfo.intent != null) {
                        startActivity(mainTabInfo.intent);
                    }
                }
            });


            return convertView;
        }

        /**
         * Caches the four child views of one grid item, stored in the item view's tag.
         */
        private class Holder {

            private View content_view;
            private ImageView iv_icon;
            private TextView tv_title;
            private TextView tv_desc;

        }
    }
}
