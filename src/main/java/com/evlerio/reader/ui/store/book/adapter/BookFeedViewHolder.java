/*
 * Binds a book feed row, taking its title, summary, action type, authors and reason from the item
 * itself. It builds on the multi-title card and then adjusts it. For pay or cart actions the
 * author line shows the price. When an action exists, the action view replaces the third line. A
 * recommendation reason replaces the subtitle and moves the author line to a different top margin.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.store.R;

public class BookFeedViewHolder extends BookCoverMultTitleCardViewHolder {
    private TextView mActionTv;
    private TextView mReasonTv;

    BookFeedViewHolder(View bookCardView) {
        super(bookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mActionTv = bookCardView.findViewById(R.id.store__feed_book_common_action);
                mReasonTv = bookCardView.findViewById(R.id.store__feed_book_reason_title);
            }
        });
    }

    @Override
    public void onBindView(BookInfoItem item) {
        // Everything shown is read from the item, so this path expects a non-null item.
        onBindView(item, item.getTitle(), item.getSummary(), item.getActionType(), item.getAuthors(), item.getReason());
    }

    protected void onBindView(final BookInfoItem item, String title, String summary, final String actionType, String authors, String reason) {
        super.onBindView(item, title, summary, authors);

        // For pay or cart actions with a nonzero price, the author line shows the price instead.
        // The action type may be null here.
        if(isPaymentAction(item) && 0.0 != item.price && null != mAuthorTv){
            mAuthorTv.setText(buildPrice(item.price, item.newPrice));
        }

        // The action view and the third-title line are toggled in opposite ways, so exactly one of
        // them is visible whenever both exist.
        if(!TextUtils.isEmpty(actionType) && null != mActionTv){
            refreshActionVisibility(true);
            StoreUtils.get().bindAction(mContext, mActionTv, item);
        } else {
            refreshActionVisibility(false);
        }

        // The reason and the subtitle take turns in the same spot, and the author's top margin
        // changes with them; both branches set every value, so a reused holder is fully reset.
        if (TextUtils.isEmpty(reason)) {
            mReasonTv.setVisibility(View.GONE);
            mSubtitleTv.setVisibility(View.VISIBLE);
            setAuthorViewMargins(mContext.getResources().getDimension(R.dimen.store__share__interval_15));
        } else {
            mReasonTv.setVisibility(View.VISIBLE);
            mSubtitleTv.setVisibility(View.GONE);
            mReasonTv.setText(reason);
            setAuthorViewMargins(mContext.getResources().getDimension(R.dimen.store__feed_book_reason_margin_top));
        }
    }

    private void setAuthorViewMargins(float margins) {
        // The cast requires the author view's parent to be a RelativeLayout; the float dimension
        // is cut to whole pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mAuthorTv.getLayoutParams();
        layoutParams.setMargins(0, (int) margins, 0, 0);
        mAuthorTv.setLayoutParams(layoutParams);
    }

    private boolean isPaymentAction(BookInfoItem item){
        // Calling equals on the literal keeps a null action type from throwing.
        return "pay".equals(item.getActionType()) || "cart".equals(item.getActionType());
    }

    private void refreshActionVisibility(boolean isVisible) {
        if(null != mActionTv){
            mActionTv.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        if(null != mThirdtitleTv){
            mThirdtitleTv.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
