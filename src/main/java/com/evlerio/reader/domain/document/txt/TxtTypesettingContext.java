/*
 * Holds a text document's typesetting state: a table from page numbers to page-start byte offsets,
 * and a request list served to whatever acquires mDoTypesetting. Each request is pushed to the
 * front of the list under this object's lock and matched by one semaphore release.
 * getFirstPendingTypesettingRequest scans from the front, so newer requests go first. A two-page
 * request is chained so that its assembly page is typeset before either member page.
 */
package com.evlerio.reader.domain.document.txt;

import com.evlerio.reader.domain.document.TypesettingContext;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

abstract class TxtTypesettingContext extends TypesettingContext {
    /**
     * Page n lives at mSegmentGroups[n / 1000][n % 1000], so at most a million pages are tracked.
     */
    public static final int SEGMENTS_PER_GROUP = 1000;
    public static final int MAX_SEGMENT_GROUPS = 1000;

    /**
     * Entries are page-start byte offsets; a negative entry or a null group means those pages are
     * not known yet.
     */
    public int[][] mSegmentGroups = new int[MAX_SEGMENT_GROUPS][];
    public long mNextPretypesettingPageOffset = 0;
    public int mNextPretypesettingPageIndex = 0;

    public final LinkedList<TxtTypesettingRequest> mTypesettingRequestList = new LinkedList<>();

    public TxtTypesettingContext(TxtOpenParams openParams, TxtLayoutParams layoutParams, Semaphore doTypesetting) {
        super(openParams, layoutParams, doTypesetting);
    }

    public TxtOpenParams getOpenParams() {
        return (TxtOpenParams) mOpenParams;
    }

    public void setOpenParams(TxtOpenParams openParams) {
        mOpenParams = openParams;
    }

    public TxtLayoutParams getLayoutParams() {
        return (TxtLayoutParams) mLayoutParams;
    }

    public abstract long getByteLength();

    public abstract TxtContent getAttachedContent();

    /**
     * Takes the last group whose first entry is at or below byteOffset, then the last non-negative
     * entry in that group that is at or below byteOffset. E.g. group 0 = [0, 500, 1200, -1] with
     * offset 900 gives page 1. A negative offset gives -1, and an offset at or past the end gives
     * getPageCount().
     */
    public long calcPageIndex(long byteOffset) {
        if (0 > byteOffset) {
            return -1;
        } else if (byteOffset >= getByteLength()) {
            return getPageCount();
        }

        int groupIndex = 0;
        int segmentIndex = 0;

        // Stops at the first null or empty group, so only groups before any gap are searched.
        for (int i = 0; i < mSegmentGroups.length; i++) {
            if (mSegmentGroups[i] != null && mSegmentGroups[i].length >= 1 && mSegmentGroups[i][0] <= byteOffset) {
                groupIndex = i;
            } else {
                break;
            }
        }

        // Group 0 is missing, so no offsets are known and page 0 is assumed.
        if (mSegmentGroups[groupIndex] == null) {
            return 0;
        }
        // 遇到未填充的分段（负值）即停止
        for (int i = 0; i < mSegmentGroups[groupIndex].length; i++) {
            if (mSegmentGroups[groupIndex][i] >= 0 && mSegmentGroups[groupIndex][i] <= byteOffset) {
                segmentIndex = i;
            } else {
                break;
            }
        }

        return Math.max(0, Math.min(SEGMENTS_PER_GROUP * groupIndex + segmentIndex, getPageCount() - 1));
    }

    /**
     * Returns the offset of pageIndex or, if that is unknown, of the nearest earlier known page,
     * else 0. Out-of-range pages give Long.MIN_VALUE or Long.MAX_VALUE.
     */
    public long calcByteOffset(long pageIndex) {
        if (0 > pageIndex) {
            return Long.MIN_VALUE;
        } else if (pageIndex >= getPageCount()) {
            return Long.MAX_VALUE;
        }

        // E.g. page 2345 splits into group 2, slot 345.
        int groupIndex = (int) pageIndex / SEGMENTS_PER_GROUP;
        int segmentIndex = (int) pageIndex % SEGMENTS_PER_GROUP;

        long byteOffset = -1;
        // Earlier groups are searched from their last entry; nulls and negative entries are
        // skipped until a non-negative offset is found.
        for (int i = Math.min(mSegmentGroups.length - 1, groupIndex); i >= 0; i--) {
            if (mSegmentGroups[i] != null) {
                for (segmentIndex = Math.min(mSegmentGroups[i].length - 1, i == groupIndex ? (int) pageIndex % SEGMENTS_PER_GROUP : Integer.MAX_VALUE); segmentIndex >= 0; segmentIndex--) {
                    byteOffset = mSegmentGroups[i][segmentIndex];
                    if (byteOffset >= 0) {
                        break;
                    }
                }
                if (byteOffset >= 0) {
                    break;
                }
            }
        }

        return Math.max(0, byteOffset);
    }

    /**
     * Returns the request's own result, so a later discard() on it makes the scan skip the
     * request.
     */
    public TxtSingleTypesettingResult addTypesettingRequest(
            TxtSinglePageAnchor pageAnchor,
            TxtSingleTypesettingListener listener
    ) {
        TxtTypesettingRequest request = new TxtTypesettingRequest(pageAnchor, listener);

        synchronized (this) {
            mTypesettingRequestList.addFirst(request);
        }

        mDoTypesetting.release();

        return request.mResult;
    }

    /**
     * The member pages are queued only after the assembly page is typeset. The listener gets
     * onAssemblyDone, then onTypesettingDone once the second page is done.
     */
    public TxtCoupleTypesettingResult addTypesettingRequest(
            TxtCouplePageAnchor coupleAnchor,
            TxtCoupleTypesettingListener listener
    ) {
        final TxtSinglePageAnchor asmPageAnchor = coupleAnchor.getAssemblyPageAnchor();
        final TxtCoupleTypesettingResult coupleResult = new TxtCoupleTypesettingResult();
        coupleResult.mAssemblyRequest = new TxtTypesettingRequest(
                asmPageAnchor,
                new TxtSingleTypesettingListener() {
                    @Override
                    public void onTypesettingDone(TxtSingleTypesettingResult result) {
                        if (!coupleAnchor.isAssembled()) {
                            coupleAnchor.goAssembled(asmPageAnchor);
                        }

                        if (null != listener) {
                            listener.onAssemblyDone(coupleResult);
                        }

                        // The first page needs no callback; the couple completes with the second.
                        final TxtTypesettingRequest request1 = new TxtTypesettingRequest(coupleAnchor.getFirstPageAnchor(), null);
                        final TxtTypesettingRequest request2 = new TxtTypesettingRequest(
                                coupleAnchor.getSecondPageAnchor(),
                                new TxtSingleTypesettingListener() {
                                    @Override
                                    public void onTypesettingDone(TxtSingleTypesettingResult result) {
                                        if (null != listener) {
                                            listener.onTypesettingDone(coupleResult);
                                        }
                                    }

                                    @Override
                                    public void onTypesettingDiscarded(TxtSingleTypesettingResult result) {
                                    }
                                }
                        );

                        // Locks the context, not this listener. Pushing request2 first leaves
                        // request1 at the head, so it is taken first, and one permit follows per
                        // request.
                        synchronized (TxtTypesettingContext.this) {
                            mTypesettingRequestList.addFirst(request2);
                            mTypesettingRequestList.addFirst(request1);
                        }
                        mDoTypesetting.release();
                        mDoTypesetting.release();
                    }

                    @Override
                    public void onTypesettingDiscarded(TxtSingleTypesettingResult result) {
                        // Discarding either member page is not reported.
                        if (null != listener) {
                            listener.onTypesettingDiscarded(coupleResult);
                        }
                    }
                }
        );

        synchronized (this) {
            mTypesettingRequestList.addFirst(coupleResult.mAssemblyRequest);
        }

        mDoTypesetting.release();

        return coupleResult;
    }

    /**
     * Returns the newest request not yet handled, done or discarded, or null if there is none.
     * Discarded ones met on the way are marked handled so later scans pass them; no request is
     * removed from the list.
     */
    public TxtTypesettingRequest getFirstPendingTypesettingRequest() {
        synchronized (this) {
            for (TxtTypesettingRequest request : mTypesettingRequestList) {
                if (request.mResult.isHandled()) {
                    continue;
                } else if (request.mResult.isDiscarded()) {
                    request.mResult.handled();
                } else {
                    if (request.mResult.isDone()) {
                        continue;
                    }

                    return request;
                }
            }
        }

        return null;
    }
}
