/*
 * Draws one typeset MOBI page and answers hit tests and text queries against it. The constructor
 * places a typesetting request with the shared MobiTypesettingContext. The context later calls
 * onTypesettingDone or onTypesettingDiscarded. Each callback stores the outcome, starts or drops a
 * page-cache render, and posts a step that sets mIsTypesettingEnd, which doDraw and discard both
 * read. doDraw shows a PageCache piece (mDrawingPiece) while a second piece (mRenderingPiece) is
 * prepared, then paints the top and bottom status text. Hit tests pass the ZLTextPage held by the
 * typesetting result to MobiEngine.
 */
package com.evlerio.reader.domain.document.mobi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Pair;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.mobilib.DkmPage;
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
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.reader.domain.document.PreformattedText;
import com.evlerio.reader.domain.document.RichTextBlock;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.TypesettingContext;
import com.evlerio.reader.domain.document.TypesettingContextListener;
import com.ebook.parselib.text.view.ZLTextHyperlink;
import com.ebook.parselib.text.view.ZLTextHyperlinkRegionSoul;
import com.ebook.parselib.text.view.ZLTextPage;
import com.ebook.parselib.text.view.ZLTextPosition;
import com.ebook.parselib.text.view.ZLTextRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MobiSinglePageDrawable extends MobiPageDrawable
        implements SinglePageDrawable, TypesettingContextListener,
        MobiSingleTypesettingListener {
    /**
     * Reference-counted. The constructor takes one reference for the main thread and one for this
     * object; the typesetting callback releases the second and discard releases the first.
     */
    private final MobiTypesettingContext mTypesettingContext;
    /**
     * A copy of the caller's anchor bound to this context. It is also the key this page's pieces
     * are looked up by in PageCache.
     */
    private final MobiSinglePageAnchor mPageAnchor;
    private MobiRenderParams mRenderParams = null;

    /**
     * First holds the object returned by addTypesettingRequest, then the result handed to
     * onTypesettingDone. Its isDiscarded flag overrides mIsReady everywhere.
     */
    private MobiSingleTypesettingResult mTypesettingResult = null;
    /**
     * Volatile because the typesetting callback writes it while waitForReady and the pooled thread
     * in runWhenReady poll it.
     */
    private volatile boolean mIsReady = false;
    /**
     * Set only inside the steps posted by the typesetting callbacks. Until then doDraw paints a
     * white page and discard leaves releasing to those steps.
     */
    private boolean mIsTypesettingEnd = false;
    /**
     * Copied once from the layout params. It is used for the intrinsic height and the piece
     * bounds.
     */
    private int mPageHeight = -1;

    private final PageCache mPageCache;
    private final PageListener mListener;
    /**
     * Stays -1 until the context reports a page count; the bottom status text is drawn only once
     * this is non-negative.
     */
    private long mPageIndex = -1;
    /**
     * Null means not yet computed. An empty string is stored when the result is discarded or the
     * page is empty, so the top status skips the chapter.
     */
    private String mChapterName = null;
    /**
     * Built once as "current / total" and then reused on every draw.
     */
    private String mPageNumInfo = null;
    /**
     * The piece doDraw draws from. It may be an inexact match while a better piece is being
     * rendered.
     */
    private PageCache.Piece mDrawingPiece = null;
    /**
     * The piece being rendered for this page. doDraw drops it once it is rendered or has become
     * the drawing piece.
     */
    private PageCache.Piece mRenderingPiece = null;
    /**
     * Footnotes found by hitTestFootnote. The list index it returns is the level that getFootnote
     * and getFootnoteBounds take.
     */
    private ArrayList<MobiFootnoteImpl> mFootnotes = new ArrayList<>();

    /**
     * The context is referenced before the request is added, so it is held while the callback that
     * releases one reference can arrive. mPageHeight is set before the request for the same
     * reason: rendering reads it through calcPieceBounds.
     */
    public MobiSinglePageDrawable(MobiTypesettingContext typesettingContext,
                                  MobiSinglePageAnchor pageAnchor, MobiRenderParams renderParams,
                                  PageCache pageCache, PageListener listener) {
        Debugger.get().assertTrue(checkAccess());
        mTypesettingContext = typesettingContext;
        mTypesettingContext.acquireRef(MainThread.get());
        mTypesettingContext.acquireRef(this);
        mPageAnchor = new MobiSinglePageAnchor(mTypesettingContext, pageAnchor, 0L);
        mRenderParams = renderParams;
        mPageCache = pageCache;
        mListener = listener;
        mPageHeight = mTypesettingContext.getLayoutParams().mPageHeight;
        mTypesettingResult = mTypesettingContext.addTypesettingRequest(mPageAnchor, this);
    }

    @Override
    public boolean isPlaceholder() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    @Override
    public boolean isErrorPage() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    @Override
    public long getPageIndex() {
        Debugger.get().assertTrue(this.checkAccess());
        return mPageIndex;
    }

    @Override
    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(this.checkAccess());
        return mTypesettingContext.getLayoutParams();
    }

    @Override
    public DocRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return mRenderParams;
    }

    /**
     * Cached pieces are matched to render params by identity in doDraw, so they are thrown away
     * before the new params are stored and a redraw is requested.
     */
    @Override
    public void setRenderParams(DocRenderParams renderParams) {
        discardPageCache();
        mRenderParams = (MobiRenderParams) renderParams;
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
        // Blocks in waitForReady. If the page never becomes ready, an empty anchor is returned
        // instead of the page range.
        if (!waitForReady()) {
            return new MobiTextAnchor();
        } else {
            return new MobiTextAnchor(mPageAnchor.getStartAnchor(), mPageAnchor.getEndAnchor());
        }
    }

    @Override
    public MobiCharAnchor[] getCharAnchors() {
        return new MobiCharAnchor[0];
    }

    @Override
    public CharSequence getChars() {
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
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    @Override
    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    /**
     * The whole bounds count as empty only for a ready page whose anchor is empty; any other page
     * reports an empty rectangle.
     */
    @Override
    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(this.checkAccess());
        if (!this.isReady()) {
            return new Rect(0, 0, 0, 0);
        } else {
            return mPageAnchor.isEmpty() ? this.getBounds() : new Rect(0, 0, 0, 0);
        }
    }

    @Override
    public int getComicFrameCount() {
        Debugger.get().assertTrue(this.checkAccess());
        return 0;
    }

    @Override
    public boolean hasDrm() {
        Debugger.get().assertTrue(this.checkAccess());
        return false;
    }

    @Override
    public Rect getClipBounds(Picture picture) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    @Override
    public boolean isStuffingPage() {
        return false;
    }

    @Override
    public boolean contains(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public boolean waitForReady() {
        Debugger.get().assertTrue(checkAccess());

        if (this.isReady()) {
            return true;
        }
        // Polls every 50 ms until the page is ready, the result is discarded, the context is
        // invalid or the context is blocked. Interruptions are swallowed and the loop goes on. The
        // final isReady reports false when the wait ended without a page.
        while (!mIsReady && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid&& !mTypesettingContext.isBlocked()) {
            try {
                Thread.sleep(50);
            } catch (Throwable e) {
            }
        }
        return this.isReady();
    }

    /**
     * Does the same wait as waitForReady, but on a pooled thread so the caller is not blocked. It
     * then picks one of the two callbacks on the main thread, using the page state at that moment.
     */
    @Override
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(this.checkAccess());
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                while (!mIsReady && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
                    try {
                        Thread.sleep(50);
                    } catch (Throwable e) {
                    }
                }
                // Readiness is checked again on the main thread, because the page may have been
                // discarded between the loop ending and this post running.
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (MobiSinglePageDrawable.this.isReady()) {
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
        Debugger.get().assertTrue(this.checkAccess());
        return mTypesettingResult.isDiscarded();
    }

    @Override
    public boolean isReady() {
        Debugger.get().assertTrue(this.checkAccess());
        // A discarded result makes the page not ready even when mIsReady is still true.
        return !mTypesettingResult.isDiscarded() && mIsReady;
    }

    @Override
    public void discard() {
        Debugger.get().assertTrue(this.checkAccess());
        // Returns at once on a second call, so the main-thread reference is released only once.
        if (mTypesettingResult.isDiscarded()) {
            return;
        }
        mTypesettingResult.discard();
        // Before typesetting has ended, releasing is left to the posted step in the typesetting
        // callback, which sees the discarded result and calls doDiscard itself.
        if (mIsTypesettingEnd) {
            this.doDiscard();
            mIsReady = false;
        }
        this.discardPageCache();
        // Removes the listener that onTypesettingDone adds when the page count was still unknown,
        // then drops the main-thread reference taken in the constructor.
        mTypesettingContext.removeContextListener(this);
        mTypesettingContext.releaseRef(MainThread.get());
    }

    @Override
    public void freeCache(boolean reThumb) {
        Debugger.get().assertTrue(this.checkAccess());
        // With reThumb the drawing piece is discarded through the two-argument discardPiece with
        // true; otherwise it is released back to the cache. The field is cleared in both cases.
        if (mDrawingPiece != null) {
            if (reThumb) {
                mPageCache.discardPiece(mDrawingPiece, true);
            } else {
                mPageCache.releasePiece(mDrawingPiece);
            }

            mDrawingPiece = null;
        }
    }

    @Override
    public Hyperlink hitTestHyperlink(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        // Returns null for a page that is not ready, is empty or has no laid-out page to test
        // against.
        if (!isReady() || mPageAnchor.isEmpty() || mTypesettingResult == null ||  mTypesettingResult.dkmPage == null) return null;

        ZLTextPage zlTextPage = mTypesettingResult.dkmPage.getPage();
        // The engine finds the hyperlink under the point on the laid-out page; MobiHyperlink then
        // turns it into a target.
        ZLTextHyperlink zlHyperlink = MobiEngine.get().hitHyperlink(point, zlTextPage);
        if (zlHyperlink == null) return null;

        return new MobiHyperlink(zlHyperlink);
    }

    @Override
    public MobiTextAnchor hitTestText(Point startPoint, Point endPoint) {
        Debugger.get().assertTrue(this.checkAccess());

        if (!isReady() || mPageAnchor.isEmpty() || mTypesettingResult == null ||  mTypesettingResult.dkmPage == null) return new MobiTextAnchor();
        ZLTextPage zlTextPage = mTypesettingResult.dkmPage.getPage();

        MobiCharAnchor start = MobiEngine.get().hitText(startPoint, zlTextPage);
        MobiCharAnchor end = MobiEngine.get().hitText(endPoint, zlTextPage);
        if (start == null || end == null) return new MobiTextAnchor();

        // Moves the end one element further so that the element under the end point is inside the
        // range. For example, a hit at paragraph 2, element 4, char c gives the end (2, 5, c).
        end = new MobiCharAnchor(end.getParaIndex(), end.getElementIndex()+1, end.getCharIndex());
        MobiTextAnchor textAnchor = new MobiTextAnchor(start, end);
        // The selection is clipped to this page's own range through intersect.
        return (MobiTextAnchor)textAnchor.intersect(this.getTextAnchor());
    }

    @Override
    public MobiTextAnchor hitTestText(Point point) {
        Debugger.get().assertTrue(this.checkAccess());

        if (!isReady() || mPageAnchor.isEmpty() || mTypesettingResult == null ||  mTypesettingResult.dkmPage == null) return new MobiTextAnchor();
        ZLTextPage zlTextPage = mTypesettingResult.dkmPage.getPage();

        // The engine returns a start and end position around the single point. Either one being
        // null gives an empty anchor.
        Pair<ZLTextPosition, ZLTextPosition> pair = MobiEngine.get().hitText2(point, zlTextPage);
        if (pair.first == null || pair.second == null) return new MobiTextAnchor();

        // Each position is turned into a char anchor by the engine, and a null from either turns
        // the result into an empty anchor.
        MobiCharAnchor start = MobiEngine.get().getCharAnchorFormPosition(pair.first);
        MobiCharAnchor end = MobiEngine.get().getCharAnchorFormPosition(pair.second);
        if (start == null || end == null) return new MobiTextAnchor();

        MobiTextAnchor textAnchor = new MobiTextAnchor(start, end);
        return (MobiTextAnchor)textAnchor.intersect(this.getTextAnchor());
    }

    @Override
    public int hitTestIllustration(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    @Override
    public int hitTestComicFrame(Point point) {
        return -1;
    }

    @Override
    public int hitTestActiveIllustration(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return -1;
    }

    @Override
    public int hitTestFootnote(Point point, int level) {
        Debugger.get().assertTrue(checkAccess());
        // Returns -1 for a page that is not ready, is empty or has no laid-out page.
        if (!isReady() || mPageAnchor.isEmpty() || mTypesettingResult.dkmPage == null) return -1;

        ZLTextPage zlTextPage=mTypesettingResult.dkmPage.getPage();
        ZLTextRegion textRegion = MobiEngine.get().hitFootnote(point, zlTextPage);

        if (textRegion == null) return -1;

        ZLTextHyperlinkRegionSoul href = (ZLTextHyperlinkRegionSoul)textRegion.getSoul();
        // footnote id: paragraph index in the high 32 bits, start element index in the low bits
        long id = (long)(href.ParagraphIndex)<<32 | href.StartElementIndex;

        // A footnote already hit at the same place keeps its index, so repeated taps do not grow
        // the list.
        if (mFootnotes.size()>0){
            for (int i=0;i<mFootnotes.size();i++){
                if (mFootnotes.get(i).id == id) return i;
            }
        }
        Rect rect = new Rect(textRegion.getLeft(), textRegion.getTop(), textRegion.getRight(), textRegion.getBottom());
        String hrefString = href.Hyperlink.Id;
        // An id that starts with "&" is looked up through the engine for the note text; any other
        // id is used as the text itself.
        String footnoteText = hrefString.startsWith("&")?MobiEngine.get().getFootnoteContent(hrefString): hrefString;
        // The region rectangle is used for both rectangle arguments. getFootnoteBounds returns it
        // as the page bounds.
        MobiFootnoteImpl footnote=new MobiFootnoteImpl(footnoteText, rect,rect,id);
        mFootnotes.add(footnote);

        return mFootnotes.size()-1;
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
        Debugger.get().assertTrue(this.checkAccess());
        return new Point(point);
    }

    @Override
    public Rect transformRectToPage(Rect rect) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect(rect);
    }

    @Override
    public Point transformPointFromPage(Point point) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Point(point);
    }

    @Override
    public Rect transformRectFromPage(Rect rect) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect(rect);
    }

    @Override
    public Illustration getIllustration(int level) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    @Override
    public Poster getPoster(int level) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    @Override
    public Footnote getFootnote(int level) {
        Debugger.get().assertTrue(checkAccess());
        // The level must be an index returned earlier by hitTestFootnote. The call waits for
        // readiness first and returns null if the page never becomes ready.
        if (!waitForReady()) {
            return null;
        }
        return mFootnotes.get(level);
    }

    @Override
    public Media getMedia(int index) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getIllustrationBounds(int level) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    @Override
    public Rect getPosterBounds(int level) {
        Debugger.get().assertTrue(this.checkAccess());
        return null;
    }

    @Override
    public Rect getFootnoteBounds(int level) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        return mFootnotes.get(level).mPageBounds;
    }

    @Override
    public Rect getMediaBounds(int level) {
        Debugger.get().assertTrue(this.checkAccess());
        return new Rect();
    }

    @Override
    public String getChapterName() {
        return mChapterName == null ? "" : mChapterName;
    }

    @Override
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(checkAccess());
        // The range comes from the typesetting result's start and end positions, not from the page
        // anchor. A result with no laid-out page yields "".
        if (mTypesettingResult.dkmPage == null) return "";

        MobiCharAnchor start = new MobiCharAnchor(mTypesettingResult.mStartParaIndex, mTypesettingResult.mStartElementIndex, mTypesettingResult.mStartCharIndex);
        MobiCharAnchor end = new MobiCharAnchor(mTypesettingResult.mEndParaIndex, mTypesettingResult.mEndElementIndex, mTypesettingResult.mEndCharIndex);

        return MobiEngine.get().getOriginalTextContent(start, end);
    }

    /**
     * The anchor is cast to MobiCharAnchor ends, so it must come from this engine's text anchors.
     */
    @Override
    public String getOriginalTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        MobiCharAnchor start= (MobiCharAnchor)anchor.getStartAnchor();
        MobiCharAnchor end= (MobiCharAnchor)anchor.getEndAnchor();
        return MobiEngine.get().getOriginalTextContent(start, end);
    }

    @Override
    public String getTextContent() {
        Debugger.get().assertTrue(this.checkAccess());
        // When mChsToChtChars is set in the render params, the text is converted with
        // DkUtils.chs2chtText; otherwise the engine text is returned as is.
        if (!mRenderParams.mChsToChtChars) {
            return this.getOriginalTextContent();
        }
        return DkUtils.chs2chtText(this.getOriginalTextContent());
    }

    @Override
    public String getTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(this.checkAccess());
        if (!mRenderParams.mChsToChtChars) {
            return this.getOriginalTextContent(anchor);
        }
        return DkUtils.chs2chtText(this.getOriginalTextContent(anchor));
    }


    @Override
    public Rect getTextBounds(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect();
    }

    @Override
    public Rect[] getTextRects(TextAnchor textAnchor) {
        Debugger.get().assertTrue(this.checkAccess());
        // An empty array is returned for a page that is not ready or is empty, for a null or empty
        // anchor, and for a page with no laid-out page.
        if (!this.waitForReady() || mPageAnchor.isEmpty()) {
            return new Rect[0];
        }
        if (textAnchor == null || textAnchor.isEmpty()) {
            return new Rect[0];
        }
        MobiTextAnchor mobiTextAnchor = (MobiTextAnchor) textAnchor;

        ZLTextPage zlTextPage = null;
        if (mTypesettingResult.dkmPage != null) {
            zlTextPage = mTypesettingResult.dkmPage.getPage();
        }

        if (zlTextPage == null ){
            return new Rect[0];
        }

        // The engine is asked for rectangles only when isInArea accepts the anchor against this
        // page's cursors; otherwise the result is an empty array.
        Rect[] rects = isInArea(mobiTextAnchor, zlTextPage)?MobiEngine.get().getTextRect(mobiTextAnchor, zlTextPage):new Rect[0];
        // Sorting makes the first rect the top-left one and the last the bottom-right one, which
        // getTextStartPoint and getTextEndPoint rely on.
        sortTextRects(rects);
        return rects;
    }

    /**
     * Orders rects by top, then by left. For example, (left, top) pairs (50, 10), (5, 10) and (0,
     * 30) sort to (5, 10), (50, 10), (0, 30).
     */
    private void sortTextRects(Rect[] rects) {
        Arrays.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect lhs, Rect rhs) {
                if (lhs.top > rhs.top)
                    return 1;
                if (lhs.top < rhs.top)
                    return -1;
                if (lhs.left > rhs.left)
                    return 1;
                if (lhs.left < rhs.left)
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Passes the anchor start and the page start cursor, each as paragraph, element and char, to
     * MobiEngine.isAfter. It passes the anchor end and page end cursor to isBefore. Both must
     * hold.
     */
    private boolean isInArea(MobiTextAnchor textAnchor, ZLTextPage page) {
        int tsp = textAnchor.getStartAnchor().getParaIndex();
        int tse = textAnchor.getStartAnchor().getElementIndex();
        int tsc = textAnchor.getStartAnchor().getCharIndex();
        int tep = textAnchor.getEndAnchor().getParaIndex();
        int tee = textAnchor.getEndAnchor().getElementIndex();
        int tec = textAnchor.getEndAnchor().getCharIndex();
        int cep = page.getStartCursor().getParagraphIndex();
        int ces = page.getStartCursor().getElementIndex();
        int ccs = page.getStartCursor().getCharIndex();
        int cee = page.getEndCursor().getParagraphIndex();
        int ces2 = page.getEndCursor().getElementIndex();
        int cec = page.getEndCursor().getCharIndex();
        return MobiEngine.get().isAfter(tsp, tse, tsc, cep, ces, ccs) && MobiEngine.get().isBefore(tep, tee, tec, cee, ces2, cec);
    }

    /**
     * Uses the top-left corner of the first sorted rect. With no rects it returns (0, 0).
     */
    @Override
    public Point getTextStartPoint(TextAnchor textAnchor) {
        Debugger.get().assertTrue(checkAccess());
        Point point = new Point();
        Rect[] rects = getTextRects(textAnchor);
        if (rects.length < 1) {
            return point;
        } else {
            point.x = rects[0].left;
            point.y = rects[0].top;
            return point;
        }
    }

    /**
     * Uses the bottom-right corner of the last sorted rect. With no rects it returns (0, 0).
     */
    @Override
    public Point getTextEndPoint(TextAnchor textAnchor) {
        Debugger.get().assertTrue(checkAccess());
        Point point = new Point();
        Rect[] rects = getTextRects(textAnchor);
        if (rects.length < 1) {
            return point;
        } else {
            point.x = rects[rects.length - 1].right;
            point.y = rects[rects.length - 1].bottom;
            return point;
        }
    }

    @Override
    public Gallery getGallery(int galleryIndex) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGalleryBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGalleryImageBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGalleryNavigationBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public MultiCallout getMultiCallout(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getMultiCalloutBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getMultiCalloutNavigationRect(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public GifImage getGifImage(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getGifImageBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public PreformattedText getPreformattedText(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getPreformattedTextBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Rect getComicFrameBounds(int i) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public int getComicFrameIndexInThread(int i) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    @Override
    protected void discardPageCache() {
        // Discards both pieces outright instead of releasing them, and clears the fields so doDraw
        // acquires fresh ones.
        if (mDrawingPiece != null) {
            mPageCache.discardPiece(mDrawingPiece);
            mDrawingPiece = null;
        }
        if (mRenderingPiece != null) {
            mPageCache.discardPiece(mRenderingPiece);
            mRenderingPiece = null;
        }
    }

    /**
     * Returns 2 when a white page was drawn, 3 when an inexact piece was drawn and another frame
     * was requested, and 1 otherwise. That includes an empty page, which gets only the background
     * drawable.
     */
    @Override
    protected int doDraw(Canvas canvas, long stamp) {
        if (!mIsTypesettingEnd) {
            this.drawWhitePage(canvas);
            return 2;
        }
        if (mPageAnchor.isEmpty()) {
            mRenderParams.mBackgroundDrawable.setBounds(0, 0, getBounds().width(), getBounds().height());
            mRenderParams.mBackgroundDrawable.draw(canvas);
            return 1;
        }

        int ret = 1;
        Rect bounds = this.calcPieceBounds();
        // A changed background bitmap makes every cached piece of this page stale, so both are
        // discarded before matching.
        if (updateBackgroundBitmap()) {
            discardPageCache();
        }
        if (mDrawingPiece != null) {
            // A piece is dropped when its render params or background bitmap are different
            // objects, when it has been recycled, or when its match degree for the current bounds
            // is 0.
            if (mDrawingPiece.getRenderParams() != mRenderParams
                    || mDrawingPiece.getRenderArgs() != getBackgroundBitmap() || mDrawingPiece.isRecycled()
                    || mDrawingPiece.matchDegree(bounds, 1) == 0) {
                mPageCache.discardPiece(mDrawingPiece);
                mDrawingPiece = null;
            }
        }
        if (mRenderingPiece != null) {
            if (mRenderingPiece.getRenderParams() != mRenderParams
                    || mRenderingPiece.getRenderArgs() != getBackgroundBitmap()
                    || mRenderingPiece.isRecycled() || mRenderingPiece.matchDegree(bounds, 1) == 0) {
                mPageCache.discardPiece(mRenderingPiece);
                mRenderingPiece = null;
            }
        }
        // With no drawing piece, any cached piece for these bounds is taken. An existing piece is
        // kept unless the cache has a better match.
        if (mDrawingPiece == null) {
            mDrawingPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, bounds,
                    mRenderParams, 1.0f, getBackgroundBitmap());
        } else {
            int matchDegree = mDrawingPiece.matchDegree(bounds, 1.0f);
            // Integer.MAX_VALUE is an exact match. Otherwise the cache is asked for a piece with
            // at least the next higher degree, which replaces the current one only if it is
            // already rendered; an unrendered one is released back.
            if (matchDegree < Integer.MAX_VALUE) {
                PageCache.Piece newPiece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, bounds, mRenderParams,
                        1.0f, getBackgroundBitmap(), matchDegree + 1);

                if (newPiece != null) {
                    if (newPiece.isRendered()) {
                        mPageCache.discardPiece(mDrawingPiece);
                        mDrawingPiece = newPiece;
                    } else {
                        mPageCache.releasePiece(newPiece);
                    }
                }
            }

        }
        boolean needDraw = false;
        if (mDrawingPiece != null) {
            // needDraw is true only for an exact match. With an inexact piece, another frame is
            // requested so the sharper piece can be picked up once it is rendered.
            needDraw = mDrawingPiece.matchDegree(bounds, 1.0f) == Integer.MAX_VALUE;
            boolean dret = mDrawingPiece.draw(canvas, 0.0f, 0.0f, 1.0f, mFilter);
            if (!dret) {
                this.drawWhitePage(canvas);
                ret = 2;
            } else if (!needDraw) {
                this.invalidateSelf();
                ret = 3;
            }
        } else {
            this.drawWhitePage(canvas);
            ret = 2;
        }

        // A rendering piece that has become the drawing piece, or has finished rendering, needs no
        // more tracking.
        if (mRenderingPiece == mDrawingPiece) {
            mRenderingPiece = null;
        }

        if (mRenderingPiece != null && mRenderingPiece.isRendered()) {
            mRenderingPiece = null;
        }

        // A new render starts only when nothing is in progress and the drawn piece is not exact,
        // which includes the case where nothing could be drawn.
        if (mRenderingPiece == null && !needDraw) {
            mRenderingPiece = this.renderPiece();
        }

        // Status text is drawn only when the page is not full-screen and bleed is off. Each status
        // line also needs an outer padding at least as tall as the status text.
        if (!this.getShouldFullScreen() && !mTypesettingContext.isBleedEnabled()) {
            mTextPaint.setTextSize(mRenderParams.mStatusHeight);
            ContentTable toc = mTypesettingContext.getAttachedContent().getContentTable();
            if (mTypesettingContext.getLayoutParams().mPageOuterPadding.top >= mRenderParams.mStatusHeight) {
                // The chapter name is computed once. It starts as the book title, becomes the
                // title of the content entry found for this page when that entry's anchor differs
                // from the page start, and is converted when mChsToChtChars is set.
                if (mRenderParams.mShowChapterName && mChapterName == null) {
                    mChapterName = toc.getTitle();
                    ContentEntry entry = toc.findEntry(mPageAnchor);
                    if (entry != null && !entry.getContentAnchor().equals(mPageAnchor.getStartAnchor())) {
                        mChapterName = entry.getTitle();
                    }
                    if (mRenderParams.mChsToChtChars) {
                        mChapterName = DkUtils.chs2chtText(mChapterName);
                    }
                }
                // Each title's weight is its character count. The chapter weight is 0 when it is
                // hidden, empty, or the same as the shown book title.
                float bookWeight = mRenderParams.mShowBookName ? ((float)toc.getTitle().length()) : 0.0f;
                // The chapter name is compared by text with the book title, converted the same way.
                float chapterWeight = (mRenderParams.mShowChapterName && !TextUtils.isEmpty(mChapterName) && (!mRenderParams.mShowBookName || !mChapterName.equals(mRenderParams.mChsToChtChars ? DkUtils.chs2chtText(toc.getTitle()) : toc.getTitle()))) ? ((float) mChapterName.length()) : 0.0f;
                // The width between the left and right outer padding is split in proportion to the
                // weights. For example, weights 10 and 30 over 1000 px give 250 px and 750 px.
                int totalWidth = this.getBounds().width() - (this.getLayoutParams().mPageOuterPadding.left + this.getLayoutParams().mPageOuterPadding.right);
                // A title is drawn only when its weight is above 1.0, so one-character titles and
                // zero weights are skipped.
                if (Float.compare(bookWeight, 1.0f) > 0) {
                    this.drawTopStatus(canvas, toc.getTitle(), 3, Math.round((((float)totalWidth) * bookWeight) / (bookWeight + chapterWeight)), mTextPaint);
                }
                if (Float.compare(chapterWeight, 1.0f) > 0) {
                    this.drawTopStatus(canvas, mChapterName, (mRenderParams.mCollapseHiddenStatus && !mRenderParams.mShowBookName) ? 3 : 5, Math.round((((float)totalWidth) * chapterWeight) / (bookWeight + chapterWeight)), mTextPaint);
                }
            }
            if (mTypesettingContext.getLayoutParams().mPageOuterPadding.bottom >= mRenderParams.mStatusHeight) {
                // Shows a 1-based page number. For example, index 4 in a 120-page book gives "5 /
                // 120".
                if (mPageNumInfo == null && mPageIndex >= 0) {
                    mPageNumInfo = String.format("%d / %d", mPageIndex + 1, mTypesettingContext.getPageCount());
                }
                if (!TextUtils.isEmpty(mPageNumInfo)) {
                    this.drawBottomStatus(canvas, mPageNumInfo, mRenderParams.mCollapseHiddenStatus ? 5 : 1, mTextPaint);
                }
            }
        }
        return ret;
    }

    @Override
    public void onPageCountChanged(TypesettingContext sender, long oldPageCount, final long newPageCount) {
        // The page index is recomputed only once pages exist and a result is held. Repainting is
        // posted to the drawable's thread and skipped for a discarded page.
        if (newPageCount > 0 && mTypesettingResult != null) {
            mPageIndex = calcPageIndex(mTypesettingResult);
        }
        this.post(new Runnable() {
            @Override
            public void run() {
                if (MobiSinglePageDrawable.this.isDiscarded()){
                    return;
                }
                MobiSinglePageDrawable.this.invalidateSelf();
            }
        });
    }

    @Override
    public void onTypesettingDone(final MobiSingleTypesettingResult result) {
        // Replaces the request-time result object with the finished one; the hit tests and
        // renderPageBitmap read it.
        mTypesettingResult = result;
        // A negative page count means the count is not known yet. This page then listens for
        // onPageCountChanged to get its index, and discard removes that listener.
        if (mTypesettingContext.getPageCount() >= 0) {
            mPageIndex = calcPageIndex(mTypesettingResult);
        } else {
            mTypesettingContext.addContextListener(this);
        }

        if (!mTypesettingResult.isDiscarded() && !mPageAnchor.isEmpty()) {
            if (!mPageAnchor.isEmpty() && mRenderingPiece == null) {
                mRenderingPiece = this.renderPiece();
            }
        } else {
            // A discarded or empty page gets an empty chapter name, so the top status draws no
            // chapter.
            mChapterName = "";
        }
        mRenderingPiece = this.renderPiece();
        // mIsReady is set before the post, so waiting threads wake at once. mIsTypesettingEnd
        // waits for the posted step, so doDraw keeps painting white until then.
        mIsReady = true;
        this.post(new Runnable() {
            @Override
            public void run() {
                MobiSinglePageDrawable.this.mIsTypesettingEnd = true;
                // If the page was discarded before this step ran, discard left the release to this
                // step, and readiness is withdrawn here.
                if (mTypesettingResult.isDiscarded()) {
                    MobiSinglePageDrawable.this.doDiscard();
                    MobiSinglePageDrawable.this.mIsReady = false;
                }
                if (mListener != null) {
                    // The listener is told the page is typeset, passing null as the first argument
                    // and this page as the second.
                    mListener.onPageTypesetted(null, MobiSinglePageDrawable.this);
                }
                MobiSinglePageDrawable.this.invalidateSelf();
            }
        });
        // Releases the reference this object took in the constructor; the main-thread reference
        // stays until discard.
        mTypesettingContext.releaseRef(this);
    }

    @Override
    public void onTypesettingDiscarded(MobiSingleTypesettingResult result) {
        // Readiness is cleared at once so waiting loops stop. The end flag, the release and the
        // repaint happen on the drawable's thread.
        mIsReady = false;
        this.post(new Runnable() {
            @Override
            public void run() {
                MobiSinglePageDrawable.this.mIsTypesettingEnd = true;
                MobiSinglePageDrawable.this.doDiscard();
                MobiSinglePageDrawable.this.invalidateSelf();
            }
        });
        mTypesettingContext.releaseRef(this);
    }

    @Override
    public int getIntrinsicHeight() {
        return mPageHeight;
    }

    private void doDiscard() {
        // Releasing happens only for a page that became ready, and callers clear mIsReady right
        // after, so a page is not released twice.
        if (mIsReady) {
            this.releaseDktPage();
        }
    }

    /**
     * Rounds the page width up to an even number. For example, width 1081 and height 1920 give
     * Rect(0, 0, 1082, 1920).
     */
    private Rect calcPieceBounds() {
        Rect bounds = new Rect(0, 0, mTypesettingContext.getLayoutParams().mPageWidth, mPageHeight);
        if (bounds.width() % 2 != 0) {
            bounds.right++;
        }
        return bounds;
    }

    /**
     * The index is derived from the start paragraph, element and char of the result, not from the
     * page anchor.
     */
    private long calcPageIndex(MobiSingleTypesettingResult result) {
        return mTypesettingContext.calcPageIndex(result.mStartParaIndex, result.mStartElementIndex, result.mStartCharIndex);
    }

    /**
     * Reuses a cached piece only when it matches the page rect exactly; otherwise it adds a new
     * piece whose renderer draws the page. The piece is released to the cache before it is
     * returned, and doDraw later compares or discards the returned reference.
     */
    private PageCache.Piece renderPiece() {
        Rect pageRect = this.calcPieceBounds();
        PageCache.Piece piece = mPageCache.acquirePiece(mTypesettingContext, mPageAnchor, pageRect,
                mRenderParams, 1.0f, getBackgroundBitmap());
        if (piece != null) {
            mPageCache.releasePiece(piece);
            if (piece.matchDegree(pageRect, 1.0f) == Integer.MAX_VALUE) {
                return piece;
            }
        }
        this.acquireDktPage();
        piece = mPageCache.addPiece(mTypesettingContext, mPageAnchor, pageRect,
                mRenderParams, 1.0f, getBackgroundBitmap(), new PageCache.PieceRenderer() {
                    @Override
                    public void finishRender(PageCache.Piece piece, Bitmap bitmap, Object arg) {
                        // The render argument is the background bitmap passed to addPiece, so the
                        // render uses the background that was current when the piece was added.
                        Bitmap bkgArg = (Bitmap) arg;
                        MobiSinglePageDrawable.this.renderPageBitmap(bitmap, bkgArg);
                        MobiSinglePageDrawable.this.releaseDktPage();
                    }

                    @Override
                    public void cancelRender(PageCache.Piece piece) {
                        MobiSinglePageDrawable.this.releaseDktPage();
                    }
                });
        mPageCache.releasePiece(piece);
        return piece;
    }

    private void renderPageBitmap(Bitmap bitmap, Bitmap backgroundBitmap) {
        int startParagraphIndex = mTypesettingResult.mStartParaIndex;
        int startElementIndex =mTypesettingResult. mStartElementIndex;
        int startCharIndex = mTypesettingResult.mStartCharIndex;
        int endParagraphIndex = mTypesettingResult.mEndParaIndex;
        int endElementIndex = mTypesettingResult.mEndElementIndex;
        int endCharIndex = mTypesettingResult.mEndCharIndex;
        // The page's background goes down first and the text over it (a bitmap without a
        // background is cleared to white), as the other formats' pages do.
        if (backgroundBitmap != null) {
            // The copy is made while holding the background bitmap's lock, and only if the bitmap
            // has not been recycled.
            synchronized (backgroundBitmap) {
                if (!backgroundBitmap.isRecycled()) {
                    new Canvas(bitmap).drawBitmap(backgroundBitmap, 0, 0, null);
                }
            }
        } else {
            bitmap.eraseColor(Color.WHITE);
        }
        // The conversion flag and text colour are set on the engine's options just before
        // drawPage, so the page is drawn with this page's render params.
        MobiEngine.get().getCustomViewOptions().checkChsToCht(mRenderParams.mChsToChtChars);
        MobiEngine.get().getCustomViewOptions().setTextColor(mRenderParams.mTextColor);
        MobiEngine.get().drawPage(bitmap, startParagraphIndex, startElementIndex, startCharIndex,
                endParagraphIndex, endElementIndex, endCharIndex, mTypesettingResult);
    }

    private DkmPage acquireDktPage() {
        return null;
    }

    private void releaseDktPage() {
    }

    /**
     * Builds the link target from the engine hyperlink. Type value 3 gives a "text/html" URI, type
     * value 1 an anchor resolved by the engine, and any other type empty fields.
     */
    private class MobiHyperlink extends Hyperlink {
        public final String mTargetType;
        public final String mTargetUri;
        public final PointAnchor mTargetAnchor;
        private MobiHyperlink(ZLTextHyperlink href) {
            if (href.Type == 3) {
                mTargetType = "text/html";
                mTargetUri = href.Id;
                mTargetAnchor = null;
            } else if (href.Type == 1) {
                mTargetType = "";
                mTargetUri = "";
                mTargetAnchor = MobiEngine.get().getHyperlinkCharAnchor(href.Id);
            } else {
                mTargetType = "";
                mTargetUri = "";
                mTargetAnchor = null;
            }
        }

        @Override
        public String getTargetType() {
            return mTargetType;
        }

        @Override
        public String getTargetUri() {
            return mTargetUri;
        }

        @Override
        public PointAnchor getTargetAnchor() {
            return mTargetAnchor;
        }
    }

    /**
     * Holds the note text, the region rect as page bounds, and the packed id that hitTestFootnote
     * uses to find a note hit before.
     */
    private class MobiFootnoteImpl extends Footnote {

        public String mNoteText;
        public Rect mPageBounds;
        public long id;

        private MobiFootnoteImpl(String noteText, Rect bounds, Rect pageBounds, long id) {
            mNoteText = noteText;
            mPageBounds = pageBounds;
            this.id = id;
        }

        @Override
        public String getNoteText() {
            return mNoteText;
        }

        @Override
        public RichTextBlock getNoteBlock() {
            return null;
        }
    }
}
