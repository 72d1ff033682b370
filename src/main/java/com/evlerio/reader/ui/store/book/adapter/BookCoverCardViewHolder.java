/*
 * Binds a book cover card: the cover image plus either a ranking image or a text or image tag
 * chosen by BookTag. For tag type 9 the tag image URL is kept on the item as duUrl; when it is
 * empty, a WebSession fetches it once, stores it on the item and shows it only if the holder still
 * holds that item. Views are resolved after inflation, and every bind resets the optional views
 * before turning on the ones the item needs.
 */
package com.evlerio.reader.ui.store.book.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.ui.store.BookTag;
import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.book.DuImgServce;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.store.R;

public class BookCoverCardViewHolder extends BaseImageViewHolder<BookInfoItem> {
    private ImageView mCoverImg;
    private TextView mLabelTv;
    private LinearLayout mLabelLayout;
    private ImageView mLabelImg;
    private ImageView mTagImg;

    public BookCoverCardViewHolder(View bookCardView) {
        super(bookCardView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mCoverImg = bookCardView.findViewById(R.id.store__feed_book_common_cover);
                mLabelTv = bookCardView.findViewById(R.id.store__feed_book_common_label);
                mLabelLayout = bookCardView.findViewById(R.id.store__feed_book_common_layout_label);
                mLabelImg = bookCardView.findViewById(R.id.store__feed_book_common_img_label);
                mTagImg = bookCardView.findViewById(R.id.store__feed_book_common_img);
            }
        });
    }

    @Override
    public void onBindView(BookInfoItem item) {
        super.onBindView(item);
        // A null item hides the whole card, so a recycled holder never shows a previous book.
        if (item == null) {
            mRootView.setVisibility(View.GONE);
            return;
        }
        mRootView.setVisibility(View.VISIBLE);
        // Both views are hidden up front because holders are reused; the branches below make
        // visible only what this item needs.
        mLabelLayout.setVisibility(View.GONE);
        mTagImg.setVisibility(View.GONE);
        bindImageView(item.getCover(), mCoverImg);

        // A positive ranking drawable id replaces the text label with that image.
        if (item.getRankingRes() > 0){
            mLabelTv.setVisibility(View.GONE);
            mTagImg.setVisibility(View.VISIBLE);
            mTagImg.setImageResource(item.getRankingRes());
        } else {
            mLabelTv.setVisibility(View.VISIBLE);
            BookTag bookTag = BookTag.getBookTag(item);
            if (null != bookTag && !item.hideTag(bookTag)) {
                // For tag type 8 the tag string resource is a format pattern, filled with
                // bookTag.otherInfo.
                if(bookTag.type == 8) {
                    mLabelTv.setBackgroundResource(bookTag.drawableId);
                    mLabelTv.setText(String.format(mContext.getResources().getString(bookTag.tagId), bookTag.otherInfo));
                } else if(bookTag.type == 9) {
                    mLabelTv.setVisibility(View.GONE);
                    if(TextUtils.isEmpty(item.duUrl)) {
                        checkAccountStatus(item);
                    } else {
                        mLabelLayout.setVisibility(View.VISIBLE);
                        bindImageView(item.duUrl, mLabelImg);
                    }
                } else {
                    mLabelTv.setBackgroundResource(bookTag.drawableId);
                    mLabelTv.setText(mContext.getResources().getString(bookTag.tagId));
                }
            } else {
                mLabelTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * requestState 1 marks a request in flight, so binding the same item again before it ends
     * starts no second request. Success and failure both reset it to 0, so an item whose duUrl is
     * still empty is fetched again on its next bind.
     */
    void checkAccountStatus(final BookInfoItem bookInfoItem) {
        if (1 == bookInfoItem.requestState) {
            return;
        }
        bookInfoItem.requestState = 1;
        new WebSession() {
            String res = null;
            @Override
            protected void onSessionTry() throws Exception {
                // This runs inside the session's try step; the transformed URL is stored on the
                // item, so later binds read it through duUrl without a new request.
                res = new DuImgServce(this).getImgUrl(bookInfoItem.du);
                bookInfoItem.duUrl = urlTransform(res);
            }

            @Override
            protected void onSessionSucceeded() {
                bookInfoItem.requestState = 0;
                // The holder may have been bound to another item while the request ran; the image
                // is shown only if it still holds this one.
                if (bookInfoItem == mData) {
                    mLabelLayout.setVisibility(View.VISIBLE);
                    bindImageView(bookInfoItem.duUrl, mLabelImg);
                }
            }

            @Override
            protected void onSessionFailed() {
                bookInfoItem.requestState = 0;
            }
        }.open();
    }

    /**
     * Replaces every "jpeg" in the URL with "png", e.g. "cover.jpeg" becomes "cover.png". A null
     * or empty result gives null, which leaves duUrl empty so a later bind requests it again.
     */
    private String urlTransform(String url) {
        if(!TextUtils.isEmpty(url)) {
            return url.replace("jpeg", "png");
        }
        return null;
    }

    @Override
    protected boolean enableClick() {
        return true;
    }
}
