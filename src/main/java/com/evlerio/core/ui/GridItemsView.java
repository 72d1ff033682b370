package com.evlerio.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Items in a grid of equal columns, row after row; a row is as tall as its tallest item. Rows may
 * be split by spacing and a divider.
 * <br />
 * The grid mode is a set of flags: {@link #GRID_MODE_STRETCH} makes every item as wide as its
 * column; {@link #GRID_MODE_ALIGN} makes scrolling come to rest on a row's top and starts a row that would
 * straddle the end of a page (the view's height) on the next page.
 */
public class GridItemsView extends ItemsView {
    public static final int GRID_MODE_STRETCH = 1;
    public static final int GRID_MODE_ALIGN = 2;

    private int mNumColumns = 1;
    private int mRowSpacing = 0;
    private int mColumnSpacing = 0;
    private final Rect mGridPadding = new Rect();
    private Drawable mRowDivider = null;
    private int mGridMode = GRID_MODE_STRETCH;
    private int[] mRowBottoms = new int[0];
    private int[] mRowTops = new int[0];
    private int mDesiredColumnWidth = 0;
    private View[] mGroupTitleViews = new View[0];
    private Rect[] mGroupTitleBounds = new Rect[0];

    public GridItemsView(Context context) {
        this(context, null);
    }

    public GridItemsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    public void setNumColumns(int numColumns) {
        int n = Math.max(1, numColumns);
        if (n != mNumColumns) {
            mNumColumns = n;
            invalidateArrange();
        }
    }

    /**
     * Lets the column count follow the width: as many columns as fit this width (at least one).
     * 0 goes back to the set column count.
     */
    public void setDesiredColumnWidth(int width) {
        mDesiredColumnWidth = Math.max(0, width);
        invalidateArrange();
    }

    /**
     * The spacing wanted between columns.
     */
    public void setDesiredColumnSpacing(int spacing) {
        setColumnSpacing(spacing);
    }

    public int getRowSpacing() {
        return mRowSpacing;
    }

    public void setRowSpacing(int spacing) {
        mRowSpacing = Math.max(0, spacing);
        invalidateArrange();
    }

    public int getColumnSpacing() {
        return mColumnSpacing;
    }

    public void setColumnSpacing(int spacing) {
        mColumnSpacing = Math.max(0, spacing);
        invalidateArrange();
    }

    public void setGridPadding(int left, int top, int right, int bottom) {
        mGridPadding.set(left, top, right, bottom);
        invalidateArrange();
    }

    public int getGridPaddingLeft() {
        return mGridPadding.left;
    }

    public int getGridPaddingTop() {
        return mGridPadding.top;
    }

    public int getGridPaddingRight() {
        return mGridPadding.right;
    }

    public int getGridPaddingBottom() {
        return mGridPadding.bottom;
    }

    public Drawable getRowDivider() {
        return mRowDivider;
    }

    public void setRowDivider(Drawable divider) {
        mRowDivider = divider;
        invalidateArrange();
    }

    public int getGridMode() {
        return mGridMode;
    }

    public void setGridMode(int mode) {
        mGridMode = mode;
        invalidateArrange();
    }

    /**
     * The top of the grid in content coordinates (room above it belongs to subclasses).
     */
    protected int getGridTop() {
        return 0;
    }

    private int dividerHeight() {
        if (mRowDivider == null) {
            return 0;
        }
        return Math.max(1, mRowDivider.getIntrinsicHeight());
    }

    @Override
    protected void onArrangeCells(int width, int height, Rect[] cells, Rect contentBounds) {
        int count = cells.length;
        int columns = mNumColumns;
        if (mDesiredColumnWidth > 0) {
            int inner = Math.max(0, width - mGridPadding.left - mGridPadding.right);
            columns = Math.max(1, (inner + mColumnSpacing) / (mDesiredColumnWidth + mColumnSpacing));
        }
        int innerWidth = Math.max(0, width - mGridPadding.left - mGridPadding.right);
        int cellWidth = Math.max(0, (innerWidth - mColumnSpacing * (columns - 1)) / columns);
        int top = getGridTop() + mGridPadding.top;
        // Items come in groups; each group starts a new row under its title (if it has one).
        int[] groupSizes = groupSizes(count);
        View[] oldTitles = mGroupTitleViews;
        mGroupTitleViews = new View[groupSizes.length];
        mGroupTitleBounds = new Rect[groupSizes.length];
        java.util.ArrayList<Integer> rowStarts = new java.util.ArrayList<Integer>();
        int rowsTotal = 0;
        for (int g = 0, start = 0; g < groupSizes.length; start += groupSizes[g], ++g) {
            for (int i = 0; i < groupSizes[g]; i += columns) {
                rowStarts.add(start + i);
            }
            rowsTotal += (groupSizes[g] + columns - 1) / columns;
        }
        for (View old : oldTitles) {
            if (old != null) {
                removeExtraView(old);
            }
        }
        int rows = rowsTotal;
        mRowBottoms = new int[rows];
        mRowTops = new int[rows];
        int widthSpec = MeasureSpec.makeMeasureSpec(cellWidth,
                (mGridMode & GRID_MODE_STRETCH) != 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int group = -1;
        int groupEnd = 0;
        for (int row = 0; row < rows; ++row) {
            int rowStart = rowStarts.get(row);
            while (rowStart >= groupEnd && group + 1 < groupSizes.length) {
                group++;
                groupEnd += groupSizes[group];
                top = placeGroupTitle(group, oldTitles, width, top);
            }
            int rowEnd = Math.min(groupEnd, rowStart + columns);
            int rowHeight = 0;
            Point[] sizes = new Point[columns];
            for (int col = 0; col < columns; ++col) {
                int index = rowStart + col;
                if (index >= rowEnd) {
                    break;
                }
                sizes[col] = measureItem(index, widthSpec, heightSpec);
                rowHeight = Math.max(rowHeight, sizes[col].y);
            }
            // A pager turns a viewport's height at a time: a row that would run past a page's end starts the next
            // page, so that no page shows a row cut.
            if ((mGridMode & GRID_MODE_ALIGN) != 0 && height > 0 && rowHeight <= height
                    && top / height != (top + rowHeight - 1) / height) {
                top = (top / height + 1) * height;
            }
            mRowTops[row] = top;
            for (int col = 0; col < columns; ++col) {
                int index = rowStart + col;
                if (index >= rowEnd) {
                    break;
                }
                int left = mGridPadding.left + col * (cellWidth + mColumnSpacing);
                int w = (mGridMode & GRID_MODE_STRETCH) != 0 ? cellWidth : Math.min(cellWidth, sizes[col].x);
                left += (cellWidth - w) / 2;
                cells[index].set(left, top, left + w, top + rowHeight);
            }
            top += rowHeight;
            mRowBottoms[row] = top;
            if (row < rows - 1) {
                top += mRowSpacing + dividerHeight();
            }
        }
        // Groups with no items still show their titles.
        while (group + 1 < groupSizes.length) {
            group++;
            top = placeGroupTitle(group, oldTitles, width, top);
        }
        top += mGridPadding.bottom;
        if ((mGridMode & GRID_MODE_ALIGN) != 0 && height > 0 && top > height) {
            // Whole pages, so that the last page too starts at a page's top.
            top = (top + height - 1) / height * height;
        }
        contentBounds.set(0, 0, width, Math.max(top, getGridTop()));
    }

    private int[] groupSizes(int count) {
        ItemsAdapter adapter = getAdapter();
        if (adapter instanceof GroupItemsAdapter) {
            GroupItemsAdapter groups = (GroupItemsAdapter) adapter;
            int groupCount = Math.max(0, groups.getGroupCount());
            int[] sizes = new int[groupCount];
            int total = 0;
            for (int g = 0; g < groupCount; ++g) {
                sizes[g] = Math.max(0, groups.getGroupSize(g));
                total += sizes[g];
            }
            if (total == count) {
                return sizes;
            }
        }
        return count > 0 ? new int[]{count} : new int[0];
    }

    private int placeGroupTitle(int group, View[] oldTitles, int width, int top) {
        ItemsAdapter adapter = getAdapter();
        if (!(adapter instanceof GroupItemsAdapter) || group >= ((GroupItemsAdapter) adapter).getGroupCount()) {
            return top;
        }
        View convert = group < oldTitles.length ? oldTitles[group] : null;
        View title = ((GroupItemsAdapter) adapter).getGroupTitleView(group, convert, this);
        if (title == null) {
            return top;
        }
        addExtraView(title);
        int titleWidth = Math.max(0, width - mGridPadding.left - mGridPadding.right);
        title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mGroupTitleViews[group] = title;
        mGroupTitleBounds[group] = new Rect(mGridPadding.left, top, mGridPadding.left + titleWidth, top + title.getMeasuredHeight());
        return top + title.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        for (int g = 0; g < mGroupTitleViews.length; ++g) {
            View title = mGroupTitleViews[g];
            Rect bounds = mGroupTitleBounds[g];
            if (title != null && bounds != null) {
                title.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRowDivider == null) {
            return;
        }
        int dh = dividerHeight();
        for (int row = 0; row < mRowBottoms.length - 1; ++row) {
            int y = mRowBottoms[row] + mRowSpacing / 2;
            mRowDivider.setBounds(mGridPadding.left, y, getWidth() - mGridPadding.right, y + dh);
            mRowDivider.draw(canvas);
        }
    }

    @Override
    protected void onScrollStateChanged(ScrollState oldState, ScrollState newState) {
        super.onScrollStateChanged(oldState, newState);
        if (newState == ScrollState.IDLE && (mGridMode & GRID_MODE_ALIGN) != 0 && mRowBottoms.length > 0) {
            // Come to rest on the nearest row top.
            int y = getScrollY();
            int best = getGridTop();
            int bestDistance = Math.abs(y - best);
            for (int row = 1; row < mRowTops.length; ++row) {
                int rowTop = mRowTops[row];
                int d = Math.abs(y - rowTop);
                if (d < bestDistance) {
                    best = rowTop;
                    bestDistance = d;
                }
            }
            if (best != y && !reachesContentBottom()) {
                scrollSmoothlyTo(getScrollX(), best, UiUtils.getScaledDuration(0), null, null);
            }
        }
    }
}
