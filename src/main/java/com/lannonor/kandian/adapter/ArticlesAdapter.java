/*
 * Backs a RecyclerView feed of articles, native ad rows and a "read up to here" refresh row, and
 * picks each row's layout from the model's own type field. In list mode the rows are the pinned
 * list followed by the main list, so each position lookup first subtracts the pinned count; other
 * modes show the main list alone. A new batch is put at the head of the main list, with the marker
 * row placed between it and the older items. updateList then asks NativeAdUtils for ads and
 * splices them into the list when the callback fires. Binding sets up click handlers that mark
 * items read, record them through ReadDBUtils on a background thread, and open a detail screen, an
 * in-app web page or the external browser.
 */
package com.lannonor.kandian.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.lannonor.kandian.R;
import com.lannonor.kandian.activity.AdWebViewActivity;
import com.lannonor.kandian.activity.ArticleDetailActivity;
import com.lannonor.kandian.ads.NativeAdInfo;
import com.lannonor.kandian.ads.NativeAdUtils;
import com.lannonor.kandian.dao.ReadDBUtils;
import com.lannonor.kandian.fragment.ReadFragment;
import com.lannonor.kandian.model.ArticleInfo;
import com.lannonor.kandian.utils.BrowserUtils;
import com.lannonor.kandian.utils.Constants;
import com.lannonor.kandian.utils.DLog;
import com.lannonor.kandian.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One adapter serves several screens; adapterType decides whether pinned items, the refresh marker
 * and list ads take part, and whether detail screens are opened for a result.
 */
public class ArticlesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows, load images and start activities; the detail click casts it to
     * Activity unless adapterType is type_recommend, so those screens must pass an Activity.
     */
    private Context mContext;

    /**
     * Main list, mutated in place by every update and remove method and by the ad callbacks;
     * getList hands out this same instance.
     */
    private List<ArticleInfo> articleInfoAll = new ArrayList<>();
    /**
     * Pinned rows, counted and shown ahead of articleInfoAll only when adapterType is type_list.
     */
    private List<ArticleInfo> topArticleInfos = new ArrayList<>();

    /**
     * One of the type_ constants below, fixed at construction.
     */
    private int adapterType;
    /**
     * Passed to the detail screen as the "channelName" extra; null unless the String constructor
     * was used.
     */
    private String channelName;

    /**
     * Adapter modes; only type_list and type_recommend are tested in the shown code, so other
     * values behave as neither.
     */
    public static final int type_list = 1;
    public static final int type_recommend = 2;
    public static final int type_history = 3;
    public static final int type_video_recommend = 4;

    /**
     * Defaults to list mode with no channel name.
     */
    public ArticlesAdapter(Context context) {
        this.mContext = context;
        this.adapterType = type_list;
    }

    /**
     * Lets the caller choose the mode; channelName stays null.
     */
    public ArticlesAdapter(Context context, int type) {
        this.mContext = context;
        this.adapterType = type;
    }

    /**
     * List mode for a named channel, whose name is forwarded with each detail click.
     */
    public ArticlesAdapter(Context context, String channelName) {
        this.mContext = context;
        this.adapterType = type_list;
        this.channelName = channelName;
    }

    /**
     * Replaces the pinned list reference outright rather than copying its contents; the whole
     * adapter is redrawn.
     */
    public void updateTopList(List<ArticleInfo> topArticleInfos) {
        this.topArticleInfos = topArticleInfos;
        notifyDataSetChanged();
    }

    /**
     * Prepends a fresh batch without requesting ads; otherwise it does the same as updateList.
     */
    public void updateListNew(List<ArticleInfo> articleListAll) {
        // move the "read up to here" marker row (type -1) in front of the old items
        if(adapterType == type_list && articleInfoAll.size() > 0){
            // Reuses the one existing marker so the list never holds two; a new ArticleInfo is
            // created only for the first refresh after items exist.
            ArticleInfo lastRead = getLastReadArticleInfo();
            if(lastRead == null){
                lastRead = new ArticleInfo();
            }else{
                // The marker is taken out of its old place so it can be re-added at index 0, just
                // behind the incoming batch.
                articleInfoAll.remove(lastRead);
            }
            // The timestamp is later turned into the marker's caption when it is bound.
            lastRead.time = System.currentTimeMillis();
            lastRead.type = -1;
            articleInfoAll.add(0,lastRead);
        }
        // Inserted at index 0 after the marker, so the order becomes new batch, marker, older
        // items. Example: old [a,b], new [x,y] gives [x,y,marker,a,b].
        articleInfoAll.addAll(0, articleListAll);
        notifyDataSetChanged();
    }

    /**
     * Appends to the tail, as for loading further pages; no marker is moved and no ads are
     * requested.
     */
    public void addListNew(List<ArticleInfo> articleListAll) {
        articleInfoAll.addAll(articleListAll);
        notifyDataSetChanged();
    }

    /**
     * Same head insertion and marker handling as updateListNew, followed by an ad request for the
     * new batch.
     */
    public void updateList(List<ArticleInfo> articleListAll) {
        if(adapterType == type_list && articleInfoAll.size() > 0){
            ArticleInfo lastRead = getLastReadArticleInfo();
            if(lastRead == null){
                lastRead = new ArticleInfo();
            }else{
                articleInfoAll.remove(lastRead);
            }
            lastRead.time = System.currentTimeMillis();
            lastRead.type = -1;
            articleInfoAll.add(0,lastRead);
        }
        articleInfoAll.addAll(0, articleListAll);
        notifyDataSetChanged();
        // Ads are skipped entirely when Constants.isShowAd says so, but the articles above are
        // already shown.
        if (!Constants.isShowAd(mContext)) {
            return;
        }

        if(adapterType == type_list) {
            // roughly one ad per three new articles, at most four
            int adLoadCount = 1;
            // Worked counts: 0 to 3 new articles give 1 ad, 7 give (6/3)+1 = 3, 10 give 4, and 13
            // give 5, which the next check caps at 4. An empty batch still requests one ad.
            if(articleListAll.size() > 3) {
                adLoadCount = (articleListAll.size() - 1) / 3 + 1;
            }
            if(adLoadCount > 4){
                adLoadCount = 4;
            }
            // Always true given the values above; the position id is chosen only once the ad count
            // is known.
            if(adLoadCount > 0) {
                String adPositionId;
                // A single ad always uses "article_list". With several ads, nextInt(3) returns 1
                // about one time in three, giving "article_list"; the rest use
                // "article_list_multi_image".
                if(adLoadCount == 1) {
                    adPositionId = "article_list";
                }else if(new Random().nextInt(3) == 1){
                    adPositionId = "article_list";
                }else{
                    adPositionId = "article_list_multi_image";
                }
                // Loading is asynchronous, so articleInfoAll may have changed by the time the
                // callback runs; indexes there are taken from the list as it is at that moment.
                NativeAdUtils.getInstance(mContext).loadAd(adLoadCount, adPositionId, new NativeAdUtils.OnAdLoadListener() {
                    @Override
                    public void onAdLoadSucceed(List<ArticleInfo> articleInfos) {
                        DLog.v("adapter", "show...................");
                        // A single ad goes in at index 1, right after the first row, unless that
                        // slot already holds an ad. If the list has at most one row, the ad is
                        // appended instead.
                        if(articleInfos.size() == 1){
                            if(articleInfoAll.size() > 1){
                                if(!articleInfoAll.get(1).isAd){
                                    articleInfoAll.add(1,articleInfos.get(0));
                                }
                            }else {
                                articleInfoAll.add(articleInfos.get(0));
                            }
                        }else if(articleInfos.size() > 1){
                            // Each insert shifts later rows, so ad i at index i*4+1 lands after
                            // three articles past the previous ad. Example: ads go to 1, 5 and 9,
                            // giving a0, ad, a1, a2, a3, ad, a4 and so on.
                            for (int i = 0; i < articleInfos.size(); i++) {
                                // An ad is dropped when the list is too short for its slot or when
                                // the slot already holds an ad. Later ads can still be placed,
                                // because the loop keeps going.
                                if(articleInfoAll.size() > i * 4 + 1 && !articleInfoAll.get(i * 4 + 1).isAd){
                                    articleInfoAll.add(i * 4 + 1,articleInfos.get(i));
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }

                    // Failures, clicks and closes are ignored here; a closed ad is removed through
                    // the show listener set in onBindViewHolder instead.
                    @Override
                    public void onAdLoadFail() {

                    }

                    @Override
                    public void onClick() {

                    }

                    @Override
                    public void onAdClose(NativeExpressADView adView) {

                    }
                });
            }
        }
    }

    /**
     * Linear scan for the first row whose type is -1, the marker; it returns null when no refresh
     * has placed one yet.
     */
    public ArticleInfo getLastReadArticleInfo() {
        for (int i = 0; i < articleInfoAll.size(); i++) {
            if (articleInfoAll.get(i).type == -1) {
                return articleInfoAll.get(i);
            }
        }
        return null;
    }

    /**
     * Same tail append as addListNew.
     */
    public void addList(List<ArticleInfo> articleListAll) {
        articleInfoAll.addAll(articleListAll);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes made by callers bypass notifyDataSetChanged.
     */
    public List<ArticleInfo> getList() {
        return articleInfoAll;
    }

    /**
     * Returns the current pinned list reference, possibly the one the caller passed to
     * updateTopList.
     */
    public List<ArticleInfo> getTopList() {
        return topArticleInfos;
    }

    /**
     * Builds a new flattened copy, pinned rows first, whose indexes match adapter positions in
     * list mode; the bind code uses it to look at the next row.
     */
    public List<ArticleInfo> getTotalList() {
        List<ArticleInfo> totalList = new ArrayList<>();
        if(topArticleInfos != null) {
            totalList.addAll(topArticleInfos);
        }
        if(articleInfoAll != null){
            totalList.addAll(articleInfoAll);
        }
        return totalList;
    }

    /**
     * Removes the row by object lookup in the main list only; pinned rows are not touched.
     */
    public void remove(ArticleInfo item) {
        articleInfoAll.remove(item);
        notifyDataSetChanged();
    }

    /**
     * The index is into articleInfoAll, not an adapter position. In list mode a position must
     * first have the pinned count subtracted.
     */
    public void remove(int position) {
        articleInfoAll.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Clears only the main list; pinned rows stay visible in list mode.
     */
    public void removeAll() {
        articleInfoAll.clear();
        notifyDataSetChanged();
    }

    /**
     * Target for the refresh marker's click; while it is null, tapping the marker does nothing.
     */
    private ReadFragment readFragment;

    public void setFragment(ReadFragment fragment) {
        readFragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case -1:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_list_refresh_view, parent, false);
                return new RefreshViewHolder(view);
            case 0:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_article_single_right_image, parent, false);
                return new ViewHolder0(view);
            case 1:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_article_three_image, parent, false);
                return new ViewHolder1(view);
            case 2:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_article_big_image, parent, false);
                return new ViewHolder2(view);
            case 3:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_article_ad_container, parent, false);
                return new ViewHolder3(view);
            case 4:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_article_video, parent, false);
                return new ViewHolder4(view);
            // Unknown types get a bare, empty View. onBindViewHolder has no case for them, so
            // nothing is bound and the row stays blank.
            default:
                return new ViewHolder(new View(mContext));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        final ArticleInfo articleInfo;
        if(adapterType == type_list) {
            if(topArticleInfos.size() > 0 && topArticleInfos.size() > position){
                articleInfo = topArticleInfos.get(position);
            }else {
                // Example: with 2 pinned rows, position 5 reads articleInfoAll index 3.
                articleInfo = articleInfoAll.get(position - topArticleInfos.size());
            }
        }else{
            articleInfo = articleInfoAll.get(position);
        }
        switch (type) {
            case -1:
                RefreshViewHolder refreshViewHolder = (RefreshViewHolder) holder;
                // The marker's title is overwritten on each bind from its stored time plus a fixed
                // caption, so the text tracks elapsed time.
                articleInfo.title = DateUtils.parseArticleTime(articleInfo.time) + " 看到这里，点击刷新";
                refreshViewHolder.tv_title.setText(articleInfo.title);
                refreshViewHolder.tv_title.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(readFragment != null){
                            // Refreshing goes through the fragment, which presumably calls back
                            // into updateList; the adapter does not reload by itself.
                            readFragment.refreshData();
                        }
                    }
                });
                break;
            case 0:
                final ViewHolder0 mHolder0 = (ViewHolder0) holder;
                mHolder0.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Pinned rows do not record reads. topType 1 opens the detail screen, 2
                        // opens the in-app web view, 3 opens the external browser, and any other
                        // value does nothing.
                        if(articleInfo.top){
                            if(articleInfo.topType == 1) {
                                Intent detailIntent = new Intent(mContext, ArticleDetailActivity.class);
                                detailIntent.putExtra("articleInfo", articleInfo);
                                detailIntent.putExtra("channelName", channelName);
                                // Outside recommend mode the detail screen is started for a result
                                // with request code 5001, and the bound position goes with it so
                                // the caller can find the row. The Activity cast requires mContext
                                // to be one.
                                if(adapterType != type_recommend) {
                                    detailIntent.putExtra("position", position);
                                    ((Activity)mContext).startActivityForResult(detailIntent,5001);
                                }else {
                                    mContext.startActivity(detailIntent);
                                }
                            }else if(articleInfo.topType == 2) {
                                Intent intent = new Intent(mContext, AdWebViewActivity.class);
                                intent.putExtra("url", articleInfo.url);
                                mContext.startActivity(intent);
                            }else if(articleInfo.topType == 3) {
                                BrowserUtils.openBrowser(mContext,articleInfo.url);
                            }
                        }else {
                            // The read flag is set on the model itself so later binds keep the
                            // read style, and setSelected updates the visible row at once.
                            articleInfo.read = true;
                            mHolder0.tv_title.setSelected(true);
                            // Records the read before the custom-ad check, so custom ads in this
                            // layout are recorded as read too.
                            insertReadDB(articleInfo);
                            DLog.d("articleInfo", articleInfo.title + "_" + articleInfo.id);

                            // Custom ads open their url in the in-app web view instead of the
                            // detail screen.
                            if (articleInfo.isCustomAd) {
                                Intent intent = new Intent(mContext, AdWebViewActivity.class);
                                intent.putExtra("url", articleInfo.url);
                                mContext.startActivity(intent);
                            } else {
                                Intent detailIntent = new Intent(mContext, ArticleDetailActivity.class);
                                detailIntent.putExtra("articleInfo", articleInfo);
                                detailIntent.putExtra("channelName", channelName);
                                if(adapterType != type_recommend) {
                                    detailIntent.putExtra("position", position);
                                    ((Activity)mContext).startActivityForResult(detailIntent,5001);
                                }else {
                                    mContext.startActivity(detailIntent);
                                }
                            }
                        }
                    }
                });
                // With no image URL the image view is hidden, which also removes a recycled
                // holder's old picture from sight.
                if (articleInfo.images.size() > 0) {
                    Glide.with(mContext).load(articleInfo.images.get(0)).into(mHolder0.iv_image);
                    mHolder0.iv_image.setVisibility(View.VISIBLE);
                } else {
                    mHolder0.iv_image.setVisibility(View.GONE);
                }
                mHolder0.tv_title.setText(articleInfo.title);
                // The title's selected state mirrors the read flag, so a recycled holder does not
                // keep the previous row's state.
                mHolder0.tv_title.setSelected(articleInfo.read);
                mHolder0.tv_source.setText(articleInfo.source);
                // timeStr is recomputed from publish_time on every bind and stored back on the
                // model.
                articleInfo.timeStr = DateUtils.parseArticleTime(DateUtils.parseDateToLong(articleInfo.publish_time));
                mHolder0.tv_time.setText(articleInfo.timeStr);
                mHolder0.tv_comment.setVisibility(View.GONE);

                mHolder0.tv_time.setVisibility(View.VISIBLE);
                // The ad mark appears only on pinned rows whose topType is 2 or 3, the ones that
                // open a url instead of the detail screen.
                if(articleInfo.top){
                    if (articleInfo.topType == 3 || articleInfo.topType == 2) {
                        mHolder0.iv_ad_flag.setVisibility(View.VISIBLE);
                        mHolder0.iv_ad_flag.setImageResource(R.drawable.ad_mark);
                    }else{
                        mHolder0.iv_ad_flag.setVisibility(View.GONE);
                    }
                }else {
                    mHolder0.iv_ad_flag.setVisibility(View.GONE);
                }
                mHolder0.tv_ad_flag.setVisibility(View.GONE);
                mHolder0.iv_close.setVisibility(View.GONE);
                // no divider directly above the refresh marker row
                if (position + 1 < getItemCount() && getTotalList().get(position + 1).type == -1) {
                    mHolder0.divider.setVisibility(View.GONE);
                } else {
                    mHolder0.divider.setVisibility(View.VISIBLE);
                }
                // The pin label follows the top flag on each bind so a recycled holder does not
                // keep it.
                if(articleInfo.top){
                    mHolder0.tv_top_flag.setVisibility(View.VISIBLE);
                }else {
                    mHolder0.tv_top_flag.setVisibility(View.GONE);
                }
                break;
            case 1:
                // Same click rules as the single-image row, except that only non-ad items are
                // recorded in the read database here.
                final ViewHolder1 mHolder1 = (ViewHolder1) holder;
                mHolder1.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(articleInfo.top){
                            if(articleInfo.topType == 1) {
                                Intent detailIntent = new Intent(mContext, ArticleDetailActivity.class);
                                detailIntent.putExtra("articleInfo", articleInfo);
                                detailIntent.putExtra("channelName", channelName);
                                if(adapterType != type_recommend) {
                                    detailIntent.putExtra("position", position);
                                    ((Activity)mContext).startActivityForResult(detailIntent,5001);
                                }else {
                                    mContext.startActivity(detailIntent);
                                }
                            }else if(articleInfo.topType == 2) {
                                Intent intent = new Intent(mContext, AdWebViewActivity.class);
                                intent.putExtra("url", articleInfo.url);
                                mContext.startActivity(intent);
                            }else if(articleInfo.topType == 3) {
                                BrowserUtils.openBrowser(mContext,articleInfo.url);
                            }
                        }else {
                            articleInfo.read = true;
                            mHolder1.tv_title.setSelected(true);
                            if (articleInfo.isCustomAd) {
                                Intent intent = new Intent(mContext, AdWebViewActivity.class);
                                intent.putExtra("url", articleInfo.url);
                                mContext.startActivity(intent);
                            } else {
                                // The read record and log happen only on the detail path; custom
                                // ads are marked read in memory but not stored.
                                insertReadDB(articleInfo);
                                DLog.d("articleInfo", articleInfo.title + "_" + articleInfo.id);
                                Intent detailIntent = new Intent(mContext, ArticleDetailActivity.class);
                                detailIntent.putExtra("articleInfo", articleInfo);
                                detailIntent.putExtra("channelName", channelName);
                                if(adapterType != type_recommend) {
                                    detailIntent.putExtra("position", position);
                                    ((Activity)mContext).startActivityForResult(detailIntent,5001);
                                }else {
                                    mContext.startActivity(detailIntent);
                                }
                            }
                        }
                    }
                });

                // Image slots 2 and 3 are only loaded when that many URLs exist; an unused slot of
                // a recycled holder is cleared so it does not keep an older article's image.
                if (articleInfo.images.size() > 0 ) {
                    mHolder1.ll_image_layout.setVisibility(View.VISIBLE);
                    Glide.with(mContext).load(articleInfo.images.get(0)).into(mHolder1.iv_image_1);
                    if (articleInfo.images.size() > 1) {
                        Glide.with(mContext).load(articleInfo.images.get(1)).into(mHolder1.iv_image_2);
                    } else {
                        Glide.clear(mHolder1.iv_image_2);
                    }
                    if (articleInfo.images.size() > 2) {
                        Glide.with(mContext).load(articleInfo.images.get(2)).into(mHolder1.iv_image_3);
                    } else {
                        Glide.clear(mHolder1.iv_image_3);
                    }
                } else {
                    mHolder1.ll_image_layout.setVisibility(View.GONE);
                }
                mHolder1.tv_title.setText(articleInfo.title);
                mHolder1.tv_title.setSelected(articleInfo.read);
                mHolder1.tv_source.setText(articleInfo.source);
                articleInfo.timeStr = DateUtils.parseArticleTime(DateUtils.parseDateToLong(articleInfo.publish_time));
                mHolder1.tv_time.setText(articleInfo.timeStr);

                mHolder1.tv_comment.setVisibility(View.GONE);
                mHolder1.tv_ad_flag.setVisibility(View.GONE);
                // Same ad-mark rule as the single-image row: pinned rows with topType 2 or 3 only.
                if(articleInfo.top){
                    if (articleInfo.topType == 2 || articleInfo.topType == 3){
                        mHolder1.iv_ad_flag.setVisibility(View.VISIBLE);
                        mHolder1.iv_ad_flag.setImageResource(R.drawable.ad_mark);
                    }else {
                        mHolder1.iv_ad_flag.setVisibility(View.GONE);
                    }
                }else{
                    mHolder1.iv_ad_flag.setVisibility(View.GONE);
                }

                // Time stays visible and the close icon hidden for every row of this layout.
                mHolder1.tv_time.setVisibility(View.VISIBLE);
                mHolder1.iv_close.setVisibility(View.GONE);
                if (position + 1 < getItemCount() && getTotalList().get(position + 1).type == -1) {
                    mHolder1.divider.setVisibility(View.GONE);
                } else {
                    mHolder1.divider.setVisibility(View.VISIBLE);
                }
                if(articleInfo.top){
                    mHolder1.tv_top_flag.setVisibility(View.VISIBLE);
                }else {
                    mHolder1.tv_top_flag.setVisibility(View.GONE);
                }
                break;
            case 2:
                // Big-image rows have no pinned branch in their click handler, so a pinned item
                // here is treated like any other article.
                final ViewHolder2 mHolder2 = (ViewHolder2) holder;
                mHolder2.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (articleInfo.isCustomAd) {
                            Intent intent = new Intent(mContext, AdWebViewActivity.class);
                            intent.putExtra("url", articleInfo.url);
                            mContext.startActivity(intent);
                        } else {
                            articleInfo.read = true;
                            mHolder2.tv_title.setSelected(true);
                            insertReadDB(articleInfo);
                            DLog.d("articleInfo", articleInfo.title + "_" + articleInfo.id);

                            Intent detailIntent = new Intent(mContext, ArticleDetailActivity.class);
                            detailIntent.putExtra("articleInfo", articleInfo);
                            detailIntent.putExtra("channelName", channelName);
                            if(adapterType != type_recommend) {
                                detailIntent.putExtra("position", position);
                                ((Activity)mContext).startActivityForResult(detailIntent,5001);
                            }else {
                                mContext.startActivity(detailIntent);
                            }
                        }
                    }
                });
                // The image is loaded only when a URL exists. Otherwise the view is left as the
                // recycled holder had it.
                if (articleInfo.images.size() > 0) {
                    Glide.with(mContext).load(articleInfo.images.get(0)).into(mHolder2.iv_image);
                }
                articleInfo.timeStr = DateUtils.parseArticleTime(DateUtils.parseDateToLong(articleInfo.publish_time));
                mHolder2.tv_time.setText(articleInfo.timeStr);
                mHolder2.tv_title.setText(articleInfo.title);
                mHolder2.tv_title.setSelected(articleInfo.read);
                mHolder2.tv_source.setText(articleInfo.source);
                // The close icon is always hidden; the divider uses the same next-row test as the
                // other layouts.
                mHolder2.iv_close.setVisibility(View.GONE);
                if (position + 1 < getItemCount() && getTotalList().get(position + 1).type == -1) {
                    mHolder2.divider.setVisibility(View.GONE);
                } else {
                    mHolder2.divider.setVisibility(View.VISIBLE);
                }
                if(articleInfo.top){
                    mHolder2.tv_top_flag.setVisibility(View.VISIBLE);
                }else {
                    mHolder2.tv_top_flag.setVisibility(View.GONE);
                }
                break;
            case 3:
                // Ad rows show the ad SDK's own view inside a container rather than fields filled
                // from the model.
                final ViewHolder3 adHolder = (ViewHolder3) holder;
                // the ad view is already attached to this holder
                if (adHolder.ad_container.getChildCount() > 0) {
                    if (adHolder.ad_container.getChildAt(0) == articleInfo.nativeAdInfo.adViewGroup) {
                        // Returning early also skips setting the show listener and the divider for
                        // this bind.
                        return;
                    } else {
                        // The container held another ad's view from a previous binding of this
                        // recycled holder.
                        adHolder.ad_container.removeAllViews();
                    }
                }
                // A view can have only one parent and Android throws if a view with a parent is
                // added again, so the ad view is first detached from any holder that showed it
                // before.
                if(articleInfo.nativeAdInfo.adViewGroup.getParent() != null){
                    ((ViewGroup)articleInfo.nativeAdInfo.adViewGroup.getParent()).removeView(articleInfo.nativeAdInfo.adViewGroup);
                }
                adHolder.ad_container.addView(articleInfo.nativeAdInfo.adViewGroup);
                // Called after the view is attached, so the ad helper sees it in place. The
                // listener set next lets the ad take its own row out of articleInfoAll, which
                // redraws the whole list.
                articleInfo.nativeAdInfo.viewShow(articleInfo, null);
                articleInfo.nativeAdInfo.setOnAdShowListener(new NativeAdInfo.OnAdShowListener() {
                    @Override
                    public void removeItem(View item,ArticleInfo articleInfo) {
                        articleInfoAll.remove(articleInfo);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onClick(ArticleInfo articleInfo) {

                    }
                });
                if (position + 1 < getItemCount() && getTotalList().get(position + 1).type == -1) {
                    adHolder.divider.setVisibility(View.GONE);
                } else {
                    adHolder.divider.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                // Video rows show a thumbnail, title and source only; their click handler is set
                // to do nothing.
                final ViewHolder4 videoHolder = (ViewHolder4) holder;
                if (articleInfo.images.size() > 0) {
                    // The URL is passed as a Uri here, while the other layouts hand Glide the
                    // string directly.
                    Glide.with(mContext).load(Uri.parse(articleInfo.images.get(0))).into(videoHolder.iv_image);
                    videoHolder.iv_image.setVisibility(View.VISIBLE);
                } else {
                    videoHolder.iv_image.setVisibility(View.GONE);
                }
                videoHolder.tv_title.setText(articleInfo.title);
                // Unlike the article layouts, this row shows read state by disabling the title,
                // not by selecting it.
                videoHolder.tv_title.setEnabled(!articleInfo.read);
                videoHolder.tv_source.setText(articleInfo.source);
                videoHolder.tv_play_count.setVisibility(View.GONE);
                // The empty listener still makes the row clickable but takes no action.
                videoHolder.contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                break;
        }
    }

    /**
     * Each call starts its own thread so the database write stays off the main thread. Nothing
     * waits for it or reports a failure.
     */
    private void insertReadDB(final ArticleInfo articleInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReadDBUtils.add(mContext, articleInfo);
            }
        }).start();
    }

    @Override
    public int getItemCount() {
        // In list mode pinned rows are counted ahead of the main list, matching the offset in
        // getItemViewType and onBindViewHolder.
        if(adapterType == type_list) {
            return topArticleInfos.size() + articleInfoAll.size();
        }else{
            return articleInfoAll.size();
        }
    }

    /**
     * The view type is the model's own type field. -1 is the refresh marker, 0 to 4 are row
     * layouts, and 3 is a native ad container. Any other value falls to the default case of
     * onCreateViewHolder, an empty row.
     */
    @Override
    public int getItemViewType(int position) {
        if(adapterType == type_list) {
            if(topArticleInfos.size() > 0 && topArticleInfos.size() > position){
                return topArticleInfos.get(position).type;
            }else {
                return articleInfoAll.get(position - topArticleInfos.size()).type;
            }
        }else {
            return articleInfoAll.get(position).type;
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes for a row whenever rows before it are
        // inserted or removed.
        return position;
    }

    /**
     * Holder for type 0, a single image beside the title. Every view is looked up once here so
     * binding does not search the tree again.
     */
    private class ViewHolder0 extends RecyclerView.ViewHolder {
        private ViewGroup contentView;
        private TextView tv_title;
        private ImageView iv_image;
        private TextView tv_source;
        private TextView tv_time;
        private TextView tv_comment;
        private ImageView iv_close;
        private ImageView iv_ad_flag;
        private TextView tv_ad_flag;
        private TextView tv_top_flag;
        private View divider;

        private ViewHolder0(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            tv_title = itemView.findViewById(R.id.tv_title);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_source = itemView.findViewById(R.id.tv_source);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_comment = itemView.findViewById(R.id.tv_comment);
            iv_close = itemView.findViewById(R.id.iv_close);
            iv_ad_flag = itemView.findViewById(R.id.iv_ad_flag);
            tv_ad_flag = itemView.findViewById(R.id.tv_ad_flag);
            tv_top_flag = itemView.findViewById(R.id.tv_top_flag);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Holder for type 1, up to three images in a row; ll_image_layout is hidden as a whole when
     * the article has no images.
     */
    private class ViewHolder1 extends RecyclerView.ViewHolder {
        private ViewGroup contentView;
        private TextView tv_title;
        private View ll_image_layout;
        private ImageView iv_image_1;
        private ImageView iv_image_2;
        private ImageView iv_image_3;
        private TextView tv_source;
        private TextView tv_time;
        private TextView tv_comment;
        private ImageView iv_close;
        private TextView tv_ad_flag;
        private ImageView iv_ad_flag;
        private TextView tv_top_flag;
        private View divider;

        private ViewHolder1(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            tv_title = itemView.findViewById(R.id.tv_title);
            ll_image_layout = itemView.findViewById(R.id.ll_image_layout);
            iv_image_1 = itemView.findViewById(R.id.iv_image_1);
            iv_image_2 = itemView.findViewById(R.id.iv_image_2);
            iv_image_3 = itemView.findViewById(R.id.iv_image_3);
            tv_source = itemView.findViewById(R.id.tv_source);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_comment = itemView.findViewById(R.id.tv_comment);
            iv_close = itemView.findViewById(R.id.iv_close);
            tv_ad_flag = itemView.findViewById(R.id.tv_ad_flag);
            iv_ad_flag = itemView.findViewById(R.id.iv_ad_flag);
            tv_top_flag = itemView.findViewById(R.id.tv_top_flag);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Holder for type 2, one large image.
     */
    private class ViewHolder2 extends RecyclerView.ViewHolder {
        private ViewGroup contentView;
        private TextView tv_title;
        private ImageView iv_image;
        private TextView tv_source;
        private TextView tv_time;
        private ImageView iv_close;
        private TextView tv_ad_flag;
        private ImageView iv_ad_flag;
        private TextView tv_top_flag;
        private View divider;

        private ViewHolder2(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            tv_title = itemView.findViewById(R.id.tv_title);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_source = itemView.findViewById(R.id.tv_source);
            tv_time = itemView.findViewById(R.id.tv_time);
            iv_close = itemView.findViewById(R.id.iv_close);
            tv_ad_flag = itemView.findViewById(R.id.tv_ad_flag);
            iv_ad_flag = itemView.findViewById(R.id.iv_ad_flag);
            tv_top_flag = itemView.findViewById(R.id.tv_top_flag);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Holder for type 3: an empty container the ad view is added to at bind time, plus the
     * divider.
     */
    private class ViewHolder3 extends RecyclerView.ViewHolder {
        private ViewGroup ad_container;
        private View divider;

        private ViewHolder3(View itemView) {
            super(itemView);
            ad_container = itemView.findViewById(R.id.ad_container);
            divider = itemView.findViewById(R.id.divider);
        }
    }

    /**
     * Holder for type 4, video rows.
     */
    private class ViewHolder4 extends RecyclerView.ViewHolder {
        private View contentView;
        private TextView tv_title;
        private ImageView iv_image;
        private TextView tv_source;
        private TextView tv_play_count;

        private ViewHolder4(View itemView) {
            super(itemView);
            contentView = itemView.findViewById(R.id.content_view);
            tv_title = itemView.findViewById(R.id.tv_title);
            iv_image = itemView.findViewById(R.id.iv_image);
            tv_source = itemView.findViewById(R.id.tv_source);
            tv_play_count = itemView.findViewById(R.id.tv_play_count);
        }
    }

    /**
     * Fallback holder wrapping the empty view made for unknown types; it has no fields to bind.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        private ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for the type -1 marker row, whose only field is the tappable caption.
     */
    private class RefreshViewHolder extends RecyclerView.ViewHolder{
        private TextView tv_title;

        private RefreshViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
        }
    }
}
