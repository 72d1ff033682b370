/*
 * Draws two typeset text pages side by side as one spread, and answers the spread's text,
 * selection and geometry queries. The constructor submits a typesetting request for the couple
 * anchor. When the typesetting context reports assembly, two single-page drawables are built, one
 * per half, and most queries are then delegated to them. Coordinates are split at the horizontal
 * centre set in onBoundsChange: points are shifted into a half's local space before delegation,
 * and rects that come back are shifted out again. Until assembly finishes the child fields are
 * null, so most delegating methods first check isReady or block in waitForReady.
 */
package com.evlerio.reader.domain.document.txt;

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
 * Composite page drawable whose state moves from unassembled (children null) to assembled (both
 * children built), and finally to discarded through the shared typesetting result.
 */
public class TxtCouplePageDrawable extends TxtPageDrawable implements CouplePageDrawable {
    /**
     * Shared typesetting context. The constructor takes a reference on it and discard gives that
     * reference back, once only.
     */
    private final TxtTypesettingContext mTypesettingContext;

    /**
     * Anchor owned by this spread. It is built from the caller's anchor and supplies the first-
     * and second-page anchors handed to the children.
     */
    private final TxtCouplePageAnchor mPageAnchor;

    private final PageCache mPageCache;

    private final PageListener mListener;

    /**
     * Spread-level render params. Each child gets its own copy with different header flags, so
     * changing this object does not reach the children; setRenderParams pushes new copies to them.
     */
    private TxtRenderParams mRenderParams = null;

    /**
     * Child drawables report redraw requests here, and each one becomes an invalidation of the
     * whole spread. Schedule and unschedule requests are ignored.
     */
    private final Callback mPageCallback = new Callback() {
        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }

        @Override
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }
    };

    /**
     * Handle for the pending typesetting request. Its discarded state is what isReady, isDiscarded
     * and discard consult.
     */
    private TxtCoupleTypesettingResult mTypesettingResult = null;

    private boolean mShowLoading = false;

    /**
     * Null until onAssemblyDone runs. The left half of the spread.
     */
    private TxtSinglePageDrawable mFirstPageDrawable = null;

    /**
     * Null until onAssemblyDone runs. The right half of the spread.
     */
    private TxtSinglePageDrawable mSecondPageDrawable = null;

    /**
     * Left half in spread coordinates. It stays empty until the first bounds change, and hit tests
     * and rect offsets depend on it.
     */
    private Rect mLeftPageBounds = new Rect();

    private Rect mRightPageBounds = new Rect();

    /**
     * Written by the assembly callback and read by polling loops, so it is volatile so that other
     * threads see the change.
     */
    private volatile boolean mIsAssembled = false;

    /**
     * Created lazily, under this object's lock, by the first waiter and counted down once at
     * assembly. Creation and the flag check share the lock, so a waiter cannot create a latch
     * after assembly has already signalled.
     */
    private CountDownLatch mAssembled = null;

    private Paint mTextPaint = new Paint();


    public TxtCouplePageDrawable(TxtTypesettingContext typesettingContext, TxtCouplePageAnchor pageAnchor,
                                 TxtRenderParams renderParams, PageCache pageCache, PageListener listener) {
        Debugger.get().assertTrue(checkAccess());

        mTypesettingContext = typesettingContext;
        // Matched by the releaseRef in discard; the context must stay referenced while this spread
        // can still use it.
        mTypesettingContext.acquireRef(MainThread.get());

        // 构造 page anchor
        mPageAnchor = new TxtCouplePageAnchor(mTypesettingContext, pageAnchor, 0);
        mRenderParams = renderParams;
        mPageCache = pageCache;
        mListener = listener;

        // Only the assembly event matters here: it builds the children. The typesetting-done and
        // discarded events are ignored.
        TxtCoupleTypesettingListener mCoupleTypesettingListener = new TxtCoupleTypesettingListener() {
            @Override
            public void onAssemblyDone(TxtCoupleTypesettingResult result) {
                // Relays child typesetting and render-failure events to the outer listener. It
                // always reports this spread as the page and passes a null document.
                PageListener pageListener = new PageListener() {
                    @Override
                    public void onPageTypesetted(Document document, PageDrawable pageDrawable) {
                        if (mListener != null) {
                            mListener.onPageTypesetted(null, TxtCouplePageDrawable.this);
                        }
                    }

                    @Override
                    public void onPageRenderFailed(Document document, PageDrawable pageDrawable) {
                        if (mListener != null) {
                            mListener.onPageRenderFailed(null, TxtCouplePageDrawable.this);
                        }
                    }
                };

                // The first page hides the chapter name and the second hides the book name, so the
                // book name sits over the left half and the chapter name over the right. Both turn
                // collapse of the hidden status off.
                TxtRenderParams firstRenderParams = new TxtRenderParams(mRenderParams);
                firstRenderParams.mShowChapterName = false;
                firstRenderParams.mCollapseHiddenStatus = false;

                TxtRenderParams secondRenderParams = new TxtRenderParams(mRenderParams);
                secondRenderParams.mShowBookName = false;
                secondRenderParams.mCollapseHiddenStatus = false;

                // Both children share this spread's context and page cache. Each gets its half of
                // the couple anchor.
                mSecondPageDrawable = new TxtSinglePageDrawable(mTypesettingContext, mPageAnchor.getSecondPageAnchor(),
                        secondRenderParams, mPageCache, pageListener);
                mFirstPageDrawable = new TxtSinglePageDrawable(mTypesettingContext, mPageAnchor.getFirstPageAnchor(),
                        firstRenderParams, mPageCache, pageListener);

                // The flag must be set before the latch is counted down, so that a waiter woken by
                // the latch sees it as true and leaves its loop.
                mIsAssembled = true;
                synchronized (TxtCouplePageDrawable.this) {
                    if (mAssembled != null) {
                        mAssembled.countDown();
                    }
                }

                // Wiring the callbacks and invalidating happen later, in a posted runnable. If the
                // spread was discarded before that runs, the new children are discarded rather
                // than attached, because discard could not reach them before they existed.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mTypesettingResult.isDiscarded()) {
                            mFirstPageDrawable.discard();
                            mSecondPageDrawable.discard();
                        } else {
                            mFirstPageDrawable.setCallback(mPageCallback);
                            mSecondPageDrawable.setCallback(mPageCallback);
                            invalidateSelf();
                        }

                    }
                });
            }

            @Override
            public void onTypesettingDone(TxtCoupleTypesettingResult result) {

            }

            @Override
            public void onTypesettingDiscarded(TxtCoupleTypesettingResult result) {

            }
        };
        // The returned result is stored after the request is queued. The posted runnable in
        // onAssemblyDone reads it later.
        mTypesettingResult = mTypesettingContext.addTypesettingRequest(mPageAnchor, mCoupleTypesettingListener);
    }

    /**
     * 等待并行工作全部完成
     */
    public boolean waitForAssembled() {
        Debugger.get().assertTrue(checkAccess());

        if (isAssembled()) {
            return true;
        }

        // Re-checks the flag under the lock that onAssemblyDone uses for the countdown, so
        // assembly cannot slip in between this check and latch creation.
        synchronized (this) {
            if (mIsAssembled) {
                return true;
            }

            if (mAssembled == null) {
                mAssembled = new CountDownLatch(1);
            }
        }

        // 等待子线程装配完成
        while (!mIsAssembled && !mTypesettingResult.isDiscarded() && mTypesettingContext.mIsValid
                && !mTypesettingContext.isBlocked()) {
            try {
                mAssembled.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // NOP
            }
        }

        return isAssembled();
    }

    @Override
    public long getPageIndex() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return -1;
        }

        return mFirstPageDrawable.getPageIndex();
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
        if (!waitForReady()) {
            return new TxtTextAnchor();
        }

        return new TxtTextAnchor(mPageAnchor.getStartAnchor(), mPageAnchor.getEndAnchor());
    }

    @Override
    public CharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return new CharAnchor[0];
        }

        TxtCharAnchor[] firstPageCharAnchors = mFirstPageDrawable.getCharAnchors();
        TxtCharAnchor[] secondPageCharAnchors = mSecondPageDrawable.getCharAnchors();
        TxtCharAnchor[] pageCharAnchors = new TxtCharAnchor[firstPageCharAnchors.length + secondPageCharAnchors.length];
        System.arraycopy(firstPageCharAnchors, 0, pageCharAnchors, 0, firstPageCharAnchors.length);
        System.arraycopy(secondPageCharAnchors, 0, pageCharAnchors, firstPageCharAnchors.length, secondPageCharAnchors.length);
        return pageCharAnchors;
    }

    @Override
    public CharSequence getChars() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }

        return TextUtils.concat(mFirstPageDrawable.getChars(), mSecondPageDrawable.getChars());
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
    public void setRenderParams(DocRenderParams params) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return;
        }

        mRenderParams = (TxtRenderParams) params;

        TxtRenderParams firstPageRenderParams = new TxtRenderParams(mRenderParams);

        firstPageRenderParams.mShowBookName = mFirstPageDrawable.getRenderParams().mShowBookName;
        firstPageRenderParams.mShowChapterName = mFirstPageDrawable.getRenderParams().mShowChapterName;

        TxtRenderParams secondPageRenderParams = new TxtRenderParams(mRenderParams);

        secondPageRenderParams.mShowBookName = mSecondPageDrawable.getRenderParams().mShowBookName;
        secondPageRenderParams.mShowChapterName = mSecondPageDrawable.getRenderParams().mShowChapterName;

        mFirstPageDrawable.setRenderParams(firstPageRenderParams);
        mSecondPageDrawable.setRenderParams(secondPageRenderParams);
    }

    @Override
    public int getIllustrationCount() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return 0;
        }

        return mFirstPageDrawable.getIllustrationCount() + mSecondPageDrawable.getIllustrationCount();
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
    public int getGifImageCount() {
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

        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }

        if (!mSecondPageDrawable.getTailBounds().isEmpty()) {
            Rect tailBounds = mSecondPageDrawable.getTailBounds();
            transformSecondPageRects(tailBounds);
            return tailBounds;
        }

        if (!mFirstPageDrawable.getTailBounds().isEmpty()) {
            Rect tailBounds = mFirstPageDrawable.getTailBounds();
            transformFirstPageRects(tailBounds);
            return tailBounds;
        }
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(checkAccess());

        return new Rect();
    }


    @Override
    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }

        if (getFirstPageAnchor().isEmpty() && getSecondPageAnchor().isEmpty()) {
            return mLeftPageBounds;
        } else if (getSecondPageAnchor().isEmpty()) {
            return mRightPageBounds;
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

        // 检查是不是已经可见了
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

    @Override
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(checkAccess());

        // 后台线程等待装配时需要计数器
        synchronized (this) {
            if (mAssembled == null) {
                mAssembled = new CountDownLatch(1);
            }
        }

        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                while (!mIsAssembled && !mTypesettingResult.isDiscarded()
                        && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
                    try {
                        mAssembled.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // NOP
                    }
                }

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        // Reached when the wait ended for discard, an invalid context or a blocked
                        // context rather than assembly.
                        if (!isAssembled()) {
                            onDiscarded.run();
                            return;
                        }

                        mFirstPageDrawable.runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                mSecondPageDrawable.runWhenReady(onReady, onDiscarded);
                            }
                        }, onDiscarded);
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

        // 排版丢弃后，不可见
        if (mTypesettingResult.isDiscarded()) {
            return false;
        }
        if (!isAssembled()) {
            return false;
        }

        return mFirstPageDrawable.isReady() && mSecondPageDrawable.isReady();
    }

    @Override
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

    @Override
    public void freeCache(boolean freeAll) {
        Debugger.get().assertTrue(checkAccess());

        if (isAssembled()) {
            mFirstPageDrawable.freeCache(freeAll);
            mSecondPageDrawable.freeCache(freeAll);
        }
    }

    @Override
    public Hyperlink hitTestHyperlink(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return null;
    }

    @Override
    public int hitTestComicFrame(Point point) {
        return -1;
    }

    @Override
    public TextAnchor hitTestText(Point startPoint, Point endPoint) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new TxtTextAnchor(new TxtCharAnchor(0), new TxtCharAnchor(0));
        }

        // The first branch also covers an end point outside both halves, for example below the
        // spread; the first page then gets an end point beyond its bounds.
        if (inLeftPage(startPoint) && !inRightPage(endPoint)) {
            // 只在第一页选择
            Point firstPageStartPoint = getFirstPagePoint(startPoint);
            Point firstPageEndPoint = getFirstPagePoint(endPoint);

            return mFirstPageDrawable.hitTestText(firstPageStartPoint, firstPageEndPoint);
        } else if (inRightPage(startPoint) && !inLeftPage(endPoint)) {
            // 只在第二页选择
            Point secondPageStartPoint = getSecondPagePoint(startPoint);
            Point secondPageEndPoint = getSecondPagePoint(endPoint);

            return mSecondPageDrawable.hitTestText(secondPageStartPoint, secondPageEndPoint);
        } else if (inLeftPage(startPoint) && inRightPage(endPoint)) {
            Point firstPageStartPoint = getFirstPagePoint(startPoint);
            Point firstPageEndPoint = new Point(mFirstPageDrawable.getLayoutParams().getTextRect().right,
                    mFirstPageDrawable.getLayoutParams().getTextRect().bottom);
            // The text rect's corners are used directly as page-local points, so the cross-page
            // pieces reach the end of the first page's text and the start of the second's.
            Point secondPageStartPoint = new Point(mSecondPageDrawable.getLayoutParams().getTextRect().left,
                    mSecondPageDrawable.getLayoutParams().getTextRect().top);
            Point secondPageEndPoint = getSecondPagePoint(endPoint);

            TxtTextAnchor firstPageTextAnchor = mFirstPageDrawable.hitTestText(firstPageStartPoint,
                    firstPageEndPoint);
            TxtTextAnchor secondPageTextAnchor = mSecondPageDrawable.hitTestText(secondPageStartPoint,
                    secondPageEndPoint);

            return TxtTextAnchor.union(firstPageTextAnchor, secondPageTextAnchor);
        } else if (inRightPage(startPoint) && inLeftPage(endPoint)) {
            Point firstPageStartPoint = getFirstPagePoint(endPoint);
            Point firstPageEndPoint = new Point(mFirstPageDrawable.getLayoutParams().getTextRect().right,
                    mFirstPageDrawable.getLayoutParams().getTextRect().bottom);
            Point secondPageStartPoint = new Point(mSecondPageDrawable.getLayoutParams().getTextRect().left,
                    mSecondPageDrawable.getLayoutParams().getTextRect().top);
            Point secondPageEndPoint = getSecondPagePoint(startPoint);

            TxtTextAnchor firstPageTextAnchor = mFirstPageDrawable.hitTestText(firstPageStartPoint,
                    firstPageEndPoint);
            TxtTextAnchor secondPageTextAnchor = mSecondPageDrawable.hitTestText(secondPageStartPoint,
                    secondPageEndPoint);

            return TxtTextAnchor.union(firstPageTextAnchor, secondPageTextAnchor);
        }

        // A start point in neither half gives an empty anchor at character zero.
        return new TxtTextAnchor(new TxtCharAnchor(0), new TxtCharAnchor(0));
    }

    @Override
    public TextAnchor hitTestText(Point point) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new TxtTextAnchor(new TxtCharAnchor(0), new TxtCharAnchor(0));
        }

        if (inLeftPage(point)) {
            Point firstPagePoint = getFirstPagePoint(point);
            return mFirstPageDrawable.hitTestText(firstPagePoint);
        } else if (inRightPage(point)) {
            Point secondPagePoint = getSecondPagePoint(point);
            return mSecondPageDrawable.hitTestText(secondPagePoint);
        }
        return new TxtTextAnchor(new TxtCharAnchor(0), new TxtCharAnchor(0));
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
    public int hitTestFootnote(Point point, int uncollapseIndex) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestMedia(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int getComicFrameIndexInThread(int frameIndex) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestGallery(Point point) {
        Debugger.get().assertTrue(checkAccess());

        return -1;
    }

    @Override
    public int hitTestGallery(TextAnchor anchor) {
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

        return null;
    }

    @Override
    public String getChapterName() {
        if (!mIsAssembled) {
            return "";
        }
        return mFirstPageDrawable.getChapterName();
    }

    @Override
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }

        return mFirstPageDrawable.getOriginalTextContent() + mSecondPageDrawable.getOriginalTextContent();
    }

    @Override
    public String getOriginalTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }

        if (anchor == null || anchor.isEmpty()) {
            return "";
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            // The cast assumes that callers pass text anchors produced by this document type.
            TxtTextAnchor textAnchor = (TxtTextAnchor) anchor;
            textAnchor = TxtTextAnchor.intersect(textAnchor, new TxtTextAnchor(getFirstPageAnchor().getStartAnchor(),
                    getFirstPageAnchor().getEndAnchor()));

            TxtTextAnchor textAnchor1 = (TxtTextAnchor) anchor;
            textAnchor1 = TxtTextAnchor.intersect(textAnchor1, new TxtTextAnchor(getSecondPageAnchor().getStartAnchor(),
                    getSecondPageAnchor().getEndAnchor()));

            return mFirstPageDrawable.getOriginalTextContent(textAnchor)
                    + mSecondPageDrawable.getOriginalTextContent(textAnchor1);
        } else if (getFirstPageAnchor().intersects(anchor)) {
            return mFirstPageDrawable.getOriginalTextContent(anchor);
        } else if (getSecondPageAnchor().intersects(anchor)) {
            return mSecondPageDrawable.getOriginalTextContent(anchor);
        }
        return "";
    }

    @Override
    public String getTextContent() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }

        return mFirstPageDrawable.getTextContent() + mSecondPageDrawable.getTextContent();
    }

    @Override
    public String getTextContent(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!waitForReady()) {
            return "";
        }

        if (anchor == null || anchor.isEmpty()) {
            return "";
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            TxtTextAnchor textAnchor = (TxtTextAnchor) anchor;
            textAnchor = TxtTextAnchor.intersect(textAnchor, new TxtTextAnchor(getFirstPageAnchor().getStartAnchor(),
                    getFirstPageAnchor().getEndAnchor()));

            TxtTextAnchor textAnchor1 = (TxtTextAnchor) anchor;
            textAnchor1 = TxtTextAnchor.intersect(textAnchor1, new TxtTextAnchor(getSecondPageAnchor().getStartAnchor(),
                    getSecondPageAnchor().getEndAnchor()));

            return mFirstPageDrawable.getTextContent(textAnchor) + mSecondPageDrawable.getTextContent(textAnchor1);
        } else if (getFirstPageAnchor().intersects(anchor)) {
            return mFirstPageDrawable.getTextContent(anchor);
        } else if (getSecondPageAnchor().intersects(anchor)) {
            return mSecondPageDrawable.getTextContent(anchor);
        }
        return "";
    }

    @Override
    public Rect getTextBounds(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect();
        }

        if (anchor == null || anchor.isEmpty()) {
            return new Rect();
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            TxtTextAnchor textAnchor = (TxtTextAnchor) anchor;
            textAnchor = TxtTextAnchor.intersect(textAnchor, new TxtTextAnchor(getFirstPageAnchor().getStartAnchor(),
                    getFirstPageAnchor().getEndAnchor()));

            TxtTextAnchor textAnchor1 = (TxtTextAnchor) anchor;
            textAnchor1 = TxtTextAnchor.intersect(textAnchor1, new TxtTextAnchor(getSecondPageAnchor().getStartAnchor(),
                    getSecondPageAnchor().getEndAnchor()));

            Rect firstPageBounds = mFirstPageDrawable.getTextBounds(textAnchor);
            Rect secondPageBounds = mSecondPageDrawable.getTextBounds(textAnchor1);

            transformFirstPageRects(firstPageBounds);
            transformSecondPageRects(secondPageBounds);

            Rect bounds = new Rect(firstPageBounds);
            bounds.union(secondPageBounds);
            return bounds;
        } else if (getFirstPageAnchor().intersects(anchor)) {
            Rect firstPageBounds = mFirstPageDrawable.getTextBounds(anchor);
            transformFirstPageRects(firstPageBounds);
            return firstPageBounds;
        } else if (getSecondPageAnchor().intersects(anchor)) {
            Rect secondPageBounds = mSecondPageDrawable.getTextBounds(anchor);
            transformSecondPageRects(secondPageBounds);
            return secondPageBounds;
        }
        return new Rect();
    }

    @Override
    public Rect[] getTextRects(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!isReady()) {
            return new Rect[0];
        }

        if (anchor == null || anchor.isEmpty()) {
            return new Rect[0];
        }

        if (getFirstPageAnchor().intersects(anchor) && getSecondPageAnchor().intersects(anchor)) {
            TxtTextAnchor textAnchor = (TxtTextAnchor) anchor;
            textAnchor = TxtTextAnchor.intersect(textAnchor, new TxtTextAnchor(getFirstPageAnchor().getStartAnchor(),
                    getFirstPageAnchor().getEndAnchor()));

            TxtTextAnchor textAnchor1 = (TxtTextAnchor) anchor;
            textAnchor1 = TxtTextAnchor.intersect(textAnchor1, new TxtTextAnchor(getSecondPageAnchor().getStartAnchor(),
                    getSecondPageAnchor().getEndAnchor()));

            Rect[] firstPageBounds = mFirstPageDrawable.getTextRects(textAnchor);
            Rect[] secondPageBounds = mSecondPageDrawable.getTextRects(textAnchor1);

            transformFirstPageRects(firstPageBounds);
            transformSecondPageRects(secondPageBounds);

            Rect[] pageBounds = new Rect[firstPageBounds.length + secondPageBounds.length];
            System.arraycopy(firstPageBounds, 0, pageBounds, 0, firstPageBounds.length);
            System.arraycopy(secondPageBounds, 0, pageBounds, firstPageBounds.length, secondPageBounds.length);
            return pageBounds;
        } else if (getFirstPageAnchor().intersects(anchor)) {
            Rect[] firstPageBounds = mFirstPageDrawable.getTextRects(anchor);
            transformFirstPageRects(firstPageBounds);
            return firstPageBounds;
        } else if (getSecondPageAnchor().intersects(anchor)) {
            Rect[] secondPageBounds = mSecondPageDrawable.getTextRects(anchor);
            transformSecondPageRects(secondPageBounds);
            return secondPageBounds;
        }
        return new Rect[0];
    }

    @Override
    public Point getTextStartPoint(TextAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        Point startPoint = new Point();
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
    protected void discardPageCache() {
        if (!isReady()) {
            return;
        }

        mFirstPageDrawable.discardPageCache();
        mSecondPageDrawable.discardPageCache();
    }

    @Override
    protected int doDraw(Canvas canvas, long drawingId) {
        int result = 0;
        // A status colour of 0 falls back to grey 0x666666.
        mTextPaint.setColor(mRenderParams.mStatusColor == 0 ? Color.rgb(0x66, 0x66, 0x66) : mRenderParams.mStatusColor);
        mTextPaint.setSubpixelText(true);
        mTextPaint.setAntiAlias(true);
        if (mFirstPageDrawable != null && mFirstPageDrawable.isReady()) {
            mFirstPageDrawable.setBounds(mLeftPageBounds);
            mFirstPageDrawable.draw(canvas, drawingId);
            result = mFirstPageDrawable.getDrawingResult();
        } else {
            // The single background drawable is re-bounded for each half it fills, so its bounds
            // end up set to whichever half was drawn last.
            mRenderParams.mBackgroundDrawable.setBounds(mLeftPageBounds);
            mRenderParams.mBackgroundDrawable.draw(canvas);
            result |= 2;
        }
        if (mSecondPageDrawable != null && mSecondPageDrawable.isReady()) {
            mSecondPageDrawable.setBounds(mRightPageBounds);
            mSecondPageDrawable.draw(canvas, drawingId);
            result |= mSecondPageDrawable.getDrawingResult();
        } else {
            mRenderParams.mBackgroundDrawable.setBounds(mRightPageBounds);
            mRenderParams.mBackgroundDrawable.draw(canvas);
            result |= 2;
        }

        return result;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        mLeftPageBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        mRightPageBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    @Override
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
    public TxtSinglePageDrawable getFirstPageDrawable() {
        Debugger.get().assertTrue(checkAccess());

        return mFirstPageDrawable;
    }

    @Override
    public TxtSinglePageDrawable getSecondPageDrawable() {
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

    /**
     * Rect.contains includes the left and top edges and excludes the right and bottom, so x equal
     * to the centre counts as right-half only and the halves never overlap.
     */
    private boolean inLeftPage(Point point) {
        return mLeftPageBounds.contains(point.x, point.y);
    }

    private boolean inRightPage(Point point) {
        return mRightPageBounds.contains(point.x, point.y);
    }

    /**
     * Shifts page-local rects into spread coordinates in place. Varargs lets both a single rect
     * and an array be passed.
     */
    private void transformFirstPageRects(Rect... rects) {
        for (Rect rect : rects) {
            rect.offset(mLeftPageBounds.left, mLeftPageBounds.top);
        }
    }

    private void transformSecondPageRects(Rect... rects) {
        for (Rect rect : rects) {
            rect.offset(mRightPageBounds.left, mRightPageBounds.top);
        }
    }

    /**
     * Spread point to first-page local point. For example, with the left half at (0,0), (300,200)
     * stays (300,200).
     */
    private Point getFirstPagePoint(Point point) {
        return new Point(point.x - mLeftPageBounds.left, point.y - mLeftPageBounds.top);
    }

    /**
     * Spread point to second-page local point. For example, with the right half starting at
     * x=1000, (1400,500) becomes (400,500).
     */
    private Point getSecondPagePoint(Point point) {
        return new Point(point.x - mRightPageBounds.left, point.y - mRightPageBounds.top);
    }

    /**
     * Requires assembly, since the child is null before it. Every shown caller checks readiness
     * before reaching here.
     */
    private TxtSinglePageAnchor getFirstPageAnchor() {
        return (TxtSinglePageAnchor) mFirstPageDrawable.getPageAnchor();
    }

    private TxtSinglePageAnchor getSecondPageAnchor() {
        return (TxtSinglePageAnchor) mSecondPageDrawable.getPageAnchor();
    }
}
