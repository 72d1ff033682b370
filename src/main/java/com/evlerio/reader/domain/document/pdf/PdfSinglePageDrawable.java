/*
 * Draws one PDF page in either fixed layout, which is the page as the PDF defines it, or flow
 * layout, chosen by the layout params' isFixed, and answers text, hit-test and coordinate queries
 * for that page. The constructor takes references on the typesetting context and queues a
 * typesetting request. The context later calls back onTypesettingDone or onTypesettingDiscarded;
 * these set mIsReady and post work that sets mIsTypesettingEnd. Until then doDraw paints a white
 * page. After that, doDraw draws the best matching bitmap piece from the PageCache and asks
 * renderPiece for a better one, which renderPageBitmap fills through the engine. Text queries
 * acquire the engine page, query it and release it, and the conversion helpers map between
 * drawable pixels and engine page coordinates using the page scale and the content margin.
 */
package com.evlerio.reader.domain.document.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.kernel.DkArgbColor;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkPos;
import com.evlerio.kernel.DkRenderInfo;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.pdflib.DkpFlowParserOption;
import com.evlerio.kernel.pdflib.DkpPage;
import com.evlerio.kernel.pdflib.DkpPageEx;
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
import java.util.Comparator;

public class PdfSinglePageDrawable extends PdfPageDrawable implements SinglePageDrawable, TypesettingContextListener, PdfSingleTypesettingListener {
    /**
     * Reference counted: the constructor takes one reference for the main thread and one for this
     * object. The typesetting callbacks release the one for this object, and discard releases the
     * main-thread one.
     */
    private final PdfTypesettingContext mTypesettingContext;
    /**
     * Built from the caller's anchor together with the context and 0L, so this drawable never
     * keeps the caller's anchor object itself.
     */
    private final PdfSinglePageAnchor mPageAnchor;
    /**
     * Replaced by setRenderParams. doDraw compares pieces against this object by identity, so a
     * new params object makes every cached piece stale.
     */
    private PdfRenderParams mRenderParams = null;
    private final PageCache mPageCache;
    private final PageListener mListener;
    /**
     * Holds the result returned by addTypesettingRequest, replaced in onTypesettingDone. Its
     * discarded flag gates isReady, waitForReady, runWhenReady and discard.
     */
    private PdfSingleTypesettingResult mTypesettingResult = null;
    /**
     * Volatile so that the polling loops in waitForReady and in the pooled thread of runWhenReady
     * see the writes made by the typesetting callbacks.
     */
    private volatile boolean mIsReady = false;
    /**
     * Set only inside runnables posted by the typesetting callbacks. doDraw paints a white page
     * while it is false. discard releases the engine page itself only once this is true; before
     * that, the posted runnable does the release.
     */
    private boolean mIsTypesettingEnd = false;
    /**
     * Stays -1 until calcPageIndex runs. The bottom status skips the page number while it is
     * negative.
     */
    private long mPageIndex = -1;
    /**
     * Null means the name has not been looked up yet; doDraw fills it lazily. It is set to "" when
     * the typeset page is empty or discarded, so no lookup happens for such pages.
     */
    private String mChapterName = null;
    /**
     * Built once, the first time doDraw runs with a known page index, and reused on later frames.
     */
    private String mPageNumInfo = null;
    /**
     * The piece drawn on the last frame. mRenderingPiece is a piece that was requested from
     * renderPiece but has not yet replaced it.
     */
    private PageCache.Piece mDrawingPiece = null;
    private PageCache.Piece mRenderingPiece = null;
    /**
     * When true, content margins are ignored: getContentMargin returns an empty RectF and the
     * scale helpers fit the whole page width.
     */
    private boolean mIsFullContent = false;

    /**
     * Must run where checkAccess passes. Both context references are taken before the request is
     * queued, and the request registers this object as the listener for the typesetting callbacks.
     */
    public PdfSinglePageDrawable(PdfTypesettingContext typesettingContext, PdfSinglePageAnchor pageAnchor, PdfRenderParams renderParams, PageCache pageCache, PageListener listener) {
        Debugger.get().assertTrue(this.checkAccess());
        this.mTypesettingContext = typesettingContext;
        this.mTypesettingContext.acquireRef(MainThread.get());
        this.mTypesettingContext.acquireRef(this);
        this.mPageAnchor = new PdfSinglePageAnchor(this.mTypesettingContext, pageAnchor, 0L);
        this.mRenderParams = renderParams;
        this.mPageCache = pageCache;
        this.mListener = listener;
        this.mTypesettingResult = this.mTypesettingContext.addTypesettingRequest(this.mPageAnchor, this);
    }

    public PdfSinglePageDrawable(PdfTypesettingContext typesettingContext, PdfSinglePageAnchor pageAnchor, PdfRenderParams renderParams, PageCache pageCache, PageListener listener, boolean fullContent) {
        // The full-content flag is applied after the main constructor has already queued
        // typesetting.
        this(typesettingContext, pageAnchor, renderParams, pageCache, listener);
        this.mIsFullContent = fullContent;
    }

    public boolean isStuffingPage() {
        return false;
    }

    public boolean isPlaceholder() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    public boolean isErrorPage() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    public int getIntrinsicWidth() {
        // Fixed pages report the size of their own PDF page. Flow pages report the layout page
        // size shared by every page.
        if (this.isFixedPage()) {
            return this.mTypesettingContext.getPageWidth(this.mPageAnchor);
        } else {
            return this.mTypesettingContext.getLayoutParams().mPageWidth;
        }
    }

    public int getIntrinsicHeight() {
        if (this.isFixedPage()) {
            return this.mTypesettingContext.getPageHeight(this.mPageAnchor);
        } else {
            return this.mTypesettingContext.getLayoutParams().mPageHeight;
        }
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

    public void setRenderParams(DocRenderParams renderParams) {
        Debugger.get().assertTrue(this.checkAccess());
        this.discardPageCache();
        this.mRenderParams = (PdfRenderParams)renderParams;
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
        // Blocks through waitForReady. It returns an empty anchor if the page never becomes ready,
        // otherwise the range from the page anchor's start to its end.
        return !this.waitForReady() ? new PdfTextAnchor() : new PdfTextAnchor(this.mPageAnchor.getStartAnchor(), this.mPageAnchor.getEndAnchor());
    }

    public PdfCharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(this.checkAccess());
        // Fixed and flow pages are queried through different engine page types, and each acquire
        // is balanced by the matching release right after the query. There is one anchor per
        // engine character position, in the engine's order.
        if (!this.waitForReady()) {
            return new PdfCharAnchor[0];
        } else {
            DkFlowPosition[] positions;
            if (this.mTypesettingContext.getLayoutParams().isFixed()) {
                positions = this.acquireDkpFixedPage().getCharPositions();
                this.releaseDkpFixedPage();
            } else {
                positions = this.acquireDkpFlowPage().getCharPositions();
                this.releaseDkpFlowPage();
            }

            PdfCharAnchor[] anchors = new PdfCharAnchor[positions.length];
            for(int i = 0; i < anchors.length; ++i) {
                anchors[i] = PdfEngineHelper.getCharAnchor(positions[i]);
            }
            return anchors;
        }
    }

    public CharSequence getChars() {
        Debugger.get().assertTrue(this.checkAccess());
        // Returns "" when the page is not ready, using the same acquire/release pairing as
        // getCharAnchors.
        if (!this.waitForReady()) {
            return "";
        } else {
            CharSequence chars;
            if (this.mTypesettingContext.getLayoutParams().isFixed()) {
                chars = this.acquireDkpFixedPage().getChars();
                this.releaseDkpFixedPage();
            } else {
                chars = this.acquireDkpFlowPage().getChars();
                this.releaseDkpFlowPage();
            }
            return chars;
        }
    }

    /**
     * PDF pages expose none of these element kinds. Every count here is 0, the matching hit tests
     * return -1, and the index getters below return null or an empty Rect.
     */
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

    public int getGalleryCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getMultiCalloutCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    public int getGifImageCount() {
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
        // Returns the drawable's full bounds only for a ready page whose anchor is empty; in every
        // other case it returns a zero Rect.
        if (!this.isReady()){
            return new Rect(0, 0, 0, 0);
        }else{
            return (this.mPageAnchor.isEmpty() ? this.getBounds() : new Rect(0, 0, 0, 0));
        }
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
     * Polls every 50 ms on the calling thread and ignores interruption. It stops when typesetting
     * finishes, the result is discarded, the context becomes invalid or it is blocked. The final
     * isReady check makes a discarded page return false even if mIsReady was set.
     */
    public boolean waitForReady() {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady()) {
            return true;
        } else {
            while(!this.mIsReady && !this.mTypesettingResult.isDiscarded() && this.mTypesettingContext.mIsValid && !this.mTypesettingContext.isBlocked()) {
                try {
                    Thread.sleep(50L);
                } catch (Throwable e) {}
            }
            return this.isReady();
        }
    }

    /**
     * Runs the same polling loop as waitForReady, but on a pooled thread so the caller does not
     * block. It then hops to the main thread and runs exactly one of the two callbacks.
     * onDiscarded also runs when the context became invalid or blocked without a discard.
     */
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(this.checkAccess());
        PooledThread.run(new Runnable() {
            public void run() {
                while(!PdfSinglePageDrawable.this.mIsReady && !PdfSinglePageDrawable.this.mTypesettingResult.isDiscarded() && PdfSinglePageDrawable.this.mTypesettingContext.mIsValid && !PdfSinglePageDrawable.this.mTypesettingContext.isBlocked()) {
                    try {
                        Thread.sleep(50L);
                    } catch (Throwable e) {}
                }
                MainThread.run(new Runnable() {
                    public void run() {
                        if (PdfSinglePageDrawable.this.isReady()) {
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
        // A page whose result was discarded is never ready, even if mIsReady is still true.
        return !this.mTypesettingResult.isDiscarded() && this.mIsReady;
    }

    public void discard() {
        Debugger.get().assertTrue(this.checkAccess());
        // A second call returns here, so the references and the listener are released only once.
        if (this.mTypesettingResult.isDiscarded()) {
            return;
        }
        this.mTypesettingResult.discard();
        // Once typesetting has ended, the engine page acquired in onTypesettingDone is released
        // here. Otherwise the runnable posted by the callback sees the discarded result and
        // releases it there.
        if (this.mIsTypesettingEnd) {
            this.doDiscard();
            this.mIsReady = false;
        }
        this.discardPageCache();
        this.mTypesettingContext.removeContextListener(this);
        // Only the main-thread reference is released here. The reference taken for this object is
        // released by whichever typesetting callback runs.
        this.mTypesettingContext.releaseRef(MainThread.get());
    }

    /**
     * Affects only mDrawingPiece; mRenderingPiece is left in place. The flag chooses between
     * discardPiece with true and releasePiece.
     */
    public void freeCache(boolean discard) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.mDrawingPiece != null) {
            if (discard) {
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

    public PdfTextAnchor hitTestText(Point beginPoint, Point endPoint) {
        Debugger.get().assertTrue(this.checkAccess());
        // Returns an empty anchor for pages that are not ready or empty. Both points go through
        // the uniform-scale point conversion. Unlike the single-point overload, the selected range
        // is not intersected with the page's text anchor.
        if (this.isReady() && !this.mPageAnchor.isEmpty()) {
            DkPos beginPos = this.drawable2dkpPage(beginPoint);
            DkPos endPos = this.drawable2dkpPage(endPoint);
            PdfTextAnchor anchor;
            if (this.mTypesettingContext.getLayoutParams().isFixed()) {
                DkFlowPosition[] positions = this.acquireDkpFixedPage().getSelectionRange(beginPos, endPos);
                anchor = PdfEngineHelper.getTextAnchor(positions[0], positions[1]);
                this.releaseDkpFixedPage();
            } else {
                DkFlowPosition[] positions = this.acquireDkpFlowPage().getSelectionRange(beginPos, endPos);
                anchor = PdfEngineHelper.getTextAnchor(positions[0], positions[1]);
                this.releaseDkpFlowPage();
            }

            return anchor;
        } else {
            return new PdfTextAnchor();
        }
    }

    public PdfTextAnchor hitTestText(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        if (this.isReady() && !this.mPageAnchor.isEmpty()) {
            DkPos pos = this.drawable2dkpPage(point);
            PdfTextAnchor anchor;
            if (this.mTypesettingContext.getLayoutParams().isFixed()) {
                DkFlowPosition[] positions = this.acquireDkpFixedPage().hitTestTextRange(pos);
                anchor = PdfEngineHelper.getTextAnchor(positions[0], positions[1]);
                this.releaseDkpFixedPage();
            } else {
                DkFlowPosition[] positions = this.acquireDkpFlowPage().hitTestTextRange(pos);
                anchor = PdfEngineHelper.getTextAnchor(positions[0], positions[1]);
                this.releaseDkpFlowPage();
            }

            // Intersecting with the page's own anchor clips a hit range that the engine extends
            // past this page.
            return (PdfTextAnchor)anchor.intersect(this.getTextAnchor());
        } else {
            return new PdfTextAnchor();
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

    public int hitTestFootnote(Point point, int maxPriority) {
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

    public int hitTestGallery(TextAnchor anchor) {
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
        // The caller's Point is changed in place and returned. If the page is not ready, a new
        // zero Point is returned and the argument is left untouched.
        if (!this.waitForReady()) {
            return new Point();
        } else {
            DkPos pos = this.drawable2dkpPage(point);
            point.x = Math.round(pos.mX);
            point.y = Math.round(pos.mY);
            return point;
        }
    }

    public Rect transformRectToPage(Rect rect) {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return new Rect();
        } else {
            // Uses the uniform page scale, not the per-axis scales. The box values are cast to
            // int, not rounded.
            DkBox box = this.drawable2dkpPage2(rect);
            rect.left = (int)box.mX0;
            rect.top = (int)box.mY0;
            rect.right = (int)box.mX1;
            rect.bottom = (int)box.mY1;
            return rect;
        }
    }

    public Point transformPointFromPage(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return new Point();
        } else {
            // Maps back using the per-axis width and height scales of dkpPage2drawable(DkPos), and
            // writes the result into the caller's Point.
            Point drawablePoint = this.dkpPage2drawable(new DkPos(point.x, point.y));
            point.x = drawablePoint.x;
            point.y = drawablePoint.y;
            return point;
        }
    }

    public Rect transformRectFromPage(Rect rect) {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.waitForReady()) {
            return new Rect();
        } else {
            // Maps back using the uniform page scale of dkpPage2drawable(DkBox), and writes the
            // result into the caller's Rect.
            Rect drawableRect = this.dkpPage2drawable(new DkBox(rect.left, rect.top, rect.right, rect.bottom));
            rect.left = drawableRect.left;
            rect.top = drawableRect.top;
            rect.right = drawableRect.right;
            rect.bottom = drawableRect.bottom;
            return rect;
        }
    }

    public Illustration getIllustration(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Poster getPoster(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Footnote getFootnote(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Media getMedia(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public int getComicFrameIndexInThread(int threadIndex) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    public Rect getIllustrationBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getPosterBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getFootnoteBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public Rect getMediaBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    public String getChapterName() {
        // Returns "" until doDraw has looked up the chapter name.
        return this.mChapterName == null ? "" : this.mChapterName;
    }

    public String getOriginalTextContent() {
        Debugger.get().assertTrue(this.checkAccess());
        return this.getOriginalTextContent(this.getTextAnchor());
    }

    public String getOriginalTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        // The anchor is first clipped to this page. Its start and end are converted to engine flow
        // positions against the fixed book or the flow book, matching the page type that is
        // queried.
        if (this.waitForReady() && !this.mPageAnchor.isEmpty()) {
            PdfTextAnchor anchor2 = (PdfTextAnchor)anchor.intersect(this.getTextAnchor());
            String content;
            if (this.isFixedPage()) {
                content = this.acquireDkpFixedPage().getTextContentOfRange(anchor2.getStartAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFixedBook()), anchor2.getEndAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFixedBook()));
                this.releaseDkpFixedPage();
            } else {
                content = this.acquireDkpFlowPage().getTextContentOfRange(anchor2.getStartAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFlowBook()), anchor2.getEndAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFlowBook()));
                this.releaseDkpFlowPage();
            }
            return content;
        } else {
            return "";
        }
    }

    public String getTextContent() {
        Debugger.get().assertTrue(this.checkAccess());
        // With mChsToChtChars set, the original text is passed through DkUtils.chs2chtText.
        // Otherwise it is returned unchanged.
        return !this.mRenderParams.mChsToChtChars ? this.getOriginalTextContent() : DkUtils.chs2chtText(this.getOriginalTextContent());
    }

    public String getTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        return !this.mRenderParams.mChsToChtChars ? this.getOriginalTextContent(anchor) : DkUtils.chs2chtText(this.getOriginalTextContent(anchor));
    }

    public Rect getTextBounds(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        // Unions the sorted text rects. With no rects the result is an empty Rect, because
        // Rect.union skips empty inputs.
        Rect bounds = new Rect();
        Rect[] textRects = this.getTextRects(anchor);
        int length = textRects.length;

        for(int i = 0; i < length; ++i) {
            Rect rect = textRects[i];
            bounds.union(rect);
        }

        return bounds;
    }

    public Rect[] getTextRects(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        // Returns no rects when the page is not ready or the anchor does not overlap the page.
        // Engine boxes are mapped with the uniform scale and margin offset, then sorted so that
        // index 0 is the topmost-leftmost rect.
        if (!this.waitForReady()) {
            return new Rect[0];
        } else {
            PdfTextAnchor pageTextAnchor = (PdfTextAnchor)anchor.intersect(this.getTextAnchor());
            if (pageTextAnchor.isEmpty()) {
                return new Rect[0];
            } else {
                DkBox[] boxes;
                if (this.isFixedPage()) {
                    boxes = this.acquireDkpFixedPage().getTextRects(pageTextAnchor.getStartAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFixedBook()), pageTextAnchor.getEndAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFixedBook()));
                    this.releaseDkpFixedPage();
                } else {
                    boxes = this.acquireDkpFlowPage().getTextRects(pageTextAnchor.getStartAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFlowBook()), pageTextAnchor.getEndAnchor().getDkFlowPosition(this.mTypesettingContext.getAttachedContent().getDkpFlowBook()));
                    this.releaseDkpFlowPage();
                }
                Rect[] rects = new Rect[boxes.length];
                for(int i = 0; i < rects.length; ++i) {
                    rects[i] = this.dkpPage2drawable(boxes[i]);
                }
                // getTextStartPoint and getTextEndPoint rely on this order to pick the first and
                // last rect.
                this.sortTextRects(rects);
                return rects;
            }
        }
    }

    public Point getTextStartPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        Point point = new Point();
        Rect[] textRects = this.getTextRects(anchor);
        // Without rects, the start point is (0, 0). Otherwise it is the top-left corner of the
        // first sorted rect.
        if (textRects.length < 1) {
            return point;
        } else {
            point.x = textRects[0].left;
            point.y = textRects[0].top;
            return point;
        }
    }

    public Point getTextEndPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        Point point = new Point();
        Rect[] textRects = this.getTextRects(anchor);
        // Without rects, the end point is (0, 0). Otherwise it is the bottom-right corner of the
        // last sorted rect.
        if (textRects.length < 1) {
            return point;
        } else {
            point.x = textRects[textRects.length - 1].right;
            point.y = textRects[textRects.length - 1].bottom;
            return point;
        }
    }

    public Gallery getGallery(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGalleryBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGalleryImageBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGalleryNavigationBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public MultiCallout getMultiCallout(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getMultiCalloutBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getMultiCalloutNavigationRect(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public GifImage getGifImage(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getGifImageBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public PreformattedText getPreformattedText(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getPreformattedTextBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    public Rect getComicFrameBounds(int index) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    /**
     * Drops both pieces. It is called when render params change, when the background bitmap
     * changes, on discard, and when a fixed page's visible bounds become empty.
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
     * Returns 2 when only a white page was drawn, 3 when a piece was drawn that does not fully
     * match and a redraw was requested, and 1 when a fully matching piece was drawn.
     */
    @Override
    protected int doDraw(Canvas canvas, long time) {
        if (!this.mIsTypesettingEnd) {
            this.drawWhitePage(canvas);
            return 2;
        } else {
            float pageScale = this.calcPageScale();
            Rect clip = this.calcPieceBounds();
            // Pieces are keyed on the background bitmap, so when updateBackgroundBitmap reports a
            // change, every piece is dropped.
            if (this.updateBackgroundBitmap()) {
                this.discardPageCache();
            }
            // A piece is dropped if its params or background differ by identity, if its bitmap was
            // recycled, or if matchDegree returns 0 for the current clip and scale.
            if (this.mDrawingPiece != null&&(this.mDrawingPiece.getRenderParams() != this.mRenderParams || this.mDrawingPiece.getRenderArgs() != this.getBackgroundBitmap() || this.mDrawingPiece.isRecycled() || this.mDrawingPiece.matchDegree(clip, pageScale) == 0)) {
                this.mPageCache.discardPiece(this.mDrawingPiece);
                this.mDrawingPiece = null;
            }
            if (this.mRenderingPiece != null&&(this.mRenderingPiece.getRenderParams() != this.mRenderParams || this.mRenderingPiece.getRenderArgs() != this.getBackgroundBitmap() || this.mRenderingPiece.isRecycled() || this.mRenderingPiece.matchDegree(clip, pageScale) == 0)) {
                this.mPageCache.discardPiece(this.mRenderingPiece);
                this.mRenderingPiece = null;
            }
            // Without a drawing piece, the best cached piece is taken, and it may be null. With an
            // imperfect piece, the cache is asked again with matchDegree + 1. The answer replaces
            // the current piece only if it is already rendered; otherwise it is released and the
            // current piece stays.
            if (this.mDrawingPiece == null) {
                this.mDrawingPiece = this.mPageCache.acquirePiece(this.mTypesettingContext, this.mPageAnchor, clip, this.mRenderParams, pageScale, this.getBackgroundBitmap());
            } else {
                int matchDegree = this.mDrawingPiece.matchDegree(clip, pageScale);
                if (matchDegree < Integer.MAX_VALUE) {
                    PageCache.Piece piece = this.mPageCache.acquirePiece(this.mTypesettingContext, this.mPageAnchor, clip, this.mRenderParams, pageScale, this.getBackgroundBitmap(), matchDegree + 1);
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
            boolean fullyMatched = false;
            int drawingResult;
            if (this.mDrawingPiece != null) {
                // The piece is scaled from its render scale to the current page scale. For
                // example, a piece rendered at 1.0 and drawn at page scale 1.5 gets drawScale 1.5.
                // Its offset comes from its bounds times the per-axis scales.
                float drawScale = pageScale / this.mDrawingPiece.getRenderScale();
                float left = (float)this.mDrawingPiece.getBounds().left * this.getWidthScale();
                float top = (float)this.mDrawingPiece.getBounds().top * this.getHeightScale();
                // Fixed pages are filled with white first, so areas the piece does not cover show
                // white.
                if (this.isFixedPage()) {
                    canvas.drawColor(Color.WHITE);
                }

                fullyMatched = this.mDrawingPiece.matchDegree(clip, pageScale) == Integer.MAX_VALUE;
                if (!this.mDrawingPiece.draw(canvas, left, top, drawScale, this.getWidthScale(), this.getHeightScale(), this.getContentMargin(), this.mFilter)) {
                    this.drawWhitePage(canvas);
                    drawingResult = 2;
                } else if (!fullyMatched) {
                    this.invalidateSelf();
                    drawingResult = 3;
                } else {
                    drawingResult = 1;
                }
            } else {
                this.drawWhitePage(canvas);
                drawingResult = 2;
            }
            // A rendering piece is forgotten once it has become the drawing piece or has finished
            // rendering. A new render is then started only if the drawn piece is not an exact
            // match.
            if (this.mRenderingPiece == this.mDrawingPiece) {
                this.mRenderingPiece = null;
            }
            if (this.mRenderingPiece != null&&this.mRenderingPiece.isRendered()) {
                this.mRenderingPiece = null;
            }
            if (this.mRenderingPiece == null&&!fullyMatched) {
                this.mRenderingPiece = this.renderPiece(clip, pageScale);
            }
            // Status text is drawn only when bleed is disabled, since getShouldFullScreen always
            // returns false. The top status appears only on flow pages whose top outer padding is
            // at least the status height.
            if (!this.getShouldFullScreen() && !this.mTypesettingContext.isBleedEnabled()) {
                this.mTextPaint.setTextSize((float)this.mRenderParams.mStatusHeight);
                ContentTable contentTable = this.mTypesettingContext.getAttachedContent().getContentTable();
                boolean showTopStatus = !this.isFixedPage() && this.mTypesettingContext.getLayoutParams().mPageOuterPadding.top >= this.mRenderParams.mStatusHeight;
                float bookNameLength = 0.0F;
                float chapterNameLength = 0.0F;
                if (showTopStatus) {
                    // Looked up once: the content table title is the default. It is replaced by
                    // the title of the entry that contains this page, unless that entry begins
                    // exactly at this page's start anchor.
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
                    // Title lengths in characters split the status width. For example, with a
                    // width of 1000, a 10-character book name and a 30-character chapter name, the
                    // book name gets 250 and the chapter name 750.
                    if (this.mRenderParams.mShowBookName) {
                        bookNameLength = (float)contentTable.getTitle().length();
                    }
                    // The chapter name is left out beside the book name while its text equals the
                    // title taken from the content table.
                    if (this.mRenderParams.mShowChapterName && !TextUtils.isEmpty(this.mChapterName)&& (!this.mRenderParams.mShowBookName || !TextUtils.equals(this.mChapterName, contentTable.getTitle()))) {
                        chapterNameLength = (float)this.mChapterName.length();
                    }
                    int statusWidth = this.getBounds().width() - (this.getLayoutParams().mPageOuterPadding.left + this.getLayoutParams().mPageOuterPadding.right);
                    // Each name is drawn only when it is longer than one character. If only the
                    // chapter name qualifies, bookNameLength is 0 and the chapter name gets the
                    // full width.
                    if (Float.compare(bookNameLength, 1.0F) > 0) {
                        this.drawTopStatus(canvas, contentTable.getTitle(), 3, Math.round((float)statusWidth * bookNameLength / (bookNameLength + chapterNameLength)), this.mTextPaint);
                    }
                    if (Float.compare(chapterNameLength, 1.0F) > 0) {
                        // The code passes 3 instead of 5 when hidden status collapses and the book
                        // name is not shown.
                        this.drawTopStatus(canvas, this.mChapterName, this.mRenderParams.mCollapseHiddenStatus&&!this.mRenderParams.mShowBookName? 3 : 5, Math.round((float)statusWidth * chapterNameLength / (bookNameLength + chapterNameLength)), this.mTextPaint);
                    }
                }

                // The bottom status shows the 1-based page number over the page count. For
                // example, page index 4 of 120 pages gives "5 / 120".
                if (!this.isFixedPage() && this.mTypesettingContext.getLayoutParams().mPageOuterPadding.bottom >= this.mRenderParams.mStatusHeight) {
                    if (this.mPageNumInfo == null && this.mPageIndex >= 0L) {
                        this.mPageNumInfo = String.format("%d / %d", this.mPageIndex + 1L, this.mTypesettingContext.getPageCount());
                    }
                    if (!TextUtils.isEmpty(this.mPageNumInfo)) {
                        this.drawBottomStatus(canvas, this.mPageNumInfo,  !this.mRenderParams.mCollapseHiddenStatus ? 1 : 5, this.mTextPaint);
                    }
                }

                return drawingResult;
            } else {
                return drawingResult;
            }
        }
    }

    /**
     * Only fixed pages react, because a flow page's piece covers the whole layout page regardless
     * of what is visible. Empty visible bounds drop both pieces. Visible bounds on a ready page
     * with no pieces start a render.
     */
    @Override
    protected void onVisibleBoundsChange(Rect visibleBounds) {
        if (isFixedPage()) {
            if (visibleBounds.isEmpty()) {
                discardPageCache();
            } else {
                if (!isReady()) {
                    return;
                }
                if (mDrawingPiece == null && mRenderingPiece == null) {
                    float renderScale = calcPageScale();
                    mRenderingPiece = renderPiece(calcPieceBounds(), renderScale);
                }
            }
        }
    }

    /**
     * Registered in onTypesettingDone only while the page count is still negative. It recomputes
     * the index once the count is positive and posts a redraw unless the page was discarded.
     */
    public void onPageCountChanged(TypesettingContext context, long oldPageCount, long newPageCount) {
        if (newPageCount > 0L && this.mTypesettingResult != null) {
            this.mPageIndex = this.calcPageIndex(this.mTypesettingResult);
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                if (!PdfSinglePageDrawable.this.isDiscarded()) {
                    PdfSinglePageDrawable.this.invalidateSelf();
                }
            }
        });
    }

    /**
     * The engine page acquired here stays held until doDiscard releases it. mIsReady is set before
     * the post, so waiters return at once, while drawing waits for the posted runnable to set
     * mIsTypesettingEnd. Flow pages with content start rendering here. Fixed pages render in the
     * runnable, and only if they are visible.
     */
    public void onTypesettingDone(PdfSingleTypesettingResult rst) {
        this.mTypesettingResult = rst;
        if (this.isFixedPage()) {
            this.acquireDkpFixedPage();
        } else {
            this.acquireDkpFlowPage();
        }
        if (this.mTypesettingContext.getPageCount() >= 0L) {
            this.mPageIndex = this.calcPageIndex(this.mTypesettingResult);
        } else {
            this.mTypesettingContext.addContextListener(this);
        }
        if (!this.mTypesettingResult.isDiscarded() && !this.mPageAnchor.isEmpty()) {
            if (!this.mPageAnchor.isEmpty()&& !this.isFixedPage() && this.mRenderingPiece == null) {
                float renderScale = this.calcPageScale();
                this.mRenderingPiece = this.renderPiece(this.calcPieceBounds(), renderScale);
            }
        } else {
            this.mChapterName = "";
        }
        // From here on, doDiscard releases the engine page acquired above.
        this.mIsReady = true;
        this.post(new Runnable() {
            @Override
            public void run() {
                // If discard ran before this point, it skipped the release; this branch releases
                // the page and clears readiness.
                PdfSinglePageDrawable.this.mIsTypesettingEnd = true;
                if (PdfSinglePageDrawable.this.mTypesettingResult.isDiscarded()) {
                    PdfSinglePageDrawable.this.doDiscard();
                    PdfSinglePageDrawable.this.mIsReady = false;
                } else if (PdfSinglePageDrawable.this.isFixedPage() && PdfSinglePageDrawable.this.mDrawingPiece == null && PdfSinglePageDrawable.this.mRenderingPiece == null && !PdfSinglePageDrawable.this.getVisibleBounds().isEmpty()) {
                    float renderScale = PdfSinglePageDrawable.this.calcPageScale();
                    Rect clip = PdfSinglePageDrawable.this.calcPieceBounds();
                    PdfSinglePageDrawable.this.mRenderingPiece = PdfSinglePageDrawable.this.renderPiece(clip, renderScale);
                }
                if (PdfSinglePageDrawable.this.mListener != null) {
                    PdfSinglePageDrawable.this.mListener.onPageTypesetted(null, PdfSinglePageDrawable.this);
                }
                PdfSinglePageDrawable.this.invalidateSelf();
            }
        });
        this.mTypesettingContext.releaseRef(this);
    }

    /**
     * No engine page was acquired on this path, and mIsReady is cleared before the posted
     * doDiscard runs, so doDiscard releases nothing.
     */
    public void onTypesettingDiscarded(PdfSingleTypesettingResult rst) {
        this.mIsReady = false;
        this.post(new Runnable() {
            @Override
            public void run() {
                PdfSinglePageDrawable.this.mIsTypesettingEnd = true;
                PdfSinglePageDrawable.this.doDiscard();
                PdfSinglePageDrawable.this.invalidateSelf();
            }
        });
        this.mTypesettingContext.releaseRef(this);
    }

    /**
     * Releases the page acquired in onTypesettingDone. The mIsReady guard limits the release to
     * the case where that acquire happened, and callers clear mIsReady afterwards so a second call
     * releases nothing.
     */
    private void doDiscard() {
        if (this.mIsReady) {
            if (this.isFixedPage()) {
                this.releaseDkpFixedPage();
            } else {
                this.releaseDkpFlowPage();
            }
        }
    }

    /**
     * The index is computed by the context from the result's starting fixed, node and atom
     * indexes.
     */
    private long calcPageIndex(PdfSingleTypesettingResult rst) {
        return this.mTypesettingContext.calcFlowPageIndex(rst.mStartFixedIndex, rst.mStartNodeIndex, rst.mStartAtomIndex);
    }

    /**
     * Sorts by top, then by left, both ascending. For example, (top 10, left 50), (10, 5) and (2,
     * 90) sort to (2, 90), (10, 5), (10, 50).
     */
    private void sortTextRects(Rect[] rects) {
        Arrays.sort(rects, new Comparator<Rect>() {
            @Override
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
    }

    private PageCache.Piece renderPiece(final Rect bounds, final float scale) {
        PageCache.Piece piece = this.mPageCache.acquirePiece(this.mTypesettingContext, this.mPageAnchor, bounds, this.mRenderParams, scale, this.getBackgroundBitmap());
        // An exact cached match is reused without rendering. A partial match is released and a new
        // piece is added. In either path releasePiece is called before the piece is returned.
        if (piece != null) {
            this.mPageCache.releasePiece(piece);
            if (piece.matchDegree(bounds, scale) == Integer.MAX_VALUE) {
                return piece;
            }
        }
        // This acquire is balanced by the release in finishRender or cancelRender, whichever of
        // the two runs for this piece.
        if (this.isFixedPage()) {
            this.acquireDkpFixedPage();
        } else {
            this.acquireDkpFlowPage();
        }
        PageCache.Piece piece2 = this.mPageCache.addPiece(this.mTypesettingContext, this.mPageAnchor, bounds, this.mRenderParams, scale, this.getBackgroundBitmap(), new PageCache.PieceRenderer() {
            @Override
            public void finishRender(PageCache.Piece piece, Bitmap image, Object args) {
                // The render args stored with the piece are the background bitmap passed to
                // addPiece.
                Bitmap bg = (Bitmap) args;
                PdfSinglePageDrawable.this.renderPageBitmap(image, bg, bounds, scale);
                if (PdfSinglePageDrawable.this.isFixedPage()) {
                    PdfSinglePageDrawable.this.releaseDkpFixedPage();
                } else {
                    PdfSinglePageDrawable.this.releaseDkpFlowPage();
                }
            }

            @Override
            public void cancelRender(PageCache.Piece piece) {
                if (PdfSinglePageDrawable.this.isFixedPage()) {
                    PdfSinglePageDrawable.this.releaseDkpFixedPage();
                } else {
                    PdfSinglePageDrawable.this.releaseDkpFlowPage();
                }
            }
        });
        this.mPageCache.releasePiece(piece2);
        return piece2;
    }

    private void renderPageBitmap(Bitmap bitmap, Bitmap bg, Rect bounds, float scale) {
        // The background is copied while holding its lock and skipped if it has been recycled.
        // Without a background, the bitmap is filled with white.
        if (bg != null) {
            synchronized (bg) {
                if (!bg.isRecycled()) {
                    (new Canvas(bitmap)).drawBitmap(bg, 0.0F, 0.0F, null);
                }
            }
        } else {
            bitmap.eraseColor(Color.WHITE);
        }
        // Fixed pages render only the page area that the piece bounds map to, at the given scale.
        // Flow pages render the whole bitmap starting at the page's start anchor.
        if (this.isFixedPage()) {
            long pageNum = this.getDkpPageNum();
            DkRenderInfo renderInfo = new DkRenderInfo();
            renderInfo.mBitmap = bitmap;
            renderInfo.mPageRect = this.drawable2dkpPage(bounds);
            renderInfo.mPageNum = pageNum;
            renderInfo.mScale = scale;
            this.mTypesettingContext.getAttachedContent().getDkpFixedBook().renderFixedPage(renderInfo);
        } else {
            DkFlowRenderOption renderOption = new DkFlowRenderOption();
            renderOption.mWidth = bitmap.getWidth();
            renderOption.mHeight = bitmap.getHeight();
            renderOption.mBitmap = bitmap;
            renderOption.mNightColor = new DkArgbColor(this.mRenderParams.mNightColor);
            renderOption.mOptimizeForNight = this.mRenderParams.mOptimizeForNight;
            renderOption.mOptimizeForDarkBackground = this.mRenderParams.mOptimizeForDarkBackground;
            // A text color of 0 is passed as null rather than as a color.
            if (this.mRenderParams.mTextColor == 0) {
                renderOption.mTextColor = null;
            } else {
                renderOption.mTextColor = new DkArgbColor(this.mRenderParams.mTextColor);
            }
            DkFlowPosition flowPosition = PdfEngineHelper.getDkFlowPosition(this.mPageAnchor.getStartAnchor());
            DkpFlowParserOption parserOption = PdfEngineHelper.getDkpFlowParserOption(this.mTypesettingContext.getLayoutParams());
            this.mTypesettingContext.getAttachedContent().getDkpFlowBook().renderFlowPage(renderOption, flowPosition, parserOption);
        }
    }

    private float calcPageScale() {
        float sx = 1.0F;
        // Flow pages use scale 1.0. Fixed pages pick the margin entry for their page cyclically
        // and fit the remaining content box. For example, with bounds of 800x1200, a page of
        // 600x900 and margins of 0.1 left and right and 0.05 top and bottom, sx1 = 800/480 ≈ 1.667
        // and sy = 1200/810 ≈ 1.481, so the scale is 1.481.
        if (this.isFixedPage()) {
            long pageIndex = this.getDkpPageNum() - 1L;
            RectF[] margins = this.mTypesettingContext.getLayoutParams().mContentMargins;
            if (margins.length < 1 || this.mIsFullContent) {
                sx = (float)this.getBounds().width() / (float)this.mTypesettingContext.getPageWidth(this.mPageAnchor);
            } else {
                RectF margin = margins[(int)pageIndex % margins.length];
                float sx1 = (float)this.getBounds().width() / ((float)this.mTypesettingContext.getPageWidth(this.mPageAnchor) * (1.0F - margin.left - margin.right));
                float sy = (float)this.getBounds().height() / ((float)this.mTypesettingContext.getPageHeight(this.mPageAnchor) * (1.0F - margin.top - margin.bottom));
                sx = Math.min(sx1, sy);
            }
        }
        return sx;
    }

    /**
     * Unlike calcPageScale, the width and height scales are independent and may differ. They are
     * used for piece offsets, the piece's clip, drawable2dkpPage(Rect) and dkpPage2drawable(DkPos).
     * The other conversions use the uniform page scale. Flow pages have no margin, as in
     * getContentMargin.
     */
    private float getWidthScale() {
        long pageIndex = this.getDkpPageNum() - 1L;
        RectF[] margins = this.mTypesettingContext.getLayoutParams().mContentMargins;
        float sx = 1.0F;
        if (margins.length < 1 || this.mIsFullContent || !this.isFixedPage()) {
            sx = (float)this.getBounds().width() / (float)this.mTypesettingContext.getPageWidth(this.mPageAnchor);
        } else {
            RectF margin = margins[(int)pageIndex % margins.length];
            float sx1 = (float)this.getBounds().width() / ((float)this.mTypesettingContext.getPageWidth(this.mPageAnchor) * (1.0F - margin.left - margin.right));
            sx = sx1;
        }
        return sx;
    }

    /**
     * Same choice as getWidthScale but on the vertical axis. In the calcPageScale example it gives
     * ≈1.481, while the width scale is ≈1.667.
     */
    private float getHeightScale() {
        long pageIndex = this.getDkpPageNum() - 1L;
        RectF[] margins = this.mTypesettingContext.getLayoutParams().mContentMargins;
        float sy = 1.0F;
        if (margins.length < 1 || this.mIsFullContent || !this.isFixedPage()) {
            sy = (float)this.getBounds().height() / (float)this.mTypesettingContext.getPageHeight(this.mPageAnchor);
        } else {
            RectF margin = margins[(int)pageIndex % margins.length];
            float sy1 = (float)this.getBounds().height() / ((float)this.mTypesettingContext.getPageHeight(this.mPageAnchor) * (1.0F - margin.top - margin.bottom));
            sy = sy1;
        }
        return sy;
    }

    private Rect calcPieceBounds() {
        Rect bounds;
        // Fixed pages start from the visible rect and grow it inside the drawable. For example,
        // with a drawable 1000 wide, a visible rect 0..400 and a maximum visible width of 400, n =
        // 500; because left touches the edge, right grows to 500.
        if (this.isFixedPage()) {
            int width = this.getBounds().width();
            int height = this.getBounds().height();
            Rect visibleRect = this.getVisibleBounds();
            if (visibleRect.isEmpty()) {
                return new Rect();
            }
            Rect pageRect = new Rect(0, 0, width, height);
            bounds = new Rect(visibleRect);
            // Grow the visible area horizontally, then vertically, while staying inside the page.
            int n = (int)(this.getMaxVisibleWidth() * 1.25);
            while(bounds.width() < width && bounds.width() < n) {
                int dx = n - bounds.width();
                if (bounds.left == pageRect.left) {
                    bounds.right += dx;
                } else {
                    if (!(bounds.right == pageRect.right)) {
                        // Neither edge is touched, so the rect grows on both sides. For example, a
                        // dx of 101 widens each side by 51, then it is clipped and the loop
                        // repeats if it hit an edge.
                        bounds.inset(-(dx + 1) / 2, 0);
                        bounds.intersect(pageRect);
                        continue;
                    }

                    bounds.left -= dx;
                }
                bounds.intersect(pageRect);
            }
            // Targets about twice the maximum visible area for the current width. For example, 600
            // * 400 * 2 / 500 = 960 rows, clipped to the page height.
            int m = this.getMaxVisibleHeight() * this.getMaxVisibleWidth() * 2 / bounds.width();
            while(bounds.height() < height && bounds.height() < m) {
                n = m - bounds.height();
                if (bounds.top == pageRect.top) {
                    bounds.bottom += n;
                } else if (bounds.bottom == pageRect.bottom) {
                    bounds.top -= n;
                } else {
                    bounds.inset(0, -(n + 1) / 2);
                }
                bounds.intersect(pageRect);
            }
        } else {
            // A flow page always renders its full layout page.
            bounds = new Rect(0, 0, this.mTypesettingContext.getLayoutParams().mPageWidth, this.mTypesettingContext.getLayoutParams().mPageHeight);
        }
        // The width is made even. For example, a width of 501 becomes 502.
        if (bounds.width() % 2 != 0) {
            ++bounds.right;
        }
        return bounds;
    }

    /**
     * Engine pages are reference counted per page number, so every acquire needs a release with
     * the same getDkpPageNum.
     */
    private DkpPage acquireDkpFixedPage() {
        return this.mTypesettingContext.getAttachedContent().getDkpFixedBook().acquireFixedPage(this.getDkpPageNum());
    }

    private void releaseDkpFixedPage() {
        this.mTypesettingContext.getAttachedContent().getDkpFixedBook().releaseFixedPage(this.getDkpPageNum());
    }

    /**
     * Flow pages are keyed by the start anchor's flow position plus parser options from the layout
     * params. The release computes this key again, so it matches the acquire only while both stay
     * the same.
     */
    private DkpPageEx acquireDkpFlowPage() {
        DkFlowPosition flowPosition = PdfEngineHelper.getDkFlowPosition(this.mPageAnchor.getStartAnchor());
        DkpFlowParserOption parserOption = PdfEngineHelper.getDkpFlowParserOption(this.mTypesettingContext.getLayoutParams());
        return this.mTypesettingContext.getAttachedContent().getDkpFlowBook().acquireFlowPage(flowPosition, parserOption);
    }

    private void releaseDkpFlowPage() {
        DkFlowPosition flowPosition = PdfEngineHelper.getDkFlowPosition(this.mPageAnchor.getStartAnchor());
        DkpFlowParserOption parserOption = PdfEngineHelper.getDkpFlowParserOption(this.mTypesettingContext.getLayoutParams());
        this.mTypesettingContext.getAttachedContent().getDkpFlowBook().releaseFlowPage(flowPosition, parserOption);
    }

    private boolean isFixedPage() {
        return this.mTypesettingContext.getLayoutParams().isFixed();
    }

    /**
     * Uses per-axis scales and is used for the engine render rect. For example, left 100 with a
     * width scale of 2, a 0.1 left margin and a 600-wide page gives 50 + 60 = 110.
     */
    private DkBox drawable2dkpPage(Rect rect) {
        float widthScale = this.getWidthScale();
        float heightScale = this.getHeightScale();
        RectF margin = this.getContentMargin();
        DkBox box = new DkBox(Math.round((float)rect.left / widthScale + margin.left * (float)this.getActualPageWidth()), Math.round((float)rect.top / heightScale + margin.top * (float)this.getActualPageHeight()), Math.round((float)rect.right / widthScale + margin.left * (float)this.getActualPageWidth()), Math.round((float)rect.bottom / heightScale + margin.top * (float)this.getActualPageHeight()));
        return box;
    }

    /**
     * Same as drawable2dkpPage(Rect) but divides by the uniform page scale.
     */
    private DkBox drawable2dkpPage2(Rect rect) {
        float pageScale = this.calcPageScale();
        RectF margin = this.getContentMargin();
        DkBox box = new DkBox(Math.round((float)rect.left / pageScale + margin.left * (float)this.getActualPageWidth()), Math.round((float)rect.top / pageScale + margin.top * (float)this.getActualPageHeight()), Math.round((float)rect.right / pageScale + margin.left * (float)this.getActualPageWidth()), Math.round((float)rect.bottom / pageScale + margin.top * (float)this.getActualPageHeight()));
        return box;
    }

    /**
     * Uses the uniform page scale. Hit tests rely on it, so points map the same way as
     * dkpPage2drawable(DkBox) maps text rects back.
     */
    private DkPos drawable2dkpPage(Point point) {
        float pageScale = this.calcPageScale();
        RectF margin = this.getContentMargin();
        DkPos pos = new DkPos(Math.round((float)point.x / pageScale + margin.left * (float)this.getActualPageWidth()), Math.round((float)point.y / pageScale + margin.top * (float)this.getActualPageHeight()));
        return pos;
    }

    /**
     * Inverse of the uniform-scale mapping: it removes the margin offset, then multiplies. For
     * example, 110 with a 60 offset and a scale of 2 gives 100.
     */
    private Rect dkpPage2drawable(DkBox box) {
        float pageScale = this.calcPageScale();
        RectF margin = this.getContentMargin();
        RectF pageRect = box.toRectF();
        pageRect.offset(-margin.left * (float)this.getActualPageWidth(), -margin.top * (float)this.getActualPageHeight());
        pageRect.left *= pageScale;
        pageRect.top *= pageScale;
        pageRect.right *= pageScale;
        pageRect.bottom *= pageScale;

        Rect rect = new Rect();
        pageRect.round(rect);
        return rect;
    }

    /**
     * Inverse of drawable2dkpPage(Rect), using per-axis scales, so it can differ from the rect
     * version when the two scales differ.
     */
    private Point dkpPage2drawable(DkPos pos) {
        float widthScale = this.getWidthScale();
        float heightScale = this.getHeightScale();
        RectF margin = this.getContentMargin();
        PointF pagePoint = new PointF(pos.mX, pos.mY);
        pagePoint.offset(-margin.left * (float)this.getActualPageWidth(), -margin.top * (float)this.getActualPageHeight());
        pagePoint.x *= widthScale;
        pagePoint.y *= heightScale;
        Point point = new Point();
        point.x = Math.round(pagePoint.x);
        point.y = Math.round(pagePoint.y);
        return point;
    }

    private int getActualPageWidth() {
        return this.mTypesettingContext.getPageWidth(this.mPageAnchor);
    }

    private int getActualPageHeight() {
        return this.mTypesettingContext.getPageHeight(this.mPageAnchor);
    }

    /**
     * Margins are fractions of the page size, which the conversions multiply by the actual page
     * width and height. The entry is picked as the page index modulo the number of entries, so two
     * entries alternate between even and odd indexes.
     */
    private RectF getContentMargin() {
        if (this.mIsFullContent) {
            return new RectF();
        } else if (this.isFixedPage()) {
            long pageIndex = this.getDkpPageNum() - 1L;
            RectF[] margins = this.mTypesettingContext.getLayoutParams().mContentMargins;
            return margins.length < 1 ? new RectF() : margins[(int)pageIndex % margins.length];
        } else {
            return new RectF();
        }
    }

    /**
     * Uses the fixed book even for flow pages. The scale helpers compute it for every page but use
     * the result only on fixed pages.
     */
    private long getDkpPageNum() {
        return PdfEngineHelper.getDkpPageNum(this.mTypesettingContext.getAttachedContent().getDkpFixedBook(), this.mPageAnchor);
    }
}
