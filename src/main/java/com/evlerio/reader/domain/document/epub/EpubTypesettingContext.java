/*
 * Holds the state shared between callers that request pages and a typesetting worker: per-chapter
 * page start positions, chapter states, resource sets and a request list. Requests are pushed to
 * the front under this object's monitor, and each push releases mDoTypesetting once.
 * getFirstPendingTypesettingRequest scans from the front, so the newest request is served first. A
 * couple-page request is chained: the assembly page is typeset first, and its listener then queues
 * the first and second pages.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.TypesettingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;

abstract class EpubTypesettingContext extends TypesettingContext {
    // 所有章节的分页数据
    public long[][] mChapterPagePositions = new long[0][];
    
    // 所有章节的排版状态
    public enum ChapterState {NOT_TYPESETTED, TYPESETTING, TYPESETTED}
    public ChapterState[] mChapterStates = new ChapterState[0];
    
    // 预排版章节计数
    public long mPretypesettedChapterCount = 0;
    
    // 章节的外部资源状态
    public final ArrayList<HashSet<EpubResource>> mChapterUnboundResSets = new ArrayList<>();
    public final ArrayList<HashSet<EpubResource>> mChapterMissingResSets = new ArrayList<>();
    
    // 排版请求
    public final LinkedList<EpubTypesettingRequest> mTypesettingRequestList = new LinkedList<>();

    public EpubTypesettingContext(EpubOpenParams openParams, EpubLayoutParams layoutParams, Semaphore blocked) {
        super(openParams, layoutParams, blocked);
    }
    
    public abstract void clearThreadResources();
    
    public abstract EpubContent getAttachedContent();
    
    public abstract EpubResource getUnboundResource(String resAuth, boolean prefetch);
    public abstract List<EpubResource> listThreadUnboundResources();
    public abstract List<EpubResource> listThreadMissingResources();
    
    public EpubOpenParams getOpenParams() {return (EpubOpenParams)mOpenParams;}
    public void setOpenParams(EpubOpenParams openParams) {mOpenParams = openParams;}
    
    public EpubLayoutParams getLayoutParams() {return (EpubLayoutParams)mLayoutParams;}
    
    public List<EpubResource> listChapterUnboundResources(long chapterIndex) {
        // Returns a snapshot copy as a fixed-size list, or an empty list when the chapter's set is
        // null. An index past the list size throws IndexOutOfBoundsException.
        HashSet<EpubResource> resSet = mChapterUnboundResSets.get((int)chapterIndex);
        if (resSet == null) {
            return Collections.emptyList();
        } else {
            EpubResource[] ress = resSet.toArray(new EpubResource[]{});
            return Arrays.asList(ress);
        }
    }
    
    public List<EpubResource> listChapterMissingResources(long chapterIndex) {
        HashSet<EpubResource> resSet = mChapterMissingResSets.get((int)chapterIndex);
        if (resSet == null) {
            return Collections.emptyList();
        } else {
            EpubResource[] ress = resSet.toArray(new EpubResource[]{});
            return Arrays.asList(ress);
        }
    }
    
    /**
     * Returns -1 when there is no pagination at all or the chapter's row is null; otherwise
     * returns the page count of that chapter.
     */
    public long getChapterPageCount(long chapterIndex) {
        if (mChapterPagePositions.length < 1) {
            return -1;
        }
        if (mChapterPagePositions[(int)chapterIndex] == null) {
            return -1;
        }
        return mChapterPagePositions[(int)chapterIndex].length;
    }
    
    // 内部函数，计算字符位置所在的全局页码
    public long calcPageIndex(long chapterIndex, long paraIndex, long atomIndex) {
        // Positions past the last chapter, or with paragraph Long.MAX_VALUE, map to the total page
        // count; a negative chapter or paragraph Long.MIN_VALUE maps to -1.
        if (chapterIndex >= mChapterPagePositions.length || paraIndex == Long.MAX_VALUE) {
            return getPageCount();
        }
        if (chapterIndex < 0 || paraIndex == Long.MIN_VALUE) {
            return -1;
        }
        // Binary search for the last page whose start is at or before (paraIndex, atomIndex). With
        // starts (0,0),(4,10),(9,0) and position (4,12): m=1 matches, so pageOffset=1 and l=2; m=2
        // is later, so r=2; the result is page 1. A position before the first start stays at 0.
        int l = 0;
        int r = mChapterPagePositions[(int)chapterIndex].length;
        long pageOffset = 0;
        while (l < r) {
            int m = (r + l) / 2;
            long pe = mChapterPagePositions[(int)chapterIndex][m];
            long cp = (int)(pe >> 32);
            if (cp < paraIndex || (cp == paraIndex && (int)(pe) <= atomIndex)) {
                pageOffset = m;
                l = m + 1;
            } else {
                r = m;
            }
        }
        // Pages of all earlier chapters are added, e.g. chapters of 5 and 7 pages ahead turn page
        // 1 into global page 13.
        for (int i = 0; i < chapterIndex; i++) {
            pageOffset += mChapterPagePositions[i].length;
        }
        return pageOffset;
    }
    
    /**
     * Pushed to the front so the newest request is served first. The release wakes the worker once
     * for this request.
     */
    public EpubSingleTypesettingResult addTypesettingRequest(EpubSinglePageAnchor pageAnchor, EpubSingleTypesettingListener listener) {
        EpubTypesettingRequest request = new EpubTypesettingRequest(pageAnchor, listener);
        synchronized (this) {
            mTypesettingRequestList.addFirst(request);
        }
        mDoTypesetting.release();
        return request.mResult;
    }
    
    /**
     * The assembly page goes first. When it is done, the couple anchor is assembled if needed and
     * onAssemblyDone fires. Then the second and first page requests are pushed, second first, so
     * the first page ends up ahead of it, with one release per request. Only the second page's
     * completion reports onTypesettingDone. Only a discarded assembly reports a discard; discards
     * of the two later pages are not forwarded.
     */
    public EpubCoupleTypesettingResult addTypesettingRequest(EpubCouplePageAnchor coupleAnchor, EpubCoupleTypesettingListener listener) {
        EpubSinglePageAnchor asmPageAnchor = coupleAnchor.getAssemblyPageAnchor();
        EpubCoupleTypesettingResult coupleResult = new EpubCoupleTypesettingResult();
        
        EpubTypesettingRequest request = new EpubTypesettingRequest(
            asmPageAnchor,
            new EpubSingleTypesettingListener() {
                @Override public void onTypesettingDone(EpubSingleTypesettingResult result) {
                    if (!coupleAnchor.isAssembled()) {
                        coupleAnchor.goAssembled(asmPageAnchor);
                    }
                    if (listener != null) {
                        listener.onAssemblyDone(coupleResult);
                    }
                    
                    EpubTypesettingRequest requestFirst = new EpubTypesettingRequest(coupleAnchor.getFirstPageAnchor(), null);
                    EpubTypesettingRequest requestSecond = new EpubTypesettingRequest(
                        coupleAnchor.getSecondPageAnchor(),
                        new EpubSingleTypesettingListener() {
                            @Override public void onTypesettingDone(EpubSingleTypesettingResult result) {
                                if (listener != null) {
                                    listener.onTypesettingDone(coupleResult);
                                }
                            }
                            @Override public void onTypesettingDiscarded(EpubSingleTypesettingResult result) {
                            }
                        });
                    
                    synchronized (EpubTypesettingContext.this) {
                        mTypesettingRequestList.addFirst(requestSecond);
                        mTypesettingRequestList.addFirst(requestFirst);
                    }
                    mDoTypesetting.release();
                    mDoTypesetting.release();
                }
                @Override public void onTypesettingDiscarded(EpubSingleTypesettingResult result) {
                    if (listener != null) {
                        listener.onTypesettingDiscarded(coupleResult);
                    }
                }
            });
        // Keeps the assembly request on the couple result.
        coupleResult.mAssemblyRequest = request;
        
        synchronized (this) {
            mTypesettingRequestList.addFirst(request);
        }
        mDoTypesetting.release();
        return coupleResult;
    }
    
    /**
     * Skips handled and done requests. A discarded request is marked handled here and skipped, so
     * later scans pass it at once. All of this runs under the monitor shared with the push
     * methods.
     */
    public EpubTypesettingRequest getFirstPendingTypesettingRequest() {
        synchronized (this) {
            for (EpubTypesettingRequest request : mTypesettingRequestList) {
                if (request.mResult.isHandled()) {
                    continue;
                }
                if (request.mResult.isDiscarded()) {
                    request.mResult.handled();
                    continue;
                }
                if (request.mResult.isDone()) {
                    continue;
                }
                return request; // 找到第一个排版请求，直接返回
            }
            return null; // 没找到排版请求
        }
    }
    
    /**
     * The release wakes a waiting worker; the next pending scan then marks this discarded result
     * handled.
     */
    public void discardTypesettingResult(EpubSingleTypesettingResult result) {
        result.discard();
        mDoTypesetting.release();
    }
    
    /**
     * Reuse requires the very same layout params object (reference equality, not equals). Rows are
     * copied so callers can change them without touching this context; null rows stay null.
     */
    public long[][] getReuseablePagination(EpubLayoutParams newLayoutParams) {
        if (getLayoutParams() != newLayoutParams) {
            return null;
        }
        
        long[][] chapterPagePositions = new long[mChapterPagePositions.length][];
        for (int i = 0; i < chapterPagePositions.length; i++) {
            chapterPagePositions[i] = mChapterPagePositions[i] == null ? null : Arrays.copyOf(mChapterPagePositions[i], mChapterPagePositions[i].length);
        }
        return chapterPagePositions;
    }
}
