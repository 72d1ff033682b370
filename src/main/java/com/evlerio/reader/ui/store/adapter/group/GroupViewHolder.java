/*
 * Binds a group header row: the title text, an optional title image, a "more" link and the
 * exchange button. View lookups happen in a callback that runs after the layout inflates, so
 * onBindView needs that callback to have run first. The exchange button is handed to a
 * GroupExchangeViewDelegate, which gets this holder so it can read adapter positions.
 */
package com.evlerio.reader.ui.store.adapter.group;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.store.R;

public class GroupViewHolder extends BaseViewHolder<GroupItem> {
    private TextView mTitle;
    private TextView mMore;
    private ImageView mTitleImg;
    private GroupExchangeViewDelegate mDelegate;

    public GroupViewHolder(@NonNull final View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mTitle = itemView.findViewById(R.id.store_feed_book_list_title);
                mMore = itemView.findViewById(R.id.store_feed_book_list_more);
                mMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads mData when the click happens, so the click reports the group bound
                        // at that moment, not the one present at setup.
                        onGroupInfoClick(mData);
                    }
                });
                mTitleImg = itemView.findViewById(R.id.store_feed_book_list_title_img);
                mDelegate = new GroupExchangeViewDelegate(GroupViewHolder.this, itemView.findViewById(R.id.store_feed_book_list_exchange));
            }
        });
    }

    @Override
    public void onBindView(GroupItem viewData) {
        super.onBindView(viewData);
        // A null or empty title hides the text view instead of leaving a blank line.
        mTitle.setVisibility(TextUtils.isEmpty(mData.title) ? View.GONE : View.VISIBLE);
        mTitle.setText(mData.title);
        mMore.setVisibility(mData.hasMore ? View.VISIBLE : View.GONE);
        // viewData is passed where an AdItem is expected; the delegate reads its exchange flag and
        // child count.
        mDelegate.bindView(viewData);
        // This is the only view checked for null, so a layout without the title image still binds.
        if (mTitleImg != null) {
            // A resource id of 0 or less means there is no title image, so the view is hidden.
            if (mData.mTitleRes > 0) {
                mTitleImg.setVisibility(View.VISIBLE);
                mTitleImg.setImageResource(mData.mTitleRes);
            } else {
                mTitleImg.setVisibility(View.GONE);
            }
        }
    }
}
