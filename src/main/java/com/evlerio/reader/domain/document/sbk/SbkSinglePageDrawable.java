/*
 * Draws one page of an SBK document as a cached bitmap that is typeset on request. The constructor
 * asks the typesetting context to lay out the page from a start anchor. Completion arrives through
 * onTypesettingDone or onTypesettingDiscarded, which set mIsReady at once and post the rest back
 * to the drawable's thread. doDraw then takes a matching piece from the shared PageCache or starts
 * one rendering through renderPiece, draws it, and paints the top and bottom status text. Most
 * text, media and hit-test queries return empty values, and discard releases the context
 * references in a set order.
 */
package com.evlerio.reader.domain.document.sbk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.GifImage;
import com.evlerio.reader.domain.document.Hyperlink;
import com.evlerio.reader.domain.document.Illustration;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageCache;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.reader.domain.document.PreformattedText;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.TypesettingContext;
import com.evlerio.reader.domain.document.TypesettingContextListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SbkSinglePageDrawable extends SbkPageDrawable implements SinglePageDrawable, TypesettingContextListener,
        SbkSingleTypesettingListener {
    /**
     * Copy of the caller's start anchor, built in the constructor. Typesetting fills it in, so
     * isEmpty, getEndAnchor and getIsStrong are only meaningful after typesetting completes.
     */
    private final SbkSinglePageAnchor mPageAnchor;
    private final SbkTypesettingContext mTypesettingContext;
    private final PageCache mPageCache;
    private final PageListener mListener;
    /**
     * doDraw compares this by identity against each piece's render params, so replacing it makes
     * every cached piece stale.
     */
    private SbkRenderParams mRenderParams = null;
    /**
     * Starts as the pending result returned by addTypesettingRequest and is replaced by the result
     * passed to onTypesettingDone.
     */
    private SbkSingleTypesettingResult mTypesettingResult = null;
    /**
     * Volatile because the typesetting callbacks write it while waitForReady and the pooled thread
     * in runWhenReady poll it.
     */
    private volatile boolean mIsReady = false;
    /**
     * Set only inside the runnables the typesetting callbacks post. Until then doDraw paints a
     * white page, and discard leaves teardown to that runnable.
     */
    private boolean mIsTypesettingEnd = false;
    private boolean mIsPlaceholder = false;
    /**
     * Begins as the layout page height, is then taken from the typesetting result, and in bleed
     * mode is recomputed from the scaled item height during rendering.
     */
    private int mPageHeight = -1;
    /**
     * Raised by renderPageBitmap when bleed scaling changes the height, then cleared by the next
     * doDraw after it invalidates.
     */
    private boolean mPageHeightChanged = false;
    /**
     * Stays -1 until a page count is known. The bottom status is skipped while it is negative.
     */
    private long mPageIndex = -1;
    /**
     * Null means not yet computed, and doDraw fills it lazily. It is set to an empty string for
     * discarded or empty pages so that it is never computed for them.
     */
    private String mChapterName = null;
    private String mPageNumInfo = null;
    /**
     * The piece currently shown on screen, as opposed to mRenderingPiece, which is the one being
     * rendered for a later draw.
     */
    private PageCache.Piece mDrawingPiece = null;
    private PageCache.Piece mRenderingPiece = null;
    /**
     * Holds the id of the item whose drawing failed. While it is non-empty, invalidateSelf drops
     * the cached pieces so the page is rendered again.
     */
    private List<String> mMissingResIdList = Collections.emptyList();

    public SbkSinglePageDrawable(SbkTypesettingContext context, SbkSinglePageAnchor startAnchor,
            SbkRenderParams renderParams, PageCache pageCache, PageListener listener) {
        Debugger.get().assertTrue(checkAccess());

        mTypesettingContext = context;
        // Two references are taken. The main-thread one is released in discard, and the one keyed
        // by this is released when a typesetting callback fires.
        mTypesettingContext.acquireRef(MainThread.get());
        mTypesettingContext.acquireRef(this);
        mPageAnchor = new SbkSinglePageAnchor(mTypesettingContext, startAnchor, 0);
        mRenderParams = renderParams;
        mPageCache = pageCache;
        mListener = listener;

        mPageHeight = mTypesettingContext.getLayoutParams().mPageHeight;
        // The request registers this object as listener, so the result may be completed later
        // through onTypesettingDone.
        mTypesettingResult = mTypesettingContext.addTypesettingRequest(mPageAnchor, this);
    }

    public long getChapterIndex() {
        Debugger.get().assertTrue(checkAccess());
        // Before typesetting finishes, this reads the pending result returned by the constructor's
        // request.
        return mTypesettingResult.mStartChapterIndex;
    }

    @Override
    public boolean isPlaceholder() {
        Debugger.get().assertTrue(checkAccess());
        // Blocks through waitForReady. A page that never becomes ready reports false rather than
        // being a placeholder.
        if (!waitForReady()) {
            return false;
        }
        return mIsPlaceholder;
    }

    @Override
    public boolean isErrorPage() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public List<String> listMissingResourceIds() {
        Debugger.get().assertTrue(checkAccess());
        return mMissingResIdList;
    }

    @Override
    public long getPageIndex() {
        Debugger.get().assertTrue(checkAccess());
        return mPageIndex;
    }

    @Override
    public boolean isStuffingPage() {
        return false;
    }

    @Override
    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());
        return mTypesettingContext.getLayoutParams();
    }

    @Override
    public DocRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return mRenderParams;
    }

    @Override
    public void setRenderParams(DocRenderParams renderParams) {
        // Pieces are matched on params identity, so the old ones are discarded before the new
        // params are set and a redraw is requested.
        discardPageCache();
        mRenderParams = (SbkRenderParams) renderParams;
        invalidateSelf();
    }

    @Override
    public boolean getShouldFullScreen() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public PageAnchor getPageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return mPageAnchor;
    }

    @Override
    public TextAnchor getTextAnchor() {
        // Waits for typesetting. If the page never becomes ready, an empty anchor is returned
        // instead of the page's start and end.
        if (!waitForReady()) {
            return new SbkTextAnchor();
        }
        return new SbkTextAnchor(mPageAnchor.getStartAnchor(), mPageAnchor.getEndAnchor());
    }

    @Override
    public SbkCharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(checkAccess());

        return new SbkCharAnchor[0];
    }

    @Override
    public CharSequence getChars() {
        Debugger.get().assertTrue(checkAccess());
        return "";
    }

    @Override
    public int getIllustrationCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getPosterCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getFootnoteCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getMediaCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getGifImageCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getGalleryCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getMultiCalloutCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public int getPreformattedTextCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public Rect getTailBounds() {
        Debugger.get().assertTrue(checkAccess());
        return new Rect();
    }

    @Override
    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(checkAccess());
        return new Rect();
    }

    @Override
    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(checkAccess());
        // Only a ready page whose anchor came back empty reports its whole bounds as empty. In
        // every other case the result is a zero rect.
        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }

        if (mPageAnchor.isEmpty()) {
            return getBounds();
        }

        return new Rect(0, 0, 0, 0);
    }

    @Override
    public int getComicFrameCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    @Override
    public boolean hasDrm() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public Rect getClipBounds(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect();
    }

    @Override
    public boolean contains(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public boolean waitForReady() {
        Debugger.get().assertTrue(checkAccess());
        // Returns at once if already ready. Otherwise the calling thread is blocked by the polling
        // loop below.
        if (isReady()) {
            return true;
        }

        // Polls every 50 ms and stops when the page is ready, its result is discarded, the context
        // becomes invalid, or the context is blocked. Only the first of these yields true.
        while (!mIsReady && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid &&
                !mTypesettingContext.isBlocked()) {
            try {
                Thread.sleep(50);
            } catch (Throwable t) {
            }
        }
        return isReady();
    }

    @Override
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(checkAccess());
        // Runs the same 50 ms polling loop on a pooled thread, so the caller is not blocked while
        // waiting.
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                while (!mIsReady && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid &&
                        !mTypesettingContext.isBlocked()) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable t) {
                    }
                }

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // Readiness is checked again on the main thread. Any non-ready exit,
                        // including an invalid or blocked context, runs onDiscarded.
                        if (isReady()) {
                            onReady.run();
                        } else {
                            onDiscarded.run();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean isDiscarded() {
        Debugger.get().assertTrue(checkAccess());
        return mTypesettingResult.isDiscarded();
    }

    @Override
    public boolean isReady() {
        Debugger.get().assertTrue(checkAccess());
        // The result's discard flag wins over mIsReady, so a page discarded after typesetting
        // stops counting as ready.
        return !mTypesettingResult.isDiscarded() && mIsReady;
    }

    @Override
    public void discard() {
        Debugger.get().assertTrue(checkAccess());
        // A second call returns early because the result is already marked discarded.
        if (mTypesettingResult.isDiscarded()) {
            return;
        }

        mTypesettingResult.discard();
        // If the posted end-of-typesetting runnable has not run yet, it sees the discarded result
        // and performs this teardown itself.
        if (mIsTypesettingEnd) {
            doDiscard();
            mIsReady = false;
        }
        discardPageCache();
        mTypesettingContext.removeContextListener(this);
        // Releases the main-thread reference taken in the constructor. The reference keyed by this
        // is released by the typesetting callback instead.
        mTypesettingContext.releaseRef(MainThread.get());
    }

    @Override
    public void freeCache(boolean createIfInvisible) {
        Debugger.get().assertTrue(checkAccess());

        if (mDrawingPiece != null) {
            // With createIfInvisible the drawing piece is discarded with the flag passed to the
            // cache. Otherwise it is only released, leaving it in the cache for later acquires.
            if (createIfInvisible) {
                mPageCache.discardPiece(mDrawingPiece, true);
            } else {
                mPageCache.releasePiece(mDrawingPiece);
            }
            mDrawingPiece = null;
        }
    }

    @Override
    public int hitTestComicFrame(Point point) {
        return -1;
    }

    @Override
    public Hyperlink hitTestHyperlink(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public SbkTextAnchor hitTestText(Point topLeft, Point bottomRight) {
        Debugger.get().assertTrue(checkAccess());

        return new SbkTextAnchor();
    }

    @Override
    public SbkTextAnchor hitTestText(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return new SbkTextAnchor();
    }

    @Override
    public int hitTestIllustration(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestActiveIllustration(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestFootnote(Point point, int margin) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestMedia(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestGallery(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestGallery(TextAnchor textAnchor) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestPoster(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestMultiCallout(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestPreformattedText(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public Point transformPointToPage(Point point) {
        Debugger.get().assertTrue(checkAccess());

        // Page and drawable coordinates are identical here, so each transform returns a copy of
        // its input.
        return new Point(point);
    }

    @Override
    public Rect transformRectToPage(Rect rect) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect(rect);
    }

    @Override
    public Point transformPointFromPage(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return new Point(point);
    }

    @Override
    public Rect transformRectFromPage(Rect rect) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect(rect);
    }

    @Override
    public Illustration getIllustration(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public Poster getPoster(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public Footnote getFootnote(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public Media getMedia(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public Rect getIllustrationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }

    @Override
    public Rect getPosterBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public Rect getFootnoteBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }

    @Override
    public Rect getMediaBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }

    @Override
    public String getChapterName() {
        // Reports an empty string while doDraw has not yet computed the name.
        return (mChapterName == null) ? "" : mChapterName;
    }

    @Override
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(checkAccess());
        return "";
    }

    @Override
    public String getOriginalTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return "";
    }

    @Override
    public String getTextContent() {
        Debugger.get().assertTrue(checkAccess());
        // Converts the text with chs2chtText when mChsToChtChars is set. The original content here
        // is the empty string.
        return (!mRenderParams.mChsToChtChars ? getOriginalTextContent() :
                DkUtils.chs2chtText(getOriginalTextContent()));
    }

    @Override
    public String getTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (!mRenderParams.mChsToChtChars ? getOriginalTextContent(anchor) :
                DkUtils.chs2chtText(getOriginalTextContent(anchor)));
    }

    @Override
    public Rect getTextBounds(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect();
    }

    @Override
    public Rect[] getTextRects(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect[0];
    }

    @Override
    public Point getTextStartPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        Point startPoint = new Point();
        // Uses the top-left corner of the first rect, or (0, 0) when there are no rects, which is
        // what getTextRects here returns.
        Rect[] rects = getTextRects(anchor);
        if (rects.length < 1) {
            return startPoint;
        }
        startPoint.x = rects[0].left;
        startPoint.y = rects[0].top;
        return startPoint;
    }

    @Override
    public Point getTextEndPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        Point endPoint = new Point();
        // Uses the bottom-right corner of the last rect, or (0, 0) when no rects exist.
        Rect[] rects = getTextRects(anchor);
        if (rects.length < 1) {
            return endPoint;
        }
        endPoint.x = rects[rects.length - 1].right;
        endPoint.y = rects[rects.length - 1].bottom;
        return endPoint;
    }

    @Override
    public Gallery getGallery(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGalleryBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGalleryImageBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGalleryNavigationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public MultiCallout getMultiCallout(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getMultiCalloutBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getMultiCalloutNavigationRect(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public GifImage getGifImage(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGifImageBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public PreformattedText getPreformattedText(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getPreformattedTextBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getComicFrameBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public int getComicFrameIndexInThread(int index) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    @Override
    protected void discardPageCache() {
        // Both pieces are discarded and cleared, so the next doDraw acquires or renders fresh
        // ones.
        if (mDrawingPiece != null) {
            mPageCache.discardPiece(mDrawingPiece);
            mDrawingPiece = null;
        }
        if (mRenderingPiece != null) {
            mPageCache.discardPiece(mRenderingPiece);
            mRenderingPiece = null;
        }
    }

    @Override
    protected int doDraw(Canvas canvas, long scrollScale) {
        // Returns 2 while a white page is drawn, 3 when a partial match was drawn and a redraw was
        // requested, and 1 when the page is fully drawn or empty.
        if (!mIsTypesettingEnd) {
            drawWhitePage(canvas);
            return 2;
        }

        // An empty page returns 1 without drawing any content or status text.
        if (mPageAnchor.isEmpty()) {
            return 1;
        }

        int result = 0;
        Rect pieceBounds = calcPieceBounds();

        //check drawing piece render params
        if (mDrawingPiece != null) {
            // A piece is dropped when its params or background bitmap are not the same objects as
            // the current ones, when it is recycled, or when it has no match (degree 0) with the
            // current bounds.
            if (mDrawingPiece.getRenderParams() != mRenderParams ||
                    mDrawingPiece.getRenderArgs() != getBackgroundBitmap() ||
                    mDrawingPiece.isRecycled() ||
                    mDrawingPiece.matchDegree(pieceBounds, 1.0f) == 0) {
                mPageCache.discardPiece(mDrawingPiece);
                mDrawingPiece = null;
            }
        }

        //check rendering piece render params
        if (mRenderingPiece != null) {
            if (mRenderingPiece.getRenderParams() != mRenderParams ||
                    mRenderingPiece.getRenderArgs() != getBackgroundBitmap() ||
                    mRenderingPiece.isRecycled() ||
                    mRenderingPiece.matchDegree(pieceBounds, 1.0f) == 0) {
                mPageCache.discardPiece(mRenderingPiece);
                mRenderingPiece = null;
            }
        }

        //refresh drawing piece
        if (mDrawingPiece == null) {
            // Takes whatever the cache holds for this anchor and bounds, which may be only a
            // partial match.
            mDrawingPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, pieceBounds,
                    mRenderParams, 1.0f, getBackgroundBitmap());
        } else {
            // When the current piece is not exact, this looks for a better one with at least
            // degree+1. For example, a piece of degree 5 asks for 6 or more. The swap happens only
            // if the better piece is already rendered, and otherwise that piece is released.
            int degree = mDrawingPiece.matchDegree(pieceBounds, 1.0f);
            if (degree < Integer.MAX_VALUE) {
                PageCache.Piece newDrawingPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, pieceBounds,
                        mRenderParams, 1.0f, getBackgroundBitmap(), degree + 1);
                if (newDrawingPiece != null) {
                    if (newDrawingPiece.isRendered()) {
                        mPageCache.discardPiece(mDrawingPiece);
                        mDrawingPiece = newDrawingPiece;
                    } else {
                        mPageCache.releasePiece(newDrawingPiece);
                    }
                }
            }
        }

        //draw drawing piece
        boolean fullMatch = false;
        if (mDrawingPiece != null) {
            // A full match is signalled by a degree of Integer.MAX_VALUE.
            fullMatch = (mDrawingPiece.matchDegree(pieceBounds, 1.0f) == Integer.MAX_VALUE);
            // A failed draw falls back to a white page. A partial match stays on screen but
            // schedules another draw so a better piece can replace it.
            if (!mDrawingPiece.draw(canvas, 0, 0, 1.0f, mFilter)) {
                drawWhitePage(canvas);
                result = 2;
            } else if (!fullMatch) {
                invalidateSelf();
                result = 3;
            } else {
                result = 1;
            }
        } else {
            drawWhitePage(canvas);
            result = 2;
        }

        //refresh rendering piece
        if (mRenderingPiece == mDrawingPiece) {
            mRenderingPiece = null;
        }

        // A finished rendering piece is dropped from the field. The cache still holds it, so the
        // next acquire in doDraw can pick it up.
        if (mRenderingPiece != null && mRenderingPiece.isRendered()) {
            mRenderingPiece = null;
        }

        // A render starts only when nothing on screen is an exact match.
        if (mRenderingPiece == null && !fullMatch) {
            mRenderingPiece = renderPiece();
        }

        // The bleed render may have changed mPageHeight, so one more draw is requested with the
        // new bounds.
        if (mPageHeightChanged) {
            invalidateSelf();
            mPageHeightChanged = false;
        }

        // Status text is painted only when the page is not full screen and bleed is disabled.
        if ((!getShouldFullScreen() && !mTypesettingContext.isBleedEnabled())) {
            // reset status height
            mTextPaint.setTextSize(mRenderParams.mStatusHeight);

            // draw top status
            ContentTable contentTable = mTypesettingContext.getAttachedContent().getContentTable();
            // The top status is drawn only if the outer top padding is at least as tall as the
            // status text.
            if (mTypesettingContext.getLayoutParams().mPageOuterPadding.top >= mRenderParams.mStatusHeight) {
                // Computed once. It defaults to the book title and is replaced by the entry title
                // when a content entry is found whose anchor differs from this page's start
                // anchor.
                if (mRenderParams.mShowChapterName && mChapterName == null) {
                    mChapterName = contentTable.getTitle();
                    ContentEntry entry = contentTable.findEntry(mPageAnchor);
                    if (entry != null && !entry.getContentAnchor().equals(mPageAnchor.getStartAnchor())) {
                        mChapterName = entry.getTitle();
                    }
                    if (mRenderParams.mChsToChtChars) {
                        mChapterName = DkUtils.chs2chtText(mChapterName);
                    }
                }
                // The available width is split in proportion to the title lengths. For example,
                // with 1000 px, a 6-character book title and a 4-character chapter name, the split
                // is 600 and 400.
                float bookWeight = 0f;
                if (mRenderParams.mShowBookName) {
                    bookWeight = contentTable.getTitle().length();
                }
                float chapterWeight = 0f;

                // The chapter name gets weight only when it is shown and non-empty, and either the
                // book name is hidden or the two titles differ, so the same title is not drawn
                // twice.
                if (mRenderParams.mShowChapterName && !TextUtils.isEmpty(mChapterName) &&
                        (!mRenderParams.mShowBookName || !TextUtils.equals(mChapterName, contentTable.getTitle()))) {
                    chapterWeight = mChapterName.length();
                }
                int availWidth = getBounds().width() - (getLayoutParams().mPageOuterPadding.left +
                        getLayoutParams().mPageOuterPadding.right);
                // A part is drawn only when its weight exceeds 1, meaning its text has at least
                // two characters.
                if (Float.compare(bookWeight, 1.0f) > 0) {
                    int requiredWidth = Math.round(availWidth * bookWeight / (bookWeight + chapterWeight));
                    drawTopStatus(canvas, contentTable.getTitle(), Gravity.LEFT, requiredWidth, mTextPaint);
                }
                if (Float.compare(chapterWeight, 1.0f) > 0) {
                    int requiredWidth = Math.round(availWidth * chapterWeight / (bookWeight + chapterWeight));
                    int gravity = Gravity.RIGHT;
                    // With collapsed status and no book name, the chapter name moves to the left
                    // edge.
                    if (mRenderParams.mCollapseHiddenStatus && !mRenderParams.mShowBookName) {
                        gravity = Gravity.LEFT;
                    }
                    drawTopStatus(canvas, mChapterName, gravity, requiredWidth, mTextPaint);
                }
            }

            // draw bottom status
            if (mTypesettingContext.getLayoutParams().mPageOuterPadding.bottom >= mRenderParams.mStatusHeight) {
                // Formatted once the page index is known and then cached. For example, index 4 of
                // 120 pages gives "5 / 120".
                if (mPageNumInfo == null && mPageIndex >= 0) {
                    mPageNumInfo = String.format("%d / %d", mPageIndex + 1,
                            mTypesettingContext.getPageCount());
                }
                if (!TextUtils.isEmpty(mPageNumInfo)) {
                    int gravity = Gravity.CENTER_HORIZONTAL;
                    // Collapsed status moves the page number from the centre to the right edge.
                    if (mRenderParams.mCollapseHiddenStatus) {
                        gravity = Gravity.RIGHT;
                    }
                    drawBottomStatus(canvas, mPageNumInfo, gravity, mTextPaint);
                }
            }
        }
        return result;
    }

    @Override
    public void onPageCountChanged(TypesettingContext context, long startChapterIndex, long fullChapterCount) {
        // The index is recomputed only when chapters exist and a result is present. The redraw is
        // posted so it runs on the drawable's thread and is skipped if the page was discarded
        // meanwhile.
        if (fullChapterCount > 0 && mTypesettingResult != null) {
            mPageIndex = calcPageIndex(mTypesettingResult);
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (isDiscarded()) {
                    return;
                }
                invalidateSelf();
            }
        });
    }

    @Override
    public void onTypesettingDone(SbkSingleTypesettingResult typesettingResult) {
        // Replaces the pending result created in the constructor.
        mTypesettingResult = typesettingResult;
        // A negative page count means it is not yet known, so this listens for onPageCountChanged
        // to fill in the index later.
        if (mTypesettingContext.getPageCount() >= 0) {
            mPageIndex = calcPageIndex(mTypesettingResult);
        } else {
            mTypesettingContext.addContextListener(this);
        }

        if (mTypesettingResult.isDiscarded() || mPageAnchor.isEmpty()) {
            mChapterName = "";
        } else {
            // Takes the typeset height and starts rendering early, so the bitmap may already be
            // done by the first draw.
            mPageHeight = mTypesettingResult.mPageHeight;
            if (!mPageAnchor.isEmpty() && mRenderingPiece == null) {
                mRenderingPiece = renderPiece();
            }
        }
        // Set before the posted runnable, so waiters wake up while doDraw still paints white until
        // mIsTypesettingEnd is set.
        mIsReady = true;
        // A page with no paragraph item is a placeholder. This covers an anchor that is not strong
        // or content that has no item for it.
        mIsPlaceholder = sbkParaItem() == null;
        post(new Runnable() {
            @Override
            public void run() {
                // If discard ran before this point, this runnable performs the teardown that
                // discard skipped.
                mIsTypesettingEnd = true;
                if (mTypesettingResult.isDiscarded()) {
                    doDiscard();
                    mIsReady = false;
                }

                if (mListener != null) {
                    mListener.onPageTypesetted(null, SbkSinglePageDrawable.this);
                }
                invalidateSelf();
            }
        });
        // Releases the reference taken for this listener in the constructor.
        mTypesettingContext.releaseRef(this);
    }

    @Override
    public void onTypesettingDiscarded(SbkSingleTypesettingResult typesettingResult) {
        // Cleared immediately so pollers stop. The end flag and teardown follow on the drawable's
        // thread.
        mIsReady = false;
        post(new Runnable() {
            @Override
            public void run() {
                mIsTypesettingEnd = true;
                doDiscard();
                invalidateSelf();
            }
        });
        mTypesettingContext.releaseRef(this);
    }

    @Override
    public int getIntrinsicHeight() {
        // Can change after a bleed render rescales the item, which mPageHeightChanged reports to
        // doDraw.
        return mPageHeight;
    }

    @Override
    public void invalidateSelf() {
        // While resources are missing, cached pieces are dropped on every invalidation so the next
        // draw renders again.
        if (!mMissingResIdList.isEmpty()) {
            discardPageCache();
        }
        super.invalidateSelf();
    }

    private void doDiscard() {
        if (mIsReady) {
        }
    }

    private Rect calcPieceBounds() {
        // The height comes from mPageHeight, so bleed rescaling changes the bounds and makes older
        // pieces only partial matches.
        Rect pageBounds = new Rect(0, 0, mTypesettingContext.getLayoutParams().mPageWidth, mPageHeight);

        // Odd widths are rounded up to even. For example, 1081 becomes 1082.
        if (pageBounds.width() % 2 != 0) {
            pageBounds.right++;
        }

        return pageBounds;
    }

    private long calcPageIndex(SbkSingleTypesettingResult typesettingResult) {
        // The page index is resolved from the chapter, paragraph and atom where this page starts.
        return mTypesettingContext.calcPageIndex(typesettingResult.mStartChapterIndex,
                typesettingResult.mStartParaIndex, typesettingResult.mStartAtomIndex);
    }

    private PageCache.Piece renderPiece() {
        Rect pieceBounds = calcPieceBounds();
        // Checks the cache first. The acquired piece is released at once because it is only
        // inspected here.
        PageCache.Piece outdatedPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor,
                pieceBounds, mRenderParams, 1.0f, getBackgroundBitmap());
        if (outdatedPiece != null) {
            mPageCache.releasePiece(outdatedPiece);
            // An exact match is reused instead of queuing a new render.
            if (outdatedPiece.matchDegree(pieceBounds, 1.0f) == Integer.MAX_VALUE) {
                return outdatedPiece;
            }
        }
        // Queues a new piece whose renderer paints the page bitmap. It is released before
        // returning, so the field only references it, and doDraw checks isRecycled and identity
        // before reusing it.
        PageCache.Piece renderingPiece = mPageCache.addPiece(mTypesettingContext, mPageAnchor, pieceBounds,
                mRenderParams, 1.0f, getBackgroundBitmap(), new PageCache.PieceRenderer() {
                    @Override
                    public void finishRender(PageCache.Piece piece, Bitmap bitmap, Object args) {
                        // The args are the background bitmap handed to addPiece.
                        Bitmap backgroundBitmap = (Bitmap) args;
                        renderPageBitmap(bitmap, backgroundBitmap);
                    }

                    @Override
                    public void cancelRender(PageCache.Piece piece) {

                    }
                });
        mPageCache.releasePiece(renderingPiece);
        return renderingPiece;
    }

    private void renderPageBitmap(Bitmap pageBitmap, Bitmap backgroundBitmap) {
        boolean drawn = false;

        Canvas pageCanvas = new Canvas(pageBitmap);
        SbkParaItem sbkParaItem = sbkParaItem();
        // Clears the bitmap to fully transparent before drawing.
        pageBitmap.eraseColor(0x000000);
        if (sbkParaItem != null && sbkParaItem.canDraw()) {
            drawn = true;
            // Bleed mode scales the item to the page width and lets the height follow. For
            // example, a 1080 px page with a 540x800 item gives scale 2 and height 1600, and any
            // change is flagged for doDraw.
            if (mTypesettingContext.isBleedEnabled()) {
                float sbkWScale = (float) mTypesettingResult.mPageWidth / sbkParaItem.getWidth();
                pageCanvas.scale(sbkWScale, sbkWScale);
                int pageHeight = (int) (sbkParaItem.getHeight() * sbkWScale);
                if (mPageHeight != pageHeight) {
                    mPageHeight = pageHeight;
                    mPageHeightChanged = true;
                }
            } else {
                // Without bleed, the item is fitted inside the page by the smaller scale and
                // centred. For example, a 1080x1920 page with a 540x800 item has scales 2.0 and
                // 2.4, uses 2.0, and is offset 160 px down.
                float sbkWScale = (float) mTypesettingResult.mPageWidth / sbkParaItem.getWidth();
                float sbkHScale = (float) mTypesettingResult.mPageHeight / sbkParaItem.getHeight();
                float sbkScale = Math.min(sbkWScale, sbkHScale);
                pageCanvas.translate((mTypesettingResult.mPageWidth - sbkParaItem.getWidth() * sbkScale) / 2,
                        (mTypesettingResult.mPageHeight - sbkParaItem.getHeight() * sbkScale) / 2);
                pageCanvas.scale(sbkScale, sbkScale);
            }
            // The region is in item coordinates because the canvas transform above maps it onto
            // the page.
            Rect sbkRegion = new Rect(0, 0, sbkParaItem.getWidth(), sbkParaItem.getHeight());
            drawn = sbkParaItem.drawRegion(pageCanvas, sbkRegion);
        }

        // On failure the item id is recorded as missing and the listener is told. A successful
        // draw clears the list, which stops invalidateSelf from discarding the cache.
        if (!drawn) {
            if (sbkParaItem != null) {
                mMissingResIdList = Arrays.asList(sbkParaItem.getItemId());
            }
            if (mListener != null) {
                mListener.onPageRenderFailed(null, this);
            }
        } else {
            mMissingResIdList = Collections.emptyList();
        }
    }

    private SbkParaItem sbkParaItem() {
        // Only a strong anchor is looked up. Any other anchor yields null, which marks the page as
        // a placeholder.
        if (!mPageAnchor.getIsStrong()) {
            return null;
        }
        return mTypesettingContext.getAttachedContent().getParaItem(mPageAnchor);
    }
}
