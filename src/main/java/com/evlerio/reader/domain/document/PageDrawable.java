/*
 * Abstract Android Drawable for one document page: subclasses supply layout and render params, the
 * page content and its hit tests, while this base class frames each draw pass and records its
 * outcome. draw(Canvas, long) resets the result and the redraw flag, skips discarded or no-draw
 * pages, clips and translates the canvas to the bounds, prepares the shared text paint and hands
 * off to doDraw, whose return becomes getDrawingResult. invalidateSelf marks the page for another
 * pass. One background bitmap, its source drawable and a main-looper Handler are static and shared
 * by every page; the helpers that touch the bitmap assert they run on the main thread.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

public abstract class PageDrawable extends Drawable {
    /**
     * Result codes for a draw pass; DRAWN_NONE is also what a pass reports when it returns early.
     */
    public static final int DRAWN_NONE = 0;
    public static final int DRAWN_COMPLETELY = 1;
    public static final int DRAWN_BLANK = 2;
    public static final int DRAWN_PARTIALLY = 3;

    /**
     * These three fields are static, so every page instance shares them.
     */
    private static Handler mHandler;
    /**
     * Drawable that mBackgroundBitmap was rendered from, compared by identity to spot a changed
     * background; the weak reference keeps this static field from holding the drawable alive.
     */
    private static WeakReference<Drawable> mBackgroundRef;
    /**
     * Page-sized RGB_565 copy of the background; it is recycled whenever it is discarded or
     * rebuilt.
     */
    private static Bitmap mBackgroundBitmap;

    private int mMaxVisibleWidth;
    private int mMaxVisibleHeight;
    /**
     * setVisibleBounds copies into this rect, but getVisibleBounds hands out this same object, so
     * a caller that mutates it changes this page's state without the hook firing.
     */
    private Rect mVisibleBounds;
    private int mDrawingResult;
    /**
     * Set by invalidateSelf and cleared at the start of each draw, so a request made inside doDraw
     * is still set when draw returns.
     */
    private boolean mNeedsRedraw;

    /**
     * Reconfigured on every draw pass; subclasses use it for status text.
     */
    protected final Paint mTextPaint;
    protected ColorFilter mFilter;

    static {
        // Bound to the main looper, so post and postDelayed run their work on the UI thread
        // whichever thread calls them.
        mHandler = new Handler(Looper.getMainLooper());
        mBackgroundRef = new WeakReference<>(null);
        mBackgroundBitmap = null;
    }

    {
        mTextPaint = new Paint();

        mMaxVisibleWidth = 0;
        mMaxVisibleHeight = 0;
        mVisibleBounds = new Rect();
        mDrawingResult = DRAWN_NONE;
        mNeedsRedraw = false;
        mFilter = null;
    }

    public abstract boolean isReady();

    public abstract boolean waitForReady();

    public abstract Rect getEmptyBounds();

    public abstract Rect getStuffingBounds();

    public abstract Rect getTailBounds();

    public abstract DocLayoutParams getLayoutParams();

    public abstract DocRenderParams getRenderParams();

    public abstract void setRenderParams(DocRenderParams renderParams);

    public abstract boolean getShouldFullScreen();

    public abstract void freeCache(boolean fromSelf);

    protected abstract void discardPageCache();

    /**
     * Intrinsic size is the page size from the layout params, not the bounds the drawable is
     * given.
     */
    public int getIntrinsicWidth() {
        return getLayoutParams().mPageWidth;
    }

    public int getIntrinsicHeight() {
        return getLayoutParams().mPageHeight;
    }

    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    public int getMaxVisibleWidth() {
        return mMaxVisibleWidth;
    }

    public void setMaxVisibleWidth(int value) {
        mMaxVisibleWidth = value;
    }

    public int getMaxVisibleHeight() {
        return mMaxVisibleHeight;
    }

    public void setMaxVisibleHeight(int value) {
        mMaxVisibleHeight = value;
    }

    public Rect getVisibleBounds() {
        return mVisibleBounds;
    }

    /**
     * Copies the values in, then passes the internal rect to the hook.
     */
    public void setVisibleBounds(Rect bounds) {
        mVisibleBounds.set(bounds);
        onVisibleBoundsChange(mVisibleBounds);
    }

    public int getDrawingResult() {
        return mDrawingResult;
    }

    public final boolean needsRedraw() {
        return mNeedsRedraw;
    }

    public List<String> listMissingResourceIds() {
        return Collections.emptyList();
    }

    /**
     * Hook with an empty default.
     */
    protected void onVisibleBoundsChange(Rect bounds) {

    }

    public final void draw(Canvas canvas) {
        draw(canvas, 0L);
    }

    /**
     * Both fields are reset before the early return, so a skipped page reports DRAWN_NONE and no
     * pending redraw.
     */
    public final void draw(Canvas canvas, long elapse) {
        mDrawingResult = DRAWN_NONE;
        mNeedsRedraw = false;

        if (isDiscarded() || getRenderParams().mWillNotDraw) {
            return;
        }

        // The save/restore pair brackets the clip and translate: doDraw works in page-local
        // coordinates with the origin at the bounds' top-left, and the caller's canvas state is
        // restored afterwards.
        canvas.save();
        canvas.clipRect(getBounds());
        canvas.translate(getBounds().left, getBounds().top);
        DocRenderParams renderParams = getRenderParams();
        // A status color of 0 counts as unset and falls back to mid gray (0x66, 0x66, 0x66).
        mTextPaint.setColor(renderParams.mStatusColor == 0 ? Color.rgb(0x66, 0x66, 0x66) : renderParams.mStatusColor);
        mTextPaint.setSubpixelText(true);
        mTextPaint.setAntiAlias(true);
        // The returned code overwrites anything doDraw wrote to mDrawingResult, including
        // DRAWN_BLANK from drawWhitePage, so a subclass must return the code it wants reported.
        mDrawingResult = doDraw(canvas, elapse);
        canvas.restore();
    }

    /**
     * Receives the canvas already clipped and translated and must return one of the DRAWN_ codes.
     */
    protected abstract int doDraw(Canvas canvas, long elapse);

    /**
     * Alpha is ignored.
     */
    public void setAlpha(int alpha) {
    }

    /**
     * The filter is only stored for subclasses; this class does not apply it.
     */
    public void setColorFilter(ColorFilter filter) {
        mFilter = filter;
    }

    /**
     * The flag is set after the base call, and draw clears it only at its start.
     */
    public void invalidateSelf() {
        super.invalidateSelf();
        mNeedsRedraw = true;
    }

    /**
     * Checks run in order: a fixed layout paints white, bleed paints transparent, then a
     * background drawable is drawn at page size, else transparent. A fixed layout wins even when a
     * background drawable is set. The page is then marked blank and invalidated so it is drawn
     * again.
     */
    protected void drawWhitePage(Canvas canvas) {
        Debugger.get().assertTrue(checkAccess());

        int w = getLayoutParams().mPageWidth;
        int h = getLayoutParams().mPageHeight;
        Drawable background = getRenderParams().mBackgroundDrawable;
        if (getLayoutParams().isFixed()) {
            canvas.drawColor(Color.WHITE);
        } else if (getLayoutParams().mBleedEnabled) {
            canvas.drawColor(Color.TRANSPARENT);
        } else if (background != null) {
            background.setBounds(0, 0, w, h);
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.TRANSPARENT);
        }
        mDrawingResult = DRAWN_BLANK;
        invalidateSelf();
    }

    /**
     * Returns the bitmap shared by all pages, which can be null.
     */
    protected Bitmap getBackgroundBitmap() {
        return mBackgroundBitmap;
    }

    /**
     * Returns true when the shared bitmap was discarded or rebuilt and false when it was left as
     * is. Fixed layouts and transparent rendering keep no bitmap. Otherwise the bitmap is rebuilt
     * when the background drawable changed by identity, is missing, or differs from the page size;
     * for example, a 1080x1800 bitmap for a 1080x1920 page is rebuilt.
     */
    protected boolean updateBackgroundBitmap() {
        Debugger.get().assertTrue(checkAccess());

        Drawable backgroundOwner = mBackgroundRef.get();
        if (getLayoutParams().isFixed()) {
            if (backgroundOwner != null || mBackgroundBitmap != null) {
                if (mBackgroundBitmap != null) {
                    // The lock is taken on the bitmap about to be recycled, so any code
                    // synchronizing on that same object is shut out; with no bitmap, no lock is
                    // taken.
                    synchronized (mBackgroundBitmap) {
                        discardBackgroundBitmap();
                    }
                } else {
                    discardBackgroundBitmap();
                }
                return true;
            }
            return false;
        } else if (getRenderParams().mTransparent) {
            if ((backgroundOwner != null) || (mBackgroundBitmap != null)) {
                if (mBackgroundBitmap != null) {
                    synchronized (mBackgroundBitmap) {
                        discardBackgroundBitmap();
                    }
                } else {
                    discardBackgroundBitmap();
                }
                return true;
            }
            return false;
        }

        int w = getLayoutParams().mPageWidth;
        int h = getLayoutParams().mPageHeight;
        // With no background drawable the bitmap stays null, so this branch runs and returns true
        // on every call.
        if (backgroundOwner != getRenderParams().mBackgroundDrawable || mBackgroundBitmap == null || mBackgroundBitmap.getWidth() != w || mBackgroundBitmap.getHeight() != h) {
            if (mBackgroundBitmap != null) {
                synchronized (mBackgroundBitmap) {
                    rebuildBackgroundBitmap();
                }
            } else {
                rebuildBackgroundBitmap();
            }
            return true;
        }
        return false;
    }

    /**
     * Discards first, so the old bitmap is recycled even when no new background exists. The
     * drawable is rendered once at page size; RGB_565 has no alpha channel, so translucent areas
     * come out opaque.
     */
    private void rebuildBackgroundBitmap() {
        discardBackgroundBitmap();

        int w = getLayoutParams().mPageWidth;
        int h = getLayoutParams().mPageHeight;
        Drawable newBackground = getRenderParams().mBackgroundDrawable;

        if (newBackground == null) {
            return;
        }

        Bitmap dst = BitmapUtils.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(dst);
        newBackground.setBounds(0, 0, w, h);
        newBackground.draw(c);

        mBackgroundRef = new WeakReference<>(newBackground);
        mBackgroundBitmap = dst;
    }

    /**
     * Always resets the owner, so the next update sees a changed background.
     */
    private void discardBackgroundBitmap() {
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap.recycle();
            mBackgroundBitmap = null;
        }
        mBackgroundRef = new WeakReference<>(null);
    }

    /**
     * Places the text in the top padding strip, from y 0 to the top padding. LEFT starts at the
     * left padding and is cut off at the right padding; other gravities end at the right padding
     * and start no further left than the left padding. For example, width 1000, paddings 40,
     * statusWidth 300 and right gravity give x from 660 to 960. The pooled rect is returned after
     * drawing.
     */
    protected void drawTopStatus(Canvas canvas, String status, int gravity, int statusWidth, Paint textPaint) {
        DocLayoutParams lp = getLayoutParams();
        RectF rect = UiUtils.tempRectFs.acquire();
        if (gravity == Gravity.LEFT) {
            rect.set(lp.mPageOuterPadding.left,
                    0,
                    Math.min(getBounds().width() - lp.mPageOuterPadding.right,
                            lp.mPageOuterPadding.left + statusWidth),
                    lp.mPageOuterPadding.top);
        } else {
            rect.set(Math.max(getBounds().width() - lp.mPageOuterPadding.right - statusWidth,
                    lp.mPageOuterPadding.left),
                    0,
                    getBounds().width() - lp.mPageOuterPadding.right,
                    lp.mPageOuterPadding.top);
        }
        UiUtils.drawTextInSingleLine(canvas, status, rect, Gravity.BOTTOM | gravity, textPaint);
        UiUtils.tempRectFs.release(rect);
    }

    /**
     * The strip starts at the bottom padding edge and runs mStatusHeight further down across the
     * padded width; for example, height 1600, bottom padding 80 and status height 40 give y from
     * 1520 to 1560. Text is centered vertically.
     */
    protected void drawBottomStatus(Canvas canvas, String status, int gravity, Paint textPaint) {
        DocLayoutParams lp = getLayoutParams();
        DocRenderParams rp = getRenderParams();
        Rect rect = UiUtils.tempRects.acquire();
        rect.set(lp.mPageOuterPadding.left,
                getBounds().height() - lp.mPageOuterPadding.bottom,
                getBounds().width() - lp.mPageOuterPadding.right,
                getBounds().height() - lp.mPageOuterPadding.bottom + rp.mStatusHeight);
        UiUtils.drawTextInSingleLine(canvas, status, rect, Gravity.CENTER_VERTICAL | gravity, textPaint);
        UiUtils.tempRects.release(rect);
    }

    protected void post(Runnable r) {
        mHandler.post(r);
    }

    protected void postDelayed(Runnable r, int delay) {
        mHandler.postDelayed(r, delay);
    }

    /**
     * True only on the main looper's thread; the asserting helpers rely on it.
     */
    protected boolean checkAccess() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public abstract long getPageIndex();

    public abstract Rect getClipBounds(Picture drawing);

    public abstract String getChapterName();

    public abstract String getTextContent();

    public abstract String getTextContent(TextAnchor range);

    public abstract String getOriginalTextContent(TextAnchor range);

    public abstract String getOriginalTextContent();

    public abstract CharSequence getChars();

    public abstract CharAnchor[] getCharAnchors();

    public abstract Rect getTextBounds(TextAnchor range);

    public abstract Rect[] getTextRects(TextAnchor range);

    public abstract TextAnchor hitTestText(Point point);

    public abstract TextAnchor hitTestText(Point startPoint, Point endPoint);

    public abstract Point getTextStartPoint(TextAnchor range);

    public abstract Point getTextEndPoint(TextAnchor range);

    public abstract TextAnchor getTextAnchor();

    public abstract PageAnchor getPageAnchor();

    public abstract int getFootnoteCount();

    public abstract Footnote getFootnote(int index);

    public abstract Rect getFootnoteBounds(int index);

    public abstract int hitTestFootnote(Point point, int defaultIndex);

    public abstract int getGalleryCount();

    public abstract Gallery getGallery(int index);

    public abstract Rect getGalleryBounds(int index);

    public abstract Rect getGalleryImageBounds(int index);

    public abstract Rect getGalleryNavigationBounds(int index);

    public abstract int hitTestGallery(Point point);

    public abstract int hitTestGallery(TextAnchor anchor);

    public abstract int getComicFrameCount();

    public abstract int getComicFrameIndexInThread(int defaultIndex);

    public abstract Rect getComicFrameBounds(int index);

    public abstract int hitTestComicFrame(Point point);

    public abstract Hyperlink hitTestHyperlink(Point point);

    public abstract int getIllustrationCount();

    public abstract Illustration getIllustration(int index);

    public abstract Rect getIllustrationBounds(int index);

    public abstract int hitTestIllustration(Point point);

    public abstract int hitTestActiveIllustration(Point point);

    public abstract int getGifImageCount();

    public abstract GifImage getGifImage(int index);

    public abstract Rect getGifImageBounds(int index);

    public abstract int getPosterCount();

    public abstract Poster getPoster(int index);

    public abstract Rect getPosterBounds(int index);

    public abstract int hitTestPoster(Point point);

    public abstract int getMultiCalloutCount();

    public abstract MultiCallout getMultiCallout(int index);

    public abstract Rect getMultiCalloutBounds(int index);

    public abstract Rect getMultiCalloutNavigationRect(int index);

    public abstract int hitTestMultiCallout(Point point);

    public abstract int getPreformattedTextCount();

    public abstract PreformattedText getPreformattedText(int index);

    public abstract Rect getPreformattedTextBounds(int index);

    public abstract int hitTestPreformattedText(Point point);

    public abstract int getMediaCount();

    public abstract Media getMedia(int index);

    public abstract Rect getMediaBounds(int index);

    public abstract int hitTestMedia(Point point);

    public abstract Point transformPointToPage(Point p);

    public abstract Rect transformRectToPage(Rect p);

    public abstract Point transformPointFromPage(Point p);

    public abstract Rect transformRectFromPage(Rect p);

    public abstract boolean hasDrm();

    public abstract void discard();

    public abstract boolean isDiscarded();

    public abstract void runWhenReady(Runnable action, Runnable cancellation);

    public abstract boolean contains(Picture pic);
}
