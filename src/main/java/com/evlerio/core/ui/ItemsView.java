package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * Shows the items of an {@link ItemsAdapter} in cells and scrolls them. A subclass places the
 * cells ({@link #onArrangeCells}); the view keeps item views for the cells in or near the
 * viewport (and for items forced visual), reusing the views of items that leave.
 * <br />
 * The structure (which items there are) is rebuilt by {@link #invalidateStruct()}, the placement
 * by {@link #invalidateArrange()}, and {@link #visualize()} brings the item views up to date.
 */
public abstract class ItemsView extends ViewGroup implements Scrollable {

    public interface OnItemClickListener {
        void onItemClick(ItemsView view, View itemView, int index);
    }

    public interface OnItemLongPressListener {
        void onItemLongPress(ItemsView view, View itemView, int index);
    }

    /**
     * The frame an item's view is shown in; one per visible item.
     */
    public static class ItemCellView extends android.widget.FrameLayout {
        public ItemCellView(Context context) {
            super(context);
        }

        /**
         * The item's view in this cell, or null.
         */
        public View getItemView() {
            return getChildCount() > 0 ? getChildAt(0) : null;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private final Scroller mScroller;
    private final ItemsObserver mObserver = new ItemsObserver() {
        @Override
        public void onItemsChanged() {
            invalidateStruct();
        }

        @Override
        public void onItemsModified(int start, int count) {
            rebindItems(start, count);
        }
    };
    private ItemsAdapter mAdapter = null;
    private int mItemCount = 0;
    private Rect[] mCells = new Rect[0];
    private View[] mItemViews = new View[0];
    private ItemCellView[] mCellViews = new ItemCellView[0];
    private boolean[] mForced = new boolean[0];
    private boolean[] mDirty = new boolean[0];
    private final LinkedList<ItemCellView> mRecycledCells = new LinkedList<ItemCellView>();
    private final Rect mContentBounds = new Rect();
    private boolean mStructValid = false;
    private boolean mArrangeValid = false;
    private int mArrangedWidth = -1;
    private int mArrangedHeight = -1;
    private OnItemClickListener mOnItemClickListener = null;
    private OnItemLongPressListener mOnItemLongPressListener = null;
    private int mPreviewExtentLeft = 0;
    private int mPreviewExtentTop = -1;
    private int mPreviewExtentRight = 0;
    private int mPreviewExtentBottom = -1;
    private boolean mInLayout = false;
    private View mEmptyView = null;

    public ItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller();
        setWillNotDraw(false);
        setClipToPadding(false);
        setThumbEnabled(true);
        setVerticalOverScrollMode(OverScrollMode.STRETCH);
        setMaxOverScrollHeight(UiUtils.getScaledOverScrollLength(context));
        mScroller.getScrollDetector().pushGesture(new ItemGesture());
    }

    // ---- adapter ----

    public ItemsAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(ItemsAdapter adapter) {
        if (mAdapter == adapter) {
            invalidateStruct();
            return;
        }
        if (mAdapter != null) {
            mAdapter.removeObserver(mObserver);
        }
        clearItemViews();
        mRecycledCells.clear();
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.addObserver(mObserver);
        }
        invalidateStruct();
        mScroller.forceScrollTo(0, 0);
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnItemLongPressListener(OnItemLongPressListener listener) {
        mOnItemLongPressListener = listener;
    }

    /**
     * How far beyond the viewport item views are kept ready (a negative value: one viewport).
     */
    public void setPreviewExtents(int left, int top, int right, int bottom) {
        mPreviewExtentLeft = left;
        mPreviewExtentTop = top;
        mPreviewExtentRight = right;
        mPreviewExtentBottom = bottom;
        visualize();
    }

    // ---- structure, arrangement, views ----

    /**
     * The items changed: they are counted and placed again and their views bound again. A change
     * made while the window lays out (from a layout listener) asks again after it, as that pass
     * drops its request.
     */
    protected void invalidateStruct() {
        mStructValid = false;
        mArrangeValid = false;
        requestLayout();
        if (isInLayout()) post(this::requestLayout);
        invalidate();
    }

    /**
     * The placement of the items changed.
     */
    protected void invalidateArrange() {
        mArrangeValid = false;
        requestLayout();
        invalidate();
    }

    /**
     * Brings the structure, the placement and the item views up to date now.
     */
    protected void visualize() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 && height <= 0) {
            return;
        }
        ensureArranged(width, height);
        updateItemViews();
    }

    private void ensureStruct() {
        if (mStructValid) {
            return;
        }
        int count = mAdapter == null ? 0 : Math.max(0, mAdapter.getItemCount());
        ItemCellView[] oldCells = mCellViews;
        clearItemViews();
        for (ItemCellView cell : oldCells) {
            if (cell != null) {
                mRecycledCells.add(cell);
            }
        }
        mItemCount = count;
        mCells = new Rect[count];
        for (int i = 0; i < count; ++i) {
            mCells[i] = new Rect();
        }
        mItemViews = new View[count];
        mCellViews = new ItemCellView[count];
        mForced = Arrays.copyOf(mForced, count);
        mDirty = new boolean[count];
        mStructValid = true;
        mArrangeValid = false;
        updateEmptyView();
    }

    /**
     * With no items the adapter's empty view (if it has one) fills the view.
     */
    private void updateEmptyView() {
        View empty = null;
        if (mItemCount == 0 && mAdapter instanceof ItemsAdapterBase) {
            empty = ((ItemsAdapterBase) mAdapter).getEmptyView(mEmptyView, this);
        }
        if (mEmptyView != null && mEmptyView != empty && mEmptyView.getParent() == this) {
            removeViewInLayout(mEmptyView);
        }
        mEmptyView = empty;
        if (empty != null && empty.getParent() != this) {
            if (empty.getParent() instanceof ViewGroup) {
                ((ViewGroup) empty.getParent()).removeView(empty);
            }
            addViewInLayout(empty, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
        }
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    /**
     * Adds a view that is no item (e.g. a title) as a child during layout.
     */
    protected final void addExtraView(View view) {
        if (view.getParent() == this) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        addViewInLayout(view, -1, lp, true);
    }

    protected final void removeExtraView(View view) {
        if (view != null && view.getParent() == this) {
            removeViewInLayout(view);
        }
    }

    private void ensureArranged(int width, int height) {
        ensureStruct();
        if (mArrangeValid && width == mArrangedWidth && height == mArrangedHeight) {
            return;
        }
        mContentBounds.set(0, 0, width, height);
        for (Rect cell : mCells) {
            cell.setEmpty();
        }
        onArrangeCells(width, height, mCells, mContentBounds);
        if (mEmptyView != null) {
            mEmptyView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    height > 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mContentBounds.bottom = Math.max(mContentBounds.bottom, mContentBounds.top + mEmptyView.getMeasuredHeight());
        }
        mArrangedWidth = width;
        mArrangedHeight = height;
        mArrangeValid = true;
        Rect bounds = new Rect(mContentBounds);
        bounds.right = Math.max(bounds.right, bounds.left + width);
        bounds.bottom = Math.max(bounds.bottom, bounds.top + height);
        mScroller.setContentBounds(bounds);
    }

    /**
     * Places the cells: sets cells[i] (content coordinates) for each item and contentBounds to the
     * bounds of all the content. {@link #measureItem} measures an item's view when the placement
     * depends on it.
     */
    protected abstract void onArrangeCells(int width, int height, Rect[] cells, Rect contentBounds);

    /**
     * Measures the item's view with the given specs (making and binding the view when needed);
     * returns its measured size.
     */
    protected final Point measureItem(int index, int widthSpec, int heightSpec) {
        ItemCellView cell = obtainCell(index);
        if (cell == null) {
            return new Point(0, 0);
        }
        cell.measure(widthSpec, heightSpec);
        return new Point(cell.getMeasuredWidth(), cell.getMeasuredHeight());
    }

    /**
     * Makes the cell that shows items (subclasses may dress it).
     */
    protected ItemCellView newCellView() {
        return new ItemCellView(getContext());
    }

    /**
     * The item's cell with its view made (or bound again) by the adapter.
     */
    private ItemCellView obtainCell(int index) {
        if (index < 0 || index >= mItemCount || mAdapter == null) {
            return null;
        }
        ItemCellView cell = mCellViews[index];
        if (cell != null && !mDirty[index]) {
            return cell;
        }
        if (cell == null) {
            cell = mRecycledCells.poll();
            if (cell == null) {
                cell = newCellView();
            }
        }
        View convert = cell.getItemView();
        View bound = mAdapter.getItemView(index, convert, this);
        if (bound != convert) {
            cell.removeAllViews();
            if (bound != null) {
                if (bound.getParent() instanceof ViewGroup) {
                    ((ViewGroup) bound.getParent()).removeView(bound);
                }
                ViewGroup.LayoutParams lp = bound.getLayoutParams();
                android.widget.FrameLayout.LayoutParams flp = lp == null
                        ? new android.widget.FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                        : (lp instanceof MarginLayoutParams
                        ? new android.widget.FrameLayout.LayoutParams((MarginLayoutParams) lp)
                        : new android.widget.FrameLayout.LayoutParams(lp));
                cell.addView(bound, flp);
            }
        }
        mItemViews[index] = bound;
        mCellViews[index] = cell;
        mDirty[index] = false;
        if (cell.getParent() != this) {
            if (cell.getParent() instanceof ViewGroup) {
                ((ViewGroup) cell.getParent()).removeView(cell);
            }
            addViewInLayout(cell, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
        }
        return cell;
    }

    private void rebindItems(int start, int count) {
        for (int i = Math.max(0, start); i < Math.min(mItemCount, start + count); ++i) {
            mDirty[i] = true;
        }
        invalidateArrange();
    }

    private void clearItemViews() {
        for (ItemCellView cell : mCellViews) {
            if (cell != null && cell.getParent() == this) {
                removeViewInLayout(cell);
            }
        }
        mItemViews = new View[mItemViews.length];
        mCellViews = new ItemCellView[mCellViews.length];
    }

    private Rect previewBounds() {
        Rect viewport = getViewportBounds();
        int w = viewport.width();
        int h = viewport.height();
        return new Rect(viewport.left - (mPreviewExtentLeft < 0 ? w : mPreviewExtentLeft),
                viewport.top - (mPreviewExtentTop < 0 ? h : mPreviewExtentTop),
                viewport.right + (mPreviewExtentRight < 0 ? w : mPreviewExtentRight),
                viewport.bottom + (mPreviewExtentBottom < 0 ? h : mPreviewExtentBottom));
    }

    private void updateItemViews() {
        Rect preview = previewBounds();
        for (int i = 0; i < mItemCount; ++i) {
            Rect cell = getItemBounds(i);
            boolean wanted = mForced[i] || Rect.intersects(cell, preview) || (cell.isEmpty() && mCellViews[i] != null);
            if (wanted) {
                ItemCellView view = obtainCell(i);
                if (view != null) {
                    layoutItemView(view, cell);
                }
            } else if (mCellViews[i] != null) {
                ItemCellView view = mCellViews[i];
                mCellViews[i] = null;
                mItemViews[i] = null;
                if (view.getParent() == this) {
                    removeViewInLayout(view);
                }
                mRecycledCells.add(view);
            }
        }
        invalidate();
    }

    private void layoutItemView(View view, Rect cell) {
        int w = Math.max(0, cell.width());
        int h = Math.max(0, cell.height());
        if (view.getMeasuredWidth() != w || view.getMeasuredHeight() != h || view.isLayoutRequested()) {
            view.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        view.layout(cell.left, cell.top, cell.left + w, cell.top + h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumHeight() : MeasureSpec.getSize(heightMeasureSpec);
        mInLayout = true;
        try {
            ensureStruct();
            // The content size is known once the cells are placed at the given width.
            mArrangeValid = mArrangeValid && width == mArrangedWidth;
            ensureArranged(width, height);
        } finally {
            mInLayout = false;
        }
        setMeasuredDimension(resolveSize(Math.max(width, mContentBounds.right), widthMeasureSpec),
                resolveSize(mContentBounds.height(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mInLayout = true;
        try {
            ensureArranged(r - l, b - t);
            updateItemViews();
            if (mEmptyView != null) {
                mEmptyView.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
                mEmptyView.layout(0, 0, r - l, b - t);
            }
        } finally {
            mInLayout = false;
        }
        mScroller.afterTargetLayout(changed, l, t, r, b);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!mInLayout && mArrangeValid) {
            // Items coming into the viewport get their views.
            updateItemViews();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    // ---- cells and item views ----

    protected final boolean checkCell(int index) {
        return index >= 0 && index < mItemCount;
    }

    protected int getCellLeft(int index) {
        return mCells[index].left;
    }

    protected int getCellTop(int index) {
        return mCells[index].top;
    }

    protected int getCellRight(int index) {
        return mCells[index].right;
    }

    protected int getCellBottom(int index) {
        return mCells[index].bottom;
    }

    /**
     * The item's cell in content coordinates (empty for no such item).
     */
    public Rect getItemBounds(int index) {
        if (!checkCell(index)) {
            return new Rect();
        }
        return new Rect(getCellLeft(index), getCellTop(index), getCellRight(index), getCellBottom(index));
    }

    /**
     * The view of the item, or null when it has none now.
     */
    public View getItemView(int index) {
        if (!checkCell(index)) {
            return null;
        }
        return mItemViews[index];
    }

    /**
     * The index of the item the view shows, or -1.
     */
    public int getItemIndex(View itemView) {
        for (int i = 0; i < mItemViews.length; ++i) {
            if (mItemViews[i] == itemView || mCellViews[i] == itemView) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The cell showing the item, or null when it has none now.
     */
    public ItemCellView getItemCellView(int index) {
        if (!checkCell(index)) {
            return null;
        }
        return mCellViews[index];
    }

    /**
     * Keeps the item's view even outside the viewport; returns the former setting.
     */
    public boolean forceItemVisual(int index, boolean force) {
        if (!checkCell(index)) {
            return false;
        }
        boolean old = mForced[index];
        mForced[index] = force;
        if (force && !mInLayout) {
            visualize();
        }
        return old;
    }

    public View[] getItemViews() {
        ArrayList<View> views = new ArrayList<View>();
        for (View view : mItemViews) {
            if (view != null) {
                views.add(view);
            }
        }
        return views.toArray(new View[0]);
    }

    /**
     * The item views in item order (the same as {@link #getItemViews()}, kept for callers that
     * rely on the order).
     */
    public View[] getOrderedItemViews() {
        return getItemViews();
    }

    public int[] getVisibleItemIndices() {
        Rect viewport = getViewportBounds();
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < mItemCount; ++i) {
            Rect cell = getItemBounds(i);
            if (!cell.isEmpty() && Rect.intersects(cell, viewport)) {
                list.add(i);
            }
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = list.get(i);
        }
        return result;
    }

    public View[] getVisibleItemViews() {
        int[] indices = getVisibleItemIndices();
        ArrayList<View> views = new ArrayList<View>();
        for (int index : indices) {
            View view = mItemViews[index];
            if (view != null) {
                views.add(view);
            }
        }
        return views.toArray(new View[0]);
    }

    public int getFirstVisibleItemIndex() {
        int[] indices = getVisibleItemIndices();
        return indices.length > 0 ? indices[0] : -1;
    }

    public int getVisibleItemCount() {
        return getVisibleItemIndices().length;
    }

    /**
     * The item whose cell holds the point (view coordinates), or -1.
     */
    public int hitTestItemCell(int x, int y) {
        int cx = x + getScrollX();
        int cy = y + getScrollY();
        for (int i = 0; i < mItemCount; ++i) {
            if (getItemBounds(i).contains(cx, cy)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The items whose cells meet the rectangle (view coordinates).
     */
    public int[] hitTestItemCells(Rect rect) {
        Rect r = new Rect(rect);
        r.offset(getScrollX(), getScrollY());
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < mItemCount; ++i) {
            Rect cell = getItemBounds(i);
            if (!cell.isEmpty() && Rect.intersects(cell, r)) {
                list.add(i);
            }
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; ++i) {
            result[i] = list.get(i);
        }
        return result;
    }

    /**
     * Scrolls so that the item is in the viewport.
     */
    public void requestItemVisible(int index) {
        if (!checkCell(index)) {
            return;
        }
        visualize();
        bringContentInto(getItemBounds(index), new Rect());
    }

    /**
     * Scrolls the item smoothly into the rectangle (view coordinates), placed by the gravity.
     */
    public void requestItemInRect(int index, Rect rect, int gravity) {
        if (!checkCell(index)) {
            return;
        }
        visualize();
        Rect cell = getItemBounds(index);
        Rect placed = new Rect();
        Gravity.apply(gravity, cell.width(), cell.height(), rect, placed);
        scrollSmoothlyTo(cell.left - placed.left, cell.top - placed.top, UiUtils.getScaledDuration(1), null, null);
    }

    private final class ItemGesture extends ViewGesture {
        private final TapGesture mTapGesture = new TapGesture();
        private final LongPressGesture mLongPressGesture = new LongPressGesture();
        private final TapGesture.GestureListener mTapListener = new TapGesture.GestureListener() {
            @Override
            public void onTouchDown(View view, PointF point) {
            }

            @Override
            public void onTouchUp(View view, PointF point) {
            }

            @Override
            public void onTouchCancel(View view, PointF point) {
            }

            @Override
            public void onTap(ViewGesture gesture, View view, PointF point) {
                int index = hitTestItemCell(Math.round(point.x), Math.round(point.y));
                if (index >= 0) {
                    onItemClick(index);
                }
            }
        };
        private final LongPressGesture.GestureListener mLongPressListener = new LongPressGesture.GestureListener() {
            @Override
            public void onTouchDown(View view, PointF point) {
            }

            @Override
            public void onTouchUp(View view, PointF point) {
            }

            @Override
            public void onTouchCancel(View view, PointF point) {
            }

            @Override
            public void onLongPress(View view, PointF point) {
                int index = hitTestItemCell(Math.round(point.x), Math.round(point.y));
                if (index >= 0 && onItemLongPress(index)) {
                    mTapGesture.keepDetecting(false);
                }
            }
        };

        @Override
        protected void doRestart(View view, boolean forceStop) {
            mTapGesture.restart(view, forceStop);
            mLongPressGesture.restart(view, forceStop);
        }

        @Override
        protected void doDetect(View view, MotionEvent event, boolean handled, GestureListener listener) {
            if (getScrollState() != ScrollState.IDLE && event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                keepDetecting(false);
                return;
            }
            mTapGesture.detect(view, event, handled, mTapListener);
            if (mOnItemLongPressListener != null || hasLongPressHandler()) {
                mLongPressGesture.detect(view, event, handled, mLongPressListener);
            }
            if (!mTapGesture.keepDetecting() && !mLongPressGesture.keepDetecting()) {
                keepDetecting(false);
            }
        }
    }

    /**
     * An item was tapped.
     */
    protected void onItemClick(int index) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(this, getItemView(index), index);
        }
    }

    /**
     * An item was long pressed; true when it was taken.
     */
    protected boolean onItemLongPress(int index) {
        if (mOnItemLongPressListener != null) {
            mOnItemLongPressListener.onItemLongPress(this, getItemView(index), index);
            return true;
        }
        return false;
    }

    /**
     * Whether a subclass takes long presses itself.
     */
    protected boolean hasLongPressHandler() {
        return false;
    }

    // ---- the target's side of the scroller ----

    @Override
    public void scrollTo(int x, int y) {
        if (mScroller == null) {
            super.scrollTo(x, y);
            return;
        }
        mScroller.scrollTo(x, y);
    }

    @Override
    public void scrollBy(int x, int y) {
        if (mScroller == null) {
            super.scrollBy(x, y);
            return;
        }
        mScroller.scrollBy(x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mScroller.onTargetInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onScrollerTouchEvent(event);
        return mScroller.onTargetTouchEvent(event);
    }

    /**
     * A touch event the scroller is about to handle.
     */
    protected void onScrollerTouchEvent(MotionEvent event) {
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        mScroller.afterTargetRequestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public void draw(Canvas canvas) {
        mScroller.overrideTargetDraw(canvas);
        mScroller.afterTargetDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mScroller.afterTargetAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScroller.afterTargetDetachedFromWindow();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return mScroller.shouldDelayChildPressedState();
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return mScroller.computeHorizontalScrollExtent();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mScroller.computeHorizontalScrollOffset();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mScroller.computeHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return mScroller.computeVerticalScrollExtent();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mScroller.computeVerticalScrollOffset();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mScroller.computeVerticalScrollRange();
    }

    protected ViewScroller getScroller() {
        return mScroller;
    }

    private final class Scroller extends ViewScroller {
        Scroller() {
            super(ItemsView.this);
        }

        @Override
        protected void superTargetDraw(Canvas canvas) {
            ItemsView.super.draw(canvas);
        }

        @Override
        protected void superTargetScrollTo(int x, int y) {
            ItemsView.super.scrollTo(x, y);
        }

        @Override
        protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
            super.onScrollStateChanged(oldState, newState);
            ItemsView.this.onScrollStateChanged(oldState, newState);
        }

        @Override
        protected void onAdjustDrag(android.graphics.PointF displacement) {
            super.onAdjustDrag(displacement);
            ItemsView.this.onAdjustDrag(displacement);
        }

        @Override
        protected void onContentBoundsChanged(final Rect prev, final Rect current) {
            if (!mInLayout && !isInLayout()) {
                super.onContentBoundsChanged(prev, current);
                return;
            }
            // Within a measure or layout pass, what a listener changes around the list (a pager showing its page
            // bar) is measured by no one until some later layout: it hears of the change after the pass.
            post(new Runnable() {
                @Override
                public void run() {
                    Scroller.super.onContentBoundsChanged(prev, current);
                }
            });
        }
    }

    /**
     * A drag is about to move the content by the displacement; it may be changed here.
     */
    protected void onAdjustDrag(android.graphics.PointF displacement) {
    }

    /**
     * The scroll state changed (after the scroll listener heard of it).
     */
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
    }

    // ---- Scrollable, answered by the scroller ----

    @Override
    public int getContentWidth() {
        return mScroller.getContentWidth();
    }

    @Override
    public int getContentHeight() {
        return mScroller.getContentHeight();
    }

    @Override
    public boolean getThumbEnabled() {
        return mScroller.getThumbEnabled();
    }

    @Override
    public void setThumbEnabled(boolean thumbEnabled) {
        mScroller.setThumbEnabled(thumbEnabled);
    }

    @Override
    public void setThumbPinned(boolean thumbPinned) {
        mScroller.setThumbPinned(thumbPinned);
    }

    @Override
    public boolean getSeekEnabled() {
        return mScroller.getSeekEnabled();
    }

    @Override
    public void setSeekEnabled(boolean seekEnabled) {
        mScroller.setSeekEnabled(seekEnabled);
    }

    @Override
    public boolean canDragFling() {
        return mScroller.canDragFling();
    }

    @Override
    public void canDragFling(boolean dragFling) {
        mScroller.canDragFling(dragFling);
    }

    @Override
    public boolean canVertDrag() {
        return mScroller.canVertDrag();
    }

    @Override
    public void canVertDrag(boolean vertDrag) {
        mScroller.canVertDrag(vertDrag);
    }

    @Override
    public boolean canHorzDrag() {
        return mScroller.canHorzDrag();
    }

    @Override
    public void canHorzDrag(boolean horzDrag) {
        mScroller.canHorzDrag(horzDrag);
    }

    @Override
    public int getHorizontalThumbMarginLeft() {
        return mScroller.getHorizontalThumbMarginLeft();
    }

    @Override
    public int getHorizontalThumbMarginTop() {
        return mScroller.getHorizontalThumbMarginTop();
    }

    @Override
    public int getHorizontalThumbMarginRight() {
        return mScroller.getHorizontalThumbMarginRight();
    }

    @Override
    public int getHorizontalThumbMarginBottom() {
        return mScroller.getHorizontalThumbMarginBottom();
    }

    @Override
    public void setHorizontalThumbMargin(int left, int top, int right, int bottom) {
        mScroller.setHorizontalThumbMargin(left, top, right, bottom);
    }

    @Override
    public int getVerticalThumbMarginLeft() {
        return mScroller.getVerticalThumbMarginLeft();
    }

    @Override
    public int getVerticalThumbMarginTop() {
        return mScroller.getVerticalThumbMarginTop();
    }

    @Override
    public int getVerticalThumbMarginRight() {
        return mScroller.getVerticalThumbMarginRight();
    }

    @Override
    public int getVerticalThumbMarginBottom() {
        return mScroller.getVerticalThumbMarginBottom();
    }

    @Override
    public void setVerticalThumbMargin(int left, int top, int right, int bottom) {
        mScroller.setVerticalThumbMargin(left, top, right, bottom);
    }

    @Override
    public Drawable getHorizontalThumbDrawable() {
        return mScroller.getHorizontalThumbDrawable();
    }

    @Override
    public void setHorizontalThumbDrawable(Drawable thumb) {
        mScroller.setHorizontalThumbDrawable(thumb);
    }

    @Override
    public Drawable getVerticalThumbDrawable() {
        return mScroller.getVerticalThumbDrawable();
    }

    @Override
    public void setVerticalThumbDrawable(Drawable thumb) {
        mScroller.setVerticalThumbDrawable(thumb);
    }

    @Override
    public Drawable getHorizontalSeekDrawable() {
        return mScroller.getHorizontalSeekDrawable();
    }

    @Override
    public void setHorizontalSeekDrawable(Drawable seek) {
        mScroller.setHorizontalSeekDrawable(seek);
    }

    @Override
    public Drawable getVerticalSeekDrawable() {
        return mScroller.getVerticalSeekDrawable();
    }

    @Override
    public void setVerticalSeekDrawable(Drawable seek) {
        mScroller.setVerticalSeekDrawable(seek);
    }

    @Override
    public ViewGestureDetector getScrollDetector() {
        return mScroller.getScrollDetector();
    }

    @Override
    public ScrollState getScrollState() {
        return mScroller.getScrollState();
    }

    @Override
    public int getIdleTime() {
        return mScroller.getIdleTime();
    }

    @Override
    public int getScrollTime() {
        return mScroller.getScrollTime();
    }

    @Override
    public int getScrollFinalX() {
        return mScroller.getScrollFinalX();
    }

    @Override
    public int getScrollFinalY() {
        return mScroller.getScrollFinalY();
    }

    @Override
    public void setScrollInterpolator(Interpolator interpolator) {
        mScroller.setScrollInterpolator(interpolator);
    }

    @Override
    public void setScrollSensitive(View target, boolean sensitive) {
        mScroller.setScrollSensitive(target, sensitive);
    }

    @Override
    public OverScrollMode getHorizontalOverScrollMode() {
        return mScroller.getHorizontalOverScrollMode();
    }

    @Override
    public void setHorizontalOverScrollMode(OverScrollMode mode) {
        mScroller.setHorizontalOverScrollMode(mode);
    }

    @Override
    public OverScrollMode getVerticalOverScrollMode() {
        return mScroller.getVerticalOverScrollMode();
    }

    @Override
    public void setVerticalOverScrollMode(OverScrollMode mode) {
        mScroller.setVerticalOverScrollMode(mode);
    }

    @Override
    public int getMaxOverScrollWidth() {
        return mScroller.getMaxOverScrollWidth();
    }

    @Override
    public void setMaxOverScrollWidth(int maxOverScrollWidth) {
        mScroller.setMaxOverScrollWidth(maxOverScrollWidth);
    }

    @Override
    public int getMaxOverScrollHeight() {
        return mScroller.getMaxOverScrollHeight();
    }

    @Override
    public void setMaxOverScrollHeight(int maxOverScrollHeight) {
        mScroller.setMaxOverScrollHeight(maxOverScrollHeight);
    }

    @Override
    public Rect getViewportBounds() {
        return mScroller.getViewportBounds();
    }

    @Override
    public Rect copyViewportBounds() {
        return mScroller.copyViewportBounds();
    }

    @Override
    public void setOnContentBoundsChangedListener(OnContentBoundsChangedListener listener) {
        mScroller.setOnContentBoundsChangedListener(listener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mScroller.setOnScrollListener(listener);
    }

    @Override
    public boolean canScrollHorizontally() {
        return mScroller.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return mScroller.canScrollVertically();
    }

    @Override
    public boolean canOverScrollHorizontally() {
        return mScroller.canOverScrollHorizontally();
    }

    @Override
    public boolean canOverScrollVertically() {
        return mScroller.canOverScrollVertically();
    }

    @Override
    public boolean reachesContentLeft() {
        return mScroller.reachesContentLeft();
    }

    @Override
    public boolean reachesContentRight() {
        return mScroller.reachesContentRight();
    }

    @Override
    public boolean reachesContentTop() {
        return mScroller.reachesContentTop();
    }

    @Override
    public boolean reachesContentBottom() {
        return mScroller.reachesContentBottom();
    }

    @Override
    public boolean isChildViewable(int limit) {
        return mScroller.isChildViewable(limit);
    }

    @Override
    public void scrollSmoothly(float velocityX, float velocityY, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothly(velocityX, velocityY, runOnFinish, runOnCancel);
    }

    @Override
    public void scrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothlyTo(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void scrollSmoothlyBy(int dx, int dy, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.scrollSmoothlyBy(dx, dy, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void forceScrollSmoothlyTo(int x, int y, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.forceScrollSmoothlyTo(x, y, duration, runOnFinish, runOnCancel);
    }

    @Override
    public void finishScroll() {
        mScroller.finishScroll();
    }

    @Override
    public void forceScrollTo(int x, int y) {
        mScroller.forceScrollTo(x, y);
    }

    @Override
    public void springBack() {
        mScroller.springBack();
    }

    @Override
    public void springBackSmoothly() {
        mScroller.springBackSmoothly();
    }

    @Override
    public void bringContentInto(Rect localCoverage, Rect padding) {
        mScroller.bringContentInto(localCoverage, padding);
    }

    @Override
    public void bringContentSmoothlyInto(Rect localCoverage, Rect padding, int duration, Runnable runOnFinish, Runnable runOnCancel) {
        mScroller.bringContentSmoothlyInto(localCoverage, padding, duration, runOnFinish, runOnCancel);
    }

    @Override
    public Point content2view(Point p) {
        return mScroller.content2view(p);
    }

    @Override
    public Rect content2view(Rect r) {
        return mScroller.content2view(r);
    }

    @Override
    public Point view2content(Point p) {
        return mScroller.view2content(p);
    }

    @Override
    public Rect view2content(Rect r) {
        return mScroller.view2content(r);
    }


}
