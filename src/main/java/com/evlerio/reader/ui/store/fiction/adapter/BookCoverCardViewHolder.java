/*
 * Binds a book's cover plus one badge: a ranking image when the item has a ranking resource,
 * otherwise a text label with its own background. The views are looked up after inflation
 * finishes. The label and ranking views are null-checked, so subclasses can share this binding
 * with layouts that lack either view.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.reader.ui.store.adapter.BaseImageViewHolder;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.store.R;

/**
 * 通用的书籍封面卡片
 * 需要考虑排行榜的样式，如果是排行样式则只显示排行榜标签和封面，否则显示label
 *
 */
public class BookCoverCardViewHolder<T extends BookItem> extends BaseImageViewHolder<T> {

    //书籍封面
    private ImageView mCoverImg;
    //排行榜标签
    private ImageView mImgView;
    //书籍属性标签
    private TextView mLabelTv;

    public BookCoverCardViewHolder(final View bookCardView) {
        super(bookCardView);

        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mCoverImg = bookCardView.findViewById(R.id.store__feed_book_common_cover);
                mLabelTv = bookCardView.findViewById(R.id.store__feed_book_common_label);
                mImgView = bookCardView.findViewById(R.id.store__feed_book_common_img);
            }
        });
    }


    @Override
    public void onBindView(T data) {
        super.onBindView(data);
        // INVISIBLE rather than GONE keeps the card's space in the layout, so a slot with no data
        // still holds its place.
        if (data == null) {
            mRootView.setVisibility(View.INVISIBLE);
            return;
        }
        mRootView.setVisibility(View.VISIBLE);
        bindImageView(data.coverUrl, mCoverImg);
        // A positive resource id selects the ranking style; zero or a negative value falls through
        // to the label.
        if (data.getRankingRes() > 0) {
            //排行榜的情况，不展示label
            if (mLabelTv != null) {
                mLabelTv.setVisibility(View.GONE);
            }
            if (mImgView != null) {
                mImgView.setVisibility(View.VISIBLE);
                mImgView.setImageResource(data.getRankingRes());
            }
        } else {
            if (mImgView != null) {
                mImgView.setVisibility(View.GONE);
            }
            if (mLabelTv != null) {
                String text = data.getLabel(mContext);
                // bindHideableTextView handles showing the text, and the background is applied
                // only when there is text to sit behind.
                bindHideableTextView(text, mLabelTv);
                if (!TextUtils.isEmpty(text)){
                    mLabelTv.setBackgroundResource(data.getLabelBgResId(mContext));
                }
            }

        }

    }

    @Override
    protected boolean enableClick() {
        return true;
    }

}
