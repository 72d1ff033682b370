/*
 * Supplies a web list view with book rows from mBooksList, plus its loading, empty and error
 * views. Load-more requests pass their offset on to the DataLoadListener, and the caller then
 * hands back the full list through setDataList. Each row shows title, author, summary, price and a
 * cover fetched with Glide, and a failed cover load is tried once more without the disk cache.
 */
package com.evlerio.home.store.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.evlerio.common.DisplayUtil;
import com.evlerio.common.ui.ErrorView;
import com.evlerio.core.net.UriUtils;
import com.evlerio.home.R;
import com.evlerio.home.domain.BookUiUtils;
import com.evlerio.home.domain.store.StoreBookBaseInfo;
import com.evlerio.reader.ui.general.DkWebListView;

import java.util.LinkedList;
import java.util.List;

public class StoreBookAdapter extends DkWebListView.ListAdapter {

    private final Context mContext;
    private List<StoreBookBaseInfo> mBooksList = new LinkedList<>();
    private final DataLoadListener mListener;

    public StoreBookAdapter(Context context, DataLoadListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }


    /**
     * Replaces the whole list rather than adding to it, so the caller must pass every book loaded
     * so far; it does not refresh the view itself.
     */
    public synchronized void setDataList(List<StoreBookBaseInfo> books) {
        mBooksList.clear();
        mBooksList.addAll(books);
    }


    public interface DataLoadListener {
        void loadMore(int offset);
    }


    @Override
    public View getLoadingView(LayoutInflater inflater, View reusableView, ViewGroup root) {
        // A new loading view is inflated on each call and reusableView is ignored; the animation
        // is started here so it runs as soon as the view shows.
        View loadingView = inflater.inflate(R.layout.general__loading_view, root, false);
        View animationView = loadingView.findViewById(R.id.general__loading_animation__view);
        AnimationDrawable loadImage = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.general__loading__animation);
        animationView.setBackground(loadImage);
        loadImage.start();
        return loadingView;
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        View emptyView = LayoutInflater.from(mContext).inflate(R.layout.common__empty__view, parent, false);
        ViewGroup.LayoutParams params = emptyView.getLayoutParams();
        // The empty view is forced to full screen width and 800dp height, whatever the layout
        // declares.
        params.width = DisplayUtil.getScreenWidth(emptyView.getContext());
        params.height = DisplayUtil.dipToPX(emptyView.getContext(), 800.f);
        emptyView.setLayoutParams(params);
        return emptyView;
    }

    @Override
    public View getErrorView(LayoutInflater inflater, View reusableView, ViewGroup root) {
        // An existing ErrorView is reused as is, so its click listener is set only once.
        if (reusableView instanceof ErrorView) {
            return reusableView;
        }
        ErrorView errorView = new ErrorView(root.getContext());
        errorView.getRefreshView().setOnClickListener(v -> {

            // A refresh tap sends a broadcast so that a receiver can reload the books, then asks
            // the list to redraw.
            Intent intent = new Intent("com.dangdang.reader.broadcast.refresh.categorybooklist");
            mContext.sendBroadcast(intent);
            notifyItemsChanged();
        });
        return errorView;
    }

    @Override
    protected void onLoadMoreItems(int offset) {
        mListener.loadMore(offset);
    }

    /**
     * Left empty, so clearing through the list view leaves mBooksList as it was until setDataList
     * is called.
     */
    @Override
    protected void onClearAllItems() {

    }

    @Override
    public int getItemCount() {
        return mBooksList.size();
    }

    @Override
    public Object getItem(int position) {
        return mBooksList.get(position);
    }

    public int getItemHeight() {
        // A cell inflated with no parent and measured with unconstrained specs gives its natural
        // height, without any limits from a real list.
        View view = LayoutInflater.from(mContext).inflate(R.layout.store__more_book_list__cell, null);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every field below is set again for each position to avoid
        // showing stale data.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.store__more_book_list__cell, parent, false);
        }


        TextView titleLable = convertView.findViewById(R.id.store__list_cell__title);
        final StoreBookBaseInfo itemInfo = mBooksList.get(position);
        titleLable.setText(itemInfo.mTitle);

        setPriceLabel(convertView, itemInfo);

        ImageView coverImage = convertView.findViewById(R.id.store__list__common_item_view_cover);
        final ImageView cover = coverImage;
        // The first attempt caches the source image on disk; onException retries the same cover
        // with disk caching off, and returning false leaves Glide's own failure handling in place.
        Glide.with(mContext)
                .load(UriUtils.convertCoverUri(itemInfo.mCoverUri))
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.general__shared__default_cover)
                .listener(new RequestListener<String, GlideDrawable>() {

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        Glide.with(mContext)
                                .load(UriUtils.convertCoverUri(itemInfo.mCoverUri))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .placeholder(R.drawable.general__shared__default_cover)
                                .into(cover);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(cover);


        TextView lableName = convertView.findViewById(R.id.store__list_cell__author_label);
        // A null or empty author clears the label, so a recycled row does not keep the previous
        // author.
        if (itemInfo.mAuthor == null || itemInfo.mAuthor.length() <= 0)
            lableName.setText("");
        else
            lableName.setText(itemInfo.mAuthor);

        TextView contentTextView = convertView.findViewById(R.id.store__list_cell__summary);
        contentTextView.setText(itemInfo.mSummary);

        return convertView;
    }

    /**
     * Price labels are changed only when checkBookId accepts the id; otherwise both labels keep
     * their current state.
     */
    private void setPriceLabel(View readWrapper, StoreBookBaseInfo book) {
        if (readWrapper == null || book == null) {
            return;
        }

        if (BookUiUtils.checkBookId(book.mBookId)) {
            TextView priceTextView = readWrapper.findViewById(R.id.store__list_cell__price_label);
            TextView newPriceTextView = readWrapper.findViewById(R.id.store__list_cell__new_price_label);
            // A positive new price that differs from the list price shows both prices, with the
            // old one struck through; for example, price 30 and new price 20 show 30 struck
            // through next to 20.
            if (book.mNewPrice.doubleValue() != book.mPrice && book.mNewPrice > 0) {
                String price = book.mPrice + mContext.getResources().getString(R.string.general__shared__unit_yuan);
                String newPrice = book.mNewPrice + mContext.getResources().getString(R.string.general__shared__unit_yuan);

                // The strike flag is OR-ed in so the paint's other flags stay set.
                priceTextView.getPaint().setFlags(priceTextView.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                priceTextView.setVisibility(View.VISIBLE);
                newPriceTextView.setVisibility(View.VISIBLE);

                priceTextView.setText(price);
                newPriceTextView.setText(newPrice);
            } else {
                // With no discount, only the single label is shown: the price when it is positive,
                // or the free text when it is zero or below.
                newPriceTextView.setVisibility(View.VISIBLE);
                if (book.mPrice > 0) {
                    String price = book.mPrice + mContext.getResources().getString(R.string.general__shared__unit_yuan);
                    newPriceTextView.setText(price);
                } else {
                    newPriceTextView.setText(mContext.getString(R.string.store__shared__free));
                }

                priceTextView.setVisibility(View.GONE);
            }
        }
    }


}
