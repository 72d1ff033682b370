package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of items under a "hat": a view at the top of the content (e.g. a header) that scrolls
 * away with the grid.
 */
public class HatGridView extends GridItemsView {

    /**
     * The items of a {@link HatGridView}.
     */
    public abstract static class GridAdapter extends ItemsAdapterBase implements GroupItemsAdapter {
        /**
         * One group holding all items (none when there are no items).
         */
        @Override
        public int getGroupCount() {
            return getItemCount() > 0 ? 1 : 0;
        }

        @Override
        public int getGroupSize(int groupIndex) {
            return getItemCount();
        }

        /**
         * The title shown above the group; null shows none.
         */
        @Override
        public View getGroupTitleView(int groupIndex, View convertView, ViewGroup parent) {
            return null;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(HatGridView view, View itemView, int index);
    }

    public interface OnItemLongPressListener {
        void onItemLongPress(HatGridView view, View itemView, int index);
    }

    private View mHatBodyView = null;
    private final Rect mHeaderFramePadding = new Rect();
    private OnItemClickListener mOnHatItemClickListener = null;
    private OnItemLongPressListener mOnHatItemLongPressListener = null;

    public HatGridView(Context context) {
        this(context, null);
    }

    public HatGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts the view above the grid (null takes the hat away).
     */
    public void setHatBodyView(View view) {
        if (mHatBodyView == view) {
            return;
        }
        if (mHatBodyView != null) {
            removeView(mHatBodyView);
        }
        mHatBodyView = view;
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new ItemsView.LayoutParams(ItemsView.LayoutParams.MATCH_PARENT, ItemsView.LayoutParams.WRAP_CONTENT);
            }
            addView(view, lp);
        }
        invalidateArrange();
    }

    public View getHatBodyView() {
        return mHatBodyView;
    }

    public void setHeaderFramePadding(int left, int top, int right, int bottom) {
        mHeaderFramePadding.set(left, top, right, bottom);
        invalidateArrange();
    }

    /**
     * The height of the hat with its frame padding.
     */
    public int getHatHeight() {
        if (mHatBodyView == null || mHatBodyView.getVisibility() == GONE) {
            return mHeaderFramePadding.top + mHeaderFramePadding.bottom;
        }
        return mHeaderFramePadding.top + mHatBodyView.getMeasuredHeight() + mHeaderFramePadding.bottom;
    }

    /**
     * How much of the hat is in the viewport now.
     */
    public int getHatVisibleHeight() {
        return Math.max(0, Math.min(getHeight(), getHatHeight() - getScrollY()));
    }

    /**
     * The vertical scroll position of the content (hat and grid).
     */
    public int getGridScrollY() {
        return getScrollY();
    }

    /**
     * Keeps the content from scrolling above this position.
     */
    public void setMinScrollY(int minScrollY) {
        getScroller().setMinScrollY(minScrollY);
        if (getScrollY() < minScrollY && getScrollState() == ScrollState.IDLE) {
            springBack();
        }
    }

    @Override
    protected int getGridTop() {
        if (mHatBodyView != null && mHatBodyView.getVisibility() != GONE) {
            int width = Math.max(0, getWidth() > 0 ? getWidth() : getMeasuredWidth());
            int hatWidth = Math.max(0, width - mHeaderFramePadding.left - mHeaderFramePadding.right);
            mHatBodyView.measure(MeasureSpec.makeMeasureSpec(hatWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        return getHatHeight();
    }

    @Override
    protected void onArrangeCells(int width, int height, Rect[] cells, Rect contentBounds) {
        if (mHatBodyView != null && mHatBodyView.getVisibility() != GONE) {
            int hatWidth = Math.max(0, width - mHeaderFramePadding.left - mHeaderFramePadding.right);
            mHatBodyView.measure(MeasureSpec.makeMeasureSpec(hatWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        super.onArrangeCells(width, height, cells, contentBounds);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mHatBodyView != null && mHatBodyView.getVisibility() != GONE) {
            int left = mHeaderFramePadding.left;
            int top = mHeaderFramePadding.top;
            mHatBodyView.layout(left, top, left + mHatBodyView.getMeasuredWidth(), top + mHatBodyView.getMeasuredHeight());
        }
    }

    /**
     * The visible items whose cells meet the rectangle (screen coordinates).
     */
    public int[] hitTestVisibleItems(Rect screenRect) {
        Rect r = new Rect(screenRect);
        UiUtils.transformRectFromScreen(r, this);
        r.offset(-getScrollX(), -getScrollY());
        return hitTestItemCells(r);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnHatItemClickListener = listener;
    }

    public void setOnItemLongPressListener(OnItemLongPressListener listener) {
        mOnHatItemLongPressListener = listener;
    }

    @Override
    protected void onItemClick(int index) {
        if (mOnHatItemClickListener != null) {
            mOnHatItemClickListener.onItemClick(this, getItemView(index), index);
            return;
        }
        super.onItemClick(index);
    }

    @Override
    protected boolean onItemLongPress(int index) {
        if (mOnHatItemLongPressListener != null) {
            mOnHatItemLongPressListener.onItemLongPress(this, getItemView(index), index);
            return true;
        }
        return super.onItemLongPress(index);
    }

    @Override
    protected boolean hasLongPressHandler() {
        return mOnHatItemLongPressListener != null;
    }
}
