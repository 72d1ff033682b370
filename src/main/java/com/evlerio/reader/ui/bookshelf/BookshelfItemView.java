package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.ui.general.BookCoverDrawable;

/**
 * One cell of the phone shelf: a book's or a category's cover with its name and status lines, a
 * selection mark in edit mode, and the drag states (picked up, moving, a drop target that opens
 * into a category). Subclasses lay it out as a grid cell or a list row.
 */
public abstract class BookshelfItemView extends FrameLayout {
    protected final TextView mNameLineView;
    protected final TextView mStatusLineView;
    protected BookCoverDrawable mBookCoverDrawable = null;
    protected RectF mViewBounds = null;
    protected RectF mDragBounds = null;
    protected PointF mDragCenter = null;
    /**
     * 0 all books, 1 only books on this device, 2 hidden.
     */
    protected int mShowOption = 0;
    protected final BookshelfFeature mShelfFeature;
    protected int mLatestChapterCount = 0;
    protected final Drawable mCheckedDrawable;
    protected final Drawable mUnCheckedDrawable;
    protected final View.OnClickListener mOnDiscountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mShelfFeature != null) {
                mShelfFeature.notifyBookshelfItemsChanged();
            }
        }
    };
    protected final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
            invalidate();
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            postDelayed(what, when - android.os.SystemClock.uptimeMillis());
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            removeCallbacks(what);
        }
    };
    private BookshelfItem mItem = null;
    private boolean mInSelectMode = false;
    private int mSelectedCount = 0;
    private DragItemStatus mItemStatus = DragItemStatus.Normal;
    private boolean mMovingIntoCategory = false;

    public BookshelfItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        ManagedContext managedContext = ManagedContext.of(context);
        mShelfFeature = managedContext == null ? null : managedContext.queryFeature(BookshelfFeature.class);
        mCheckedDrawable = new ColorDrawable(0xFF000000);
        mUnCheckedDrawable = new ColorDrawable(0x33000000);
        mNameLineView = new TextView(context);
        mStatusLineView = new TextView(context);
        initNameLineView();
        initStatusLineView();
        addView(mNameLineView);
        addView(mStatusLineView);
        applyItemStyle();
    }

    protected void initNameLineView() {
        mNameLineView.setSingleLine();
    }

    protected void initStatusLineView() {
        mStatusLineView.setSingleLine();
    }

    protected abstract BookCoverDrawable getBookCoverDrawable();

    protected abstract Rect bookCoverPadding();

    protected abstract Rect categoryCoverPadding();

    protected boolean isDrawCoverChapterBubble() {
        return false;
    }

    /**
     * Draws the selection mark over the cover in edit mode.
     */
    protected void drawSelection(Canvas canvas, Rect bounds) {
        Drawable mark = mSelectedCount > 0 ? mCheckedDrawable : mUnCheckedDrawable;
        int size = Math.min(bounds.width(), bounds.height()) / 5;
        mark.setBounds(bounds.right - size, bounds.bottom - size, bounds.right, bounds.bottom);
        mark.draw(canvas);
    }

    public void setItemData(BookshelfItem item) {
        mItem = item;
        mNameLineView.setText(item == null ? "" : item.getItemName());
        if (item instanceof Book) {
            getBookCoverDrawable().refreshCover((Book) item, true);
        }
        invalidate();
    }

    public BookshelfItem getItem() {
        return mItem;
    }

    public boolean isBook() {
        return mItem instanceof Book;
    }

    public boolean isCategory() {
        return mItem instanceof BookCategory;
    }

    public Book getBook() {
        return mItem instanceof Book ? (Book) mItem : null;
    }

    public BookCategory getBookCategory() {
        return mItem instanceof BookCategory ? (BookCategory) mItem : null;
    }

    /**
     * The drawable the cover is painted with.
     */
    protected Drawable getCoverDrawable() {
        return getBookCoverDrawable();
    }

    /**
     * Fills rect with the area the cover's content takes in this view: the cover drawable's bounds
     * inset by its padding (the drop shadow).
     */
    protected void updatePadding(Rect rect) {
        Drawable cover = getCoverDrawable();
        rect.set(cover.getBounds());
        Rect padding = new Rect();
        cover.getPadding(padding);
        rect.left += padding.left;
        rect.top += padding.top;
        rect.right -= padding.right;
        rect.bottom -= padding.bottom;
    }

    /**
     * Lets a subclass pick its look (e.g. its show option) once, at the end of construction.
     */
    protected void applyItemStyle() {
    }

    public int getShowOption() {
        return mShowOption;
    }

    public void setShowOption(int showOption) {
        if (mShowOption != showOption) {
            mShowOption = showOption;
            requestLayout();
            invalidate();
        }
    }

    public Drawable getItemDrawable() {
        return getCoverDrawable();
    }

    /**
     * The height the name and status lines take below the cover.
     */
    protected int linesHeight() {
        int height = mNameLineView.getMeasuredHeight();
        if (mStatusLineView.getVisibility() != View.GONE) {
            height += mStatusLineView.getMeasuredHeight();
        }
        return height;
    }

    public boolean isInSelectMode() {
        return mInSelectMode;
    }

    public void setInSelectMode(boolean inSelectMode) {
        mInSelectMode = inSelectMode;
        invalidate();
    }

    public int getSelectedCountInEditMode() {
        return mSelectedCount;
    }

    public void setSelectedCountInEditMode(int count) {
        mSelectedCount = count;
        invalidate();
    }

    public DragItemStatus getItemStatus() {
        return mItemStatus;
    }

    public void setItemStatus(DragItemStatus status) {
        mItemStatus = status;
        setAlpha(status == DragItemStatus.Draged ? 0.3f : 1f);
        invalidate();
    }

    public boolean allowDrag() {
        return mItem != null && !mInSelectMode;
    }

    public boolean allowMove() {
        return mItem != null;
    }

    /**
     * Only books can be dropped onto another item to be put in a category with it.
     */
    public boolean allowMerge() {
        return isBook();
    }

    public boolean acceptMerge() {
        return mItem != null && mItemStatus == DragItemStatus.Actived;
    }

    public void gotoActive() {
        setItemStatus(DragItemStatus.Actived);
    }

    public void deActive() {
        mMovingIntoCategory = false;
        setItemStatus(DragItemStatus.Normal);
    }

    public void moveIntoCategoryStart() {
        mMovingIntoCategory = true;
        setScaleX(1.1f);
        setScaleY(1.1f);
    }

    public void moveIntoCategoryCancel() {
        mMovingIntoCategory = false;
        setScaleX(1f);
        setScaleY(1f);
    }

    public boolean isMovingIntoCategory() {
        return mMovingIntoCategory;
    }

    /**
     * Animates a book flying into this cell's cover from rect.
     */
    public void insertItem(Rect rect, long duration) {
        getBookCoverDrawable().insertBook(rect, duration);
    }

    public void clearLabels() {
        mStatusLineView.setText("");
    }

    public RectF getViewBounds() {
        if (mViewBounds == null) {
            mViewBounds = new RectF();
        }
        mViewBounds.set(getLeft(), getTop(), getRight(), getBottom());
        return mViewBounds;
    }

    public RectF getDragBounds() {
        return getViewBounds();
    }

    public PointF getViewCenter() {
        RectF bounds = getViewBounds();
        if (mDragCenter == null) {
            mDragCenter = new PointF();
        }
        mDragCenter.set(bounds.centerX(), bounds.centerY());
        return mDragCenter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mInSelectMode && isBook()) {
            drawSelection(canvas, new Rect(0, 0, getWidth(), getHeight()));
        }
    }
}
