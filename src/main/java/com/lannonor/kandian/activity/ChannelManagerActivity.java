/*
 * Lets the user choose which news channels are liked and in what order, and reports the result
 * back to the caller. Setup reads the full channel list from saved config, or from a bundled asset
 * if nothing is saved. The liked list comes from its own saved key, or is the full list if that
 * key is empty; the "more" list holds the channels whose names are not liked. Two four-column
 * grids share the activity's lists. The liked grid supports dragging, removal in edit mode, and
 * tapping to pick a channel, while tapping a "more" channel moves it into the liked list. The back
 * icon, the back key and a channel pick each save the liked list before finishing with RESULT_OK.
 */
package com.lannonor.kandian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lannonor.kandian.R;
import com.lannonor.kandian.base.BaseFragmentActivity;
import com.lannonor.kandian.helper.MyItemTouchCallback;
import com.lannonor.kandian.helper.OnRecyclerItemClickListener;
import com.lannonor.kandian.model.ChannelInfo;
import com.lannonor.kandian.utils.AssetsUtils;
import com.lannonor.kandian.utils.BannerUtils;
import com.lannonor.kandian.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 频道管理
 */
public class ChannelManagerActivity extends BaseFragmentActivity implements View.OnClickListener, MyItemTouchCallback.OnDragListener {
    private TextView tv_edit;
    private RecyclerView rv_like_channels;
    private RecyclerView rv_more_channels;

    private LikeChannelAdapter likeChannelAdapter;
    private MoreChannelAdapter moreChannelAdapter;

    /**
     * Both adapters, the click listener and the drag callbacks read and change this list in place,
     * and bind reads it directly, so every change must be followed by a notify call on the
     * matching adapter.
     */
    private List<ChannelInfo> likeChannelInfos = new ArrayList<>();
    private List<ChannelInfo> moreChannelInfos = new ArrayList<>();
    /**
     * Liked channel names as loaded at startup, used only to filter the "more" list; later moves
     * between the lists do not update it.
     */
    private List<String> likes = new ArrayList<>();

    private ItemTouchHelper itemTouchHelper;
   /**
    * Name of the channel the caller currently shows; the matching channel in either list is marked
    * selected.
    */
   private String selectChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_manager);
        BannerUtils.setTitle(mActivity, "频道编辑");

    }

    @Override
    public void initViewAndEvent() {
        // Null when the extra is absent; equals then fails for every channel and nothing is marked
        // selected.
        selectChannel = getIntent().getStringExtra("selectChannel");
        tv_edit = (TextView) findViewById(R.id.tv_edit);
        tv_edit.setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);

        rv_like_channels = (RecyclerView) findViewById(R.id.rv_like_channels);
        rv_more_channels = (RecyclerView) findViewById(R.id.rv_more_channels);

        String json = ConfigUtils.getString(mContext, "all_channel_json");
        if (TextUtils.isEmpty(json)) {
            json = AssetsUtils.getAssetsFileString(mContext, "article_channel.json");
        }
        // This is the same key that saveLikeChannels writes. The order, membership and selected
        // flags saved there are what come back here; before any save, every channel is liked.
        String likeJson = ConfigUtils.getString(mContext, "like_channels_new_2");
        // The selected flags saved with the list are overwritten below on each open, so only the
        // caller's current channel stays selected.
        List<ChannelInfo> likeChannels = JSON.parseArray(TextUtils.isEmpty(likeJson) ? json : likeJson, ChannelInfo.class);
        for (int i = 0; i < likeChannels.size(); i++) {
          ChannelInfo channel = likeChannels.get(i);
            if (channel.channel_name.equals(selectChannel)) {
                channel.selected = true;
            } else {
               channel.selected = false;
           }
            likeChannelInfos.add(channel);
            this.likes.add(channel.channel_name);
        }
        // Parses the full JSON again, so these objects are separate from the liked ones and are
        // matched by name only. Example: with channels A, B, C, D and a saved liked list of A and
        // C, this loop keeps B and D.
        List<ChannelInfo> moreChannels = JSON.parseArray(json, ChannelInfo.class);
        for (int i = 0; i < moreChannels.size(); i++) {
           ChannelInfo channel = moreChannels.get(i);
          if (!this.likes.contains(channel.channel_name)) {
              if (channel.channel_name.equals(selectChannel)) {
                    channel.selected = true;
          } else {
                  channel.selected = false;
              }
              moreChannelInfos.add(channel);
          }
        }

        likeChannelAdapter = new LikeChannelAdapter();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        gridLayoutManager.setSmoothScrollbarEnabled(true);
        gridLayoutManager.setAutoMeasureEnabled(true);
        rv_like_channels.setLayoutManager(gridLayoutManager);
        rv_like_channels.setHasFixedSize(true);
        rv_like_channels.setNestedScrollingEnabled(false);
        rv_like_channels.setAdapter(likeChannelAdapter);

        moreChannelAdapter = new MoreChannelAdapter();
        GridLayoutManager moreGridLayoutManager = new GridLayoutManager(this, 4);
        moreGridLayoutManager.setSmoothScrollbarEnabled(true);
        moreGridLayoutManager.setAutoMeasureEnabled(true);
        rv_more_channels.setLayoutManager(moreGridLayoutManager);
        rv_more_channels.setHasFixedSize(true);
        rv_more_channels.setNestedScrollingEnabled(false);
        rv_more_channels.setAdapter(moreChannelAdapter);

       // The callback reaches onMove and onSwiped through the liked adapter and reports drag end
       // to onFinishDrag in this activity.
       itemTouchHelper = new ItemTouchHelper(new MyItemTouchCallback(likeChannelAdapter).setOnDragListener(this));
        itemTouchHelper.attachToRecyclerView(rv_like_channels);
       rv_like_channels.addOnItemTouchListener(new OnRecyclerItemClickListener(rv_like_channels) {
            @Override
            public void onLongClick(RecyclerView.ViewHolder vh) {
                //前两个不可以拖动
               if (vh.getLayoutPosition() != 0 && vh.getLayoutPosition() != 1) {
                  itemTouchHelper.startDrag(vh);
                }
           }

            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                ChannelInfo channelInfo = likeChannelInfos.get(vh.getLayoutPosition());
               if (likeChannelAdapter.edit) {
                    // Channels other than the pinned one move to the end of the "more" list; the
                    // pinned one is never removed, which matches the hidden remove icon in bind.
                    if (!"头条".equals(channelInfo.channel_name)) {
                        likeChannelInfos.remove(channelInfo);
                        likeChannelAdapter.notifyDataSetChanged();
                        moreChannelInfos.add(channelInfo);
                        moreChannelAdapter.notifyDataSetChanged();
                   }
                } else {
                    // Saves first so a removal or reorder made earlier is kept, then returns the
                    // tapped name under the "channel" extra.
                    likeChannelAdapter.saveLikeChannels();
                    Intent intent = new Intent();
                    intent.putExtra("channel", channelInfo.channel_name);
                    setResult(RESULT_OK, intent);
                    finish();
             }
            }
       });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finishForResult();
                break;
            case R.id.tv_edit:
                // The label text itself is the toggle state, so the edit and done strings must
                // differ.
                if (tv_edit.getText().toString().equals(getString(R.string.channel_edit))) {
                    tv_edit.setText(R.string.channel_done);
                    likeChannelAdapter.setEdit(true);
                } else {
                    tv_edit.setText(R.string.channel_edit);
                    likeChannelAdapter.setEdit(false);
               }
                break;
       }
    }

    /**
     * Saves the liked list and returns RESULT_OK with no data, telling the caller to reload
     * channels without changing the current one.
     */
    private void finishForResult() {
        likeChannelAdapter.saveLikeChannels();
        setResult(RESULT_OK);
        finish();

    }

    @Override
    public void onBackPressed() {
        finishForResult();
  }

    @Override
    public void onFinishDrag() {
    }

    private class LikeChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MyItemTouchCallback.ItemTouchAdapter {

        /**
         * True while in edit mode; it controls the remove icons and whether a tap removes a
         * channel or picks it.
         */
        private boolean edit;

       public void setEdit(boolean edit) {
            this.edit = edit;
            // Rebinds every item so the remove icons appear or disappear together.
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_like_channel, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
          final ChannelInfo channelInfo = likeChannelInfos.get(position);
           ViewHolder viewHolder = (ViewHolder) holder;
           viewHolder.tv_channel.setText(channelInfo.channel_name);
            // Drives the selected state of the channel text for the caller's current channel.
            viewHolder.tv_channel.setSelected(channelInfo.selected);
         // INVISIBLE rather than GONE keeps the icon's space, so items do not change size when the
         // mode toggles.
         if (edit) {
              if ("头条".equals(channelInfo.channel_name)) {
                  viewHolder.iv_remove.setVisibility(View.INVISIBLE);
              } else {
                   viewHolder.iv_remove.setVisibility(View.VISIBLE);
                }
           } else {
               viewHolder.iv_remove.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * 把用户喜欢的频道保存到本地缓存
         */
        public void saveLikeChannels() {
            // Writes the whole list, order and selected flags included, to the key that
            // initViewAndEvent reads.
            ConfigUtils.setString(mContext, "like_channels_new_2", JSON.toJSONString(likeChannelInfos));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return likeChannelInfos.size();
       }

        @Override
        public void onMove(int fromPosition, int toPosition) {

            //前两个位置不参与拖拽
            if (fromPosition == 0 || toPosition == 0 || fromPosition == 1 || toPosition == 1) {
                return;
            }
          

            // 更换数据源中的数据Item的位置
            if (fromPosition < toPosition) {
               // Adjacent swaps move one item and shift the rest by one. Example: from 2 to 5
               // swaps (2,3), (3,4), (4,5), so the dragged item lands at 5 and the items at 3 to 5
               // move up to 2 to 4, matching notifyItemMoved.
               for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(likeChannelInfos, i, i + 1);
         }

            } else {
               // Mirror case: from 5 to 2 swaps (5,4), (4,3), (3,2), and the items at 2 to 4 shift
               // down by one.
               for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(likeChannelInfos, i, i - 1);
                }
           }
           notifyItemMoved(fromPosition, toPosition);
        }

 @Override
       public void onSwiped(int position) {
            // Drops the channel without adding it to the "more" list.
            likeChannelInfos.remove(position);
            notifyItemRemoved(position);
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_channel;
         private ImageView iv_remove;

          private ViewHolder(View itemView) {
                super(itemView);
                tv_channel = (TextView) itemView.findViewById(R.id.tv_channel);
             iv_remove = (ImageView) itemView.findViewById(R.id.iv_remove);
          }
       }
    }

   private class MoreChannelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_more_channel, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ChannelInfo channelInfo = moreChannelInfos.get(position);
           ViewHolder viewHolder = (ViewHolder) holder;
           viewHolder.tv_channel.setText(channelInfo.channel_name);
            viewHolder.tv_channel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends to the end of the liked list, after any reordering the user has
                    // done.
                    likeChannelInfos.add(channelInfo);
                   likeChannelAdapter.notifyDataSetChanged();
                    // Removes by the position captured at bind time. notifyDataSetChanged rebinds
                    // every item, so each listener gets its current position again after the
                    // removal.
                    moreChannelInfos.remove(position);
                   notifyDataSetChanged();
                 }
            });
        }

       @Override
        public long getItemId(int position) {
           return position;
       }

        @Override
        public int getItemCount() {
            return moreChannelInfos.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_channel;

          private ViewHolder(View itemView) {
               super(itemView);
                tv_channel = (TextView) itemView.findViewById(R.id.tv_channel);
            }
        }
    }
}
