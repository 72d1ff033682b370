/*
 * Presents two consecutive Mobi pages as one side-by-side spread that is drawn and queried as a
 * single page. The constructor registers a couple-typesetting request; when assembly finishes, the
 * callback builds a left and a right MobiSinglePageDrawable and sets mIsAssembled. It then
 * releases any thread blocked in waitForAssembled and posts a step that either wires the
 * children's invalidation into this drawable or discards them. Text, illustration and bounds
 * queries go to the children: anchors that cross the page break are split, and child rectangles
 * are shifted by the left or right half of this drawable's bounds. Most other feature queries
 * answer empty, null, zero or -1 without touching the children.
 */
package com.evlerio.reader.domain.document.mobi;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.CouplePageDrawable;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.Footnote;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.GifImage;
import com.evlerio.reader.domain.document.Hyperlink;
import com.evlerio.reader.domain.document.Illustration;
import com.evlerio.reader.domain.document.Media;
import com.evlerio.reader.domain.document.MultiCallout;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageCache;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.Poster;
import com.evlerio.reader.domain.document.PreformattedText;
import com.evlerio.reader.domain.document.TextAnchor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds a reference on the shared typesetting context from construction until discard(), and owns
 * the two child page drawables that the assembly callback creates.
 */
public class MobiCouplePageDrawable extends MobiPageDrawable implements CouplePageDrawable {
    /**
     * The reference acquired in the constructor is released in discard(), and discard() returns
     * early once the result is discarded, so the release happens at most once per instance.
     */
    private final MobiTypesettingContext mTypesettingContext;
    /**
     * Replaced as a whole by setRenderParams; each child receives its own copy, never this object.
     */
    private MobiRenderParams mRenderParams = null;
    private final PageCache mPageCache;

    /**
     * Built in the constructor as a new anchor from the caller's anchor, and used as the source of
     * the first and second page anchors at assembly.
     */
    private final MobiCouplePageAnchor mPageAnchor;
    private final PageListener mListener;
    /**
     * Attached to both children only after assembly, so that invalidating either half repaints the
     * whole spread; scheduling requests are ignored.
     */
    private final Drawable.Callback mPageCallback = new Drawable.Callback() {
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };
    /**
     * Handle returned by addTypesettingRequest; its discarded flag is the first check in isReady,
     * isDiscarded and discard, and a stop condition of every wait loop.
     */
    private MobiCoupleTypesettingResult mTypesettingResult = null;
    private boolean mShowLoading = false;
    /**
     * Stays null until onAssemblyDone runs, so getFirstPageDrawable and getSecondPageDrawable can
     * return null before assembly, while the other accessors check isAssembled, isReady or
     * waitForReady first.
     */
    private MobiSinglePageDrawable mFirstPageDrawable = null;
    private MobiSinglePageDrawable mSecondPageDrawable = null;
    /**
     * Filled in by onBoundsChange; until bounds are set they are empty rects, so the offsets
     * applied to child rectangles are zero.
     */
    private Rect mLeftPageBounds = new Rect();
    private Rect mRightPageBounds = new Rect();
    /**
     * Volatile because the assembly callback writes it while waiting threads poll it outside the
     * monitor.
     */
    private volatile boolean mIsAssembled = false;
    /**
     * Created lazily under this object's monitor by the first waiter and counted down under the
     * same monitor, so a waiter either sees mIsAssembled already true or is released by the
     * count-down.
     */
    private CountDownLatch mAssembled = null;
    private Paint mTextPaint = new Paint();

    /**
     * Must run where checkAccess passes; typesetting starts immediately, and the children exist
     * only after the listener's onAssemblyDone fires.
     */
    public MobiCouplePageDrawable(MobiTypesettingContext context, MobiCouplePageAnchor pageAnchor,
                                  MobiRenderParams renderParams, PageCache pageCache, PageListener l) {
        Debugger.get().assertTrue(checkAccess());

        mTypesettingContext = context;
        // Paired with releaseRef in discard(); the context stays referenced for as long as this
        // drawable is not discarded.
        mTypesettingContext.acquireRef(MainThread.get());

        mPageAnchor = new MobiCouplePageAnchor(mTypesettingContext, pageAnchor, 0L);
        mRenderParams = renderParams;
        mPageCache = pageCache;
        mListener = l;

        // Only onAssemblyDone acts; the done and discarded notifications are ignored, because
        // readiness is read later from the stored result.
        mTypesettingResult = mTypesettingContext.addTypesettingRequest(mPageAnchor, new MobiCoupleTypesettingListener() {
            public void onTypesettingDone(MobiCoupleTypesettingResult result) {

            }

            public void onTypesettingDiscarded(MobiCoupleTypesettingResult result) {
            }

            public void onAssemblyDone(MobiCoupleTypesettingResult result) {
                // Re-raises child events as events of this spread, with a null document, so the
                // outer listener never sees the individual half pages.
                PageListener l = new PageListener() {
                    public void onPageTypesetted(Document document, PageDrawable page) {
                        if (mListener != null) {
                            mListener.onPageTypesetted(null, MobiCouplePageDrawable.this);
                        }
                    }

                    public void onPageRenderFailed(Document document, PageDrawable page) {
                        if (mListener != null) {
                            mListener.onPageRenderFailed(null, MobiCouplePageDrawable.this);
                        }
                    }
                };

                // Each side gets a copy of the spread's params: the left page hides the chapter
                // name and the right hides the book name, so the book name appears only on the
                // left and the chapter name only on the right; both turn hidden-status collapsing
                // off.
                MobiRenderParams firstRenderParams = new MobiRenderParams(mRenderParams);
                firstRenderParams.mShowChapterName = false;
                firstRenderParams.mCollapseHiddenStatus = false;
                MobiRenderParams secondRenderParams = new MobiRenderParams(mRenderParams);
                secondRenderParams.mShowBookName = false;
                secondRenderParams.mCollapseHiddenStatus = false;
                mSecondPageDrawable = new MobiSinglePageDrawable(mTypesettingContext, mPageAnchor.getSecondPageAnchor(), secondRenderParams, mPageCache, l);
                mFirstPageDrawable = new MobiSinglePageDrawable(mTypesettingContext, mPageAnchor.getFirstPageAnchor(), firstRenderParams, mPageCache, l);
                // Set only after both children exist, so any reader that sees true can dereference
                // both of them.
                mIsAssembled = true;
                // Counting down under the monitor pairs with the latch creation in
                // waitForAssembled and runWhenReady, so a waiter that created the latch is not
                // left waiting.
                synchronized (MobiCouplePageDrawable.this) {
                    if (mAssembled != null) {
                        mAssembled.countDown();
                    }
                }

                // Re-checks the discard state after assembly: if discard() ran while mIsAssembled
                // was still false, it skipped the children, and the freshly built children are
                // discarded here instead of being wired up.
                post(new Runnable() {
                    public void run() {
                        if (mTypesettingResult.isDiscarded()) {
                            mFirstPageDrawable.discard();
                            mSecondPageDrawable.discard();
                        } else {
                            // From here on, child invalidations reach mPageCallback and repaint
                            // the spread.
                            mFirstPageDrawable.setCallback(mPageCallback);
                            mSecondPageDrawable.setCallback(mPageCallback);
                            invalidateSelf();
                        }
                    }
                });
            }
        });
    }

    /**
     * Blocks until assembly completes, the result is discarded, the context becomes invalid or the
     * context is blocked; the answer is isAssembled() at the end, so every stop other than
     * assembly yields false.
     */
    public boolean waitForAssembled() {
        Debugger.get().assertTrue(checkAccess());

        if (isAssembled()) {
            return true;
        }
        synchronized (this) {
            // Checked inside the monitor so that a latch is never created after the callback has
            // already passed its count-down step.
            if (mIsAssembled) {
                return true;
            }
            if (mAssembled == null) {
                mAssembled = new CountDownLatch(1);
            }
        }
        // The latch is only counted down on assembly, so the 1-second timed wait lets the loop
        // notice discard, invalidation or blocking within about a second; interrupts are swallowed
        // and the loop keeps waiting.
        while (!mIsAssembled && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
            try {
                mAssembled.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }

        return isAssembled();
    }

    /**
     * The spread takes its index from the left page, and answers -1 while the spread is not ready.
     */
    public long getPageIndex() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return -1;
        }
        return mFirstPageDrawable.getPageIndex();
    }

    public boolean getShouldFullScreen() {
        Debugger.get().assertTrue(checkAccess());

        return false;
    }

    public PageAnchor getPageAnchor() {
        Debugger.get().assertTrue(checkAccess());

        return mPageAnchor;
    }

    /**
     * Blocks via waitForReady; on failure it answers an empty MobiTextAnchor, otherwise a range
     * from the spread anchor's start to its end, covering both pages.
     */
    @Override
    public TextAnchor getTextAnchor() {
        if (!waitForReady()) {
            return new MobiTextAnchor();
        }
        return new MobiTextAnchor(mPageAnchor.getStartAnchor(), mPageAnchor.getEndAnchor());
    }

    /**
     * Concatenates left then right: with 300 and 280 anchors, the result has 580 entries and the
     * right page's anchors sit at positions 300 to 579.
     */
    @Override
    public CharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new CharAnchor[0];
        }
        final MobiCharAnchor[] firstCharAnchors = mFirstPageDrawable.getCharAnchors();
        final MobiCharAnchor[] secondCharAnchors = mSecondPageDrawable.getCharAnchors();
        MobiCharAnchor[] charAnchors = new MobiCharAnchor[firstCharAnchors.length + secondCharAnchors.length];
        System.arraycopy(firstCharAnchors, 0, charAnchors, 0, firstCharAnchors.length);
        System.arraycopy(secondCharAnchors, 0, charAnchors, firstCharAnchors.length, secondCharAnchors.length);
        return charAnchors;
    }

    /**
     * TextUtils.concat keeps any spans of the two child sequences; the result is empty when the
     * spread never becomes ready.
     */
    @Override
    public CharSequence getChars() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }
        return TextUtils.concat(mFirstPageDrawable.getChars(), mSecondPageDrawable.getChars());
    }

    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());

        return mTypesettingContext.getLayoutParams();
    }

    public DocRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());

        return mRenderParams;
    }

    /**
     * Casts to MobiRenderParams, so other DocRenderParams types cannot be passed. It keeps each
     * child's current book-name and chapter-name flags so the left/right split made at assembly
     * survives; every other setting comes from the new params.
     */
    public void setRenderParams(DocRenderParams renderParams) {
        Debugger.get().assertTrue(checkAccess());

        // When not ready, nothing is stored, so mRenderParams keeps its old value.
        if (!waitForReady()) {
            return;
        }

        mRenderParams = (MobiRenderParams) renderParams;
        final MobiRenderParams firstPageRenderParams = new MobiRenderParams(mRenderParams);
        firstPageRenderParams.mShowBookName = mFirstPageDrawable.getRenderParams().mShowBookName;
        firstPageRenderParams.mShowChapterName = mFirstPageDrawable.getRenderParams().mShowChapterName;

        final MobiRenderParams secondPageRenderParams = new MobiRenderParams(mRenderParams);
        secondPageRenderParams.mShowBookName = mSecondPageDrawable.getRenderParams().mShowBookName;
        secondPageRenderParams.mShowChapterName = mSecondPageDrawable.getRenderParams().mShowChapterName;
        mFirstPageDrawable.setRenderParams(firstPageRenderParams);
        mSecondPageDrawable.setRenderParams(secondPageRenderParams);
    }

    /**
     * Illustrations are numbered left page first, then right page; getIllustration and
     * getIllustrationBounds rely on this ordering.
     */
    public int getIllustrationCount() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return 0;
        }
        return mFirstPageDrawable.getIllustrationCount() + mSecondPageDrawable.getIllustrationCount();
    }

    /**
     * This count and the following feature counts return a constant 0, whatever the children
     * contain.
     */
    public int getPosterCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public int getFootnoteCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public int getMediaCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public int getGalleryCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public int getMultiCalloutCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public int getGifImageCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public int getPreformattedTextCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    /**
     * Prefers the right page's tail and falls back to the left page's, converting the child rect
     * into spread coordinates. With the right half starting at x=540, a child tail of
     * (10,20,100,40) becomes (550,20,640,40).
     */
    public Rect getTailBounds() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }
        if (!mSecondPageDrawable.getTailBounds().isEmpty()) {
            Rect bounds = mSecondPageDrawable.getTailBounds();
            transformSecondPageRects(bounds);
            return bounds;
        }
        if (!mFirstPageDrawable.getTailBounds().isEmpty()) {
            Rect bounds = mFirstPageDrawable.getTailBounds();
            transformFirstPageRects(bounds);
            return bounds;
        }
        return new Rect(0, 0, 0, 0);
    }

    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }

    /**
     * Both pages empty gives the left half and only the right page empty gives the right half; in
     * either case the stored bounds object itself is returned, not a copy.
     */
    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }
        if (getFirstPageAnchor().isEmpty() && getSecondPageAnchor().isEmpty()) {
            return mLeftPageBounds;
        }
        if (getSecondPageAnchor().isEmpty()) {
            return mRightPageBounds;
        }
        return new Rect(0, 0, 0, 0);
    }

    public int getComicFrameCount() {
        Debugger.get().assertTrue(checkAccess());

        return 0;
    }

    public boolean hasDrm() {
        Debugger.get().assertTrue(checkAccess());

        return false;
    }

    public Rect getClipBounds(Picture picture) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }

    public boolean contains(Picture picture) {
        Debugger.get().assertTrue(checkAccess());

        return false;
    }

    /**
     * Waits in order for assembly, then for the left child, then for the right child; the final
     * isReady re-check turns a discard that happened during the waits into false.
     */
    public boolean waitForReady() {
        Debugger.get().assertTrue(checkAccess());

        if (isReady()) {
            return true;
        }

        if (!waitForAssembled()) {
            return false;
        }

        if (!mFirstPageDrawable.waitForReady()) {
            return false;
        }

        if (!mSecondPageDrawable.waitForReady()) {
            return false;
        }

        return isReady();
    }

    /**
     * Non-blocking variant: a pooled thread runs the same wait loop as waitForAssembled, then
     * switches to the main thread. That step calls onDiscarded if assembly never happened;
     * otherwise it chains left then right runWhenReady, so onReady runs only after both children
     * are ready, and onDiscarded may come from either child.
     */
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(checkAccess());

        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                synchronized (MobiCouplePageDrawable.this) {
                    if (mAssembled == null) {
                        mAssembled = new CountDownLatch(1);
                    }
                }
                // The same stop conditions as waitForAssembled, so this loop ends on discard,
                // invalidation or blocking as well as on assembly.
                while (!mIsAssembled && !mTypesettingResult.isDiscarded() &&
                        mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
                    try {
                        mAssembled.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                }

                MainThread.run(new Runnable() {
                    public void run() {
                        if (!isAssembled()) {
                            onDiscarded.run();
                            return;
                        }
                        mFirstPageDrawable.runWhenReady(new Runnable() {
                            public void run() {
                                mSecondPageDrawable.runWhenReady(onReady, onDiscarded);
                            }
                        }, onDiscarded);
                    }
                });
            }
        });
    }

    public boolean isDiscarded() {
        Debugger.get().assertTrue(checkAccess());

        return mTypesettingResult.isDiscarded();
    }

    /**
     * Checks discard first and assembly second, so the children are dereferenced only once they
     * are known to exist.
     */
    public boolean isReady() {
        Debugger.get().assertTrue(checkAccess());

        if (mTypesettingResult.isDiscarded()) {
            return false;
        }
        if (!isAssembled()) {
            return false;
        }
        return mFirstPageDrawable.isReady() && mSecondPageDrawable.isReady();
    }

    /**
     * A second call returns at the first check, which keeps releaseRef to exactly one call.
     * Children are discarded here only if already assembled; otherwise the posted step in
     * onAssemblyDone discards them.
     */
    public void discard() {
        Debugger.get().assertTrue(checkAccess());

        if (mTypesettingResult.isDiscarded()) {
            return;
        }

        mTypesettingResult.discard();

        if (isAssembled()) {
            mFirstPageDrawable.discard();
            mSecondPageDrawable.discard();
        }

        mTypesettingContext.releaseRef(MainThread.get());
    }

    /**
     * A no-op before assembly, because there are no children yet to hold cache.
     */
    public void freeCache(boolean immutableOnly) {
        Debugger.get().assertTrue(checkAccess());

        if (isAssembled()) {
            mFirstPageDrawable.freeCache(immutableOnly);
            mSecondPageDrawable.freeCache(immutableOnly);
        }
    }

    /**
     * Hit tests on the spread find nothing: this and the following hit-test methods return null,
     * an empty MobiTextAnchor or -1.
     */
    public Hyperlink hitTestHyperlink(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public TextAnchor hitTestText(Point d, Point u) {
        Debugger.get().assertTrue(checkAccess());

        return new MobiTextAnchor();
    }

    public TextAnchor hitTestText(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return new MobiTextAnchor();
    }

    public int hitTestIllustration(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestActiveIllustration(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestFootnote(Point p, int expand) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestComicFrame(Point p) {
        return -1;
    }

    public int hitTestMedia(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestGallery(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestGallery(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestPoster(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestMultiCallout(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    public int hitTestPreformattedText(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    /**
     * The spread's coordinates are used unchanged, so these four transforms return plain copies of
     * the input.
     */
    public Point transformPointToPage(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return new Point(p);
    }

    public Rect transformRectToPage(Rect r) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect(r);
    }

    public Point transformPointFromPage(Point p) {
        Debugger.get().assertTrue(checkAccess());

        return new Point(p);
    }

    public Rect transformRectFromPage(Rect r) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect(r);
    }

    /**
     * Maps the spread index onto a child: if the left page has 2 illustrations, index 1 goes to
     * the left page as 1 and index 3 goes to the right page as 1.
     */
    public Illustration getIllustration(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return null;
        }
        final int firstCount = mFirstPageDrawable.getIllustrationCount();
        if (index < firstCount) {
            return mFirstPageDrawable.getIllustration(index);
        }
        return mSecondPageDrawable.getIllustration(index - firstCount);
    }

    public Poster getPoster(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Footnote getFootnote(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Media getMedia(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    /**
     * Copies the child rect before offsetting it, so the child's own rect is left unchanged; the
     * result is in spread coordinates.
     */
    public Rect getIllustrationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect();
        }
        final int firstCount = mFirstPageDrawable.getIllustrationCount();
        if (index < firstCount) {
            Rect b = new Rect(mFirstPageDrawable.getIllustrationBounds(index));
            transformFirstPageRects(b);
            return b;
        }
        Rect b = new Rect(mSecondPageDrawable.getIllustrationBounds(index - firstCount));
        transformSecondPageRects(b);
        return b;
    }

    public Rect getPosterBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getFootnoteBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }

    public Rect getMediaBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    /**
     * Does not wait: it answers an empty string until assembly, then the left page's chapter name.
     */
    @Override
    public String getChapterName() {
        if (!mIsAssembled) {
            return "";
        }
        return mFirstPageDrawable.getChapterName();
    }

    /**
     * Blocks until ready, then joins the left page's text followed by the right page's.
     */
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }
        return mFirstPageDrawable.getOriginalTextContent() + mSecondPageDrawable.getOriginalTextContent();
    }

    /**
     * An anchor crossing the page break is cut into one part per page, and each child reads only
     * its own part; an anchor touching a single page is passed to that page whole. The anchor must
     * be a MobiTextAnchor when it crosses both pages, because of the cast.
     */
    public String getOriginalTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }
        if (anchor == null || anchor.isEmpty()) {
            return "";
        }
        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            MobiTextAnchor ta = (MobiTextAnchor) anchor;
            // 提取第一页的anchor
            MobiTextAnchor ta1 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()));
            // 提取第二页的anchor
            MobiTextAnchor ta2 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
            return mFirstPageDrawable.getOriginalTextContent(ta1) + mSecondPageDrawable.getOriginalTextContent(ta2);
        }
        if (getFirstPageAnchor().intersects(anchor)) {
            return mFirstPageDrawable.getOriginalTextContent(anchor);
        }
        if (getSecondPageAnchor().intersects(anchor)) {
            return mSecondPageDrawable.getOriginalTextContent(anchor);
        }
        return "";
    }

    /**
     * Same left-then-right join as getOriginalTextContent, but built from each child's
     * getTextContent.
     */
    public String getTextContent() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }
        return mFirstPageDrawable.getTextContent() + mSecondPageDrawable.getTextContent();
    }

    /**
     * Splits a cross-page anchor the same way as getOriginalTextContent(TextAnchor), using the
     * children's getTextContent instead.
     */
    public String getTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }
        if (anchor == null || anchor.isEmpty()) {
            return "";
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            MobiTextAnchor ta = (MobiTextAnchor) anchor;
            // 提取第一页的anchor
            MobiTextAnchor ta1 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()));
            // 提取第二页的anchor
            MobiTextAnchor ta2 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
            return mFirstPageDrawable.getTextContent(ta1) + mSecondPageDrawable.getTextContent(ta2);
        }
        if (getFirstPageAnchor().intersects(anchor)) {
            return mFirstPageDrawable.getTextContent(anchor);
        }
        if (getSecondPageAnchor().intersects(anchor)) {
            return mSecondPageDrawable.getTextContent(anchor);
        }
        return "";
    }

    /**
     * Uses isReady rather than waitForReady, so it never blocks and answers an empty rect while
     * the spread is still typesetting.
     */
    public Rect getTextBounds(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect();
        }
        if (anchor == null || anchor.isEmpty()) {
            return new Rect();
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            MobiTextAnchor ta = (MobiTextAnchor) anchor;
            // 提取第一页的anchor
            MobiTextAnchor ta1 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()));
            // 提取第二页的anchor
            MobiTextAnchor ta2 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
            Rect b1 = mFirstPageDrawable.getTextBounds(ta1);
            Rect b2 = mSecondPageDrawable.getTextBounds(ta2);
            transformFirstPageRects(b1);
            transformSecondPageRects(b2);

            // The union of the two converted rects spans both halves: a selection ending at
            // (500,700) on the left and starting at (560,40) on the right gives a box nearly the
            // width of the spread.
            Rect b = new Rect(b1);
            b.union(b2);
            return b;
        }
        if (getFirstPageAnchor().intersects(anchor)) {
            Rect b = mFirstPageDrawable.getTextBounds(anchor);
            transformFirstPageRects(b);
            return b;
        }
        if (getSecondPageAnchor().intersects(anchor)) {
            Rect b = mSecondPageDrawable.getTextBounds(anchor);
            transformSecondPageRects(b);
            return b;
        }
        return new Rect();
    }

    /**
     * Does not block either; the rects come back left page first, so index 0 belongs to the
     * earliest text and the last index to the latest.
     */
    public Rect[] getTextRects(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect[0];
        }
        if (anchor == null || anchor.isEmpty()) {
            return new Rect[0];
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            MobiTextAnchor ta = (MobiTextAnchor) anchor;
            // 提取第一页的anchor
            MobiTextAnchor ta1 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()));
            // 提取第二页的anchor
            MobiTextAnchor ta2 = MobiTextAnchor.intersect(ta, new MobiTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
            Rect[] b1 = mFirstPageDrawable.getTextRects(ta1);
            Rect[] b2 = mSecondPageDrawable.getTextRects(ta2);
            // The two arrays are offset in place and then copied into one array of length
            // b1.length + b2.length.
            transformFirstPageRects(b1);
            transformSecondPageRects(b2);

            Rect[] b = new Rect[b1.length + b2.length];
            System.arraycopy(b1, 0, b, 0, b1.length);
            System.arraycopy(b2, 0, b, b1.length, b2.length);
            return b;
        }
        if (getFirstPageAnchor().intersects(anchor)) {
            Rect[] b = mFirstPageDrawable.getTextRects(anchor);
            transformFirstPageRects(b);
            return b;
        }
        if (getSecondPageAnchor().intersects(anchor)) {
            Rect[] b = mSecondPageDrawable.getTextRects(anchor);
            transformSecondPageRects(b);
            return b;
        }
        return new Rect[0];
    }

    /**
     * Top-left corner of the first text rect, or (0,0) when the anchor yields no rects, including
     * while the spread is not ready.
     */
    public Point getTextStartPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        Point p = new Point();
        Rect[] rects = getTextRects(anchor);
        if (rects.length < 1) {
            return p;
        }
        p.x = rects[0].left;
        p.y = rects[0].top;
        return p;
    }

    /**
     * Bottom-right corner of the last text rect, with the same (0,0) result when there are none.
     */
    public Point getTextEndPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        Point p = new Point();
        Rect[] rects = getTextRects(anchor);
        if (rects.length < 1) {
            return p;
        }

        p.x = rects[rects.length - 1].right;
        p.y = rects[rects.length - 1].bottom;
        return p;
    }

    /**
     * Galleries, callouts, GIFs, preformatted text and comic frames are not exposed on the spread;
     * these getters return null or -1.
     */
    public Gallery getGallery(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getGalleryBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getGalleryImageBounds(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getGalleryNavigationBounds(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public MultiCallout getMultiCallout(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getMultiCalloutBounds(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getMultiCalloutNavigationRect(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public GifImage getGifImage(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getGifImageBounds(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public PreformattedText getPreformattedText(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getPreformattedTextBounds(int position) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public Rect getComicFrameBounds(int index) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    public int getComicFrameIndexInThread(int index) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    /**
     * Skipped unless both children exist and are ready.
     */
    @Override
    protected void discardPageCache() {
        if (!isReady()) {
            return;
        }
        mFirstPageDrawable.discardPageCache();
        mSecondPageDrawable.discardPageCache();
    }

    /**
     * Each half is drawn by its child if that child exists and is ready; otherwise the background
     * drawable fills that half and bit 0x02 is set. The children's drawing results are OR-ed
     * together, so a flag from either half is kept.
     */
    @Override
    protected int doDraw(Canvas canvas, long timeElapsed) {
        int result = 0x00;

        // A status colour of 0 means unset and falls back to grey 0x666666.
        mTextPaint.setColor(mRenderParams.mStatusColor == 0 ? Color.rgb(0x66, 0x66, 0x66) : mRenderParams.mStatusColor);
        mTextPaint.setSubpixelText(true);
        mTextPaint.setAntiAlias(true);

        if (mFirstPageDrawable != null && mFirstPageDrawable.isReady()) {
            mFirstPageDrawable.setBounds(mLeftPageBounds);
            mFirstPageDrawable.draw(canvas, timeElapsed);

            result |= mFirstPageDrawable.getDrawingResult();
        } else {
            mRenderParams.mBackgroundDrawable.setBounds(mLeftPageBounds);
            mRenderParams.mBackgroundDrawable.draw(canvas);
            result |= 0x02;
        }

        if (mSecondPageDrawable != null && mSecondPageDrawable.isReady()) {
            mSecondPageDrawable.setBounds(mRightPageBounds);
            mSecondPageDrawable.draw(canvas, timeElapsed);

            result |= mSecondPageDrawable.getDrawingResult();
        } else {
            mRenderParams.mBackgroundDrawable.setBounds(mRightPageBounds);
            mRenderParams.mBackgroundDrawable.draw(canvas);
            result |= 0x02;
        }

        return result;
    }

    /**
     * Splits the bounds at centerX: (0,0,1080,800) gives a left half (0,0,540,800) and a right
     * half (540,0,1080,800); with an odd width of 1081 the left half is 540 wide and the right
     * half 541.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mLeftPageBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        mRightPageBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * Twice the width reported by the superclass, since two pages sit side by side.
     */
    public int getIntrinsicWidth() {
        Debugger.get().assertTrue(checkAccess());

        return super.getIntrinsicWidth() * 2;
    }

    @Override
    public boolean isAssembled() {
        Debugger.get().assertTrue(checkAccess());

        return mIsAssembled;
    }

    @Override
    public MobiSinglePageDrawable getFirstPageDrawable() {
        Debugger.get().assertTrue(checkAccess());
        return mFirstPageDrawable;
    }

    @Override
    public MobiSinglePageDrawable getSecondPageDrawable() {
        Debugger.get().assertTrue(checkAccess());
        return mSecondPageDrawable;
    }

    @Override
    public Rect getFirstPageBounds() {
        Debugger.get().assertTrue(checkAccess());

        return mLeftPageBounds;
    }

    @Override
    public Rect getSecondPageBounds() {
        Debugger.get().assertTrue(checkAccess());

        return mRightPageBounds;
    }

    private boolean inLeftPage(Point point) {
        if (mLeftPageBounds.contains(point.x, point.y)) {
            return true;
        }
        return false;
    }

    private boolean inRightPage(Point point) {
        if (mRightPageBounds.contains(point.x, point.y)) {
            return true;
        }

        return false;
    }

    /**
     * Varargs, so it takes a single rect or a whole array; each rect is moved in place from
     * left-page coordinates into spread coordinates.
     */
    private void transformFirstPageRects(Rect... rect) {
        for (Rect r : rect) {
            r.offset(mLeftPageBounds.left, mLeftPageBounds.top);
        }
    }

    /**
     * Moves each rect by the right half's top-left corner, in place.
     */
    private void transformSecondPageRects(Rect... rect) {
        for (Rect r : rect) {
            r.offset(mRightPageBounds.left, mRightPageBounds.top);
        }
    }

    // 需要根据bounds调整打击点
    private Point getFirstPagePoint(Point point) {
        return new Point(point.x - mLeftPageBounds.left, point.y - mLeftPageBounds.top);
    }

    private Point getSecondPagePoint(Point point) {
        return new Point(point.x - mRightPageBounds.left, point.y - mRightPageBounds.top);
    }

    /**
     * The cast relies on the child having been built with a MobiSinglePageAnchor, and callers must
     * only reach this after assembly, when mFirstPageDrawable is not null.
     */
    private MobiSinglePageAnchor getFirstPageAnchor() {
        return (MobiSinglePageAnchor) mFirstPageDrawable.getPageAnchor();
    }

    private MobiSinglePageAnchor getSecondPageAnchor() {
        return (MobiSinglePageAnchor) mSecondPageDrawable.getPageAnchor();
    }
}
