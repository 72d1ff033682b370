/*
 * Draws a book cover as layered drawables: an optional shadow nine-patch, the cover picture inset
 * by the shadow's padding, and format and status badges on top. The refreshCover overloads choose
 * a title and format for a reused default cover, then have BookCoverLoader load the real picture
 * into the cover drawable. insertBook arms a fade whose progress draw turns into a shrinking move
 * toward a target rect, redrawing every frame until it ends. setAlpha pushes one alpha to every
 * layer, including layers created later.
 */
package com.evlerio.reader.ui.general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.evlerio.core.sys.MainThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.cloud.DkCloudNoteBookInfo;
import com.evlerio.reader.domain.store.DkStoreAbsBook;

public class BookCoverDrawable extends BookItemDrawable {
    /**
     * Static scratch rect reused by every instance; draw sets it right before each use, so it
     * holds nothing between calls.
     */
    private static final Rect mCoverRect = new Rect();
    private final Rect mPadding = new Rect();
    private DefaultCoverDrawable mDefaultCoverDrawable = null;
    private Drawable mStatusDrawable = null;
    private Drawable mFormatDrawable = null;
    /**
     * Current alpha, also applied to each badge and default cover as they are created.
     */
    private int mAlpha = 0xff;
    private final Transformation mDrawingTransform = new Transformation();
    private final Rect mTargetRect = new Rect();

    private AlphaAnimation mAnimation = null;
    /**
     * Insert progress, taken from the animation's alpha; 0 means draw at plain bounds with no move
     * or scale.
     */
    private float mRate = 0;
    private final boolean mShowDefaultTitle;

    /**
     * Routes the picture's scheduling to MainThread and its invalidations to this drawable, so an
     * asynchronous cover load redraws the host.
     */
    private final Callback mDrawableCallback = new Callback() {
        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
            MainThread.cancel(what);
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            MainThread.runLater(what, when);
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            BookCoverDrawable.this.invalidateSelf();
        }
    };

    private final Drawable mShadowDrawable;
    private final PicDrawable mCoverDrawable;

    /**
     * The shadow's nine-patch padding sets the cover inset; with shadowResId 0 the padding is
     * empty and the cover fills the bounds.
     */
    public BookCoverDrawable(Context context, int shadowResId, boolean showDefaultTitle) {
        super(context, false);
        mShowDefaultTitle = showDefaultTitle;

        if (shadowResId != 0) {
            mShadowDrawable = FixNinePatchFactory.fixNinePatch(context, shadowResId);
        } else {
            mShadowDrawable = null;
        }

        if (mShadowDrawable != null) {
            mShadowDrawable.getPadding(mPadding);
        } else {
            mPadding.setEmpty();
        }

        mCoverDrawable = new PicDrawable(mContext);
        mCoverDrawable.setPicStretch(PicStretch.SCALE_FILL);
        mCoverDrawable.setCallback(mDrawableCallback);
    }

    /**
     * Shows the default title on the placeholder cover.
     */
    public BookCoverDrawable(Context context, int shadowResId) {
        this(context, shadowResId, true);
    }

    public Context getContext() {
        return mContext;
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public void refreshCover(Book book, boolean refreshStatusAndFormat) {
        // Drops any pending insert animation so the new cover draws at its plain bounds.
        mAnimation = null;
        mRate = 0;

        showDefaultBg(false);

        // Reuses the one default cover instance and re-applies alpha, since it may not have
        // existed when setAlpha last ran.
        mDefaultCoverDrawable = newDefaultCoverDrawable(book.getBookFormat(), book.getItemName());
        mDefaultCoverDrawable.setAlpha(mAlpha);

        if (refreshStatusAndFormat) {
            doRefreshStatus(book);
            doRefreshFormat(book);
        }

        // The default cover goes to the loader along with the book, and the result is drawn into
        // mCoverDrawable.
        BookCoverLoader.with(mContext)
                .load()
                .book(book)
                .defaultCover(mDefaultCoverDrawable)
                .bookCoverDecoder(new BookCoverPicDecoder(mContext))
                .into(mCoverDrawable);

        invalidateSelf();
    }

    public void refreshCover(DkStoreAbsBook book) {
        mAnimation = null;
        mRate = 0;

        showDefaultBg(false);

        // Store books have no format here, so the placeholder uses EPUB.
        mDefaultCoverDrawable = newDefaultCoverDrawable(BookFormat.EPUB, book.getTitle());
        mDefaultCoverDrawable.setAlpha(mAlpha);

        BookCoverLoader.with(mContext)
                .load()
                .onlineCover(book.getCoverUri())
                .defaultCover(mDefaultCoverDrawable)
                .bookCoverDecoder(new BookCoverPicDecoder(mContext))
                .into(mCoverDrawable);

        invalidateSelf();
    }

    public void refreshCover(DkCloudNoteBookInfo book) {
        mAnimation = null;
        mRate = 0;

        showDefaultBg(false);

        // The format arrives as a string and is parsed before building the placeholder.
        mDefaultCoverDrawable = newDefaultCoverDrawable(BookFormat.fromString(book.getBookFormat()), book.getBookName());
        mDefaultCoverDrawable.setAlpha(mAlpha);

        BookCoverLoader.with(mContext)
                .load()
                .onlineCover(book.getBookCoverUrl())
                .defaultCover(mDefaultCoverDrawable)
                .bookCoverDecoder(new BookCoverPicDecoder(mContext))
                .into(mCoverDrawable);

        invalidateSelf();
    }

    /**
     * Only arms the animation; its start time is set on the next draw, so the fade begins when the
     * drawable is actually drawn.
     */
    public void insertBook(Rect rect, long duration) {
        mTargetRect.set(rect);
        mAnimation = new AlphaAnimation(0.1f, 1.0f);
        mAnimation.setDuration(duration);
        // Fill-after keeps the final alpha of 1.0 once the duration has passed.
        mAnimation.setFillEnabled(true);
        mAnimation.setFillAfter(true);
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        invalidateSelf();
    }

    @Override
    public boolean hasShadow() {
        return mShadowDrawable != null;
    }

    public boolean hasAnimation() {
        return mAnimation != null;
    }

    public boolean needsRedraw() {
        return mCoverDrawable.needsRedraw();
    }

    /**
     * Layer order is cover, then shadow over it, then the format badge, then the status badge; the
     * save and restore stop the insert scale from leaking to later drawing on the canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();

        final long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();

        if (mAnimation != null && !mAnimation.hasEnded()) {
            // The start is stamped on the first frame, not in insertBook, so time spent before the
            // first draw is not counted.
            if (!mAnimation.hasStarted()) mAnimation.setStartTime(currentAnimationTimeMillis);
            mAnimation.getTransformation(currentAnimationTimeMillis, mDrawingTransform);
            mRate = mDrawingTransform.getAlpha();
            showDefaultBg(true);
            // Invalidating every frame keeps the animation running; once it has ended, mRate keeps
            // its last value, so the cover stays at its final place until a refreshCover resets
            // it.
            invalidateSelf();
        }

        Rect bounds = getBounds();
        // Pooled rect, released at the end of draw.
        Rect bBox = UiUtils.tempRects.acquire();
        bBox.set(bounds);
        if (mRate != 0) {
            // Move and scale the cover from its own center toward the target rect as the insert animation runs.
            float cx = (bounds.left + mPadding.left + bounds.right - mPadding.right)
                    / 2;
            float cy = (bounds.top + mPadding.top + bounds.bottom - mPadding.bottom)
                    / 2;
            // The pivot x runs from the cover center at the start rate of 0.1 to the target center
            // at 1.0, for example (10cx + 0.9tx - 0.9cx... ) works out to (10cx + (tx - cx) -
            // tx)/9 = cx at 0.1 and (10tx - tx)/9 = tx at 1.0.
            float x = cx * 10 + (mTargetRect.centerX() - cx) * 10 * mRate;
            x -= mTargetRect.centerX();
            x /= 9;
            // y is read off the straight line through the cover center and the target center at
            // the current x.
            float y = mTargetRect.centerY() * cx - mTargetRect.centerX() * cy
                    + (cy - mTargetRect.centerY()) * x;
            y /= cx - mTargetRect.centerX();
            // With equal center x values the line formula divides by zero, so y is interpolated
            // the same way as x instead.
            if (cx == mTargetRect.centerX()) {
                y = (cy * 10 + (mTargetRect.centerY() - cy) * 10 * mRate - mTargetRect.centerY()) / 9;
            }

            // Scale is 1.0 at rate 0.1 ((-0.579 + 9.579)/9) and shrinks to about 0.421 at rate 1.0
            // ((-5.789 + 9.579)/9).
            float scale = -5.7894735f * mRate + 10 - 0.42105263f;
            scale /= 9;
            canvas.scale(scale, scale, x, y);

            RectF rf = UiUtils.tempRectFs.acquire();
            // The box becomes the target's size plus the shadow padding, centered on the pivot,
            // and the scale above applies around that same point.
            rf.set(x - mTargetRect.width() / 2 - mPadding.left, y - mTargetRect.height() / 2
                    - mPadding.top, x + mTargetRect.width() / 2 + mPadding.right, y
                    + mTargetRect.height() / 2 + mPadding.bottom);
            rf.round(bBox);
            UiUtils.tempRectFs.release(rf);
        }

        // Insetting by the shadow padding keeps the picture inside the shadow's frame.
        mCoverRect.set(bBox.left + mPadding.left, bBox.top + mPadding.top, bBox.right
                - mPadding.right, bBox.bottom - mPadding.bottom);
        mCoverDrawable.setBounds(mCoverRect);
        mCoverDrawable.draw(canvas);

        if (mShadowDrawable != null) {
            mShadowDrawable.setBounds(bBox);
            mShadowDrawable.draw(canvas);
        }

        if (mFormatDrawable != null) {
            canvas.save();
            // Shifts the format badge 4dp left and 5dp up from the cover's bottom-right corner.
            canvas.translate(-UiUtils.dip2px(getContext(), 4), -UiUtils.dip2px(getContext(), 5));
            UiUtils.drawDrawable(canvas, mFormatDrawable, mCoverRect, Gravity.BOTTOM | Gravity.RIGHT);
            canvas.restore();
        }

        if (mStatusDrawable != null) {
            UiUtils.drawDrawable(canvas, mStatusDrawable, mCoverRect, Gravity.RIGHT | Gravity.TOP);
        }

        UiUtils.tempRects.release(bBox);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        // An unchanged alpha returns early, which avoids a needless redraw.
        if (mAlpha != alpha) {
            mAlpha = alpha;
            mCoverDrawable.setAlpha(mAlpha);
            if (mStatusDrawable != null) {
                mStatusDrawable.setAlpha(mAlpha);
            }
            if (mFormatDrawable != null) {
                mFormatDrawable.setAlpha(mAlpha);
            }
            if (mDefaultCoverDrawable != null) {
                mDefaultCoverDrawable.setAlpha(mAlpha);
            }
            invalidateSelf();
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Color filters are ignored.
     */
    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mPadding);
        // Reports true only when the shadow gives a nonzero inset on some side.
        return mPadding.left != 0 || mPadding.top != 0 || mPadding.right != 0 || mPadding.bottom != 0;
    }

    /**
     * Creates the placeholder once and then only updates its format, name and title flag.
     */
    private DefaultCoverDrawable newDefaultCoverDrawable(BookFormat format, String bookName) {
        if (mDefaultCoverDrawable == null) {
            mDefaultCoverDrawable = new DefaultCoverDrawable(getContext());
        }
        mDefaultCoverDrawable.setBookFormat(format);
        mDefaultCoverDrawable.setBookName(bookName);
        mDefaultCoverDrawable.setShowDefaultTitle(mShowDefaultTitle);
        return mDefaultCoverDrawable;
    }

    private void doRefreshStatus(Book book) {
        // The loader may have no status badge for the book, leaving the field null so draw skips
        // it.
        mStatusDrawable = BookCoverLoader.with(mContext).getStatusDrawable(book);
        if (mStatusDrawable != null) {
            mStatusDrawable.setAlpha(mAlpha);
        }
    }

    private void doRefreshFormat(Book book) {
        mFormatDrawable = BookCoverLoader.with(mContext).getFormatDrawable(book);
        if (mFormatDrawable != null) {
            mFormatDrawable.setAlpha(mAlpha);
        }
    }
}
