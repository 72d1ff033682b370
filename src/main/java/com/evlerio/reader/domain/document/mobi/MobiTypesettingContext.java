/*
 * Keeps the state shared between callers and a typesetting worker. Typeset pages are recorded as
 * packed start positions in mPagePositions, and a position is mapped back to a page by binary
 * search. Requests are pushed to the front of a list under this object's lock, and each push
 * releases the inherited mDoTypesetting semaphore. The worker then pulls the newest pending
 * request with getFirstPendingTypesettingRequest. A couple request queues its assembly page first,
 * and only when that is done does it queue the two single pages.
 */
package com.evlerio.reader.domain.document.mobi;

import com.evlerio.reader.domain.document.TypesettingContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

abstract class MobiTypesettingContext extends TypesettingContext {
    public static enum ChapterState {NOT_TYPESETTED, TYPESETTING, TYPESETTED,}

    // 每页的起始位置，高32位为段落索引，低32位为元素索引
    public static final int DEFAULT_INIT_PAGE_COUNT = 1000;
    /**
     * Rows are read as row[0]. The search reads the row after each page as that page's end, so row
     * mTypesettedPageCount must also be filled once that many pages exist.
     */
    public volatile long[][] mPagePositions = new long[DEFAULT_INIT_PAGE_COUNT][];

    public int mTypesettedParaCount = 0;
    // 记录已排版的页数
    public int mTypesettedPageCount = 0;

    public volatile boolean isTypesetted = false;

    /**
     * Guarded by synchronized(this). addFirst makes the newest request the first one served.
     */
    public final LinkedList<MobiTypesettingRequest> mTypesettingRequestList =
            new LinkedList<MobiTypesettingRequest>();

    public MobiTypesettingContext(MobiOpenParams openParams, MobiLayoutParams layoutParams,
                                  final Semaphore suspendLock) {
        super(openParams, layoutParams, suspendLock);
    }

    public abstract MobiContent getAttachedContent();

    public MobiOpenParams getOpenParams() {
        return (MobiOpenParams) mOpenParams;
    }

    public void setOpenParams(MobiOpenParams openParams) {
        mOpenParams = openParams;
    }

    public MobiLayoutParams getLayoutParams() {
        return (MobiLayoutParams) mLayoutParams;
    }

    /**
     * Each index is narrowed to int before searching.
     */
    public long calcPageIndex(long paraIndex, long elementIndex, long charIndex) {
        return binarySearchZLTextPage((int) paraIndex, (int) elementIndex, (int) charIndex);
    }

    // 搜索的页应该满足：
    // pageStartPosition<=[paraIndex, elementIndex, charIndex]
    // [paraIndex, elementIndex, charIndex]<pageEndPosition
    public int binarySearchZLTextPage(int paraIndex, int elementIndex, int charIndex) {
        // Returns the page whose start is at or before the position and whose end is after it, or
        // -1 when there is none, for example when no page is typeset yet. Example: a page starting
        // at (5, 0) and ending at (6, 0) matches position (5, 3, 7).
        int lo = 0, hi = mTypesettedPageCount;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            long startPosition = mPagePositions[mid][0];
            long endPosition = mPagePositions[mid + 1][0];
            // Page boundaries carry no char index, so they compare with char 0. The low 32 bits
            // cast to int give the element index.
            if (isBefore(paraIndex, elementIndex, charIndex, (int) (startPosition >> 32),
                    (int) startPosition, 0)) {
                hi = mid;
            } else if (isAfter(paraIndex, elementIndex, charIndex, (int) (endPosition >> 32),
                    (int) endPosition, 0)) {
                lo = mid + 1;
            } else {
                return mid;
            }
        }
        return -1;
    }

    /**
     * The returned result is the object the worker marks done. Passing it to
     * discardTypesettingResult cancels the request.
     */
    public MobiSingleTypesettingResult addTypesettingRequest(MobiSinglePageAnchor anchor,
                                                       MobiSingleTypesettingListener listener) {
        MobiTypesettingRequest request = new MobiTypesettingRequest(anchor, listener);
        synchronized (this) {
            mTypesettingRequestList.addFirst(request);
        }
        mDoTypesetting.release();
        return request.mResult;
    }

    // The assembly page is typeset first; once it is done, the two single pages
    // are typeset separately.
    public MobiCoupleTypesettingResult addTypesettingRequest(final MobiCouplePageAnchor couple,
                                                       final MobiCoupleTypesettingListener listener) {
        // Typesetting the assembly page comes first. Its completion listener then assembles the
        // couple if needed and queues the two single pages.
        final MobiSinglePageAnchor assembly = couple.getAssemblyPageAnchor();
        final MobiCoupleTypesettingResult result = new MobiCoupleTypesettingResult();
        final MobiTypesettingRequest assemblyRequest = new MobiTypesettingRequest(assembly,
                new MobiSingleTypesettingListener() {
                    public void onTypesettingDone(MobiSingleTypesettingResult r) {
                        if (!couple.isAssembled()) {
                            couple.goAssembled(assembly);
                        }
                        if (listener != null) {
                            listener.onAssemblyDone(result);
                        }
                        // The first page's request has no listener. Only the second page's
                        // completion reports the whole couple as done.
                        MobiTypesettingRequest s0req = new MobiTypesettingRequest(
                                couple.getFirstPageAnchor(), null);
                        MobiTypesettingRequest s1req = new MobiTypesettingRequest(
                                couple.getSecondPageAnchor(),
                                new MobiSingleTypesettingListener() {
                                    public void onTypesettingDone(MobiSingleTypesettingResult r) {
                                        if (listener != null) {
                                            listener.onTypesettingDone(result);
                                        }
                                    }

                                    public void onTypesettingDiscarded(MobiSingleTypesettingResult r) {
                                    }
                                }
                        );
                        // Inside the anonymous listener, this would be the listener object, so the
                        // outer context is named to take the same lock as the other queue writers.
                        synchronized (MobiTypesettingContext.this) {
                            // s1req is pushed first so s0req ends up at the front and is served
                            // first.
                            mTypesettingRequestList.addFirst(s1req);
                            mTypesettingRequestList.addFirst(s0req);
                        }
                        // One release for each of the two queued requests.
                        mDoTypesetting.release();
                        mDoTypesetting.release();
                    }

                    public void onTypesettingDiscarded(MobiSingleTypesettingResult r) {
                        if (listener != null) {
                            listener.onTypesettingDiscarded(result);
                        }
                    }
                });
        // The couple result keeps a reference to the assembly request.
        result.mAssemblyRequest = assemblyRequest;
        synchronized (this) {
            mTypesettingRequestList.addFirst(assemblyRequest);
        }
        mDoTypesetting.release();
        return result;
    }

    /**
     * Scans from newest to oldest and returns the first request that is neither discarded nor
     * done, or null when none is left. Requests are never removed here.
     */
    public MobiTypesettingRequest getFirstPendingTypesettingRequest() {
        synchronized (this) {
            Iterator<MobiTypesettingRequest> i = mTypesettingRequestList.iterator();
            while (i.hasNext()) {
                MobiTypesettingRequest request = i.next();
                if (request.mResult.isHandled()) {
                    continue;
                }
                // A discarded request is only marked handled, so later scans skip it and no
                // listener is called from here.
                if (request.mResult.isDiscarded()) {
                    request.mResult.handled();
                } else if (!request.mResult.isDone()) {
                    return request;
                }
            }
            return null;
        }
    }

    /**
     * Releasing the semaphore wakes the worker so it can notice the discard.
     */
    public void discardTypesettingResult(MobiSingleTypesettingResult result) {
        result.discard();
        mDoTypesetting.release();
    }

    /**
     * Compares positions lexicographically by paragraph, element, then char. This one counts an
     * equal position as after.
     */
    private boolean isAfter(int p, int e, int c, int last_paraIndex, int last_elementIndex,
                            int last_charIndex) {
        return ((p > last_paraIndex) ||
                (p == last_paraIndex && e > last_elementIndex) ||
                (p == last_paraIndex && e == last_elementIndex && c >= last_charIndex));
    }

    /**
     * Same comparison, but strict: an equal position is not after.
     */
    private boolean isAfterBoundary(int p, int e, int c, int last_paraIndex, int last_elementIndex,
                                    int last_charIndex) {
        return ((p > last_paraIndex) ||
                (p == last_paraIndex && e > last_elementIndex) ||
                (p == last_paraIndex && e == last_elementIndex && c > last_charIndex));
    }

    /**
     * Strictly before in the same lexicographic order.
     */
    private boolean isBefore(int p, int e, int c, int last_paraIndex, int last_elementIndex,
                             int last_charIndex) {
        return ((p < last_paraIndex) ||
                (p == last_paraIndex && e < last_elementIndex) ||
                (p == last_paraIndex && e == last_elementIndex && c < last_charIndex));
    }
}
