/*
 * Wraps a kernel DkeBook as a Document whose pagination is done by a background typesetting
 * thread, while a second, observing thread hands finished results back to page anchors and
 * listeners. Each open() or layout change appends an EpubTypesettingContext to
 * mTypesettingContextList: the two worker threads work on the head, public methods read and queue
 * requests on the tail, and the observer drops the head once it is drained and unreferenced.
 * mDoTypesetting wakes the typesetter when contexts or requests arrive; mDoObserving wakes the
 * observer around each request. Weak anchors become strong by queuing a request and waiting for
 * it, and idle time is spent paginating remaining chapters. Content objects are reference counted,
 * and text searches run on a single-thread executor that holds its own reference.
 */
package com.evlerio.reader.domain.document.epub;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.DkFindTextSnippet;
import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.kernel.DkFlowRenderOption;
import com.evlerio.kernel.DkStream;
import com.evlerio.kernel.DkUtils;
import com.evlerio.kernel.epublib.DKETocPointWrapper;
import com.evlerio.kernel.epublib.DkeAudioText;
import com.evlerio.kernel.epublib.DkeBook;
import com.evlerio.kernel.epublib.DkePage;
import com.evlerio.kernel.epublib.DkeParserOption;
import com.evlerio.kernel.epublib.DkeResourceDescriptor;
import com.evlerio.kernel.epublib.DkeResourceStream;
import com.evlerio.reader.common.bitmap.BitmapUtils;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.ComicThread;
import com.evlerio.reader.domain.document.ContentEntry;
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class EpubDocument extends Document implements PageListener {
    /**
     * Content of the context the typesetting thread is currently serving. Only the typesetting
     * thread assigns it (first open and each context switch); getters read it after waitForOpen
     * succeeds.
     */
    private EpubContent mEpubContent = null;
    /**
     * May be null; resource lookups, digests and pagination save/restore check for that, while DRM
     * repair and open-params queries call it unchecked.
     */
    private final EpubDocumentCallback mEpubCallback;
    /**
     * Contexts in arrival order, guarded by synchronized(this). The head is being typeset and
     * observed, the tail reflects the newest open and layout params. getLast is called without a
     * size check, so callers assume open() has already queued one.
     */
    private final LinkedList<EpubTypesettingContext> mTypesettingContextList =
            new LinkedList<EpubTypesettingContext>();

    /**
     * Permits wake typesetting: released by open, setLayoutParams and breakTypesetting, handed to
     * each context so new requests release it too, and released by the observer after dropping a
     * context.
     */
    private final Semaphore mDoTypesetting = new Semaphore(0);
    /**
     * Released by the typesetting thread before and after each request and whenever it is idle, so
     * the observer re-scans the head context's request list.
     */
    private final Semaphore mDoObserving = new Semaphore(0);
    /**
     * Layout of the first context; the typesetter compares by identity against it and skips
     * background pretypesetting until a real layout has been set.
     */
    private final EpubLayoutParams mInitialLayoutParams;
    private String mTitle = "";
    private final Thread mTypesettingThread;
    private final Thread mObservingThread;
    /**
     * True while doTypesetting runs; the observer then polls every 10 ms instead of blocking, so
     * it can hand out pages that are already typeset before the whole chapter finishes.
     */
    private boolean mIsTypesetting = false;
    /**
     * Time of the last finished request or of a fresh layout without reusable pagination;
     * background pretypesetting starts only after 2000 ms have passed since it.
     */
    private long mLastTypesettingTime = 0;

    /**
     * Filled by the kernel's queryResource callback on whatever thread is parsing; each chapter
     * parse clears them first and copies them afterwards, so a chapter records exactly the
     * resources its own parse asked for.
     */
    private final ThreadLocal<HashSet<EpubResource>> mThreadUnboundResSet = new ThreadLocal<HashSet<EpubResource>>();
    private final ThreadLocal<HashSet<EpubResource>> mThreadMissingResSet = new ThreadLocal<HashSet<EpubResource>>();

    private EpubRenderParams mRenderParams = null;

    /**
     * Runs text searches one at a time off the caller's thread. doCloseDocument shuts it down,
     * after which doFindText completes a search immediately with no matches.
     */
    private final ExecutorService mAsyncOperationExecutor = Executors.newSingleThreadExecutor();

    /**
     * Creates both worker threads without starting them: open() starts the typesetting thread, and
     * that thread starts the observer only after the first open succeeds. Word segmentation is
     * initialised from the engine's resource path first.
     */
    public EpubDocument(EpubDocumentCallback callback) {
        Debugger.get().assertTrue(checkAccess());
        DkUtils.initWordSeg(EpubEngine.get().getResourcePath());

        mEpubCallback = callback;
        mInitialLayoutParams = new EpubLayoutParams();
        mRenderParams = new EpubRenderParams();
        mTypesettingThread = new Thread(new Runnable() {
            public void run() {
                typesettingThreadCore();
            }
        });
        mObservingThread = new Thread(new Runnable() {
            public void run() {
                observingThreadCore();
            }
        });
    }

    public String getBookRevision() {
        Debugger.get().assertTrue(checkAccess());
        // waitForOpen returns false when opening failed or has not finished; every getter below
        // falls back to a neutral value in that case.
        if (!waitForOpen()) return "";

        return mEpubContent.getDkeBook().getBookRevision();
    }

    /**
     * Only incremental opens (EpubIncParams) carry a manifest; every other kind of open gives
     * null.
     */
    public EpubManifest getManifest() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;

        DocOpenParams openParams = mEpubContent.getOpenParams();
        if (openParams instanceof EpubIncParams) {
            return ((EpubIncParams) openParams).mManifest;
        }

        return null;
    }

    public long getChapterCount() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return 0L;
        return mEpubContent.getChapterCount();
    }

    /**
     * Reads the newest context. A negative count there means the chapter has no pagination yet and
     * is reported as 0; getChapterCount is called first so the document is open before the context
     * is asked.
     */
    public long getChapterPageCount(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (getChapterCount() > 0) {
            long count = getPageCountOfChapter(getLastTypesettingContext(), chapterIndex);
            return count < 0 ? 0 : count;
        }
        return 0L;
    }

    public boolean hasComicFrame(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return false;

        return mEpubContent.getDkeBook().isComicsChapter(chapterIndex);
    }

    public AudioText[] getAudioTexts(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return new AudioText[0];

        return mEpubContent.getAudioTexts(chapterIndex);
    }

    /**
     * Builds an anchor from kernel indices only, with no revision, chapter id or byte offset; it
     * is used for sentinels such as Long.MIN_VALUE or Long.MAX_VALUE paragraphs.
     */
    public static EpubCharAnchor getPointAnchor(
            long chapterIndex, long paraIndex, long atomIndex) {
        return new EpubCharAnchor(chapterIndex, paraIndex, atomIndex);
    }

    /**
     * Builds an anchor that also records book revision, chapter id, byte offset and kernel
     * version; getPermanentAnchor uses it so the position can be stored and matched later.
     */
    public static EpubCharAnchor getCharAnchor(
            long chapterIndex, long paraIndex, long atomOffset,
            String bookRevision, String chapterId, long byteOffset, String kernelId) {
        return new EpubCharAnchor(chapterIndex, paraIndex, atomOffset,
                bookRevision, chapterId, byteOffset, kernelId);
    }

    public EpubTextAnchor getTextAnchor(EpubCharAnchor startAnchor, EpubCharAnchor endAnchor) {
        Debugger.get().assertTrue(checkAccess());
        return new EpubTextAnchor(startAnchor, endAnchor);
    }

    public TextAnchor getEmptyTextAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return new EpubTextAnchor();
    }

    /**
     * Returns a weak anchor tied to the newest context: chapter start (paragraph 0, atom 0) plus a
     * page offset, resolved to real positions only when the typesetting thread serves a request
     * for it.
     */
    public EpubPageAnchor getPageAnchor(long chapterIndex, long pageOffset) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext context = getLastTypesettingContext();
        return new EpubSinglePageAnchor(context, chapterIndex, 0, 0, pageOffset);
    }

    /**
     * Returns a weak anchor located by portion id; locateTypesettingRequest converts the id to a
     * flow position once the chapter has typeset pages, and uses the chapter start until then.
     */
    public EpubPageAnchor getPageAnchor(long chapterIndex, String portionId) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext context = getLastTypesettingContext();
        return new EpubSinglePageAnchor(context, chapterIndex, portionId, 0);
    }

    /**
     * Looks up the chapter's resource through the callback and returns it only when the callback
     * reports it unbound; null when not open or when there is no callback.
     */
    public EpubResource getUnboundChapterResource(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;
        if (mEpubCallback == null) return null;

        DkeResourceDescriptor dkeResourceDes =
                mEpubContent.getDkeBook().getChapterResource(chapterIndex);
        EpubResource epubResource = mEpubCallback.getResource(
                new EpubResourceDescriptor(dkeResourceDes), false);
        return epubResource.isUnbound() ? epubResource : null;
    }

    public boolean isDrmChapter(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return false;
        return mEpubContent.getDkeBook().isDrmChapter(chapterIndex);
    }

    public String getChapterId(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return "";
        EpubContent content = mEpubContent;

        // An out-of-range index gives "" instead of reaching the kernel.
        if (!content.checkChapterIndex(chapterIndex)) return "";

        return content.getDkeBook().getChapterId(chapterIndex);
    }

    public String getChapterPackUri(long chapterIndex) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return "";
        String packUri = mEpubContent.getDkeBook().getChapterPackUri(chapterIndex);
        // A pack uri of "/" is reported as "" so callers can treat the root like no pack.
        if (TextUtils.equals(packUri, "/")) packUri = "";
        return packUri;
    }

    /**
     * Opens an independent kernel book for the given uri just to enumerate its resources, wraps
     * each descriptor and closes the book; an invalid book yields an empty array.
     */
    public static EpubResourceDescriptor[] listAllResources(String epubUri) {
        EpubOpenParams openParams = new EpubOpenParams();
        openParams.mOpenUri = epubUri;
        EpubOpenResult openResult = EpubEngineHelper.openEpub(epubUri, openParams, null);
        if (!openResult.mDkeBook.isValid()) {
            return new EpubResourceDescriptor[0];
        }
        DkeBook dkeBook = openResult.mDkeBook;
        DkeResourceDescriptor[] dkeResDescs = dkeBook.getAllResources();
        EpubResourceDescriptor[] epubResDescs = new EpubResourceDescriptor[dkeResDescs.length];
        for (int i = 0; i < epubResDescs.length; ++i) {
            epubResDescs[i] = new EpubResourceDescriptor(dkeResDescs[i]);
        }
        dkeBook.close();
        return epubResDescs;
    }

    public DkeBook getDkebBook() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;
        if (mEpubContent == null) return null;
        return mEpubContent.getDkeBook();
    }

    public File getContentFile() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;
        return mEpubContent.getContentFile();
    }

    public long getContentBytes() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return 0;
        return mEpubContent.getContentBytes();
    }

    /**
     * Maps the kernel's layout type code onto WritingType; any code other than 2, 3 or 4, and an
     * unopened document, give NORMAL.
     */
    public WritingType getWritingType() {
        if (!waitForOpen()) return WritingType.NORMAL;
        switch (mEpubContent.getDkeBook().getLayoutType()) {
            case 2:
                return WritingType.FRAME_COMIC;
            case 3:
                return WritingType.PAGE_COMIC;
            case 4:
                return WritingType.CANVAS_COMIC;
            default:
                return WritingType.NORMAL;
        }
    }

    /**
     * Writing mode 0 and unknown modes lay characters left to right; modes 1 and 2 stack them top
     * to bottom.
     */
    public WritingDirection getCharDirection() {
        if (!waitForOpen()) return WritingDirection.LEFT_TO_RIGHT;
        switch (mEpubContent.getDkeBook().getWritingMode()) {
            case 0:
                return WritingDirection.LEFT_TO_RIGHT;
            case 1:
            case 2:
                return WritingDirection.TOP_TO_BOTTOM;
            default:
                return WritingDirection.LEFT_TO_RIGHT;
        }
    }

    /**
     * Pairs with getCharDirection: mode 0 stacks lines top to bottom, mode 1 places vertical lines
     * right to left, mode 2 left to right.
     */
    public WritingDirection getLineDirection() {
        if (!waitForOpen()) return WritingDirection.TOP_TO_BOTTOM;
        switch (mEpubContent.getDkeBook().getWritingMode()) {
            case 0:
                return WritingDirection.TOP_TO_BOTTOM;
            case 1:
                return WritingDirection.RIGHT_TO_LEFT;
            case 2:
                return WritingDirection.LEFT_TO_RIGHT;
            default:
                return WritingDirection.TOP_TO_BOTTOM;
        }
    }

    public FootnoteStyle getFootnoteStyle() {
        if (!waitForOpen()) return FootnoteStyle.NONE;
        switch (mEpubContent.getDkeBook().getFootnoteAppearanceType()) {
            case 1:
                return FootnoteStyle.BUBBLE;
            case 2:
                return FootnoteStyle.PAPERTAPE;
            default:
                return FootnoteStyle.NONE;
        }
    }

    /**
     * Comes from the newest context, whose count changes only when updateTotalPageCount finds a
     * page count for every chapter.
     */
    public long getPageCount() {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            return mTypesettingContextList.getLast().getPageCount();
        }
    }

    /**
     * Returns 0 unconditionally for this format.
     */
    public int getIntrinsicPageCount() {
        Debugger.get().assertTrue(checkAccess());
        return 0;
    }

    /**
     * Percentage of chapters the newest context has paginated, e.g. 3 of 12 chapters gives 25.0.
     * doOpenDocument rejects books with no chapters, so the divisor is never zero for opened
     * content.
     */
    public float getPretypesettingProgress() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return 0;

        EpubTypesettingContext context = getLastTypesettingContext();
        EpubContent content = context.getAttachedContent();
        if (content == null) return 0;
        return (float) context.mPretypesettedChapterCount / (float) content.getChapterCount() * 100.0f;
    }

    /**
     * Vertical when writing mode 1 or 2, matching getCharDirection.
     */
    public boolean getIsWritingVertically() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return false;

        switch (mEpubContent.getDkeBook().getWritingMode()) {
            case 1:
            case 2:
                return true;
            default:
                return false;
        }
    }

    public EpubContentTable getContentTable() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;
        return (EpubContentTable) mEpubContent.getContentTable();
    }

    public DocOpenParams getOpenParams() {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext context = getLastTypesettingContext();
        return context == null ? null : context.getOpenParams();
    }

    /**
     * More than one context means a newer open or layout is queued behind the one being typeset.
     */
    public boolean isLayoutPending() {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            return mTypesettingContextList.size() > 1;
        }
    }

    /**
     * See EpubTypesettingContextImpl.isBlocked: true when waiting on the newest context from this
     * thread could never finish.
     */
    public boolean isLayoutBlocked() {
        Debugger.get().assertTrue(checkAccess());
        return getLastTypesettingContext().isBlocked();
    }

    public DocLayoutParams getLayoutParams() {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            return mTypesettingContextList.getLast().getLayoutParams();
        }
    }

    /**
     * Appends a context only when the params differ from the newest ones; the new context reuses
     * the newest open params and a new EpubLayoutParams built from the argument. The release after
     * the lock wakes the typesetter even when nothing was appended.
     */
    public void setLayoutParams(DocLayoutParams layoutParams) {
        Debugger.get().assertTrue(checkAccess());
        synchronized (this) {
            EpubTypesettingContext lastContext = getLastTypesettingContext();
            if (!lastContext.getLayoutParams().equals(layoutParams)) {
                EpubTypesettingContext newContext = new EpubTypesettingContextImpl(
                        lastContext.getOpenParams(),
                        new EpubLayoutParams((EpubLayoutParams) layoutParams),
                        mDoTypesetting);
                mTypesettingContextList.addLast(newContext);
            }
        }

        mDoTypesetting.release();
    }

    public EpubRenderParams getRenderParams() {
        Debugger.get().assertTrue(checkAccess());
        return mRenderParams;
    }

    /**
     * Only stored; drawables created afterwards pick it up, existing ones keep what they were
     * given.
     */
    public void setRenderParams(DocRenderParams renderParams) {
        Debugger.get().assertTrue(checkAccess());
        mRenderParams = (EpubRenderParams) renderParams;
    }

    public ComicThread getComicThread() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;
        return mEpubContent.getComicThread();
    }

    public boolean hasAudioText() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return false;
        return mEpubContent.getDkeBook().hasAudioText();
    }

    public AudioText[] getAudioTexts() {
        Debugger.get().assertTrue(checkAccess());
        return null;
    }

    /**
     * The first call queues the initial context with mInitialLayoutParams and starts the
     * typesetting thread, which performs the actual open. Later calls queue a context with the new
     * open params and the newest layout, and the typesetter decides whether to reopen the file or
     * reuse the current content.
     */
    public void open(DocOpenParams openinfo) {
        Debugger.get().assertFalse(mClosed);
        if (mClosed) return;

        // Thread state NEW tells the first call apart; a Thread cannot be started twice.
        if (mTypesettingThread.getState() == Thread.State.NEW) {
            mTypesettingContextList.addLast(new EpubTypesettingContextImpl(
                    (EpubOpenParams) openinfo, mInitialLayoutParams, mDoTypesetting));
            mTypesettingThread.start();
        } else {
            synchronized (this) {
                EpubTypesettingContext lastContext = getLastTypesettingContext();
                mTypesettingContextList.addLast(new EpubTypesettingContextImpl(
                        (EpubOpenParams) openinfo,
                        lastContext.getLayoutParams(),
                        mDoTypesetting));
            }
            mDoTypesetting.release();
        }
    }

    /**
     * Returns the anchor's position in the whole book as a fraction from 0 to 1, or 0 when it
     * cannot be made strong. Incremental books give each chapter an equal share; others weight
     * chapters by their pack size.
     */
    public float getPagePosition(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!makeAnchorStrong(anchor) || !anchor.waitForStrong()) return 0;

        EpubContent content = mEpubContent;
        EpubCharAnchor leadingAnchor = (EpubCharAnchor) anchor.getStartAnchor();
        EpubCharAnchor trailingAnchor = (EpubCharAnchor) anchor.getEndAnchor();

        long chapterIndex = leadingAnchor.getChapterIndex();
        long chapterCount = content.getDkeBook().getChapterCount();
        float chapterRangeBeg;
        float chapterRangeLen;

        // Incremental example: 4 chapters, chapter 2 gives start 0.5 and length 0.25.
        if (content.getOpenParams() instanceof EpubIncParams) {
            chapterRangeBeg = (float) Math.max((long) 0, chapterIndex) / (float) chapterCount;
            chapterRangeLen = 1.0f / (float) chapterCount;
        } else {
            // Pack-size example: sizes 100, 300 and 600 with the anchor in chapter 1 give start
            // 100/1000 = 0.1 and length 300/1000 = 0.3.
            long bytesWholeEpub = 0;
            long bytesChapterPrev = 0;
            long bytesChapter = 0;
            for (long i = 0; i < chapterCount; ++i) {
                long chapterFileSize = content.getDkeBook().getChapterPackSize(i);
                bytesWholeEpub += chapterFileSize;
                if (i < chapterIndex) {
                    bytesChapterPrev += chapterFileSize;
                } else if (i == chapterIndex) {
                    bytesChapter = chapterFileSize;
                }
            }

            chapterRangeBeg = Math.max(0.0f, Math.min((float) bytesChapterPrev / (float) bytesWholeEpub, 1.0f));
            chapterRangeLen = Math.max(0.0f, Math.min((float) bytesChapter / (float) bytesWholeEpub, 1.0f));
        }

        long[] offsetRange = content.getDkeBook().getChapterOffsetRange(chapterIndex);
        // Uses the trailing anchor's byte offset within the chapter; continuing the example,
        // offset 150 of 300 gives 0.5 and a result of 0.1 + 0.5 × 0.3 = 0.25. An empty chapter
        // counts as fully read.
        float pageRange = Math.max(0.0f, Math.min(
                offsetRange[1] == 0 ? 1.0f : (float) trailingAnchor.getByteOffset() / (float) offsetRange[1], 1.0f));
        return chapterRangeBeg + pageRange * chapterRangeLen;
    }

    /**
     * Waits until the anchor is strong, then lets the newest context turn its start position into
     * a book-wide page index; -1 if the anchor cannot be resolved.
     */
    public long getPageIndex(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!makeAnchorStrong(anchor) || !anchor.waitForStrong()) return -1;
        EpubCharAnchor startAnchor = (EpubCharAnchor) anchor.getStartAnchor();
        return getLastTypesettingContext().calcPageIndex(
                startAnchor.getChapterIndex(), startAnchor.getParaIndex(), startAnchor.getAtomIndex());
    }

    /**
     * Unlike the PageAnchor overload this neither strengthens nor waits; it uses the anchor's
     * stored kernel indices directly.
     */
    public long getPageIndex(PointAnchor anchor) {
        EpubCharAnchor charAnchor = (EpubCharAnchor) anchor;
        return getLastTypesettingContext().calcPageIndex(
                charAnchor.getChapterIndex(), charAnchor.getParaIndex(), charAnchor.getAtomIndex());
    }

    public long getIntrinsicPageIndex(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    public long getIntrinsicPageIndex(PointAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return -1;
    }

    /**
     * Start of the chapter the kernel reports as leading, or of chapter 0 when the book is not
     * open.
     */
    public EpubCharAnchor getLeadingPointAnchor() {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return getPointAnchor(0, 0, 0);
        return getPointAnchor(mEpubContent.getDkeBook().getLeadingChapterIndex(), 0, 0);
    }

    /**
     * A couple anchor is re-derived at offset 0; a single anchor becomes the assembly of a new
     * couple. Null when the single anchor's context has been dropped, so no request can be queued,
     * or for other anchor types.
     */
    public EpubCouplePageAnchor getCouplePageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        if (anchor instanceof EpubCouplePageAnchor) {
            return (EpubCouplePageAnchor) getPageAnchor((EpubCouplePageAnchor) anchor, 0);
        } else if (anchor instanceof EpubSinglePageAnchor) {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            EpubTypesettingContext context = singleAnchor.getTypesettingContext();
            if (singleAnchor.getIsStrong() || context == lastTypesettingContext || makeAnchorStrong(singleAnchor)) {
                return new EpubCouplePageAnchor(lastTypesettingContext, singleAnchor, 0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Chapter 0, page offset 0 of the newest context.
     */
    public EpubPageAnchor getFirstSinglePageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        return getPageAnchor(0, 0);
    }

    /**
     * Sentinel for the end of the book: last chapter, paragraph Long.MAX_VALUE and page offset -1.
     * Typesetting treats Long.MAX_VALUE as one past the chapter's last page, so -1 lands on that
     * last page, and isLastPageAnchor recognises the triple without typesetting.
     */
    public EpubPageAnchor getLastSinglePageAnchor() {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext context = getLastTypesettingContext();
        return new EpubSinglePageAnchor(context, getChapterCount() - 1, Long.MAX_VALUE, 0, -1);
    }

    /**
     * Converts a strong char, text or page anchor into one carrying book revision, chapter id,
     * byte offsets and kernel version so it can be stored and matched later. Null when the book is
     * not open, the anchor cannot be made strong, or the type is none of the three.
     */
    public Anchor getPermanentAnchor(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        Debugger.get().assertTrue(anchor != null);
        if (!waitForOpen()) return null;

        if (makeAnchorStrong(anchor) && anchor.waitForStrong()) {
            EpubContent content = mEpubContent;

            if (anchor instanceof EpubCharAnchor) {
                EpubCharAnchor charAnchor = (EpubCharAnchor) anchor;
                // The end position is the chapter end (paragraph Long.MAX_VALUE); only the start
                // offset of the range is used for a char anchor.
                long[] bytePositionRange = calcByteOffsetRange(
                        content.getDkeBook(),
                        charAnchor.getDkFlowPosition(content.getDkeBook()),
                        new DkFlowPosition(charAnchor.getChapterIndex(), Long.MAX_VALUE, 0));
                String kernelId = EpubEngine.get().getKernelVersion();
                return getCharAnchor(charAnchor.getChapterIndex(), charAnchor.getParaIndex(), charAnchor.getAtomIndex(),
                        content.getDkeBook().getBookRevision(),
                        content.getDkeBook().getChapterId(charAnchor.getChapterIndex()),
                        bytePositionRange[0], kernelId);
            } else if (anchor instanceof EpubTextAnchor) {
                EpubTextAnchor textAnchor = (EpubTextAnchor) anchor;
                EpubCharAnchor leadingAnchor = textAnchor.getStartAnchor();
                EpubCharAnchor trailingAnchor = textAnchor.getEndAnchor();
                // The byte range covers leading through trailing anchor, so the two rebuilt
                // anchors get its start and end offsets respectively.
                long[] bytePositionRange = calcByteOffsetRange(
                        content.getDkeBook(),
                        leadingAnchor.getDkFlowPosition(content.getDkeBook()),
                        trailingAnchor.getDkFlowPosition(content.getDkeBook()));
                String kernelId = EpubEngine.get().getKernelVersion();
                return getTextAnchor(getCharAnchor(leadingAnchor.getChapterIndex(), leadingAnchor.getParaIndex(), leadingAnchor.getAtomIndex(),
                        content.getDkeBook().getBookRevision(),
                        content.getDkeBook().getChapterId(leadingAnchor.getChapterIndex()),
                        bytePositionRange[0], kernelId),
                        getCharAnchor(trailingAnchor.getChapterIndex(), trailingAnchor.getParaIndex(), trailingAnchor.getAtomIndex(),
                                content.getDkeBook().getBookRevision(),
                                content.getDkeBook().getChapterId(trailingAnchor.getChapterIndex()),
                                bytePositionRange[1], kernelId));
            } else if (anchor instanceof EpubPageAnchor) {
                EpubPageAnchor pageAnchor = (EpubPageAnchor) anchor;
                EpubCharAnchor leadingAnchor = (EpubCharAnchor) pageAnchor.getStartAnchor();
                EpubCharAnchor trailingAnchor = (EpubCharAnchor) pageAnchor.getEndAnchor();
                long[] bytePositionRange = calcByteOffsetRange(
                        content.getDkeBook(),
                        leadingAnchor.getDkFlowPosition(content.getDkeBook()),
                        trailingAnchor.getDkFlowPosition(content.getDkeBook()));
                String kernelId = EpubEngine.get().getKernelVersion();
                EpubCharAnchor newLeadingAnchor = getCharAnchor(
                        leadingAnchor.getChapterIndex(), leadingAnchor.getParaIndex(), leadingAnchor.getAtomIndex(),
                        content.getDkeBook().getBookRevision(),
                        content.getDkeBook().getChapterId(leadingAnchor.getChapterIndex()),
                        bytePositionRange[0], kernelId);
                EpubCharAnchor newTrailingAnchor = getCharAnchor(
                        trailingAnchor.getChapterIndex(), trailingAnchor.getParaIndex(), trailingAnchor.getAtomIndex(),
                        content.getDkeBook().getBookRevision(),
                        content.getDkeBook().getChapterId(trailingAnchor.getChapterIndex()),
                        bytePositionRange[1], kernelId);
                // The rebuilt page anchor is bound to the newest context and starts strong from
                // the two permanent char anchors.
                return new EpubSinglePageAnchor(getLastTypesettingContext(), newLeadingAnchor, newTrailingAnchor);
            }
        }

        return null;
    }

    public EpubTextAnchor getTextAnchor(CharAnchor startAnchor, CharAnchor endAnchor) {
        return getTextAnchor((EpubCharAnchor) startAnchor, (EpubCharAnchor) endAnchor);
    }

    /**
     * The page index is kept as a page offset from the book start, resolved later by typesetting.
     */
    public EpubSinglePageAnchor getSinglePageAnchor(long index) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        return new EpubSinglePageAnchor(lastTypesettingContext, 0, 0, 0, index);
    }

    /**
     * Splits a book fraction into chapter and in-chapter fraction by chapter count: with 10
     * chapters, 0.37 gives chapter 3 and 0.7 within it; 1.0 gives 10, clamped to chapter 9 with
     * 1.0 within it.
     */
    public EpubSinglePageAnchor getSinglePageAnchor(float index) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;

        EpubContent content = mEpubContent;
        EpubTypesettingContext context = getLastTypesettingContext();
        long chapterIndex = (int) (content.getChapterCount() * index);
        chapterIndex = Math.min(chapterIndex, content.getChapterCount() - 1);
        float offset = index * content.getChapterCount() - chapterIndex;
        return new EpubSinglePageAnchor(context, chapterIndex, offset);
    }

    /**
     * Page containing the point, as a weak anchor resolved by scanning that chapter's pages.
     */
    public EpubPageAnchor getSinglePageAnchor(PointAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        EpubCharAnchor charAnchor = (EpubCharAnchor) anchor;
        return new EpubSinglePageAnchor(lastTypesettingContext, charAnchor.getChapterIndex(),
                charAnchor.getParaIndex(), charAnchor.getAtomIndex(), 0);
    }

    /**
     * Returns a re-derived single anchor at offset 0; for a couple anchor its assembly anchor is
     * used, other types give null.
     */
    public EpubPageAnchor getSinglePageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (anchor instanceof EpubCouplePageAnchor) {
            return (EpubPageAnchor) getPageAnchor(
                    ((EpubCouplePageAnchor) anchor).getAssemblyPageAnchor(), 0);
        } else if (anchor instanceof EpubSinglePageAnchor) {
            return (EpubPageAnchor) getPageAnchor((EpubSinglePageAnchor) anchor, 0);
        } else {
            return null;
        }
    }

    public EpubPageAnchor getNextPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (EpubPageAnchor) getPageAnchor(anchor, 1);
    }

    public EpubPageAnchor getPrevPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        return (EpubPageAnchor) getPageAnchor(anchor, -1);
    }

    /**
     * Returns a new anchor offset pages away from the given one, bound to the newest context. The
     * source must already be strong, belong to the newest context, or accept a queued typesetting
     * request; otherwise its context has been dropped and null is returned.
     */
    public PageAnchor getPageAnchor(PageAnchor anchor, int offset) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext lastTypesettingContext = getLastTypesettingContext();
        if (anchor instanceof EpubCouplePageAnchor) {
            EpubCouplePageAnchor coupleAnchor = (EpubCouplePageAnchor) anchor;
            EpubSinglePageAnchor singleAnchor = coupleAnchor.getAssemblyPageAnchor();
            EpubTypesettingContext context = singleAnchor.getTypesettingContext();
            if (coupleAnchor.getIsStrong() || context == lastTypesettingContext || makeAnchorStrong(coupleAnchor)) {
                return new EpubCouplePageAnchor(lastTypesettingContext, coupleAnchor, offset);
            } else {
                return null;
            }
        } else if (anchor instanceof EpubSinglePageAnchor) {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            EpubTypesettingContext context = singleAnchor.getTypesettingContext();
            if (singleAnchor.getIsStrong() || context == lastTypesettingContext || makeAnchorStrong(singleAnchor)) {
                return new EpubSinglePageAnchor(lastTypesettingContext, singleAnchor, offset);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * A couple is first if either half is. A strong single anchor is first when it starts in
     * chapter 0 on that chapter's page 0; a weak one is strengthened, waited for and checked
     * again, and false if that fails.
     */
    public boolean isFirstPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (anchor instanceof EpubCouplePageAnchor) {
            EpubCouplePageAnchor coupleAnchor = (EpubCouplePageAnchor) anchor;
            return isFirstPageAnchor(coupleAnchor.getFirstPageAnchor()) ||
                    isFirstPageAnchor(coupleAnchor.getSecondPageAnchor());
        } else if (!(anchor instanceof EpubSinglePageAnchor)) {
            return false;
        } else if (((EpubSinglePageAnchor) anchor).getIsStrong()) {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            return singleAnchor.getStartAnchor().getChapterIndex() == 0
                    && calcChapterPageIndex(singleAnchor) == 0;
        } else {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            return makeAnchorStrong(singleAnchor) && singleAnchor.waitForStrong()
                    && isFirstPageAnchor(singleAnchor);
        }
    }

    /**
     * A couple is last if either half is. A strong anchor is last when it is on the final page of
     * the last chapter; a last chapter with no pages gives false. The end sentinel from
     * getLastSinglePageAnchor is accepted without typesetting.
     */
    public boolean isLastPageAnchor(PageAnchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (anchor instanceof EpubCouplePageAnchor) {
            EpubCouplePageAnchor coupleAnchor = (EpubCouplePageAnchor) anchor;
            return isLastPageAnchor(coupleAnchor.getSecondPageAnchor()) ||
                    isLastPageAnchor(coupleAnchor.getFirstPageAnchor());
        } else if (!(anchor instanceof EpubSinglePageAnchor)) {
            return false;
        } else if (((EpubSinglePageAnchor) anchor).getIsStrong()) {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            long chapterIndex = singleAnchor.getStartAnchor().getChapterIndex();
            long chapterPageCount = getChapterPageCount(chapterIndex);
            if (chapterPageCount < 1) return false;
            return chapterIndex == getChapterCount() - 1
                    && calcChapterPageIndex(singleAnchor) == chapterPageCount - 1;
        } else if (((EpubSinglePageAnchor) anchor).mRefChapterIndex == getChapterCount() - 1
                && ((EpubSinglePageAnchor) anchor).mRefParaIndex == Long.MAX_VALUE
                && ((EpubSinglePageAnchor) anchor).mPageOffset == -1) {
            return true;
        } else {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            return makeAnchorStrong(singleAnchor) && singleAnchor.waitForStrong()
                    && isLastPageAnchor(singleAnchor);
        }
    }

    /**
     * Does not wait: queues a typesetting request on the anchor's own context and returns true,
     * and the caller waits with waitForStrong. False for invalid anchors and for contexts the
     * observer has already invalidated; the check runs under the document lock because the
     * observer clears mIsValid under that same lock.
     */
    public boolean makeAnchorStrong(Anchor anchor) {
        Debugger.get().assertTrue(checkAccess());
        if (!anchor.getIsValid()) return false;
        if (anchor.getIsStrong()) {
            return true;
        }

        if (anchor instanceof EpubCouplePageAnchor) {
            EpubCouplePageAnchor coupleAnchor = (EpubCouplePageAnchor) anchor;
            EpubTypesettingContext context = coupleAnchor.getAssemblyPageAnchor().getTypesettingContext();
            synchronized (this) {
                if (!context.mIsValid) return false;
                context.addTypesettingRequest(coupleAnchor, null);
            }
        }

        if (anchor instanceof EpubSinglePageAnchor) {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) anchor;
            EpubTypesettingContext context = singleAnchor.getTypesettingContext();
            synchronized (this) {
                if (!context.mIsValid) return false;
                context.addTypesettingRequest(singleAnchor, null);
            }
        }

        return true;
    }

    /**
     * This overload ignores its arguments and returns null.
     */
    public PageDrawable getPageDrawable(PageAnchor pageAnchor,
                                        DocRenderParams renderParams, boolean forceRender) {
        return null;
    }

    /**
     * Null render params fall back to the document's. Strengthening is only queued, not awaited;
     * the drawable is built against the newest context with the shared page cache and this
     * document as its page listener.
     */
    public PageDrawable getPageDrawable(PageAnchor pageAnchor, DocRenderParams renderParams) {
        Debugger.get().assertTrue(checkAccess());
        EpubRenderParams epubRenderParams = renderParams == null ? getRenderParams() : (EpubRenderParams) renderParams;
        makeAnchorStrong(pageAnchor);
        EpubTypesettingContext context = getLastTypesettingContext();
        if (pageAnchor instanceof EpubCouplePageAnchor) {
            EpubCouplePageAnchor coupleAnchor = (EpubCouplePageAnchor) pageAnchor;
            return new EpubCouplePageDrawable(context, coupleAnchor, epubRenderParams, mPageCache, this);
        } else if (pageAnchor instanceof EpubSinglePageAnchor) {
            EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) pageAnchor;
            return new EpubSinglePageDrawable(context, singleAnchor, epubRenderParams, mPageCache, this);
        } else {
            return null;
        }
    }

    /**
     * Builds drawables for all anchors under the newest context's lock, always using the
     * document's render params. Requests are queued from the last anchor to the first; entries
     * whose anchor is neither couple nor single stay null.
     */
    public EpubPageDrawable[] getPageDrawables(PageAnchor[] pageAnchors) {
        Debugger.get().assertTrue(checkAccess());
        EpubTypesettingContext context = getLastTypesettingContext();
        EpubPageDrawable[] pageDrawables = new EpubPageDrawable[pageAnchors.length];
        synchronized (context) {
            for (int i = pageDrawables.length - 1; i >= 0; --i) {
                PageAnchor pageAnchor = pageAnchors[i];
                makeAnchorStrong(pageAnchor);
                pageDrawables[i] = null;
                if (pageAnchors[i] instanceof EpubCouplePageAnchor) {
                    EpubCouplePageAnchor coupleAnchor = (EpubCouplePageAnchor) pageAnchor;
                    makeAnchorStrong(coupleAnchor);
                    pageDrawables[i] = new EpubCouplePageDrawable(context, coupleAnchor, mRenderParams, mPageCache, this);
                }

                if (pageAnchors[i] instanceof EpubSinglePageAnchor) {
                    EpubSinglePageAnchor singleAnchor = (EpubSinglePageAnchor) pageAnchor;
                    makeAnchorStrong(singleAnchor);
                    pageDrawables[i] = new EpubSinglePageDrawable(context, singleAnchor, mRenderParams, mPageCache, this);
                }
            }
        }

        return pageDrawables;
    }

    public Bitmap getImageBitmap(String imagePath, Rect clipRect,
                                 int imageWidth, int imageHeight) {
        // RGB_565 has no alpha channel, so the bitmap is filled with opaque white before use.
        Bitmap bitmap = BitmapUtils.createBitmap(imageWidth, imageHeight, Bitmap.Config.RGB_565);
        bitmap.eraseColor(0xffffffff);

        DkFlowRenderOption renderOption = new DkFlowRenderOption();
        renderOption.mBitmap = bitmap;
        DkBox imageClipRect = new DkBox(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
        DkBox destRect = new DkBox(0, 0, imageWidth, imageHeight);

        clearThreadResources();

        return bitmap;
    }

    /**
     * Starts an asynchronous search and returns its result object at once; matches arrive through
     * notifyFindTextCompleted. A null begin anchor searches from the book start. The content
     * reference taken here is released by the search task, keeping the kernel book open even if a
     * reopen swaps mEpubContent meanwhile.
     */
    public FindTextResult findText(PointAnchor beginAnchor, String text, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return new FindTextResult(text);

        if (beginAnchor == null) beginAnchor = getPointAnchor(0, 0, 0);

        EpubContent content = mEpubContent;
        content.acquireRef();

        return doFindText(content, beginAnchor, text, maxMatchCount);
    }

    /**
     * Resumes after the end of the previous result's last match with the same text; a result with
     * no matches returns an empty one without searching.
     */
    public FindTextResult findNext(FindTextResult findResult, int maxMatchCount) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return new FindTextResult(findResult.mText);

        if (findResult.mMatches.length < 1) return new FindTextResult(findResult.mText);

        EpubContent content = mEpubContent;
        content.acquireRef();

        return doFindText(content,
                findResult.mMatches[findResult.mMatches.length - 1].mTextAnchor.getEndAnchor(),
                findResult.mText, maxMatchCount);
    }

    /**
     * Backward search is not performed by this document; it returns null.
     */
    public FindTextResult findPrev(FindTextResult findResult, int maxMatchCount) {
        return null;
    }

    /**
     * The stream is wrapped together with its content.
     */
    public EmbeddedStream getEmbeddedFileStream(String path) {
        Debugger.get().assertTrue(checkAccess());
        if (!waitForOpen()) return null;
        EpubContent content = mEpubContent;
        return new EmbeddedStream(content, content.getDkeBook().getFileStream(path));
    }

    /**
     * Appends a context marked mIsAfterLast as a close marker. The typesetter leaves its loop and
     * closes the document once that marker reaches the head, and the observer stops right after
     * dropping the context before it.
     */
    protected void breakTypesetting() {
        synchronized (this) {
            EpubTypesettingContext context = new EpubTypesettingContextImpl(
                    getLastTypesettingContext().getOpenParams(), new EpubLayoutParams(), mDoTypesetting);
            context.mIsAfterLast = true;
            mTypesettingContextList.add(context);
        }

        mDoTypesetting.release();
    }

    public void onPageTypesetted(Document document, PageDrawable pageDrawable) {
        notifyPageTypesetted(pageDrawable);
    }

    public void onPageRenderFailed(Document document, PageDrawable pageDrawable) {
        notifyPageRenderFailed(pageDrawable);
    }

    /**
     * Digest that keys saved pagination in the callback's save and restore, picked by open type:
     * manifest paths for incremental opens, available resources for linear books, otherwise only
     * the DRM flag.
     */
    private String calcContentDigest(EpubTypesettingContext context) {
        EpubContent content = context.getAttachedContent();
        if (context.getOpenParams() instanceof EpubIncParams) {
            return calcIncContentDigest(context);
        } else if (content.getDkeBook().isLinear()) {
            return calcLinearContentDigest(context);
        } else {
            return calcNormalContentDigest(context);
        }
    }

    /**
     * MD5 of every chapter item path joined with ';', so any change of chapter path gives a
     * different key.
     */
    private String calcIncContentDigest(EpubTypesettingContext context) {
        EpubManifest manifest = ((EpubIncParams) context.getOpenParams()).mManifest;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < manifest.getChapterCount(); ++i) {
            sb.append(manifest.getChapterItem(i).getItemPath());
            sb.append(';');
        }

        return DigestUtils.sum(sb.toString(), "md5");
    }

    /**
     * Key depends on which chapter-bearing resources were available, so pagination saved while
     * some were missing is not restored once they arrive. Without a callback no pack uris are kept
     * and only the DRM flag remains.
     */
    private String calcLinearContentDigest(EpubTypesettingContext context) {
        EpubContent content = context.getAttachedContent();
        DkeResourceDescriptor[] resDescArray = content.getDkeBook().getAllResources();

        LinkedList<String> avalPackUris = new LinkedList<String>();
        for (DkeResourceDescriptor desc : resDescArray) {
            // Only descriptors of resource types 0, 1 and 3 take part.
            if (desc.resourceType == 0
                    || desc.resourceType == 3
                    || desc.resourceType == 1) {
                avalPackUris.add(desc.packUri);
            }
        }

        if (mEpubCallback != null) {
            for (DkeResourceDescriptor desc : resDescArray) {
                if (desc.resourceType == 0
                        || desc.resourceType == 3
                        || desc.resourceType == 1) {
                    EpubResource res = mEpubCallback.getResource(new EpubResourceDescriptor(desc), false);
                    if (!res.isAvailable()) {
                        avalPackUris.remove(desc.packUri);
                    }
                }
            }
        } else {
            avalPackUris.clear();
        }

        // Missing resources recorded per chapter are consulted only once every chapter has been
        // pretypeset.
        if (context.mPretypesettedChapterCount == content.getChapterCount()) {
            for (long chapterIndex = 0; chapterIndex < content.getChapterCount(); ++chapterIndex) {
                List<EpubResource> missingResourceList = context.listChapterMissingResources(chapterIndex);
                for (EpubResource res : missingResourceList) {
                    avalPackUris.remove(res.getDescriptor().packUri);
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String packUri : avalPackUris) {
            sb.append(packUri);
            sb.append(';');
        }

        // DRM and non-DRM opens of the same resources give different keys.
        sb.append("drm=").append(context.getOpenParams() instanceof EpubDrmParams);

        return DigestUtils.sum(sb.toString(), "md5");
    }

    /**
     * Non-linear books are keyed only by whether the open used DRM params.
     */
    private String calcNormalContentDigest(EpubTypesettingContext context) {
        return DigestUtils.sum("drm=" + (context.getOpenParams() instanceof EpubDrmParams), "md5");
    }

    /**
     * Wraps the search in an EpubFindTextResult runnable. Each kernel call asks for one match and
     * the next search resumes at that match's end, until maxMatchCount matches, the result is
     * discarded, or the kernel returns fewer than two positions. Each match gets a snippet of up
     * to 50 around its start.
     */
    private EpubFindTextResult doFindText(
            final EpubContent content, final PointAnchor startAnchor, final String text, final int maxMatchCount) {
        EpubFindTextResult findTextResult = new EpubFindTextResult(text) {
            public void run() {
                ArrayList<FindTextMatch> matchList = new ArrayList<FindTextMatch>(maxMatchCount);
                DkFlowPosition startPos = ((EpubCharAnchor) startAnchor).getDkFlowPosition(content.getDkeBook());

                for (int i = 0; i < maxMatchCount; ++i) {
                    DkFlowPosition[] foundRange = content.getDkeBook().findTextInBook(startPos, text, 1);
                    // Discard is checked after the kernel call, so a discard costs at most one
                    // more search step.
                    if (mIsDiscarded || foundRange.length < 2) break;
                    startPos = foundRange[1];

                    FindTextMatch findTextMatch = new FindTextMatch();
                    DkFlowPosition textStartPos = foundRange[0];
                    DkFlowPosition textEndPos = foundRange[1];
                    EpubCharAnchor textStartAnchor = new EpubCharAnchor(
                            textStartPos.mChapterIndex, textStartPos.mParaIndex, textStartPos.mAtomIndex);
                    EpubCharAnchor textEndAnchor = new EpubCharAnchor(
                            textEndPos.mChapterIndex, textEndPos.mParaIndex, textEndPos.mAtomIndex);
                    findTextMatch.mTextAnchor = new EpubTextAnchor(textStartAnchor, textEndAnchor);

                    DkFindTextSnippet findTextSnippet = content.getDkeBook().getFindTextSnippet(textStartPos, text, 50);
                    findTextMatch.mSnippetText = findTextSnippet.mSnippetText;
                    findTextMatch.mStartPosInSnippet = findTextSnippet.mMatchStartPos;
                    findTextMatch.mEndPosInSnippet = findTextSnippet.mMatchEndPos;

                    matchList.add(findTextMatch);
                }

                mMatches = matchList.toArray(new FindTextMatch[0]);
                notifyFindTextCompleted(this);

                // Releases the reference taken by findText or findNext, after listeners have been
                // notified.
                content.releaseRef();
            }
        };

        // After close the executor rejects work, so the search completes empty and releases the
        // reference itself.
        if (mAsyncOperationExecutor.isShutdown()) {
            findTextResult.mMatches = new FindTextMatch[0];
            notifyFindTextCompleted(findTextResult);
            content.releaseRef();
        } else {
            mAsyncOperationExecutor.execute(findTextResult);
        }

        return findTextResult;
    }

    /**
     * Observer loop: wakes on mDoObserving, takes at most one finished request from the head
     * context per pass, turns weak page anchors strong from its result, notifies listeners, and
     * drops the head context when a newer one is waiting and nothing holds the old one.
     */
    private void observingThreadCore() {
        while (true) {
            try {
                if (mIsTypesetting) {
                    // Polls every 10 ms while a request is being typeset and otherwise blocks; an
                    // interrupt just starts the pass early.
                    mDoObserving.tryAcquire(10, TimeUnit.MILLISECONDS);
                } else {
                    mDoObserving.acquireUninterruptibly();
                }
            } catch (InterruptedException e) {
            }

            EpubTypesettingContextImpl curContext = null;
            boolean isNextContextAttached = false;
            synchronized (this) {
                curContext = (EpubTypesettingContextImpl) mTypesettingContextList.getFirst();
                if (mTypesettingContextList.size() > 1) {
                    isNextContextAttached = true;
                }
            }

            // A context stays inactive until the typesetter has attached content and reset its
            // chapter state; its requests cannot be resolved before that.
            if (!curContext.mIsActive) continue;
            EpubContent content = curContext.getAttachedContent();

            EpubTypesettingRequest typesettingRequest = null;
            boolean isRequestListEmpty = false;
            // Handled requests are scanned in order until the first unhandled one. Discarded ones
            // are removed and reported; done ones, or ones updateTypesettingResult can finish now,
            // are removed and taken; handled ones that still cannot be resolved stay and the scan
            // moves past them.
            synchronized (curContext) {
                Iterator<EpubTypesettingRequest> iterator = curContext.mTypesettingRequestList.iterator();
                while (iterator.hasNext()) {
                    EpubTypesettingRequest request = iterator.next();
                    if (!request.mResult.isHandled()) break;
                    if (request.mResult.isDiscarded()) {
                        iterator.remove();
                        if (request.mListener != null) {
                            request.mListener.onTypesettingDiscarded(request.mResult);
                        }
                        continue;
                    }

                    if (request.mResult.isDone()) {
                        iterator.remove();
                    } else {
                        if (!updateTypesettingResult(curContext, request)) continue;
                        iterator.remove();
                    }
                    typesettingRequest = request;
                    break;
                }

                // Despite the name this is true while requests remain; the context drop below
                // needs it false, i.e. an empty list.
                isRequestListEmpty = curContext.mTypesettingRequestList.size() > 0;
            }

            if (typesettingRequest != null) {
                // Strong anchors already carry positions; only weak ones are filled in from the
                // result.
                if (typesettingRequest.mPageAnchor.getIsWeak()) {
                    EpubCharAnchor leadingAnchor, trailingAnchor;
                    // Before the first page both ends sit at chapter 0, paragraph Long.MIN_VALUE,
                    // the same sentinel locateTypesettingRequest uses for negative chapters.
                    if (typesettingRequest.mResult.mIsBeforeFirstPage) {
                        leadingAnchor = getPointAnchor(0, Long.MIN_VALUE, 0);
                        leadingAnchor.setCachedIndexContextReference(curContext);
                        // Caching the context and chapter page index lets calcChapterPageIndex
                        // answer without a new request while this context stays the newest.
                        leadingAnchor.mCachedChapterPageIndex = typesettingRequest.mResult.mChapterPageIndex;

                        trailingAnchor = getPointAnchor(0, Long.MIN_VALUE, 0);
                        trailingAnchor.setCachedIndexContextReference(curContext);
                        trailingAnchor.mCachedChapterPageIndex = typesettingRequest.mResult.mChapterPageIndex;
                    } else if (typesettingRequest.mResult.mIsAfterLastPage) {
                        leadingAnchor = getPointAnchor(typesettingRequest.mResult.mChapterIndex,
                                Long.MAX_VALUE, 0);
                        leadingAnchor.setCachedIndexContextReference(curContext);
                        leadingAnchor.mCachedChapterPageIndex = typesettingRequest.mResult.mChapterPageIndex;

                        trailingAnchor = getPointAnchor(typesettingRequest.mResult.mChapterIndex,
                                Long.MAX_VALUE, 0);
                        trailingAnchor.setCachedIndexContextReference(curContext);
                        trailingAnchor.mCachedChapterPageIndex = typesettingRequest.mResult.mChapterPageIndex;
                    } else {
                        DkFlowPosition leadingFlowPosition = new DkFlowPosition();
                        DkFlowPosition trailingFlowPosition = new DkFlowPosition();

                        // A regular page takes its leading and trailing positions from the
                        // kernel's page range.
                        EpubEngineHelper.getDkePageRange(
                                content.getDkeBook(), typesettingRequest.mResult.mChapterIndex,
                                typesettingRequest.mResult.mChapterPageIndex,
                                leadingFlowPosition, trailingFlowPosition);

                        leadingAnchor = getPointAnchor(
                                leadingFlowPosition.mChapterIndex, leadingFlowPosition.mParaIndex, leadingFlowPosition.mAtomIndex);
                        leadingAnchor.setCachedIndexContextReference(curContext);
                        leadingAnchor.mCachedChapterPageIndex = typesettingRequest.mResult.mChapterPageIndex;

                        trailingAnchor = getPointAnchor(
                                trailingFlowPosition.mChapterIndex, trailingFlowPosition.mParaIndex, trailingFlowPosition.mAtomIndex);
                        trailingAnchor.setCachedIndexContextReference(curContext);
                        trailingAnchor.mCachedChapterPageIndex = typesettingRequest.mResult.mChapterPageIndex;
                    }

                    typesettingRequest.mPageAnchor.goStrong(leadingAnchor, trailingAnchor);
                }

                if (typesettingRequest.mListener != null) {
                    typesettingRequest.mListener.onTypesettingDone(typesettingRequest.mResult);
                }
            }

            // The head is dropped only when a newer context exists, its request list is empty,
            // this pass took nothing, no anchor references it, and under the lock it still has no
            // pending request. The old context is invalidated so makeAnchorStrong refuses it,
            // stale observer permits are drained, and the typesetter is woken to switch.
            if (isNextContextAttached && !isRequestListEmpty && typesettingRequest == null) {
                if (curContext.noRef()) {
                    synchronized (this) {
                        if (curContext.getFirstPendingTypesettingRequest() == null) {
                            curContext.mIsValid = false;
                            mTypesettingContextList.removeFirst();
                            mDoObserving.drainPermits();
                            mDoTypesetting.release();
                            // Stops the observer once the close marker from breakTypesetting has
                            // become the head.
                            if (mTypesettingContextList.getFirst().mIsAfterLast) break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Typesetting loop: switches to the head context when it changes (opening or reusing content,
     * applying the layout, resetting chapter state), then serves one pending request per pass, and
     * in idle time waits or pretypesets. Leaves the loop when the close marker reaches the head,
     * then closes the document.
     */
    private void typesettingThreadCore() {
        EpubTypesettingContextImpl curContext = null;

        while (true) {
            boolean isNextContextAttached = false;
            EpubTypesettingContextImpl tempContext = null;
            synchronized (this) {
                if (mTypesettingContextList.size() > 1) {
                    isNextContextAttached = true;
                }
                tempContext = (EpubTypesettingContextImpl) mTypesettingContextList.getFirst();
                if (tempContext.mIsAfterLast) break;
            }

            // A different head means the observer dropped the previous context; deactivating it
            // makes the observer and isBlocked ignore it.
            if (curContext != tempContext) {
                if (curContext != null) {
                    curContext.mIsActive = false;
                }
                // the context typeset until now; null before the first open
                EpubTypesettingContextImpl currentContext = curContext;
                curContext = tempContext;

                // A context queued with null open params asks the callback for them, passing the
                // previous context's params (null on the first open).
                if (curContext.getOpenParams() == null) {
                    curContext.setOpenParams((EpubOpenParams)
                            mEpubCallback.queryOpenParams(currentContext == null ? null :
                                    currentContext.getOpenParams()));
                }

                long[][] reuseablePagination = null;
                // The first context opens the book. On failure the thread ends without starting
                // the observer or closing anything, after asking the callback to repair
                // certificates for DdEpubParams.
                if (currentContext == null) {
                    mEpubContent = doOpenDocument(curContext.getOpenParams());
                    if (mEpubContent == null) {
                        Debugger.get().printLine(LogLevel.ERROR, "EpubDocument", "First Open Epub Failed");
                        if (curContext.getOpenParams() instanceof DdEpubParams) {
                            mEpubCallback.repairCert();
                        }
                        onDocOpenFailed();
                        return;
                    }

                    curContext.mAttachedContent = mEpubContent;
                    onDocOpened();
                    // The observer starts only after mEpubContent and the head's content are set,
                    // since its loop reads the head context straight away.
                    mObservingThread.start();
                } else if (curContext.getOpenParams() != currentContext.getOpenParams()) {
                    EpubContent attachedContent = currentContext.getAttachedContent();
                    DkeBook dkeItem = attachedContent.getDkeBook();
                    if (curContext.getOpenParams() instanceof EpubIncParams) {
                        EpubManifest oldManifest = ((EpubIncParams) attachedContent.getOpenParams()).mManifest;
                        EpubManifest newManifest = ((EpubIncParams) curContext.getOpenParams()).mManifest;
                        // The manifest comparison returns a code: 2 reopens the file, 1 keeps the
                        // kernel book but redirects changed chapters, anything else reuses the
                        // previous content as is.
                        int digestSame = newManifest.compare(oldManifest);
                        if (digestSame == 2) {
                            EpubContent currentContent = doOpenDocument(curContext.getOpenParams());
                            if (currentContent != null) {
                                curContext.mAttachedContent = currentContent;
                            } else {
                                // A failed reopen falls back to the previous content and its
                                // pagination, so the reader keeps working.
                                Debugger.get().assertTrue(false);
                                curContext.mAttachedContent = currentContext.mAttachedContent;
                                reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                            }
                        } else if (digestSame == 1) {
                            curContext.mAttachedContent = new EpubContentImpl(curContext.getOpenParams(),
                                    dkeItem, EpubEngineHelper.getDkeManifest(((EpubIncParams) curContext.getOpenParams()).mManifest));
                            reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                            // Chapters whose item path changed are redirected in the kernel, their
                            // parsed data cleared and their saved pagination dropped; the others
                            // keep their page positions.
                            if (reuseablePagination != null) {
                                for (int i = 0; i < newManifest.getChapterCount(); ++i) {
                                    EpubChapterItem newChapterItem = newManifest.getChapterItem(i);
                                    EpubChapterItem oldChapterItem = oldManifest.getChapterItem(i);
                                    if (!TextUtils.equals(newChapterItem.getItemPath(), oldChapterItem.getItemPath())) {
                                        dkeItem.redirectChapter(newChapterItem.getItemId(), newChapterItem.getItemPath());
                                        dkeItem.clearChapterData(i);

                                        reuseablePagination[i] = null;
                                    }
                                }
                            }
                        } else {
                            curContext.mAttachedContent = currentContext.mAttachedContent;
                            reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                        }
                    } else if (!TextUtils.equals(attachedContent.getOpenParams().mOpenUri, curContext.getOpenParams().mOpenUri)) {
                        EpubContent currentContent = doOpenDocument(curContext.getOpenParams());
                        if (currentContent != null) {
                            curContext.mAttachedContent = currentContent;
                        } else {
                            Debugger.get().assertTrue(false);
                            curContext.mAttachedContent =
                                    currentContext.mAttachedContent;
                            reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                        }
                    } else if (curContext.getOpenParams() instanceof EpubDrmParams) {
                        EpubDrmParams drmParams = (EpubDrmParams) curContext.getOpenParams();
                        dkeItem.openDrm(Uri.parse(drmParams.mOpenUri).getPath(),
                                EpubEngine.get().getTempPath(), drmParams.mCertParts);

                        curContext.mAttachedContent = new EpubContentImpl(curContext.getOpenParams(), dkeItem, null);
                        reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                    } else if (currentContext.getOpenParams() instanceof EpubDrmParams) {
                        EpubContent currentContent = doOpenDocument(curContext.getOpenParams());
                        if (currentContent != null) {
                            curContext.mAttachedContent = currentContent;
                        } else {
                            Debugger.get().assertTrue(false);
                            curContext.mAttachedContent =
                                    currentContext.mAttachedContent;
                            reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                        }
                    } else {
                        curContext.mAttachedContent = currentContext.mAttachedContent;
                        reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                    }

                    // For non-incremental books, saved chapters with at most one page position are
                    // repaginated: in linear books only once the chapter's resource is available,
                    // in other books always.
                    if (!(curContext.getOpenParams() instanceof EpubIncParams) && reuseablePagination != null) {
                        DkeBook dkeBook = curContext.mAttachedContent.getDkeBook();
                        for (long chapterIndex = 0; chapterIndex < curContext.mAttachedContent.getChapterCount(); ++chapterIndex) {
                            if (reuseablePagination[(int) chapterIndex] != null) {
                                if (reuseablePagination[(int) chapterIndex].length <= 1) {
                                    if (dkeBook.isLinear()) {
                                        DkeResourceDescriptor dkeResDesc = dkeBook.getChapterResource(chapterIndex);
                                        EpubResource res = mEpubCallback.getResource(new EpubResourceDescriptor(dkeResDesc), false);
                                        if (res.isAvailable()) {
                                            reuseablePagination[(int) chapterIndex] = null;
                                        }
                                    } else {
                                        reuseablePagination[(int) chapterIndex] = null;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    curContext.mAttachedContent = currentContext.mAttachedContent;
                    reuseablePagination = currentContext.getReuseablePagination(curContext.getLayoutParams());
                }

                final EpubContent oldContent = mEpubContent;
                mEpubContent = curContext.mAttachedContent;

                // equals compares the kernel book, so on first open or a layout-only change
                // nothing is reported. When content did change, listeners are told on the main
                // thread and the old content's reference is released there, after they ran.
                if (!oldContent.equals(mEpubContent)) {
                    MainThread.run(new Runnable() {
                        public void run() {
                            if (!mClosed) {
                                for (DocumentListener listener : mDocListenerList) {
                                    listener.onDocContentChanged(EpubDocument.this);
                                }
                            }
                            oldContent.releaseRef();
                        }
                    });
                }

                // Pushes the layout into the kernel; the body font size is held at 2 or more.
                HashMap<String, String> fontMap = curContext.getLayoutParams().mFontMap;
                DkeBook dkeBook = curContext.mAttachedContent.getDkeBook();
                dkeBook.registerFonts(fontMap);

                int bodyFontSize = Math.max(curContext.getLayoutParams().mFontSize, 2);
                dkeBook.setBodyFontSize(bodyFontSize);

                // A negative line gap means the book's own styles are used, and no spacing or
                // indent is applied.
                if (curContext.getLayoutParams().mLineGap < 0) {
                    EpubEngine.get().setUseBookStyle(true);
                } else {
                    EpubEngine.get().setUseBookStyle(false);
                    dkeBook.setLineGap(curContext.getLayoutParams().mLineGap);
                    dkeBook.setParaSpacing(curContext.getLayoutParams().mParaSpacing);
                    dkeBook.setFirstLineIndent(curContext.getLayoutParams().mFirstLineIndent);
                }

                // Per-chapter state is rebuilt at the new chapter count: parsed pages cleared,
                // every chapter NOT_TYPESETTED, and the resource set lists padded with nulls so
                // later set(index) calls work.
                curContext.mAttachedContent.getDkeBook().clearAllParsedPages();
                curContext.mChapterPagePositions = new long[(int)
                        curContext.mAttachedContent.getChapterCount()][];
                curContext.mChapterStates = new EpubTypesettingContext.ChapterState[(int)
                        curContext.mAttachedContent.getChapterCount()];
                Arrays.fill(curContext.mChapterStates,
                        EpubTypesettingContext.ChapterState.NOT_TYPESETTED);
                curContext.mChapterUnboundResSets.ensureCapacity((int)
                        curContext.mAttachedContent.getChapterCount());
                curContext.mChapterMissingResSets.ensureCapacity((int)
                        curContext.mAttachedContent.getChapterCount());
                for (int i = 0; i < curContext.mAttachedContent.getChapterCount(); ++i) {
                    curContext.mChapterUnboundResSets.add(null);
                    curContext.mChapterMissingResSets.add(null);
                }

                // Without reusable pagination the idle timer restarts so background pretypesetting
                // waits 2 s; otherwise the carried-over page positions are installed while chapter
                // states stay NOT_TYPESETTED.
                if (reuseablePagination == null) {
                    mLastTypesettingTime = System.currentTimeMillis();
                } else {
                    curContext.mChapterPagePositions = reuseablePagination;
                }

                notifyPageCountChanged();
                // Activating last lets the observer touch this context only after its setup is
                // complete.
                curContext.mIsActive = true;
            }

            // One request per pass, then the loop checks again for a context switch before the
            // next request.
            EpubTypesettingRequest request = curContext.getFirstPendingTypesettingRequest();
            if (request != null) {
                mIsTypesetting = true;
                mDoObserving.release();
                doTypesetting(request, curContext);
                mIsTypesetting = false;
                mLastTypesettingTime = System.currentTimeMillis();
                mDoObserving.release();
            }

            if (request == null) {
                mDoObserving.release();

                // While the layout is still the initial one, a newer context is queued, or the
                // last typesetting was 2000 ms ago or less, the thread only waits up to 500 ms for
                // a wakeup and loops.
                if (curContext.getLayoutParams() == mInitialLayoutParams ||
                        isNextContextAttached || System.currentTimeMillis() - mLastTypesettingTime <= 2000) {
                    try {
                        mDoTypesetting.tryAcquire(500, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                    }
                } else {
                    // The first idle pass tries the saved pagination before computing anything.
                    if (curContext.mPretypesettedChapterCount == 0) {
                        restorePretypesetting(curContext);
                    }

                    // doPretypesetting returns false once every chapter has a page count; the
                    // thread then blocks until a context or request wakes it.
                    if (!doPretypesetting(curContext, true)) {
                        mDoTypesetting.acquireUninterruptibly();
                    }
                }
            }
        }

        // Reached only through the close marker; closing happens on this thread after all
        // typesetting has stopped.
        doCloseDocument();
        notifyDocClosed();
    }

    /**
     * Restores pagination the callback saved under this content's digest and layout. The result is
     * used only when its length matches the chapter count, fills only chapters not yet typeset,
     * and is then counted by doPretypesetting without being saved again.
     */
    private void restorePretypesetting(EpubTypesettingContext context) {
        long[][] reuseablePagination = null;
        if (mEpubCallback != null) {
            reuseablePagination = mEpubCallback.restorePaginationResult(
                    this, calcContentDigest(context), context.getLayoutParams());
        }

        if (reuseablePagination != null &&
                reuseablePagination.length == context.getAttachedContent().getChapterCount()) {
            for (int i = 0; i < context.mChapterPagePositions.length; ++i) {
                if (context.mChapterStates[i] == EpubTypesettingContext.ChapterState.NOT_TYPESETTED) {
                    context.mChapterPagePositions[i] = reuseablePagination[i];
                }
            }

            doPretypesetting(context, false);
        }
    }

    /**
     * Pretypesets at most one chapter per call, then recounts. Returns false when all chapters
     * have page counts (after setting the total, saving if asked, and notifying), true when more
     * remain.
     */
    private boolean doPretypesetting(EpubTypesettingContext context, boolean savePretypesettedResult) {
        EpubContent content = context.getAttachedContent();
        // Already complete: nothing to compute, notify or save.
        if (context.mPretypesettedChapterCount == content.getChapterCount()) return false;

        // Scanning from the end picks the start of the last unpaginated gap: with only chapter 7
        // of 10 unknown it takes 7; with 3 to 5 unknown it takes 3, whose predecessor 2 is known.
        for (long chapterIndex = content.getChapterCount() - 1; chapterIndex >= 0; --chapterIndex) {
            if (getPageCountOfChapter(context, chapterIndex) < 0) {
                if (chapterIndex == 0 || getPageCountOfChapter(context, chapterIndex - 1) >= 0) {
                    pretypesetChapter(context, chapterIndex, context.getLayoutParams());
                    break;
                }
            }
        }

        long pretypesettedChapterCount = 0;
        for (long chapterIndex = 0; chapterIndex < content.getChapterCount(); ++chapterIndex) {
            if (getPageCountOfChapter(context, chapterIndex) >= 0) {
                ++pretypesettedChapterCount;
            }
        }
        context.mPretypesettedChapterCount = pretypesettedChapterCount;

        if (context.mPretypesettedChapterCount == content.getChapterCount()) {
            updateTotalPageCount(context);

            if (mEpubCallback != null && savePretypesettedResult) {
                mEpubCallback.savePaginationResult(this, calcContentDigest(context),
                        context.getLayoutParams(), context.mChapterPagePositions);
            }

            notifyPretypesetting();
            return false;
        }
        notifyPretypesetting();
        return true;
    }

    /**
     * Serves one request: typesets the chapters needed to resolve its position plus page offset,
     * then resolves it. When the position falls outside the book it marks the last page of the
     * last non-empty chapter, or the first page of the first non-empty chapter.
     */
    private void doTypesetting(EpubTypesettingRequest request, EpubTypesettingContext context) {
        EpubContent content = context.getAttachedContent();

        // Byte-position and portion-id anchors can be located only inside a typeset chapter, so
        // the reference chapter is typeset before locating.
        if (request.mPageAnchor.getIsWeak() && !Float.isNaN(request.mPageAnchor.mRefBytePosition)) {
            typesetChapter(context, request.mPageAnchor.mRefChapterIndex, context.getLayoutParams());
        }

        if (request.mPageAnchor.getIsWeak() && !TextUtils.isEmpty(request.mPageAnchor.mRefPortionId)) {
            typesetChapter(context, request.mPageAnchor.mRefChapterIndex, context.getLayoutParams());
        }

        long[] refIndices = locateTypesettingRequest(context, request);
        long chapterIndex = refIndices[0];
        long refParaIndex = refIndices[1];
        long refAtomIndex = refIndices[2];
        long pageOffset = refIndices[3];

        // Weak anchor: first find the page holding the reference position within its chapter.
        if (!request.mPageAnchor.getIsStrong()) {
            typesetChapter(context, chapterIndex, context.getLayoutParams());

            long pageIndex = 0;
            // Long.MAX_VALUE stands for one past the last page and Long.MIN_VALUE for one before
            // the first, so offsets -1 and +1 step to the chapter's last page or the first real
            // page.
            if (refParaIndex == Long.MAX_VALUE) {
                pageIndex = getPageCountOfChapter(context, chapterIndex);
            } else if (refParaIndex == Long.MIN_VALUE) {
                pageIndex = -1;
            } else if (refParaIndex != 0 || refAtomIndex != 0) {
                for (pageIndex = 0; ; ++pageIndex) {
                    DkePage page = content.getDkeBook()
                            .getPageOfChapterEx(chapterIndex, pageIndex);
                    // A position past every page falls back to the chapter's last page.
                    if (page == null) {
                        pageIndex = Math.max(0, pageIndex - 1);
                        break;
                    }

                    DkFlowPosition refFlowPosition = new DkFlowPosition(
                            chapterIndex, refParaIndex, refAtomIndex);
                    DkFlowPosition leadingFlowPosition = new DkFlowPosition();
                    DkFlowPosition trailingFlowPosition = new DkFlowPosition();
                    page.getBeginPosition(leadingFlowPosition);
                    page.getEndPosition(trailingFlowPosition);

                    if (EpubEngineHelper.isPos0BetweenPos1Pos2(refFlowPosition,
                            leadingFlowPosition, trailingFlowPosition)) {
                        break;
                    }
                }
            }

            // pageIndex is now relative to the start of chapterIndex and may leave it on either
            // side.
            pageIndex += pageOffset;

            // Forward walk: e.g. chapter 3 has 5 pages and the target is 4 + 2 = 6; 6 is not below
            // 5, so chapter 4 with 10 pages is added, 6 < 15, and chapter 4 is typeset.
            if (pageIndex >= 0) {
                long pageTotal = 0;
                for (; chapterIndex < content.getChapterCount(); ++chapterIndex) {
                    long pageCount = getPageCountOfChapter(context, chapterIndex);
                    if (pageCount < 0) {
                        typesetChapter(context, chapterIndex, context.getLayoutParams());
                        pageCount = getPageCountOfChapter(context, chapterIndex);
                    }

                    pageTotal += pageCount;

                    if (pageIndex < pageTotal) {
                        typesetChapter(context, chapterIndex, context.getLayoutParams());
                        break;
                    }
                }
            } else {
                // Backward walk from the previous chapter: a target of -1 with chapter 2 holding 8
                // pages satisfies 1 ≤ 8, so chapter 2 is typeset.
                long pageTotal = 0;
                for (chapterIndex = chapterIndex - 1; chapterIndex >= 0; --chapterIndex) {
                    long pageCount = getPageCountOfChapter(context, chapterIndex);
                    if (pageCount < 0) {
                        typesetChapter(context, chapterIndex, context.getLayoutParams());
                        pageCount = getPageCountOfChapter(context, chapterIndex);
                    }

                    pageTotal += pageCount;

                    if (Math.abs(pageIndex) <= pageTotal) {
                        typesetChapter(context, chapterIndex, context.getLayoutParams());
                        break;
                    }
                }
            }
        } else {
            // A strong anchor already knows its chapter; only that chapter needs typesetting.
            chapterIndex = request.mPageAnchor.getStartAnchor().getChapterIndex();
            typesetChapter(context, chapterIndex, context.getLayoutParams());
        }

        if (updateTypesettingResult(context, request)) {
            return;
        }
        // Forward moves and plain positions that missed clamp to the end of the book; backward
        // moves and the before-first sentinel clamp to its start.
        if (pageOffset > 0 || (pageOffset == 0 && refParaIndex != Long.MIN_VALUE)) {
            for (long idx = content.getChapterCount() - 1; idx >= 0; --idx) {
                typesetChapter(context, idx, context.getLayoutParams());
                long pageCount = getPageCountOfChapter(context, idx);
                if (pageCount > 0) {
                    request.mResult.mIsAfterLastPage = true;
                    request.mResult.mChapterIndex = idx;
                    request.mResult.mChapterPageIndex = pageCount - 1;
                    request.mResult.done();
                    return;
                }
            }
        } else {
            for (long idx = 0; idx < content.getChapterCount(); ++idx) {
                typesetChapter(context, idx, context.getLayoutParams());
                long pageCount = getPageCountOfChapter(context, idx);
                if (pageCount > 0) {
                    request.mResult.mIsBeforeFirstPage = true;
                    request.mResult.mChapterIndex = idx;
                    request.mResult.mChapterPageIndex = 0;
                    request.mResult.done();
                    return;
                }
            }
        }
    }

    /**
     * Tries to finish a request from pagination already done and returns true only when it marked
     * the result done. The observer calls it while typesetting is still running, so it reads only
     * pages that are already typeset and returns false rather than wait.
     */
    private boolean updateTypesettingResult(EpubTypesettingContext context, EpubTypesettingRequest request) {
        EpubContent content = context.getAttachedContent();

        // Byte positions need the whole reference chapter typeset to compare page end offsets.
        if (!Float.isNaN(request.mPageAnchor.mRefBytePosition) &&
                context.mChapterStates[(int) request.mPageAnchor.mRefChapterIndex] != EpubTypesettingContext.ChapterState.TYPESETTED) {
            return false;
        }

        // Portion ids need the chapter started and at least one page typeset before
        // getFlowPosition is used.
        if (!TextUtils.isEmpty(request.mPageAnchor.mRefPortionId)) {
            if (context.mChapterStates[(int) request.mPageAnchor.mRefChapterIndex] == EpubTypesettingContext.ChapterState.NOT_TYPESETTED) {
                return false;
            }
            if (getTypesettedPageCountOfChapter(context, request.mPageAnchor.mRefChapterIndex) < 1) {
                return false;
            }
        }

        long[] refIndices = locateTypesettingRequest(context, request);
        long chapterIndex = refIndices[0];
        long refParaIndex = refIndices[1];
        long refAtomIndex = refIndices[2];
        long pageOffset = refIndices[3];

        // A strong anchor resolves to the page of its own chapter that contains its start
        // position; false if no typeset page contains it yet.
        if (request.mPageAnchor.getIsStrong()) {
            EpubCharAnchor startAnchor = request.mPageAnchor.getStartAnchor();
            if (request.mPageAnchor.isEmpty()) return false;

            long pageIndex = 0;
            while (true) {
                DkePage page = content.getDkeBook()
                        .getPageOfChapterEx(startAnchor.getChapterIndex(), pageIndex);
                if (page == null) {
                    break;
                }
                DkFlowPosition refFlowPosition = new DkFlowPosition(
                        startAnchor.getDkFlowPosition(content.getDkeBook()));
                DkFlowPosition leadingFlowPosition = new DkFlowPosition();
                DkFlowPosition trailingFlowPosition = new DkFlowPosition();
                page.getBeginPosition(leadingFlowPosition);
                page.getEndPosition(trailingFlowPosition);

                if (EpubEngineHelper.isPos0BetweenPos1Pos2(refFlowPosition,
                        leadingFlowPosition, trailingFlowPosition)) {
                    request.mResult.mChapterIndex = startAnchor.getChapterIndex();
                    request.mResult.mChapterPageIndex = pageIndex;
                    request.mResult.done();
                    return true;
                }

                ++pageIndex;
            }
        } else {
            if (chapterIndex < 0 || chapterIndex >= content.getChapterCount()) {
                return false;
            }

            long pageIndex = 0;
            // Long.MAX_VALUE needs the chapter's final page count; the index is then one past its
            // last page.
            if (refParaIndex == Long.MAX_VALUE) {
                if (getPageCountOfChapter(context, chapterIndex) < 0) {
                    return false;
                }
                pageIndex = getPageCountOfChapter(context, chapterIndex);
            } else if (refParaIndex == Long.MIN_VALUE) {
                pageIndex = -1;
            } else if (refParaIndex != 0 || refAtomIndex != 0) {
                for (pageIndex = 0; ; ++pageIndex) {
                    DkePage page = content.getDkeBook().getPageOfChapterEx(chapterIndex, pageIndex);
                    // Pages run out while the chapter is still being typeset; the observer retries
                    // on a later pass.
                    if (page == null) return false;

                    DkFlowPosition refFlowPosition = new DkFlowPosition(chapterIndex, refParaIndex, refAtomIndex);
                    DkFlowPosition leadingFlowPosition = new DkFlowPosition();
                    DkFlowPosition trailingFlowPosition = new DkFlowPosition();
                    page.getBeginPosition(leadingFlowPosition);
                    page.getEndPosition(trailingFlowPosition);

                    if (EpubEngineHelper.isPos0BetweenPos1Pos2(refFlowPosition,
                            leadingFlowPosition, trailingFlowPosition)) {
                        break;
                    }
                }
            }

            pageIndex += pageOffset;
            if (pageIndex >= 0) {
                long pageTotal = 0;
                while (chapterIndex < content.getChapterCount()) {
                    long pageCount = getPageCountOfChapter(context, chapterIndex);
                    if (pageCount >= 0) {
                        // A chapter with a known count that contains the target still needs that
                        // exact page typeset, e.g. target 6 with 5 pages before it needs 2 typeset
                        // pages in this chapter.
                        if (pageIndex < pageTotal + pageCount) {
                            long pageTypesetted = getTypesettedPageCountOfChapter(context, chapterIndex);
                            if (pageIndex < pageTotal + pageTypesetted) {
                                request.mResult.mChapterIndex = chapterIndex;
                                request.mResult.mChapterPageIndex = pageIndex - pageTotal;
                                request.mResult.done();
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            pageTotal += pageCount;
                        }
                    } else {
                        // Without a count only typeset pages can be used; the walk cannot move
                        // past a chapter of unknown length.
                        long pageTypesetted = getTypesettedPageCountOfChapter(context, chapterIndex);
                        if (pageIndex < pageTotal + pageTypesetted) {
                            request.mResult.mChapterIndex = chapterIndex;
                            request.mResult.mChapterPageIndex = pageIndex - pageTotal;
                            request.mResult.done();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    ++chapterIndex;
                }
            } else {
                long pageTotal = 0;
                for (chapterIndex = chapterIndex - 1; chapterIndex >= 0; --chapterIndex) {
                    long pageCount = getPageCountOfChapter(context, chapterIndex);
                    if (pageCount >= 0) {
                        // Backward example: target -2 with the previous chapter holding 8 pages
                        // gives page -2 + 0 + 8 = 6, accepted only if 6 is below that chapter's
                        // typeset page count.
                        if (Math.abs(pageIndex) <= pageTotal + pageCount) {
                            long pageTypesetted = getTypesettedPageCountOfChapter(context, chapterIndex);
                            if (pageIndex + pageTotal + pageCount < pageTypesetted) {
                                request.mResult.mChapterIndex = chapterIndex;
                                request.mResult.mChapterPageIndex = pageIndex + pageTotal + pageCount;
                                request.mResult.done();
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            pageTotal += pageCount;
                        }
                    } else {
                        // An unknown count going backward means the page index cannot be computed
                        // yet.
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Computes only page start positions through calcChapterPages; the chapter state stays
     * NOT_TYPESETTED, so requests still typeset it fully. Already typeset chapters and
     * out-of-range indices are skipped.
     */
    private void pretypesetChapter(EpubTypesettingContext context, long chapterIndex, EpubLayoutParams layoutParams) {
        EpubContent content = context.getAttachedContent();

        if (chapterIndex < 0 || chapterIndex >= content.getChapterCount()) return;
        if (context.mChapterStates[(int) chapterIndex] == EpubTypesettingContext.ChapterState.TYPESETTED) return;

        clearThreadResources();

        DkeParserOption parserOption = EpubEngineHelper.getDkeParserOption(layoutParams, chapterIndex);
        long[] pagePosArray = content.getDkeBook().calcChapterPages(parserOption);

        // Resource sets are recorded once per chapter; a later full typeset keeps the sets from
        // this first parse.
        if (context.mChapterUnboundResSets.get((int) chapterIndex) == null) {
            HashSet<EpubResource> epubResSet = new HashSet<EpubResource>();
            epubResSet.addAll(listThreadUnboundResources());
            context.mChapterUnboundResSets.set((int) chapterIndex, epubResSet);
        }

        if (context.mChapterMissingResSets.get((int) chapterIndex) == null) {
            HashSet<EpubResource> epubResSet = new HashSet<EpubResource>();
            epubResSet.addAll(listThreadMissingResources());
            context.mChapterMissingResSets.set((int) chapterIndex, epubResSet);
        }

        context.mChapterPagePositions[(int) chapterIndex] = pagePosArray;
    }

    /**
     * Fully parses one chapter in the kernel and stores each page's start position. Out-of-range
     * and already typeset chapters are skipped.
     */
    private void typesetChapter(EpubTypesettingContext context, long chapterIndex, EpubLayoutParams layoutParams) {
        EpubContent content = context.getAttachedContent();

        if (chapterIndex < 0 || chapterIndex >= content.getChapterCount()) return;
        if (context.mChapterStates[(int) chapterIndex] == EpubTypesettingContext.ChapterState.TYPESETTED) return;
        // TYPESETTING makes getTypesettedPageCountOfChapter read the kernel's live count, so the
        // observer can serve pages before the chapter finishes.
        context.mChapterStates[(int) chapterIndex] = EpubTypesettingContext.ChapterState.TYPESETTING;

        // The per-thread sets are emptied first so they hold only this chapter's resources
        // afterwards.
        clearThreadResources();

        DkeParserOption parserOption = EpubEngineHelper.getDkeParserOption(layoutParams, chapterIndex);
        content.getDkeBook().parseContent(parserOption);

        if (context.mChapterUnboundResSets.get((int) chapterIndex) == null) {
            HashSet<EpubResource> epubResSet = new HashSet<EpubResource>();
            epubResSet.addAll(listThreadUnboundResources());
            context.mChapterUnboundResSets.set((int) chapterIndex, epubResSet);
        }

        if (context.mChapterMissingResSets.get((int) chapterIndex) == null) {
            HashSet<EpubResource> epubResSet = new HashSet<EpubResource>();
            epubResSet.addAll(listThreadMissingResources());
            context.mChapterMissingResSets.set((int) chapterIndex, epubResSet);
        }

        long[] pagePosArray = new long[(int) content.getDkeBook().getPageCountOfChapter(chapterIndex)];
        for (int i = 0; i < pagePosArray.length; ++i) {
            DkFlowPosition leadingFlowPosition = new DkFlowPosition();
            DkFlowPosition trailingFlowPosition = new DkFlowPosition();
            EpubEngineHelper.getDkePageRange(content.getDkeBook(), chapterIndex, i,
                    leadingFlowPosition, trailingFlowPosition);
            // Packs the start position with the paragraph, cut to int, in the high 32 bits and the
            // atom in the low bits: paragraph 5, atom 12 gives 5 × 4294967296 + 12 = 21474836492.
            pagePosArray[i] = (long) (int) leadingFlowPosition.mParaIndex << 32 | leadingFlowPosition.mAtomIndex;
        }

        context.mChapterPagePositions[(int) chapterIndex] = pagePosArray;
        context.mChapterStates[(int) chapterIndex] = EpubTypesettingContext.ChapterState.TYPESETTED;
        // Each finished chapter may complete the set, in which case the total page count is
        // published.
        updateTotalPageCount(context);
    }

    /**
     * Resolves a request to {chapter, paragraph, atom, page offset}. Sources in priority order: a
     * strong reference anchor, a byte position, a portion id, otherwise the anchor's own indices;
     * the result is then clamped to the book.
     */
    private long[] locateTypesettingRequest(EpubTypesettingContext context, EpubTypesettingRequest request) {
        EpubContent content = context.getAttachedContent();
        long chapterIndex = request.mPageAnchor.mRefChapterIndex;
        long paraIndex = request.mPageAnchor.mRefParaIndex;
        long atomIndex = request.mPageAnchor.mRefAtomIndex;
        long pageOffset = request.mPageAnchor.mPageOffset;

        if (request.mPageAnchor.mRefAnchor != null && request.mPageAnchor.mRefAnchor.getIsStrong()) {
            EpubCharAnchor refLeadingAnchor = request.mPageAnchor.mRefAnchor.getStartAnchor();
            chapterIndex = refLeadingAnchor.getChapterIndex();
            paraIndex = refLeadingAnchor.getParaIndex();
            atomIndex = refLeadingAnchor.getAtomIndex();
            // The offset becomes relative to the reference anchor, whose own offset is subtracted.
            pageOffset = pageOffset - request.mPageAnchor.mRefAnchor.mPageOffset;
        } else if (!Float.isNaN(request.mPageAnchor.mRefBytePosition)) {
            if (context.mChapterStates[(int) chapterIndex] == EpubTypesettingContext.ChapterState.TYPESETTED) {
                DkFlowPosition leadingFlowPosition = new DkFlowPosition();
                DkFlowPosition trailingFlowPosition = new DkFlowPosition();

                long chapterSize = content.getDkeBook().getChapterOffsetRange(chapterIndex)[1];
                paraIndex = 0;
                atomIndex = 0;
                // Walks pages until one's end offset fraction reaches the target: in a 1000-byte
                // chapter with target 0.45 and pages ending at 300 and 520, it stops on the second
                // page and uses its start. Without a match it ends on the last page.
                for (long pageIndex = 0; pageIndex < getPageCountOfChapter(context, chapterIndex); ++pageIndex) {
                    EpubEngineHelper.getDkePageRange(content.getDkeBook(), chapterIndex, pageIndex, leadingFlowPosition, trailingFlowPosition);
                    paraIndex = leadingFlowPosition.mParaIndex;
                    atomIndex = leadingFlowPosition.mAtomIndex;
                    long pageEndOffset = calcByteOffsetRange(content.getDkeBook(), leadingFlowPosition, trailingFlowPosition)[1];
                    float pagePosition = Math.max(0.0f, Math.min(
                            chapterSize == 0 ? 1.0f : (float) pageEndOffset / (float) chapterSize, 1.0f));
                    if (Float.compare(pagePosition, request.mPageAnchor.mRefBytePosition) >= 0) break;
                }
            } else {
                paraIndex = 0;
                atomIndex = 0;
            }
        } else if (!TextUtils.isEmpty(request.mPageAnchor.mRefPortionId)) {
            if (context.mChapterStates[(int) chapterIndex] == EpubTypesettingContext.ChapterState.TYPESETTED ||
                    getTypesettedPageCountOfChapter(context, chapterIndex) > 0) {
                DkFlowPosition refFlowPosition = content.getDkeBook().getFlowPosition(
                        chapterIndex, request.mPageAnchor.mRefPortionId);
                paraIndex = refFlowPosition.mParaIndex;
                atomIndex = refFlowPosition.mAtomIndex;
            } else {
                paraIndex = 0;
                atomIndex = 0;
            }
        }

        // Before the book becomes the Long.MIN_VALUE sentinel in chapter 0; after it, the
        // Long.MAX_VALUE sentinel in the last chapter.
        if (chapterIndex < 0) {
            chapterIndex = 0;
            paraIndex = Long.MIN_VALUE;
            atomIndex = 0;
        } else if (chapterIndex >= content.getChapterCount()) {
            chapterIndex = content.getChapterCount() - 1;
            paraIndex = Long.MAX_VALUE;
            atomIndex = 0;
        } else {
            // In a typeset chapter, a position at or after the last page's end is moved to that
            // last page's start, so page scans find it.
            if (paraIndex != Long.MAX_VALUE && context.mChapterStates[(int) chapterIndex] ==
                    EpubTypesettingContext.ChapterState.TYPESETTED && content.getDkeBook()
                    .getPageCountOfChapter(chapterIndex) > 0) {
                DkFlowPosition leadingChapterFlowPosition = new DkFlowPosition();
                DkFlowPosition trailingChapterFlowPosition = new DkFlowPosition();
                EpubEngineHelper.getDkePageRange(content.getDkeBook(),
                        chapterIndex, content.getDkeBook().getPageCountOfChapter(chapterIndex) - 1,
                        leadingChapterFlowPosition, trailingChapterFlowPosition);
                if (paraIndex > trailingChapterFlowPosition.mParaIndex ||
                        paraIndex == trailingChapterFlowPosition.mParaIndex &&
                                atomIndex >= trailingChapterFlowPosition.mAtomIndex) {
                    paraIndex = leadingChapterFlowPosition.mParaIndex;
                    atomIndex = leadingChapterFlowPosition.mAtomIndex;
                }
            }
        }

        return new long[]{chapterIndex, paraIndex, atomIndex, pageOffset};
    }

    /**
     * NOT_TYPESETTED gives 0 even when pretypeset positions exist; TYPESETTING uses the kernel's
     * live count; TYPESETTED uses the stored page starts.
     */
    private long getTypesettedPageCountOfChapter(EpubTypesettingContext context, long chapterIndex) {
        EpubContent content = context.getAttachedContent();

        if (context.mChapterStates[(int) chapterIndex] == EpubTypesettingContext.ChapterState.NOT_TYPESETTED) {
            return 0L;
        } else if (context.mChapterStates[(int) chapterIndex] == EpubTypesettingContext.ChapterState.TYPESETTING) {
            return content.getDkeBook().getPageCountOfChapter(chapterIndex);
        } else {
            return context.mChapterPagePositions[(int) chapterIndex].length;
        }
    }

    /**
     * Publishes a total only when every chapter has a count and the sum differs from the stored
     * one; returns whether it changed.
     */
    private boolean updateTotalPageCount(EpubTypesettingContext context) {
        EpubContent content = context.getAttachedContent();

        long pageCount = context.getPageCount();
        int pageTotal = 0;
        for (long chapterIndex = 0; chapterIndex < content.getChapterCount(); ++chapterIndex) {
            long chapterPageCount = getPageCountOfChapter(context, chapterIndex);
            if (chapterPageCount < 0) return false;
            pageTotal += chapterPageCount;
        }
        if (pageCount == (long) pageTotal) return false;

        context.setPageCount(pageTotal);
        notifyPageCountChanged();
        return true;
    }

    private long getPageCountOfChapter(EpubTypesettingContext context, long chapterIndex) {
        return context.getChapterPageCount(chapterIndex);
    }

    /**
     * The newest context; callers rely on the list being non-empty, i.e. on open() having run.
     */
    private EpubTypesettingContext getLastTypesettingContext() {
        synchronized (this) {
            return mTypesettingContextList.getLast();
        }
    }

    private void clearThreadResources() {
        if (mThreadUnboundResSet.get() != null) mThreadUnboundResSet.get().clear();
        if (mThreadMissingResSet.get() != null) mThreadMissingResSet.get().clear();
    }

    /**
     * Copies the current thread's set so the result is not affected by later parses clearing it;
     * empty if this thread never queried a resource.
     */
    private List<EpubResource> listThreadUnboundResources() {
        if (mThreadUnboundResSet.get() != null) {
            return Arrays.asList(mThreadUnboundResSet.get().toArray(new EpubResource[0]));
        } else {
            return Collections.emptyList();
        }
    }

    private List<EpubResource> listThreadMissingResources() {
        if (mThreadMissingResSet.get() != null) {
            return Arrays.asList(mThreadMissingResSet.get().toArray(new EpubResource[0]));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Opens the file in the kernel and wraps it as content with one reference; null with a
     * last-error code on failure. A DRM open that fails once is retried once with certificates
     * from repairCert.
     */
    private EpubContent doOpenDocument(EpubOpenParams openParams) {
        if (openParams == null) {
            setLastError(4);
            return null;
        }

        // fullCert is true when the first certificate part starts with a fixed prefix; updateDrm
        // then returns the existing parts instead of asking for a repair.
        boolean fullCert = false;
        if (openParams instanceof DdEpubParams) {
            String certPrefix = "";
            try {
                certPrefix = new String(((DdEpubParams) openParams).mCertParts[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            fullCert = certPrefix.startsWith("dangdang-cert://full");
        }

        final boolean isFull = fullCert;
        boolean canRepairCert = true;
        EpubOpenResult openResult = null;
        while (true) {
            openResult = EpubEngineHelper.openEpub(openParams.mOpenUri, openParams, new DkeBook.Callback() {
                @Override
                public byte[][] queryCert() {
                    // Each certificate query carries a fresh random id; a null answer records
                    // error 2 and is passed to the kernel as is.
                    String queryInfo = UUID.randomUUID().toString();
                    byte[][] certData = mEpubCallback.queryCert(queryInfo);
                    if (certData == null) setLastError(2);
                    return certData;
                }

                @Override
                public byte[][] updateDrm() {
                    if (mEpubCallback.getBookType() == BookType.NORMAL &&
                            !isFull) {
                        Debugger.get().printLine(LogLevel.INFO, "EpubDocument", "updateDrm need repairCert");
                        return mEpubCallback.repairCert();
                    } else {
                        return ((DdEpubParams) openParams).mCertParts;
                    }
                }

                // Called by the kernel during parses on the parsing thread. It records every
                // looked-up resource as unbound and unavailable ones as missing in the per-thread
                // sets, then returns a stream from the first available of the two lookups, the
                // lookup with the flag false taking precedence.
                public DkeResourceStream queryResource(DkeResourceDescriptor dkeResourceDesc) {
                    if (mEpubCallback == null) return null;

                    EpubResourceDescriptor epubResourceDesc = new EpubResourceDescriptor(dkeResourceDesc);
                    EpubResource epubResource = mEpubCallback.getResource(epubResourceDesc, false);
                    EpubResource epubContentRes = mEpubCallback.getResource(epubResourceDesc, true);

                    if (mThreadUnboundResSet.get() == null)
                        mThreadUnboundResSet.set(new HashSet<EpubResource>());
                    if (mThreadMissingResSet.get() == null)
                        mThreadMissingResSet.set(new HashSet<EpubResource>());
                    mThreadUnboundResSet.get().add(epubResource);
                    if (epubContentRes != null) {
                        mThreadUnboundResSet.get().add(epubContentRes);
                    }

                    if (epubResource.isAvailable()) {
                        EpubResourceStream epubStream = epubResource.getStream();
                        return epubStream != null ? new DkeResourceStreamImpl(epubStream) : null;
                    } else {
                        mThreadMissingResSet.get().add(epubResource);

                        if (epubContentRes != null) {
                            if (epubContentRes.isAvailable()) {
                                EpubResourceStream epubStream = epubContentRes.getStream();
                                return epubStream != null ? new DkeResourceStreamImpl(epubStream) : null;
                            } else {
                                mThreadMissingResSet.get().add(epubContentRes);
                            }
                        }
                    }

                    return null;
                }
            });

            // Attempt trace: a first failure clears canRepairCert and, for DRM params with a
            // callback, retries with repaired certificates; a second failure records error 3 and
            // stops.
            if (openResult.mDkeBook.isValid()) break;

            if (!canRepairCert) {
                setLastError(3);
                break;
            }
            canRepairCert = false;

            if (!(openParams instanceof EpubDrmParams)) break;

            EpubDrmParams drmParams = (EpubDrmParams) openParams;

            if (mEpubCallback == null) break;
            byte[][] certData = mEpubCallback.repairCert();
            if (certData == null || certData.length < 1) {
                setLastError(2);
                break;
            } else {
                drmParams.mCertParts = certData;
            }
        }

        // The file-validity check decides the final error code for an invalid book.
        if (!openResult.mDkeBook.isValid()) {
            if (!openResult.mDkeBook.isFileValid()) {
                setLastError(5);
            } else {
                setLastError(1);
            }

            return null;
        }

        // A book without chapters counts as a failed open, so chapter-count divisions elsewhere
        // never see zero.
        if (openResult.mDkeBook.getChapterCount() <= 0) {
            setLastError(1);
            return null;
        }

        return new EpubContentImpl(openParams, openResult);
    }

    /**
     * Waits for queued searches in 60-second slices with no overall limit, then closes the page
     * cache and releases the document's content reference, closing the kernel book if nothing else
     * holds it.
     */
    private void doCloseDocument() {
        mAsyncOperationExecutor.shutdown();
        try {
            while (!mAsyncOperationExecutor.awaitTermination(60, TimeUnit.SECONDS)) {
            }
        } catch (Exception e) {
        }
        mPageCache.close();

        mEpubContent.releaseRef();
    }

    /**
     * Returns start and end byte offsets of a flow range. Long.MAX_VALUE paragraphs stand for the
     * chapter end: as the start both offsets become the chapter size, as the end only the end
     * offset does. The size is taken from the leading position's chapter.
     */
    private static long[] calcByteOffsetRange(
            DkeBook dkeBook, DkFlowPosition leadingFlowPosition, DkFlowPosition trailingFlowPosition) {
        if (leadingFlowPosition.mParaIndex == Long.MAX_VALUE) {
            long chapterSize = dkeBook.getChapterOffsetRange(leadingFlowPosition.mChapterIndex)[1];
            return new long[]{chapterSize, chapterSize};
        } else if (trailingFlowPosition.mParaIndex == Long.MAX_VALUE) {
            long chapterSize = dkeBook.getChapterOffsetRange(leadingFlowPosition.mChapterIndex)[1];
            long[] result = dkeBook.getByteOffsetRange(leadingFlowPosition, trailingFlowPosition);
            result[1] = chapterSize;
            return result;
        } else {
            return dkeBook.getByteOffsetRange(leadingFlowPosition, trailingFlowPosition);
        }
    }

    /**
     * Chapter page index of a strong anchor. When the anchor was made strong under the newest
     * context the cached index is returned; otherwise a request is queued and the call blocks
     * until the typesetter resolves it.
     */
    private long calcChapterPageIndex(EpubSinglePageAnchor pageAnchor) {
        Debugger.get().assertTrue(pageAnchor.getIsStrong());

        EpubTypesettingContext lastContext = getLastTypesettingContext();
        if (pageAnchor.getStartAnchor().getCachedIndexContextReference() == lastContext) {
            return pageAnchor.getStartAnchor().mCachedChapterPageIndex;
        }

        lastContext = getLastTypesettingContext();
        // If the newest context can never become active from this thread, waiting would hang, so
        // the possibly stale cached index is returned instead.
        if (lastContext.isBlocked()) {
            Debugger.get().printStackTrace(LogLevel.WARNING, "doc-epub", "dead lock detected!");
            return pageAnchor.getStartAnchor().mCachedChapterPageIndex;
        }

        final CountDownLatch semaphore = new CountDownLatch(1);
        EpubSingleTypesettingResult result = lastContext.addTypesettingRequest(pageAnchor,
                new EpubSingleTypesettingListener() {
                    public void onTypesettingDone(EpubSingleTypesettingResult result) {
                        semaphore.countDown();
                    }

                    public void onTypesettingDiscarded(EpubSingleTypesettingResult result) {
                    }
                });

        try {
            semaphore.await();
        } catch (Exception e) {
            Debugger.get().assertFalse(true);
            return -1;
        }

        return result.mChapterPageIndex;
    }

    /**
     * Content backed by one kernel book; the book is closed when the reference count reaches 0.
     * Reference count starts at 1 for the creator; findText and findNext add one each for their
     * search task.
     */
    private class EpubContentImpl extends EpubContent {
        private final AtomicInteger mRefCount = new AtomicInteger(1);
        private final EpubOpenParams mOpenParams;
        private final DkeBook mDkeBook;
        private final String[] mDkeManifest;
        private final File mEpubFile;
        private final long mEpubByteLength;
        private final long mChapterCount;
        private final EpubContentTableImpl mContentTable;
        private final EpubComicThread mComicThread;

        private AudioText[][] mChapterAudioTexts = null;

        /**
         * Wraps a fresh open result. With a manifest the table of contents has one entry per
         * manifest chapter named after its item; otherwise it comes from the kernel's table of
         * contents.
         */
        public EpubContentImpl(EpubOpenParams openParams, EpubOpenResult openResult) {
            mOpenParams = openParams;
            mDkeBook = openResult.mDkeBook;
            mDkeManifest = openResult.mDkeManifest;
            mEpubFile = new File(Uri.parse(mOpenParams.mOpenUri).getPath());
            mEpubByteLength = mEpubFile.length();
            mChapterCount = mDkeBook.getChapterCount();
            mChapterAudioTexts = new AudioText[(int) mChapterCount][];

            mContentTable = new EpubContentTableImpl();
            if (mDkeManifest != null) {
                EpubManifest manifest = ((EpubIncParams) openParams).mManifest;
                EpubContentEntryData[] contentEntryDatas = new EpubContentEntryData[manifest.getChapterCount()];
                for (int i = 0; i < contentEntryDatas.length; ++i) {
                    contentEntryDatas[i] = new EpubContentEntryData();
                    contentEntryDatas[i].mChapterIndex = i;
                    contentEntryDatas[i].mTitle = manifest.getChapterItem(i).getItemName();
                }
                mContentTable.init(contentEntryDatas);
            } else {
                mContentTable.init(mDkeBook);
            }

            mComicThread = new EpubComicThread(mDkeBook);
        }

        /**
         * Wraps an existing kernel book, e.g. after DRM unlock or a manifest change; setup matches
         * the other constructor.
         */
        public EpubContentImpl(EpubOpenParams openParams, DkeBook dkeBook, String[] dkeManifest) {
            mOpenParams = openParams;
            mDkeBook = dkeBook;
            mDkeManifest = dkeManifest;
            mEpubFile = new File(Uri.parse(mOpenParams.mOpenUri).getPath());
            mEpubByteLength = mEpubFile.length();
            mChapterCount = mDkeBook.getChapterCount();
            mChapterAudioTexts = new AudioText[(int) mChapterCount][];

            mContentTable = new EpubContentTableImpl();
            if (mDkeManifest != null) {
                EpubManifest manifest = ((EpubIncParams) openParams).mManifest;
                EpubContentEntryData[] contentEntryDatas = new EpubContentEntryData[manifest.getChapterCount()];
                for (int i = 0; i < contentEntryDatas.length; ++i) {
                    contentEntryDatas[i] = new EpubContentEntryData();
                    contentEntryDatas[i].mChapterIndex = i;
                    contentEntryDatas[i].mTitle = manifest.getChapterItem(i).getItemName();
                }
                mContentTable.init(contentEntryDatas);
            } else {
                mContentTable.init(mDkeBook);
            }

            mComicThread = new EpubComicThread(mDkeBook);
        }

        /**
         * Contents sharing the same kernel book are equal; the typesetter relies on this to skip
         * content-change notifications and releases when only the layout changed.
         */
        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (getClass() != object.getClass()) return false;

            EpubContentImpl content = (EpubContentImpl) object;
            return !(mDkeBook != content.mDkeBook);
        }

        @Override
        public DocOpenParams getOpenParams() {
            return mOpenParams;
        }

        @Override
        public EpubContentTable getContentTable() {
            return mContentTable;
        }

        @Override
        public ComicThread getComicThread() {
            return mComicThread;
        }

        /**
         * Asserts the content is still alive before adding a reference.
         */
        public void acquireRef() {
            Debugger.get().assertTrue(mRefCount.get() > 0);
            mRefCount.incrementAndGet();
        }

        public void releaseRef() {
            Debugger.get().assertTrue(mRefCount.get() > 0);
            if (mRefCount.decrementAndGet() == 0) {
                mDkeBook.close();
            }
        }

        @Override
        public DkeBook getDkeBook() {
            return mDkeBook;
        }

        @Override
        public String[] getDkeManifest() {
            return mDkeManifest;
        }

        @Override
        public File getContentFile() {
            return mEpubFile;
        }

        @Override
        public long getContentBytes() {
            return mEpubByteLength;
        }

        @Override
        public long getChapterCount() {
            return mChapterCount;
        }

        /**
         * Audio texts are read from the kernel once per chapter and cached. The first read waits
         * until the anchor of chapter 0, page 0 is strong, and gives an empty array when it cannot
         * be resolved.
         */
        @Override
        public AudioText[] getAudioTexts(long chapterIndex) {
            if (mChapterAudioTexts[(int) chapterIndex] == null) {
                EpubPageAnchor epubAnchor = getPageAnchor(0, 0);
                if (!makeAnchorStrong(epubAnchor) || !epubAnchor.waitForStrong()) {
                    return new AudioText[0];
                }

                DkeAudioText[] dkeAudioTexts = mDkeBook.getAudioTexts(chapterIndex);
                EpubAudioText[] epubAudioTexts = new EpubAudioText[dkeAudioTexts.length];
                for (int i = 0; i < epubAudioTexts.length; ++i) {
                    epubAudioTexts[i] = new EpubAudioText(dkeAudioTexts[i]);
                }
                mChapterAudioTexts[(int) chapterIndex] = epubAudioTexts;
            }

            return mChapterAudioTexts[(int) chapterIndex];
        }
    }

    private class EpubContentTableImpl extends EpubContentTable {
        private EpubContentEntry[] mTopLevelEntries = new EpubContentEntry[0];

        /**
         * Top-level entries get a running offset that counts all descendants: entries with 2 and 0
         * descendants get offsets 0 and 3. A missing kernel root yields no entries.
         */
        protected void init(DkeBook dkeBook) {
            DKETocPointWrapper dkeTocPoint = dkeBook.getTocRootEx();
            long topLevelEntryCount = dkeTocPoint == null ? 0 : dkeTocPoint.GetChildCount();
            mTopLevelEntries = new EpubContentEntry[(int) topLevelEntryCount];
            long offset = 0;
            for (int i = 0; i < mTopLevelEntries.length; ++i) {
                DKETocPointWrapper childTocPoint = dkeTocPoint.getChildByIndexEx(i);
                mTopLevelEntries[i] = new EpubContentEntry(EpubDocument.this,
                        i, (int) offset, childTocPoint);
                offset += mTopLevelEntries[i].getDescendantCount() + 1;
            }
        }

        /**
         * Same offset rule as the kernel overload, built from prepared entry data.
         */
        protected void init(EpubContentEntryData[] contentEntryDatas) {
            mTopLevelEntries = new EpubContentEntry[contentEntryDatas.length];
            long offset = 0;
            for (int i = 0; i < mTopLevelEntries.length; ++i) {
                mTopLevelEntries[i] = new EpubContentEntry(EpubDocument.this,
                        i, (int) offset, contentEntryDatas[i]);
                offset += mTopLevelEntries[i].getDescendantCount() + 1;
            }
        }

        /**
         * The title lives on the document, so every table of the document shares it.
         */
        @Override
        public String getTitle() {
            return EpubDocument.this.mTitle;
        }

        @Override
        public void setTitle(String title) {
            EpubDocument.this.mTitle = title;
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
        public void removeEntry(ContentEntry contentEntry) {
        }

        /**
         * Finds the entry containing the anchor's position, waiting for the anchor to become
         * strong; page anchors use their start. Falls back to the first entry when no entry
         * matches, and gives null without entries or for other anchor types.
         */
        @Override
        public EpubContentEntry findEntry(Anchor anchor) {
            if (!makeAnchorStrong(anchor) || !anchor.waitForStrong()) {
                return null;
            }

            EpubCharAnchor charAnchor;
            if (anchor instanceof EpubCharAnchor) {
                charAnchor = (EpubCharAnchor) anchor;
            } else if (anchor instanceof EpubPageAnchor) {
                charAnchor = (EpubCharAnchor) ((EpubPageAnchor) anchor).getStartAnchor();
            } else {
                charAnchor = null;
            }

            if (charAnchor == null) return null;
            if (mTopLevelEntries.length < 1) return null;

            EpubContentEntry resultEntry = (EpubContentEntry) doFindEntry(mTopLevelEntries, charAnchor);
            if (resultEntry == null) resultEntry = mTopLevelEntries[0];
            return resultEntry;
        }

        /**
         * Entries without a portion id compare anchors directly; entries with one compare chapters
         * first and only compare anchors within the same chapter.
         */
        protected boolean isEntryAfter(ContentEntry contentEntry, CharAnchor charAnchor) {
            EpubContentEntry epubContentEntry = (EpubContentEntry) contentEntry;
            EpubCharAnchor epubCharAnchor = (EpubCharAnchor) charAnchor;
            if (TextUtils.isEmpty(epubContentEntry.getPortionId())) {
                return contentEntry.getContentAnchor().isAfter(charAnchor);
            } else if (epubContentEntry.getChapterIndex() < epubCharAnchor.getChapterIndex()) {
                return false;
            } else if (epubContentEntry.getChapterIndex() > epubCharAnchor.getChapterIndex()) {
                return true;
            } else {
                return epubContentEntry.getContentAnchor().isAfter(charAnchor);
            }
        }

        /**
         * Negative indices give null; an index before every entry falls back to the first
         * top-level entry.
         */
        public ContentEntry findChapterEntry(long chapterIndex) {
            if (chapterIndex < 0) {
                return null;
            }

            ContentEntry entry = doFindChapterEntry(mTopLevelEntries, chapterIndex);
            if (entry == null && mTopLevelEntries.length > 0) {
                entry = mTopLevelEntries[0];
            }
            return entry;
        }

        /**
         * Takes the last valid sibling whose chapter is at or before the index, assuming siblings
         * are ordered by chapter, then descends into its children. Entries for chapters 0, 4 and 9
         * with index 6 pick chapter 4's entry, then search its children.
         */
        protected ContentEntry doFindChapterEntry(ContentEntry[] possibleEntries, long chapterIndex) {
            ContentEntry possibleEntry = null;
            for (int i = 0; i < possibleEntries.length; ++i) {
                if (!possibleEntries[i].isValid()) continue;
                if (((EpubContentEntry) possibleEntries[i]).getChapterIndex() > chapterIndex) break;
                possibleEntry = possibleEntries[i];
            }
            if (possibleEntry != null && possibleEntry.getChildEntries().length > 0) {
                ContentEntry childEntry = doFindChapterEntry(possibleEntry.getChildEntries(), chapterIndex);
                if (childEntry != null) possibleEntry = childEntry;
            }
            return possibleEntry;
        }
    }

    /**
     * Comic frames of the book, created lazily per frame.
     */
    private class EpubComicThread extends ComicThread {
        private EpubComicFrame[] mComicFrames = null;
        private final DkeBook mDkeBook;

        public EpubComicThread(DkeBook book) {
            mDkeBook = book;
        }

        @Override
        public int getFrameCount() {
            Debugger.get().assertTrue(checkAccess());
            if (!waitForOpen()) return 0;
            return getFrames().length;
        }

        /**
         * Before a frame is first built the page anchor of its chapter is made strong and awaited;
         * null when that fails or the index is out of range.
         */
        public EpubComicFrame getFrame(int frameIndex) {
            Debugger.get().assertTrue(checkAccess());
            if (!waitForOpen()) return null;
            if (frameIndex < 0 || frameIndex >= getFrameCount()) return null;

            if (getFrames()[frameIndex] == null) {
                EpubPageAnchor epubAnchor = getPageAnchor(
                        mDkeBook.getChapterIndexOfFrame(frameIndex), 0);
                if (!makeAnchorStrong(epubAnchor) || !epubAnchor.waitForStrong()) {
                    return null;
                }

                getFrames()[frameIndex] = new EpubComicFrame(mDkeBook, frameIndex);
            }

            return getFrames()[frameIndex];
        }

        /**
         * Linear scan for the first frame whose chapter is at or after the anchor's chapter; -1
         * when none is.
         */
        public int findFirstFrame(PointAnchor anchor) {
            Debugger.get().assertTrue(checkAccess());
            if (!waitForOpen()) return -1;

            EpubContent content = mEpubContent;

            EpubCharAnchor charAnchor = (EpubCharAnchor) anchor;

            int framePtr = 0;
            while (framePtr < getFrameCount()) {
                if (content.getDkeBook().getChapterIndexOfFrame(framePtr) >= charAnchor.getChapterIndex()) {
                    return framePtr;
                }

                ++framePtr;
            }

            return -1;
        }

        /**
         * The array is sized from the kernel frame count on first use; its slots fill as getFrame
         * builds frames.
         */
        private EpubComicFrame[] getFrames() {
            Debugger.get().assertTrue(checkAccess());
            if (!waitForOpen()) return new EpubComicFrame[0];
            if (mComicFrames == null) {
                mComicFrames = new EpubComicFrame[(int) mDkeBook.getComicsFrameCount()];
            }

            return mComicFrames;
        }
    }

    /**
     * Typesetting context that also tracks which content it paginates; resource helpers delegate
     * to the document's per-thread sets.
     */
    private class EpubTypesettingContextImpl extends EpubTypesettingContext {
        private EpubContent mAttachedContent = null;

        public EpubTypesettingContextImpl(EpubOpenParams openParams, EpubLayoutParams layoutParams, Semaphore doTypesetting) {
            super(openParams, layoutParams, doTypesetting);
        }

        /**
         * True when the current thread holds a reference to any context ahead of this one. The
         * observer drops a head only when no reference holds it, and this context becomes active
         * only after everything before it is dropped, so waiting here would never end. An active
         * or invalidated context is never blocked.
         */
        public boolean isBlocked() {
            if (mIsActive) return false;

            synchronized (EpubDocument.this) {
                if (!mIsValid) return false;
                Thread thisThread = CurrentThread.get();
                for (TypesettingContext context : mTypesettingContextList) {
                    if (context == this) break;
                    if (context.refBy(thisThread)) return true;
                }

                return false;
            }
        }

        @Override
        public EpubContent getAttachedContent() {
            return mAttachedContent;
        }

        public void clearThreadResources() {
            EpubDocument.this.clearThreadResources();
        }

        public List<EpubResource> listThreadUnboundResources() {
            return EpubDocument.this.listThreadUnboundResources();
        }

        public List<EpubResource> listThreadMissingResources() {
            return EpubDocument.this.listThreadMissingResources();
        }

        /**
         * Null when there is no callback, the callback returns nothing, or the resource is not
         * unbound.
         */
        @Override
        public EpubResource getUnboundResource(String packUri, boolean isDefault) {
            EpubResource resource;
            if (mEpubCallback != null) {
                DkeResourceDescriptor dkeResDesc = mAttachedContent.getDkeBook().getResource(packUri);
                resource = mEpubCallback.getResource(new EpubResourceDescriptor(dkeResDesc), isDefault);
                if (resource == null || !resource.isUnbound()) {
                    return null;
                } else {
                    return resource;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Audio text segment whose text range is built once from the kernel's start and end positions.
     */
    private class EpubAudioText extends AudioText {
        private final DkeAudioText mDkeAudioText;
        private final EpubTextAnchor mTextAnchor;

        public EpubAudioText(DkeAudioText audioText) {
            mDkeAudioText = audioText;
            mTextAnchor = EpubEngineHelper.getTextAnchor(
                    EpubEngineHelper.getCharAnchor(
                            mDkeAudioText.mStartPos.mChapterIndex,
                            mDkeAudioText.mStartPos.mParaIndex,
                            mDkeAudioText.mStartPos.mAtomIndex),
                    EpubEngineHelper.getCharAnchor(
                            mDkeAudioText.mEndPos.mChapterIndex,
                            mDkeAudioText.mEndPos.mParaIndex,
                            mDkeAudioText.mEndPos.mAtomIndex));
        }

        public TextAnchor getTextAnchor() {
            return mTextAnchor;
        }

        @Override
        public float getStartTime() {
            return mDkeAudioText.mStartTime;
        }

        @Override
        public float getEndTime() {
            return mDkeAudioText.mEndTime;
        }

        @Override
        public String getAudioUri() {
            return mDkeAudioText.mAudioUrl;
        }

        /**
         * Uses the content current at call time and the chapter of the segment's start; null when
         * the kernel has no stream for the audio url.
         */
        @Override
        public EmbeddedStream getAudioStream() {
            EpubContent content = mEpubContent;
            long chapterIndex = mTextAnchor.getStartAnchor().getChapterIndex();
            DkStream dkStream = content.getDkeBook().getMediaStream(chapterIndex, mDkeAudioText.mAudioUrl);
            if (dkStream == null) return null;
            return new EmbeddedStream(content, dkStream);
        }
    }
}
