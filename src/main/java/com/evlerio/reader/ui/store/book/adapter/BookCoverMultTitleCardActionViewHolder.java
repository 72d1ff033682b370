/*
 * Adds an action view to the multi-title book card. After the parent binds the texts, the action
 * view is shown and handed to StoreUtils when the item has an action type, and hidden otherwise.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.store.R;

public class BookCoverMultTitleCardActionViewHolder extends BookCoverMultTitleCardViewHolder {
    public TextView mActionTv;

    BookCoverMultTitleCardActionViewHolder(View bookCardView) {
        super(bookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mActionTv = bookCardView.findViewById(R.id.store__feed_book_common_action);
            }
        });
    }

    @Override
    public void onBindView(BookInfoItem item, String title, String subTitle, SpannableString goldenTitle, String rating) {
        super.onBindView(item, title, subTitle, goldenTitle, rating);
        // The else branch hides the view so that a reused holder does not keep the button of a
        // previous item; the null checks cover layouts that lack the action id.
        if (!TextUtils.isEmpty(item.getActionType()) && null != mActionTv){
            mActionTv.setVisibility(View.VISIBLE);
            StoreUtils.get().bindAction(mContext, mActionTv, item);
        } else {
            if (null != mActionTv){
                mActionTv.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
