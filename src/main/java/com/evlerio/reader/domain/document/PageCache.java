/*
 * Caches rendered rectangles of pages as pieces and renders them on a single background thread.
 * Callers add a piece, which queues it for rendering, or acquire a cached piece whose context,
 * render params and page anchor match and whose bounds and scale overlap best. They then draw it
 * and release or discard it. The piece list, kept from least to most recently used, the flags on
 * each piece and the bitmap byte count are guarded by the PageCache monitor. A semaphore wakes the
 * render thread, and each pass renders at most one piece, reusing or freeing discarded bitmaps and
 * evicting idle ones to stay under the memory limit.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.common.bitmap.BitmapUtils;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.concurrent.Semaphore;

public class PageCache {

    /**
     * Match degrees run from 0, meaning no overlap, up to Integer.MAX_VALUE, meaning the same
     * scale and a piece that covers the requested bounds; partial matches fall in between.
     */
    public static final int PIECE_MATCH_NONE = 0;
    public static final int PIECE_MATCH_FULL = Integer.MAX_VALUE;

    /**
     * Lets each acquirePiece variant reject candidates that findPiece has already matched on
     * context, params, anchor and overlap; matchDegree is the score findPiece just computed.
     */
    private interface PieceFilter {

        boolean choosePiece(Piece piece, int matchDegree);
    }

    /**
     * Both callbacks run on the render thread. finishRender gets the piece's bitmap to paint into,
     * along with its render args. cancelRender is called when the piece was discarded before
     * rendering, when no bitmap could be made, or when the cache closed first.
     */
    public interface PieceRenderer {

        void finishRender(Piece piece, Bitmap bitmap, Object args);

        void cancelRender(Piece piece);
    }

    /**
     * A rectangle of one page at one scale, together with the bitmap it renders into. mInUse is
     * set while a caller holds the piece. mHandled is set once the render thread is finished with
     * it. mDiscarded is set once the caller gives it up. mFreeMem asks for its bitmap to be freed
     * rather than kept for reuse.
     */
    public class Piece {

        private boolean mHandled = false;
        private boolean mRendered = false;
        private boolean mInUse = false;
        private boolean mDiscarded = false;
        private boolean mFreeMem = false;

        /**
         * The render thread sets this, either by taking the bitmap of a discarded piece of the
         * same size and config or by creating one; it goes back to null once the bitmap is
         * recycled or passed to another piece.
         */
        private Bitmap mBitmap = null;

        private final TypesettingContext mTypesettingContext;
        private final PageAnchor mPageAnchor;
        private final Rect mBounds;
        private final DocRenderParams mRenderParams;
        private final float mRenderScale;
        private final Object mRenderArgs;

        private final PieceRenderer mRenderer;

        private Piece(TypesettingContext typesettingContext, PageAnchor pageAnchor,
                      Rect bounds, DocRenderParams renderParams, float renderScale,
                      Object renderArgs, PieceRenderer renderer) {
            mTypesettingContext = typesettingContext;
            mPageAnchor = pageAnchor;
            mBounds = bounds;
            mRenderParams = renderParams;
            mRenderScale = renderScale;
            mRenderArgs = renderArgs;

            mRenderer = renderer;
        }

        public PageAnchor getPageAnchor() {
            return mPageAnchor;
        }

        public Rect getBounds() {
            return mBounds;
        }

        public DocRenderParams getRenderParams() {
            return mRenderParams;
        }

        public float getRenderScale() {
            return mRenderScale;
        }

        public Object getRenderArgs() {
            return mRenderArgs;
        }

        public boolean isRendered() {
            return mRendered;
        }

        public boolean isDiscarded() {
            return mDiscarded;
        }

        /**
         * True only after the render thread is done with the piece and its bitmap has been freed
         * or given away, which leaves it nothing to draw.
         */
        public boolean isRecycled() {
            return (mHandled && mBitmap == null);
        }

        /**
         * Both rectangles are divided by their own scales so they can be compared at scale 1. The
         * same scale with full containment gives PIECE_MATCH_FULL. Otherwise the score is overlap
         * area over requested area, times the smaller scale over the larger. E.g. piece
         * 0,0,200,200 at scale 2 maps to 0,0,100,100, and a request of 50,0,150,100 at scale 1
         * overlaps half of it, so the score is 0.5 x 0.5 = 0.25 of MAX_VALUE.
         */
        public int matchDegree(Rect bounds, float renderScale) {
            RectF pieceMappedBounds = new RectF(mBounds.left / mRenderScale, mBounds.top / mRenderScale, mBounds.right / mRenderScale, mBounds.bottom / mRenderScale);
            RectF pageMappedBounds = new RectF(bounds.left / renderScale, bounds.top / renderScale, bounds.right / renderScale, bounds.bottom / renderScale);

            if (Float.compare(mRenderScale, renderScale) == 0) {
                if (pieceMappedBounds.contains(pageMappedBounds)) {
                    return PIECE_MATCH_FULL;
                }
            }
            // intersect() shrinks pieceMappedBounds to the overlapping area
            if (!pieceMappedBounds.intersect(pageMappedBounds)) {
                return PIECE_MATCH_NONE;
            }
            double pieceMappedSize = pieceMappedBounds.width() * pieceMappedBounds.height();
            double pageMappedSize = pageMappedBounds.width() * pageMappedBounds.height();

            double sizeMatchDegree = pieceMappedSize / pageMappedSize;

            float pieceMinScale = Math.min(mRenderScale, renderScale);
            float pieceMaxScale = Math.max(mRenderScale, renderScale);
            double scaleMatchDegree = pieceMinScale / pieceMaxScale;

            // Both factors are at most 1, so the result fits in an int; a product that floors to 0
            // equals PIECE_MATCH_NONE and findPiece skips it.
            return (int) Math.floor((scaleMatchDegree * sizeMatchDegree) * ((double) Integer.MAX_VALUE));
        }

        /**
         * Returns false and draws nothing unless the piece is held, rendered and still has its
         * bitmap. Otherwise it draws at (dstX, dstY), scaled by renderScale about that point and
         * clipped to the kept part.
         */
        public boolean draw(Canvas canvas, float dstX, float dstY, float renderScale,
                            float nextWaterY, float nowWaterY, RectF nowWaterYs, ColorFilter colorFilter) {
            if (!mInUse || !mRendered) {
                return false;
            }

            if (mBitmap == null) {
                return false;
            }

            // The paint is borrowed from a shared pool and returned once drawing is done.
            Paint paint = UiUtils.tempPaints.acquire();

            paint.setColorFilter(colorFilter);

            // save and restore undo the scale and clip, so the caller's canvas is left as it was.
            canvas.save();

            float clipRight;
            float clipBottom;
            // nextWaterY and nowWaterY are the width and height scales, the page is drawn at the
            // smaller. Fitted by width, the kept part ends at height x width scale / height scale;
            // fitted by height, at width x height scale / width scale. E.g. a 320x470 view, a
            // 612x792 page with a 0.25 left crop: 320 x 0.593 / 0.697 = 272 wide.
            if (nextWaterY < nowWaterY) {
                clipRight = width() + dstX;
                clipBottom = height() * nextWaterY / nowWaterY + dstY;
            } else if (nextWaterY > nowWaterY) {
                clipRight = dstX + width() * nowWaterY / nextWaterY;
                clipBottom = dstY + height();
            } else {
                clipRight = width() + dstX;
                clipBottom = dstY + height();
            }
            // Translating before and after the scale keeps the bitmap's top-left corner fixed at
            // the destination point.
            if (Float.compare(renderScale, 1f) != 0) {
                canvas.translate(dstX, dstY);
                canvas.scale(renderScale, renderScale);
                canvas.translate(-dstX, -dstY);
            }
            // The clip comes after the scale, so its rectangle is in unscaled bitmap units and
            // scales together with the bitmap.
            canvas.clipRect(dstX, dstY, clipRight, clipBottom);

            canvas.drawBitmap(mBitmap, dstX, dstY, paint);

            canvas.restore();

            UiUtils.tempPaints.release(paint);

            return true;
        }

        /**
         * Works like the clipping draw but paints the whole bitmap, and skips the transform at
         * scale 1.
         */
        public boolean draw(Canvas canvas, float dstX, float dstY, float renderScale, ColorFilter colorFilter) {
            if (!mInUse || !mRendered) {
                return false;
            }

            if (mBitmap == null) {
                return false;
            }

            Paint paint = UiUtils.tempPaints.acquire();

            paint.setColorFilter(colorFilter);

            canvas.save();

            if (Float.compare(renderScale, 1f) == 0) {
                canvas.drawBitmap(mBitmap, dstX, dstY, paint);
            } else {
                canvas.translate(dstX, dstY);
                canvas.scale(renderScale, renderScale);
                canvas.translate(-dstX, -dstY);
                canvas.drawBitmap(mBitmap, dstX, dstY, paint);
            }

            canvas.restore();

            UiUtils.tempPaints.release(paint);

            return true;
        }

        public int width() {
            return mBounds.width();
        }

        public int height() {
            return mBounds.height();
        }

        public int size() {
            return mBounds.width() * mBounds.height();
        }

        /**
         * The expected bitmap size is width times height times the bytes per pixel of
         * bitmapConfig. Eviction compares it against the memory limit before the bitmap exists.
         */
        public int bytes() {
            return (size() * BitmapUtils.pixelBytes(bitmapConfig()));
        }

        /**
         * Transparent renders need an alpha channel and so use ARGB_8888; opaque renders use the
         * smaller RGB_565.
         */
        public Bitmap.Config bitmapConfig() {
            return (mRenderParams.mTransparent ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        }
    }

    /**
     * Holds every piece the render thread has not yet removed, least recently added or acquired
     * first. findPiece and the task choice scan from the end, and eviction starts from the front.
     */
    private final LinkedList<Piece> mPieceList = new LinkedList<Piece>();

    /**
     * Holds one permit per wake-up request. newPiece, discardPiece and close each add one, and the
     * render thread takes one per pass.
     */
    private final Semaphore mDoRender = new Semaphore(0);

    private boolean mClosed = false;

    /**
     * Counts the bitmaps this cache created and has not recycled, measured with sizeOfBitmap. A
     * bitmap reused by another piece moves between pieces without changing this count.
     */
    private int mMemBytes = 0;
    /**
     * Only the eviction step reads this limit. Bitmaps of pieces in use are never evicted, and the
     * new bitmap is created even if the limit cannot be met.
     */
    private int mMaxMemBytes = 3 * 1024 * 1024;

    private final Thread mRenderThread = new Thread(new Runnable() {
        @Override
        public void run() {
            renderThreadCore();
        }
    });

    /**
     * The render thread starts here and runs until close.
     */
    public PageCache() {
        mRenderThread.start();
    }

    /**
     * The new limit is applied at the next eviction pass; bitmaps already over it stay cached
     * until then.
     */
    public void setMemLimit(int newMemLimitInBytes) {
        mMaxMemBytes = newMemLimitInBytes;
    }

    /**
     * Always creates a new piece, queued for rendering and already marked in use. The piece holds
     * a reference on the typesetting context until the render thread handles it. The caller must
     * later release or discard the piece.
     */
    public final Piece addPiece(TypesettingContext typesettingContext, PageAnchor pageAnchor, Rect bounds,
                                DocRenderParams renderParams, float renderScale, Object renderArgs, PieceRenderer renderer) {
        synchronized (this) {
            typesettingContext.acquireRef(this);
            Piece piece = newPiece(typesettingContext, pageAnchor, bounds,
                    renderParams, renderScale, renderArgs, renderer);
            piece.mInUse = true;
            return piece;
        }
    }

    /**
     * Returns the best-matching piece that is not held, discarded or recycled, marks it held and
     * moves it to the end of the list. It returns null if no piece qualifies. The piece may not be
     * rendered yet, in which case draw returns false until it is.
     */
    public final Piece acquirePiece(TypesettingContext typesettingContext, PageAnchor pageAnchor,
                                    Rect bounds, DocRenderParams renderParams, float renderScale) {
        synchronized (this) {
            Piece piece = findPiece(typesettingContext, pageAnchor, bounds, renderParams, renderScale, new PieceFilter() {
                @Override
                public boolean choosePiece(Piece piece, int matchDegree) {
                    if (piece.mInUse) {
                        return false;
                    }
                    if (piece.mDiscarded) {
                        return false;
                    }
                    if (piece.isRecycled()) {
                        return false;
                    }
                    return true;
                }
            });
            if (null != piece) {
                bringPieceTop(piece);
                piece.mInUse = true;
            }
            return piece;
        }
    }

    /**
     * Works as above, but also requires the same render args object, compared by identity.
     */
    public final Piece acquirePiece(TypesettingContext typesettingContext, PageAnchor pageAnchor,
                                    Rect bounds, DocRenderParams renderParams, float renderScale, final Object renderArgs) {
        synchronized (this) {
            Piece piece = findPiece(typesettingContext, pageAnchor, bounds, renderParams, renderScale, new PieceFilter() {
                @Override
                public boolean choosePiece(Piece piece, int matchDegree) {
                    if (piece.mInUse) {
                        return false;
                    }
                    if (piece.mDiscarded) {
                        return false;
                    }
                    if (piece.isRecycled()) {
                        return false;
                    }
                    if ((piece.mRenderArgs != renderArgs)) {
                        return false;
                    }
                    return true;
                }
            });
            if (null != piece) {
                bringPieceTop(piece);
                piece.mInUse = true;
            }
            return piece;
        }
    }

    /**
     * Works as above, and also rejects candidates scoring below minDegree; passing
     * PIECE_MATCH_FULL accepts only same-scale pieces that cover the bounds.
     */
    public final Piece acquirePiece(TypesettingContext typesettingContext, PageAnchor pageAnchor,
                                    Rect bounds, DocRenderParams renderParams, float renderScale, final Object renderArgs, final int minDegree) {
        synchronized (this) {
            Piece piece = findPiece(typesettingContext, pageAnchor, bounds, renderParams, renderScale, new PieceFilter() {
                @Override
                public boolean choosePiece(Piece piece, int matchDegree) {
                    if (piece.mInUse) {
                        return false;
                    }
                    if (piece.mDiscarded) {
                        return false;
                    }
                    if (piece.isRecycled()) {
                        return false;
                    }
                    if ((piece.mRenderArgs != renderArgs)) {
                        return false;
                    }
                    if (matchDegree < minDegree) {
                        return false;
                    }
                    return true;
                }
            });
            if (null != piece) {
                bringPieceTop(piece);
                piece.mInUse = true;
            }
            return piece;
        }
    }

    /**
     * The piece and its bitmap stay cached for a later acquirePiece; releasing only makes the
     * bitmap eligible for eviction.
     */
    public final void releasePiece(Piece piece) {
        synchronized (this) {
            piece.mInUse = false;
        }
    }

    /**
     * Marks the piece unusable and wakes the render thread. With freeMem, its bitmap is recycled
     * on the next pass. Without it, the bitmap stays available for a render of the same size and
     * config, or is freed when a new render finds no such match. A discarded piece that was never
     * rendered is cancelled instead of rendered.
     */
    public final void discardPiece(Piece piece, boolean freeMem) {
        synchronized (this) {
            piece.mInUse = false;
            piece.mDiscarded = true;
            piece.mFreeMem = freeMem;
        }
        // The permit is released outside the lock and gives the thread a pass in which it can free
        // or cancel the piece.
        mDoRender.release();
    }

    public final void discardPiece(Piece piece) {
        discardPiece(piece, false);
    }

    /**
     * Zero permits means the thread has taken every wake-up request, though it may still be inside
     * its last pass.
     */
    public final boolean isIdle() {
        return (mDoRender.availablePermits() == 0);
    }

    /**
     * Sets the flag, wakes the thread so it can leave its wait, and joins it. Exceptions from
     * join, such as an interrupt, are swallowed.
     */
    public final void close() {
        mClosed = true;
        try {
            mDoRender.release();
            mRenderThread.join();
        } catch (Exception e) {
        }
    }

    /**
     * Each pass works in two phases. Under the lock, it frees the bitmaps of pieces discarded with
     * freeMem, drops handled pieces that have no bitmap, and picks a task and a bitmap for it. It
     * then renders outside the lock, so callers can keep acquiring and drawing meanwhile.
     */
    private void renderThreadCore() {
        while (!mClosed) {
            // Blocks until a permit is added; each permit gives one pass, and each pass handles at
            // most one piece.
            mDoRender.acquireUninterruptibly();

            Piece renderTask = null;
            synchronized (this) {
                // The walk goes from newest to oldest, so the first unhandled piece met, the one
                // most recently added or acquired, becomes the task.
                for (ListIterator<Piece> iter = mPieceList.listIterator(mPieceList.size()); iter.hasPrevious(); ) {
                    Piece piece = iter.previous();

                    if (piece.mDiscarded && piece.mFreeMem) {
                        if (null != piece.mBitmap) {
                            mMemBytes -= BitmapUtils.sizeOfBitmap(piece.mBitmap);
                            piece.mBitmap.recycle();
                            piece.mBitmap = null;
                        }
                        // An unhandled piece discarded with freeMem is retired here without a
                        // renderer callback; mHandled is set so its context reference is released
                        // only once.
                        if (!piece.mHandled) {
                            piece.mTypesettingContext.releaseRef(PageCache.this);
                            piece.mHandled = true;
                        }
                    }

                    // A handled piece with no bitmap has no further use and leaves the list; one
                    // that still holds a bitmap stays for reuse or eviction.
                    if (piece.mHandled) {
                        if (null == piece.mBitmap) {
                            iter.remove();
                        }
                    } else if (null == renderTask && !piece.mHandled) {
                        renderTask = piece;
                    }
                }

                // A discarded task needs no bitmap, because it is cancelled below.
                if (null != renderTask && !renderTask.mDiscarded) {
                    // The first choice is the bitmap of a discarded piece with the same config and
                    // size. This skips an allocation and leaves mMemBytes unchanged.
                    for (Piece piece : mPieceList) {
                        if ((piece.mDiscarded) && (piece.mBitmap != null)
                                && piece.bitmapConfig() == renderTask.bitmapConfig()
                                && piece.width() == renderTask.width()
                                && piece.height() == renderTask.height()) {
                            renderTask.mBitmap = piece.mBitmap;
                            piece.mBitmap = null;
                            break;
                        }
                    }

                    // If none fits, the bitmap of every discarded piece is freed, since none of
                    // them can serve this task.
                    if (null == renderTask.mBitmap) {
                        for (Piece piece : mPieceList) {
                            if (piece.mDiscarded && null != piece.mBitmap) {
                                mMemBytes -= BitmapUtils.sizeOfBitmap(piece.mBitmap);
                                piece.mBitmap.recycle();
                                piece.mBitmap = null;
                            }
                        }
                    }
                    // Idle bitmaps are then evicted from the front of the list until the task's
                    // expected bytes fit. E.g. with a limit of 1,000,000, 900,000 held and a
                    // 200,000-byte task, eviction continues until at least 100,000 bytes are
                    // freed.
                    if (null == renderTask.mBitmap) {
                        for (Piece piece : mPieceList) {
                            if (mMemBytes + renderTask.bytes() <= mMaxMemBytes) {
                                break;
                            }

                            if (!piece.mInUse && null != piece.mBitmap) {
                                mMemBytes -= BitmapUtils.sizeOfBitmap(piece.mBitmap);
                                piece.mBitmap.recycle();
                                piece.mBitmap = null;
                            }
                        }
                    }
                }
            }

            if (null != renderTask) {
                if (renderTask.mDiscarded) {
                    renderTask.mRenderer.cancelRender(renderTask);
                } else {
                    // The bitmap is allocated outside the lock. Any failure, including running out
                    // of memory, is caught and leaves the bitmap null, so the task is cancelled
                    // below.
                    if (null == renderTask.mBitmap) {
                        try {
                            Bitmap bitmap = BitmapUtils.createBitmap(renderTask.width(), renderTask.height(), renderTask.bitmapConfig());
                            synchronized (this) {
                                renderTask.mBitmap = bitmap;
                                mMemBytes += BitmapUtils.sizeOfBitmap(bitmap);
                            }
                        } catch (Throwable t) {
                        }
                    }
                    if (null != renderTask.mBitmap) {
                        // mRendered is set only after the renderer returns, so draw keeps
                        // returning false until the bitmap is fully painted.
                        renderTask.mRenderer.finishRender(renderTask, renderTask.mBitmap, renderTask.mRenderArgs);
                        synchronized (this) {
                            renderTask.mRendered = true;
                        }
                    } else {
                        renderTask.mRenderer.cancelRender(renderTask);
                    }
                }
                // This releases the context reference the piece has held since addPiece. mHandled
                // is set afterwards so the piece is never chosen again.
                renderTask.mTypesettingContext.releaseRef(this);
                synchronized (this) {
                    renderTask.mHandled = true;
                }
            }
        }

        // After close, unhandled pieces get cancelRender and release their context reference,
        // handled pieces have their bitmap recycled, and the list is emptied.
        synchronized (this) {
            while (!mPieceList.isEmpty()) {
                Piece piece = mPieceList.getFirst();
                if (!piece.mHandled) {
                    piece.mRenderer.cancelRender(piece);
                    piece.mTypesettingContext.releaseRef(this);
                } else if (null != piece.mBitmap) {
                    piece.mBitmap.recycle();
                }
                mPieceList.remove(piece);
            }
        }
    }

    /**
     * The caller holds the monitor. The piece moves to the most recently used end, which findPiece
     * scans first and eviction reaches last.
     */
    private void bringPieceTop(Piece piece) {
        mPieceList.remove(piece);
        mPieceList.addLast(piece);
    }

    /**
     * The caller holds the monitor. The new piece is appended and a permit is added so the render
     * thread picks it up.
     */
    private Piece newPiece(TypesettingContext typesettingContext, PageAnchor pageAnchor, Rect bounds,
                           DocRenderParams renderParams, float renderScale, Object renderArgs, PieceRenderer renderer) {
        Piece piece = new Piece(typesettingContext, pageAnchor, bounds,
                renderParams, renderScale, renderArgs, renderer);
        mPieceList.addLast(piece);
        mDoRender.release();
        return piece;
    }

    /**
     * Scans from newest to oldest over pieces whose context and render params are the same objects
     * and whose page anchor is equal. It keeps the highest nonzero degree the filter accepts, and
     * on a tie it keeps the newer piece. A full match ends the scan early, and null means nothing
     * qualified.
     */
    private Piece findPiece(TypesettingContext typesettingContext, PageAnchor pageAnchor, Rect bounds,
                            DocRenderParams renderParams, float renderScale, PieceFilter filter) {
        Piece matchingPiece = null;
        int matchingDegree = PIECE_MATCH_NONE;
        for (ListIterator<Piece> iter = mPieceList.listIterator(mPieceList.size()); iter.hasPrevious(); ) {
            Piece piece = iter.previous();
            if (piece.mTypesettingContext != typesettingContext) {
                continue;
            }
            if (piece.mRenderParams != renderParams) {
                continue;
            }
            if (!piece.mPageAnchor.equals(pageAnchor)) {
                continue;
            }
            int degree = piece.matchDegree(bounds, renderScale);
            if (degree == PIECE_MATCH_NONE) {
                continue;
            }
            if (null != filter && !filter.choosePiece(piece, degree)) {
                continue;
            }
            if (null == matchingPiece || matchingDegree < degree) {
                matchingPiece = piece;
                matchingDegree = degree;
            }
            if (matchingDegree == PIECE_MATCH_FULL) {
                break;
            }
        }
        return matchingPiece;
    }
}
