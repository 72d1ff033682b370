/*
 * Provides the PDF document model, with two worker threads behind the reader's calls. Each
 * requested layout becomes a typesetting context appended to mTypesettingContextList. The first
 * context is the one the workers serve, and the last is the one callers see. The typesetting
 * thread opens the file on the first context, applies fonts on each context switch, turns queued
 * page requests into engine page positions and pretypesets flow layouts while idle. The observing
 * thread hands finished requests back to their anchors and listeners, releases engine pages and
 * retires the first context once a newer one exists and nothing refers to it. Text search runs
 * separately on a single-thread executor.
 */
package com.evlerio.reader.domain.document.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.MainThread;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.pdflib.DkPdfLib;
import com.evlerio.kernel.pdflib.DkpBook;
import com.evlerio.kernel.pdflib.DkpFlowParserOption;
import com.evlerio.kernel.pdflib.DkpOutlineItem;
import com.evlerio.kernel.pdflib.DkpPageEx;
import com.evlerio.kernel.pdflib.DkpSearchResult;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.ComicFrame;
import com.evlerio.reader.domain.document.ComicThread;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.EmbeddedStream;
import com.evlerio.reader.domain.document.FindTextMatch;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Besides the Document contract, it receives page typesetting and render-failure callbacks from
 * the page drawables it creates and forwards them to the document's listeners.
 */
public class PdfDocument extends Document implements PageListener {
    /**
     * Content the workers currently use; it is set by the typesetting thread once the file opens
     * and on each context switch. Public getters call waitForOpen before touching it, because it
     * stays null until the open succeeds.
     */
    private PdfContent mPdfContent = null;

    /**
     * 多线程访问，需加锁访问
     */
    private final LinkedList<PdfTypesettingContext> mTypesettingContextList =
            new LinkedList<PdfTypesettingContext>();
    /**
     * Supplies open parameters when a context has none, and saves and restores flow pagination
     * results so a layout seen before need not be fully pretypeset again.
     */
    private final PdfDocumentCallback mPdfCallback;
    /**
     * Layout of the first context; the typesetting thread compares against this exact object to
     * skip background pretypesetting for the layout the document was opened with.
     */
    private final PdfLayoutParams mInitialLayoutParams;
    private PdfRenderParams mRenderParams;

    /**
     * Wakes the typesetting thread: released when a layout is queued, when the document is being
     * closed and when the observing thread retires a context, and also handed to each context.
     */
    private final Semaphore mDoTypesetting = new Semaphore(0);
    /**
     * Wakes the observing thread; the typesetting thread releases it before and after every
     * request and on each idle pass.
     */
    private final Semaphore mDoObserving = new Semaphore(0);
    private final Thread mTypesettingThread;
    private final Thread mObservingThread;

    /**
     * While set, the observing thread polls every 10 ms instead of blocking, so results are
     * collected even without a fresh permit.
     */
    private boolean mIsTypesetting = false;
    /**
     * Pretypesetting starts only when more than 2 seconds have passed since this time, which keeps
     * it out of the way of pages being requested.
     */
    private long mLastTypesettingTime = 0;

    /**
     * A single thread, so searches run one at a time in the order they were started.
     */
    private final ExecutorService mAsyncOperationExecutor = Executors.newSingleThreadExecutor();


    /**
     * fixedIndex is the zero-based PDF page; engine positions count pages from 1, which is why the
     * code adds or subtracts 1 wherever it converts between the two.
     */
    public static PdfCharAnchor getPointAnchor(
            long fixedIndex,
            long nodeIndex,
            long atomIndex) {
        return new PdfCharAnchor(fixedIndex, nodeIndex, atomIndex);
    }

    /**
     * Must run on the document's access thread. Both worker threads are created here but not
     * started: open starts the typesetting thread, and that thread starts the observing thread
     * after the file opens.
     */
    public PdfDocument(PdfDocumentCallback callback) {
        Debugger.get().assertTrue(checkAccess());
        DkUtils.initWordSeg(PdfEngine.get().getResourcePath());
        mPdfCallback = callback;
        mInitialLayoutParams = new PdfLayoutParams();
        mRenderParams = new PdfRenderParams();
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

    /**
     * Only the first call has an effect, because later calls find the typesetting thread past NEW.
     * The actual open happens on that thread; when openParams is null, the thread first asks the
     * callback for parameters.
     */
    public void open(PdfOpenParams openParams) {
        Debugger.get().assertFalse(mClosed);
        // 当文档被关闭后，不允许继续下述操作
        if (mClosed) {
            return;
        }
        if (mTypesettingThread.getState() == Thread.State.NEW) {
            // 按刚打开的格式进行排版
            PdfTypesettingContextImpl typesettingContext = new PdfTypesettingContextImpl(
                    openParams,
                    mInitialLayoutParams,
                    mDoTypesetting);
            // The first context carries mInitialLayoutParams and is queued before the worker that
            // reads the list starts.
            mTypesettingContextList.addLast(typesettingContext);
            mTypesettingThread.start();
        }
    }

    /**
     * Called by PdfSinglePageDrawable instances, which get this document as their PageListener in
     * getPageDrawable.
     */
    @Override
    public void onPageTypesetted(
            Document document,
            PageDrawable pageDrawable) {
        notifyPageTypesetted(pageDrawable);
    }

    @Override
    public void onPageRenderFailed(
            Document document,
            PageDrawable pageDrawable) {
        notifyPageRenderFailed(pageDrawable);
    }

    //==============================================================================
    // 文档相关
    //==============================================================================

    @Override
    public File getContentFile() {
        // Blocks until the open finishes; null means the open failed.
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return mPdfContent.getContentFile();
    }

    @Override
    public long getContentBytes() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }
        return mPdfContent.getContentBytes();
    }

    @Override
    public WritingType getWritingType() {
        Debugger.get().assertTrue(checkAccess());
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

    /**
     * In fixed layout this is the PDF page count. In flow layout it is the context's own count,
     * which the observing thread tests for being below zero, so it can be negative until
     * pretypesetting has covered the whole file.
     */
    @Override
    public long getPageCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }
        PdfTypesettingContext tc = getLastTypesettingContext();
        if (tc.getLayoutParams().isFixed()) {
            return mPdfContent.getDkpFixedBook().getPageCount();
        }
        return tc.getPageCount();
    }

    /**
     * Counts PDF pages from the fixed book whatever the current layout is.
     */
    @Override
    public int getIntrinsicPageCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }


        return mPdfContent.getDkpFixedBook().getPageCount();
    }

    /**
     * Uses the next pretypesetting position, whose chapter index is the one-based PDF page. For
     * example, with 200 PDF pages and the next position in chapter 51, the result is (51 - 1) /
     * 200 * 100 = 25. After the last page is done, the chapter is 201 and the result is 100.
     */
    @Override
    public float getPretypesettingProgress() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }
        PdfTypesettingContext tc = getLastTypesettingContext();
        float pretypesettingPosition;
        // 排版进度小于0无意义
        pretypesettingPosition = Math.max((tc.mDkNextPretypesettingPos.mChapterIndex - 1.0f) / getIntrinsicPageCount() * 100, 0);
        // 排版进度的值不应该大于100
        pretypesettingPosition = Math.min(pretypesettingPosition, 100);
        return pretypesettingPosition;
    }

    @Override
    public boolean getIsWritingVertically() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    @Override
    public ContentTable getContentTable() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return mPdfContent.getContentTable();
    }

    /**
     * Does not wait for the open, so before the typesetting thread fills them in this can return
     * the null parameters of the first context.
     */
    @Override
    public DocOpenParams getOpenParams() {
        Debugger.get().assertTrue(checkAccess());
        PdfTypesettingContext tc = getLastTypesettingContext();
        return tc == null ? null : tc.getOpenParams();
    }

    /**
     * True while a newer layout is queued behind the one the workers are still serving.
     */
    @Override
    public boolean isLayoutPending() {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            return mTypesettingContextList.size() > 1;
        }
    }

    @Override
    public boolean isLayoutBlocked() {
        // Asks the newest context whether the calling thread would wait on it forever; see
        // PdfTypesettingContextImpl.isBlocked.
        Debugger.get().assertTrue(checkAccess());
        return getLastTypesettingContext().isBlocked();
    }

    /**
     * Returns the most recently requested layout, even when the workers have not switched to it
     * yet.
     */
    @Override
    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            return mTypesettingContextList.getLast().getLayoutParams();
        }
    }

    /**
     * A new context is queued only when the layout differs by equals, and it carries a new
     * PdfLayoutParams built from the given one. The argument must be a PdfLayoutParams. The
     * semaphore is released either way, which wakes the typesetting thread at no cost when nothing
     * changed.
     */
    @Override
    public void setLayoutParams(DocLayoutParams layoutParams) {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            PdfTypesettingContext tc = getLastTypesettingContext();
            if (!tc.getLayoutParams().equals(layoutParams)) {
                PdfTypesettingContext typesettingContext = new PdfTypesettingContextImpl(
                        tc.getOpenParams(),
                        new PdfLayoutParams((PdfLayoutParams) layoutParams),
                        mDoTypesetting);
                mTypesettingContextList.addLast(typesettingContext);
            }
        }
        mDoTypesetting.release();
    }

    @Override
    public PdfRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return mRenderParams;
    }

    /**
     * Affects drawables created afterwards without explicit render parameters; existing drawables
     * keep the parameters they were given.
     */
    @Override
    public void setRenderParams(DocRenderParams renderParams) {
        Debugger.get().assertTrue(checkAccess());
        mRenderParams = (PdfRenderParams) renderParams;
    }

    @Override
    public ComicThread getComicThread() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return mPdfContent.getComicThread();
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

    /**
     * Parameters of any other type are ignored, and the document stays unopened.
     */
    @Override
    public void open(DocOpenParams openParams) {
        Debugger.get().assertTrue(checkAccess());
        // A caller holding the parameters as DocOpenParams lands here: open the book the same way
        // (null parameters make the open fail and be reported, as with open(PdfOpenParams)).
        if (openParams == null || openParams instanceof PdfOpenParams) {
            open((PdfOpenParams) openParams);
        }
    }

    //==============================================================================
    // 位置相关
    //==============================================================================

    @Override
    public float getPagePosition(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!makeAnchorStrong(anchor)) {
            return 0;
        }
        if (!anchor.waitForStrong()) {
            return 0;
        }
        PageAnchor cilckAnchor = (PageAnchor) getPermanentAnchor(anchor);
        PdfCharAnchor lastAnchor = (PdfCharAnchor) cilckAnchor.getEndAnchor();
        long flowIndex = lastAnchor.getFixedIndex() + 1;
        float r = flowIndex / (float) getIntrinsicPageCount();
        r = Math.max(0, Math.min(r, 1));
        return r;
    }

    /**
     * Returns -1 when the document did not open or the anchor cannot become strong. In fixed
     * layout the engine page number minus 1 is the index. In flow layout the page must be typeset
     * first, and its start position is then mapped to a global flow page index by the context.
     */
    @Override
    public long getPageIndex(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return -1;
        }
        PdfTypesettingContext mTypesettingContext = getLastTypesettingContext();
        PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
        if (mTypesettingContext.getLayoutParams().isFixed()) {
            return PdfEngineHelper.getDkpPageNum(mPdfContent.getDkpFixedBook(), pdfAnchor) - 1;
        }

        if (!makeAnchorStrong(anchor)) {
            return -1;
        }
        if (!anchor.waitForStrong()) {
            return -1;
        }
        return mTypesettingContext.calcFlowPageIndex(
                ((PdfCharAnchor) anchor.getStartAnchor()).getFixedIndex(),
                ((PdfCharAnchor) anchor.getStartAnchor()).getNodeIndex(),
                ((PdfCharAnchor) anchor.getStartAnchor()).getAtomIndex());
    }

    /**
     * A point anchor already holds a position, so the flow branch maps it without waiting for any
     * typesetting.
     */
    @Override
    public long getPageIndex(PointAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return -1;
        }
        PdfTypesettingContext mTypesettingContext = getLastTypesettingContext();
        PdfCharAnchor pdfAnchor = (PdfCharAnchor) anchor;
        if (mTypesettingContext.getLayoutParams().isFixed()) {
            return PdfEngineHelper.getDkpPageNum(mPdfContent.getDkpFixedBook(), pdfAnchor) - 1;
        }
        return mTypesettingContext.calcFlowPageIndex(
                pdfAnchor.getFixedIndex(),
                pdfAnchor.getNodeIndex(),
                pdfAnchor.getAtomIndex());
    }

    /**
     * Always the PDF page, even when the document is in flow layout.
     */
    @Override
    public long getIntrinsicPageIndex(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return -1;
        }
        PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
        return PdfEngineHelper.getDkpPageNum(mPdfContent.getDkpFixedBook(), pdfAnchor) - 1;
    }

    @Override
    public long getIntrinsicPageIndex(PointAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return -1;
        }
        PdfCharAnchor pdfAnchor = (PdfCharAnchor) anchor;
        return PdfEngineHelper.getDkpPageNum(mPdfContent.getDkpFixedBook(), pdfAnchor) - 1;
    }

    @Override
    public PdfSinglePageAnchor getSinglePageAnchor(float position) {
        return null;
    }

    @Override
    public PdfCharAnchor getLeadingPointAnchor() {
        Debugger.get().assertTrue(checkAccess());
        // Position zero on the first PDF page, the start of the document.
        return getPointAnchor(0, 0, 0);
    }

    @Override
    public PageAnchor getCouplePageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public PageAnchor getFirstSinglePageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return getSinglePageAnchor(getPointAnchor(0, 0, 0));
    }

    /**
     * In flow layout this is the page that starts at the beginning of the last PDF page, which is
     * not necessarily the final flow page.
     */
    @Override
    public PageAnchor getLastSinglePageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return getSinglePageAnchor(getPointAnchor(getIntrinsicPageCount() - 1, 0, 0));
    }

    /**
     * Returns the same object; getPagePosition relies on this to read the end anchor of the page
     * it made strong.
     */
    @Override
    public Anchor getPermanentAnchor(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return anchor;
    }

    @Override
    public TextAnchor getTextAnchor(CharAnchor startAnchor, CharAnchor endAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return new PdfTextAnchor((PdfCharAnchor) startAnchor, (PdfCharAnchor) endAnchor);
    }

    @Override
    public TextAnchor getEmptyTextAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return new PdfTextAnchor();
    }

    /**
     * Both anchors are bound to the newest context. In fixed layout pageIndex is used directly as
     * the PDF page. In flow layout the anchor starts at the document start and carries pageIndex
     * as an offset. doTypesetting then jumps straight to it when the page count is known, or steps
     * forward page by page otherwise. For example, page 5 is reached either through
     * calcFlowPageIndex(start) + 5 or by five successive next-page typesettings.
     */
    @Override
    public PdfSinglePageAnchor getSinglePageAnchor(long pageIndex) {
        Debugger.get().assertTrue(checkAccess());
        PdfTypesettingContext tc = getLastTypesettingContext();
        if (tc.getLayoutParams().isFixed()) {
            return new PdfSinglePageAnchor(
                    tc,
                    pageIndex,
                    0,
                    0,
                    false,
                    0);
        }
        return new PdfSinglePageAnchor(
                tc,
                0,
                0,
                0,
                true,
                pageIndex);
    }

    /**
     * Produces the page typeset forward from the given point, positioned absolutely rather than
     * through a base page.
     */
    @Override
    public PageAnchor getSinglePageAnchor(PointAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        PdfTypesettingContext tc = getLastTypesettingContext();
        PdfCharAnchor pointAnchor = (PdfCharAnchor) anchor;
        return new PdfSinglePageAnchor(
                tc,
                pointAnchor.getFixedIndex(),
                pointAnchor.getNodeIndex(),
                pointAnchor.getAtomIndex(),
                true,
                0);
    }

    /**
     * Rebinds the page to the newest context with no offset.
     */
    @Override
    public PageAnchor getSinglePageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (anchor instanceof PdfSinglePageAnchor) {
            return getPageAnchor((PdfSinglePageAnchor) anchor, 0);
        }

        // 目前不支持跨页
        return null;
    }

    @Override
    public PdfPageAnchor getNextPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (PdfPageAnchor) getPageAnchor(anchor, +1);
    }

    @Override
    public PdfPageAnchor getPrevPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (PdfPageAnchor) getPageAnchor(anchor, -1);
    }

    /**
     * The new anchor refers to the given one plus pageOffset and is bound to the newest context. A
     * weak anchor that belongs to an older context is first queued for typesetting there, so that
     * its position can serve as the reference. If that older context has already been retired, the
     * result is null.
     */
    @Override
    public PageAnchor getPageAnchor(PageAnchor anchor, int pageOffset) {
        Debugger.get().assertTrue(checkAccess());
        PdfTypesettingContext newTypesettingContext = getLastTypesettingContext();
        if (anchor instanceof PdfSinglePageAnchor) {
            PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
            PdfTypesettingContext tc1 = pdfAnchor.getTypesettingContext();

            if (!pdfAnchor.getIsStrong()
                    && tc1 != newTypesettingContext
                    && !makeAnchorStrong(pdfAnchor)) {
                return null;
            }

            return new PdfSinglePageAnchor(
                    newTypesettingContext,
                    pdfAnchor,
                    pageOffset);
        }

        // 目前不支持跨页
        return null;
    }

    /**
     * A weak anchor is made strong and awaited first, and the check then runs again on the now
     * strong anchor. The page counts as first only when it starts on PDF page 0 and is flow page
     * 0.
     */
    @Override
    public boolean isFirstPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!(anchor instanceof PdfSinglePageAnchor)) {
            return false;
        }
        PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
        if (pdfAnchor.getIsStrong()) {
            long fixedPageIndex = pdfAnchor.getStartAnchor().getFixedIndex();
            long flowPageIndex = getPageIndex(pdfAnchor);
            if ((fixedPageIndex == 0) && (flowPageIndex == 0)) {
                return true;
            }
            return false;
        } else if (makeAnchorStrong(pdfAnchor) && pdfAnchor.waitForStrong()) {
            return isFirstPageAnchor(pdfAnchor);
        }
        return false;
    }

    /**
     * For example, a 10-page PDF reflowed into 37 pages requires fixed index 9 and flow index 36.
     * A weak anchor is made strong and awaited before the check runs again.
     */
    @Override
    public boolean isLastPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!(anchor instanceof PdfSinglePageAnchor)) {
            return false;
        }
        PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
        if (pdfAnchor.getIsStrong()) {
            long fixedPageIndex = pdfAnchor.getStartAnchor().getFixedIndex();
            long flowPageIndex = getPageIndex(pdfAnchor);
            // A negative flow index, such as -1 from a failed lookup, is never reported as the
            // last page.
            if (flowPageIndex < 0) {
                return false;
            }
            if ((fixedPageIndex == getIntrinsicPageCount() - 1) &&
                    (flowPageIndex == getPageCount() - 1)) {
                return true;
            }
            return false;
        } else if (makeAnchorStrong(pdfAnchor) && pdfAnchor.waitForStrong()) {
            return isLastPageAnchor(pdfAnchor);
        }
        return false;
    }

    /**
     * Does not wait; callers use waitForStrong for that. A weak single-page anchor gets a
     * typesetting request queued on its own context. This is done under the document lock, the
     * same lock the observing thread holds while checking for pending requests and invalidating a
     * context, so a request cannot slip into a context that is being retired. Other anchor kinds
     * report success without queuing anything.
     */
    @Override
    public boolean makeAnchorStrong(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!anchor.getIsValid()) {
            return false;
        }
        if (anchor.getIsStrong()) {
            return true;
        }
        if (anchor instanceof PdfSinglePageAnchor) {
            PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
            PdfTypesettingContext tc = pdfAnchor.getTypesettingContext();
            synchronized (this) {
                if (!tc.mIsValid) {
                    return false;
                }
                tc.addTypesettingRequest(pdfAnchor, null);
            }
        }
        return true;
    }

    //==========================================================================================
    // 绘制相关
    //==========================================================================================

    @Override
    public PageDrawable getPageDrawable(PageAnchor anchor, DocRenderParams renderParams) {
        return getPageDrawable(anchor, renderParams, false);
    }

    /**
     * Null render parameters fall back to the document's current ones. Typesetting is queued for
     * the anchor but not awaited. The drawable shares the page cache and reports back through this
     * document's PageListener methods.
     */
    @Override
    public PageDrawable getPageDrawable(
            PageAnchor anchor,
            DocRenderParams renderParams,
            boolean isOneConstant) {
        Debugger.get().assertTrue(checkAccess());
        PdfRenderParams pdfRenderParams = (renderParams != null ? (PdfRenderParams) renderParams :
                getRenderParams());

        makeAnchorStrong(anchor);

        PdfTypesettingContext tc = getLastTypesettingContext();
        if (anchor instanceof PdfSinglePageAnchor) {
            PdfSinglePageAnchor pdfAnchor = (PdfSinglePageAnchor) anchor;
            return new PdfSinglePageDrawable(
                    tc,
                    pdfAnchor,
                    pdfRenderParams,
                    mPageCache,
                    this,
                    isOneConstant);
        }

        // 目前不支持跨页
        return null;
    }

    @Override
    public PageDrawable[] getPageDrawables(PageAnchor[] pageAnchors) {
        Debugger.get().assertTrue(checkAccess());
        return new PageDrawable[0];
    }

    @Override
    public Bitmap getImageBitmap(String uri, Rect desiredRect, int desiredWidth, int desiredHeight) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    @Override
    public EmbeddedStream getEmbeddedFileStream(String uri) {
        return null;
    }

    //==========================================================================================
    // 目录相关
    //==========================================================================================

    private class PdfContentTable extends ContentTable {
        private String mTitle = "";
        /**
         * Empty until init runs, so a content table without outline items reports zero entries.
         */
        private PdfContentEntry[] mTopLevelEntries = new PdfContentEntry[0];

        /**
         * Outline node 0 yields the top-level items. Each entry gets a running base index that
         * advances past the entry itself and all its descendants. For example, a first entry with
         * 3 descendants starts at 0, and the next one starts at 4.
         */
        protected void init(DkpBook book) {
            DkpOutlineItem[] topLevelItems = book.getChildOutlineItems(0);
            PdfContentEntry[] topLevelEntries = new PdfContentEntry[topLevelItems.length];

            int descendantBaseIndex = 0;
            for (int k = 0; k < topLevelEntries.length; k++) {
                topLevelEntries[k] = new PdfContentEntry(
                        PdfDocument.this,
                        0, k, descendantBaseIndex, book, topLevelItems[k]);
                descendantBaseIndex += topLevelEntries[k].getDescendantCount() + 1;
            }

            mTopLevelEntries = topLevelEntries;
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
        protected boolean isEntryAfter(ContentEntry entry, CharAnchor anchor) {
            return entry.getContentAnchor().isAfter(anchor);
        }

        @Override
        public ContentEntry[] getTopLevelEntries() {
            return mTopLevelEntries;
        }

        @Override
        public int getTopLevelEntryCount() {
            return mTopLevelEntries.length;
        }

        /**
         * Page anchors are reduced to their start character after they become strong; other anchor
         * kinds give null, as does an empty table. When the search finds no entry, for example for
         * a position before the first outline item, the first top-level entry is returned.
         */
        @Override
        public PdfContentEntry findEntry(Anchor anchor) {
            if (!makeAnchorStrong(anchor)) {
                return null;
            }
            if (!anchor.waitForStrong()) {
                return null;
            }
            PdfCharAnchor documentAnchor = null;
            if (anchor instanceof PdfCharAnchor) {
                documentAnchor = (PdfCharAnchor) anchor;
            } else if (anchor instanceof PdfPageAnchor) {
                documentAnchor = ((PdfPageAnchor) anchor).getStartAnchor();
            }
            if (documentAnchor == null) {
                return null;
            }
            if (mTopLevelEntries.length < 1) {
                return null;
            }
            PdfContentEntry mFindEntry = (PdfContentEntry) doFindEntry(mTopLevelEntries, documentAnchor);
            if (mFindEntry == null) {
                mFindEntry = mTopLevelEntries[0];
            }
            return mFindEntry;
        }

        @Override
        public void removeEntry(ContentEntry entry) {
        }
    }

    //==========================================================================================
    // 搜索相关
    //==========================================================================================

    public class PdfFindTextResult extends FindTextResult implements Runnable {
        /**
         * Opens its own engine book on the content file, separate from the fixed and flow books,
         * so the search thread works on an independent instance. The book's sharing counter starts
         * at 1.
         */
        public PdfFindTextResult(String text, PdfCharAnchor startAnchor, int maxMatchCount) {
            super(text);
            PdfContent content = mPdfContent;
            mLastResult = null;
            mDkpBook = PdfEngine.get().openBookWithOldLib(content.getContentFile().getAbsolutePath());
            mResultCount = new AtomicInteger(1);
            mStartAnchor = startAnchor;
            mMaxMatchCount = maxMatchCount;
        }

        /**
         * Continues a search and shares the previous result's book and counter. The previous
         * result must have at least one match: the search resumes on the PDF page after the one
         * where its last match ends. For example, a last match ending on fixed index 7 gives a
         * start anchor on index 8.
         */
        public PdfFindTextResult(PdfFindTextResult lastResult, int maxMatchCount) {
            super(lastResult.mText);
            mLastResult = lastResult;
            mDkpBook = mLastResult.mDkpBook;
            mResultCount = mLastResult.mResultCount;
            mResultCount.incrementAndGet();
            long startIndex = ((PdfTextAnchor) mLastResult.mMatches[mLastResult.mMatches.length - 1].mTextAnchor).getEndAnchor().getFixedIndex() + 1;
            mStartAnchor = PdfDocument.getPointAnchor(startIndex, 0, 0);
            mMaxMatchCount = maxMatchCount;
        }

        /**
         * Keeping the previous result referenced keeps the whole findNext chain reachable as long
         * as the newest result is.
         */
        private final PdfFindTextResult mLastResult;
        private final DkpBook mDkpBook;
        /**
         * One counter for a whole chain of results; each finalize decrements it, and the result
         * that brings it below 1 closes the shared book.
         */
        private final AtomicInteger mResultCount;
        private final PdfCharAnchor mStartAnchor;
        private final int mMaxMatchCount;

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            if (mResultCount.decrementAndGet() < 1) {
                mDkpBook.close();
            }
        }

        @Override
        public void run() {
            LinkedList<DkpSearchResult> list = new LinkedList<DkpSearchResult>();
            long pabeIndex = mStartAnchor.getFixedIndex();
            while (true) {
                pabeIndex++;
                if (pabeIndex > mDkpBook.getPageCount()) {
                    break;
                }
                // Asks for at most 50 matches per page.
                DkpSearchResult resultItems[] = mDkpBook.findTextInPage(pabeIndex, mText, 50);
                list.addAll(Arrays.asList(resultItems));
                // The limit is checked only after a whole page is added, so the result can exceed
                // maxMatchCount. For example, with a limit of 20 and pages yielding 15 and then 10
                // matches, the search stops with 25.
                if (list.size() > mMaxMatchCount) {
                    break;
                }
                // A discarded search returns without filling matches and without notifying anyone.
                if (mIsDiscarded) {
                    return;
                }
            }
            int mIndex = 0;
            mMatches = new FindTextMatch[list.size()];
            for (DkpSearchResult resultItem : list) {
                mMatches[mIndex] = new FindTextMatch();
                // Engine positions count chapters from 1, so 1 is subtracted to get the zero-based
                // PDF page of each anchor.
                PdfTextAnchor pdfTextAnchor = new PdfTextAnchor(
                        new PdfCharAnchor(
                                resultItem.mMatchStartPos.mChapterIndex - 1,
                                resultItem.mMatchStartPos.mParaIndex,
                                resultItem.mMatchStartPos.mAtomIndex),
                        new PdfCharAnchor(
                                resultItem.mMatchEndPos.mChapterIndex - 1,
                                resultItem.mMatchEndPos.mParaIndex,
                                resultItem.mMatchEndPos.mAtomIndex)
                );

                mMatches[mIndex].mTextAnchor = pdfTextAnchor;
                mMatches[mIndex].mSnippetText = resultItem.mSnippetText;
                mMatches[mIndex].mStartPosInSnippet = resultItem.mStartPosInSnippet;
                mMatches[mIndex].mEndPosInSnippet = resultItem.mEndPosInSnippet;
                mIndex++;
            }
            notifyFindTextCompleted(PdfFindTextResult.this);
        }
    }

    @Override
    public FindTextResult findText(PointAnchor anchor, String text, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        // Returns an empty result at once when the open failed. Otherwise the returned object is
        // filled in later on the search thread, and notifyFindTextCompleted signals when it is
        // ready.
        if (!waitForOpen()) {
            return new FindTextResult(text);
        }
        // 这里anchor有可能为null，所以做下处理
        anchor = (anchor == null) ? getPointAnchor(0, 0, 0) : anchor;
        return doFindText((PdfCharAnchor) anchor, text, maxMatchCount);
    }

    @Override
    public FindTextResult findNext(FindTextResult result, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return new FindTextResult(result.mText);
        }
        // Needed because the continuation constructor reads the last match of the previous result.
        // The cast below requires a result produced by this document.
        if (result.mMatches.length < 1) {
            return new FindTextResult(result.mText);
        }
        return doFindText((PdfFindTextResult) result, maxMatchCount);
    }

    @Override
    public FindTextResult findPrev(FindTextResult result, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    //==========================================================================================
    // 排版模块功能开发
    //==========================================================================================

    private class PdfTypesettingContextImpl extends PdfTypesettingContext {
        /**
         * Set by the typesetting thread when the context becomes current: newly opened content for
         * the first context, and the previous context's content for each later one.
         */
        private PdfContent mAttachedContent = null;

        public PdfTypesettingContextImpl(
                PdfOpenParams openParams,
                PdfLayoutParams layoutParams,
                Semaphore doTypesetting) {
            super(openParams, layoutParams, doTypesetting);
        }

        /**
         * Reports whether waiting on this context from the current thread would stall. An active
         * or retired context does not block. Otherwise the list is walked from the oldest context.
         * If the current thread still refers to an older context, that context cannot be retired,
         * because the observing thread retires only contexts for which noRef holds, so this newer
         * context would not become current.
         */
        @Override
        public boolean isBlocked() {
            if (mIsActive) {
                return false;
            }
            synchronized (PdfDocument.this) {
                if (!mIsValid) {
                    return false;
                }
                Thread thread = CurrentThread.get();
                for (TypesettingContext t : mTypesettingContextList) {
                    if (t == this) {
                        return false;
                    }
                    if (t.refBy(thread)) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public PdfContent getAttachedContent() {
            return mAttachedContent;
        }

        /**
         * Fixed pages take the PDF page's own size from the engine; flow pages take the size from
         * the layout parameters.
         */
        @Override
        public int getPageWidth(PdfSinglePageAnchor anchor) {
            if (mLayoutParams.isFixed()) {
                long mDkpPageNum = PdfEngineHelper.getDkpPageNum(
                        mPdfContent.getDkpFixedBook(),
                        anchor);
                return mPdfContent.getDkpFixedBook().getPageWidth(mDkpPageNum);
            } else {
                return mLayoutParams.mPageWidth;
            }
        }

        @Override
        public int getPageHeight(PdfSinglePageAnchor anchor) {
            if (mLayoutParams.isFixed()) {
                long mDkpPageNum = PdfEngineHelper.getDkpPageNum(
                        mPdfContent.getDkpFixedBook(),
                        anchor);
                return mPdfContent.getDkpFixedBook().getPageHeight(mDkpPageNum);
            } else {
                return mLayoutParams.mPageHeight;
            }
        }
    }

    private class PdfContentImpl extends PdfContent {
        /**
         * Starts at 1 for the document's own reference. The books are closed when the last
         * reference is released.
         */
        private final AtomicInteger mRefCount = new AtomicInteger(1);
        private final File mPdfFile;
        private final PdfOpenParams mOpenParams;
        private final long mPdfByteLength;

        private final DkpBook mDkpFixedBook;
        /**
         * A second engine book on the same file, opened only when the first flow layout or
         * pretypesetting needs it.
         */
        private DkpBook mDkpFlowBook = null;

        private final PdfContentTable mContentTable;
        private final PdfComicThread mComicThread = new PdfComicThread();

        /**
         * The file length is read once here, so getContentBytes reports the size at open time. The
         * content table is built from the fixed book's outline.
         */
        public PdfContentImpl(
                PdfOpenParams openParams,
                DkpBook dkpBook) {
            mOpenParams = openParams;
            Uri uri = Uri.parse(mOpenParams.mOpenUri);
            mPdfFile = new File(uri.getPath());
            mPdfByteLength = mPdfFile.length();
            mDkpFixedBook = dkpBook;

            mContentTable = new PdfContentTable();
            mContentTable.init(mDkpFixedBook);
        }

        /**
         * Two contents are equal only when they wrap the same fixed engine book. The typesetting
         * thread relies on this to decide whether listeners must hear of a content change.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            PdfContentImpl pdfContent = (PdfContentImpl) o;
            if (mDkpFixedBook != pdfContent.mDkpFixedBook) {
                return false;
            }
            return true;
        }

        @Override
        public File getContentFile() {
            return mPdfFile;
        }

        @Override
        public long getContentBytes() {
            return mPdfByteLength;
        }

        @Override
        public DkpBook getDkpFixedBook() {
            return mDkpFixedBook;
        }

        /**
         * The unlocked check skips locking once the book exists. The check inside the lock keeps
         * two threads from both opening a book.
         */
        @Override
        public DkpBook getDkpFlowBook() {

            if (mDkpFlowBook != null) {
                return mDkpFlowBook;
            }
            synchronized (this) {
                if (mDkpFlowBook != null) {
                    return mDkpFlowBook;
                }
                mDkpFlowBook = PdfEngine.get().openBookWithOldLib(Uri.parse(mOpenParams.mOpenUri).getPath());
            }
            return mDkpFlowBook;
        }

        @Override
        public DocOpenParams getOpenParams() {
            return mOpenParams;
        }

        @Override
        public PdfContentTable getContentTable() {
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

        /**
         * Locks on the same object as getDkpFlowBook, so a flow book being opened concurrently is
         * seen and closed.
         */
        @Override
        public void releaseRef() {
            Debugger.get().assertTrue(mRefCount.get() > 0);
            if (mRefCount.decrementAndGet() == 0) {
                mDkpFixedBook.close();
                synchronized (this) {
                    if (mDkpFlowBook != null) {
                        mDkpFlowBook.close();
                    }
                }
            }
        }
    }

    /**
     * Reports no comic frames: zero frames, null for any index and -1 for any anchor.
     */
    private class PdfComicThread extends ComicThread
    {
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
     * Appends a marker context flagged mIsAfterLast. It becomes first only after every earlier
     * context has been retired. The observing thread then stops, and the typesetting thread stops
     * too and closes the document.
     */
    @Override
    protected void breakTypesetting() {
        synchronized (this) {
            PdfTypesettingContext tc = new PdfTypesettingContextImpl(
                    getLastTypesettingContext().getOpenParams(),
                    new PdfLayoutParams(),
                    mDoTypesetting);
            tc.mIsAfterLast = true;
            mTypesettingContextList.add(tc);
        }
        mDoTypesetting.release();
    }

    /**
     * True when the context the workers serve has no queued page requests left.
     */
    @Override
    public boolean isTypesettingWorkFinish() {
        PdfTypesettingContextImpl tci = (PdfTypesettingContextImpl) mTypesettingContextList.getFirst();
        return tci != null && tci.mTypesettingRequestList.size() == 0;
    }

    private PdfFindTextResult doFindText(
            PdfCharAnchor startAnchor,
            String text,
            int maxMatchCount) {
        PdfFindTextResult findTextResult = new PdfFindTextResult(
                text,
                startAnchor,
                maxMatchCount);
        // Starts the search on the single search thread and returns the object that will be filled
        // in.
        mAsyncOperationExecutor.execute(findTextResult);
        return findTextResult;
    }

    private PdfFindTextResult doFindText(PdfFindTextResult lastResult, int maxMatchCount) {
        PdfFindTextResult findTextResult = new PdfFindTextResult(
                lastResult,
                maxMatchCount);
        mAsyncOperationExecutor.execute(findTextResult);
        return findTextResult;
    }

    //==========================================================================================
    // 工作调度
    //==========================================================================================

    private void observingThreadCore() {
        for (; ; ) {
            // While a page is being typeset, the wait is capped at 10 ms so results are picked up
            // promptly; otherwise the thread sleeps until the next permit.
            try {
                if (mIsTypesetting) {
                    mDoObserving.tryAcquire(10, TimeUnit.MILLISECONDS);
                } else {
                    mDoObserving.acquireUninterruptibly();
                }
            } catch (InterruptedException e) {
            }

            PdfTypesettingContextImpl tc;
            boolean isNextTypesettingNeeded;
            // Takes the context to serve and whether a newer one is waiting in one locked step, so
            // the two values agree.
            synchronized (this) {
                tc = (PdfTypesettingContextImpl) mTypesettingContextList.getFirst();
                isNextTypesettingNeeded = (mTypesettingContextList.size() > 1);
            }

            // The typesetting thread marks a context active only after attaching content and
            // fonts, so nothing is released against an unprepared context.
            if (!tc.mIsActive) {
                continue;
            }

            PdfContent dfc = tc.getAttachedContent();
            PdfTypesettingRequest requestToBeGowithAnchor = null;
            boolean hasMoreTypesettingRequest = false;
            // Requests are scanned in queue order, and the scan stops at the first unhandled one,
            // so results are delivered in order. Discarded requests are dropped and reported. If
            // their page was already typeset, the engine page is released: page fixedIndex + 1 in
            // fixed layout, or the flow position with the chapter shifted by 1. At most one
            // finished request is taken per pass.
            synchronized (tc) {
                Iterator<PdfTypesettingRequest> iter = tc.mTypesettingRequestList.iterator();
                while (iter.hasNext()) {
                    PdfTypesettingRequest tr = iter.next();
                    if (!tr.mResult.isHandled()) {
                        break;
                    }
                    if (tr.mResult.isDiscarded()) {
                        iter.remove();
                        if (tr.mListener != null) {
                            tr.mListener.onTypesettingDiscarded(tr.mResult);
                        }
                        if (tr.mResult.isDone()) {
                            if (tc.getLayoutParams().isFixed()) {
                                dfc.getDkpFixedBook().releaseFixedPage(tr.mResult.mStartFixedIndex + 1);
                            } else {
                                dfc.getDkpFlowBook().releaseFlowPage(
                                        new DkFlowPosition(
                                                tr.mResult.mStartFixedIndex + 1,
                                                tr.mResult.mStartNodeIndex,
                                                tr.mResult.mStartAtomIndex),
                                        PdfEngineHelper.getDkpFlowParserOption(tc.getLayoutParams()));
                            }
                        }
                        continue;
                    }
                    if (tr.mResult.isDone()) {
                        iter.remove();
                        requestToBeGowithAnchor = tr;
                        break;
                    }
                }
                hasMoreTypesettingRequest = (tc.mTypesettingRequestList.size() > 0);
            }

            // Filling in a weak page anchor's start and end is what lets waitForStrong return. The
            // engine page acquired in doTypesetting is released here, after the listener has seen
            // the result.
            if (requestToBeGowithAnchor != null) {
                if (requestToBeGowithAnchor.mPageAnchor.getIsWeak()) {
                    PdfCharAnchor startAnchor = getPointAnchor(
                            requestToBeGowithAnchor.mResult.mStartFixedIndex,
                            requestToBeGowithAnchor.mResult.mStartNodeIndex,
                            requestToBeGowithAnchor.mResult.mStartAtomIndex);
                    PdfCharAnchor endAnchor = getPointAnchor(
                            requestToBeGowithAnchor.mResult.mEndFixedIndex,
                            requestToBeGowithAnchor.mResult.mEndNodeIndex,
                            requestToBeGowithAnchor.mResult.mEndAtomIndex);
                    requestToBeGowithAnchor.mPageAnchor.goStrong(startAnchor, endAnchor);
                }
                if (requestToBeGowithAnchor.mListener != null) {
                    requestToBeGowithAnchor.mListener.onTypesettingDone(requestToBeGowithAnchor.mResult);
                }

                if (tc.getLayoutParams().isFixed()) {
                    dfc.getDkpFixedBook().releaseFixedPage(requestToBeGowithAnchor.mResult.mStartFixedIndex + 1);
                } else {
                    dfc.getDkpFlowBook().releaseFlowPage(
                            new DkFlowPosition(
                                    requestToBeGowithAnchor.mResult.mStartFixedIndex + 1,
                                    requestToBeGowithAnchor.mResult.mStartNodeIndex,
                                    requestToBeGowithAnchor.mResult.mStartAtomIndex),
                            PdfEngineHelper.getDkpFlowParserOption(tc.getLayoutParams()));
                }
            }

            // A context is retired only when a newer one is waiting, it has no requests left,
            // nothing was delivered in this pass and nothing refers to it.
            if (!isNextTypesettingNeeded
                    || hasMoreTypesettingRequest || requestToBeGowithAnchor != null || !tc.noRef()) {
                continue;
            }

            synchronized (this) {
                // Rechecked under the document lock because makeAnchorStrong queues requests under
                // the same lock.
                if (tc.getFirstPendingTypesettingRequest() != null) {
                    continue;
                }
                // save the pagination info here
                if (mPdfCallback != null
                        && tc.getPageCount() < 0) {
                    mPdfCallback.savePaginationResult(
                            PdfDocument.this,
                            tc.getLayoutParams(),
                            tc.mFlowPagePositions);
                }

                // Marking the context invalid makes later makeAnchorStrong calls on its anchors
                // fail. Leftover permits belonged to the old context and are drained. The released
                // permit wakes the typesetting thread to switch to the new first context.
                tc.mIsValid = false;
                mTypesettingContextList.removeFirst();
                mDoObserving.drainPermits();
                mDoTypesetting.release();

                if (mTypesettingContextList.getFirst().mIsAfterLast) {
                    break;
                }
            }
        }
    }

    private void typesettingThreadCore() {
        // The context the thread last prepared; a difference from the list's first context
        // triggers a switch.
        PdfTypesettingContextImpl oldTypesettingContext = null;

        for (; ; ) {
            PdfTypesettingContextImpl typesettingContext;
            boolean isNextTypesettingNeeded;
            synchronized (this) {
                isNextTypesettingNeeded = (mTypesettingContextList.size() > 1);
                typesettingContext = (PdfTypesettingContextImpl) mTypesettingContextList.getFirst();
                // Reaching the marker queued by breakTypesetting ends the loop and leads to
                // closing the document.
                if (typesettingContext.mIsAfterLast) {
                    break;
                }
            }
            // Deactivating the old context stops the observing thread from working on it. Missing
            // open parameters are requested from the callback, which is given the previous
            // context's parameters, or null for the first context.
            if (oldTypesettingContext != typesettingContext) {

                if (oldTypesettingContext != null) {
                    oldTypesettingContext.mIsActive = false;
                }
                if (typesettingContext.getOpenParams() == null) {
                    typesettingContext.setOpenParams(
                            (PdfOpenParams) mPdfCallback.queryOpenParams(oldTypesettingContext == null ?
                                    null : oldTypesettingContext.getOpenParams()));
                }

                // Only the first context opens the file. If the open fails, the failure is
                // reported and the thread ends without starting the observing thread. Later
                // contexts reuse the previous context's content.
                if (oldTypesettingContext == null) {
                    mPdfContent = doOpenDocument(typesettingContext.getOpenParams());
                    if (mPdfContent == null) {
                        onDocOpenFailed();
                        return;
                    }
                    typesettingContext.mAttachedContent = mPdfContent;
                    onDocOpened();
                    mObservingThread.start();
                } else {
                    typesettingContext.mAttachedContent = oldTypesettingContext.mAttachedContent;
                }

                final PdfContent oldContent = mPdfContent;

                mPdfContent = typesettingContext.mAttachedContent;
                // When the content changes, listeners are told on the main thread unless the
                // document has closed, and the old content's reference is released there
                // afterwards.
                if (!oldContent.equals(mPdfContent)) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {

                            if (!mClosed) {
                                for (DocumentListener l : mDocListenerList) {
                                    l.onDocContentChanged(PdfDocument.this);
                                }
                            }
                            oldContent.releaseRef();
                        }
                    });
                }

                HashMap<String, String> fontMap
                        = typesettingContext.getLayoutParams().mFontMap;

                DkPdfLib pdfLib = PdfEngine.get().getPdfLib();
                // Every entry with a non-empty key whose value's path exists as a file is
                // registered with the engine under that key.
                for (Map.Entry<String, String> entry : fontMap.entrySet()) {
                    String key = entry.getKey();
                    if (TextUtils.isEmpty(key))
                        continue;
                    File file = new File(Uri.parse(entry.getValue()).getPath());
                    if (file.exists())
                        pdfLib.registerFont(key, file.getAbsolutePath());
                }
                DkpBook dkpBook;
                // The flow book is opened here on the first switch to a flow layout.
                if (typesettingContext.getLayoutParams().isFixed()) {
                    dkpBook = mPdfContent.getDkpFixedBook();
                } else {
                    dkpBook = mPdfContent.getDkpFlowBook();
                }
                String pdfCustomEn = findFontPathEn(fontMap, "CUSTOM_FONT_EN");
                String pdfDefaultEn = findFontPathEn(fontMap, "DEFAULT_FONT_EN");
                String pdfCustomZh = findFontPathZh(fontMap, "CUSTOM_FONT_ZH");
                String pdfDefaultZh = findFontPathZh(fontMap, "DEFAULT_FONT_ZH");
                findFontPath(fontMap, "FALLBACK_FONT");

                // Priority for the general default font: custom English, then custom Chinese, then
                // default English. For example, with only CUSTOM_FONT_ZH set, that font becomes
                // the default for code 0 and for the two codes below.
                String pdfCustom = "";
                if (!TextUtils.isEmpty(pdfCustomEn))
                    pdfCustom = pdfCustomEn;
                else if (!TextUtils.isEmpty(pdfCustomZh))
                    pdfCustom = pdfCustomZh;
                else
                    pdfCustom = pdfDefaultEn;

                if (!TextUtils.isEmpty(pdfCustom)) {
                    pdfLib.registerFont(pdfCustom, pdfCustom);
                    dkpBook.setDefaultFont(pdfCustom, 0);
                } else {
                    // Try to reset font to default.
                    dkpBook.setDefaultFont("", 0);
                }

                // A custom Chinese font wins over the default one. When a path is found, it
                // becomes the default for the two codes, and also for code 0 when no general font
                // was chosen above.
                String pdfZh;
                if (!TextUtils.isEmpty(pdfCustomZh))
                    pdfZh = pdfCustomZh;
                else
                    pdfZh = pdfDefaultZh;
                if (!TextUtils.isEmpty(pdfZh)) {
                    pdfLib.registerFont(pdfZh, pdfZh);
                    dkpBook.setDefaultFont(pdfZh, 0x86);
                    dkpBook.setDefaultFont(pdfZh, 0x80);
                    if (TextUtils.isEmpty(pdfCustom))
                        dkpBook.setDefaultFont(pdfZh, 0);
                } else {
                    // Try to reset font to default.
                    dkpBook.setDefaultFont("", 0x86);
                    dkpBook.setDefaultFont("", 0x80);
                }
                // One slot per PDF page, holding the packed start positions of the flow pages that
                // begin on it. Slots are filled as pretypesetting completes each page.
                int mChapterCount = (int) mPdfContent.getFixedPageCount();
                typesettingContext.mFlowPagePositions = new long[mChapterCount][];

                // A negative line gap selects the engine's book-style setting. The setting is
                // engine-wide, so it is reapplied on every context switch.
                if (typesettingContext.getLayoutParams().mLineGap < 0.0)
                    PdfEngine.get().getPdfLib().setUseBookStyle(true);
                else
                    PdfEngine.get().getPdfLib().setUseBookStyle(false);

                // Resetting the clock delays background pretypesetting by 2 seconds after the
                // switch. The context is marked active last, so the observing thread only sees it
                // fully prepared.
                restorePretypesetting(typesettingContext);
                mLastTypesettingTime = System.currentTimeMillis();
                typesettingContext.mIsActive = true;

                oldTypesettingContext = typesettingContext;
            }

            // The observing thread is woken before the request, so it starts polling, and again
            // after it, so it collects the result.
            PdfTypesettingRequest request = typesettingContext.getFirstPendingTypesettingRequest();
            if (request != null) {
                mIsTypesetting = true;
                mDoObserving.release();
                doTypesetting(request, typesettingContext);
                mIsTypesetting = false;
                mLastTypesettingTime = System.currentTimeMillis();
                mDoObserving.release();
            }
            if (request == null) {
                mDoObserving.release();
                // Idle work: a flow layout other than the initial one is pretypeset one PDF page
                // per call, but only with no newer layout waiting and 2 seconds after the last
                // typesetting. For example, a page finished at 0.3 s delays pretypesetting until
                // the first idle pass after 2.3 s. When pretypesetting has nothing left, the
                // thread blocks until woken; otherwise it waits at most 500 ms and checks again.
                if (typesettingContext.getLayoutParams() != mInitialLayoutParams
                        && !isNextTypesettingNeeded
                        && (System.currentTimeMillis() - mLastTypesettingTime > 2 * 1000)) {
                    if (!doPretypesetting(typesettingContext, true)) {
                        mDoTypesetting.acquireUninterruptibly();
                    }
                } else {
                    try {
                        mDoTypesetting.tryAcquire(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }

        // 正常结束
        doCloseDocument();
        notifyDocClosed();
    }

    //==========================================================================================
    // 非间歇性加载框架
    //==========================================================================================

    private PdfContent doOpenDocument(PdfOpenParams openParams) {
        // Both failures record an error code and return null, which the typesetting thread reports
        // as a failed open.
        if (openParams == null) {
            setLastError(ERROR_OPEN_NO_OPEN_PARAMS);
            return null;
        }
        DkpBook book = PdfEngine.get().openBookWithOldLib(Uri.parse(openParams.mOpenUri).getPath());

        if (book == null) {
            setLastError(ERROR_OPEN_FAIL);
            return null;
        }
        return new PdfContentImpl(openParams, book);
    }

    /**
     * Fixed layouts need no pagination. A saved table holds one slot per PDF page, with each long
     * packing the paragraph index in the upper 32 bits and the atom index in the lower 32. Any
     * null slot means the table is unfinished. Pretypesetting then resumes from the last recorded
     * page start: the page there is typeset again, and its end becomes the next position. For
     * example, a last slot at index 4 whose final value is (3 << 32) | 17 resumes at
     * DkFlowPosition(5, 3, 17).
     */
    private void restorePretypesetting(PdfTypesettingContext tc) {
        final PdfContent dfc = tc.getAttachedContent();

        if (tc.getLayoutParams().isFixed()) {
            return;
        }

        if (null != mPdfCallback) {
            long[][] pagePositions = mPdfCallback.restorePaginationResult(
                    PdfDocument.this,
                    tc.getLayoutParams());
            if (pagePositions != null) {
                boolean complete = true;
                long cid = 0;
                long pos = 0;
                int pageCount = 0;
                for (int k = 0; k < pagePositions.length; k++) {
                    if (pagePositions[k] == null) {
                        complete = false;
                    } else {
                        int length = pagePositions[k].length;
                        if (length > 0) {
                            cid = k;
                            pos = pagePositions[k][length - 1];
                            pageCount += length;
                        }
                    }
                }
                if (!complete) {
                    DkpPageEx page = typesetNextPage(tc, new DkFlowPosition(cid + 1, pos >> 32, (int) pos), tc.getLayoutParams());
                    if (page == null) {
                        return;
                    }
                    tc.mDkNextPretypesettingPos = page.getPageEndPos();
                    tc.mPretypesettedPageCount = pageCount;
                    tc.mFlowPagePositions = pagePositions;
                    dfc.getDkpFlowBook().releaseFlowPage(page);
                    notifyPretypesetting();
                } else {
                    // A complete table places the next position past the last PDF page, so the
                    // count is final and pretypesetting has no work left.
                    tc.mDkNextPretypesettingPos = new DkFlowPosition(
                            dfc.getFixedPageCount() + 1,
                            0,
                            0);
                    tc.mPretypesettedPageCount = pageCount;
                    tc.mFlowPagePositions = pagePositions;
                    tc.setPageCount(pageCount);
                    notifyPageCountChanged();
                }
            }
        }
    }

    /**
     * Returns true while more PDF pages remain, so the caller keeps calling. Each call typesets
     * flow pages from the saved position until a page ends on a different PDF page than it
     * started. For example, flow pages starting at (3,0,0), (3,5,2) and (3,9,0), with the third
     * ending in chapter 4, fill slot 2 with three entries.
     */
    private boolean doPretypesetting(PdfTypesettingContext tc, boolean needSave) {
        PdfContent dfc = tc.getAttachedContent();

        if (tc.getLayoutParams().isFixed()) {
            return false;
        }

        /* 循环调用，直到整个文档排版完成 */
        if (tc.mDkNextPretypesettingPos.mChapterIndex > dfc.getFixedPageCount()) {
            return false;
        }

        ArrayList<DkFlowPosition> pageStartPosList = new ArrayList<DkFlowPosition>(12);
        DkpFlowParserOption option = PdfEngineHelper.getDkpFlowParserOption(tc.getLayoutParams());
        for (; ; ) {
            // Uses the mode typesetBasePage uses when at the very start of the document, and the
            // typesetNextPage mode everywhere else.
            DkpPageEx page = dfc.getDkpFlowBook().acquireFlowPage(
                    tc.mDkNextPretypesettingPos,
                    option,
                    tc.mDkNextPretypesettingPos.mChapterIndex == 1
                            && tc.mDkNextPretypesettingPos.mParaIndex == 0
                            && tc.mDkNextPretypesettingPos.mAtomIndex == 0 ?
                            1
                            : 2);
            // A null page ends pretypesetting by moving the position past the last PDF page.
            if (page == null) {
                tc.mDkNextPretypesettingPos = new DkFlowPosition(
                        dfc.getFixedPageCount() + 1,
                        0,
                        0);
                break;
            }

            DkFlowPosition fixedPagesStartPos = page.getPageStartPos();
            DkFlowPosition pageEndPos = page.getPageEndPos();
            pageStartPosList.add(fixedPagesStartPos);
            dfc.getDkpFlowBook().releaseFlowPage(page);

            tc.mDkNextPretypesettingPos = pageEndPos;
            tc.mPretypesettedPageCount++;

            if (fixedPagesStartPos.mChapterIndex != pageEndPos.mChapterIndex) {
                break;
            }
        }

        // save the pagination info here
        if (pageStartPosList.size() > 0) {
            long[] positions = new long[pageStartPosList.size()];
            for (int k = 0; k < positions.length; k++) {
                DkFlowPosition position = pageStartPosList.get(k);
                // Packs the same way restorePretypesetting unpacks: paragraph index in the upper
                // 32 bits, atom index in the lower 32.
                positions[k] = (position.mParaIndex << 32) | position.mAtomIndex;
            }
            tc.mFlowPagePositions[(int) pageStartPosList.get(0).mChapterIndex - 1] = positions;
        }

        // Filling the empty slots with zero-length arrays makes a saved table count as complete
        // when restorePretypesetting reads it back.
        if (tc.mDkNextPretypesettingPos.mChapterIndex > dfc.getFixedPageCount()) {
            for (int k = 0; k < tc.mFlowPagePositions.length; k++) {
                if (tc.mFlowPagePositions[k] == null) {
                    tc.mFlowPagePositions[k] = new long[0];
                }
            }
            tc.setPageCount(tc.mPretypesettedPageCount);
            //save the info here
            if (mPdfCallback != null
                    && needSave) {
                mPdfCallback.savePaginationResult(
                        PdfDocument.this,
                        tc.getLayoutParams(),
                        tc.mFlowPagePositions);
            }
            notifyPageCountChanged();
            notifyPretypesetting();
            return false;
        } else {
            notifyPretypesetting();
        }
        return true;
    }

    /**
     * Requests already done or discarded are skipped. The reference position comes from the page
     * anchor. When the anchor refers to another page that is already strong, that page's start is
     * used instead, its own offset is subtracted and the position is treated as absolute.
     */
    private void doTypesetting(PdfTypesettingRequest request, PdfTypesettingContext tc) {
        if (request.mResult.isDone() || request.mResult.isDiscarded()) {
            return;
        }
        PdfContent dfc = tc.getAttachedContent();

        long fixedPageIndex = request.mPageAnchor.mRefFixedIndex;
        long nodeIndex = request.mPageAnchor.mRefNodeIndex;
        long atomIndex = request.mPageAnchor.mRefAtomIndex;
        boolean refAbsIndices = request.mPageAnchor.mRefAbsIndices;
        long pageIndexDelta = request.mPageAnchor.mPageOffset;
        if (request.mPageAnchor.mRefAnchor != null && request.mPageAnchor.mRefAnchor.getIsStrong()) {
            PdfCharAnchor cilckAnchor = request.mPageAnchor.mRefAnchor.getStartAnchor();
            fixedPageIndex = cilckAnchor.getFixedIndex();
            nodeIndex = cilckAnchor.getNodeIndex();
            atomIndex = cilckAnchor.getAtomIndex();
            pageIndexDelta -= request.mPageAnchor.mRefAnchor.mPageOffset;
            refAbsIndices = true;
        }

        PdfLayoutParams lp = tc.getLayoutParams();
        DkpPageEx page;
        if (lp.isFixed()) {
            // The target PDF page is clamped to the document. For example, on a 12-page PDF a
            // reference of 10 with offset +5 gives min(15, 11) = 11. The page acquired here is
            // released by the observing thread after delivery.
            fixedPageIndex = Math.max(0, Math.min(
                    fixedPageIndex + pageIndexDelta,
                    dfc.getDkpFixedBook().getPageCount() - 1));
            dfc.getDkpFixedBook().acquireFixedPage(fixedPageIndex + 1);

            DkFlowPosition[] fixedPagePosList = dfc.getDkpFixedBook().parseFixedPage(fixedPageIndex + 1);
            DkFlowPosition fixedPagesStartPos = fixedPagePosList[0];
            DkFlowPosition pageEndPos = fixedPagePosList[1];
            // A page without text positions is given a span covering the whole page, from (page,
            // 0, 0) to (page, MAX, MAX), so it still gets valid anchors; a missing end position is
            // filled the same way.
            if (fixedPagesStartPos.mChapterIndex < 1) {
                fixedPagesStartPos.mChapterIndex = fixedPageIndex + 1;
                fixedPagesStartPos.mParaIndex = 0;
                fixedPagesStartPos.mAtomIndex = 0;
                pageEndPos.mChapterIndex = fixedPagesStartPos.mChapterIndex;
                pageEndPos.mParaIndex = Integer.MAX_VALUE;
                pageEndPos.mAtomIndex = Integer.MAX_VALUE;
            }

            if (pageEndPos.mChapterIndex < 1) {
                pageEndPos.mChapterIndex = fixedPagesStartPos.mChapterIndex;
                pageEndPos.mParaIndex = Integer.MAX_VALUE;
                pageEndPos.mAtomIndex = Integer.MAX_VALUE;
            }

            request.mResult.mStartFixedIndex = fixedPagesStartPos.mChapterIndex - 1;
            request.mResult.mStartNodeIndex = fixedPagesStartPos.mParaIndex;
            request.mResult.mStartAtomIndex = fixedPagesStartPos.mAtomIndex;
            request.mResult.mEndFixedIndex = pageEndPos.mChapterIndex - 1;
            request.mResult.mEndNodeIndex = pageEndPos.mParaIndex;
            request.mResult.mEndAtomIndex = pageEndPos.mAtomIndex;
            request.mResult.done();
            return;
        }
        if (request.mPageAnchor.getIsStrong()) {
            page = typesetNextPage(tc, request.mPageAnchor.getStartAnchor().getDkFlowPosition(dfc.getDkpFlowBook()), lp);
        } else if (tc.getPageCount() >= 0) {
            DkpPageEx nextPage;
            if (refAbsIndices) {
                nextPage = typesetNextPage(tc, new DkFlowPosition(fixedPageIndex + 1, nodeIndex, atomIndex), lp);
            } else {
                nextPage = typesetBasePage(tc, new DkFlowPosition(fixedPageIndex + 1, nodeIndex, atomIndex), lp);
            }
            DkFlowPosition position = nextPage.getPageStartPos();
            long newGlobalPageIndex = tc.calcFlowPageIndex(
                    position.mChapterIndex - 1,
                    position.mParaIndex,
                    position.mAtomIndex) + pageIndexDelta;

            dfc.getDkpFlowBook().releaseFlowPage(nextPage);
            page = typesetNextPage(tc, tc.calcDkFlowPosition(newGlobalPageIndex), lp);

        } else if (refAbsIndices) {
            page = typesetNextPage(tc, new DkFlowPosition(fixedPageIndex + 1, nodeIndex, atomIndex), lp);
            // Without a page count, the thread walks one page per step, forward from each page end
            // or backward from each page start. It stops early at either end of the document and
            // keeps the last page reached, releasing each page it leaves.
            for (int k = 0; k < Math.abs(pageIndexDelta); k++) {
                DkpPageEx page2;
                if (pageIndexDelta > 0) {
                    page2 = typesetNextPage(tc, page.getPageEndPos(), lp);
                    if (page2 == null) {
                        break;
                    }
                    dfc.getDkpFlowBook().releaseFlowPage(page);
                } else {
                    page2 = typesetPrevPage(tc, page.getPageStartPos(), lp);
                    if (page2 == null) {
                        break;
                    }
                    dfc.getDkpFlowBook().releaseFlowPage(page);
                }
                page = page2;
            }
        } else {
            page = typesetBasePage(tc, new DkFlowPosition(fixedPageIndex + 1, nodeIndex, atomIndex), lp);
            for (int k = 0; k < Math.abs(pageIndexDelta); k++) {
                DkpPageEx page2;
                if (pageIndexDelta > 0) {
                    page2 = typesetNextPage(tc, page.getPageEndPos(), lp);
                    if (page2 == null) {
                        break;
                    }
                    dfc.getDkpFlowBook().releaseFlowPage(page);
                } else {
                    page2 = typesetPrevPage(tc, page.getPageStartPos(), lp);
                    if (page2 == null) {
                        break;
                    }
                    dfc.getDkpFlowBook().releaseFlowPage(page);
                }
                page = page2;
            }
        }

        // Stores zero-based PDF pages in the result. This final page stays acquired until the
        // observing thread releases it.
        DkFlowPosition fixedPagesStartPos = page.getPageStartPos();
        DkFlowPosition pageEndPos = page.getPageEndPos();
        request.mResult.mStartFixedIndex = fixedPagesStartPos.mChapterIndex - 1;
        request.mResult.mStartNodeIndex = fixedPagesStartPos.mParaIndex;
        request.mResult.mStartAtomIndex = fixedPagesStartPos.mAtomIndex;
        request.mResult.mEndFixedIndex = pageEndPos.mChapterIndex - 1;
        request.mResult.mEndNodeIndex = pageEndPos.mParaIndex;
        request.mResult.mEndAtomIndex = pageEndPos.mAtomIndex;
        request.mResult.done();
    }

    /**
     * The three typeset helpers differ only in the mode passed to the flow book: the previous-page
     * helper is given a page start to reach the page before, and the next-page helper is given a
     * page end or absolute position.
     */
    private DkpPageEx typesetPrevPage(PdfTypesettingContext tc, DkFlowPosition pos, PdfLayoutParams lp) {
        PdfContent dfc = tc.getAttachedContent();

        DkpFlowParserOption option = PdfEngineHelper.getDkpFlowParserOption(lp);
        return dfc.getDkpFlowBook().acquireFlowPage(pos, option, 0);
    }

    private DkpPageEx typesetBasePage(PdfTypesettingContext tc, DkFlowPosition pos, PdfLayoutParams lp) {
        PdfContent dfc = tc.getAttachedContent();

        DkpFlowParserOption option = PdfEngineHelper.getDkpFlowParserOption(lp);
        return dfc.getDkpFlowBook().acquireFlowPage(pos, option, 1);
    }

    private DkpPageEx typesetNextPage(PdfTypesettingContext tc, DkFlowPosition pos, PdfLayoutParams lp) {
        PdfContent dfc = tc.getAttachedContent();

        DkpFlowParserOption option = PdfEngineHelper.getDkpFlowParserOption(lp);
        return dfc.getDkpFlowBook().acquireFlowPage(pos, option, 2);
    }

    /**
     * The newest requested layout, read under the document lock because the workers change the
     * list.
     */
    private PdfTypesettingContext getLastTypesettingContext() {
        synchronized (this) {
            return mTypesettingContextList.getLast();
        }
    }

    /**
     * Waits in 60-second rounds until all queued searches finish. The page cache is closed next,
     * and the document's own content reference is released last; search results keep their
     * separate books.
     */
    private void doCloseDocument() {
        mAsyncOperationExecutor.shutdown();
        try {
            while (!mAsyncOperationExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
            }
        } catch (Exception e) {
        }
        mPageCache.close();
        mPdfContent.releaseRef();
    }
}
