package com.evlerio.reader.domain.document.sbk;

import com.evlerio.reader.domain.document.TypesettingContext;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Typesetting state of a comic: per chapter, the packed start positions of its pages (paragraph in
 * the high 32 bits, atom in the low 32) and whether the chapter is paginated yet.
 */
abstract class SbkTypesettingContext extends TypesettingContext {
    public enum ChapterState {
        NOT_TYPESETTED,
        TYPESETTING,
        TYPESETTED
    }

    public long[][] mChapterPagePositions = new long[0][];
    public ChapterState[] mChapterStates = new ChapterState[0];
    public long mPretypesettedChapterCount = 0;
    public final LinkedList<SbkTypesettingRequest> mTypesettingRequestList = new LinkedList<SbkTypesettingRequest>();

    public SbkTypesettingContext(SbkOpenParams openParams, SbkLayoutParams layoutParams, Semaphore doTypesetting) {
        super(openParams, layoutParams, doTypesetting);
    }

    public SbkOpenParams getOpenParams() {
        return (SbkOpenParams) mOpenParams;
    }

    public void setOpenParams(SbkOpenParams openParams) {
        mOpenParams = openParams;
    }

    public SbkLayoutParams getLayoutParams() {
        return (SbkLayoutParams) mLayoutParams;
    }

    public abstract SbkContent getAttachedContent();

    /**
     * -1 while the chapter is not paginated.
     */
    public long getChapterPageCount(long chapterIndex) {
        if (chapterIndex < 0 || chapterIndex >= mChapterPagePositions.length) {
            return -1;
        }
        long[] positions = mChapterPagePositions[(int) chapterIndex];
        return positions == null ? -1 : positions.length;
    }

    /**
     * The page of the whole book that holds the position: the pages of the chapters before it plus
     * the last page of its chapter that starts at or before it. -1 when a chapter on the way is not
     * paginated yet.
     */
    public long calcPageIndex(long chapterIndex, long paraIndex, long atomIndex) {
        if (chapterIndex < 0 || chapterIndex >= mChapterPagePositions.length) {
            return -1;
        }
        long pageIndex = 0;
        for (int i = 0; i < chapterIndex; ++i) {
            long[] positions = mChapterPagePositions[i];
            if (positions == null) {
                return -1;
            }
            pageIndex += positions.length;
        }
        long[] positions = mChapterPagePositions[(int) chapterIndex];
        if (positions == null) {
            return -1;
        }
        long packed = (paraIndex << 32) | (atomIndex & 0xffffffffL);
        int found = 0;
        for (int i = 0; i < positions.length; ++i) {
            if (positions[i] <= packed) {
                found = i;
            } else {
                break;
            }
        }
        return pageIndex + found;
    }

    /**
     * The oldest request whose result is not handled yet, or null.
     */
    public synchronized SbkTypesettingRequest getFirstPendingTypesettingRequest() {
        for (SbkTypesettingRequest request : mTypesettingRequestList) {
            if (!request.mResult.isHandled() && !request.mResult.isDiscarded()) {
                return request;
            }
        }
        return null;
    }

    /**
     * A copy of the page starts of every chapter, for a context that keeps the same pagination.
     */
    public long[][] copyPagination() {
        long[][] copy = new long[mChapterPagePositions.length][];
        for (int i = 0; i < copy.length; ++i) {
            copy[i] = mChapterPagePositions[i] == null ? null : mChapterPagePositions[i].clone();
        }
        return copy;
    }

    /**
     * The page of its chapter that holds the position; -1 while the chapter is not paginated.
     */
    public long calcChapterPageIndex(long chapterIndex, long paraIndex, long atomIndex) {
        if (chapterIndex < 0 || chapterIndex >= mChapterPagePositions.length || mChapterPagePositions[(int) chapterIndex] == null) {
            return -1;
        }
        long[] positions = mChapterPagePositions[(int) chapterIndex];
        long packed = (paraIndex << 32) | (atomIndex & 0xffffffffL);
        int found = 0;
        for (int i = 0; i < positions.length; ++i) {
            if (positions[i] <= packed) {
                found = i;
            } else {
                break;
            }
        }
        return found;
    }

    public SbkSingleTypesettingResult addTypesettingRequest(SbkSinglePageAnchor pageAnchor, SbkSingleTypesettingListener listener) {
        SbkTypesettingRequest request = new SbkTypesettingRequest(pageAnchor, listener);
        synchronized (this) {
            mTypesettingRequestList.addFirst(request);
        }
        mDoTypesetting.release();
        return request.mResult;
    }
}
