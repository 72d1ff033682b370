/*
 * Paginates and searches a plain-text book through a native book engine, using two worker threads
 * around a queue of typesetting contexts. The last context in mTypesettingContextList carries the
 * newest layout, and the first is the one the threads serve. open() seeds the queue and starts the
 * typesetting thread, which opens the content, applies fonts and spacing, fulfils page requests
 * and pretypesets page offsets when idle. The observing thread delivers finished requests, turns
 * weak anchors strong, releases pages and retires the head context once a newer one waits and the
 * old one is idle. Two semaphores wake the threads, and breakTypesetting appends a sentinel
 * context that stops both and closes the book.
 */
package com.evlerio.reader.domain.document.txt;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.MainThread;
import com.evlerio.kernel.DkFindTextSnippet;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.txtlib.DkTxtLib;
import com.evlerio.kernel.txtlib.DktBook;
import com.evlerio.kernel.txtlib.DktPage;
import com.evlerio.kernel.txtlib.DktParserOption;
import com.evlerio.reader.ReaderEnv;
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
 * Caller-facing methods assert checkAccess, while pages and pretypesetting are produced on the two
 * private threads. The context queue is shared with both threads, so getLastTypesettingContext and
 * the other list reads lock this document. Page events from drawables arrive through the
 * PageListener methods and are forwarded as document notifications.
 */
public class TxtDocument extends Document implements PageListener {
    private static final int CHAR_COUNT_PER_LOGICAL_PAGE = 64;
    private final TxtDocumentCallback mTxtCallback;
    private final TxtLayoutParams mInitialLayoutParams;
    /**
     * Runs search tasks one after another on one background thread. doCloseDocument shuts it down
     * and waits for queued searches before the book's reference is released.
     */
    private final ExecutorService mAsyncOperationExecutor = Executors.newSingleThreadExecutor();
    /**
     * Started by open(). It runs typesettingThreadCore until the sentinel context from
     * breakTypesetting reaches the head of the queue, or until opening fails.
     */
    private final Thread mTypesettingThread;
    /**
     * Wake-up permits for the typesetting thread, released by setLayoutParams, by breakTypesetting
     * and by the observer after it retires a context; each context built here also receives it. It
     * starts at zero, so the thread wakes only on a release or its own 500 ms timeout.
     */
    private final Semaphore mDoTypesetting = new Semaphore(0);
    /**
     * Started by the typesetting thread only after the content opens, so the head context already
     * has its content attached when the observer first runs.
     */
    private final Thread mObservingThread;
    /**
     * Released by the typesetting thread before and after each request and on every idle pass. It
     * is drained when a context is retired, so wake-ups meant for the old context do not pile up.
     */
    private final Semaphore mDoObserving = new Semaphore(0);
    /**
     * The head is the context being worked on and the tail the one built from the latest layout;
     * entries between them are newer layouts waiting for the head to be retired. The list is empty
     * until open(), so getLast or getFirst before then throws NoSuchElementException.
     */
    private final LinkedList<TxtTypesettingContext> mTypesettingContextList = new LinkedList<>();
    /**
     * Set by the typesetting thread when the book opens and whenever the active context changes.
     * It stays null until then, which is why the content getters call waitForOpen first.
     */
    private TxtContent mTxtContent = null;
    private TxtRenderParams mRenderParams;
    /**
     * True only while doTypesetting runs. It makes the observer check every 10 ms for finished
     * requests instead of sleeping until the next permit.
     */
    private boolean mIsTypesetting = false;
    /**
     * Stamped after each context switch and each finished request. Background pretypesetting
     * starts only once more than 2000 ms have passed since this stamp.
     */
    private long mLastTypesettingTime = 0;

    /**
     * Creates both worker threads without starting them and initialises word segmentation from the
     * engine's resource path. The initial layout and render params are fresh defaults; the layout
     * object's identity is later compared to detect that setLayoutParams has replaced it.
     */
    public TxtDocument(String source, TxtDocumentCallback txtDocumentCallback) {
        Debugger.get().assertTrue(checkAccess());
        DkUtils.initWordSeg(TxtEngine.get().getResourcePath());
        this.mTxtCallback = txtDocumentCallback;
        this.mInitialLayoutParams = new TxtLayoutParams();
        this.mRenderParams = new TxtRenderParams();
        this.mTypesettingThread = new Thread(new Runnable() {
            public void run() {
                TxtDocument.this.typesettingThreadCore();
            }
        });
        this.mObservingThread = new Thread(new Runnable() {
            public void run() {
                TxtDocument.this.observingThreadCore();
            }
        });
    }

    /**
     * Wraps a byte offset into the book as a character anchor. It is static because it needs no
     * document state, which lets the content table build anchors while it loads.
     */
    public static TxtCharAnchor getPointAnchor(long offset) {
        return new TxtCharAnchor(offset);
    }

    public TxtTextAnchor getTextAnchor(TxtCharAnchor startAnchor, TxtCharAnchor endAnchor) {
        return new TxtTextAnchor(startAnchor, endAnchor);
    }

    public TextAnchor getEmptyTextAnchor() {
        return new TxtTextAnchor();
    }

    /**
     * Returns a weak anchor for the page around the given byte offset, bound to the newest
     * context. Its page is known only after makeAnchorStrong queues it and typesetting resolves
     * it. Unlike getPageAnchorByAbsOffset, it passes false as the anchor's flag.
     */
    public TxtPageAnchor getPageAnchorByOffset(long offset) {
        Debugger.get().assertTrue(checkAccess());
        return new TxtSinglePageAnchor(getLastTypesettingContext(), offset, false, 0);
    }

    /**
     * Same as getPageAnchorByOffset but with the anchor's flag set;
     * getSinglePageAnchor(PointAnchor) goes through this method.
     */
    public TxtPageAnchor getPageAnchorByAbsOffset(long offset) {
        Debugger.get().assertTrue(checkAccess());
        return new TxtSinglePageAnchor(getLastTypesettingContext(), offset, true, 0);
    }

    /**
     * Maps a fraction of the book to a byte offset by truncating position times content length.
     * For example, 0.25 of a 10,000-byte file gives offset 2500. Returns null if waitForOpen
     * fails.
     */
    public TxtPageAnchor getPageAnchor(float position) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return new TxtSinglePageAnchor(getLastTypesettingContext(), (long) (((float) this.mTxtContent.getContentBytes()) * position), false, 0);
    }

    /**
     * Returns the file opened from the open URI's path, or null when waitForOpen fails.
     */
    public File getContentFile() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return this.mTxtContent.getContentFile();
    }

    /**
     * Length of the file in bytes as measured when the content opened, or 0 if opening fails.
     */
    public long getContentBytes() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0;
        }
        return this.mTxtContent.getContentBytes();
    }

    /**
     * Plain text has fixed writing traits here: normal type, left-to-right characters,
     * top-to-bottom lines and no footnotes.
     */
    public WritingType getWritingType() {
        Debugger.get().assertTrue(checkAccess());
        return WritingType.NORMAL;
    }

    public WritingDirection getCharDirection() {
        Debugger.get().assertTrue(checkAccess());
        return WritingDirection.LEFT_TO_RIGHT;
    }

    public WritingDirection getLineDirection() {
        Debugger.get().assertTrue(checkAccess());
        return WritingDirection.TOP_TO_BOTTOM;
    }

    public FootnoteStyle getFootnoteStyle() {
        Debugger.get().assertTrue(checkAccess());
        return FootnoteStyle.NONE;
    }

    /**
     * Reads the newest context's page count under the lock because the worker threads add and
     * remove contexts. doPretypesetting sets this count through setPageCount once it reaches the
     * end of the book.
     */
    public long getPageCount() {
        Debugger.get().assertTrue(checkAccess());
        long pageCount;
        synchronized (this) {
            pageCount = this.mTypesettingContextList.getLast().getPageCount();
        }
        return pageCount;
    }

    /**
     * Text files carry no intrinsic pagination, so this reports 0.
     */
    public int getIntrinsicPageCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    /**
     * Converts the newest context's next pretypesetting offset into a percentage; for example,
     * 2500 of 10,000 bytes gives 25.0. When pretypesetting is complete that offset is -1, which
     * makes the value negative, and this is reported as 100.
     */
    public float getPretypesettingProgress() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return 0.0f;
        }
        float nextPretypesettingPageOffset = (((float) getLastTypesettingContext().mNextPretypesettingPageOffset) / ((float) this.mTxtContent.getContentBytes())) * 100.0f;
        if (((double) nextPretypesettingPageOffset) < 0.0d) {
            return 100.0f;
        }
        return nextPretypesettingPageOffset;
    }

    /**
     * Casts the content's table to the inner TxtContentTable built when the content opened;
     * returns null if waitForOpen fails.
     */
    public TxtContentTable getContentTable() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return (TxtContentTable) this.mTxtContent.getContentTable();
    }

    /**
     * Open params come from the newest context. Contexts created by setLayoutParams copy them from
     * the previous newest one.
     */
    public DocOpenParams getOpenParams() {
        Debugger.get().assertTrue(checkAccess());
        TxtTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        return lastTypesettingContext == null ? null : lastTypesettingContext.getOpenParams();
    }

    /**
     * More than one queued context means a newer layout is waiting for the observer to retire the
     * head context, so the layout being typeset is not yet the requested one.
     */
    public boolean isLayoutPending() {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            if (this.mTypesettingContextList.size() <= 1) {
                return false;
            }
            return true;
        }
    }

    /**
     * Delegates to the newest context's isBlocked, which reports whether the calling thread still
     * references an older context that keeps this one from becoming active.
     */
    public boolean isLayoutBlocked() {
        Debugger.get().assertTrue(checkAccess());
        return getLastTypesettingContext().isBlocked();
    }

    /**
     * Returns the newest layout, which may not yet be the one being typeset while isLayoutPending
     * is true.
     */
    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());
        DocLayoutParams layoutParams;
        synchronized (this) {
            layoutParams = this.mTypesettingContextList.getLast().getLayoutParams();
        }
        return layoutParams;
    }

    /**
     * Queues a new context only when the params differ from the newest ones, copying them so the
     * caller's later changes do not alter the queued layout; the open params carry over. The
     * permit is released even when nothing was queued, which only wakes the typesetting thread for
     * an extra pass.
     */
    public void setLayoutParams(DocLayoutParams docLayoutParams) {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            TxtTypesettingContext lastTypesettingContext = getLastTypesettingContext();
            if (!lastTypesettingContext.getLayoutParams().equals(docLayoutParams)) {
                this.mTypesettingContextList.addLast(new TxtTypesettingContextImpl(lastTypesettingContext.getOpenParams(), new TxtLayoutParams((TxtLayoutParams) docLayoutParams), this.mDoTypesetting));
            }
        }
        this.mDoTypesetting.release();
    }

    public TxtRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return this.mRenderParams;
    }

    /**
     * Stores the given object itself. getPageDrawables reads this field, while getPageDrawable
     * uses it only when called with null params.
     */
    public void setRenderParams(DocRenderParams docRenderParams) {
        Debugger.get().assertTrue(checkAccess());
        this.mRenderParams = (TxtRenderParams) docRenderParams;
    }

    /**
     * Returns the content's comic thread, which reports no frames for text; null if waitForOpen
     * fails.
     */
    public ComicThread getComicThread() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return null;
        }
        return this.mTxtContent.getComicThread();
    }

    /**
     * Plain text carries no audio text, so there is nothing to list.
     */
    public boolean hasAudioText() {
        Debugger.get().assertTrue(checkAccess());
        return false;
    }

    public AudioText[] getAudioTexts() {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    /**
     * Only the first call has an effect: it seeds the queue with the open params and the default
     * layout, then starts the typesetting thread. Later calls find the thread no longer NEW and do
     * nothing. Because the default layout is checked by identity, pretypesetting waits until
     * setLayoutParams replaces it.
     */
    public void open(DocOpenParams docOpenParams) {
        Debugger.get().assertFalse(this.mClosed);
        if (!this.mClosed && this.mTypesettingThread.getState() == Thread.State.NEW) {
            this.mTypesettingContextList.addLast(new TxtTypesettingContextImpl((TxtOpenParams) docOpenParams, this.mInitialLayoutParams, this.mDoTypesetting));
            this.mTypesettingThread.start();
        }
    }

    /**
     * Appends a sentinel context marked mIsAfterLast behind any pending layouts. The observer
     * retires older contexts as usual; when the sentinel reaches the head, the observer returns
     * and the typesetting thread leaves its loop, closes the book and reports the document closed.
     */
    protected void breakTypesetting() {
        synchronized (this) {
            TxtTypesettingContextImpl txtTypesettingContextImpl = new TxtTypesettingContextImpl(getLastTypesettingContext().getOpenParams(), new TxtLayoutParams(), this.mDoTypesetting);
            txtTypesettingContextImpl.mIsAfterLast = true;
            this.mTypesettingContextList.add(txtTypesettingContextImpl);
        }
        this.mDoTypesetting.release();
    }

    /**
     * Resolves the anchor, then divides its end offset by the content length and clamps the result
     * to 0..1; Math.max(1, ...) avoids dividing by zero on an empty file. For example, a page
     * ending at byte 7500 of 10,000 gives 0.75. Returns 0 when the anchor cannot be resolved.
     */
    public float getPagePosition(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!makeAnchorStrong(pageAnchor) || !pageAnchor.waitForStrong()) {
            return 0.0f;
        }
        return Math.max(0.0f, Math.min(((float) ((TxtPageAnchor) getPermanentAnchor(pageAnchor)).getEndAnchor().getByteOffset()) / ((float) Math.max(1, this.mTxtContent.getContentBytes())), 1.0f));
    }

    /**
     * Waits until the anchor is typeset, then asks the newest context which page contains its
     * start offset. Returns -1 when makeAnchorStrong or waitForStrong fails.
     */
    public long getPageIndex(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!makeAnchorStrong(pageAnchor) || !pageAnchor.waitForStrong()) {
            return -1;
        }
        return getLastTypesettingContext().calcPageIndex(((TxtCharAnchor) pageAnchor.getStartAnchor()).getByteOffset());
    }

    /**
     * Unlike the PageAnchor overload, this neither checks access nor waits. The point anchor
     * already holds its byte offset, so only the newest context's page lookup is needed.
     */
    public long getPageIndex(PointAnchor pointAnchor) {
        return getLastTypesettingContext().calcPageIndex(((TxtCharAnchor) pointAnchor).getByteOffset());
    }

    /**
     * No intrinsic page numbers exist for text, so both overloads return -1.
     */
    public long getIntrinsicPageIndex(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    public long getIntrinsicPageIndex(PointAnchor pointAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    /**
     * The book starts at byte offset 0.
     */
    public TxtCharAnchor getLeadingPointAnchor() {
        return getPointAnchor(0);
    }

    /**
     * Builds a two-page anchor on the newest context. A couple anchor is re-created at zero
     * offset. A weak single anchor from an older context is first queued for typesetting on that
     * context, and null is returned if that context is no longer valid. Other anchor types give
     * null.
     */
    public PageAnchor getCouplePageAnchor(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        TxtTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        if (pageAnchor instanceof TxtCouplePageAnchor) {
            return getPageAnchor((TxtCouplePageAnchor) pageAnchor, 0);
        }
        if (pageAnchor instanceof TxtSinglePageAnchor) {
            TxtSinglePageAnchor txtSinglePageAnchor = (TxtSinglePageAnchor) pageAnchor;
            TxtTypesettingContext typesettingContext = txtSinglePageAnchor.getTypesettingContext();
            if (!txtSinglePageAnchor.getIsStrong() && typesettingContext != lastTypesettingContext && !makeAnchorStrong(txtSinglePageAnchor)) {
                return null;
            }
            return new TxtCouplePageAnchor(lastTypesettingContext, txtSinglePageAnchor, 0);
        }
        return null;
    }

    /**
     * Anchors here are already expressed as byte offsets, so they serve as permanent anchors
     * unchanged.
     */
    public Anchor getPermanentAnchor(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return anchor;
    }

    /**
     * Casts both ends to byte-offset anchors; a CharAnchor of another kind fails with
     * ClassCastException.
     */
    public TxtTextAnchor getTextAnchor(CharAnchor startAnchor, CharAnchor endAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return getTextAnchor((TxtCharAnchor) startAnchor, (TxtCharAnchor) endAnchor);
    }

    /**
     * Reduces a couple anchor to its assembly single-page anchor, or re-creates a single anchor.
     * Both go through getPageAnchor with zero offset, so the result is bound to the newest
     * context.
     */
    public TxtPageAnchor getSinglePageAnchor(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        if (pageAnchor instanceof TxtCouplePageAnchor) {
            return (TxtPageAnchor) getPageAnchor(((TxtCouplePageAnchor) pageAnchor).getAssemblyPageAnchor(), 0);
        }
        if (pageAnchor instanceof TxtSinglePageAnchor) {
            return (TxtPageAnchor) getPageAnchor((TxtSinglePageAnchor) pageAnchor, 0);
        }
        return null;
    }

    public TxtSinglePageAnchor getSinglePageAnchor(float position) {
        return null;
    }

    /**
     * Puts the given value in the anchor's last argument, with a zero first offset and the flag
     * set. getPageAnchorByAbsOffset instead puts its byte offset first.
     */
    public TxtSinglePageAnchor getSinglePageAnchor(long offset) {
        Debugger.get().assertTrue(checkAccess());
        return new TxtSinglePageAnchor(getLastTypesettingContext(), 0, true, offset);
    }

    /**
     * Casts the point anchor to a byte-offset anchor and returns the weak page anchor at that
     * offset.
     */
    public TxtPageAnchor getSinglePageAnchor(PointAnchor pointAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return getPageAnchorByAbsOffset(((TxtCharAnchor) pointAnchor).getByteOffset());
    }

    public PageAnchor getFirstSinglePageAnchor() {
        return null;
    }

    public PageAnchor getLastSinglePageAnchor() {
        return null;
    }

    /**
     * Steps one page forward, or back in getPrevPageAnchor. The result is weak and bound to the
     * newest context, or null when getPageAnchor cannot use the source.
     */
    public TxtPageAnchor getNextPageAnchor(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return (TxtPageAnchor) getPageAnchor(pageAnchor, 1);
    }

    public TxtPageAnchor getPrevPageAnchor(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return (TxtPageAnchor) getPageAnchor(pageAnchor, -1);
    }

    /**
     * Creates an anchor that lies a given number of pages away from the given one and is bound to
     * the newest context. The source is usable when it is strong, already belongs to the newest
     * context, or can be queued for typesetting on its own still-valid context; otherwise the
     * result is null, as it is for anchors of other types.
     */
    public PageAnchor getPageAnchor(PageAnchor pageAnchor, int offset) {
        Debugger.get().assertTrue(checkAccess());
        TxtTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        if (pageAnchor instanceof TxtCouplePageAnchor) {
            TxtCouplePageAnchor txtCouplePageAnchor = (TxtCouplePageAnchor) pageAnchor;
            TxtTypesettingContext typesettingContext = txtCouplePageAnchor.getAssemblyPageAnchor().getTypesettingContext();
            if (txtCouplePageAnchor.getIsStrong() || typesettingContext == lastTypesettingContext || makeAnchorStrong(txtCouplePageAnchor)) {
                return new TxtCouplePageAnchor(lastTypesettingContext, txtCouplePageAnchor, offset);
            }
            return null;
        } else if (!(pageAnchor instanceof TxtSinglePageAnchor)) {
            return null;
        } else {
            TxtSinglePageAnchor txtSinglePageAnchor = (TxtSinglePageAnchor) pageAnchor;
            TxtTypesettingContext singleTypesettingContext = txtSinglePageAnchor.getTypesettingContext();
            if (txtSinglePageAnchor.getIsStrong() || singleTypesettingContext == lastTypesettingContext || makeAnchorStrong(txtSinglePageAnchor)) {
                return new TxtSinglePageAnchor(lastTypesettingContext, txtSinglePageAnchor, offset);
            }
            return null;
        }
    }

    /**
     * A couple anchor is first if either half is. A weak single anchor is typeset, waited for,
     * then checked again; once strong, it is first when its start is byte 0. If it cannot be
     * resolved, the answer is false.
     */
    public boolean isFirstPageAnchor(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        if (pageAnchor instanceof TxtCouplePageAnchor) {
            TxtCouplePageAnchor txtCouplePageAnchor = (TxtCouplePageAnchor) pageAnchor;
            if (isFirstPageAnchor(txtCouplePageAnchor.getFirstPageAnchor()) || isFirstPageAnchor(txtCouplePageAnchor.getSecondPageAnchor())) {
                return true;
            }
            return false;
        } else if (!(pageAnchor instanceof TxtSinglePageAnchor)) {
            return false;
        } else {
            TxtSinglePageAnchor txtSinglePageAnchor = (TxtSinglePageAnchor) pageAnchor;
            if (!txtSinglePageAnchor.getIsStrong()) {
                return makeAnchorStrong(txtSinglePageAnchor) && txtSinglePageAnchor.waitForStrong() && isFirstPageAnchor(txtSinglePageAnchor);
            }
            if (txtSinglePageAnchor.getStartAnchor().getByteOffset() != 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Mirrors isFirstPageAnchor: a strong single anchor is last when its end offset equals the
     * content length, for example a page ending at byte 10,000 of a 10,000-byte file.
     */
    public boolean isLastPageAnchor(PageAnchor pageAnchor) {
        Debugger.get().assertTrue(checkAccess());
        if (pageAnchor instanceof TxtCouplePageAnchor) {
            TxtCouplePageAnchor txtCouplePageAnchor = (TxtCouplePageAnchor) pageAnchor;
            if (isLastPageAnchor(txtCouplePageAnchor.getSecondPageAnchor()) || isLastPageAnchor(txtCouplePageAnchor.getFirstPageAnchor())) {
                return true;
            }
            return false;
        } else if (!(pageAnchor instanceof TxtSinglePageAnchor)) {
            return false;
        } else {
            TxtSinglePageAnchor txtSinglePageAnchor = (TxtSinglePageAnchor) pageAnchor;
            TxtContent txtContent = this.mTxtContent;
            if (!txtSinglePageAnchor.getIsStrong()) {
                return makeAnchorStrong(txtSinglePageAnchor) && txtSinglePageAnchor.waitForStrong() && isLastPageAnchor(txtSinglePageAnchor);
            }
            if (txtSinglePageAnchor.getEndAnchor().getByteOffset() != txtContent.getContentBytes()) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns whether the anchor can become strong, not whether it already is. Invalid anchors
     * give false and strong ones true; weak page anchors are queued as a request with no listener
     * on their own context. The request is added under the document lock, the same lock under
     * which the observer marks a context invalid, so no request lands on a retired context. Weak
     * anchors of other types return true without any request.
     */
    public boolean makeAnchorStrong(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!anchor.getIsValid()) {
            return false;
        }
        if (anchor.getIsStrong()) {
            return true;
        }
        if (anchor instanceof TxtCouplePageAnchor) {
            TxtCouplePageAnchor txtCouplePageAnchor = (TxtCouplePageAnchor) anchor;
            TxtTypesettingContext typesettingContext = txtCouplePageAnchor.getAssemblyPageAnchor().getTypesettingContext();
            synchronized (this) {
                if (!typesettingContext.mIsValid) {
                    return false;
                }
                typesettingContext.addTypesettingRequest(txtCouplePageAnchor, null);
            }
        }
        if (anchor instanceof TxtSinglePageAnchor) {
            TxtSinglePageAnchor txtSinglePageAnchor = (TxtSinglePageAnchor) anchor;
            TxtTypesettingContext singleTypesettingContext = txtSinglePageAnchor.getTypesettingContext();
            synchronized (this) {
                if (!singleTypesettingContext.mIsValid) {
                    return false;
                }
                singleTypesettingContext.addTypesettingRequest(txtSinglePageAnchor, null);
            }
        }
        return true;
    }

    public PageDrawable getPageDrawable(PageAnchor pageAnchor, DocRenderParams docRenderParams, boolean flag) {
        return null;
    }

    /**
     * Queues the anchor for typesetting without waiting and returns a drawable bound to the newest
     * context. The drawable shares the document's page cache and reports back through this
     * listener. Null render params fall back to the current ones, and anchors of other types give
     * null.
     */
    public PageDrawable getPageDrawable(PageAnchor pageAnchor, DocRenderParams docRenderParams) {
        Debugger.get().assertTrue(checkAccess());
        TxtRenderParams txtRenderParams = docRenderParams == null ? getRenderParams() : (TxtRenderParams) docRenderParams;
        makeAnchorStrong(pageAnchor);
        TxtTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        if (pageAnchor instanceof TxtCouplePageAnchor) {
            return new TxtCouplePageDrawable(lastTypesettingContext, (TxtCouplePageAnchor) pageAnchor, txtRenderParams, this.mPageCache, this);
        }
        if (pageAnchor instanceof TxtSinglePageAnchor) {
            return new TxtSinglePageDrawable(lastTypesettingContext, (TxtSinglePageAnchor) pageAnchor, txtRenderParams, this.mPageCache, this);
        }
        return null;
    }

    /**
     * Builds one drawable per anchor, filling the array from the end to the front while holding
     * the newest context's monitor for the whole batch. Each drawable uses the current render
     * params; unsupported anchors leave null slots.
     */
    public TxtPageDrawable[] getPageDrawables(PageAnchor[] pageAnchorArr) {
        Debugger.get().assertTrue(checkAccess());
        TxtTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        TxtPageDrawable[] txtPageDrawableArr = new TxtPageDrawable[pageAnchorArr.length];
        synchronized (lastTypesettingContext) {
            for (int length = txtPageDrawableArr.length - 1; length >= 0; length--) {
                PageAnchor pageAnchor = pageAnchorArr[length];
                makeAnchorStrong(pageAnchor);
                txtPageDrawableArr[length] = null;
                if (pageAnchorArr[length] instanceof TxtCouplePageAnchor) {
                    txtPageDrawableArr[length] = new TxtCouplePageDrawable(lastTypesettingContext, (TxtCouplePageAnchor) pageAnchor, this.mRenderParams, this.mPageCache, this);
                }
                if (pageAnchorArr[length] instanceof TxtSinglePageAnchor) {
                    txtPageDrawableArr[length] = new TxtSinglePageDrawable(lastTypesettingContext, (TxtSinglePageAnchor) pageAnchor, this.mRenderParams, this.mPageCache, this);
                }
            }
        }
        return txtPageDrawableArr;
    }

    /**
     * Starts an asynchronous search from the given anchor, or from the book start when it is null,
     * and returns the result object at once; the result is filled later and announced through
     * notifyFindTextCompleted. A reference on the content is taken here and dropped by the task,
     * so the book stays open for the whole search.
     */
    public FindTextResult findText(PointAnchor pointAnchor, String text, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return new FindTextResult(text);
        }
        PointAnchor startAnchor = pointAnchor == null ? getPointAnchor(0) : pointAnchor;
        TxtContent txtContent = this.mTxtContent;
        txtContent.acquireRef();
        return doFindText(txtContent, startAnchor, text, maxMatchCount);
    }

    /**
     * Continues searching from the end of the previous result's last match. An empty previous
     * result gives an empty result without searching.
     */
    public FindTextResult findNext(FindTextResult findTextResult, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) {
            return new FindTextResult(findTextResult.mText);
        }
        if (findTextResult.mMatches.length < 1) {
            return new FindTextResult(findTextResult.mText);
        }
        TxtContent txtContent = this.mTxtContent;
        txtContent.acquireRef();
        return doFindText(txtContent, findTextResult.mMatches[findTextResult.mMatches.length - 1].mTextAnchor.getEndAnchor(), findTextResult.mText, maxMatchCount);
    }

    public FindTextResult findPrev(FindTextResult findTextResult, int maxMatchCount) {
        return null;
    }

    /**
     * Text books embed no files or images, and getIsWritingVertically always reports horizontal
     * layout.
     */
    public EmbeddedStream getEmbeddedFileStream(String path) {
        return null;
    }

    public Bitmap getImageBitmap(String path, Rect rect, int width, int height) {
        return null;
    }

    public boolean getIsWritingVertically() {
        return false;
    }

    /**
     * Forwards page events from drawables, which receive this document as their listener, to the
     * document's own listeners.
     */
    public void onPageTypesetted(Document document, PageDrawable pageDrawable) {
        notifyPageTypesetted(pageDrawable);
    }

    public void onPageRenderFailed(Document document, PageDrawable pageDrawable) {
        notifyPageRenderFailed(pageDrawable);
    }

    /**
     * Each pass asks the book for one match starting at byteOffset and then moves byteOffset to
     * that match's end, so each search resumes after the previous match. The loop stops at
     * maxMatchCount, when the result is discarded, or when the book returns fewer than two
     * offsets. For example, maxMatchCount 3 with matches only at bytes 100–105 and 400–405 yields
     * two matches and stops on the third lookup.
     */
    private TxtFindTextResult doFindText(final TxtContent txtContent, final PointAnchor pointAnchor, final String text, final int maxMatchCount) {
        TxtFindTextResult txtFindTextResult = new TxtFindTextResult(text) {
            public void run() {
                ArrayList arrayList = new ArrayList(maxMatchCount);
                long byteOffset = ((TxtCharAnchor) pointAnchor).getByteOffset();
                for (int index = 0; index < maxMatchCount; index++) {
                    long[] findTextInBook = txtContent.getDktBook().findTextInBook(byteOffset, text, 1);
                    if (!this.mIsDiscarded && findTextInBook.length >= 2) {
                        byteOffset = findTextInBook[1];
                        FindTextMatch findTextMatch = new FindTextMatch();
                        long startOffset = findTextInBook[0];
                        long endOffset = findTextInBook[1];
                        findTextMatch.mTextAnchor = new TxtTextAnchor(new TxtCharAnchor(startOffset), new TxtCharAnchor(endOffset));
                        // Each match carries a snippet of the surrounding text and the match's
                        // start and end positions inside that snippet.
                        DkFindTextSnippet findTextSnippet = txtContent.getDktBook().getFindTextSnippet(startOffset, text, 50);
                        findTextMatch.mSnippetText = findTextSnippet.mSnippetText;
                        findTextMatch.mStartPosInSnippet = findTextSnippet.mMatchStartPos;
                        findTextMatch.mEndPosInSnippet = findTextSnippet.mMatchEndPos;
                        arrayList.add(findTextMatch);
                    } else {
                        break;
                    }
                }
                // Matches are published before the notification, and the content reference is
                // released last, so the book stays open for the whole search.
                this.mMatches = (FindTextMatch[]) arrayList.toArray(new FindTextMatch[0]);
                TxtDocument.this.notifyFindTextCompleted(this);
                txtContent.releaseRef();
            }
        };
        this.mAsyncOperationExecutor.execute(txtFindTextResult);
        return txtFindTextResult;
    }

    /**
     * Delivers finished page requests of the head context and retires that context once a newer
     * layout waits. Between passes it polls every 10 ms while typesetting is under way, and
     * otherwise blocks until the typesetting thread releases a permit.
     */
    private void observingThreadCore() {
        boolean hasNextContext;
        TxtTypesettingContextImpl firstContext;
        while (true) {
            try {
                // tryAcquire can throw InterruptedException; the exception is ignored and the pass
                // goes on.
                if (this.mIsTypesetting) {
                    this.mDoObserving.tryAcquire(10, TimeUnit.MILLISECONDS);
                } else {
                    this.mDoObserving.acquireUninterruptibly();
                }
            } catch (InterruptedException e) {
            }
            TxtTypesettingRequest txtTypesettingRequest = null;
            boolean hasPendingRequests = false;
            // Takes a snapshot of the queue head, and of whether a newer context exists, under the
            // lock; the rest of the pass works on this snapshot.
            synchronized (this) {
                hasNextContext = this.mTypesettingContextList.size() > 1;
                firstContext = (TxtTypesettingContextImpl) this.mTypesettingContextList.getFirst();
            }
            // Requests are handled only for a context the typesetting thread has made active,
            // because only then is its content attached and its fonts applied.
            if (firstContext.mIsActive) {
                TxtContent attachedContent = firstContext.getAttachedContent();
                synchronized (firstContext) {
                    // Scans requests in queue order and stops at the first unhandled one, so
                    // results are delivered in request order. Discarded requests ahead of it are
                    // dropped and their listeners told. At most one done request is taken per
                    // pass.
                    Iterator it = firstContext.mTypesettingRequestList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        }
                        TxtTypesettingRequest pendingRequest = (TxtTypesettingRequest) it.next();
                        if (!pendingRequest.mResult.isHandled()) {
                            break;
                        } else if (pendingRequest.mResult.isDiscarded()) {
                            it.remove();
                            if (pendingRequest.mListener != null) {
                                pendingRequest.mListener.onTypesettingDiscarded(pendingRequest.mResult);
                            }
                            // A discarded request whose page was already set still holds that
                            // page, so the page is released with the context's parser options.
                            if (pendingRequest.mResult.isDone()) {
                                attachedContent.getDktBook().releasePage(pendingRequest.mResult.mByteOffset, TxtEngineHelper.getDktParserOption(firstContext.getLayoutParams()));
                            }
                        } else if (pendingRequest.mResult.isDone()) {
                            it.remove();
                            txtTypesettingRequest = pendingRequest;
                            break;
                        }
                    }
                    if (firstContext.mTypesettingRequestList.size() > 0) {
                        hasPendingRequests = true;
                    }
                }
                // Delivery happens outside the context lock. A weak page anchor becomes strong
                // with its start and end byte offsets; for example, offset 5000 and length 1800
                // give 5000 to 6800. Then the listener runs, and the page kept since doTypesetting
                // is released.
                if (txtTypesettingRequest != null) {
                    if (txtTypesettingRequest.mPageAnchor.getIsWeak()) {
                        TxtCharAnchor pointAnchor = getPointAnchor(txtTypesettingRequest.mResult.mByteOffset);
                        TxtCharAnchor endPointAnchor = getPointAnchor(txtTypesettingRequest.mResult.mByteOffset + txtTypesettingRequest.mResult.mByteLength);
                        txtTypesettingRequest.mPageAnchor.goStrong(pointAnchor, endPointAnchor);
                    }
                    if (txtTypesettingRequest.mListener != null) {
                        txtTypesettingRequest.mListener.onTypesettingDone(txtTypesettingRequest.mResult);
                    }
                    attachedContent.getDktBook().releasePage(txtTypesettingRequest.mResult.mByteOffset, TxtEngineHelper.getDktParserOption(firstContext.getLayoutParams()));
                }
                // Drop the outdated context once it is idle and no longer referenced.
                if (hasNextContext && !hasPendingRequests && txtTypesettingRequest == null && firstContext.noRef()) {
                    // The pending check is repeated under the lock because makeAnchorStrong may
                    // have queued a request since the scan. Marking the context invalid under the
                    // same lock stops further requests, draining clears wake-ups meant for it, and
                    // the released permit lets the typesetting thread switch to the new head. If
                    // that head is the sentinel, this thread ends.
                    synchronized (this) {
                        if (firstContext.getFirstPendingTypesettingRequest() == null) {
                            firstContext.mIsValid = false;
                            this.mTypesettingContextList.removeFirst();
                            this.mDoObserving.drainPermits();
                            this.mDoTypesetting.release();
                            firstContext = (TxtTypesettingContextImpl) this.mTypesettingContextList.getFirst();
                            if (firstContext.mIsAfterLast) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the typesetting thread. Each pass takes the queue head and switches to it if it
     * changed, then either typesets the first pending request or, when idle, pretypesets or waits.
     * It leaves the loop when the sentinel reaches the head, and then closes the book.
     */
    private void typesettingThreadCore() {
        TxtTypesettingContextImpl context;
        TxtContent content;
        TxtTypesettingContextImpl activeContext = null;
        while (true) {
            boolean hasNextContext;
            synchronized (this) {
                hasNextContext = this.mTypesettingContextList.size() > 1;
                context = (TxtTypesettingContextImpl) this.mTypesettingContextList.getFirst();
                // The sentinel from breakTypesetting ends the loop only once it is at the head,
                // after every older context has been retired.
                if (context.mIsAfterLast) {
                    break;
                }
            }
            // On a switch, the previous context is deactivated so the observer stops delivering
            // for it. Missing open params are asked from the callback, which receives the previous
            // params or null.
            if (activeContext != context) {
                if (activeContext != null) {
                    activeContext.mIsActive = false;
                }
                if (context.getOpenParams() == null) {
                    context.setOpenParams((TxtOpenParams) this.mTxtCallback.queryOpenParams(activeContext == null ? null : activeContext.getOpenParams()));
                }
                // The first context opens the book; on failure the thread ends without starting
                // the observer. Later contexts reuse the content of the context before them.
                if (activeContext == null) {
                    this.mTxtContent = doOpenDocument(context.getOpenParams());
                    if (this.mTxtContent == null) {
                        onDocOpenFailed();
                        return;
                    }
                    context.mAttachedContent = this.mTxtContent;
                    onDocOpened();
                    this.mObservingThread.start();
                } else {
                    context.mAttachedContent = activeContext.mAttachedContent;
                }
                // When the content object changes, listeners hear about it on the main thread, and
                // the old content's reference is released there only after they have run.
                final TxtContent oldContent = this.mTxtContent;
                this.mTxtContent = context.mAttachedContent;
                if (!oldContent.equals(this.mTxtContent)) {
                    MainThread.run(new Runnable() {
                        public void run() {
                            if (!TxtDocument.this.mClosed) {
                                for (DocumentListener listener : TxtDocument.this.mDocListenerList) {
                                    listener.onDocContentChanged(TxtDocument.this);
                                }
                            }
                            oldContent.releaseRef();
                        }
                    });
                }
                // Registers every non-empty font name in the layout's font map whose file exists,
                // using the path part of its URI.
                HashMap<String, String> hashMap = context.getLayoutParams().mFontMap;
                DkTxtLib txtLib = TxtEngine.get().getTxtLib();
                for (Map.Entry entry : hashMap.entrySet()) {
                    String fontName = (String) entry.getKey();
                    if (!TextUtils.isEmpty(fontName)) {
                        File file = new File(Uri.parse((String) entry.getValue()).getPath());
                        if (file.exists()) {
                            txtLib.registerFont(fontName, file.getAbsolutePath());
                        }
                    }
                }
                String customFontEn = findFontPathEn(hashMap, "CUSTOM_FONT_EN");
                String defaultFontEn = findFontPathEn(hashMap, "DEFAULT_FONT_EN");
                String customFontZh = findFontPathZh(hashMap, "CUSTOM_FONT_ZH");
                String defaultFontZh = findFontPathZh(hashMap, "DEFAULT_FONT_ZH");
                String fallbackFont = findFontPath(hashMap, "FALLBACK_FONT");
                // Sets the book-level families. The CUSTOM_FONT_EN path is set for 0, and the
                // CUSTOM_FONT_ZH path for 134 and also for 0 when no En font is given. An empty
                // name is set when a font is absent, which clears any earlier choice.
                if (!TextUtils.isEmpty(customFontEn)) {
                    txtLib.registerFont(customFontEn, customFontEn);
                    content = context.mAttachedContent;
                    content.getDktBook().setFontFamily(customFontEn, 0);
                } else {
                    content = context.mAttachedContent;
                    content.getDktBook().setFontFamily("", 0);
                }
                if (!TextUtils.isEmpty(customFontZh)) {
                    txtLib.registerFont(customFontZh, customFontZh);
                    content.getDktBook().setFontFamily(customFontZh, 134);
                    if (TextUtils.isEmpty(customFontEn)) {
                        content.getDktBook().setFontFamily(customFontZh, 0);
                    }
                } else {
                    content.getDktBook().setFontFamily("", 134);
                }
                // The default and backup fonts are set on the shared engine library rather than on
                // this book. They follow the same 0 and 134 pattern, with an empty name when a
                // font is absent.
                if (!TextUtils.isEmpty(defaultFontEn)) {
                    txtLib.registerFont(defaultFontEn, defaultFontEn);
                    txtLib.setDefaultFont(defaultFontEn, 0);
                } else {
                    txtLib.setDefaultFont("", 0);
                }
                if (!TextUtils.isEmpty(defaultFontZh)) {
                    txtLib.registerFont(defaultFontZh, defaultFontZh);
                    txtLib.setDefaultFont(defaultFontZh, 134);
                    if (TextUtils.isEmpty(defaultFontEn)) {
                        txtLib.setDefaultFont(defaultFontZh, 0);
                    }
                } else {
                    txtLib.setDefaultFont("", 134);
                }
                if (!TextUtils.isEmpty(fallbackFont)) {
                    txtLib.registerFont(fallbackFont, fallbackFont);
                    txtLib.setBackupFont(fallbackFont);
                } else {
                    txtLib.setBackupFont("");
                }
                // The font size is raised to at least 2, so 0 becomes 2. A negative line gap
                // switches to the book's own style and skips the explicit line gap, paragraph
                // spacing and first-line indent.
                content.getDktBook().setFontSize(Math.max(context.getLayoutParams().mFontSize, 2));
                if (context.getLayoutParams().mLineGap < 0.0d) {
                    TxtEngine.get().getTxtLib().setUseBookStyle(true);
                } else {
                    TxtEngine.get().getTxtLib().setUseBookStyle(false);
                    content.getDktBook().setLineGap(context.getLayoutParams().mLineGap);
                    content.getDktBook().setParaSpacing(context.getLayoutParams().mParaSpacing);
                    content.getDktBook().setFirstLineIndent(context.getLayoutParams().mFirstLineIndent);
                }
                // Saved pagination is loaded before the context is marked active, so its offsets
                // are in place before the observer starts delivering for it.
                restorePretypesetting(context);
                this.mLastTypesettingTime = System.currentTimeMillis();
                notifyPageCountChanged();
                context.mIsActive = true;
            } else {
                context = activeContext;
            }
            // Only one request is typeset per pass, so the queue head is checked again between
            // pages.
            TxtTypesettingRequest firstPendingTypesettingRequest = context.getFirstPendingTypesettingRequest();
            if (firstPendingTypesettingRequest != null) {
                // The permits before and after wake the observer, so it polls while the page is
                // set and then picks up the result.
                this.mIsTypesetting = true;
                this.mDoObserving.release();
                doTypesetting(firstPendingTypesettingRequest, context);
                this.mIsTypesetting = false;
                this.mLastTypesettingTime = System.currentTimeMillis();
                this.mDoObserving.release();
            }
            // With no request pending, pretypesetting runs only for a layout set through
            // setLayoutParams, only with no newer context waiting, and only after 2000 ms without
            // typesetting; each pass pages one page. When paging has reached the end, the thread
            // blocks until the next permit; otherwise it waits up to 500 ms, so a newly queued
            // request is served soon.
            if (firstPendingTypesettingRequest == null) {
                this.mDoObserving.release();
                // Pretypeset in the background once the layout has been idle for a while.
                if (context.getLayoutParams() != this.mInitialLayoutParams && !hasNextContext && System.currentTimeMillis() - this.mLastTypesettingTime > 2000) {
                    if (!doPretypesetting(context, true)) {
                        this.mDoTypesetting.acquireUninterruptibly();
                    }
                    activeContext = context;
                } else {
                    try {
                        this.mDoTypesetting.tryAcquire(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                    }
                }
            }
            activeContext = context;
        }
        // After the loop, searches are drained and the book is released before listeners hear that
        // the document closed.
        doCloseDocument();
        notifyDocClosed();
    }

    /**
     * Resumes pagination saved for this layout. The groups hold page offsets with -1 in unused
     * slots, as doPretypesetting writes them; the scan stops at the first null group and, within
     * the last group, at the first negative entry. For example, groups of 1000 and 235 offsets
     * give group 1, index 234, page index 1234. That last page is recorded again by
     * doPretypesetting, which does not save this time.
     */
    private void restorePretypesetting(TxtTypesettingContext txtTypesettingContext) {
        if (this.mTxtCallback != null) {
            int[][] restorePaginationResult = this.mTxtCallback.restorePaginationResult(this, txtTypesettingContext.getLayoutParams());
            if (restorePaginationResult != null) {
                int lastGroup = 0;
                for (int group = 0; group < restorePaginationResult.length && restorePaginationResult[group] != null; group++) {
                    lastGroup = group;
                }
                int lastIndex = 0;
                for (int index = 0; index < restorePaginationResult[lastGroup].length && restorePaginationResult[lastGroup][index] >= 0; index++) {
                    lastIndex = index;
                }
                txtTypesettingContext.mNextPretypesettingPageOffset = (long) restorePaginationResult[lastGroup][lastIndex];
                txtTypesettingContext.mNextPretypesettingPageIndex = (lastGroup * 1000) + lastIndex;
                txtTypesettingContext.mSegmentGroups = restorePaginationResult;
                doPretypesetting(txtTypesettingContext, false);
            }
        }
    }

    /**
     * Records one page start and advances to the next, returning whether more pages remain; a
     * negative next offset means the book is already fully paged. For example, page 1234 is stored
     * in group 1 at slot 234. Groups are created on demand and filled with -1, and offsets are
     * stored as int.
     */
    private boolean doPretypesetting(TxtTypesettingContext txtTypesettingContext, boolean savePagination) {
        boolean hasMore;
        TxtContent attachedContent = txtTypesettingContext.getAttachedContent();
        if (txtTypesettingContext.mNextPretypesettingPageOffset < 0) {
            return false;
        }
        DktParserOption dktParserOption = TxtEngineHelper.getDktParserOption(txtTypesettingContext.getLayoutParams());
        // Page offsets are kept in groups of 1000 pages each.
        int groupIndex = txtTypesettingContext.mNextPretypesettingPageIndex / 1000;
        int indexInGroup = txtTypesettingContext.mNextPretypesettingPageIndex % 1000;
        if (txtTypesettingContext.mSegmentGroups[groupIndex] == null) {
            txtTypesettingContext.mSegmentGroups[groupIndex] = new int[1000];
            Arrays.fill(txtTypesettingContext.mSegmentGroups[groupIndex], -1);
        }
        txtTypesettingContext.mSegmentGroups[groupIndex][indexInGroup] = (int) txtTypesettingContext.mNextPretypesettingPageOffset;
        txtTypesettingContext.mNextPretypesettingPageOffset = attachedContent.getDktBook().calcNextPageOffset(dktParserOption, txtTypesettingContext.mNextPretypesettingPageOffset);
        txtTypesettingContext.mNextPretypesettingPageIndex++;
        // Reaching the content length, or a negative offset, finishes paging. The next offset
        // becomes -1, the page count equals the number of pages recorded, and the table is saved
        // through the callback when requested. For example, a last recorded index of 41 leaves the
        // index at 42, so the count is 42.
        if (txtTypesettingContext.mNextPretypesettingPageOffset >= attachedContent.getContentBytes() || txtTypesettingContext.mNextPretypesettingPageOffset < 0) {
            txtTypesettingContext.mNextPretypesettingPageOffset = -1;
            txtTypesettingContext.setPageCount(txtTypesettingContext.mNextPretypesettingPageIndex);
            if (this.mTxtCallback != null && savePagination) {
                this.mTxtCallback.savePaginationResult(this, txtTypesettingContext.getLayoutParams(), txtTypesettingContext.mSegmentGroups);
            }
            notifyPageCountChanged();
            hasMore = false;
        } else {
            hasMore = true;
        }
        // Listeners hear about progress after every page, whether or not paging has finished.
        notifyPretypesetting();
        return hasMore;
    }

    /**
     * Resolves a pending request to a byte range, skipping it if it is already done or discarded.
     * When the anchor's reference anchor is strong, counting restarts from that reference's start
     * as an absolute offset, and the reference's own page offset is subtracted. For example, a
     * page offset of 5 minus the reference's 2 leaves 3 pages to step from the reference's start.
     */
    private void doTypesetting(TxtTypesettingRequest txtTypesettingRequest, TxtTypesettingContext txtTypesettingContext) {
        TxtContent attachedContent = txtTypesettingContext.getAttachedContent();
        if (!txtTypesettingRequest.mResult.isDone() && !txtTypesettingRequest.mResult.isDiscarded()) {
            boolean refAbsOffset = txtTypesettingRequest.mPageAnchor.mRefAbsOffset;
            long refByteOffset = txtTypesettingRequest.mPageAnchor.mRefByteOffset;
            long pageOffset = txtTypesettingRequest.mPageAnchor.mPageOffset;
            if (txtTypesettingRequest.mPageAnchor.mRefAnchor != null && txtTypesettingRequest.mPageAnchor.mRefAnchor.getIsStrong()) {
                refByteOffset = txtTypesettingRequest.mPageAnchor.mRefAnchor.getStartAnchor().getByteOffset();
                pageOffset -= txtTypesettingRequest.mPageAnchor.mRefAnchor.mPageOffset;
                refAbsOffset = true;
            }
            TxtLayoutParams layoutParams = txtTypesettingContext.getLayoutParams();
            DktPage page;
            // A strong anchor is typeset again at its own start. When getPageCount is not
            // negative, the reference page's index plus the offset is mapped straight to a byte
            // offset through the context's calcByteOffset; otherwise pages are stepped one by one.
            // The resulting page is not released here; the observer releases it after delivery.
            if (txtTypesettingRequest.mPageAnchor.getIsStrong()) {
                page = typesetNextPage(txtTypesettingContext, txtTypesettingRequest.mPageAnchor.getStartAnchor().getByteOffset(), layoutParams);
            } else if (txtTypesettingContext.getPageCount() >= 0) {
                DktPage refPage = refAbsOffset ? typesetNextPage(txtTypesettingContext, refByteOffset, layoutParams) : typesetBasePage(txtTypesettingContext, refByteOffset, layoutParams);
                // For example, a reference page at index 10 with offset 3 gives index 13, and the
                // start stored for that page is then typeset; the reference page is released
                // first.
                long byteOffset = txtTypesettingContext.calcByteOffset(txtTypesettingContext.calcPageIndex(refPage.getOffsetInByte()) + pageOffset);
                attachedContent.getDktBook().releasePage(refPage);
                page = typesetNextPage(txtTypesettingContext, byteOffset, layoutParams);
            } else {
                page = getNextPageByPageAnchor(txtTypesettingContext, refAbsOffset, refByteOffset, pageOffset, attachedContent, layoutParams);
            }
            // The result records the page's start and size in bytes, which the observer later
            // turns into the anchor's start and end.
            txtTypesettingRequest.mResult.mByteOffset = page.getOffsetInByte();
            txtTypesettingRequest.mResult.mByteLength = page.getSizeInByte();
            txtTypesettingRequest.mResult.done();
        }
    }

    /**
     * Steps |pageOffset| pages from the reference page, forward or back by its sign, releasing
     * each page it leaves. Stepping stops early at the after-last or before-first page, which is
     * returned instead. For example, -2 sets the base page and then two previous pages, and
     * returns the second of these.
     */
    private DktPage getNextPageByPageAnchor(TxtTypesettingContext txtTypesettingContext, boolean refAbsOffset, long refByteOffset, long pageOffset, TxtContent txtContent, TxtLayoutParams txtLayoutParams) {
        DktPage resultPage;
        DktPage prevPage;
        DktPage currentPage = refAbsOffset ? typesetNextPage(txtTypesettingContext, refByteOffset, txtLayoutParams) : typesetBasePage(txtTypesettingContext, refByteOffset, txtLayoutParams);
        int i = 0;
        while (true) {
            if (i >= Math.abs(pageOffset)) {
                resultPage = currentPage;
                break;
            } else if (pageOffset > 0) {
                DktPage nextPage = typesetNextPage(txtTypesettingContext, currentPage.getOffsetInByte() + currentPage.getSizeInByte(), txtLayoutParams);
                txtContent.getDktBook().releasePage(currentPage);
                if (nextPage.isAfterLastPage()) {
                    resultPage = nextPage;
                    break;
                }
                i++;
                currentPage = nextPage;
            } else {
                prevPage = typesetPrevPage(txtTypesettingContext, currentPage.getOffsetInByte(), txtLayoutParams);
                txtContent.getDktBook().releasePage(currentPage);
                if (prevPage.isBeforeFirstPage()) {
                    resultPage = prevPage;
                    break;
                }
                i++;
                currentPage = prevPage;
            }
        }
        return resultPage;
    }

    /**
     * Offsets at or below 0 request Long.MIN_VALUE with last argument 2, offsets at or past the
     * end request the content length, and others the offset itself, both with last argument 0. A
     * null result falls back to the Long.MIN_VALUE request.
     */
    private DktPage typesetPrevPage(TxtTypesettingContext txtTypesettingContext, long byteOffset, TxtLayoutParams txtLayoutParams) {
        TxtContent attachedContent = txtTypesettingContext.getAttachedContent();
        DktParserOption dktParserOption = TxtEngineHelper.getDktParserOption(txtLayoutParams);
        DktPage acquirePage = byteOffset <= 0 ? attachedContent.getDktBook().acquirePage(Long.MIN_VALUE, dktParserOption, 2) : byteOffset >= attachedContent.getContentBytes() ? attachedContent.getDktBook().acquirePage(attachedContent.getContentBytes(), dktParserOption, 0) : attachedContent.getDktBook().acquirePage(byteOffset, dktParserOption, 0);
        return acquirePage == null ? attachedContent.getDktBook().acquirePage(Long.MIN_VALUE, dktParserOption, 2) : acquirePage;
    }

    /**
     * In-range offsets use last argument 1. Negative offsets go to Long.MIN_VALUE, and offsets at
     * or past the end, or a null result, go to Long.MAX_VALUE, all with last argument 2.
     */
    private DktPage typesetBasePage(TxtTypesettingContext txtTypesettingContext, long byteOffset, TxtLayoutParams txtLayoutParams) {
        TxtContent attachedContent = txtTypesettingContext.getAttachedContent();
        DktParserOption dktParserOption = TxtEngineHelper.getDktParserOption(txtLayoutParams);
        DktPage acquirePage = byteOffset < 0 ? attachedContent.getDktBook().acquirePage(Long.MIN_VALUE, dktParserOption, 2) : byteOffset >= attachedContent.getContentBytes() ? attachedContent.getDktBook().acquirePage(Long.MAX_VALUE, dktParserOption, 2) : attachedContent.getDktBook().acquirePage(byteOffset, dktParserOption, 1);
        return acquirePage == null ? attachedContent.getDktBook().acquirePage(Long.MAX_VALUE, dktParserOption, 2) : acquirePage;
    }

    /**
     * Negative offsets request Long.MIN_VALUE and offsets at or past the end request
     * Long.MAX_VALUE, all with last argument 2; a null result falls back to the Long.MAX_VALUE
     * request. Each caller must release the returned page through the book.
     */
    private DktPage typesetNextPage(TxtTypesettingContext txtTypesettingContext, long byteOffset, TxtLayoutParams txtLayoutParams) {
        TxtContent attachedContent = txtTypesettingContext.getAttachedContent();
        DktParserOption dktParserOption = TxtEngineHelper.getDktParserOption(txtLayoutParams);
        DktPage acquirePage = byteOffset < 0 ? attachedContent.getDktBook().acquirePage(Long.MIN_VALUE, dktParserOption, 2) : byteOffset >= attachedContent.getContentBytes() ? attachedContent.getDktBook().acquirePage(Long.MAX_VALUE, dktParserOption, 2) : attachedContent.getDktBook().acquirePage(byteOffset, dktParserOption, 2);
        return acquirePage == null ? attachedContent.getDktBook().acquirePage(Long.MAX_VALUE, dktParserOption, 2) : acquirePage;
    }

    /**
     * Reads the queue tail under the document lock; throws NoSuchElementException before open()
     * has queued a context.
     */
    private TxtTypesettingContext getLastTypesettingContext() {
        TxtTypesettingContext txtTypesettingContext;
        synchronized (this) {
            txtTypesettingContext = this.mTypesettingContextList.getLast();
        }
        return txtTypesettingContext;
    }

    /**
     * Opens the file named by the URI's path, using the reader's temp directory. It returns null
     * and sets the last error when params are missing, when the engine throws, when the handle is
     * zero, or when parsing cannot be prepared; in that last case the book is closed first. The
     * returned content starts with one reference owned by the document.
     */
    private TxtContent doOpenDocument(TxtOpenParams txtOpenParams) {
        long documentHandle;
        if (txtOpenParams == null) {
            setLastError(ERROR_OPEN_NO_OPEN_PARAMS);
            return null;
        }
        try {
            documentHandle = TxtEngine.get().getTxtLib().openDocument(Uri.parse(txtOpenParams.mOpenUri).getPath(), ReaderEnv.get().getTempDirectory().getPath());
        } catch (Throwable e) {
            setLastError(ERROR_OPEN_FAIL);
            return null;
        }
        if (documentHandle == 0) {
            setLastError(ERROR_OPEN_FAIL);
            return null;
        }
        DktBook dktBook = new DktBook(TxtEngine.get().getTxtLib(), documentHandle);
        // A nonzero return from prepareParseContent counts as failure.
        if (dktBook.prepareParseContent(64) != 0) {
            setLastError(ERROR_OPEN_FAIL);
            dktBook.close();
            return null;
        }
        return new TxtContentImpl(txtOpenParams, dktBook);
    }

    /**
     * Shuts down the search executor and waits in 60-second rounds until queued searches finish,
     * so none of them touches the book after the document's reference is released. The page cache
     * is closed before that release.
     */
    private void doCloseDocument() {
        this.mAsyncOperationExecutor.shutdown();
        try {
            while (!this.mAsyncOperationExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
            }
        } catch (Exception e) {
        }
        this.mPageCache.close();
        this.mTxtContent.releaseRef();
    }

    /**
     * Content shared by every context of the document. It is reference-counted, so the book closes
     * when the last holder releases it; the document holds the first reference, and each search
     * takes one more.
     */
    private class TxtContentImpl extends TxtContent {
        private final TxtComicThread mComicThread = new TxtComicThread();
        private final TxtContentTable mContentTable;
        private final DktBook mDktBook;
        private final TxtOpenParams mOpenParams;
        /**
         * Starts at 1 for the document's own reference, which doCloseDocument releases.
         */
        private final AtomicInteger mRefCount = new AtomicInteger(1);
        private final long mTxtByteLength;
        private final File mTxtFile;

        public TxtContentImpl(TxtOpenParams txtOpenParams, DktBook dktBook) {
            this.mOpenParams = txtOpenParams;
            this.mTxtFile = new File(Uri.parse(this.mOpenParams.mOpenUri).getPath());
            // The length is taken from the file on disk at construction and is not refreshed
            // afterwards.
            this.mTxtByteLength = this.mTxtFile.length();
            this.mDktBook = dktBook;
            this.mContentTable = new TxtContentTable();
            this.mContentTable.loadTable(this.mDktBook);
        }

        /**
         * Two contents are equal when they wrap the same book object; the typesetting thread uses
         * this to decide whether the content changed.
         */
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            if (this.mDktBook != ((TxtContentImpl) obj).mDktBook) {
                return false;
            }
            return true;
        }

        public File getContentFile() {
            return this.mTxtFile;
        }

        public long getContentBytes() {
            return this.mTxtByteLength;
        }

        public DktBook getDktBook() {
            return this.mDktBook;
        }

        public DocOpenParams getOpenParams() {
            return this.mOpenParams;
        }

        public TxtContentTable getContentTable() {
            return this.mContentTable;
        }

        public ComicThread getComicThread() {
            return this.mComicThread;
        }

        /**
         * The assertion rejects reviving content whose count has already reached zero and whose
         * book is closed.
         */
        public void acquireRef() {
            Debugger.get().assertTrue(this.mRefCount.get() > 0);
            this.mRefCount.incrementAndGet();
        }

        /**
         * The book closes on the release that takes the count to zero, on whichever thread makes
         * that call.
         */
        public void releaseRef() {
            Debugger.get().assertTrue(this.mRefCount.get() > 0);
            if (this.mRefCount.decrementAndGet() == 0) {
                this.mDktBook.close();
            }
        }
    }

    /**
     * Holds the content the typesetting thread attaches when the context becomes active; it stays
     * null until then.
     */
    private class TxtTypesettingContextImpl extends TxtTypesettingContext {
        private TxtContent mAttachedContent = null;

        public TxtTypesettingContextImpl(TxtOpenParams txtOpenParams, TxtLayoutParams txtLayoutParams, Semaphore semaphore) {
            super(txtOpenParams, txtLayoutParams, semaphore);
        }

        /**
         * An active or retired context is not blocked. Otherwise the queue is walked from the
         * head: if the calling thread references any older context, this one cannot become active,
         * because the observer retires only contexts with no references. Reaching this context
         * first means it is not blocked.
         */
        public boolean isBlocked() {
            if (this.mIsActive) {
                return false;
            }
            synchronized (TxtDocument.this) {
                if (!this.mIsValid) {
                    return false;
                }
                Thread currentThread = CurrentThread.get();
                Iterator it = TxtDocument.this.mTypesettingContextList.iterator();
                while (it.hasNext()) {
                    TypesettingContext typesettingContext = (TypesettingContext) it.next();
                    if (typesettingContext == this) {
                        return false;
                    }
                    if (typesettingContext.refBy(currentThread)) {
                        return true;
                    }
                }
                return false;
            }
        }

        public TxtContent getAttachedContent() {
            return this.mAttachedContent;
        }

        /**
         * Content length in bytes; it requires the content to be attached.
         */
        public long getByteLength() {
            return this.mAttachedContent.getContentBytes();
        }
    }

    /**
     * Top-level table of contents, restored from or saved through the document callback and
     * mirrored into the book's chapter offsets.
     */
    private class TxtContentTable extends ContentTable {
        private String mTitle = "";
        private TxtContentEntry[] mTopLevelEntries = null;

        public String getTitle() {
            return this.mTitle;
        }

        public void setTitle(String title) {
            this.mTitle = title;
        }

        public ContentEntry[] getTopLevelEntries() {
            return this.mTopLevelEntries;
        }

        public int getTopLevelEntryCount() {
            return this.mTopLevelEntries.length;
        }

        /**
         * Rebuilds the entries without the given one, then saves the remaining titles and offsets
         * through the callback, with offsets narrowed to int.
         */
        public void removeEntry(ContentEntry contentEntry) {
            ArrayList arrayList = new ArrayList(this.mTopLevelEntries.length);
            for (int i = 0; i < this.mTopLevelEntries.length; i++) {
                arrayList.add(this.mTopLevelEntries[i]);
            }
            arrayList.remove(contentEntry);
            this.mTopLevelEntries = (TxtContentEntry[]) arrayList.toArray(new TxtContentEntry[0]);
            TxtContentEntryData[] txtContentEntryDataArr = new TxtContentEntryData[this.mTopLevelEntries.length];
            for (int index = 0; index < txtContentEntryDataArr.length; index++) {
                txtContentEntryDataArr[index] = new TxtContentEntryData();
                txtContentEntryDataArr[index].mTitle = this.mTopLevelEntries[index].getTitle();
                txtContentEntryDataArr[index].mContentOffset = (int) ((TxtCharAnchor) this.mTopLevelEntries[index].getContentAnchor()).getByteOffset();
            }
            TxtDocument.this.mTxtCallback.saveContentTable(TxtDocument.this, txtContentEntryDataArr);
        }

        /**
         * Resolves the anchor first, then uses a character anchor directly or a page anchor's
         * start. With no usable anchor or no entries the result is null; when doFindEntry finds
         * nothing, the first entry is returned.
         */
        public ContentEntry findEntry(Anchor anchor) {
            TxtCharAnchor txtCharAnchor;
            if (!TxtDocument.this.makeAnchorStrong(anchor) || !anchor.waitForStrong()) {
                return null;
            }
            if (anchor instanceof TxtCharAnchor) {
                txtCharAnchor = (TxtCharAnchor) anchor;
            } else {
                txtCharAnchor = anchor instanceof TxtPageAnchor ? ((TxtPageAnchor) anchor).getStartAnchor() : null;
            }
            if (txtCharAnchor == null || this.mTopLevelEntries.length < 1) {
                return null;
            }
            TxtContentEntry txtContentEntry = (TxtContentEntry) doFindEntry(this.mTopLevelEntries, txtCharAnchor);
            return txtContentEntry == null ? this.mTopLevelEntries[0] : txtContentEntry;
        }

        /**
         * Ordering is decided only by each entry's content anchor.
         */
        protected boolean isEntryAfter(ContentEntry contentEntry, CharAnchor charAnchor) {
            return contentEntry.getContentAnchor().isAfter(charAnchor);
        }

        /**
         * Runs once per table. Entries restored from the callback are used as saved; otherwise
         * they are taken from the book and then saved. flatIndex advances by each entry's
         * descendants plus one; for example, entries with 0 and 2 descendants get flat indexes 0
         * and 1, and the next entry would get 4.
         */
        private void loadTable(DktBook dktBook) {
            if (this.mTopLevelEntries != null) {
                return;
            }
            TxtContentEntryData[] txtContentEntryDataArr = TxtDocument.this.mTxtCallback.restoreContentTable(TxtDocument.this);
            if (txtContentEntryDataArr != null) {
                TxtContentEntry[] txtContentEntryArr = new TxtContentEntry[txtContentEntryDataArr.length];
                int flatIndex = 0;
                for (int index = 0; index < txtContentEntryArr.length; index++) {
                    txtContentEntryArr[index] = new TxtContentEntry(TxtDocument.this, index, flatIndex, txtContentEntryDataArr[index].mTitle, TxtDocument.getPointAnchor(txtContentEntryDataArr[index].mContentOffset));
                    flatIndex += txtContentEntryArr[index].getDescendantCount() + 1;
                }
                this.mTopLevelEntries = txtContentEntryArr;
            } else {
                this.mTopLevelEntries = extractTable(dktBook);
                txtContentEntryDataArr = new TxtContentEntryData[this.mTopLevelEntries.length];
                for (int index = 0; index < txtContentEntryDataArr.length; index++) {
                    txtContentEntryDataArr[index] = new TxtContentEntryData();
                    txtContentEntryDataArr[index].mTitle = this.mTopLevelEntries[index].getTitle();
                    txtContentEntryDataArr[index].mContentOffset = (int) ((TxtCharAnchor) this.mTopLevelEntries[index].getContentAnchor()).getByteOffset();
                }
                TxtDocument.this.mTxtCallback.saveContentTable(TxtDocument.this, txtContentEntryDataArr);
            }
            // The saved data, not the entry objects, supplies the offsets handed back through
            // setToc, so the book works from the same offsets as the table.
            long[] toc = new long[txtContentEntryDataArr.length];
            for (int index = 0; index < toc.length; index++) {
                toc[index] = txtContentEntryDataArr[index].mContentOffset;
            }
            dktBook.setToc(toc);
        }

        /**
         * Builds one entry per chapter offset reported by the book, titled by getChapterTitle at
         * that offset.
         */
        private TxtContentEntry[] extractTable(DktBook dktBook) {
            long[] toc = dktBook.getToc();
            TxtContentEntry[] txtContentEntryArr = new TxtContentEntry[toc.length];
            int flatIndex = 0;
            for (int index = 0; index < txtContentEntryArr.length; index++) {
                TxtContentEntry txtContentEntry = new TxtContentEntry(TxtDocument.this, index, flatIndex, dktBook.getChapterTitle(toc[index]), TxtDocument.getPointAnchor(toc[index]));
                txtContentEntryArr[index] = txtContentEntry;
                flatIndex += txtContentEntry.getDescendantCount() + 1;
            }
            return txtContentEntryArr;
        }
    }

    /**
     * Text documents have no comic frames: the count is 0, any frame lookup gives null, and
     * findFirstFrame returns -1.
     */
    private class TxtComicThread extends ComicThread {
        public int getFrameCount() {
            Debugger.get().assertTrue(TxtDocument.this.checkAccess());
            return 0;
        }

        public ComicFrame getFrame(int index) {
            Debugger.get().assertTrue(TxtDocument.this.checkAccess());
            return null;
        }

        public int findFirstFrame(PointAnchor pointAnchor) {
            return -1;
        }
    }
}
