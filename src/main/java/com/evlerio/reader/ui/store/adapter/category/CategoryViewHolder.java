/*
 * Shows a feed row of category entries as a grid of up to five columns inside a nested
 * RecyclerView. The constructor defers setup until the row is inflated, then creates the grid
 * manager, the list and its adapter. onBindView then adjusts the span count and hands the entry's
 * AdItem list to the adapter, which builds a CategoryItemViewHolder for each cell. onBindView
 * therefore depends on that deferred setup having already run.
 */
package com.evlerio.reader.ui.store.adapter.category;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlerio.reader.ui.store.adapter.BaseListAdapter;
import com.evlerio.reader.ui.store.adapter.BaseViewHolder;
import com.evlerio.reader.ui.store.data.CategoryItem;
import com.evlerio.store.R;

public class CategoryViewHolder extends BaseViewHolder<CategoryItem>{
    private RecyclerView mGategory;
    private CategoryAdapter mAdapter;
    private GridLayoutManager mGridLayoutManager;

    public CategoryViewHolder(@NonNull View itemView) {
        super(itemView);
        runAfterViewInflated(new Runnable() {
            @Override
            public void run() {
                mGategory = itemView.findViewById(R.id.store_feed_category);
                mGridLayoutManager = new GridLayoutManager(mContext, 5);
                mGategory.setLayoutManager(mGridLayoutManager);
                // The inner list does not scroll on its own, so scrolling stays with the outer
                // feed.
                mGategory.setNestedScrollingEnabled(false);
                mAdapter = new CategoryAdapter();
                mGategory.setAdapter(mAdapter);
            }
        });
    }


    @Override
    public void onBindView(CategoryItem data) {
        int size = data.adItemList.size();
        // At most five columns, fewer when there are fewer items
        if (size > 0){
            // With 3 items the span becomes 3, and with 8 items it becomes 5. An empty list keeps
            // the previous span, because GridLayoutManager rejects a span count below 1.
            mGridLayoutManager.setSpanCount(size >= 5 ? 5 : size);
        }
        super.onBindView(data);
        mAdapter.updateDatas(data.adItemList);

    }


    private static class CategoryAdapter extends BaseListAdapter{
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store__feed_category_item,parent,false);
            return new CategoryItemViewHolder(view);
        }
    }



}
