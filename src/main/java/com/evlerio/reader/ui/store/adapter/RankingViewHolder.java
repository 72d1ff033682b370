/*
 * Binds the ranking block, a stack of up to five two-book rows. After inflation it collects one
 * Horizontal2RankingViewHolder per row view found in the layout, in layout order. On bind, row i
 * gets the i-th item and its own index so that its books can be numbered from it.
 */
package com.evlerio.reader.ui.store.adapter;

import android.view.View;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.data.RankingItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;
import com.evlerio.store.R;

import java.util.ArrayList;
import java.util.List;

public class RankingViewHolder extends BaseViewHolder<RankingItem> {
    private final List<Horizontal2RankingViewHolder> mHolders = new ArrayList<>();

    public RankingViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                addHolder(getViewHolder(R.id.store__feed_ranking_2item_1));
                addHolder(getViewHolder(R.id.store__feed_ranking_2item_2));
                addHolder(getViewHolder(R.id.store__feed_ranking_2item_3));
                addHolder(getViewHolder(R.id.store__feed_ranking_2item_4));
                addHolder(getViewHolder(R.id.store__feed_ranking_2item_5));
            }
        });
    }

    /**
     * Returns null when the layout lacks this id. addHolder then skips it, so mHolders may hold
     * fewer than five rows and later rows move up one index.
     */
    private Horizontal2RankingViewHolder getViewHolder(int resId) {
        final View horizontal2ItemView = itemView.findViewById(resId);
        if (horizontal2ItemView == null) {
            return null;
        }
        return new Horizontal2RankingViewHolder(horizontal2ItemView);
    }

    private void addHolder(Horizontal2RankingViewHolder holder) {
        if (holder != null) {
            mHolders.add(holder);
        }
    }

    @Override
    public void onBindView(RankingItem data) {
        super.onBindView(data);
        // Null or empty data returns early, so every row keeps its previous content and
        // visibility.
        if (data == null || data.getFictionItems().isEmpty()) {
            return;
        }
        List<Horizontal2FictionItem> fictionItems = data.getFictionItems();
        int itemSize = fictionItems.size();
        for (int i = 0; i < mHolders.size(); i++) {
            if (i < itemSize) {
                mHolders.get(i).getView().setVisibility(View.VISIBLE);
                // Example: index 2 makes this row show ranks 5 and 6 in its two slots.
                mHolders.get(i).setRankNum(i);
                mHolders.get(i).bindView(fictionItems.get(i));
            } else {
                // Rows with no matching item are collapsed with GONE so they take no space.
                mHolders.get(i).getView().setVisibility(View.GONE);
            }
        }
    }
}
