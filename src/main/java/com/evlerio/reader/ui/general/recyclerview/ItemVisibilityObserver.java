package com.evlerio.reader.ui.general.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches a RecyclerView and tells which adapter positions are visible. Items count as visible
 * when at least half of their area is on screen. Newly visible ranges are reported to the
 * {@link ItemExposureListener}; view holders implementing {@link ViewHolderVisibilityChangedListener}
 * get onVisible/onInvisible calls.
 */
public class ItemVisibilityObserver {
    private final RecyclerView mRecyclerView;
    private ItemExposureListener mExposureListener;
    private final Set<Integer> mVisiblePositions = new HashSet<>();
    private final Set<RecyclerView.ViewHolder> mVisibleHolders = new HashSet<>();
    private boolean mActive = true;
    private final Rect mRect = new Rect();

    public ItemVisibilityObserver(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                check();
            }

            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    check();
                }
            }
        });
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                postCheck();
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(view);
                if (holder != null && mVisibleHolders.remove(holder)) {
                    notifyHolder(holder, false);
                }
            }
        });
    }

    public void setItemExposureListener(ItemExposureListener listener) {
        mExposureListener = listener;
    }

    /**
     * Called when the host page is shown (true) or hidden (false). Showing forgets what was seen
     * so the visible items are reported again.
     */
    public void updateVisibility(boolean visible) {
        mActive = visible;
        if (visible) {
            mVisiblePositions.clear();
            postCheck();
        } else {
            for (RecyclerView.ViewHolder holder : mVisibleHolders) {
                notifyHolder(holder, false);
            }
            mVisibleHolders.clear();
            mVisiblePositions.clear();
        }
    }

    /** The adapter content changed: positions are recomputed after the next layout. */
    public void onAdapterUpdated() {
        mVisiblePositions.clear();
        postCheck();
    }

    private void postCheck() {
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                check();
            }
        });
    }

    private boolean isMostlyShown(View child) {
        if (!child.isShown() || child.getWidth() <= 0 || child.getHeight() <= 0) {
            return false;
        }
        if (!child.getLocalVisibleRect(mRect)) {
            return false;
        }
        long shown = (long) mRect.width() * mRect.height();
        long total = (long) child.getWidth() * child.getHeight();
        return shown * 2 >= total;
    }

    private void check() {
        if (!mActive || mRecyclerView.getAdapter() == null || !mRecyclerView.isShown()) {
            return;
        }
        Set<Integer> nowVisible = new HashSet<>();
        Set<RecyclerView.ViewHolder> nowHolders = new HashSet<>();
        int count = mRecyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mRecyclerView.getChildAt(i);
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
            if (holder == null) {
                continue;
            }
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                continue;
            }
            if (isMostlyShown(child)) {
                nowVisible.add(pos);
                nowHolders.add(holder);
            }
        }
        for (RecyclerView.ViewHolder holder : nowHolders) {
            if (!mVisibleHolders.contains(holder)) {
                notifyHolder(holder, true);
            }
        }
        for (RecyclerView.ViewHolder holder : mVisibleHolders) {
            if (!nowHolders.contains(holder)) {
                notifyHolder(holder, false);
            }
        }
        mVisibleHolders.clear();
        mVisibleHolders.addAll(nowHolders);

        // Report the newly visible positions as contiguous ranges.
        int first = -1;
        int last = -1;
        java.util.List<Integer> fresh = new java.util.ArrayList<>();
        for (Integer p : nowVisible) {
            if (!mVisiblePositions.contains(p)) {
                fresh.add(p);
            }
        }
        java.util.Collections.sort(fresh);
        mVisiblePositions.clear();
        mVisiblePositions.addAll(nowVisible);
        if (mExposureListener == null) {
            return;
        }
        for (Integer p : fresh) {
            if (first < 0) {
                first = last = p;
            } else if (p == last + 1) {
                last = p;
            } else {
                mExposureListener.onExposure(first, last);
                first = last = p;
            }
        }
        if (first >= 0) {
            mExposureListener.onExposure(first, last);
        }
    }

    private static void notifyHolder(RecyclerView.ViewHolder holder, boolean visible) {
        if (holder instanceof ViewHolderVisibilityChangedListener) {
            if (visible) {
                ((ViewHolderVisibilityChangedListener) holder).onVisible();
            } else {
                ((ViewHolderVisibilityChangedListener) holder).onInvisible();
            }
        }
    }
}
