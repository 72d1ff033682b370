/*
 * Presents two single pages of an EPUB book as one side-by-side spread drawn into a single bounds
 * rectangle. The constructor queues a couple typesetting request; when assembly finishes, two
 * EpubSinglePageDrawable halves are built and mapped onto the left and right halves, with the
 * mapping chosen by the book's writing mode. Callers block through waitForAssembled and
 * waitForReady or go asynchronous through runWhenReady. Most queries forward to both halves:
 * counts are summed, item indices on the second page are shifted by the first page's count, and
 * page-local rectangles and points are offset by the half's bounds into spread coordinates. The
 * typesetting context's reference is taken in the constructor and given back once in discard.
 */
package com.evlerio.reader.domain.document.epub;

import android.graphics.Canvas;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps two views of the same pair of halves: first and second follow reading order, left and
 * right follow screen position. After assembly each of the first and second fields is the same
 * object as one of the left and right fields, and before assembly all four are null.
 */
public class EpubCouplePageDrawable extends EpubPageDrawable implements CouplePageDrawable {
    /**
     * Base render params for the spread; each half gets its own copy with some header flags turned
     * off, built in onAssemblyDone and rebuilt in setRenderParams.
     */
    private EpubRenderParams mRenderParams = null;
    /**
     * Shared callback installed on both halves once they are assembled, so an invalidation from
     * either half redraws the whole spread; scheduling requests from the halves are ignored.
     */
    private final Callback mPageCallback = new Callback() {
        public void invalidateDrawable(Drawable drawable) {
            EpubCouplePageDrawable.this.invalidateSelf();
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };
    /**
     * Reference acquired in the constructor and released in discard, so the context stays alive
     * for the lifetime of this spread.
     */
    private final EpubTypesettingContext mTypesettingContext;
    /**
     * Anchor of the whole spread; its first and second page anchors seed the two halves and its
     * start and end anchors give getTextAnchor its range.
     */
    private final EpubCouplePageAnchor mPageAnchor;
    private final PageCache mPageCache;
    private final PageListener mListener;
    /**
     * Handle of the queued typesetting request; its discarded state is what isReady, isDiscarded
     * and the waiting loops check, and discard marks it discarded.
     */
    private EpubCoupleTypesettingResult mTypesettingResult = null;
    private boolean mShowLoading = false;
    /**
     * Set once in onAssemblyDone together with the left or right field it aliases; most methods
     * below reach these only after isReady, waitForReady or isAssembled has confirmed they are
     * non-null.
     */
    private EpubSinglePageDrawable mFirstPageDrawable = null;
    private EpubSinglePageDrawable mSecondPageDrawable = null;
    private EpubSinglePageDrawable mLeftPageDrawable = null;
    private EpubSinglePageDrawable mRightPageDrawable = null;
    /**
     * Left and right halves of the current bounds, replaced by new Rect objects in onBoundsChange;
     * empty until the first bounds change.
     */
    private Rect mLeftPageBounds = new Rect();
    private Rect mRightPageBounds = new Rect();
    /**
     * Volatile because it is written in the assembly callback and polled by threads waiting in
     * waitForAssembled and runWhenReady without holding the lock.
     */
    private volatile boolean mIsAssembled = false;
    private boolean mIsReady = false;
    /**
     * Latch created lazily, under the object lock, by whichever waiter arrives first, and counted
     * down once by the assembly callback; it stays null if nobody waits before assembly.
     */
    private CountDownLatch mAssembled = null;

    public EpubCouplePageDrawable(EpubTypesettingContext typesettingContext, EpubCouplePageAnchor pageAnchor, EpubRenderParams renderParams, PageCache pageCache, PageListener listener) {
        Debugger.get().assertTrue(checkAccess());
        this.mTypesettingContext = typesettingContext;
        // Paired with releaseRef in discard; a spread that is never discarded keeps its reference
        // on the context.
        this.mTypesettingContext.acquireRef(MainThread.get());
        // Works on its own couple anchor built over this context from the one passed in, rather
        // than keeping the caller's object.
        this.mPageAnchor = new EpubCouplePageAnchor(this.mTypesettingContext, pageAnchor, 0L);
        this.mRenderParams = renderParams;
        this.mPageCache = pageCache;
        this.mListener = listener;
        // The request returns its result handle right away; the listener methods run later, and
        // only onAssemblyDone does any work.
        this.mTypesettingResult = this.mTypesettingContext.addTypesettingRequest(this.mPageAnchor, new EpubCoupleTypesettingListener() {
            public void onTypesettingDone(EpubCoupleTypesettingResult result) {
            }

            public void onTypesettingDiscarded(EpubCoupleTypesettingResult result) {
            }

            public void onAssemblyDone(EpubCoupleTypesettingResult result) {
                // Merges the two halves' notifications into one for this spread. Typesetting is
                // forwarded only after both halves have reported, for example first half reports
                // (nothing forwarded), then second half reports (forwarded once with this spread
                // as the drawable). A render failure from either half is forwarded at most once.
                PageListener listener = new PageListener() {
                    private boolean mFirstPageTypesetted = false;
                    private boolean mSecondPageTypesetted = false;
                    private boolean mPageRenderFailed = false;

                    public void onPageTypesetted(Document doc, PageDrawable drawable) {
                        // Tells the halves apart by identity against the fields assigned below, so
                        // a notification from any other drawable sets neither flag.
                        if (drawable == EpubCouplePageDrawable.this.mFirstPageDrawable) {
                            this.mFirstPageTypesetted = true;
                        } else if (drawable == EpubCouplePageDrawable.this.mSecondPageDrawable) {
                            this.mSecondPageTypesetted = true;
                        }
                        if (this.mFirstPageTypesetted && this.mSecondPageTypesetted && EpubCouplePageDrawable.this.mListener != null) {
                            EpubCouplePageDrawable.this.mListener.onPageTypesetted(null, EpubCouplePageDrawable.this);
                        }
                    }

                    public void onPageRenderFailed(Document doc, PageDrawable drawable) {
                        if (!this.mPageRenderFailed && EpubCouplePageDrawable.this.mListener != null) {
                            this.mPageRenderFailed = true;
                            EpubCouplePageDrawable.this.mListener.onPageRenderFailed(null, EpubCouplePageDrawable.this);
                        }
                    }
                };
                // Each half gets an independent copy of the base params: the left half hides
                // chapter name and chapter position, the right half hides the book name, and
                // neither collapses hidden status.
                EpubRenderParams leftRenderParams = new EpubRenderParams(EpubCouplePageDrawable.this.mRenderParams);
                leftRenderParams.mShowChapterName = false;
                leftRenderParams.mShowChapterPos = false;
                leftRenderParams.mCollapseHiddenStatus = false;
                EpubRenderParams rightRenderParams = new EpubRenderParams(EpubCouplePageDrawable.this.mRenderParams);
                rightRenderParams.mShowBookName = false;
                rightRenderParams.mCollapseHiddenStatus = false;
                // When the book's writing mode is 1 the reading order is mirrored on screen: the
                // second page takes the left half and the first page the right half. Any other
                // mode puts the first page on the left.
                if (EpubCouplePageDrawable.this.mTypesettingContext.getAttachedContent().getDkeBook().getWritingMode() == 1) {
                    EpubCouplePageDrawable.this.mSecondPageDrawable = EpubCouplePageDrawable.this.mLeftPageDrawable = new EpubSinglePageDrawable(EpubCouplePageDrawable.this.mTypesettingContext, EpubCouplePageDrawable.this.mPageAnchor.getSecondPageAnchor(), leftRenderParams, EpubCouplePageDrawable.this.mPageCache, listener);
                    EpubCouplePageDrawable.this.mFirstPageDrawable = EpubCouplePageDrawable.this.mRightPageDrawable = new EpubSinglePageDrawable(EpubCouplePageDrawable.this.mTypesettingContext, EpubCouplePageDrawable.this.mPageAnchor.getFirstPageAnchor(), rightRenderParams, EpubCouplePageDrawable.this.mPageCache, listener);
                } else {
                    EpubCouplePageDrawable.this.mSecondPageDrawable = EpubCouplePageDrawable.this.mRightPageDrawable = new EpubSinglePageDrawable(EpubCouplePageDrawable.this.mTypesettingContext, EpubCouplePageDrawable.this.mPageAnchor.getSecondPageAnchor(), rightRenderParams, EpubCouplePageDrawable.this.mPageCache, listener);
                    EpubCouplePageDrawable.this.mFirstPageDrawable = EpubCouplePageDrawable.this.mLeftPageDrawable = new EpubSinglePageDrawable(EpubCouplePageDrawable.this.mTypesettingContext, EpubCouplePageDrawable.this.mPageAnchor.getFirstPageAnchor(), leftRenderParams, EpubCouplePageDrawable.this.mPageCache, listener);
                }
                // The flag is set before the latch is counted down, and waiters check the flag
                // under the same lock before creating the latch, so a waiter either sees the flag
                // or has a latch that this block will count down.
                EpubCouplePageDrawable.this.mIsAssembled = true;
                synchronized (EpubCouplePageDrawable.this) {
                    if (EpubCouplePageDrawable.this.mAssembled != null) {
                        EpubCouplePageDrawable.this.mAssembled.countDown();
                    }
                }
                // Finishing touches run later via post. If the spread was discarded before
                // assembly completed, discard could not reach the halves, so they are discarded
                // here instead of being wired up.
                EpubCouplePageDrawable.this.post(new Runnable() {
                    public void run() {
                        if (EpubCouplePageDrawable.this.mTypesettingResult.isDiscarded()) {
                            EpubCouplePageDrawable.this.mFirstPageDrawable.discard();
                            EpubCouplePageDrawable.this.mSecondPageDrawable.discard();
                            return;
                        }
                        // Installing the shared callback and invalidating makes the spread redraw
                        // with the real pages in place of the background drawn by doDraw.
                        EpubCouplePageDrawable.this.mFirstPageDrawable.setCallback(EpubCouplePageDrawable.this.mPageCallback);
                        EpubCouplePageDrawable.this.mSecondPageDrawable.setCallback(EpubCouplePageDrawable.this.mPageCallback);
                        EpubCouplePageDrawable.this.invalidateSelf();
                    }
                });
            }
        });
    }

    /**
     * Blocks the caller until assembly finishes or it becomes clear it will not, then reports
     * whether the halves exist.
     */
    public boolean waitForAssembled() {
        Debugger.get().assertTrue(checkAccess());
        if (isAssembled()) {
            return true;
        }
        // Rechecks the flag under the lock because assembly may finish between the unlocked check
        // above and here; creating the latch only inside the lock lets the assembly callback see
        // it.
        synchronized (this) {
            if (this.mIsAssembled) {
                return true;
            }
            if (this.mAssembled == null) {
                this.mAssembled = new CountDownLatch(1);
            }
        }
        // Each await times out after one second so the loop notices a discarded request, an
        // invalidated context or a blocked context, none of which count the latch down. An
        // interrupt is swallowed and the loop simply tests its conditions again.
        while (!this.mIsAssembled && !this.mTypesettingResult.isDiscarded() && this.mTypesettingContext.mIsValid && !this.mTypesettingContext.isBlocked()) {
            try {
                this.mAssembled.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        return isAssembled();
    }

    /**
     * Returns the index reported by the first page of the spread, or -1 while not ready; it does
     * not wait.
     */
    public long getPageIndex() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return this.mFirstPageDrawable.getPageIndex();
        }
        return -1;
    }

    /**
     * True when either half asks for full screen; false while not ready.
     */
    public boolean getShouldFullScreen() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return this.mFirstPageDrawable.getShouldFullScreen() || this.mSecondPageDrawable.getShouldFullScreen();
        }
        return false;
    }

    public PageAnchor getPageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return this.mPageAnchor;
    }

    /**
     * Blocks for readiness, then spans from the start of the spread's anchor to its end; on
     * failure an EpubTextAnchor built with no arguments is returned.
     */
    public TextAnchor getTextAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return waitForReady() ? new EpubTextAnchor(this.mPageAnchor.getStartAnchor(), this.mPageAnchor.getEndAnchor()) : new EpubTextAnchor();
    }

    /**
     * Result holds the first page's char anchors followed by the second page's, so positions
     * follow reading order rather than screen order.
     */
    public CharAnchor[] getCharAnchors() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new CharAnchor[0];
        }
        EpubCharAnchor[] firstPageCharAnchors = this.mFirstPageDrawable.getCharAnchors();
        EpubCharAnchor[] secondPageCharAnchors = this.mSecondPageDrawable.getCharAnchors();
        EpubCharAnchor[] charAnchors = new EpubCharAnchor[(firstPageCharAnchors.length + secondPageCharAnchors.length)];
        System.arraycopy(firstPageCharAnchors, 0, charAnchors, 0, firstPageCharAnchors.length);
        System.arraycopy(secondPageCharAnchors, 0, charAnchors, firstPageCharAnchors.length, secondPageCharAnchors.length);
        return charAnchors;
    }

    /**
     * Concatenates first then second page text; an empty string when the halves never become
     * ready.
     */
    public CharSequence getChars() {
        Debugger.get().assertTrue(checkAccess());
        return waitForReady() ? TextUtils.concat(new CharSequence[]{this.mFirstPageDrawable.getChars(), this.mSecondPageDrawable.getChars()}) : "";
    }

    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());
        return this.mTypesettingContext.getLayoutParams();
    }

    public DocRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return this.mRenderParams;
    }

    /**
     * Takes the new params for everything except the header flags, which each half keeps from its
     * current params so book name and chapter details stay on their own side. If readiness is
     * never reached, nothing is stored and the old params remain.
     */
    public void setRenderParams(DocRenderParams renderParams) {
        Debugger.get().assertTrue(checkAccess());
        if (waitForReady()) {
            this.mRenderParams = (EpubRenderParams) renderParams;
            EpubRenderParams firstPageRenderParams = new EpubRenderParams(this.mRenderParams);
            firstPageRenderParams.mShowBookName = this.mFirstPageDrawable.getRenderParams().mShowBookName;
            firstPageRenderParams.mShowChapterName = this.mFirstPageDrawable.getRenderParams().mShowChapterName;
            firstPageRenderParams.mShowChapterPos = ((EpubRenderParams) this.mFirstPageDrawable.getRenderParams()).mShowChapterPos;
            EpubRenderParams secondPageRenderParams = new EpubRenderParams(this.mRenderParams);
            secondPageRenderParams.mShowBookName = this.mSecondPageDrawable.getRenderParams().mShowBookName;
            secondPageRenderParams.mShowChapterName = this.mSecondPageDrawable.getRenderParams().mShowChapterName;
            secondPageRenderParams.mShowChapterPos = ((EpubRenderParams) this.mSecondPageDrawable.getRenderParams()).mShowChapterPos;
            this.mFirstPageDrawable.setRenderParams(firstPageRenderParams);
            this.mSecondPageDrawable.setRenderParams(secondPageRenderParams);
        }
    }

    /**
     * Non-blocking: before readiness it answers 0 instead of waiting. The sum is also the offset
     * applied to second-page illustration indices elsewhere.
     */
    public int getIllustrationCount() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return this.mFirstPageDrawable.getIllustrationCount() + this.mSecondPageDrawable.getIllustrationCount();
        }
        return 0;
    }

    public int getPosterCount() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return this.mFirstPageDrawable.getPosterCount() + this.mSecondPageDrawable.getPosterCount();
        }
        return 0;
    }

    public int getFootnoteCount() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return this.mFirstPageDrawable.getFootnoteCount() + this.mSecondPageDrawable.getFootnoteCount();
        }
        return 0;
    }

    public int getMediaCount() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return this.mFirstPageDrawable.getMediaCount() + this.mSecondPageDrawable.getMediaCount();
        }
        return 0;
    }

    public int getGifImageCount() {
        Debugger.get().assertTrue(checkAccess());
        return isReady() ? this.mFirstPageDrawable.getGifImageCount() + this.mSecondPageDrawable.getGifImageCount() : 0;
    }

    public int getGalleryCount() {
        Debugger.get().assertTrue(checkAccess());
        return isReady() ? this.mFirstPageDrawable.getGalleryCount() + this.mSecondPageDrawable.getGalleryCount() : 0;
    }

    public int getMultiCalloutCount() {
        Debugger.get().assertTrue(checkAccess());
        return isReady() ? this.mFirstPageDrawable.getMultiCalloutCount() + this.mSecondPageDrawable.getMultiCalloutCount() : 0;
    }

    public int getPreformattedTextCount() {
        Debugger.get().assertTrue(checkAccess());
        return isReady() ? this.mFirstPageDrawable.getPreformattedTextCount() + this.mSecondPageDrawable.getPreformattedTextCount() : 0;
    }

    /**
     * Prefers the second page's tail, since it comes later in reading order, then falls back to
     * the first page. The rect the half returns is offset in place from page-local to spread
     * coordinates before being returned.
     */
    public Rect getTailBounds() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }
        if (!this.mSecondPageDrawable.getTailBounds().isEmpty()) {
            Rect bounds = this.mSecondPageDrawable.getTailBounds();
            transformSecondPageRects(bounds);
            return bounds;
        } else if (this.mFirstPageDrawable.getTailBounds().isEmpty()) {
            return new Rect(0, 0, 0, 0);
        } else {
            Rect bounds = this.mFirstPageDrawable.getTailBounds();
            transformFirstPageRects(bounds);
            return bounds;
        }
    }

    /**
     * Returns the whole bounds of the first half that reports non-empty stuffing, checking the
     * first page before the second, not the stuffing rect itself.
     */
    public Rect getStuffingBounds() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }
        if (!this.mFirstPageDrawable.getStuffingBounds().isEmpty()) {
            return getFirstPageBounds();
        }
        if (!this.mSecondPageDrawable.getStuffingBounds().isEmpty()) {
            return getSecondPageBounds();
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * With both pages empty the first page's half bounds are returned; with only the second empty,
     * the second page's half; otherwise an empty rect.
     */
    public Rect getEmptyBounds() {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect(0, 0, 0, 0);
        }
        if (getFirstPageAnchor().isEmpty() && getSecondPageAnchor().isEmpty()) {
            return getFirstPageBounds();
        }
        if (getSecondPageAnchor().isEmpty()) {
            return getSecondPageBounds();
        }
        return new Rect(0, 0, 0, 0);
    }

    /**
     * Unlike the other counts, this one blocks for readiness, matching getComicFrameBounds and
     * getComicFrameIndexInThread which rely on the first page's count to split indices.
     */
    public int getComicFrameCount() {
        Debugger.get().assertTrue(checkAccess());
        if (waitForReady()) {
            return this.mFirstPageDrawable.getComicFrameCount() + this.mSecondPageDrawable.getComicFrameCount();
        }
        return 0;
    }

    public boolean hasDrm() {
        Debugger.get().assertTrue(checkAccess());
        if (waitForReady()) {
            return this.mFirstPageDrawable.hasDrm() || this.mSecondPageDrawable.hasDrm();
        } else {
            return false;
        }
    }

    /**
     * Returns a copy of the half bounds of whichever page holds the picture, first page checked
     * first, so callers can clip drawing to that half.
     */
    public Rect getClipBounds(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (this.mFirstPageDrawable.contains(picture)) {
            return new Rect(getFirstPageBounds());
        }
        if (this.mSecondPageDrawable.contains(picture)) {
            return new Rect(getSecondPageBounds());
        }
        return new Rect();
    }

    public boolean contains(Picture picture) {
        Debugger.get().assertTrue(checkAccess());
        return waitForReady() ? this.mFirstPageDrawable.contains(picture) || this.mSecondPageDrawable.contains(picture) : false;
    }

    /**
     * Waits in order for assembly, then the first half, then the second; the final isReady call
     * also catches a discard that happened while waiting.
     */
    public boolean waitForReady() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return true;
        }
        // A failure in either step short-circuits, so the second half is not waited on when
        // assembly or the first half fails.
        if (!waitForAssembled() || !this.mFirstPageDrawable.waitForReady()) {
            return false;
        }
        if (this.mSecondPageDrawable.waitForReady()) {
            return isReady();
        }
        return false;
    }

    /**
     * Asynchronous form of waitForReady. A pooled thread waits for assembly with the same polling
     * loop as waitForAssembled, then switches to the main thread. There the first half's
     * runWhenReady is chained into the second half's, so onReady runs only after both are ready,
     * and onDiscarded is handed to both steps.
     */
    public void runWhenReady(final Runnable onReady, final Runnable onDiscarded) {
        Debugger.get().assertTrue(checkAccess());
        PooledThread.run(new Runnable() {
            public void run() {
                // Creates the latch under the same lock the assembly callback uses, so a countDown
                // that happens after this point is not missed.
                synchronized (EpubCouplePageDrawable.this) {
                    if (EpubCouplePageDrawable.this.mAssembled == null) {
                        EpubCouplePageDrawable.this.mAssembled = new CountDownLatch(1);
                    }
                }
                while (!EpubCouplePageDrawable.this.mIsAssembled && !EpubCouplePageDrawable.this.mTypesettingResult.isDiscarded() && EpubCouplePageDrawable.this.mTypesettingContext.mIsValid && !EpubCouplePageDrawable.this.mTypesettingContext.isBlocked()) {
                    try {
                        EpubCouplePageDrawable.this.mAssembled.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                MainThread.run(new Runnable() {
                    public void run() {
                        if (EpubCouplePageDrawable.this.isAssembled()) {
                            EpubCouplePageDrawable.this.mFirstPageDrawable.runWhenReady(new Runnable() {
                                public void run() {
                                    EpubCouplePageDrawable.this.mSecondPageDrawable.runWhenReady(onReady, onDiscarded);
                                }
                            }, onDiscarded);
                        } else {
                            // Reached when the loop ended for a reason other than assembly, such
                            // as a discarded request or an invalid or blocked context.
                            onDiscarded.run();
                        }
                    }
                });
            }
        });
    }

    public boolean isDiscarded() {
        Debugger.get().assertTrue(checkAccess());
        return this.mTypesettingResult.isDiscarded();
    }

    /**
     * False once discarded or before assembly; otherwise both halves must report ready.
     */
    public boolean isReady() {
        Debugger.get().assertTrue(checkAccess());
        if (this.mTypesettingResult.isDiscarded()) {
            return false;
        }
        if (isAssembled()) {
            return this.mFirstPageDrawable.isReady() && this.mSecondPageDrawable.isReady();
        } else {
            return false;
        }
    }

    /**
     * Runs its body at most once, because the first call marks the result discarded. Halves
     * created after this point are discarded by the runnable posted from onAssemblyDone, so only
     * already assembled halves are discarded here.
     */
    public void discard() {
        Debugger.get().assertTrue(checkAccess());
        if (!this.mTypesettingResult.isDiscarded()) {
            this.mTypesettingResult.discard();
            if (isAssembled()) {
                this.mFirstPageDrawable.discard();
                this.mSecondPageDrawable.discard();
            }
            // Matches the acquireRef in the constructor; the isDiscarded guard keeps a second
            // discard from releasing twice.
            this.mTypesettingContext.releaseRef(MainThread.get());
        }
    }

    /**
     * Acts only on halves that already exist; before assembly there is no cache to free.
     */
    public void freeCache(boolean hint) {
        if (isAssembled()) {
            this.mFirstPageDrawable.freeCache(hint);
            this.mSecondPageDrawable.freeCache(hint);
        }
    }

    /**
     * Routes the tap to the half containing it, converting the point to that half's local
     * coordinates; null when not ready or outside both halves.
     */
    public Hyperlink hitTestHyperlink(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return null;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestHyperlink(getFirstPagePoint(pt));
        }
        if (inSecondPage(pt)) {
            return this.mSecondPageDrawable.hitTestHyperlink(getSecondPagePoint(pt));
        }
        return null;
    }

    /**
     * Routed by screen position rather than reading order, since a drag is spatial. A drag staying
     * within one half goes to that half; a drag crossing from left to right, or right to left,
     * selects from the left point to the bottom-right of the left text rect, plus from the
     * top-left of the right text rect to the right point, and unites the two. Example with bounds
     * 0 to 2000 wide: start (300,400), end (1500,600) gives the left half (300,400) to its text
     * corner and the right half its text corner to (500,600).
     */
    public TextAnchor hitTestText(Point startPt, Point endPt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            // A zero-position anchor stands for "nothing selected" and is what every miss in this
            // method returns.
            return new EpubTextAnchor(new EpubCharAnchor(0, 0, 0), new EpubCharAnchor(0, 0, 0));
        }
        if (inLeftPage(startPt) && !inRightPage(endPt)) {
            return this.mLeftPageDrawable.hitTestText(getLeftPagePoint(startPt), getLeftPagePoint(endPt));
        }
        if (inRightPage(startPt) && !inLeftPage(endPt)) {
            return this.mRightPageDrawable.hitTestText(getRightPagePoint(startPt), getRightPagePoint(endPt));
        }
        if (inLeftPage(startPt) && inRightPage(endPt)) {
            return EpubTextAnchor.union(this.mLeftPageDrawable.hitTestText(getLeftPagePoint(startPt), new Point(this.mLeftPageDrawable.getLayoutParams().getTextRect().right, this.mLeftPageDrawable.getLayoutParams().getTextRect().bottom)), this.mRightPageDrawable.hitTestText(new Point(this.mRightPageDrawable.getLayoutParams().getTextRect().left, this.mRightPageDrawable.getLayoutParams().getTextRect().top), getRightPagePoint(endPt)));
        } else if (inRightPage(startPt) && inLeftPage(endPt)) {
            // Reverse drag: the end point lies on the left, so it becomes the left half's start,
            // and the start point becomes the right half's end.
            return EpubTextAnchor.union(this.mLeftPageDrawable.hitTestText(getLeftPagePoint(endPt), new Point(this.mLeftPageDrawable.getLayoutParams().getTextRect().right, this.mLeftPageDrawable.getLayoutParams().getTextRect().bottom)), this.mRightPageDrawable.hitTestText(new Point(this.mRightPageDrawable.getLayoutParams().getTextRect().left, this.mRightPageDrawable.getLayoutParams().getTextRect().top), getRightPagePoint(startPt)));
        } else {
            return new EpubTextAnchor(new EpubCharAnchor(0, 0, 0), new EpubCharAnchor(0, 0, 0));
        }
    }

    /**
     * Single-point variant routed by reading order through the first and second page bounds.
     */
    public TextAnchor hitTestText(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new EpubTextAnchor(new EpubCharAnchor(0, 0, 0), new EpubCharAnchor(0, 0, 0));
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestText(getFirstPagePoint(pt));
        }
        if (inSecondPage(pt)) {
            return this.mSecondPageDrawable.hitTestText(getSecondPagePoint(pt));
        }
        return new EpubTextAnchor(new EpubCharAnchor(0, 0, 0), new EpubCharAnchor(0, 0, 0));
    }

    /**
     * Indices are numbered across the spread in reading order: a hit on the second page is shifted
     * by the first page's illustration count. Example: first page has 3 illustrations and the
     * second page hits its index 1, so the result is 4. -1 means no hit.
     */
    public int hitTestIllustration(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestIllustration(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int illustrationIndex = this.mSecondPageDrawable.hitTestIllustration(getSecondPagePoint(pt));
        return illustrationIndex >= 0 ? illustrationIndex + this.mFirstPageDrawable.getIllustrationCount() : -1;
    }

    /**
     * Same numbering as hitTestIllustration, and the shift uses the illustration count because
     * active illustrations share that index space.
     */
    public int hitTestActiveIllustration(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestActiveIllustration(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int illustrationIndex = this.mSecondPageDrawable.hitTestActiveIllustration(getSecondPagePoint(pt));
        return illustrationIndex >= 0 ? illustrationIndex + this.mFirstPageDrawable.getIllustrationCount() : -1;
    }

    /**
     * Second-page poster hits are shifted by the first page's poster count; -1 when not ready or
     * missed.
     */
    public int hitTestPoster(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestPoster(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int posterIndex = this.mSecondPageDrawable.hitTestPoster(getSecondPagePoint(pt));
        return posterIndex >= 0 ? posterIndex + this.mFirstPageDrawable.getPosterCount() : -1;
    }

    /**
     * Same offset scheme as the other hit tests, using the first page's comic frame count.
     */
    public int hitTestComicFrame(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestComicFrame(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int comicFrameIndex = this.mSecondPageDrawable.hitTestComicFrame(getSecondPagePoint(pt));
        return comicFrameIndex >= 0 ? comicFrameIndex + this.mFirstPageDrawable.getComicFrameCount() : -1;
    }

    /**
     * The thickness is passed through unchanged to whichever half contains the point; a
     * second-page result is shifted by the first page's footnote count.
     */
    public int hitTestFootnote(Point pt, int thickness) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestFootnote(getFirstPagePoint(pt), thickness);
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int footnoteIndex = this.mSecondPageDrawable.hitTestFootnote(getSecondPagePoint(pt), thickness);
        return footnoteIndex >= 0 ? footnoteIndex + this.mFirstPageDrawable.getFootnoteCount() : -1;
    }

    /**
     * Second-page media hits are offset by the first page's media count.
     */
    public int hitTestMedia(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestMedia(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int mediaIndex = this.mSecondPageDrawable.hitTestMedia(getSecondPagePoint(pt));
        return mediaIndex >= 0 ? mediaIndex + this.mFirstPageDrawable.getMediaCount() : -1;
    }

    /**
     * Second-page gallery hits are offset by the first page's gallery count.
     */
    public int hitTestGallery(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestGallery(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int galleryIndex = this.mSecondPageDrawable.hitTestGallery(getSecondPagePoint(pt));
        return galleryIndex >= 0 ? galleryIndex + this.mFirstPageDrawable.getGalleryCount() : -1;
    }

    /**
     * Looks up by text range instead of position: the first page is searched first, and a
     * second-page match is shifted by the first page's gallery count.
     */
    public int hitTestGallery(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        int galleryIndex = this.mFirstPageDrawable.hitTestGallery(range);
        if (galleryIndex >= 0) {
            return galleryIndex;
        }
        galleryIndex = this.mSecondPageDrawable.hitTestGallery(range);
        if (galleryIndex >= 0) {
            return this.mFirstPageDrawable.getGalleryCount() + galleryIndex;
        }
        return -1;
    }

    /**
     * Second-page callout hits are offset by the first page's callout count.
     */
    public int hitTestMultiCallout(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestMultiCallout(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int multiCalloutIndex = this.mSecondPageDrawable.hitTestMultiCallout(getSecondPagePoint(pt));
        return multiCalloutIndex >= 0 ? multiCalloutIndex + this.mFirstPageDrawable.getMultiCalloutCount() : -1;
    }

    /**
     * Second-page preformatted-text hits are offset by the first page's count of such blocks.
     */
    public int hitTestPreformattedText(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return -1;
        }
        if (inFirstPage(pt)) {
            return this.mFirstPageDrawable.hitTestPreformattedText(getFirstPagePoint(pt));
        }
        if (!inSecondPage(pt)) {
            return -1;
        }
        int preformattedTextIndex = this.mSecondPageDrawable.hitTestPreformattedText(getSecondPagePoint(pt));
        return preformattedTextIndex >= 0 ? preformattedTextIndex + this.mFirstPageDrawable.getPreformattedTextCount() : -1;
    }

    /**
     * The spread's own coordinates are treated as its page coordinates, so the four transforms
     * only return copies of their input.
     */
    public Point transformPointToPage(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        return new Point(pt);
    }

    public Rect transformRectToPage(Rect bounds) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect(bounds);
    }

    public Point transformPointFromPage(Point pt) {
        Debugger.get().assertTrue(checkAccess());
        return new Point(pt);
    }

    public Rect transformRectFromPage(Rect bounds) {
        Debugger.get().assertTrue(checkAccess());
        return new Rect(bounds);
    }

    /**
     * Reverses the index numbering used by the hit tests. Example: the first page has 2
     * illustrations, so index 3 maps to index 1 on the second page. Any index at or above the
     * first page's count goes to the second page with that count subtracted.
     */
    public Illustration getIllustration(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getIllustrationCount()) {
            return this.mFirstPageDrawable.getIllustration(index);
        }
        return this.mSecondPageDrawable.getIllustration(index - this.mFirstPageDrawable.getIllustrationCount());
    }

    /**
     * Same split as getIllustration, using poster counts.
     */
    public Poster getPoster(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getPosterCount()) {
            return this.mFirstPageDrawable.getPoster(index);
        }
        return this.mSecondPageDrawable.getPoster(index - this.mFirstPageDrawable.getPosterCount());
    }

    /**
     * Same split as getIllustration, using footnote counts.
     */
    public Footnote getFootnote(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getFootnoteCount()) {
            return this.mFirstPageDrawable.getFootnote(index);
        }
        return this.mSecondPageDrawable.getFootnote(index - this.mFirstPageDrawable.getFootnoteCount());
    }

    /**
     * Same split as getIllustration, using media counts.
     */
    public Media getMedia(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getMediaCount()) {
            return this.mFirstPageDrawable.getMedia(index);
        }
        return this.mSecondPageDrawable.getMedia(index - this.mFirstPageDrawable.getMediaCount());
    }

    /**
     * Copies the half's rect before offsetting it, so the half's own rect is left unchanged, then
     * moves it into spread coordinates.
     */
    public Rect getIllustrationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getIllustrationCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getIllustrationBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getIllustrationBounds(index - this.mFirstPageDrawable.getIllustrationCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using poster counts.
     */
    public Rect getPosterBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getPosterCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getPosterBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getPosterBounds(index - this.mFirstPageDrawable.getPosterCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using footnote counts.
     */
    public Rect getFootnoteBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getFootnoteCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getFootnoteBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getFootnoteBounds(index - this.mFirstPageDrawable.getFootnoteCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using media counts.
     */
    public Rect getMediaBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getMediaCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getMediaBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getMediaBounds(index - this.mFirstPageDrawable.getMediaCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Reads the volatile flag directly and does not wait, so it can be called before assembly; the
     * chapter shown is the first page's.
     */
    public String getChapterName() {
        if (!this.mIsAssembled) {
            return "";
        }
        return this.mFirstPageDrawable.getChapterName();
    }

    /**
     * Concatenates first then second page text in reading order.
     */
    public String getOriginalTextContent() {
        Debugger.get().assertTrue(checkAccess());
        return waitForReady() ? this.mFirstPageDrawable.getOriginalTextContent() + this.mSecondPageDrawable.getOriginalTextContent() : "";
    }

    /**
     * When the range touches both pages, each half receives the range clipped by an intersection
     * and the two texts are joined first then second; a range touching only one page goes to that
     * page unclipped. Null or empty ranges yield an empty string.
     */
    public String getOriginalTextContent(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (waitForReady() && !(range == null || range.isEmpty())) {
            if (getFirstPageAnchor().intersects(range) && getSecondPageAnchor().intersects(range)) {
                EpubTextAnchor totalRange = (EpubTextAnchor) range;
                EpubTextAnchor firstPageRange = EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getFirstPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
                EpubTextAnchor secondPageRange = EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
                return getFirstPageDrawable().getOriginalTextContent(firstPageRange) + getSecondPageDrawable().getOriginalTextContent(secondPageRange);
            }
            if (getFirstPageAnchor().intersects(range)) {
                return this.mFirstPageDrawable.getOriginalTextContent(range);
            }
            if (getSecondPageAnchor().intersects(range)) {
                return this.mSecondPageDrawable.getOriginalTextContent(range);
            }
            return "";
        }
        return "";
    }

    public String getTextContent() {
        Debugger.get().assertTrue(checkAccess());
        return waitForReady() ? this.mFirstPageDrawable.getTextContent() + this.mSecondPageDrawable.getTextContent() : "";
    }

    /**
     * When the range touches both pages, each half receives only the part inside its own page
     * anchor; otherwise the single touching page gets the whole range.
     */
    public String getTextContent(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (waitForReady() && !(range == null || range.isEmpty())) {
            if (getFirstPageAnchor().intersects(range) && getSecondPageAnchor().intersects(range)) {
                EpubTextAnchor totalRange = (EpubTextAnchor) range;
                return this.mFirstPageDrawable.getTextContent(EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()))) + this.mSecondPageDrawable.getTextContent(EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor())));
            }
            if (getFirstPageAnchor().intersects(range)) {
                return this.mFirstPageDrawable.getTextContent(range);
            }
            if (getSecondPageAnchor().intersects(range)) {
                return this.mSecondPageDrawable.getTextContent(range);
            }
            return "";
        }
        return "";
    }

    /**
     * Non-blocking. A range spanning both pages is clipped per page, each half's bounds are moved
     * into spread coordinates, and the union is returned; a one-page range goes to that page only.
     */
    public Rect getTextBounds(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect();
        }
        if (range == null || range.isEmpty()) {
            return new Rect();
        }
        if (getFirstPageAnchor().intersects(range) && getSecondPageAnchor().intersects(range)) {
            EpubTextAnchor totalRange = (EpubTextAnchor) range;
            EpubTextAnchor firstPageRange = EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()));
            EpubTextAnchor secondPageRange = EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
            Rect firstBounds = this.mFirstPageDrawable.getTextBounds(firstPageRange);
            Rect secondBounds = this.mSecondPageDrawable.getTextBounds(secondPageRange);
            transformFirstPageRects(firstBounds);
            transformSecondPageRects(secondBounds);
            Rect bounds = new Rect(firstBounds);
            bounds.union(secondBounds);
            return bounds;
        } else if (getFirstPageAnchor().intersects(range)) {
            Rect bounds = this.mFirstPageDrawable.getTextBounds(range);
            transformFirstPageRects(bounds);
            return bounds;
        } else if (!getSecondPageAnchor().intersects(range)) {
            return new Rect();
        } else {
            Rect bounds = this.mSecondPageDrawable.getTextBounds(range);
            transformSecondPageRects(bounds);
            return bounds;
        }
    }

    /**
     * Rects from the first page come before those from the second, each already moved into spread
     * coordinates.
     */
    public Rect[] getTextRects(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (!isReady()) {
            return new Rect[0];
        }
        if (range == null || range.isEmpty()) {
            return new Rect[0];
        }
        if (getFirstPageAnchor().intersects(range) && getSecondPageAnchor().intersects(range)) {
            EpubTextAnchor totalRange = (EpubTextAnchor) range;
            EpubTextAnchor firstPageRange = EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getFirstPageAnchor().getStartAnchor(), getFirstPageAnchor().getEndAnchor()));
            EpubTextAnchor secondPageRange = EpubTextAnchor.intersect(totalRange, new EpubTextAnchor(getSecondPageAnchor().getStartAnchor(), getSecondPageAnchor().getEndAnchor()));
            Rect[] firstRects = this.mFirstPageDrawable.getTextRects(firstPageRange);
            Rect[] secondRects = this.mSecondPageDrawable.getTextRects(secondPageRange);
            transformFirstPageRects(firstRects);
            transformSecondPageRects(secondRects);
            Rect[] bounds = new Rect[(firstRects.length + secondRects.length)];
            System.arraycopy(firstRects, 0, bounds, 0, firstRects.length);
            System.arraycopy(secondRects, 0, bounds, firstRects.length, secondRects.length);
            return bounds;
        } else if (getFirstPageAnchor().intersects(range)) {
            Rect[] bounds = this.mFirstPageDrawable.getTextRects(range);
            transformFirstPageRects(bounds);
            return bounds;
        } else if (!getSecondPageAnchor().intersects(range)) {
            return new Rect[0];
        } else {
            Rect[] bounds = this.mSecondPageDrawable.getTextRects(range);
            transformSecondPageRects(bounds);
            return bounds;
        }
    }

    /**
     * Checks the first page before the second, so a range touching both takes its start from the
     * first page.
     */
    public Point getTextStartPoint(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (getFirstPageAnchor().intersects(range)) {
            return transformFirstPagePoint(this.mFirstPageDrawable.getTextStartPoint(range));
        }
        if (getSecondPageAnchor().intersects(range)) {
            return transformSecondPagePoint(this.mSecondPageDrawable.getTextStartPoint(range));
        }
        return new Point();
    }

    /**
     * Checks the second page first, so a range touching both takes its end from the second page,
     * mirroring getTextStartPoint.
     */
    public Point getTextEndPoint(TextAnchor range) {
        Debugger.get().assertTrue(checkAccess());
        if (getSecondPageAnchor().intersects(range)) {
            return transformSecondPagePoint(this.mSecondPageDrawable.getTextEndPoint(range));
        }
        if (getFirstPageAnchor().intersects(range)) {
            return transformFirstPagePoint(this.mFirstPageDrawable.getTextEndPoint(range));
        }
        return new Point();
    }

    /**
     * Same split as getIllustration, using gallery counts.
     */
    public Gallery getGallery(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getGalleryCount()) {
            return this.mFirstPageDrawable.getGallery(index);
        }
        return this.mSecondPageDrawable.getGallery(index - this.mFirstPageDrawable.getGalleryCount());
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using gallery counts.
     */
    public Rect getGalleryBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getGalleryCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getGalleryBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getGalleryBounds(index - this.mFirstPageDrawable.getGalleryCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Image area of a gallery, split and offset like getGalleryBounds.
     */
    public Rect getGalleryImageBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getGalleryCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getGalleryImageBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getGalleryImageBounds(index - this.mFirstPageDrawable.getGalleryCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Navigation area of a gallery, split and offset like getGalleryBounds.
     */
    public Rect getGalleryNavigationBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getGalleryCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getGalleryNavigationBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getGalleryNavigationBounds(index - this.mFirstPageDrawable.getGalleryCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Same split as getIllustration, using callout counts.
     */
    public MultiCallout getMultiCallout(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getMultiCalloutCount()) {
            return this.mFirstPageDrawable.getMultiCallout(index);
        }
        return this.mSecondPageDrawable.getMultiCallout(index - this.mFirstPageDrawable.getMultiCalloutCount());
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using callout counts.
     */
    public Rect getMultiCalloutBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getMultiCalloutCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getMultiCalloutBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getMultiCalloutBounds(index - this.mFirstPageDrawable.getMultiCalloutCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Navigation rect of a callout, split and offset like getMultiCalloutBounds.
     */
    public Rect getMultiCalloutNavigationRect(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getMultiCalloutCount()) {
            Rect navigationRect = new Rect(this.mFirstPageDrawable.getMultiCalloutNavigationRect(index));
            transformFirstPageRects(navigationRect);
            return navigationRect;
        }
        Rect navigationRect2 = new Rect(this.mSecondPageDrawable.getMultiCalloutNavigationRect(index - this.mFirstPageDrawable.getMultiCalloutCount()));
        transformSecondPageRects(navigationRect2);
        return navigationRect2;
    }

    /**
     * Same split as getIllustration, using GIF counts.
     */
    public GifImage getGifImage(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getGifImageCount()) {
            return this.mFirstPageDrawable.getGifImage(index);
        }
        return this.mSecondPageDrawable.getGifImage(index - this.mFirstPageDrawable.getGifImageCount());
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using GIF counts.
     */
    public Rect getGifImageBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getGifImageCount()) {
            Rect gifImageBounds = new Rect(this.mFirstPageDrawable.getGifImageBounds(index));
            transformFirstPageRects(gifImageBounds);
            return gifImageBounds;
        }
        Rect gifImageBounds2 = new Rect(this.mSecondPageDrawable.getGifImageBounds(index - this.mFirstPageDrawable.getGifImageCount()));
        transformSecondPageRects(gifImageBounds2);
        return gifImageBounds2;
    }

    /**
     * Same split as getIllustration, using preformatted-text counts.
     */
    public PreformattedText getPreformattedText(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return null;
        }
        if (index < this.mFirstPageDrawable.getPreformattedTextCount()) {
            return this.mFirstPageDrawable.getPreformattedText(index);
        }
        return this.mSecondPageDrawable.getPreformattedText(index - this.mFirstPageDrawable.getPreformattedTextCount());
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using preformatted-text counts.
     */
    public Rect getPreformattedTextBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getPreformattedTextCount()) {
            Rect bounds = new Rect(this.mFirstPageDrawable.getPreformattedTextBounds(index));
            transformFirstPageRects(bounds);
            return bounds;
        }
        Rect bounds2 = new Rect(this.mSecondPageDrawable.getPreformattedTextBounds(index - this.mFirstPageDrawable.getPreformattedTextCount()));
        transformSecondPageRects(bounds2);
        return bounds2;
    }

    /**
     * Same split and copy-then-offset as getIllustrationBounds, using comic frame counts.
     */
    public Rect getComicFrameBounds(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return new Rect();
        }
        if (index < this.mFirstPageDrawable.getComicFrameCount()) {
            Rect firstBounds = new Rect(this.mFirstPageDrawable.getComicFrameBounds(index));
            transformFirstPageRects(firstBounds);
            return firstBounds;
        }
        Rect bounds = new Rect(this.mSecondPageDrawable.getComicFrameBounds(index - this.mFirstPageDrawable.getComicFrameCount()));
        transformSecondPageRects(bounds);
        return bounds;
    }

    /**
     * Maps a spread-wide frame index to the owning half and returns that half's own answer; -1
     * when not ready.
     */
    public int getComicFrameIndexInThread(int index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return -1;
        }
        if (index < this.mFirstPageDrawable.getComicFrameCount()) {
            return this.mFirstPageDrawable.getComicFrameIndexInThread(index);
        }
        return this.mSecondPageDrawable.getComicFrameIndexInThread(index - this.mFirstPageDrawable.getComicFrameCount());
    }

    /**
     * A new list holding the first page's entries followed by the second's; an immutable empty
     * list when not ready.
     */
    public List<EpubResource> listUnboundResources() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return Collections.emptyList();
        }
        List<EpubResource> result = new ArrayList();
        List<EpubResource> epubResources1 = this.mFirstPageDrawable.listUnboundResources();
        List<EpubResource> epubResources2 = this.mSecondPageDrawable.listUnboundResources();
        result.addAll(epubResources1);
        result.addAll(epubResources2);
        return result;
    }

    /**
     * Built the same way as listUnboundResources, first page entries first.
     */
    public List<EpubResource> listMissingResources() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForReady()) {
            return Collections.emptyList();
        }
        List<EpubResource> result = new ArrayList();
        List<EpubResource> epubResources1 = this.mFirstPageDrawable.listMissingResources();
        List<EpubResource> epubResources2 = this.mSecondPageDrawable.listMissingResources();
        result.addAll(epubResources1);
        result.addAll(epubResources2);
        return result;
    }

    public boolean isAssembled() {
        Debugger.get().assertTrue(checkAccess());
        return this.mIsAssembled;
    }

    public EpubSinglePageDrawable getFirstPageDrawable() {
        Debugger.get().assertTrue(checkAccess());
        return this.mFirstPageDrawable;
    }

    public EpubSinglePageDrawable getSecondPageDrawable() {
        Debugger.get().assertTrue(checkAccess());
        return this.mSecondPageDrawable;
    }

    /**
     * Resolves the first page to the left or right half by identity with the left drawable, and
     * defaults to the left half before assembly. It returns the stored rect itself; getClipBounds
     * wraps it in a new Rect before handing it out.
     */
    public Rect getFirstPageBounds() {
        return isAssembled() ? this.mFirstPageDrawable == this.mLeftPageDrawable ? this.mLeftPageBounds : this.mRightPageBounds : this.mLeftPageBounds;
    }

    /**
     * Mirror of getFirstPageBounds, defaulting to the right half before assembly.
     */
    public Rect getSecondPageBounds() {
        return isAssembled() ? this.mFirstPageDrawable == this.mLeftPageDrawable ? this.mRightPageBounds : this.mLeftPageBounds : this.mRightPageBounds;
    }

    /**
     * Only acts on ready halves; before then there is no page cache in the halves to drop.
     */
    protected void discardPageCache() {
        if (isReady()) {
            this.mFirstPageDrawable.discardPageCache();
            this.mSecondPageDrawable.discardPageCache();
        }
    }

    /**
     * Draws each half independently. A half that is missing or not ready gets the shared
     * background drawable in its bounds and contributes 2 to the result; a ready half is sized to
     * its bounds, drawn, and contributes its own drawing result. The two values are ORed together.
     */
    protected int doDraw(Canvas canvas, long millisTime) {
        int i;
        if (this.mFirstPageDrawable == null || !this.mFirstPageDrawable.isReady()) {
            // The background drawable is shared, so its bounds must be set right before each draw;
            // the second half resets them for itself.
            this.mRenderParams.mBackgroundDrawable.setBounds(getFirstPageBounds());
            this.mRenderParams.mBackgroundDrawable.draw(canvas);
            i = 2;
        } else {
            this.mFirstPageDrawable.setBounds(getFirstPageBounds());
            this.mFirstPageDrawable.draw(canvas, millisTime);
            i = this.mFirstPageDrawable.getDrawingResult();
        }
        if (this.mSecondPageDrawable == null || !this.mSecondPageDrawable.isReady()) {
            this.mRenderParams.mBackgroundDrawable.setBounds(getSecondPageBounds());
            this.mRenderParams.mBackgroundDrawable.draw(canvas);
            return i | 2;
        }
        this.mSecondPageDrawable.setBounds(getSecondPageBounds());
        this.mSecondPageDrawable.draw(canvas, millisTime);
        return i | this.mSecondPageDrawable.getDrawingResult();
    }

    /**
     * Splits the new bounds at the horizontal center. Example: bounds (0,0,1000,800) give left
     * (0,0,500,800) and right (500,0,1000,800). New Rect objects replace the old ones, so rects
     * handed out earlier keep their old values.
     */
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        this.mLeftPageBounds = new Rect(bounds.left, bounds.top, bounds.centerX(), bounds.bottom);
        this.mRightPageBounds = new Rect(bounds.centerX(), bounds.top, bounds.right, bounds.bottom);
    }

    /**
     * A spread is two page widths wide, so the base intrinsic width is doubled.
     */
    public int getIntrinsicWidth() {
        Debugger.get().assertTrue(checkAccess());
        return super.getIntrinsicWidth() * 2;
    }

    /**
     * The taller half sets the height once both halves are ready; before that the base height is
     * used.
     */
    public int getIntrinsicHeight() {
        Debugger.get().assertTrue(checkAccess());
        if (isReady()) {
            return Math.max(this.mFirstPageDrawable.getIntrinsicHeight(), this.mSecondPageDrawable.getIntrinsicHeight());
        }
        return super.getIntrinsicHeight();
    }

    /**
     * Rect.contains treats the right and bottom edges as outside, so a point exactly on the center
     * line belongs to the right half.
     */
    private boolean inFirstPage(Point pt) {
        return getFirstPageBounds().contains(pt.x, pt.y);
    }

    private boolean inSecondPage(Point pt) {
        return getSecondPageBounds().contains(pt.x, pt.y);
    }

    /**
     * Screen-position test that ignores reading order, used by the drag form of hitTestText.
     */
    private boolean inLeftPage(Point pt) {
        return this.mLeftPageBounds.contains(pt.x, pt.y);
    }

    private boolean inRightPage(Point pt) {
        return this.mRightPageBounds.contains(pt.x, pt.y);
    }

    /**
     * Moves page-local rects into spread coordinates in place. Example: the second page sits on
     * the right with left edge 500, so (10,20,110,60) becomes (510,20,610,60).
     */
    private void transformFirstPageRects(Rect... rects) {
        Rect bounds = getFirstPageBounds();
        for (Rect rect : rects) {
            rect.offset(bounds.left, bounds.top);
        }
    }

    private void transformSecondPageRects(Rect... rects) {
        Rect bounds = getSecondPageBounds();
        for (Rect rect : rects) {
            rect.offset(bounds.left, bounds.top);
        }
    }

    /**
     * Returns a new point moved from first-page-local into spread coordinates.
     */
    private Point transformFirstPagePoint(Point pt) {
        Rect bounds = getFirstPageBounds();
        return new Point(pt.x + bounds.left, pt.y + bounds.top);
    }

    private Point transformSecondPagePoint(Point pt) {
        Rect bounds = getSecondPageBounds();
        return new Point(pt.x + bounds.left, pt.y + bounds.top);
    }

    /**
     * Inverse of transformFirstPagePoint. Example: spread point (700,300) on a right-hand first
     * page with left edge 500 becomes page point (200,300).
     */
    private Point getFirstPagePoint(Point pt) {
        Rect bounds = getFirstPageBounds();
        return new Point(pt.x - bounds.left, pt.y - bounds.top);
    }

    private Point getSecondPagePoint(Point pt) {
        Rect bounds = getSecondPageBounds();
        return new Point(pt.x - bounds.left, pt.y - bounds.top);
    }

    /**
     * Converts by screen position rather than reading order, to pair with inLeftPage in
     * hitTestText.
     */
    private Point getLeftPagePoint(Point pt) {
        return new Point(pt.x - this.mLeftPageBounds.left, pt.y - this.mLeftPageBounds.top);
    }

    private Point getRightPagePoint(Point pt) {
        return new Point(pt.x - this.mRightPageBounds.left, pt.y - this.mRightPageBounds.top);
    }

    /**
     * The cast relies on each half holding a single-page anchor; callers in this class use it only
     * after readiness has been checked, except the text start and end point lookups.
     */
    private EpubSinglePageAnchor getFirstPageAnchor() {
        return (EpubSinglePageAnchor) this.mFirstPageDrawable.getPageAnchor();
    }

    private EpubSinglePageAnchor getSecondPageAnchor() {
        return (EpubSinglePageAnchor) this.mSecondPageDrawable.getPageAnchor();
    }
}
