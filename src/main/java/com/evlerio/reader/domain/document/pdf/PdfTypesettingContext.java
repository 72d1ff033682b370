/*
 * Holds state shared by a PDF typesetting worker and its callers: per-chapter arrays of packed
 * page positions, pretypesetting progress, and a queue of single-page requests. Positions map both
 * ways between a flat page index and a one-based chapter with node and atom indices. Callers queue
 * requests or discard results, and each call releases the semaphore to wake the worker. The worker
 * then asks for the first pending request. Queue access is synchronized on the context itself.
 */
package com.evlerio.reader.domain.document.pdf;

import com.evlerio.kernel.DkFlowPosition;
import com.evlerio.reader.domain.document.TypesettingContext;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

abstract class PdfTypesettingContext extends TypesettingContext {
    /**
     * One row per chapter and one packed position per page; pages are numbered by running through
     * the rows in order.
     */
    public long[][] mFlowPagePositions = new long[0][];
    public DkFlowPosition mDkNextPretypesettingPos = new DkFlowPosition(1, 0, 0);
    public int mPretypesettedPageCount = 0;
    public final LinkedList<PdfTypesettingRequest> mTypesettingRequestList = new LinkedList<>();

    public PdfTypesettingContext(PdfOpenParams openParams, PdfLayoutParams layoutParams, Semaphore doTypesetting) {
        super(openParams, layoutParams, doTypesetting);
    }

    public PdfOpenParams getOpenParams() {
        return (PdfOpenParams)mOpenParams;
    }

    public void setOpenParams(PdfOpenParams openParams) {
        mOpenParams = openParams;
    }

    public PdfLayoutParams getLayoutParams() {
        return (PdfLayoutParams)mLayoutParams;
    }

    // Each position packs the node index in the high 32 bits and the atom index in the low 32 bits.
    public DkFlowPosition calcDkFlowPosition(long pageIndex) {
        // A negative index gives the first entry of the first non-empty chapter, and an index past
        // the end gives the last entry of the last non-empty chapter. If every chapter is empty
        // the result falls back to 1, 0, 0. The int cast keeps the low 32 bits as the atom index.
        if (pageIndex < 0) {
            for (int i = 0; i < mFlowPagePositions.length; ++i) {
                if (mFlowPagePositions[i].length > 0) {
                    final long charId = mFlowPagePositions[i][0];
                    return new DkFlowPosition(i + 1, (int)(charId >> 32), (int)charId);
                }
            }
            return new DkFlowPosition(1, 0, 0);
        } else if (pageIndex >= getPageCount()) {
            for (int i = mFlowPagePositions.length - 1; i >= 0; --i) {
                if (mFlowPagePositions[i].length > 0) {
                    final long charId = mFlowPagePositions[i][mFlowPagePositions[i].length - 1];
                    return new DkFlowPosition(i + 1, (int)(charId >> 32), (int)charId);
                }
            }
            return new DkFlowPosition(1, 0, 0);
        } else {
            // Example with rows of lengths 2 and 3: page 3 fails 3 < 2 in row 0, then index
            // becomes 2, and 3 < 5 picks row 1, entry 1, returned as chapter 2.
            long index = 0;
            for (int i = 0; i < mFlowPagePositions.length; ++i) {
                if (pageIndex < index + mFlowPagePositions[i].length) {
                    final long charId = mFlowPagePositions[i][(int)(pageIndex - index)];
                    return new DkFlowPosition(i + 1, (int)(charId >> 32), (int)charId);
                }
                index += mFlowPagePositions[i].length;
            }
            return new DkFlowPosition(1, 0, 0);
        }
    }

    public long calcFlowPageIndex(long chapterIndex, long nodeIndex, long atomIndex) {
        // Counts the entries that come before the first entry past the given position, which gives
        // the page holding that position. chapterIndex is compared with the zero-based row index
        // here. Example: row 0 with nodes 0 and 5, node 3 atom 0: entry 0 makes index 0, then node
        // 5 > 3 returns 0. The result is never below 0, and it is the last page when no entry lies
        // past the position.
        long index = -1;
        for (int i = 0; i < mFlowPagePositions.length; ++i) {
            if (mFlowPagePositions[i] == null || mFlowPagePositions[i].length <= 0) {
                continue;
            }
            for (int j = 0; j < mFlowPagePositions[i].length; ++j) {
                final long curNodeIndex = (int)(mFlowPagePositions[i][j] >> 32);
                final long curAtomIndex = (int)mFlowPagePositions[i][j];

                if (i > chapterIndex) {
                    return Math.max(0, index);
                }
                if (i == chapterIndex && curNodeIndex > nodeIndex) {
                    return Math.max(0, index);
                }
                if (i == chapterIndex && curNodeIndex == nodeIndex && curAtomIndex > atomIndex) {
                    return Math.max(0, index);
                }

                ++index;
            }
        }
        return getPageCount() - 1;
    }

    public abstract PdfContent getAttachedContent();

    public abstract int getPageWidth(PdfSinglePageAnchor pageAnchor);
    public abstract int getPageHeight(PdfSinglePageAnchor pageAnchor);

    public PdfSingleTypesettingResult addTypesettingRequest(PdfSinglePageAnchor pageAnchor, PdfSingleTypesettingListener listener) {
        final PdfTypesettingRequest request = new PdfTypesettingRequest(pageAnchor, listener);
        synchronized (this) {
            // New requests go to the front, so the most recent one is found first by
            // getFirstPendingTypesettingRequest.
            mTypesettingRequestList.addFirst(request);
        }
        // The release happens outside the lock and wakes the worker that waits on the semaphore.
        mDoTypesetting.release();
        return request.mResult;
    }

    public PdfTypesettingRequest getFirstPendingTypesettingRequest() {
        synchronized (this) {
            for (PdfTypesettingRequest request : mTypesettingRequestList) {
                // Handled requests are skipped, discarded ones are marked handled on this pass and
                // skipped, and the first request not yet done is returned.
                if (request.mResult.isHandled()) {
                    continue;
                }
                if (request.mResult.isDiscarded()) {
                    request.mResult.handled();
                    continue;
                }
                if (!request.mResult.isDone()) {
                    return request;
                }
            }
            return null;
        }
    }

    public void discardTypesettingResult(PdfSingleTypesettingResult result) {
        // The request stays in the list; it is only flagged, and the next pending scan marks it
        // handled.
        result.discard();
        mDoTypesetting.release();
    }
}
