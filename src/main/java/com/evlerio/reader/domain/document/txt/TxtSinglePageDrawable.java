/*
 * Represents one page of a plain-text book that is typeset in the background, then rendered into
 * cached bitmap pieces and drawn with optional header and footer status lines. The constructor
 * queues a typesetting request. onTypesettingDone or onTypesettingDiscarded sets the ready flag,
 * posts the end-of-typesetting flag to the drawable's thread and releases the context reference
 * held for the request. Text queries, hit tests and rectangle lookups first wait for readiness,
 * then bracket each use of the engine page with acquireDktPage and releaseDktPage, both keyed by
 * the page's start byte offset. doDraw picks the best cached piece, starts a full render when that
 * piece is only a partial match, and then paints the status lines. Illustrations, footnotes,
 * galleries and other rich content get zero counts, -1 hit results and null or empty values.
 */
package com.evlerio.reader.domain.document.txt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.kernel.DkArgbColor;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.txtlib.DktPage;
import com.evlerio.kernel.txtlib.DktParserOption;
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
import com.evlerio.reader.domain.document.PageCache.Piece;
import com.evlerio.reader.domain.document.PageCache.PieceRenderer;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.reader.domain.document.PreformattedText;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.TypesettingContext;
import com.evlerio.reader.domain.document.TypesettingContextListener;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Serves as its own typesetting callback target for the request queued in the constructor, and as
 * a context listener once onTypesettingDone registers it while the page count is still unknown.
 */
public class TxtSinglePageDrawable extends TxtPageDrawable implements SinglePageDrawable, TypesettingContextListener, TxtSingleTypesettingListener {
    /**
     * Built from the caller's anchor and bound to this context; its start byte offset keys every
     * acquire and release of the engine page.
     */
    private final TxtSinglePageAnchor mPageAnchor;
    private TxtRenderParams mRenderParams;
    private final TxtTypesettingContext mTypesettingContext;
    private final PageCache mPageCache;
    private final PageListener mListener;
    /**
     * Starts as the result returned when the request is queued and is replaced by the one passed
     * to onTypesettingDone; its discarded flag gates isReady, the wait loops and discard.
     */
    private TxtSingleTypesettingResult mTypesettingResult;
    /**
     * Volatile because the waiting loops, one of them on a pooled thread, poll it while the
     * typesetting callbacks write it.
     */
    private volatile boolean mIsReady;
    /**
     * Written only inside runnables posted by the typesetting callbacks; until then doDraw paints
     * a white page and discard leaves the engine page hold to the posted runnable.
     */
    private boolean mIsTypesettingEnd;
    /**
     * Starts at the layout page height and can only grow, to the engine page height when bleed is
     * enabled; it feeds getIntrinsicHeight and calcPieceBounds.
     */
    private int mPageHeight;
    /**
     * Stays -1 until the context knows its page count; a -1 index suppresses the page-number
     * footer.
     */
    private long mPageIndex;
    /**
     * Null means not yet computed; doDraw fills it on first use, and onTypesettingDone sets it to
     * "" for empty or discarded pages so no lookup runs.
     */
    private String mChapterName;
    /**
     * Built lazily by doDraw once the page index is known, then reused on every later draw.
     */
    private String mPageNumInfo;
    /**
     * Piece currently drawn to the canvas; it may be a partial match for the current bounds.
     */
    private Piece mDrawingPiece;
    /**
     * Piece requested at full quality that has not yet become the drawing piece; doDraw forgets it
     * once it is rendered or drawn.
     */
    private Piece mRenderingPiece;

    /**
     * Takes two references on the context: the one keyed by the main thread is released in
     * discard, and the one keyed by this is released in whichever typesetting callback runs. The
     * request is queued last so that every field the callbacks read is already assigned.
     */
    public TxtSinglePageDrawable(TxtTypesettingContext typesettingContext, TxtSinglePageAnchor pageAnchor, TxtRenderParams renderParams, PageCache pageCache, PageListener listener) {
        this.mRenderParams = null;
        this.mTypesettingResult = null;
        this.mIsReady = false;
        this.mIsTypesettingEnd = false;
        this.mPageHeight = -1;
        this.mPageIndex = -1L;
        this.mChapterName = null;
        this.mPageNumInfo = null;
        this.mDrawingPiece = null;
        this.mRenderingPiece = null;
        Debugger.get().assertTrue(this.checkAccess());
        this.mTypesettingContext = typesettingContext;
        this.mTypesettingContext.acquireRef(MainThread.get());
        this.mTypesettingContext.acquireRef(this);
        this.mPageAnchor = new TxtSinglePageAnchor(this.mTypesettingContext, pageAnchor, 0L);
        this.mRenderParams = renderParams;
        this.mPageCache = pageCache;
        this.mListener = listener;
        this.mPageHeight = this.mTypesettingContext.getLayoutParams().mPageHeight;
        // Until onTypesettingDone runs, the byte offset, length and discarded flag all come from
        // this returned result.
        this.mTypesettingResult = this.mTypesettingContext.addTypesettingRequest(this.mPageAnchor, this);
    }

    public long getByteOffset() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mTypesettingResult.mByteOffset;
    }

    public long getByteLength() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mTypesettingResult.mByteLength;
    }

    public boolean isPlaceholder() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    public boolean isStuffingPage() {
        return false;
    }

    public boolean isErrorPage() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    public long getPageIndex() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mPageIndex;
    }

    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mTypesettingContext.getLayoutParams();
    }

    public DocRenderParams getRenderParams() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mRenderParams;
    }

    /**
     * Cached pieces are tied to the params object they were rendered with, so they are dropped
     * before the swap and a redraw is requested.
     */
    public void setRenderParams(DocRenderParams renderParams) {
        this.discardPageCache();
        this.mRenderParams = (TxtRenderParams)renderParams;
        this.invalidateSelf();
    }

    public boolean getShouldFullScreen() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    public PageAnchor getPageAnchor() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mPageAnchor;
    }

    public TextAnchor getTextAnchor() {
        // Blocks until ready; an unready or discarded page yields an empty anchor rather than the
        // page's start-to-end range.
        return !this.waitForReady() ? new TxtTextAnchor() : new TxtTextAnchor(this.mPageAnchor.getStartAnchor(), this.mPageAnchor.getEndAnchor());
    }

    /**
     * Maps each engine character position to a char anchor in order, so the result has exactly as
     * many entries as the engine reports.
     */
    public TxtCharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return new TxtCharAnchor[0];
        } else {
            DktPage dktPage = this.acquireDktPage();
            long[] charPositions = dktPage.getCharPositions();
            TxtCharAnchor[] anchors = new TxtCharAnchor[charPositions.length];

            for(int i = 0; i < anchors.length; ++i) {
                anchors[i] = TxtEngineHelper.getCharAnchor(charPositions[i]);
            }

            this.releaseDktPage();
            return anchors;
        }
    }

    public CharSequence getChars() {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return "";
        } else {
            DktPage dktPage = this.acquireDktPage();
            CharSequence chars = dktPage.getChars();
            this.releaseDktPage();
            return chars;
        }
    }

    public int getIllustrationCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getPosterCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getFootnoteCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getMediaCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getGifImageCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getGalleryCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getMultiCalloutCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getPreformattedTextCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public Rect getTailBounds() {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(this.checkAccess());
        // Reports the full drawable bounds only for a ready page with no content, so callers can
        // treat the whole area as blank; otherwise it reports an empty rect.
        return !this.isReady() ? new Rect(0, 0, 0, 0) : (this.mPageAnchor.isEmpty() ? this.getBounds() : new Rect(0, 0, 0, 0));
    }

    public int getComicFrameCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public boolean hasDrm() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    public Rect getClipBounds(Picture picture) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public boolean contains(Picture picture) {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    /**
     * Polls every 50 ms on the caller's thread until the page is ready, the result is discarded,
     * the context becomes invalid or the context is blocked. Interruptions are swallowed. The
     * final isReady check makes a discard during the wait return false.
     */
    public boolean waitForReady() {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady()) {
            return true;
        } else {
            while(!this.mIsReady && !this.mTypesettingResult.isDiscarded() && this.mTypesettingContext.mIsValid && !this.mTypesettingContext.isBlocked()) {
                try {
                    Thread.sleep(50L);
                } catch (Throwable e) {
                }
            }

            return this.isReady();
        }
    }

    /**
     * Runs the same 50 ms poll on a pooled thread so the caller is not blocked, then hops to the
     * main thread and runs exactly one callback. The callback is chosen by isReady, so leaving the
     * loop because the context became invalid or blocked also leads to onDiscarded.
     */
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(this.checkAccess());
        PooledThread.run(new Runnable() {
            public void run() {
                while(!TxtSinglePageDrawable.this.mIsReady && !TxtSinglePageDrawable.this.mTypesettingResult.isDiscarded() && TxtSinglePageDrawable.this.mTypesettingContext.mIsValid && !TxtSinglePageDrawable.this.mTypesettingContext.isBlocked()) {
                    try {
                        Thread.sleep(50L);
                    } catch (Throwable e) {
                    }
                }

                MainThread.run(new Runnable() {
                    public void run() {
                        if (TxtSinglePageDrawable.this.isReady()) {
                            onReady.run();
                        } else {
                            onDiscarded.run();
                        }

                    }
                });
            }
        });
    }

    public boolean isDiscarded() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.mTypesettingResult.isDiscarded();
    }

    public boolean isReady() {
        Debugger.get().assertTrue(this.checkAccess());
        // Checks the discarded flag as well as mIsReady, because mIsReady can still be true
        // briefly after discard until the posted cleanup runs.
        return !this.mTypesettingResult.isDiscarded() && this.mIsReady;
    }

    /**
     * Runs its body only once. The engine page is released here only if the end of typesetting was
     * already posted; otherwise the runnable posted by onTypesettingDone sees the discarded result
     * and releases it there. After that the pieces, the context listener and the main-thread
     * reference are given up.
     */
    public void discard() {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.mTypesettingResult.isDiscarded()) {
            this.mTypesettingResult.discard();
            if (this.mIsTypesettingEnd) {
                this.doDiscard();
                this.mIsReady = false;
            }

            this.discardPageCache();
            this.mTypesettingContext.removeContextListener(this);
            this.mTypesettingContext.releaseRef(MainThread.get());
        }
    }

    /**
     * Affects only the drawing piece. With immediate it is discarded outright; otherwise it is
     * released back to the page cache. Either way the field is cleared, so the next draw acquires
     * again.
     */
    public void freeCache(boolean immediate) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.mDrawingPiece != null) {
            if (immediate) {
                this.mPageCache.discardPiece(this.mDrawingPiece, true);
            } else {
                this.mPageCache.releasePiece(this.mDrawingPiece);
            }

            this.mDrawingPiece = null;
        }

    }

    public Hyperlink hitTestHyperlink(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    /**
     * Asks the engine for the selection range spanned by a point and a pivot. Fewer than two
     * positions means nothing was hit and returns an empty anchor. The engine page is released on
     * both branches.
     */
    public TxtTextAnchor hitTestText(Point location, Point pivot) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady() && !this.mPageAnchor.isEmpty()) {
            DktPage dktPage = this.acquireDktPage();
            DkPos pLoc = new DkPos();
            pLoc.mX = location.x;
            pLoc.mY = location.y;
            DkPos pPivot = new DkPos();
            pPivot.mX = pivot.x;
            pPivot.mY = pivot.y;
            long[] positions = dktPage.getSelectionRange(pLoc, pPivot);
            if (positions.length < 2) {
                this.releaseDktPage();
                return new TxtTextAnchor();
            } else {
                TxtTextAnchor textAnchor = TxtEngineHelper.getTextAnchor(TxtEngineHelper.getCharAnchor(positions[0]), TxtEngineHelper.getCharAnchor(positions[1]));
                this.releaseDktPage();
                return textAnchor;
            }
        } else {
            return new TxtTextAnchor();
        }
    }

    /**
     * Asks the engine for the range under a single point using mode 2, then clips it to this
     * page's text anchor. The engine page is released before the intersect because getTextAnchor
     * returns immediately on an already-ready page.
     */
    public TxtTextAnchor hitTestText(Point location) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady() && !this.mPageAnchor.isEmpty()) {
            DktPage dktPage = this.acquireDktPage();
            DkPos pLoc = new DkPos();
            pLoc.mX = location.x;
            pLoc.mY = location.y;
            long[] positions = dktPage.hitTestTextRangeByMode(pLoc, 2);
            if (positions.length < 2) {
                this.releaseDktPage();
                return new TxtTextAnchor();
            } else {
                TxtTextAnchor selectionRange = TxtEngineHelper.getTextAnchor(TxtEngineHelper.getCharAnchor(positions[0]), TxtEngineHelper.getCharAnchor(positions[1]));
                this.releaseDktPage();
                return (TxtTextAnchor)selectionRange.intersect(this.getTextAnchor());
            }
        } else {
            return new TxtTextAnchor();
        }
    }

    public int hitTestIllustration(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestActiveIllustration(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestFootnote(Point point, int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestMedia(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestGallery(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestGallery(TextAnchor textAnchor) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestPoster(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestMultiCallout(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestPreformattedText(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public int hitTestComicFrame(Point point) {
        return -1;
    }

    public Point transformPointToPage(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Point(point);
    }

    public Rect transformRectToPage(Rect rect) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect(rect);
    }

    public Point transformPointFromPage(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Point(point);
    }

    public Rect transformRectFromPage(Rect rect) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect(rect);
    }

    public Illustration getIllustration(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Poster getPoster(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Footnote getFootnote(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Media getMedia(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getIllustrationBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getPosterBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getFootnoteBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getMediaBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    /**
     * Returns "" while the chapter name has not been computed yet, so callers never see null.
     */
    public String getChapterName() {
        return this.mChapterName == null ? "" : this.mChapterName;
    }

    /**
     * Waits for readiness first; an unready page and an empty page both yield "" without touching
     * the engine.
     */
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return "";
        } else if (this.mPageAnchor.isEmpty()) {
            return "";
        } else {
            DktPage dktPage = this.acquireDktPage();
            String content = dktPage.getTextContent();
            this.releaseDktPage();
            return content;
        }
    }

    public String getOriginalTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return "";
        } else if (this.mPageAnchor.isEmpty()) {
            return "";
        } else {
            // The requested anchor is clipped to this page first, and its two ends are converted
            // to byte offsets for the engine's range query.
            TxtTextAnchor txtAnchor = (TxtTextAnchor)anchor.intersect(this.getTextAnchor());
            DktPage dktPage = this.acquireDktPage();
            String content = dktPage.getTextContentOfRange(TxtEngineHelper.getByteOffset(txtAnchor.getStartAnchor()), TxtEngineHelper.getByteOffset(txtAnchor.getEndAnchor()));
            this.releaseDktPage();
            return content;
        }
    }

    /**
     * Applies chs2chtText only when the render params ask for converted characters; the
     * getOriginalTextContent variants always return the engine's own text.
     */
    public String getTextContent() {
        Debugger.get().assertTrue(this.checkAccess());
        return !this.mRenderParams.mChsToChtChars ? this.getOriginalTextContent() : DkUtils.chs2chtText(this.getOriginalTextContent());
    }

    public String getTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        return !this.mRenderParams.mChsToChtChars ? this.getOriginalTextContent(anchor) : DkUtils.chs2chtText(this.getOriginalTextContent(anchor));
    }

    /**
     * Does not wait for readiness; it returns an empty rect when the page is unready or empty or
     * the anchor is null or empty. Each engine box is rounded to ints and merged into one rect.
     * Rect.union replaces an empty rect and skips empty boxes, so boxes (10.4,0,50.6,20) and
     * (0,20,30,40) give (0,0,51,40).
     */
    public Rect getTextBounds(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady() && !this.mPageAnchor.isEmpty()) {
            if (anchor != null && !anchor.isEmpty()) {
                DktPage dktPage = this.acquireDktPage();
                DkBox[] rects = dktPage.getTextRects(((TxtCharAnchor)anchor.getStartAnchor()).getByteOffset(), ((TxtCharAnchor)anchor.getEndAnchor()).getByteOffset());
                Rect bounds = new Rect();

                for(int i = 0; i < rects.length; ++i) {
                    DkBox rect = rects[i];
                    bounds.union(new Rect(Math.round(rect.mX0), Math.round(rect.mY0), Math.round(rect.mX1), Math.round(rect.mY1)));
                }

                this.releaseDktPage();
                return bounds;
            } else {
                return new Rect();
            }
        } else {
            return new Rect();
        }
    }

    /**
     * Clips the anchor to this page, rounds every engine box to an int rect and sorts the rects
     * into reading order. A missing, empty or non-overlapping anchor, or an unready or empty page,
     * gives a zero-length array.
     */
    public Rect[] getTextRects(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady() && !this.mPageAnchor.isEmpty()) {
            if (anchor != null && !anchor.isEmpty()) {
                anchor = anchor.intersect(this.getTextAnchor());
                if (anchor != null && !anchor.isEmpty()) {
                    DktPage dktPage = this.acquireDktPage();
                    DkBox[] rects = dktPage.getTextRects(((TxtCharAnchor)anchor.getStartAnchor()).getByteOffset(), ((TxtCharAnchor)anchor.getEndAnchor()).getByteOffset());
                    Rect[] arrays = new Rect[rects.length];

                    for(int i = 0; i < arrays.length; ++i) {
                        DkBox rect = rects[i];
                        arrays[i] = new Rect(Math.round(rect.mX0), Math.round(rect.mY0), Math.round(rect.mX1), Math.round(rect.mY1));
                    }

                    // Sorts by top edge, then by left edge, so rects on one line run left to
                    // right; rects with equal top and left compare as equal.
                    Arrays.sort(arrays, new Comparator<Rect>() {
                        public int compare(Rect lhs, Rect rhs) {
                            if (lhs.top > rhs.top) {
                                return 1;
                            } else if (lhs.top < rhs.top) {
                                return -1;
                            } else if (lhs.left > rhs.left) {
                                return 1;
                            } else if (lhs.left < rhs.left) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    this.releaseDktPage();
                    return arrays;
                } else {
                    return new Rect[0];
                }
            } else {
                return new Rect[0];
            }
        } else {
            return new Rect[0];
        }
    }

    /**
     * Uses the top-left corner of the first sorted rect, so the point lies on the uppermost line;
     * with no rects it returns (0,0).
     */
    public Point getTextStartPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        Point point = new Point();
        Rect[] range = this.getTextRects(anchor);
        if (range.length < 1) {
            return point;
        } else {
            point.x = range[0].left;
            point.y = range[0].top;
            return point;
        }
    }

    /**
     * Uses the bottom-right corner of the last sorted rect, which is the rightmost rect on the
     * lowest line; with no rects it returns (0,0).
     */
    public Point getTextEndPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        Point point = new Point();
        Rect[] range = this.getTextRects(anchor);
        if (range.length < 1) {
            return point;
        } else {
            point.x = range[range.length - 1].right;
            point.y = range[range.length - 1].bottom;
            return point;
        }
    }

    public Gallery getGallery(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGalleryBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGalleryImageBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGalleryNavigationBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public MultiCallout getMultiCallout(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getMultiCalloutBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getMultiCalloutNavigationRect(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public GifImage getGifImage(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGifImageBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public PreformattedText getPreformattedText(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getPreformattedTextBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getComicFrameBounds(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public int getComicFrameIndexInThread(int i) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    /**
     * Discards both the drawing and the rendering piece and clears both fields; it runs on a
     * params swap, on discard and when doDraw sees the background bitmap change.
     */
    protected void discardPageCache() {
        if (this.mDrawingPiece != null) {
            this.mPageCache.discardPiece(this.mDrawingPiece);
            this.mDrawingPiece = null;
        }

        if (this.mRenderingPiece != null) {
            this.mPageCache.discardPiece(this.mRenderingPiece);
            this.mRenderingPiece = null;
        }

    }

    /**
     * Returns 2 whenever a white page was painted, 1 when the page is complete (an empty page's
     * background or a fully matched piece), and 3 when a partial piece was drawn and a redraw was
     * requested.
     */
    protected int doDraw(Canvas canvas, long page) {
        if (!this.mIsTypesettingEnd) {
            this.drawWhitePage(canvas);
            return 2;
        } else if (this.mPageAnchor.isEmpty()) {
            this.mRenderParams.mBackgroundDrawable.setBounds(0, 0, this.getBounds().width(), this.getBounds().height());
            this.mRenderParams.mBackgroundDrawable.draw(canvas);
            return 1;
        } else {
            Rect bounds = this.calcPieceBounds();
            // Pieces store the background bitmap as their render args, so a new background makes
            // every cached piece stale.
            if (this.updateBackgroundBitmap()) {
                this.discardPageCache();
            }

            // A piece survives only if it was made with this exact params object and background
            // bitmap (compared by reference), is not recycled, and matches the bounds at all; a
            // match degree of 0 means no match.
            if (this.mDrawingPiece != null && (this.mDrawingPiece.getRenderParams() != this.mRenderParams || this.mDrawingPiece.getRenderArgs() != this.getBackgroundBitmap() || this.mDrawingPiece.isRecycled() || this.mDrawingPiece.matchDegree(bounds, 1.0F) == 0)) {
                this.mPageCache.discardPiece(this.mDrawingPiece);
                this.mDrawingPiece = null;
            }

            if (this.mRenderingPiece != null && (this.mRenderingPiece.getRenderParams() != this.mRenderParams || this.mRenderingPiece.getRenderArgs() != this.getBackgroundBitmap() || this.mRenderingPiece.isRecycled() || this.mRenderingPiece.matchDegree(bounds, 1.0F) == 0)) {
                this.mPageCache.discardPiece(this.mRenderingPiece);
                this.mRenderingPiece = null;
            }

            byte result;
            boolean fullyMatched;
            // With no drawing piece, the cache's best piece is taken. Otherwise the cache is asked
            // only for a piece better than the current degree, and the switch happens only if that
            // piece is already rendered, so an unfinished piece never replaces a drawable one. The
            // check against Integer.MAX_VALUE also keeps matchDegree + 1 from overflowing on a
            // full match.
            if (this.mDrawingPiece == null) {
                this.mDrawingPiece = this.mPageCache.acquirePiece(this.mTypesettingContext, this.mPageAnchor, bounds, this.mRenderParams, 1.0F, this.getBackgroundBitmap());
            } else {
                int matchDegree = this.mDrawingPiece.matchDegree(bounds, 1.0F);
                if (matchDegree < 2147483647) {
                    Piece piece = this.mPageCache.acquirePiece(this.mTypesettingContext, this.mPageAnchor, bounds, this.mRenderParams, 1.0F, this.getBackgroundBitmap(), matchDegree + 1);
                    if (piece != null) {
                        if (piece.isRendered()) {
                            this.mPageCache.discardPiece(this.mDrawingPiece);
                            this.mDrawingPiece = piece;
                        } else {
                            this.mPageCache.releasePiece(piece);
                        }
                    }
                }
            }

            if (this.mDrawingPiece != null) {
                if (this.mDrawingPiece.matchDegree(bounds, 1.0F) == Integer.MAX_VALUE) {
                    fullyMatched = true;
                } else {
                    fullyMatched = false;
                }

                // A failed draw falls back to a white page. A successful but partial draw
                // invalidates so the next pass can pick up the full render.
                if (!this.mDrawingPiece.draw(canvas, 0.0F, 0.0F, 1.0F, this.mFilter)) {
                    this.drawWhitePage(canvas);
                    result = 2;
                } else if (fullyMatched) {
                    result = 1;
                } else {
                    this.invalidateSelf();
                    result = 3;
                }
            } else {
                this.drawWhitePage(canvas);
                fullyMatched = false;
                result = 2;
            }

            // A rendering piece that became the drawing piece or has finished rendering no longer
            // needs tracking; a new render starts only when nothing is in flight and the drawn
            // piece is not a full match.
            if (this.mRenderingPiece == this.mDrawingPiece) {
                this.mRenderingPiece = null;
            }

            if (this.mRenderingPiece != null && this.mRenderingPiece.isRendered()) {
                this.mRenderingPiece = null;
            }

            if (this.mRenderingPiece == null && !fullyMatched) {
                this.mRenderingPiece = this.renderPiece();
            }

            // Status lines are drawn only when the page is not full screen and bleed is off. Each
            // line needs its outer padding to be at least the status height.
            if (!this.getShouldFullScreen() && !this.mTypesettingContext.isBleedEnabled()) {
                this.mTextPaint.setTextSize((float)this.mRenderParams.mStatusHeight);
                ContentTable contentTable = this.mTypesettingContext.getAttachedContent().getContentTable();
                if (this.mTypesettingContext.getLayoutParams().mPageOuterPadding.top >= this.mRenderParams.mStatusHeight) {
                    // Computed once: it defaults to the book title and switches to the matching
                    // entry's title unless that entry's anchor equals this page's start anchor, in
                    // which case the book title stays.
                    if (this.mRenderParams.mShowChapterName && this.mChapterName == null) {
                        this.mChapterName = contentTable.getTitle();
                        ContentEntry entry = contentTable.findEntry(this.mPageAnchor);
                        if (entry != null && !entry.getContentAnchor().equals(this.mPageAnchor.getStartAnchor())) {
                            this.mChapterName = entry.getTitle();
                        }

                        if (this.mRenderParams.mChsToChtChars) {
                            this.mChapterName = DkUtils.chs2chtText(this.mChapterName);
                        }
                    }

                    // The status width is shared in proportion to the character counts. For
                    // example, a 6-character title, a 10-character chapter name and an 800 px
                    // status width give 800*6/16 = 300 px and 800*10/16 = 500 px. A text is drawn
                    // only if its count exceeds 1.
                    float bookNameLength = this.mRenderParams.mShowBookName ? (float)contentTable.getTitle().length() : 0.0F;
                    // The chapter is given zero width when its text equals the title and the book
                    // name is also shown, which prevents the title from being drawn twice.
                    float chapterNameLength = this.mRenderParams.mShowChapterName && !TextUtils.isEmpty(this.mChapterName) && (!this.mRenderParams.mShowBookName || !TextUtils.equals(this.mChapterName, contentTable.getTitle())) ? (float)this.mChapterName.length() : 0.0F;
                    int statusWidth = this.getBounds().width() - (this.getLayoutParams().mPageOuterPadding.left + this.getLayoutParams().mPageOuterPadding.right);
                    if (Float.compare(bookNameLength, 1.0F) > 0) {
                        this.drawTopStatus(canvas, contentTable.getTitle(), 3, Math.round((float)statusWidth * bookNameLength / (bookNameLength + chapterNameLength)), this.mTextPaint);
                    }

                    if (Float.compare(chapterNameLength, 1.0F) > 0) {
                        // The chapter's gravity changes only when hidden status is collapsed and
                        // the book name is not shown.
                        this.drawTopStatus(canvas, this.mChapterName, this.mRenderParams.mCollapseHiddenStatus && !this.mRenderParams.mShowBookName ? 3 : 5, Math.round((float)statusWidth * chapterNameLength / (bookNameLength + chapterNameLength)), this.mTextPaint);
                    }
                }

                if (this.mTypesettingContext.getLayoutParams().mPageOuterPadding.bottom >= this.mRenderParams.mStatusHeight) {
                    // Built once, as "index+1 / count": index 4 of 120 pages gives "5 / 120".
                    // While the index is still -1 it stays null and is retried on the next draw.
                    if (this.mPageNumInfo == null) {
                        long pageIndex = this.mPageIndex;
                        if (pageIndex >= 0L) {
                            this.mPageNumInfo = String.format("%d / %d", new Object[]{pageIndex + 1L, this.mTypesettingContext.getPageCount()});
                        }
                    }

                    if (!TextUtils.isEmpty(this.mPageNumInfo)) {
                        int gravity;
                        // The gravity of the page number depends only on the
                        // collapse-hidden-status flag.
                        if (this.mRenderParams.mCollapseHiddenStatus) {
                            gravity = 5;
                        } else {
                            gravity = 1;
                        }

                        this.drawBottomStatus(canvas, this.mPageNumInfo, gravity, this.mTextPaint);
                    }
                }
            }

            return result;
        }
    }

    /**
     * Recomputes the index only when the old count was positive and a result exists, then posts an
     * invalidation that is skipped if the page was discarded in the meantime.
     */
    public void onPageCountChanged(TypesettingContext typesettingContext, long new_value, long old_value) {
        if (old_value > 0L && this.mTypesettingResult != null) {
            this.mPageIndex = this.calcPageIndex(this.mTypesettingResult);
        }

        this.post(new Runnable() {
            public void run() {
                if (!TxtSinglePageDrawable.this.isDiscarded()) {
                    TxtSinglePageDrawable.this.invalidateSelf();
                }

            }
        });
    }

    /**
     * The engine page acquired at the top of onTypesettingDone stays held for as long as the page
     * is ready; this gives that hold back. The mIsReady check keeps a page that never became ready
     * from releasing a hold it never took.
     */
    private void doDiscard() {
        if (this.mIsReady) {
            this.releaseDktPage();
        }

    }

    /**
     * Keeps the engine page acquired for the life of the ready state. If the page count is already
     * known it computes the index now; otherwise it subscribes to count changes. A non-empty page
     * can grow to the engine height under bleed and starts its full render early. mIsReady is set
     * before the post so pollers wake without waiting for the drawable's thread.
     */
    public void onTypesettingDone(TxtSingleTypesettingResult result) {
        this.mTypesettingResult = result;
        DktPage dktPage = this.acquireDktPage();
        if (this.mTypesettingContext.getPageCount() >= 0L) {
            this.mPageIndex = this.calcPageIndex(this.mTypesettingResult);
        } else {
            this.mTypesettingContext.addContextListener(this);
        }

        if (!this.mTypesettingResult.isDiscarded() && !this.mPageAnchor.isEmpty()) {
            if (this.mTypesettingContext.getLayoutParams().mBleedEnabled) {
                this.mPageHeight = Math.max(this.mPageHeight, (int)dktPage.getPageHeight());
            }

            if (!this.mPageAnchor.isEmpty() && this.mRenderingPiece == null) {
                this.mRenderingPiece = this.renderPiece();
            }
        } else {
            this.mChapterName = "";
        }

        this.mIsReady = true;
        this.post(new Runnable() {
            public void run() {
                TxtSinglePageDrawable.this.mIsTypesettingEnd = true;
                // If discard ran before this runnable, it skipped the engine release because the
                // end flag was still false, so the release and the ready reset happen here
                // instead.
                if (TxtSinglePageDrawable.this.mTypesettingResult.isDiscarded()) {
                    TxtSinglePageDrawable.this.doDiscard();
                    TxtSinglePageDrawable.this.mIsReady = false;
                }

                if (TxtSinglePageDrawable.this.mListener != null) {
                    TxtSinglePageDrawable.this.mListener.onPageTypesetted(null, TxtSinglePageDrawable.this);
                }

                TxtSinglePageDrawable.this.invalidateSelf();
            }
        });
        this.mTypesettingContext.releaseRef(this);
    }

    /**
     * mIsReady is cleared first, so the posted doDiscard releases nothing, since no engine page
     * hold was taken on this path. The end flag still flips so doDraw stops painting the pending
     * white page.
     */
    public void onTypesettingDiscarded(TxtSingleTypesettingResult result) {
        this.mIsReady = false;
        this.post(new Runnable() {
            public void run() {
                TxtSinglePageDrawable.this.mIsTypesettingEnd = true;
                TxtSinglePageDrawable.this.doDiscard();
                TxtSinglePageDrawable.this.invalidateSelf();
            }
        });
        this.mTypesettingContext.releaseRef(this);
    }

    public int getIntrinsicHeight() {
        return this.mPageHeight;
    }

    /**
     * Uses the layout width and the possibly grown page height, with the width rounded up to an
     * even number: a 1081 px wide page gives a 1082 px piece.
     */
    private Rect calcPieceBounds() {
        Rect rect = new Rect(0, 0, this.mTypesettingContext.getLayoutParams().mPageWidth, this.mPageHeight);
        if (rect.width() % 2 != 0) {
            ++rect.right;
        }

        return rect;
    }

    /**
     * The context maps the typeset page's starting byte offset to its ordinal.
     */
    private long calcPageIndex(TxtSingleTypesettingResult typesettingResult) {
        return this.mTypesettingContext.calcPageIndex(typesettingResult.mByteOffset);
    }

    /**
     * Reuses a cached piece if it fully matches the bounds. Otherwise it takes one extra engine
     * page hold and adds a piece whose renderer releases that hold on both finish and cancel, so
     * every hold is balanced. The piece is released back to the cache before being returned, just
     * like a reused one.
     */
    private Piece renderPiece() {
        Rect bounds = this.calcPieceBounds();
        Piece piece = this.mPageCache.acquirePiece(this.mTypesettingContext, this.mPageAnchor, bounds, this.mRenderParams, 1.0F, this.getBackgroundBitmap());
        if (piece != null) {
            this.mPageCache.releasePiece(piece);
            if (piece.matchDegree(bounds, 1.0F) == 2147483647) {
                return piece;
            }
        }

        this.acquireDktPage();
        piece = this.mPageCache.addPiece(this.mTypesettingContext, this.mPageAnchor, bounds, this.mRenderParams, 1.0F, this.getBackgroundBitmap(), new PieceRenderer() {
            public void finishRender(Piece piece, Bitmap bitmap, Object bkg) {
                Bitmap bkgBitmap = (Bitmap)bkg;
                TxtSinglePageDrawable.this.renderPageBitmap(bitmap, bkgBitmap);
                TxtSinglePageDrawable.this.releaseDktPage();
            }

            public void cancelRender(Piece piece) {
                TxtSinglePageDrawable.this.releaseDktPage();
            }
        });
        this.mPageCache.releasePiece(piece);
        return piece;
    }

    /**
     * Copies the background under the bitmap's own lock, skipping a recycled background, or clears
     * the target to fully transparent when there is none. The character-conversion flag and the
     * text colour are set on the shared engine and book objects just before rendering, because
     * they are not passed per page. A non-zero render status is reported to the listener.
     */
    private void renderPageBitmap(Bitmap bitmap, Bitmap bkg) {
        if (bkg != null) {
            synchronized(bkg) {
                if (!bkg.isRecycled()) {
                    (new Canvas(bitmap)).drawBitmap(bkg, 0.0F, 0.0F, null);
                }
            }
        } else {
            bitmap.eraseColor(0);
        }

        TxtEngine.get().getTxtLib().setChsToCht(this.mRenderParams.mChsToChtChars);
        this.mTypesettingContext.getAttachedContent().getDktBook().setTextColor(new DkArgbColor(this.mRenderParams.mTextColor));
        DktPage dktPage = this.acquireDktPage();
        DkFlowRenderOption renderOption = new DkFlowRenderOption();
        renderOption.mWidth = bitmap.getWidth();
        renderOption.mHeight = bitmap.getHeight();
        renderOption.mBitmap = bitmap;
        renderOption.mNightColor = new DkArgbColor(this.mRenderParams.mNightColor);
        renderOption.mOptimizeForNight = this.mRenderParams.mOptimizeForNight;
        renderOption.mOptimizeForDarkBackground = this.mRenderParams.mOptimizeForDarkBackground;
        dktPage.render(renderOption);
        if (dktPage.checkRenderStatus() != 0L && this.mListener != null) {
            this.mListener.onPageRenderFailed(null, this);
        }

        this.releaseDktPage();
    }

    /**
     * The engine page is keyed by start byte offset plus the parser option derived from the
     * current layout params. releaseDktPage recomputes the same key, so each release matches its
     * acquire only while both of those stay unchanged.
     */
    private DktPage acquireDktPage() {
        DktParserOption parserOption = TxtEngineHelper.getDktParserOption(this.mTypesettingContext.getLayoutParams());
        return this.mTypesettingContext.getAttachedContent().getDktBook().acquirePage(this.mPageAnchor.getStartAnchor().getByteOffset(), parserOption);
    }

    private void releaseDktPage() {
        DktParserOption parserOption = TxtEngineHelper.getDktParserOption(this.mTypesettingContext.getLayoutParams());
        this.mTypesettingContext.getAttachedContent().getDktBook().releasePage(this.mPageAnchor.getStartAnchor().getByteOffset(), parserOption);
    }
}
