/*
 * Abstract base for an opened document: it owns the open/close lifecycle, listener lists, a page
 * cache and a first-error code, while subclasses supply layout, anchor navigation, search and page
 * drawables. Opening ends through onDocOpened or onDocOpenFailed, which release a one-shot latch
 * that waitForOpen and waitInitDone block on, then post listener callbacks through MainThread.
 * Later notifications are posted with MainThread.runLater and dropped once the document is closed.
 * Text extraction walks page drawables from a range's start page, appending each page's share
 * until a page leaves the range or the next page repeats.
 */
package com.evlerio.reader.domain.document;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.MainThread;
import com.evlerio.kernel.DkUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public abstract class Document {
    /**
     * Set by close() or a failed open; checkAccess and every posted notification except the closed
     * one test it.
     */
    protected boolean mClosed = false;
    protected boolean mInitDone = false;
    /**
     * Becomes true only inside the main-thread runnable posted by onDocOpened, so close() breaks
     * typesetting itself only when that runnable has already run; otherwise the runnable does it.
     */
    protected boolean mBreakTypesettingOnClose = false;
    /**
     * Count of one, released by either onDocOpened or onDocOpenFailed, so waiters wake on success
     * or failure alike.
     */
    protected final CountDownLatch mInitDoneLatch = new CountDownLatch(1);
    /**
     * Concurrent queues let listeners be added or removed from any thread while posted runnables
     * iterate them.
     */
    protected final ConcurrentLinkedQueue<DocumentListener> mDocListenerList =
            new ConcurrentLinkedQueue<DocumentListener>();
    protected final ConcurrentLinkedQueue<PageListener> mPageListenerList =
            new ConcurrentLinkedQueue<PageListener>();
    protected final PageCache mPageCache = new PageCache();

    /**
     * Codes stored through setLastError; only the first nonzero code sticks until clearLastError.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_OPEN_FAIL = 1;
    public static final int ERROR_OPEN_CANCEL = 2;
    public static final int ERROR_OPEN_FAIL_TO_REPAIR_CERT = 3;
    public static final int ERROR_OPEN_NO_OPEN_PARAMS = 4;
    public static final int ERROR_OPEN_INVALID_FILE = 5;

    private int mLastError = ERROR_NONE;

    protected Document() {
    }

    public void setCacheLimit(int memLimit) {
        mPageCache.setMemLimit(memLimit);
    }

    public int getLastError() {
        return mLastError;
    }

    public boolean getIsClosed() {
        return mClosed;
    }

    public abstract void open(DocOpenParams openParams);

    public abstract DocOpenParams getOpenParams();

    public abstract DocLayoutParams getLayoutParams();

    public abstract boolean isLayoutPending();

    public abstract boolean isLayoutBlocked();

    public abstract void setLayoutParams(DocLayoutParams layoutParams);

    public abstract DocRenderParams getRenderParams();

    public abstract void setRenderParams(DocRenderParams renderParams);

    public abstract FootnoteStyle getFootnoteStyle();

    public abstract WritingType getWritingType();

    public abstract boolean getIsWritingVertically();

    public abstract WritingDirection getCharDirection();

    public abstract WritingDirection getLineDirection();

    public abstract ContentTable getContentTable();

    public abstract ComicThread getComicThread();

    public abstract TextAnchor getEmptyTextAnchor();

    public abstract TextAnchor getTextAnchor(CharAnchor start, CharAnchor end);

    public abstract PageAnchor getSinglePageAnchor(long pageIndex);

    public abstract PageAnchor getSinglePageAnchor(float pagePosition);

    /**
     * Dispatches on the runtime type; any other Anchor subtype, or null, yields null.
     */
    public final PageAnchor getSinglePageAnchor(Anchor anchor) {
        if (anchor instanceof PointAnchor) {
            return getSinglePageAnchor((PointAnchor) anchor);
        } else if (anchor instanceof PageAnchor) {
            return getSinglePageAnchor((PageAnchor) anchor);
        }
        return null;
    }

    public abstract PageAnchor getSinglePageAnchor(PageAnchor pageAnchor);

    public abstract PageAnchor getSinglePageAnchor(PointAnchor pointAnchor);

    /**
     * A point anchor is first resolved to its single page, which is then widened to a couple-page
     * anchor.
     */
    public final PageAnchor getCouplePageAnchor(Anchor anchor) {
        if (anchor instanceof PointAnchor) {
            return getCouplePageAnchor(getSinglePageAnchor((PointAnchor) anchor));
        } else if (anchor instanceof PageAnchor) {
            return getCouplePageAnchor((PageAnchor) anchor);
        }
        return null;
    }

    public abstract PageAnchor getCouplePageAnchor(PageAnchor pageAnchor);

    public abstract PageAnchor getPrevPageAnchor(PageAnchor pageAnchor);

    public abstract PageAnchor getNextPageAnchor(PageAnchor pageAnchor);

    public abstract PageAnchor getPageAnchor(PageAnchor pageAnchor, int offset);

    public abstract PointAnchor getLeadingPointAnchor();

    public abstract PageAnchor getFirstSinglePageAnchor();

    public abstract PageAnchor getLastSinglePageAnchor();

    public abstract boolean isFirstPageAnchor(PageAnchor pageAnchor);

    public abstract boolean isLastPageAnchor(PageAnchor pageAnchor);

    protected abstract void breakTypesetting();

    /**
     * Subclasses with background typesetting override this; the base reports it as already
     * finished.
     */
    public boolean isTypesettingWorkFinish() {
        return true;
    }

    /**
     * A null array is ignored; elements are made strong in reverse order while holding this
     * object's lock, and each element is passed through as is.
     */
    public void makeAnchorsStrong(Anchor... anchors) {
        if (anchors == null) {
            return;
        }
        synchronized (this) {
            for (int i = anchors.length - 1; i >= 0; --i) {
                makeAnchorStrong(anchors[i]);
            }
        }
    }

    public abstract boolean makeAnchorStrong(Anchor anchor);

    public abstract Anchor getPermanentAnchor(Anchor anchor);

    public abstract long getIntrinsicPageIndex(PageAnchor pageAnchor);

    public abstract long getIntrinsicPageIndex(PointAnchor pointAnchor);

    public abstract long getPageIndex(PageAnchor pageAnchor);

    public abstract long getPageIndex(PointAnchor pointAnchor);

    public abstract float getPagePosition(PageAnchor pageAnchor);

    public abstract long getPageCount();

    public abstract int getIntrinsicPageCount();

    public abstract float getPretypesettingProgress();

    public abstract long getContentBytes();

    public abstract File getContentFile();

    public abstract EmbeddedStream getEmbeddedFileStream(String name);

    public abstract Bitmap getImageBitmap(String name, Rect imageBounds, int maxHeight,
            int maxWidth);

    /**
     * A negative page count is treated as not yet paginated.
     */
    public boolean isPaginated() {
        return getPageCount() >= 0;
    }

    public void addDocumentListener(DocumentListener l) {
        mDocListenerList.add(l);
    }

    public void removeDocumentListener(DocumentListener l) {
        mDocListenerList.remove(l);
    }

    public void addPageListener(PageListener l) {
        mPageListenerList.add(l);
    }

    public void removePageListener(PageListener l) {
        mPageListenerList.remove(l);
    }

    public abstract boolean hasAudioText();

    public abstract AudioText[] getAudioTexts();

    /**
     * Builds the untransformed text of a range by typesetting pages one after another without
     * drawing and concatenating each page's part of the range.
     */
    public String getOriginalTextContent(TextAnchor textRange) {
        // Must run on the main thread while the document is open.
        Debugger.get().assertTrue(checkAccess());

        String text = "";
        if (textRange == null || textRange.isEmpty()) {
            return text;
        }

        // Works on a copy so turning off drawing does not alter the document's render params.
        DocRenderParams renderParams = getRenderParams().copy();
        renderParams.mWillNotDraw = true;

        PageDrawable pageDrawable = getPageDrawable(getSinglePageAnchor(
                textRange.getStartAnchor()), renderParams);
        while (pageDrawable != null) {
            pageDrawable.waitForReady();
            // An empty page anchor means no page exists here, so the walk stops.
            if (pageDrawable.getPageAnchor().isEmpty()) {
                pageDrawable.discard();
                break;
            }
            // The page has moved past the range, so no more text can be collected.
            if (!pageDrawable.getPageAnchor().intersects(textRange)) {
                pageDrawable.discard();
                break;
            }

            // Each page contributes only the part of the range that falls on it.
            text += pageDrawable.getOriginalTextContent(textRange);

            PageDrawable nextPageDrawable = getPageDrawable(getNextPageAnchor(pageDrawable
                    .getPageAnchor()), renderParams);
            // Blocks until the next page is typeset, so the whole call can take as long as
            // typesetting the range.
            nextPageDrawable.waitForReady();
            // The next page resolves to the same anchor at the end of the document.
            if (nextPageDrawable.getPageAnchor().equals(pageDrawable.getPageAnchor())) {
                pageDrawable.discard();
                nextPageDrawable.discard();
                // Setting null ends the loop after both drawables are released.
                pageDrawable = null;
            } else {
                // The current page is discarded as soon as it is replaced, so each drawable
                // created here is discarded exactly once.
                pageDrawable.discard();
                pageDrawable = nextPageDrawable;
            }
        }

        return text;
    }

    /**
     * Same page walk as getOriginalTextContent but gathers PageDrawable.getTextContent; e.g. a
     * range over pages 3 and 4 appends page 3, moves to 4, appends it, then page 5 fails
     * intersects and is discarded.
     */
    public String getTextContent(TextAnchor textRange) {
        Debugger.get().assertTrue(checkAccess());

        String text = "";
        if (textRange == null || textRange.isEmpty()) {
            return text;
        }

        DocRenderParams renderParams = getRenderParams().copy();
        renderParams.mWillNotDraw = true;

        PageDrawable pageDrawable = getPageDrawable(getSinglePageAnchor(
                textRange.getStartAnchor()), renderParams);
        while (pageDrawable != null) {
            pageDrawable.waitForReady();
            if (pageDrawable.getPageAnchor().isEmpty()) {
                pageDrawable.discard();
                break;
            }
            if (!pageDrawable.getPageAnchor().intersects(textRange)) {
                pageDrawable.discard();
                break;
            }

            text = text + pageDrawable.getTextContent(textRange);

            PageDrawable nextPageDrawable = getPageDrawable(getNextPageAnchor(pageDrawable
                    .getPageAnchor()), renderParams);
            nextPageDrawable.waitForReady();
            if (nextPageDrawable.getPageAnchor().equals(pageDrawable.getPageAnchor())) {
                pageDrawable.discard();
                nextPageDrawable.discard();
                pageDrawable = null;
            } else {
                pageDrawable.discard();
                pageDrawable = nextPageDrawable;
            }
        }

        return text;
    }

    public abstract FindTextResult findText(PointAnchor startAt, String text, int findMode);

    public abstract FindTextResult findNext(FindTextResult findResult, int maxResultCount);

    public abstract FindTextResult findPrev(FindTextResult findResult, int maxResultCount);

    /**
     * Uses the document's current render params, not a copy.
     */
    public PageDrawable getPageDrawable(PageAnchor pageAnchor) {
        return getPageDrawable(pageAnchor, getRenderParams());
    }

    public PageDrawable getPageDrawable(PageAnchor pageAnchor, boolean onlyGetTypeset) {
        return getPageDrawable(pageAnchor, getRenderParams(), onlyGetTypeset);
    }

    public abstract PageDrawable getPageDrawable(PageAnchor pageAnchor, DocRenderParams renderParams);

    public abstract PageDrawable getPageDrawable(PageAnchor pageAnchor,
                                                    DocRenderParams renderParams,
                                                    boolean onlyGetTypeset);

    public abstract PageDrawable[] getPageDrawables(PageAnchor[] pageAnchor);

    /**
     * Returns "" whenever DkUtils.isZhFont accepts the resolved path, otherwise that path.
     */
    protected static String findFontPathEn(Map<String, String> fontPathMap, String fontName) {
        String fontPath = findFontPath(fontPathMap, fontName);
        if (DkUtils.isZhFont(fontPath)) {
            return "";
        } else {
            return fontPath;
        }
    }

    /**
     * Inverse of findFontPathEn: keeps the resolved path only when DkUtils.isZhFont accepts it,
     * otherwise returns "".
     */
    protected static String findFontPathZh(Map<String, String> fontPathMap, String fontName) {
        String fontPath = findFontPath(fontPathMap, fontName);
        if (!DkUtils.isZhFont(fontPath)) {
            return "";
        } else {
            return fontPath;
        }
    }

    protected static String findFontPath(Map<String, String> fontPathMap, String fontName) {
        String fontPathUri = fontPathMap.get(fontName);
        if (fontPathUri == null) {
            return "";
        }
        File fontPathFile = new File(Uri.parse(fontPathUri).getPath());
        if (!fontPathFile.exists()) {
            return "";
        }
        return fontPathFile.getAbsolutePath();
    }

    /**
     * Main-thread only and idempotent; it only marks the document closed and may stop typesetting,
     * leaving the page cache open and sending no closed event.
     */
    public void close() {
        Debugger.get().assertTrue(MainThread.is());

        if (mClosed) {
            return;
        }

        mClosed = true;
        if (mBreakTypesettingOnClose) {
            breakTypesetting();
        }
    }

    /**
     * Returns false if the wait was interrupted before opening finished, or if the document is
     * closed, which includes a failed open.
     */
    public boolean waitForOpen() {
        Debugger.get().assertTrue(checkAccess());

        if (!waitInitDone()) {
            return false;
        }
        return !mClosed;
    }

    /**
     * The latch is released before posting, so a main-thread caller blocked in waitForOpen wakes
     * up instead of waiting on a runnable that needs that same thread.
     */
    protected void onDocOpened() {
        mInitDone = true;
        mInitDoneLatch.countDown();
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (DocumentListener l : mDocListenerList) {
                    l.onDocOpened(Document.this);
                }

                // close() ran before this runnable and skipped breaking typesetting because the
                // flag was still false, so it is done here.
                if (mClosed) {
                    breakTypesetting();
                } else {
                    mBreakTypesettingOnClose = true;
                }
            }
        });
    }

    /**
     * Marks the document closed so waitForOpen returns false and checkAccess fails, then releases
     * waiters and closes the page cache before telling listeners.
     */
    protected void onDocOpenFailed() {
        mClosed = true;
        mInitDone = true;
        mInitDoneLatch.countDown();
        mPageCache.close();
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (DocumentListener l : mDocListenerList) {
                    l.onDocOpenFailed(Document.this);
                }
            }
        });
    }

    /**
     * The flag gives a fast path; otherwise the call blocks on the latch with no timeout.
     */
    protected boolean waitInitDone() {
        if (mInitDone) {
            return true;
        }

        try {
            mInitDoneLatch.await();
        } catch (Throwable t) {
            // Interrupted: done only if the latch has already been released.
            return (mInitDoneLatch.getCount() < 1);
        }
        return true;
    }

    /**
     * Not guarded by mClosed, since it is meant to be sent after the document has closed.
     */
    protected void notifyDocClosed() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                for (DocumentListener l : mDocListenerList) {
                    l.onDocClosed(Document.this);
                }
            }
        });
    }

    /**
     * Dropped if, by the time it runs on the main thread, the document has closed or the page has
     * been discarded.
     */
    protected void notifyPageTypesetted(final PageDrawable pageDrawable) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }

                if (pageDrawable.isDiscarded()) {
                    return;
                }

                for (PageListener l : mPageListenerList) {
                    l.onPageTypesetted(Document.this, pageDrawable);
                }
            }
        });
    }

    protected void notifyPageRenderFailed(final PageDrawable pageDrawable) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }

                if (pageDrawable.isDiscarded()) {
                    return;
                }

                for (PageListener l : mPageListenerList) {
                    l.onPageRenderFailed(Document.this, pageDrawable);
                }
            }
        });
    }

    protected void notifyPretypesetting() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }

                for (DocumentListener l : mDocListenerList) {
                    l.onPaginating(Document.this);
                }
            }
        });
    }

    protected void notifyPageCountChanged() {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }

                for (DocumentListener l : mDocListenerList) {
                    l.onPageCountChanged(Document.this);
                }
            }
        });
    }

    protected void notifyFindTextCompleted(final FindTextResult findResult) {
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                if (mClosed) {
                    return;
                }

                for (DocumentListener l : mDocListenerList) {
                    l.onFindTextCompleted(Document.this, findResult);
                }
            }
        });
    }

    /**
     * Keeps the first error: ERROR_OPEN_FAIL followed by ERROR_OPEN_CANCEL leaves 1 stored.
     */
    protected void setLastError(int error) {
        if (mLastError == ERROR_NONE) {
            mLastError = error;
        }
    }

    protected void clearLastError() {
        mLastError = ERROR_NONE;
    }

    /**
     * True only on the main thread for a document that is not closed.
     */
    protected boolean checkAccess() {
        return MainThread.is() && !mClosed;
    }
}
