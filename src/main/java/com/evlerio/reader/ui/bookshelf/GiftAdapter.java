/*
 * Feeds a paged list view with redeemed gift books, one row each with cover, highlighted title,
 * optional author line, used or unused tag and received date. The view and GiftFeature share a
 * single list: load calls hand it to the feature to fill, and the count, group and item methods
 * read it. All items form one group. With nothing to show, the empty view links into the store.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.cloud.DkCloudRedeemFund;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.DkWebListView;
import com.evlerio.reader.ui.general.EmptyViewPresenter;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

import java.util.LinkedList;
import java.util.List;

public class GiftAdapter extends DkWebListView.ListAdapter {

    /**
     * Also cast to Context for inflation and resources, so the object passed in must be a Context
     * as well.
     */
    private ManagedContextBase mContext;

    private String mHighlightWord = "";

    private final GiftFeature mGiftFeature;
    private List<DkCloudRedeemFund> mRedeemFundInfos = new LinkedList<DkCloudRedeemFund>();

    public GiftAdapter(ManagedContextBase context) {
        mContext = context;
        mGiftFeature = mContext.queryFeature(GiftFeature.class);
    }

    public void setData(List<DkCloudRedeemFund> redeemFundInfos, String highlightWord) {
        // A different list causes the old one to be emptied before it is replaced, which also
        // clears it for anyone else holding it; passing the current list again keeps its contents.
        if (redeemFundInfos != mRedeemFundInfos) {
            mRedeemFundInfos.clear();
        }

        mRedeemFundInfos = redeemFundInfos;
        mHighlightWord = highlightWord;

        notifyItemsChanged();
    }

    public List<DkCloudRedeemFund> getData() {
        return mRedeemFundInfos;
    }

    @Override
    public int getGroupCount() {
        // No group for an empty list, otherwise one group holding every item.
        return mRedeemFundInfos.size() == 0 ? 0 : 1;
    }

    @Override
    public int getGroupSize(int index) {
        return mRedeemFundInfos.size();
    }

    @Override
    public int getItemCount() {
        return mRedeemFundInfos.size();
    }

    @Override
    protected void onClearAllItems() {
        mRedeemFundInfos.clear();
    }

    @Override
    protected boolean onLoadItemUpdates() {
        // A full reload requests 50 entries from offset 0 into the shared list and returns true
        // whatever arrives.
        mGiftFeature.getBookData(0, 50, mRedeemFundInfos);
        return true;
    }

    @Override
    public DkCloudRedeemFund getItem(int index) {
        return mRedeemFundInfos.get(index);
    }

    @Override
    protected void onLoadMoreItems(int count) {
        // The current count is the next offset: with 50 loaded and count 20, entries 50 to 69 are
        // requested.
        mGiftFeature.getBookData(getItemCount(), count, mRedeemFundInfos);
    }

    @Override
    public View getGroupTitleView(int groupIndex, View convertView, ViewGroup parent) {
        View convert = null;
        if (convertView == null)
            convert = LayoutInflater.from((Context) mContext).inflate(
                    R.layout.personal__personal_redeem_listview__header, parent, false);
        else
            convert = convertView;

        return convert;
    }

    @Override
    public View getItemView(int index, View convertView, ViewGroup parent) {
        return getItemView(index, convertView, parent, false);
    }

    public View getItemView(int index, View convertView, ViewGroup parent, boolean isFirstChild) {
        View convert = convertView;
        // A recycled view without the cover child belongs to another layout, so a fresh item view
        // is inflated instead.
        if (convert == null || convert.findViewById(R.id.personal__personal_redeem_item_view__cover) == null)
            convert = LayoutInflater.from((Context) mContext).inflate(R.layout.personal__personal_redeem_item_view,
                    parent, false);

        // The single-argument overload always passes false, so ordinary rows hide the embedded
        // group title.
        if (isFirstChild) {
            convert.findViewById(R.id.personal__personal_redeem_item_view__group_title).setVisibility(View.VISIBLE);
        } else {
            convert.findViewById(R.id.personal__personal_redeem_item_view__group_title).setVisibility(View.GONE);
        }

        int highlightColor = ((Context) mContext).getResources().getColor(R.color.general__shared__ed6c00);

        DkCloudRedeemFund book = getItem(index);
        final BookCoverView bookCoverView = (BookCoverView) convert.findViewById(R.id.personal__personal_redeem_item_view__cover);
        TextView tvTitle = (TextView) convert.findViewById(R.id.personal__personal_redeem_item_view__title);
        TextView tvAuthor = (TextView) convert.findViewById(R.id.personal__personal_redeem_item_view__author);

        bookCoverView.setOnlineCoverUri(book.getBookCoverUrl());
        bookCoverView.setDefaultCoverData(book.getTitle());
        bookCoverView.setCoverFrameStyle();

        tvTitle.setText(ReaderUi.highlightString(book.getTitle(), mHighlightWord, highlightColor));

        // An empty or null name line hides the author view rather than leaving a blank line.
        if (TextUtils.isEmpty(book.getNameLine())) {
            tvAuthor.setVisibility(View.GONE);
        } else {
            tvAuthor.setVisibility(View.VISIBLE);
            tvAuthor.setText(book.getNameLine());
        }

        TextView mState = (TextView) convert.findViewById(R.id.personal__personal_redeem_item_view__state);
        // Used gifts show the received label on an orange tag, unused ones the unused label on a
        // grey tag.
        if (book.isUsed()) {
            mState.setText(R.string.personal__personal_redeem_item_view__status_received);
            mState.setBackgroundResource(R.drawable.personal__purchased_book_item__tag_background_orange);
        } else {
            mState.setBackgroundResource(R.drawable.personal__purchased_book_item__tag_background_grey);
            mState.setText(R.string.personal__personal_redeem_item_view__status_unused);
        }
        TextView date = (TextView) convert.findViewById(R.id.personal__personal_redeem_item_view__date);
        // Each item needs a non-null received time, since its millisecond value is formatted here.
        date.setText(ReaderUi.formatDate((Context) mContext, book.getReceivedTime().getTime(), false));
        return convert;
    }

    @Override
    public View getEmptyView(View convertView, ViewGroup parent) {
        // A new presenter and view are built on every call; convertView is ignored.
        EmptyViewPresenter emptyViewPresenter = new EmptyViewPresenter((Context) mContext);
        emptyViewPresenter.setFirstLineText(R.string.personal__personal_redeems_view__empty_first_line);
        emptyViewPresenter.getEmptyView().findViewById(R.id.general__emtpy_view__line_2).setVisibility(View.GONE);
        TextView txtThird = (TextView) emptyViewPresenter.getEmptyView().findViewById(R.id.general__emtpy_view__line_3);
        txtThird.setVisibility(View.VISIBLE);
        txtThird.setText(R.string.personal__personal_redeems_view__empty_second_line);
        txtThird.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ReaderFeature readerFeature = mContext.queryFeature(ReaderFeature.class);
                readerFeature.navigate("evlerio-reader://store", null, false, null);
            }
        });

        return emptyViewPresenter.getEmptyView();
    }
}
