/*
 * Group row that combines a title, an exchange control and a nested AnnounceViewHolder that
 * rotates announcement titles. The nested holder shares this row's view and is not known to the
 * adapter. This class therefore forwards binding, recycling, visibility, attach, detach and
 * real-item-list updates to it. All nested objects are created after inflation. The forwarding
 * methods other than updateRealItemList expect that to have happened.
 */
package com.evlerio.reader.ui.store.fiction.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.adapter.group.GroupExchangeViewDelegate;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.fiction.data.GroupAnnounceItem;
import com.evlerio.store.R;

import java.util.List;

public class GroupAnnounceViewHolder extends BaseViewHolder<GroupAnnounceItem> {

    //标题
    TextView mTitle;

    /**
     * Drives the exchange view found in the layout and receives the whole group item on each bind.
     */
    private GroupExchangeViewDelegate mDelegate;

    /**
     * Created in the inflation runnable and null before it runs.
     */
    AnnounceViewHolder announceViewHolder;

    public GroupAnnounceViewHolder(@NonNull final View itemView, final @LayoutRes int announceLayout) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mDelegate = new GroupExchangeViewDelegate(GroupAnnounceViewHolder.this,
                        getView().findViewById(R.id.store_feed_book_list_exchange));
                // Built on this row's own root view, so it finds the switcher inside this layout.
                // setParentHolder makes it read its item at this row's adapter position.
                announceViewHolder = new AnnounceViewHolder(getView(), announceLayout);
                announceViewHolder.setParentHolder(GroupAnnounceViewHolder.this);
                // Hands over the list held at inflation time; later lists arrive through
                // updateRealItemList.
                announceViewHolder.updateRealItemList(mRealItemList);

                mTitle = getView().findViewById(R.id.store_feed_book_list_title);
            }
        });
    }

    @Override
    public void onBindView(GroupAnnounceItem data) {
        super.onBindView(data);
        bindHideableTextView(data.title, mTitle);
        mDelegate.bindView(data);
        // The nested holder receives only the announceItem part of the group.
        announceViewHolder.bindView(data.announceItem);

    }

    @Override
    protected void onViewRecycled() {
        super.onViewRecycled();
        announceViewHolder.notifyViewRecycled();
    }

    @Override
    protected void onViewVisible() {
        // Passing visibility on starts and stops rotation together with the row.
        announceViewHolder.onVisible();
    }

    @Override
    protected void onViewInvisible() {
        announceViewHolder.onInvisible();
    }

    @Override
    public void updateRealItemList(List<FeedItem> realItemList) {
        super.updateRealItemList(realItemList);
        // Guarded because a new list can arrive before inflation has created the nested holder.
        if (announceViewHolder != null) {
            announceViewHolder.updateRealItemList(realItemList);
        }
    }

    @Override
    public void onViewAttachedToWindow() {
        super.onViewAttachedToWindow();
        announceViewHolder.notifyViewAttachedToWindow();
    }

    @Override
    public void onViewDetachedFromWindow() {
        super.onViewDetachedFromWindow();
        announceViewHolder.notifyViewDetachedFromWindow();
    }

}
