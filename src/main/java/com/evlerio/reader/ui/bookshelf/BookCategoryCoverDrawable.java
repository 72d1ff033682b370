/*
 * Draws a bookshelf category tile as up to four book covers in a two-by-two grid, and animates a
 * book being inserted at the front. setBounds lays out every slot through calcBookCoverBounds,
 * storing in each cover a rect the size of a whole bookshelf item centred on its grid cell; draw
 * then shrinks each cover by BOOK_COVER_SCALE around that centre. setBookCategory fills the covers
 * from the feature's show items, and insertBook starts an alpha animation whose value, mRate,
 * slides covers toward the next slot and shrinks the last one. Child covers invalidate and
 * schedule through this drawable's callback, so parent and child invalidation share a re-entrancy
 * flag.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.ui.general.BookCoverDrawable;
import com.evlerio.reader.ui.general.BookItemDrawable;
import com.evlerio.readercore.R;

import java.util.List;

public class BookCategoryCoverDrawable extends BookItemDrawable {
    private static final int BOOK_COVER_COLUMNS = 2;
    private static final int BOOK_COVER_ROWS = 2;
    /**
     * BOOK_COVER_SCALE shrinks a full-item-sized cover down to one grid cell; BOOKSHELF_ITEM_SCALE
     * derives item height from width, so a width of 256 gives a height of 356.
     */
    public static final float BOOK_COVER_SCALE = 0.42105263f;
    private static final float BOOKSHELF_ITEM_SCALE = 1.390625f;

    private final BookshelfFeature mFeature;
    /**
     * Slot indices run row by row, so slot 0 is top-left and slot 3 bottom-right.
     */
    private final BookCoverDrawable[] mBookCovers = new BookCoverDrawable[4];
    private final Transformation mDrawingTransform = new Transformation();
    private BookCategory mCategory;
    /**
     * Null when no insert is running. mRate holds the latest alpha, with 0 meaning every cover
     * sits in its own slot; because fill-after is set, it stays at 1 after the animation ends
     * until setBookCategory resets it.
     */
    private AlphaAnimation mAnimation = null;
    private float mRate = 0;
    private int mAlpha = 0xff;
    private boolean mInvalidating = false;

    /**
     * Sends every child cover's scheduled runnables to the main thread and turns any child
     * invalidation into an invalidation of this whole drawable.
     */
    private final Drawable.Callback mDrawableCallback = new Drawable.Callback() {
        public void unscheduleDrawable(Drawable who, Runnable what) {
            MainThread.cancel(what);
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            MainThread.runLater(what, when);
        }

        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }
    };

    public BookCategoryCoverDrawable(Context context) {
        super(context, true);
        mFeature = ManagedContext.of(context).queryFeature(BookshelfFeature.class);
        createBookCovers();
    }

    /**
     * Cells are spread evenly: after both margins and both cells, the spare width is split into
     * three equal gaps. With bounds 256 wide and no padding, the item is 256x356, a cell about
     * 107.8x149.9, and the margins 12 and 10; slot 3 (row 1, col 1) gets a cell left of about
     * 130.7 and a top of about 185.4.
     */
    public Rect calcBookCoverBounds(Rect bounds, Rect savedBounds, int index) {
        float bookshelfItemWidth = bounds.width() - mPadding.left - mPadding.right;
        float bookshelfItemHeight = BOOKSHELF_ITEM_SCALE * bookshelfItemWidth;

        float alignWidth = bookshelfItemWidth * BOOK_COVER_SCALE;
        float alignHeight = bookshelfItemHeight * BOOK_COVER_SCALE;

        float defOffsetX = 12 * bookshelfItemWidth / 256;
        float defOffsetY = 10 * bookshelfItemHeight / 356;

        int row = index / BOOK_COVER_COLUMNS;
        int col = index % BOOK_COVER_COLUMNS;

        RectF tmpRect = UiUtils.tempRectFs.acquire();
        tmpRect.left = defOffsetX + col * alignWidth + (col + 1) * ((bookshelfItemWidth - 2 * defOffsetX - BOOK_COVER_COLUMNS * alignWidth) / (BOOK_COVER_COLUMNS + 1));
        tmpRect.right = tmpRect.left + alignWidth;
        // Vertically, an extra 8/356 of the height is also held back at the bottom, on top of the
        // top margin.
        tmpRect.top = defOffsetY + row * alignHeight + (row + 1) * ((bookshelfItemHeight - 8 * bookshelfItemHeight / 356 - defOffsetY - BOOK_COVER_ROWS * alignHeight) / (BOOK_COVER_ROWS + 1));
        tmpRect.bottom = tmpRect.top + alignHeight;
        tmpRect.offset(mPadding.left, mPadding.top);

        // The stored rect has the full item size, not the cell size, centred on the cell and
        // shifted by the drawing rect's origin; draw scales it back to cell size around this same
        // centre.
        savedBounds.left = Math.round(tmpRect.centerX() - bookshelfItemWidth / 2) + getDrawingRect().left;
        savedBounds.top = Math.round(tmpRect.centerY() - bookshelfItemHeight / 2) + getDrawingRect().top;
        savedBounds.right = Math.round(savedBounds.left + bookshelfItemWidth);
        savedBounds.bottom = Math.round(savedBounds.top + bookshelfItemHeight);

        UiUtils.tempRectFs.release(tmpRect);

        return savedBounds;
    }

    /**
     * A null category hides every cover. Otherwise the first four show items fill the slots, each
     * cast to Book, and any slots beyond the item count are hidden. Clearing mAnimation and mRate
     * cancels a running insert so covers return to their own slots.
     */
    public void setBookCategory(BookCategory categoryInfo) {
        mCategory = categoryInfo;
        mAnimation = null;
        mRate = 0;
        if (null == mCategory) {
            for (int i = 0; i < mBookCovers.length; i++) {
                mBookCovers[i].setVisible(false, false);
            }
        } else {
            List<BookshelfItem> bookItems = mFeature.findCategoryShowItems(mCategory);
            for (int i = 0; i < mBookCovers.length; i++) {
                if (i < bookItems.size()) {
                    mBookCovers[i].refreshCover((Book) bookItems.get(i), true);
                    mBookCovers[i].setVisible(true, false);
                } else {
                    mBookCovers[i].setVisible(false, false);
                }
            }
        }
        invalidateSelf();
    }

    public Rect insertBook(Rect oldBounds, long duration) {
        // The start time is not set here but on the first draw afterwards, so the animation's
        // timing begins at the first frame drawn.
        mAnimation = new AlphaAnimation(0.1f, 1.0f);
        mAnimation.setDuration(duration);
        mAnimation.setFillEnabled(true);
        mAnimation.setFillAfter(true);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
            }
        });

        invalidateSelf();
        // Returns slot 0's layout for the current bounds, written into oldBounds.
        return calcBookCoverBounds(oldBounds, 0);
    }

    public boolean hasShadow() {
        return mPadding.left != 0 || mPadding.top != 0 || mPadding.right != 0 || mPadding.bottom != 0;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Every cover rect derives from these bounds, so all slots are laid out again on each
        // resize.
        calcBookCoversBounds();
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);

        long currentTime = AnimationUtils.currentAnimationTimeMillis();

        if (null != mAnimation) {
            // While it runs, each frame copies the alpha (0.1 up to 1) into mRate and invalidates
            // again, so draw keeps being called until the animation ends.
            if (!mAnimation.hasEnded()) {

                if (!mAnimation.hasStarted()) {
                    mAnimation.setStartTime(currentTime);
                }

                mAnimation.getTransformation(currentTime, mDrawingTransform);
                mRate = mDrawingTransform.getAlpha();
                invalidateSelf();
            }
        }

        for (int i = 0; i < mBookCovers.length; i++) {
            BookCoverDrawable bookCover = mBookCovers[i];
            if (!bookCover.isVisible()) {
                continue;
            }

            Rect coverRect = UiUtils.tempRects.acquire();
            getBookCoverDrawingRect(coverRect, i);
            // Outside an insert every cover takes this branch, and during one all but the last do;
            // the stored bounds are swapped out only for the draw call and then restored so the
            // layout is kept.
            if (i != mBookCovers.length - 1 || mRate == 0) {
                canvas.save();
                canvas.scale(BOOK_COVER_SCALE, BOOK_COVER_SCALE, coverRect.centerX(), coverRect.centerY());

                Rect r = UiUtils.tempRects.acquire();
                r.set(bookCover.getBounds());
                bookCover.setBounds(coverRect);
                bookCover.draw(canvas);
                bookCover.setBounds(r);
                UiUtils.tempRects.release(r);
                canvas.restore();
            } else {
                // During an insert the last cover stays in its slot and shrinks by 1 - mRate,
                // reaching zero size when mRate hits 1.
                canvas.save();
                canvas.translate(bookCover.getBounds().centerX(), bookCover.getBounds().centerY());
                canvas.scale(BOOK_COVER_SCALE * (1 - mRate), BOOK_COVER_SCALE * (1 - mRate));
                canvas.translate(-bookCover.getBounds().centerX(), -bookCover.getBounds().centerY());
                bookCover.draw(canvas);
                canvas.restore();
            }
            UiUtils.tempRects.release(coverRect);
        }
    }

    public void setAlpha(int alpha) {
        if (mAlpha == alpha) {
            return;
        }
        mAlpha = alpha;

        for (BookCoverDrawable drawable : mBookCovers) {
            if (drawable != null) {
                drawable.setAlpha(alpha);
            }
        }
    }

    public void setColorFilter(ColorFilter cf) {
    }

    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * A child's invalidateSelf comes back into this method through mDrawableCallback; the flag
     * makes that nested call return at once instead of recursing. The null check covers a call
     * made before field initialisation finishes, such as one from the superclass constructor.
     */
    public void invalidateSelf() {
        if (mInvalidating) {
            return;
        }

        mInvalidating = true;
        super.invalidateSelf();

        if (mBookCovers != null) {
            for (BookCoverDrawable drawable : mBookCovers) {
                if (drawable != null) {
                    drawable.invalidateSelf();
                }
            }
        }
        mInvalidating = false;
    }

    private void createBookCovers() {
        for (int i = 0; i < mBookCovers.length; i++) {
            // Each cover is given the shared callback and starts hidden until setBookCategory
            // assigns it a book.
            BookCoverDrawable bookCover = new BookCoverDrawable(mContext, R.drawable.general__shared__book_category_book_shadow);
            bookCover.setCallback(mDrawableCallback);
            bookCover.setVisible(false, false);
            mBookCovers[i] = bookCover;
        }
    }

    private void calcBookCoversBounds() {
        for (int i = 0; i < mBookCovers.length; i++) {
            BookCoverDrawable bookCover = mBookCovers[i];
            // getBounds hands back the cover's own rect, which is filled in place here and then
            // passed back through setBounds.
            calcBookCoverBounds(bookCover.getBounds(), i);
            bookCover.setBounds(bookCover.getBounds());
        }
        invalidateSelf();
    }


    private Rect calcBookCoverBounds(Rect savedBounds, int index) {
        return calcBookCoverBounds(getBounds(), savedBounds, index);
    }

    // While a book is being inserted, each cover slides toward the next slot.
    private void getBookCoverDrawingRect(Rect outBounds, int index) {
        if (mRate == 0) {
            outBounds.set(mBookCovers[index].getBounds());
        } else {
            // The last slot has no next slot, so it keeps its own rect; draw shrinks it instead of
            // moving it.
            if (index + 1 < mBookCovers.length) {
                BookCoverDrawable bookCoverCurrent = mBookCovers[index];
                BookCoverDrawable bookCoverNext = mBookCovers[index + 1];

                Rect r = UiUtils.tempRects.acquire();
                r.set(bookCoverNext.getBounds());

                // The factor mRate / 0.9 - 1/9 maps mRate from 0.1..1 onto 0..1: at 0.1 the cover
                // sits in its own slot, at 0.55 it is halfway, and at 1 it has reached the next
                // slot.
                float left = bookCoverCurrent.getBounds().left + ((r.left - bookCoverCurrent.getBounds().left) * (mRate / 0.9f - 1f / 9));
                float right = left + bookCoverCurrent.getBounds().width();
                float top = bookCoverCurrent.getBounds().top + ((r.top - bookCoverCurrent.getBounds().top) * (mRate / 0.9f - 1f / 9));
                float bottom = top + bookCoverCurrent.getBounds().height();

                outBounds.set((int) left, (int) top, (int) right, (int) bottom);

                UiUtils.tempRects.release(r);
            } else {
                outBounds.set(mBookCovers[index].getBounds());
            }
        }
    }
}
