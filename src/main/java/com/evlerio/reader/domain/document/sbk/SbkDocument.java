/*
 * Serves a document whose pages are paragraphs of chapters taken from a manifest, and lays them
 * out on background threads. Each open, layout change or close appends a typesetting context to a
 * shared queue: the oldest context is the one being worked on and the newest answers callers'
 * queries. A typesetting thread attaches content to the oldest context, resolves queued page
 * requests and paginates chapters while idle. An observing thread hands results back, turns weak
 * page anchors strong, and retires the oldest context once a newer one waits and nothing uses it.
 * Closing appends a sentinel context that stops both threads.
 */
package com.evlerio.reader.domain.document.sbk;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.ComicFrame;
import com.evlerio.reader.domain.document.ComicThread;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.EmbeddedStream;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.FootnoteStyle;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.TypesettingContext;
import com.evlerio.reader.domain.document.WritingDirection;
import com.evlerio.reader.domain.document.WritingType;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Also acts as the PageListener passed to every drawable built in getPageDrawable, so a drawable's
 * typesetting and render-failure events are forwarded to this document's own listeners.
 */
public class SbkDocument extends Document implements PageListener {
    /**
     * Content of the most recently activated context. It is replaced by the typesetting thread
     * each time it switches contexts, and it stays null until the first open succeeds on that
     * thread.
     */
    private SbkContent mSbkContent;

    /**
     * Queue of typesetting contexts, guarded by this object's monitor. The first element is the
     * one both threads work on and the last is the one callers query. After the first open it
     * keeps at least one element, because only the observing thread removes contexts, and only
     * while a newer one is behind them.
     */
    private final LinkedList<SbkTypesettingContext> mTypesettingContextList;

    /**
     * mDoTypesetting is handed to every new context and released whenever a context is queued,
     * which wakes the typesetting thread. mDoObserving is released by the typesetting thread
     * around each step so the observing thread can deliver results. Both start with no permits.
     */
    private final Semaphore mDoTypesetting;
    private final Semaphore mDoObserving;
    private final Thread mTypesettingThread;
    private final Thread mObservingThread;
    /**
     * Set by the typesetting thread while one request runs, so that the observing thread polls
     * every 10 ms instead of blocking until the next permit.
     */
    private boolean mIsTypesetting;
    /**
     * Time of the last finished request or restored pagination. Idle pretypesetting starts only
     * once more than 2000 ms have passed since then.
     */
    private long mLastTypesettingTime;
    /**
     * Layout object shared by the contexts queued on the first open. The idle pretypesetting check
     * compares against this exact object, so no background pagination runs until setLayoutParams
     * installs a different object.
     */
    private final SbkLayoutParams mInitialLayoutParams;
    private SbkRenderParams mRenderParams;

    private final SbkDocumentCallback mSbkCallback;

    /**
     * Single worker thread that doCloseDocument shuts down and waits for before it releases the
     * content.
     */
    private final ExecutorService mAsyncOperationExecutor;

    /**
     * The threads are only created here. The first call to open starts the typesetting thread, and
     * that thread starts the observing thread once the first content has opened.
     */
    public SbkDocument(SbkDocumentCallback callback) {
        Debugger.get().assertTrue(checkAccess());

        mTypesettingContextList = new LinkedList<SbkTypesettingContext>();
        mDoTypesetting = new Semaphore(0);
        mDoObserving = new Semaphore(0);
        mIsTypesetting = false;
        mLastTypesettingTime = 0;
        mAsyncOperationExecutor = Executors.newSingleThreadExecutor();

        mSbkCallback = callback;
        mSbkContent = null;
        mInitialLayoutParams = new SbkLayoutParams();

        mRenderParams = new SbkRenderParams();

        mTypesettingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                typesettingThreadCore();
            }
        });
        mObservingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                observingThreadCore();
            }
        });
    }

    @Override
    public File getContentFile() {
        Debugger.get().assertTrue(checkAccess());
        // Getters that read mSbkContent first wait for the open to complete and return an empty
        // value (null or 0) when waitForOpen reports failure.
        if (!waitForOpen()) {
            return null;
        }
        return mSbkContent.getContentFile();
    }

    @Override
    public long getContentBytes() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }
        return mSbkContent.getContentBytes();
    }

    @Override
    public WritingType getWritingType() {
        Debugger.get().assertTrue(checkAccess());
        // These layout facts are fixed for this format: normal writing, characters left to right
        // within lines stacked top to bottom, and no footnotes.
        return WritingType.NORMAL;
    }

    @Override
    public WritingDirection getCharDirection() {
        Debugger.get().assertTrue(checkAccess());
        return WritingDirection.LEFT_TO_RIGHT;
    }

    @Override
    public WritingDirection getLineDirection() {
        Debugger.get().assertTrue(checkAccess());
        return WritingDirection.TOP_TO_BOTTOM;
    }

    @Override
    public FootnoteStyle getFootnoteStyle() {
        Debugger.get().assertTrue(checkAccess());
        return FootnoteStyle.NONE;
    }

    @Override
    public long getPageCount() {
        Debugger.get().assertTrue(checkAccess());

        synchronized (this) {
            // The count comes from the newest context, even while the typesetting thread is still
            // working on an older one.
            return mTypesettingContextList.getLast().getPageCount();
        }
    }

    public long getChapterPageCount(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());

        // A negative count from the context means the chapter has not been paginated yet. It is
        // reported as 0, just like a document with no chapters or one that failed to open.
        long chapterCount = getChapterCount();
        if (chapterCount <= 0) {
            return 0;
        }

        SbkTypesettingContext attachedTypesettingContext = getLastTypesettingContext();
        long chapterPageCount = getPageCountOfChapter(attachedTypesettingContext, chapterIndex);
        if (chapterPageCount < 0) {
            return 0;
        }
        return chapterPageCount;
    }

    @Override
    public int getIntrinsicPageCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }

        // Intrinsic page numbering is not provided: the result is -1 once the document is open and
        // 0 if the open failed.
        return -1;
    }

    @Override
    public long getPageIndex(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        // The anchor must be made strong and waited on so that its start char anchor exists. The
        // index is then computed in the newest context, which may differ from the anchor's own.
        // The result is -1 when the anchor cannot be made strong.
        if (makeAnchorStrong(pageAnchor) && pageAnchor.waitForStrong()) {
            SbkCharAnchor sbkCharAnchor = (SbkCharAnchor) pageAnchor.getStartAnchor();
            return getLastTypesettingContext().calcPageIndex(sbkCharAnchor.getChapterIndex(), sbkCharAnchor.getParaIndex(), sbkCharAnchor.getAtomIndex());
        }
        return -1;
    }

    @Override
    public float getPretypesettingProgress() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }

        SbkTypesettingContext attachedTypesettingContext = getLastTypesettingContext();
        SbkContent attachedContent = attachedTypesettingContext.getAttachedContent();
        if (attachedContent == null) {
            return 0;
        }
        // Returns the share of chapters already paginated in the newest context, as a percentage:
        // 3 of 12 chapters gives 25.
        return ((float) attachedTypesettingContext.mPretypesettedChapterCount / attachedContent.getChapterCount()) * 100;
    }

    @Override
    public boolean getIsClosed() {
        Debugger.get().assertTrue(checkAccess());
        return mClosed;
    }

    @Override
    public boolean getIsWritingVertically() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public SbkContentTable getContentTable() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return (SbkContentTable) mSbkContent.getContentTable();
    }

    @Override
    public DocOpenParams getOpenParams() {
        Debugger.get().assertTrue(checkAccess());
        SbkTypesettingContext attachedTypesettingContext = getLastTypesettingContext();
        return attachedTypesettingContext == null ? null : attachedTypesettingContext.getOpenParams();
    }

    @Override
    public boolean isLayoutPending() {
        Debugger.get().assertTrue(checkAccess());

        synchronized (this) {
            // More than one context means a newer open, layout change or close is queued behind
            // the context the threads are working on.
            return mTypesettingContextList.size() > 1;
        }
    }

    @Override
    public boolean isLayoutBlocked() {
        Debugger.get().assertTrue(checkAccess());
        // Delegates to SbkTypesettingContextImpl.isBlocked on the newest context.
        return getLastTypesettingContext().isBlocked();
    }

    @Override
    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());

        synchronized (this) {
            return mTypesettingContextList.getLast().getLayoutParams();
        }
    }

    @Override
    public void setLayoutParams(DocLayoutParams params) {
        Debugger.get().assertTrue(checkAccess());

        synchronized (this) {
            SbkTypesettingContext lastTypesettingContext = getLastTypesettingContext();
            // An equal layout queues nothing, but the permit is released either way. A new layout
            // is wrapped in a fresh SbkLayoutParams object, and the typesetting thread relies on
            // that new object to tell a layout change apart from a reopen.
            if (!lastTypesettingContext.getLayoutParams().equals(params)) {
                SbkTypesettingContext typesettingContext = new SbkTypesettingContextImpl(
                    lastTypesettingContext.getOpenParams(), new SbkLayoutParams(
                    (SbkLayoutParams) params), mDoTypesetting);
                mTypesettingContextList.addLast(typesettingContext);
            }
        }
        mDoTypesetting.release();
    }

    @Override
    public SbkRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());

        return mRenderParams;
    }

    @Override
    public void setRenderParams(DocRenderParams params) {
        Debugger.get().assertTrue(checkAccess());

        // Only SbkRenderParams are accepted here; any other type fails the cast.
        mRenderParams = (SbkRenderParams) params;
    }

    @Override
    public ComicThread getComicThread() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return mSbkContent.getComicThread();
    }

    @Override
    public EmbeddedStream getEmbeddedFileStream(String fileName) {
        return null;
    }

    @Override
    public boolean hasAudioText() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public AudioText[] getAudioTexts() {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public void open(DocOpenParams openParams) {
        Debugger.get().assertFalse(mClosed);
        if (mClosed) {
            return;
        }

        // First open: the list is seeded with the placeholder layout and the typesetting thread is
        // started to perform the actual open. No lock is taken because neither background thread
        // is running yet.
        if (mTypesettingThread.getState() == Thread.State.NEW) {
            SbkTypesettingContext typesettingContext = new SbkTypesettingContextImpl(
                (SbkOpenParams) openParams, mInitialLayoutParams, mDoTypesetting);
            mTypesettingContextList.addLast(typesettingContext);
            mTypesettingThread.start();
        } else {
            // A later open reuses the newest context's layout object. The typesetting thread reads
            // this as a content change and compares manifests instead of repaginating for a new
            // layout.
            synchronized (this) {
                SbkTypesettingContext lastTypesettingContext = getLastTypesettingContext();
                SbkTypesettingContext typesettingContext = new SbkTypesettingContextImpl(
                    (SbkOpenParams) openParams, lastTypesettingContext.getLayoutParams(),
                    mDoTypesetting);
                mTypesettingContextList.addLast(typesettingContext);
            }
            mDoTypesetting.release();
        }
    }

    /**
     * Each chapter gets an equal share of the range, and each page a share of that by paragraph.
     * For example, with 10 chapters, chapter 3, paragraph 4 of 8 gives 0.3 + (5 / 8) * 0.1 =
     * 0.3625. Chapter 0 starts at 0.
     */
    @Override
    public float getPagePosition(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        if (makeAnchorStrong(pageAnchor) && pageAnchor.waitForStrong()) {
            SbkContent sbkContent = mSbkContent;
            SbkCharAnchor anchor0 = (SbkCharAnchor) pageAnchor.getStartAnchor();
            long chapterIndex = anchor0.getChapterIndex();
            float chapterPageSpan = 1.0f / sbkContent.getChapterCount();
            float chapterPageStart = chapterIndex / (float) sbkContent.getChapterCount();
            float chapterPageOffset;
            SbkChapterItem chapterItem = sbkContent.getChapterItem(chapterIndex);
            // A missing or empty chapter counts as one paragraph. A non-empty chapter item with
            // zero paragraphs maps to the end of its span.
            long paraCount = chapterItem == null || chapterItem.isEmpty() ? 1 : chapterItem.getParaCount();
            if (paraCount == 0) {
                chapterPageOffset = 1.0f;
            } else {
                chapterPageOffset = (float) (anchor0.getParaIndex() + 1) / paraCount;
            }
            // Clamping keeps an out-of-range paragraph index inside its own chapter's span, so the
            // position never spills into the next chapter's share.
            chapterPageOffset = Math.max(0, Math.min(1, chapterPageOffset)) * chapterPageSpan;
            return chapterPageStart + chapterPageOffset;
        }
        // Anchors that cannot be made strong map to position 0.
        return 0;
    }

    @Override
    public PageAnchor getPageAnchor(PageAnchor anchor, int offset) {
        Debugger.get().assertTrue(checkAccess());

        // The result is always built on the newest context and refers back to the given anchor
        // with the given offset. doTypesetting later resolves its position from that reference.
        SbkTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        if (anchor instanceof SbkSinglePageAnchor) {
            SbkSinglePageAnchor sbkAnchor = (SbkSinglePageAnchor) anchor;
            SbkTypesettingContext sbkTypesettingContext = sbkAnchor.getTypesettingContext();

            if (!sbkAnchor.getIsStrong()) {
                // A weak anchor from an older context needs its own request queued in that context
                // first, since its position is only known there. If that context has already been
                // discarded, null is returned. A weak anchor of the newest context is left as it
                // is, because doTypesetting uses its stored reference position in the same
                // context.
                if (sbkTypesettingContext != lastTypesettingContext) {
                    if (!makeAnchorStrong(sbkAnchor)) {
                        return null;
                    }
                }
            }

            return new SbkSinglePageAnchor(lastTypesettingContext, sbkAnchor, offset);
        }
        return null;
    }

    @Override
    public boolean isFirstPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!(anchor instanceof SbkSinglePageAnchor)) {
            return false;
        }
        SbkSinglePageAnchor sbkAnchor = (SbkSinglePageAnchor) anchor;
        if (sbkAnchor.getIsStrong()) {
            SbkCharAnchor sbkCharAnchor = sbkAnchor.getStartAnchor();
            // A strong anchor is checked directly: it must be in chapter 0 and on page 0 of that
            // chapter, measured in the anchor's own context.
            return sbkCharAnchor.getChapterIndex() == 0 && calcChapterPageIndex(sbkAnchor) == 0;
        }

        // A weak anchor is made strong, waited on, and then passed back through the strong branch.
        // Any failure along the way yields false.
        return makeAnchorStrong(sbkAnchor) && sbkAnchor.waitForStrong() && isFirstPageAnchor(sbkAnchor);
    }

    @Override
    public boolean isLastPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());

        if (!(anchor instanceof SbkSinglePageAnchor)) {
            return false;
        }
        SbkSinglePageAnchor sbkAnchor = (SbkSinglePageAnchor) anchor;
        if (sbkAnchor.getIsStrong()) {
            SbkCharAnchor sbkCharAnchor = sbkAnchor.getStartAnchor();
            long chapterIndex = sbkCharAnchor.getChapterIndex();
            // The anchor must be in the last chapter and on that chapter's last page, with the
            // page count taken from the anchor's own context rather than the newest one.
            return chapterIndex == getChapterCount() - 1 &&
                calcChapterPageIndex(sbkAnchor) == sbkAnchor.getTypesettingContext().getChapterPageCount(chapterIndex) - 1;
        }

        return makeAnchorStrong(sbkAnchor) && sbkAnchor.waitForStrong() && isLastPageAnchor(sbkAnchor);
    }

    @Override
    public PageAnchor getCouplePageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public Anchor getPermanentAnchor(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return anchor;
    }

    @Override
    public TextAnchor getTextAnchor(CharAnchor startAnchor, CharAnchor endAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return new SbkTextAnchor((SbkCharAnchor) startAnchor, (SbkCharAnchor) endAnchor);
    }

    @Override
    public TextAnchor getEmptyTextAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return new SbkTextAnchor();
    }

    /**
     * Builds a char anchor from chapter, paragraph and atom indices without checking them against
     * the content.
     */
    public static SbkCharAnchor getPointAnchor(long chapterIndex, long paraIndex, long atomIndex) {
        return new SbkCharAnchor(chapterIndex, paraIndex, atomIndex);
    }

    @Override
    public SbkCharAnchor getLeadingPointAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return getPointAnchor(0, 0, 0);
    }

    @Override
    public long getPageIndex(PointAnchor pointAnchor) {
        SbkCharAnchor sbkCharAnchor = (SbkCharAnchor) pointAnchor;
        // Unlike the PageAnchor overload, this one needs no waiting, because a char anchor carries
        // its indices directly.
        return getLastTypesettingContext().calcPageIndex(sbkCharAnchor.getChapterIndex(), sbkCharAnchor.getParaIndex(), sbkCharAnchor.getAtomIndex());
    }

    @Override
    public long getIntrinsicPageIndex(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    @Override
    public long getIntrinsicPageIndex(PointAnchor pointAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    @Override
    public SbkSinglePageAnchor getSinglePageAnchor(long pageIndex) {
        Debugger.get().assertTrue(checkAccess());
        SbkTypesettingContext typesettingContext = getLastTypesettingContext();
        // Reference position (0, 0, 0) with pageIndex as the page offset, so once typeset the
        // anchor names the page that lies pageIndex pages after the start of the book.
        return new SbkSinglePageAnchor(typesettingContext, 0, 0, 0, pageIndex);
    }

    @Override
    public SbkSinglePageAnchor getSinglePageAnchor(float position) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public PageAnchor getSinglePageAnchor(PointAnchor pointAnchor) {
        Debugger.get().assertTrue(checkAccess());
        SbkTypesettingContext typesettingContext = getLastTypesettingContext();
        SbkCharAnchor sbkCharAnchor = (SbkCharAnchor) pointAnchor;
        // Offset 0 from the anchor's chapter and paragraph. typesetChapterPage resets the atom
        // index to 0, so the resulting page starts at that paragraph.
        return new SbkSinglePageAnchor(typesettingContext, sbkCharAnchor.getChapterIndex(), sbkCharAnchor.getParaIndex(), sbkCharAnchor.getAtomIndex(), 0);
    }

    @Override
    public PageAnchor getSinglePageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (anchor instanceof SbkSinglePageAnchor) {
            // Rebases the anchor onto the newest context with offset 0.
            return getPageAnchor((SbkSinglePageAnchor) anchor, 0);
        }
        return null;
    }

    @Override
    public PageAnchor getFirstSinglePageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return getSinglePageAnchor(getPointAnchor(0, 0, 0));
    }

    @Override
    public PageAnchor getLastSinglePageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        // One page back from past the last chapter: the last chapter's last page.
        return new SbkSinglePageAnchor(getLastTypesettingContext(), getChapterCount(), 0, 0, -1);
    }

    @Override
    public SbkPageAnchor getNextPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (SbkPageAnchor) getPageAnchor(anchor, 1);
    }

    @Override
    public SbkPageAnchor getPrevPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (SbkPageAnchor) getPageAnchor(anchor, -1);
    }

    @Override
    public boolean makeAnchorStrong(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!anchor.getIsValid()) {
            return false;
        }
        if (anchor.getIsStrong()) {
            return true;
        }
        // Only single page anchors queue work; a weak anchor of any other kind is reported as
        // strong-able without a request being queued.
        if (anchor instanceof SbkSinglePageAnchor) {
            SbkSinglePageAnchor sbkSinglePageAnchor = (SbkSinglePageAnchor) anchor;
            SbkTypesettingContext typesettingContext = sbkSinglePageAnchor.getTypesettingContext();
            // The request goes to the anchor's own context under the same lock the observing
            // thread holds when it invalidates and removes a context. So either the request is
            // rejected here, or the observer's pending check sees it and keeps the context.
            synchronized (this) {
                if (!typesettingContext.mIsValid) {
                    return false;
                }
                typesettingContext.addTypesettingRequest(sbkSinglePageAnchor, null);
            }
        }
        return true;
    }

    @Override
    public PageDrawable getPageDrawable(PageAnchor anchor, DocRenderParams renderParams, boolean sync) {
        return null;
    }

    @Override
    public PageDrawable getPageDrawable(PageAnchor anchor, DocRenderParams params) {
        Debugger.get().assertTrue(checkAccess());

        SbkRenderParams sbkRenderParams;
        if (params == null) {
            sbkRenderParams = getRenderParams();
        } else {
            sbkRenderParams = (SbkRenderParams) params;
        }

        // The anchor's typesetting is queued before the drawable is built. The result is ignored,
        // so a single page anchor that cannot be made strong still gets a drawable.
        makeAnchorStrong(anchor);

        SbkTypesettingContext lastTypesettingContext = getLastTypesettingContext();

        if (anchor instanceof SbkSinglePageAnchor) {
            SbkSinglePageAnchor sbkAnchor = (SbkSinglePageAnchor) anchor;
            // The drawable is tied to the newest context and the shared page cache, and it reports
            // back to this document as its listener.
            return new SbkSinglePageDrawable(lastTypesettingContext, sbkAnchor, sbkRenderParams, mPageCache, this);
        }
        return null;
    }

    @Override
    public PageDrawable[] getPageDrawables(PageAnchor[] anchors) {
        Debugger.get().assertTrue(checkAccess());
        return new PageDrawable[0];
    }

    @Override
    public void onPageTypesetted(Document doc, PageDrawable page) {
        notifyPageTypesetted(page);
    }

    @Override
    public void onPageRenderFailed(Document doc, PageDrawable page) {
        notifyPageRenderFailed(page);
    }

    @Override
    public Bitmap getImageBitmap(String source, Rect bounds, int targetWidth, int targetHeight) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    public SbkManifest getManifest() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }

        // The manifest is read from the open params of the current content, which after a reopen
        // belong to the most recently activated context.
        DocOpenParams openParams = mSbkContent.getOpenParams();
        if (openParams instanceof SbkOpenParams) {
            return ((SbkOpenParams) openParams).mManifest;
        }
        return null;
    }

    public int getChapterCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }

        return mSbkContent.getChapterCount();
    }

    public String getChapterId(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return "";
        }

        SbkChapterItem sbkChapterItem = mSbkContent.getChapterItem(chapterIndex);
        return sbkChapterItem != null ? sbkChapterItem.getItemId() : "";
    }

    public boolean isChapterMissing(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            // A document that did not open counts as missing every chapter. An index without a
            // chapter item counts as not missing. Otherwise a chapter is missing when its item is
            // empty.
            return true;
        }

        SbkChapterItem sbkChapterItem = mSbkContent.getChapterItem(chapterIndex);
        if (sbkChapterItem == null) {
            return false;
        }

        return sbkChapterItem.isEmpty();
    }

    @Override
    public FindTextResult findText(PointAnchor anchor, String text, int flags) {
        Debugger.get().assertTrue(checkAccess());
        return new FindTextResult(text);
    }

    @Override
    public FindTextResult findNext(FindTextResult current, int offset) {
        Debugger.get().assertTrue(checkAccess());
        return new FindTextResult(current.mText);
    }

    @Override
    public FindTextResult findPrev(FindTextResult current, int offset) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    protected void breakTypesetting() {
        // Appends a sentinel context flagged mIsAfterLast, built on a fresh layout object. When
        // the observing thread discards the context in front of it, the observer exits. The
        // typesetting thread is then woken, finds the sentinel first, leaves its loop and closes
        // the document.
        synchronized (this) {
            SbkTypesettingContext lastTypesettingContext = getLastTypesettingContext();
            SbkTypesettingContext typesettingContext = new SbkTypesettingContextImpl(
                lastTypesettingContext.getOpenParams(), new SbkLayoutParams(),
                mDoTypesetting);
            typesettingContext.mIsAfterLast = true;
            mTypesettingContextList.add(typesettingContext);
        }
        mDoTypesetting.release();
    }

    /**
     * Builds the key for saved pagination. Each chapter's SHA-1, or an empty string for an empty
     * chapter, is followed by ';' in manifest order, and the result is hashed with MD5. Two
     * chapters where the second is empty give the input "<first chapter's SHA-1>;;".
     */
    private String calcContentDigest(SbkTypesettingContext typesettingContext) {
        SbkManifest manifest = typesettingContext.getOpenParams().mManifest;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < manifest.getChapterCount(); i++) {
            SbkChapterItem chapterItem = manifest.getChapterItem(i);
            sb.append(chapterItem.isEmpty() ? "" : chapterItem.getItemSha1());
            sb.append(';');
        }
        return DigestUtils.sum(sb.toString(), "md5");
    }

    /**
     * Delivers results for the oldest context and retires that context once a newer one waits
     * behind it. It loops until the close sentinel reaches the front of the queue.
     */
    private void observingThreadCore() {
        while (true) {
            try {
                if (mIsTypesetting) {
                    // While a request runs, this thread polls every 10 ms so finished results go
                    // out promptly. When no request is running, it blocks until the typesetting
                    // thread releases a permit.
                    mDoObserving.tryAcquire(10, TimeUnit.MILLISECONDS);
                } else {
                    mDoObserving.acquireUninterruptibly();
                }
            } catch (InterruptedException e) {
                // ignore
            }

            SbkTypesettingContextImpl typesettingContext;
            boolean notLastTypesettingContext;
            synchronized (this) {
                typesettingContext = (SbkTypesettingContextImpl) mTypesettingContextList.getFirst();
                notLastTypesettingContext = mTypesettingContextList.size() > 1;
            }

            // The context is skipped until the typesetting thread has attached content and
            // pagination to it and marked it active.
            if (!typesettingContext.mIsActive) {
                continue;
            }

            typesettingContext.getAttachedContent();

            SbkTypesettingRequest activeRequest = null;
            boolean hasPendingRequest;
            synchronized (typesettingContext) {
                Iterator<SbkTypesettingRequest> iter = typesettingContext.mTypesettingRequestList.iterator();
                // Requests are scanned in queue order and the scan stops at the first unhandled
                // one, so results go out in order. Discarded requests are dropped with a callback
                // that runs while the context's monitor is held. At most one done request is taken
                // per pass.
                while (iter.hasNext()) {
                    SbkTypesettingRequest request = iter.next();
                    if (!request.mResult.isHandled()) {
                        break;
                    }
                    if (request.mResult.isDiscarded()) {
                        iter.remove();
                        if (request.mListener != null) {
                            request.mListener.onTypesettingDiscarded(request.mResult);
                        }
                    } else if (request.mResult.isDone()) {
                        iter.remove();
                        activeRequest = request;
                        break;
                    }
                }
                hasPendingRequest = typesettingContext.mTypesettingRequestList.size() > 0;
            }

            if (activeRequest != null) {
                // A weak anchor is upgraded with the result's start and end positions before the
                // listener runs, so the listener always sees a strong anchor.
                if (activeRequest.mPageAnchor.getIsWeak()) {
                    SbkSingleTypesettingResult result = activeRequest.mResult;

                    SbkCharAnchor startAnchor = getPointAnchor(result.mStartChapterIndex, result.mStartParaIndex, result.mStartAtomIndex);
                    SbkCharAnchor endAnchor = getPointAnchor(result.mEndChapterIndex, result.mEndParaIndex, result.mEndAtomIndex);

                    ((SbkPageAnchor) (activeRequest.mPageAnchor)).goStrong(startAnchor, endAnchor);
                }
                if (activeRequest.mListener != null) {
                    activeRequest.mListener.onTypesettingDone(activeRequest.mResult);
                }
            }

            // A context is retired only when a newer one is queued, no request is pending or just
            // delivered, and noRef reports no users. The pending check is repeated under the list
            // lock to catch a request that makeAnchorStrong queued after the unlocked check.
            if (notLastTypesettingContext && !hasPendingRequest && activeRequest == null) {
                if (typesettingContext.noRef()) {
                    synchronized (this) {
                        if (typesettingContext.getFirstPendingTypesettingRequest() == null) {
                            // Discard.
                            typesettingContext.mIsValid = false;
                            mTypesettingContextList.removeFirst();
                            // Leftover permits are drained after the removal, and the typesetting
                            // thread is woken so it switches to the next context. If that next
                            // context is the close sentinel, this thread exits.
                            mDoObserving.drainPermits();
                            mDoTypesetting.release();
                            if (mTypesettingContextList.getFirst().mIsAfterLast) {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs from the first open until the close sentinel reaches the front of the queue. On each
     * switch to a new first context it attaches content and pagination. It then serves that
     * context's pending requests one at a time and paginates chapters while idle.
     */
    private void typesettingThreadCore() {
        SbkTypesettingContextImpl lastTypesettingContext = null;
        while (true) {
            SbkTypesettingContextImpl typesettingContext;
            boolean notLastTypesettingContext;
            synchronized (this) {
                notLastTypesettingContext = mTypesettingContextList.size() > 1;
                typesettingContext = (SbkTypesettingContextImpl) mTypesettingContextList.getFirst();
                if (typesettingContext.mIsAfterLast) {
                    break;
                }
            }
            // The previous context has already been removed from the queue by the observing
            // thread. Marking it inactive lets its isBlocked check walk the queue.
            if (lastTypesettingContext != typesettingContext) {
                if (lastTypesettingContext != null) {
                    lastTypesettingContext.mIsActive = false;
                }

                // A context without open params gets them from the callback, which is given the
                // previous context's params (null on the first open).
                if (typesettingContext.getOpenParams() == null) {
                    typesettingContext.setOpenParams(
                        mSbkCallback.queryOpenParams(this, lastTypesettingContext == null ? null : lastTypesettingContext.getOpenParams()));
                }

                long[][] paginationResult = null;

                // First open: a null content reports failure and returns, which ends this thread
                // before the observing thread is ever started.
                if (lastTypesettingContext == null) {
                    mSbkContent = doOpenDocument(typesettingContext.getOpenParams());
                    if (mSbkContent == null) {
                        onDocOpenFailed();
                        return;
                    }
                    typesettingContext.mAttachedContent = mSbkContent;
                    onDocOpened();
                    // The observing thread is started only after content exists, because it reads
                    // contexts whose content is already attached.
                    mObservingThread.start();
                } else if (typesettingContext.getLayoutParams() != lastTypesettingContext.getLayoutParams()) {
                    typesettingContext.mAttachedContent = lastTypesettingContext.mAttachedContent;
                } else {
                    SbkManifest oldManifest = ((SbkContentImpl) lastTypesettingContext.mAttachedContent).mSbkManifest;
                    // For a reopen the manifests are compared. Result 2 builds fresh content,
                    // falling back to the old content and its pagination if that fails. Result 1
                    // builds content but keeps the old pagination. Any other result keeps the old
                    // content and repaginates.
                    int compare = typesettingContext.getOpenParams().mManifest.compare(oldManifest);
                    if (compare == 2) {
                        SbkContent sbkContent = doOpenDocument(typesettingContext.getOpenParams());
                        if (sbkContent != null) {
                            typesettingContext.mAttachedContent = sbkContent;
                        } else {
                            typesettingContext.mAttachedContent = lastTypesettingContext.mAttachedContent;
                            paginationResult = lastTypesettingContext.copyPagination();
                        }
                    } else if (compare == 1) {
                        typesettingContext.mAttachedContent = new SbkContentImpl(typesettingContext.getOpenParams());
                        paginationResult = lastTypesettingContext.copyPagination();
                    } else {
                        typesettingContext.mAttachedContent = lastTypesettingContext.mAttachedContent;
                    }
                }

                // On the first open, the old and new content are the same object, so no change is
                // announced. Otherwise SbkContentImpl.equals compares manifest identity. A change
                // is announced on the main thread, skipped if the document has closed meanwhile,
                // and the old content's reference is released there after the listeners run.
                SbkContent oldSbkContent = mSbkContent;
                SbkContent attachedContent = typesettingContext.mAttachedContent;
                mSbkContent = attachedContent;
                if (!oldSbkContent.equals(mSbkContent)) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (!mClosed) {
                                for (DocumentListener listener : mDocListenerList) {
                                    listener.onDocContentChanged(SbkDocument.this);
                                }
                            }
                            oldSbkContent.releaseRef();
                        }
                    });
                }

                // Fresh per-chapter arrays are sized to the attached content, and every chapter
                // starts as not typeset, even when pagination is copied in below.
                typesettingContext.mChapterPagePositions = new long[attachedContent.getChapterCount()][];
                typesettingContext.mChapterStates = new SbkTypesettingContext.ChapterState[attachedContent.getChapterCount()];
                Arrays.fill(typesettingContext.mChapterStates, SbkTypesettingContext.ChapterState.NOT_TYPESETTED);

                // Without copied pagination, saved pagination for this content digest and layout
                // is tried. Updating the timestamp defers idle pretypesetting by 2000 ms.
                if (paginationResult == null) {
                    restorePretypesetting(typesettingContext, lastTypesettingContext);
                    mLastTypesettingTime = System.currentTimeMillis();
                } else {
                    typesettingContext.mChapterPagePositions = paginationResult;
                }

                notifyPageCountChanged();

                typesettingContext.mIsActive = true;
                lastTypesettingContext = typesettingContext;
            }

            // Requests run one at a time. The observing thread is woken before the work so it
            // polls during it, and again afterwards so it delivers the result.
            SbkTypesettingRequest activeRequest = typesettingContext.getFirstPendingTypesettingRequest();
            if (activeRequest != null) {
                mIsTypesetting = true;
                mDoObserving.release();
                doTypesetting(activeRequest, typesettingContext);
                mIsTypesetting = false;
                mLastTypesettingTime = System.currentTimeMillis();
                mDoObserving.release();
            }

            if (activeRequest == null) {
                mDoObserving.release();
                // Idle pretypesetting needs a layout other than the placeholder, no newer context
                // queued, and more than 2000 ms since the last request: a request finishing at
                // t=10000 ms allows it only after t=12000 ms. Each pass typesets at most one
                // chapter and loops, so new requests are checked between chapters. Once all
                // chapters are paginated, the thread blocks on mDoTypesetting without a timeout.
                if (typesettingContext.getLayoutParams() != mInitialLayoutParams && !notLastTypesettingContext
                    && System.currentTimeMillis() - mLastTypesettingTime > 2000) {
                    if (!doPretypesetting(typesettingContext, true)) {
                        mDoTypesetting.acquireUninterruptibly();
                    }
                    continue;
                }
                try {
                    // Otherwise the thread waits up to 500 ms for a new context or request before
                    // checking again.
                    mDoTypesetting.tryAcquire(500, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        // Reached only through the close sentinel; the failed-open return above skips both steps.
        doCloseDocument();
        notifyDocClosed();
    }

    /**
     * Restored positions are installed as they are. One doPretypesetting pass without saving then
     * recounts progress, typesets the next unknown chapter if there is one, and updates the total
     * page count when the restore is complete.
     */
    private void restorePretypesetting(SbkTypesettingContext thisTypesettingContext, SbkTypesettingContext lastTypesettingContext) {
        long[][] paginationResult = null;
        if (mSbkCallback != null) {
            paginationResult = mSbkCallback.restorePaginationResult(this, calcContentDigest(thisTypesettingContext), thisTypesettingContext.getLayoutParams());
        }

        if (paginationResult != null) {
            thisTypesettingContext.mChapterPagePositions = paginationResult;
            doPretypesetting(thisTypesettingContext, false);
        }
    }

    /**
     * Typesets at most one chapter per call. It returns true while unpaginated chapters remain and
     * false once all are done, including when they already were on entry.
     */
    private boolean doPretypesetting(SbkTypesettingContext typesettingContext, boolean saveResultToFile) {
        SbkContent attachedContent = typesettingContext.getAttachedContent();
        if (typesettingContext.mPretypesettedChapterCount == attachedContent.getChapterCount()) {
            return false;
        }

        // Scanning from the end picks the last unpaginated chapter whose predecessor is paginated,
        // or chapter 0. With counts known for chapters 0 and 1 out of four, chapter 3 is skipped
        // because chapter 2 is unknown, and chapter 2 is typeset.
        for (long chapterIndex = attachedContent.getChapterCount() - 1; chapterIndex >= 0; --chapterIndex) {
            if (getPageCountOfChapter(typesettingContext, chapterIndex) < 0) {
                if (chapterIndex == 0 || getPageCountOfChapter(typesettingContext, chapterIndex - 1) >= 0) {
                    typesetChapter(typesettingContext, chapterIndex);
                    break;
                }
            }
        }

        // Progress is recounted over every chapter, because restored pagination can leave chapters
        // filled out of order.
        long pretypesettedChapterCount = 0;
        for (long chapterIndex = 0; chapterIndex < attachedContent.getChapterCount(); ++chapterIndex) {
            if (getPageCountOfChapter(typesettingContext, chapterIndex) >= 0) {
                ++pretypesettedChapterCount;
            }
        }
        typesettingContext.mPretypesettedChapterCount = pretypesettedChapterCount;

        // On completion the total is refreshed, and it is saved through the callback only when
        // saving was requested. The restore path passes false, so restored pagination is not
        // written back.
        if (typesettingContext.mPretypesettedChapterCount == attachedContent.getChapterCount()) {
            updateTotalPageCount(typesettingContext);
            if (mSbkCallback != null && saveResultToFile) {
                mSbkCallback.savePaginationResult(this, calcContentDigest(typesettingContext), typesettingContext.getLayoutParams(),
                    typesettingContext.mChapterPagePositions);
            }
            notifyPretypesetting();
            return false;
        }

        notifyPretypesetting();
        return true;
    }

    /**
     * Resolves one page request into the page's start and end positions and its size, then marks
     * the result done. Requests already done or discarded are left untouched.
     */
    private void doTypesetting(SbkTypesettingRequest request, SbkTypesettingContext typesettingContext) {
        SbkContentImpl sbkContent = (SbkContentImpl) typesettingContext.getAttachedContent();

        if (request.mResult.isDone() || request.mResult.isDiscarded()) {
            return;
        }

        // The request's own reference position and offset are the defaults.
        long chapterIndex = request.mPageAnchor.mRefChapterIndex;
        long paraIndex = request.mPageAnchor.mRefParaIndex;
        long atomIndex = request.mPageAnchor.mRefAtomIndex;
        long pageOffset = request.mPageAnchor.mPageOffset;

        // A strong reference anchor supplies its start chapter and paragraph instead, and the
        // offset becomes relative to it: offset 3 against a reference whose own offset was 1 moves
        // 2 pages from that reference's start. The atom index stays the request's own.
        if (request.mPageAnchor.mRefAnchor != null && request.mPageAnchor.mRefAnchor.getIsStrong()) {
            SbkCharAnchor anchor = request.mPageAnchor.mRefAnchor.getStartAnchor();
            chapterIndex = anchor.getChapterIndex();
            paraIndex = anchor.getParaIndex();

            pageOffset -= request.mPageAnchor.mRefAnchor.mPageOffset;
        } else {
            // A weak reference must belong to the same context, where the stored reference
            // position is used as it is.
            Debugger.get().assertTrue(request.mPageAnchor.mRefAnchor == null ||
                request.mPageAnchor.mRefAnchor.getTypesettingContext() == request.mPageAnchor.getTypesettingContext());
        }

        // The chapter holding the target page is paginated as well, so its page count is known
        // once the request finishes. Out-of-range chapters are ignored by typesetChapter.
        long[] startPos = typesetChapterPage(typesettingContext, chapterIndex, paraIndex, atomIndex, pageOffset);
        typesetChapter(typesettingContext, startPos[0]);

        request.mResult.mStartChapterIndex = startPos[0];
        request.mResult.mStartParaIndex = startPos[1];
        request.mResult.mStartAtomIndex = startPos[2];
        request.mResult.mEndChapterIndex = request.mResult.mStartChapterIndex;
        // Past either end of the book the page is empty: it starts and ends at paragraph 0 of
        // chapter -1 or of chapterCount. Otherwise a page spans exactly one paragraph.
        if (request.mResult.mStartChapterIndex < 0 || request.mResult.mStartChapterIndex >= sbkContent.getChapterCount()) {
            request.mResult.mEndParaIndex = 0;
            request.mResult.mEndAtomIndex = 0;
        } else {
            request.mResult.mEndParaIndex = request.mResult.mStartParaIndex + 1;
            request.mResult.mEndAtomIndex = 0;
        }

        SbkParaItem paraItem = sbkContent.getParaItem(request.mResult.mStartChapterIndex, request.mResult.mStartParaIndex);
        // With bleed, the page keeps the layout width and takes the paragraph's aspect ratio:
        // width 1080 and an 800x1200 paragraph give height 1620. A missing or zero-sized paragraph
        // falls back to the layout size.
        if (typesettingContext.isBleedEnabled()) {
            if (paraItem != null && paraItem.getWidth() > 0 && paraItem.getHeight() > 0) {
                int pageWidth = typesettingContext.getLayoutParams().mPageWidth;
                int pageHeight = (int) (pageWidth / (float) paraItem.getWidth() * paraItem.getHeight());
                request.mResult.mPageWidth = pageWidth;
                request.mResult.mPageHeight = pageHeight;
            } else {
                request.mResult.mPageWidth = typesettingContext.getLayoutParams().mPageWidth;
                request.mResult.mPageHeight = typesettingContext.getLayoutParams().mPageHeight;
            }
        } else {
            request.mResult.mPageWidth = typesettingContext.getLayoutParams().mPageWidth;
            request.mResult.mPageHeight = typesettingContext.getLayoutParams().mPageHeight;
        }

        request.mResult.done();
    }

    /**
     * Records the start of every page in one chapter by stepping one page at a time until the
     * chapter index changes. A chapter of N paragraphs gets N pages, and an empty chapter or one
     * with no paragraphs gets one page.
     */
    private void typesetChapter(SbkTypesettingContext typesettingContext, long chapterIndex) {
        SbkContent attachedContent = typesettingContext.getAttachedContent();
        if (chapterIndex < 0 || chapterIndex >= attachedContent.getChapterCount()) {
            return;
        }

        // Chapters already typeset are skipped. TYPESETTING marks the chapter while its positions
        // are being collected.
        if (typesettingContext.mChapterStates[(int) chapterIndex] == SbkTypesettingContext.ChapterState.TYPESETTED) {
            return;
        }
        typesettingContext.mChapterStates[(int) chapterIndex] = SbkTypesettingContext.ChapterState.TYPESETTING;

        SbkChapterItem chapterItem = attachedContent.getChapterItem(chapterIndex);

        LinkedList<long[]> pageStartPos = new LinkedList<long[]>();
        while (true) {
            if (pageStartPos.isEmpty()) {
                pageStartPos.push(new long[]{chapterIndex, 0, 0});
            }
            if (chapterItem.isEmpty()) {
                break;
            }

            long[] pos = pageStartPos.getLast();
            long[] posNext = typesetChapterPage(typesettingContext, pos[0], pos[1], pos[2], 1);
            if (posNext[0] != pos[0]) {
                break;
            }
            pageStartPos.add(posNext);
        }

        long[] packedPageStartPos = new long[pageStartPos.size()];

        int index = 0;
        for (long[] pos : pageStartPos) {
            // Each start is packed with the paragraph in the high 32 bits and the atom in the low
            // 32 bits: paragraph 2, atom 0 becomes 2 << 32 = 8589934592.
            packedPageStartPos[index++] = (((long) ((int) pos[1])) << 32) | ((int) pos[2]);
        }

        // Positions are stored before the state flips to TYPESETTED. The total is then refreshed,
        // but it only changes once every chapter has a count.
        typesettingContext.mChapterPagePositions[(int) chapterIndex] = packedPageStartPos;
        typesettingContext.mChapterStates[(int) chapterIndex] = SbkTypesettingContext.ChapterState.TYPESETTED;

        updateTotalPageCount(typesettingContext);
    }

    /**
     * Sums the per-chapter counts, for example 3, 1 and 2 pages give 6. It returns false without
     * changing anything if any chapter is still unknown (negative) or the sum matches the stored
     * count; otherwise it stores the sum, notifies listeners and returns true.
     */
    private boolean updateTotalPageCount(SbkTypesettingContext typesettingContext) {
        SbkContent attachedContent = typesettingContext.getAttachedContent();

        long pageCount = typesettingContext.getPageCount();
        long totalPageCount = 0;
        for (long chapterIndex = 0; chapterIndex < attachedContent.getChapterCount(); ++chapterIndex) {
            long chapterPageCount = getPageCountOfChapter(typesettingContext, chapterIndex);
            if (chapterPageCount < 0) {
                return false;
            }
            totalPageCount += chapterPageCount;
        }
        if (pageCount == totalPageCount) {
            return false;
        }
        typesettingContext.setPageCount(totalPageCount);
        notifyPageCountChanged();
        return true;
    }

    private long getPageCountOfChapter(SbkTypesettingContext typesettingContext, long chapterIndex) {
        return typesettingContext.getChapterPageCount(chapterIndex);
    }

    /**
     * Moves pageOffset pages from a position, one paragraph per page, across chapter boundaries.
     * Only the offset's sign and size matter, and the returned atom index is always 0.
     */
    private long[] typesetChapterPage(SbkTypesettingContext typesettingContext, long chapterIndex, long paraIndex, long atomIndex, long pageOffset) {
        SbkContent content = typesettingContext.getAttachedContent();
        for (int i = 0; i < Math.abs(pageOffset); ++i) {
            // A chapter outside the range, or one with no paragraphs, counts as one paragraph, so
            // every step moves by a page.
            long paraCount = 1;
            if (chapterIndex >= 0 && chapterIndex < content.getChapterCount()) {
                paraCount = Math.max(content.getChapterItem(chapterIndex).getParaCount(), 1);
            }
            long lastChapterIndex = chapterIndex - 1;
            long lastParaCount = 1;
            if (lastChapterIndex >= 0 && lastChapterIndex < content.getChapterCount()) {
                lastParaCount = Math.max(content.getChapterItem(lastChapterIndex).getParaCount(), 1);
            }

            if (pageOffset > 0) {
                ++paraIndex;
            } else if (pageOffset < 0) {
                --paraIndex;
            }

            // Stepping back from a chapter's first paragraph lands on the previous chapter's last
            // paragraph, and stepping forward past the last lands on the next chapter's first.
            // With paragraph counts 3 and 2, chapter 1 paragraph 0 minus one page gives chapter 0
            // paragraph 2, and chapter 0 paragraph 2 plus one page gives chapter 1 paragraph 0.
            if (paraIndex < 0) {
                paraIndex += lastParaCount;
                --chapterIndex;
            } else if (paraIndex >= paraCount) {
                paraIndex -= paraCount;
                ++chapterIndex;
            }
        }
        // Results before the start are clamped to chapter -1 and results past the end to
        // chapterCount, both at paragraph 0. typesetChapter stops at such a chapter change, and
        // doTypesetting gives such a position an empty page.
        if (chapterIndex < 0) {
            chapterIndex = -1;
            paraIndex = 0;
        } else if (chapterIndex >= content.getChapterCount()) {
            chapterIndex = content.getChapterCount();
            paraIndex = 0;
        }
        return new long[]{chapterIndex, paraIndex, 0};
    }

    /**
     * Returns the newest context, read under the list lock, for queries made while the threads may
     * still be working on an older one.
     */
    private SbkTypesettingContext getLastTypesettingContext() {
        synchronized (this) {
            return mTypesettingContextList.getLast();
        }
    }

    /**
     * Missing open params record ERROR_OPEN_NO_OPEN_PARAMS and return null, which the first open
     * reports as a failure. Any other params build content directly from their manifest.
     */
    private SbkContent doOpenDocument(SbkOpenParams openParams) {
        if (openParams == null) {
            setLastError(ERROR_OPEN_NO_OPEN_PARAMS);
            return null;
        }
        return new SbkContentImpl(openParams);
    }

    /**
     * Waits for the async executor to terminate, retrying every 60 seconds, with an exception
     * ending the wait. It then closes the page cache and releases this document's reference to the
     * content.
     */
    private void doCloseDocument() {
        mAsyncOperationExecutor.shutdown();
        try {
            while (!mAsyncOperationExecutor.awaitTermination(60, TimeUnit.SECONDS))
                ;
        } catch (Exception e) {
            // ignore
        }
        mPageCache.close();
        mSbkContent.releaseRef();
    }

    /**
     * Requires a strong anchor. The page index within the chapter comes from the anchor's own
     * context.
     */
    private long calcChapterPageIndex(SbkSinglePageAnchor sbkAnchor) {
        Debugger.get().assertTrue(sbkAnchor.getIsStrong());
        SbkCharAnchor sbkCharAnchor = sbkAnchor.getStartAnchor();
        return sbkAnchor.getTypesettingContext().calcChapterPageIndex(sbkCharAnchor.getChapterIndex(), sbkCharAnchor.getParaIndex(), sbkCharAnchor.getAtomIndex());
    }

    /**
     * Typesetting context that also holds the content it was set up with. mAttachedContent is set
     * by the typesetting thread when it switches to this context.
     */
    private class SbkTypesettingContextImpl extends SbkTypesettingContext {
        private SbkContent mAttachedContent;

        public SbkTypesettingContextImpl(SbkOpenParams params, SbkLayoutParams layoutParams, Semaphore doTypesetting) {
            super(params, layoutParams, doTypesetting);
            mAttachedContent = null;
        }

        /**
         * An active context is never blocked. An inactive one walks the queue from the oldest:
         * reaching itself first means it is not blocked, while an older context that refBy reports
         * for the calling thread means it is blocked. An invalidated context is not blocked.
         */
        @Override
        public boolean isBlocked() {
            if (mIsActive) {
                return false;
            }

            synchronized (SbkDocument.this) {
                if (mIsValid) {
                    Thread currentThread = CurrentThread.get();
                    for (TypesettingContext typesettingContext : mTypesettingContextList) {
                        if (typesettingContext == this) {
                            return false;
                        }
                        if (typesettingContext.refBy(currentThread)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        }

        @Override
        public SbkContent getAttachedContent() {
            return mAttachedContent;
        }
    }

    /**
     * Comic thread with no frames: every lookup reports empty or not found.
     */
    private class SbkComicThread extends ComicThread {
        @Override
        public int getFrameCount() {
            Debugger.get().assertTrue(checkAccess());
            return 0;
        }

        @Override
        public ComicFrame getFrame(int index) {
            Debugger.get().assertTrue(checkAccess());
            return null;
        }

        @Override
        public int findFirstFrame(PointAnchor anchor) {
            return -1;
        }
    }

    /**
     * Content built from one set of open params, reading chapters and paragraphs straight from its
     * manifest.
     */
    private class SbkContentImpl extends SbkContent {
        private final AtomicInteger mRefCount;
        private final SbkOpenParams mOpenParams;
        private final SbkManifest mSbkManifest;
        private final long mSbkByteLength;
        private final SbkContentTableImpl mContentTable;
        private final SbkComicThread mComicThread;

        public SbkContentImpl(SbkOpenParams openParams) {
            // The count starts at one reference, held by whoever created the content. acquireRef
            // and releaseRef only adjust this counter.
            mRefCount = new AtomicInteger(1);
            mOpenParams = openParams;
            mSbkManifest = mOpenParams.mManifest;
            mSbkByteLength = 0;
            mContentTable = new SbkContentTableImpl();
            mContentTable.init(mSbkManifest);
            mComicThread = new SbkComicThread();
        }

        /**
         * Equality is manifest identity, not a field comparison. The typesetting thread uses it to
         * decide whether to announce a content change, so content rebuilt from the same manifest
         * object counts as unchanged.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SbkContentImpl sbkContent = (SbkContentImpl) o;
            if (mSbkManifest != sbkContent.mSbkManifest) {
                return false;
            }
            return true;
        }

        @Override
        public long getContentBytes() {
            return mSbkByteLength;
        }

        @Override
        public DocOpenParams getOpenParams() {
            return mOpenParams;
        }

        @Override
        public SbkContentTable getContentTable() {
            return mContentTable;
        }

        @Override
        public ComicThread getComicThread() {
            return mComicThread;
        }

        @Override
        public void acquireRef() {
            Debugger.get().assertTrue(mRefCount.get() > 0);
            mRefCount.incrementAndGet();
        }

        @Override
        public void releaseRef() {
            Debugger.get().assertTrue(mRefCount.get() > 0);
            mRefCount.decrementAndGet();
        }

        @Override
        public int getChapterCount() {
            return mSbkManifest.getChapterCount();
        }

        @Override
        public SbkChapterItem getChapterItem(long chapterIndex) {
            return mSbkManifest.getChapterItem((int) chapterIndex);
        }

        @Override
        public SbkParaItem getParaItem(SbkSinglePageAnchor pageAnchor) {
            Debugger.get().assertTrue(pageAnchor.getIsStrong());
            return getParaItem(pageAnchor.getStartAnchor().getChapterIndex(), pageAnchor.getStartAnchor().getParaIndex());
        }

        /**
         * Out-of-range chapters and missing chapter items give null. The paragraph index itself is
         * checked only by the chapter item.
         */
        @Override
        public SbkParaItem getParaItem(long chapterIndex, long paraIndex) {
            if (chapterIndex < 0 || chapterIndex >= mSbkManifest.getChapterCount()) {
                return null;
            }

            SbkChapterItem chapterItem = mSbkManifest.getChapterItem((int) chapterIndex);
            if (chapterItem == null) {
                return null;
            }
            return chapterItem.getParaItem((int) paraIndex);
        }

        @Override
        public File getContentFile() {
            return null;
        }
    }

    /**
     * One top-level entry per chapter, built by init from the manifest. The title starts empty and
     * changes only through setTitle.
     */
    private class SbkContentTableImpl extends SbkContentTable {
        private String mTitle;

        private SbkContentEntry[] mTopLevelEntries;

        public SbkContentTableImpl() {
            mTitle = "";
            mTopLevelEntries = new SbkContentEntry[0];
        }

        protected void init(SbkManifest sbkManifest) {
            SbkContentEntry[] entries = new SbkContentEntry[sbkManifest.getChapterCount()];
            for (int i = 0; i < entries.length; ++i) {
                entries[i] = new SbkContentEntry(SbkDocument.this, 0, i, i, sbkManifest.getChapterItem(i));
            }
            mTopLevelEntries = entries;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }

        @Override
        public void setTitle(String title) {
            mTitle = title;
        }

        @Override
        public ContentEntry[] getTopLevelEntries() {
            return mTopLevelEntries;
        }

        @Override
        public int getTopLevelEntryCount() {
            return mTopLevelEntries.length;
        }

        @Override
        public ContentEntry findChapterEntry(long chapterIndex) {
            if (chapterIndex < 0 || chapterIndex >= mTopLevelEntries.length) {
                return null;
            }
            return mTopLevelEntries[(int) chapterIndex];
        }

        @Override
        public SbkContentEntry findEntry(Anchor startAnchor) {
            // The anchor is made strong and waited on first. Char anchors are used directly and
            // page anchors through their start anchor; any other type gives null.
            if (!makeAnchorStrong(startAnchor) || !startAnchor.waitForStrong()) {
                return null;
            }
            SbkCharAnchor anchor;
            if (startAnchor instanceof SbkCharAnchor) {
                anchor = (SbkCharAnchor) startAnchor;
            } else if (startAnchor instanceof SbkPageAnchor) {
                anchor = ((SbkPageAnchor) startAnchor).getStartAnchor();
            } else {
                anchor = null;
            }
            if (anchor == null) {
                return null;
            }
            if (mTopLevelEntries.length < 1) {
                return null;
            }
            SbkContentEntry entry = (SbkContentEntry) doFindEntry(mTopLevelEntries, anchor);
            // When doFindEntry finds no entry, the first chapter's entry is returned, so any
            // resolved position maps to some chapter.
            return entry == null ? mTopLevelEntries[0] : entry;
        }

        @Override
        public void removeEntry(ContentEntry entry) {
        }

        /**
         * Ordering test used by doFindEntry, delegating to the entry's content anchor.
         */
        @Override
        protected boolean isEntryAfter(ContentEntry entry, CharAnchor anchor) {
            return entry.getContentAnchor().isAfter(anchor);
        }
    }
}
