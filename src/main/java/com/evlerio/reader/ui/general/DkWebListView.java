package com.evlerio.reader.ui.general;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlerio.core.ui.GroupItemsAdapter;
import com.evlerio.core.ui.HatGridView;
import com.evlerio.core.ui.ItemsAdapter;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.readercore.R;

/**
 * A grid (or list) of items loaded page by page from the web: its {@link ListAdapter} loads the
 * first page on {@link #refresh()} (or its owner loads it), the next one when the end comes into
 * sight, the updates on a later {@link #refresh()}, and shows the loading, empty or error state
 * while the list has no items.
 */
public class DkWebListView extends HatGridView {
    public enum ListState {
        /** Nothing loaded, or nothing to show. */
        EMPTY,
        FIRST_LOADING,
        LOADING_MORE,
        LOADING_UPDATES,
        /** All items are loaded. */
        LOADING_COMPLETE,
        /** More items wait on the server. */
        MORE_TO_LOAD,
        ERROR
    }

    /**
     * The items of a web list. Subclasses load pages in {@link #onLoadMoreItems(int)} and report
     * with {@link #notifyLoadingDone(boolean)} or {@link #notifyLoadingError()}.
     */
    public abstract static class ListAdapter extends HatGridView.GridAdapter implements GroupItemsAdapter {
        private ListState mListState = ListState.EMPTY;
        private boolean mEverLoaded = false;
        private DkWebListView mListView = null;

        public ListState getListState() {
            return mListState;
        }

        /**
         * The view shown under the last item (e.g. a line or a "no more" note); null shows none.
         * The index is that of the last group.
         */
        public View getFooterView(int groupIndex, View convertView, ViewGroup parent) {
            return null;
        }

        /** The flat item index of the child of a group (groups as given by getGroupSize). */
        public int getItemIndex(int groupIndex, int childIndex) {
            for (int i = 0; i < groupIndex; ++i) {
                childIndex += getGroupSize(i);
            }
            return childIndex;
        }

        /** The group and the child index of a flat item index. */
        public int[] getGroupPosition(int itemIndex) {
            final int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; ++i) {
                final int size = getGroupSize(i);
                if (itemIndex < size) {
                    return new int[]{i, itemIndex};
                }
                itemIndex -= size;
            }
            return new int[]{groupCount, itemIndex};
        }

        public boolean isLoading() {
            return mListState == ListState.FIRST_LOADING || mListState == ListState.LOADING_MORE
                    || mListState == ListState.LOADING_UPDATES;
        }

        @Override
        public int getGroupCount() {
            return getItemCount() > 0 ? 1 : 0;
        }

        @Override
        public int getGroupSize(int groupIndex) {
            return getItemCount();
        }

        @Override
        public View getGroupTitleView(int groupIndex, View convertView, ViewGroup parent) {
            return null;
        }

        /**
         * Loads the next page; count is how many items the list would like.
         */
        protected abstract void onLoadMoreItems(int count);

        protected abstract void onClearAllItems();

        /**
         * Loads what changed since the items were loaded; false when there is nothing to load.
         */
        protected boolean onLoadItemUpdates() {
            return false;
        }

        /**
         * The view shown when the list has nothing; null for the list's own.
         */
        public View getEmptyView(View convertView, ViewGroup parent) {
            return null;
        }

        public View getLoadingView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return null;
        }

        public View getErrorView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return null;
        }

        /**
         * The load in progress is done; hasMore says whether more pages wait.
         */
        public void notifyLoadingDone(boolean hasMore) {
            mEverLoaded = true;
            mListState = hasMore ? ListState.MORE_TO_LOAD
                    : (getItemCount() == 0 ? ListState.EMPTY : ListState.LOADING_COMPLETE);
            notifyItemsChanged();
            if (mListView != null) {
                mListView.onListStateChanged();
            }
        }

        public void notifyLoadingError() {
            mEverLoaded = mEverLoaded || getItemCount() > 0;
            mListState = ListState.ERROR;
            notifyItemsChanged();
            if (mListView != null) {
                mListView.onListStateChanged();
            }
        }

        final void bind(DkWebListView listView) {
            mListView = listView;
        }

        final void loadMore(int count) {
            if (isLoading()) {
                return;
            }
            mListState = getItemCount() == 0 ? ListState.FIRST_LOADING : ListState.LOADING_MORE;
            if (mListView != null) {
                mListView.onListStateChanged();
            }
            onLoadMoreItems(count);
        }

        final void loadUpdates() {
            if (isLoading()) {
                return;
            }
            final ListState previous = mListState;
            mListState = ListState.LOADING_UPDATES;
            if (!onLoadItemUpdates()) {
                mListState = previous;
            }
            if (mListView != null) {
                mListView.onListStateChanged();
            }
        }

        final void clearAll() {
            onClearAllItems();
            mEverLoaded = false;
            mListState = ListState.EMPTY;
            notifyItemsChanged();
        }

        final boolean everLoaded() {
            return mEverLoaded;
        }
    }

    private final LinearLayout mHatView;
    private final FrameLayout mTitleFrame;
    private final FrameLayout mBodyFrame;
    private final FrameLayout mStateFrame;
    private View mStateView = null;
    private ListState mShownState = null;
    private boolean mPullDownRefreshEnabled = true;
    private final Rect mListPadding = new Rect();
    private final Rect mFooterPadding = new Rect();

    public DkWebListView(Context context) {
        this(context, null);
    }

    public DkWebListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHatView = new LinearLayout(context);
        mHatView.setOrientation(LinearLayout.VERTICAL);
        mTitleFrame = new FrameLayout(context);
        mBodyFrame = new FrameLayout(context);
        mStateFrame = new FrameLayout(context);
        mHatView.addView(mTitleFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHatView.addView(mBodyFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHatView.addView(mStateFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.setHatBodyView(mHatView);
    }

    // ---- adapter

    @Override
    public ListAdapter getAdapter() {
        final ItemsAdapter adapter = super.getAdapter();
        return adapter instanceof ListAdapter ? (ListAdapter) adapter : null;
    }

    @Override
    public void setAdapter(ItemsAdapter adapter) {
        final ListAdapter old = getAdapter();
        if (old != null && old != adapter) {
            old.bind(null);
        }
        super.setAdapter(adapter);
        if (adapter instanceof ListAdapter) {
            ((ListAdapter) adapter).bind(this);
        }
        post(new Runnable() {
            @Override
            public void run() {
                onListStateChanged();
                loadIfNeeded();
            }
        });
    }

    /**
     * Loads the updates of the items (or the first page when nothing was loaded yet).
     */
    public void refresh() {
        refresh(false);
    }

    /**
     * With clear, drops all items and loads from the first page; else loads the updates.
     */
    public void refresh(boolean clear) {
        final ListAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        if (clear || !adapter.everLoaded()) {
            adapter.clearAll();
            scrollTo(0, 0);
            adapter.loadMore(Math.max(10, getMaxVisibleCount() + Math.max(1, getNumColumns())));
        } else {
            adapter.loadUpdates();
        }
    }

    public ListState getListState() {
        final ListAdapter adapter = getAdapter();
        return adapter == null ? ListState.EMPTY : adapter.getListState();
    }

    private void loadIfNeeded() {
        final ListAdapter adapter = getAdapter();
        if (adapter == null || adapter.isLoading()) {
            return;
        }
        if (adapter.getListState() == ListState.MORE_TO_LOAD && isEndInSight()) {
            adapter.loadMore(Math.max(10, getMaxVisibleCount() + Math.max(1, getNumColumns())));
        }
    }

    private boolean isEndInSight() {
        final int count = getItemCount();
        if (count == 0) {
            return true;
        }
        final int[] visible = getVisibleItemIndices();
        if (visible == null || visible.length == 0) {
            return getContentHeight() <= getHeight();
        }
        int last = -1;
        for (int index : visible) {
            last = Math.max(last, index);
        }
        return last >= count - Math.max(1, getNumColumns());
    }

    /**
     * How many items a page shows: the whole rows (and the gaps between them) that fit in the view's height from the
     * first row's top, times the columns; a pager turns a view's height at a time and starts a row that would run
     * past a page's end on the next page. A pager divides a list's total by it for its page count; a load asks for
     * at least 10 and a row more.
     */
    public int getMaxVisibleCount() {
        final int columns = Math.max(1, getNumColumns());
        int rowHeight = UiUtils.dip2px(getContext(), 60);
        int top = getGridPaddingTop();
        if (getItemCount() > 0) {
            final Rect bounds = getItemBounds(0);
            if (bounds != null && bounds.height() > 0) {
                rowHeight = bounds.height();
                top = bounds.top;
            }
        }
        final int gap = getRowSpacing() + (getRowDivider() == null ? 0 : Math.max(1, getRowDivider().getIntrinsicHeight()));
        final int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        return Math.max(1, (height - top + gap) / Math.max(1, rowHeight + gap)) * columns;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        final ListAdapter adapter = getAdapter();
        if (adapter != null && adapter.getListState() == ListState.MORE_TO_LOAD && isEndInSight()) {
            post(new Runnable() {
                @Override
                public void run() {
                    loadIfNeeded();
                }
            });
        }
    }

    @Override
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
        super.onScrollStateChanged(oldState, newState);
        // Pulling the top of the list down and letting go reloads it.
        if (mPullDownRefreshEnabled && oldState == ScrollState.DRAG && newState != ScrollState.DRAG) {
            final Rect viewport = getViewportBounds();
            if (viewport != null && viewport.top < -UiUtils.dip2px(getContext(), 40)) {
                refresh();
            }
        }
    }

    // ---- looks

    public void setPullDownRefreshEnabled(boolean enabled) {
        mPullDownRefreshEnabled = enabled;
    }

    public boolean getPullDownRefreshEnabled() {
        return mPullDownRefreshEnabled;
    }

    public void setListPadding(int left, int top, int right, int bottom) {
        mListPadding.set(left, top, right, bottom);
        applyPadding();
    }

    /**
     * Extra room after the last item.
     */
    public void setFooterListPadding(int left, int top, int right, int bottom) {
        mFooterPadding.set(left, top, right, bottom);
        applyPadding();
    }

    private void applyPadding() {
        setGridPadding(mListPadding.left, mListPadding.top, mListPadding.right,
                mListPadding.bottom + mFooterPadding.top + mFooterPadding.bottom);
    }

    /**
     * The view above everything else in the list (it scrolls with the items).
     */
    public void setTitleView(View view) {
        mTitleFrame.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mTitleFrame.addView(view);
        }
    }

    /**
     * The view above the items, under the title.
     */
    @Override
    public void setHatBodyView(View view) {
        mBodyFrame.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mBodyFrame.addView(view);
        }
    }

    /**
     * A view whose background shows behind the hat (title and body), e.g. a color band.
     */
    public void setHatBackgroundView(View view) {
        mHatView.setBackground(view == null ? null : view.getBackground());
    }

    /** REFRESHING while the updates of the list load, else NO_REFRESH. */
    public com.evlerio.core.ui.PullDownRefreshBaseView.RefreshState getPullRefreshState() {
        return getListState() == ListState.LOADING_UPDATES
                ? com.evlerio.core.ui.PullDownRefreshBaseView.RefreshState.REFRESHING
                : com.evlerio.core.ui.PullDownRefreshBaseView.RefreshState.NO_REFRESH;
    }

    /**
     * Scrolls smoothly back to the top of the list, the given distance (pixels) above the first row.
     */
    public void scrollSmoothlyToFirstRow(int offset, Runnable onFinish, Runnable onCancel) {
        scrollSmoothlyTo(getScrollX(), Math.max(0, offset), UiUtils.getScaledDuration(1), onFinish, onCancel);
    }

    /** The divider drawn between rows, from a drawable resource (0: none). */
    public void setRowDivider(int drawableResId) {
        setRowDivider(drawableResId == 0 ? null : getResources().getDrawable(drawableResId));
    }

    // ---- footer

    private View mFooterView = null;
    private View mMoreLoadingView = null;
    private final Rect mFooterBounds = new Rect();

    @Override
    protected void onArrangeCells(int width, int height, Rect[] cells, Rect contentBounds) {
        super.onArrangeCells(width, height, cells, contentBounds);
        final ListAdapter adapter = getAdapter();
        final View old = mFooterView;
        View footer = null;
        if (adapter != null && adapter.getItemCount() > 0) {
            footer = adapter.getFooterView(Math.max(0, adapter.getGroupCount() - 1), old, this);
            if (footer == null && adapter.getListState() == ListState.LOADING_MORE) {
                // The next page is loading under the items shown.
                if (mMoreLoadingView == null) {
                    final ProgressBar progress = new ProgressBar(getContext());
                    progress.setIndeterminate(true);
                    final int pad = UiUtils.dip2px(getContext(), 10);
                    progress.setPadding(0, pad, 0, pad);
                    mMoreLoadingView = progress;
                }
                footer = mMoreLoadingView;
            }
        }
        if (old != null && old != footer) {
            removeExtraView(old);
        }
        mFooterView = footer;
        mFooterBounds.setEmpty();
        if (footer == null || footer.getVisibility() == GONE) {
            return;
        }
        addExtraView(footer);
        footer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int top = contentBounds.bottom;
        mFooterBounds.set(0, top, width, top + footer.getMeasuredHeight());
        contentBounds.bottom = mFooterBounds.bottom;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mFooterView != null && mFooterView.getParent() == this && !mFooterBounds.isEmpty()) {
            mFooterView.layout(mFooterBounds.left, mFooterBounds.top, mFooterBounds.right, mFooterBounds.bottom);
        }
    }

    // ---- state views

    void onListStateChanged() {
        final ListAdapter adapter = getAdapter();
        final ListState state = adapter == null ? null : adapter.getListState();
        final boolean noItems = adapter == null || adapter.getItemCount() == 0;
        ListState shown = null;
        if (noItems && state != null && state != ListState.MORE_TO_LOAD && state != ListState.LOADING_UPDATES) {
            shown = state == ListState.LOADING_COMPLETE ? ListState.EMPTY : state;
            if (shown == ListState.EMPTY && !adapter.everLoaded()) {
                shown = ListState.FIRST_LOADING;
            }
        }
        // The footer (e.g. the more-loading mark) follows the state too.
        invalidateArrange();
        if (shown == mShownState) {
            return;
        }
        mShownState = shown;
        mStateFrame.removeAllViews();
        mStateView = null;
        if (shown == null) {
            return;
        }
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        View view;
        switch (shown) {
            case FIRST_LOADING:
            case LOADING_MORE:
                view = adapter.getLoadingView(inflater, null, mStateFrame);
                if (view == null) {
                    final ProgressBar progress = new ProgressBar(getContext());
                    progress.setIndeterminate(true);
                    view = progress;
                }
                break;
            case ERROR:
                view = adapter.getErrorView(inflater, null, mStateFrame);
                if (view == null) {
                    view = newStateText(R.string.general__shared__web_list_error);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            refresh(true);
                        }
                    });
                }
                break;
            default:
                view = adapter.getEmptyView(null, mStateFrame);
                if (view == null) {
                    view = newStateText(R.string.general__shared__web_list_empty);
                }
                break;
        }
        mStateView = view;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mStateFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private TextView newStateText(int resId) {
        final TextView text = new TextView(getContext());
        text.setText(resId);
        text.setGravity(Gravity.CENTER);
        final int padding = UiUtils.dip2px(getContext(), 40);
        text.setPadding(padding, padding, padding, padding);
        return text;
    }

    /**
     * This list shows its empty, loading and error states above the items (onListStateChanged), so
     * the base view's own empty view is left out.
     */
    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        if (child != null && child == getEmptyView()) {
            return false;
        }
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    /**
     * The view showing the list's state (loading, empty, error) while it has no items; null when
     * none shows.
     */
    public View getStateView() {
        return mStateView;
    }
}
