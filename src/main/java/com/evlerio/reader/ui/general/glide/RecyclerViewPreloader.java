package com.evlerio.reader.ui.general.glide;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;

/**
 * Loads the pictures of the items ahead of a scrolling RecyclerView (up to maxPreload items), so
 * they are ready when the items come into sight.
 */
public class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {
    private final ListPreloader<T> mListPreloader;
    private int mLastFirstVisible = -1;
    private int mLastVisibleCount = -1;

    public RecyclerViewPreloader(Activity activity, ListPreloader.PreloadModelProvider<T> modelProvider,
                                 ListPreloader.PreloadSizeProvider<T> sizeProvider, int maxPreload) {
        mListPreloader = new ListPreloader<T>(modelProvider, sizeProvider, maxPreload);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
            return;
        }
        final LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int first = manager.findFirstVisibleItemPosition();
        final int last = manager.findLastVisibleItemPosition();
        if (first < 0) {
            return;
        }
        final int visibleCount = Math.abs(first - last) + 1;
        if (first != mLastFirstVisible || visibleCount != mLastVisibleCount) {
            mLastFirstVisible = first;
            mLastVisibleCount = visibleCount;
            mListPreloader.onScroll(null, first, visibleCount, recyclerView.getAdapter() == null ? 0 : recyclerView.getAdapter().getItemCount());
        }
    }
}
