package com.evlerio.reader.domain.document.sbk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A page given as a page offset from a reference position. It stays weak until typesetting calls
 * goStrong with its start and end character anchors; the getters wait until then.
 */
public class SbkSinglePageAnchor extends SbkPageAnchor {
    protected final SbkSinglePageAnchor mRefAnchor;
    protected final long mRefChapterIndex;
    protected final long mRefParaIndex;
    protected final long mRefAtomIndex;
    protected final long mPageOffset;
    private final SbkTypesettingContext mTypesettingContext;

    private volatile boolean mIsWeak = true;
    private SbkCharAnchor mStartAnchor = null;
    private SbkCharAnchor mEndAnchor = null;
    private CountDownLatch mGoStrong = null;

    protected SbkSinglePageAnchor(SbkTypesettingContext typesettingContext, long chapterIndex, long paraIndex, long atomIndex, long pageOffset) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        mRefChapterIndex = chapterIndex;
        mRefParaIndex = paraIndex;
        mRefAtomIndex = atomIndex;
        mPageOffset = pageOffset;
    }

    /**
     * A strong reference is flattened to its start; a weak one is kept, and the offsets add up.
     */
    protected SbkSinglePageAnchor(SbkTypesettingContext typesettingContext, SbkSinglePageAnchor refPageAnchor, long pageOffset) {
        mTypesettingContext = typesettingContext;
        if (refPageAnchor.getIsStrong()) {
            mRefAnchor = null;
            mRefChapterIndex = refPageAnchor.getStartAnchor().getChapterIndex();
            mRefParaIndex = refPageAnchor.getStartAnchor().getParaIndex();
            mRefAtomIndex = refPageAnchor.getStartAnchor().getAtomIndex();
            mPageOffset = pageOffset;
        } else {
            mRefAnchor = refPageAnchor;
            mRefChapterIndex = refPageAnchor.mRefChapterIndex;
            mRefParaIndex = refPageAnchor.mRefParaIndex;
            mRefAtomIndex = refPageAnchor.mRefAtomIndex;
            mPageOffset = refPageAnchor.mPageOffset + pageOffset;
        }
    }

    public SbkTypesettingContext getTypesettingContext() {
        return mTypesettingContext;
    }

    /**
     * Null when the page cannot become strong (its typesetting context was dropped or blocked).
     */
    @Override
    public SbkCharAnchor getStartAnchor() {
        if (!waitForStrong()) {
            return null;
        }
        return mStartAnchor;
    }

    @Override
    public SbkCharAnchor getEndAnchor() {
        if (!waitForStrong()) {
            return null;
        }
        return mEndAnchor;
    }

    @Override
    public boolean getIsValid() {
        return mIsWeak ? mTypesettingContext.mIsValid : true;
    }

    @Override
    public boolean getIsWeak() {
        return mIsWeak;
    }

    @Override
    public boolean waitForStrong() {
        if (!mIsWeak) {
            return true;
        }
        synchronized (this) {
            if (!mIsWeak) {
                return true;
            }
            if (mGoStrong == null) {
                mGoStrong = new CountDownLatch(1);
            }
        }
        for (;;) {
            try {
                if (!mIsWeak || !mTypesettingContext.mIsValid || mTypesettingContext.isBlocked()) {
                    break;
                }
                mGoStrong.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
        return !mIsWeak;
    }

    @Override
    public boolean waitForStrong(long maxWaitTime) {
        if (!mIsWeak) {
            return true;
        }
        synchronized (this) {
            if (!mIsWeak) {
                return true;
            }
            if (mGoStrong == null) {
                mGoStrong = new CountDownLatch(1);
            }
        }
        try {
            if (mIsWeak && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
                mGoStrong.await(maxWaitTime, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
        }
        return !mIsWeak;
    }

    /**
     * The anchors are stored before the page turns strong, so whoever sees it strong finds them set.
     */
    protected void goStrong(SbkCharAnchor startAnchor, SbkCharAnchor endAnchor) {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
        mIsWeak = false;
        synchronized (this) {
            if (mGoStrong != null) {
                mGoStrong.countDown();
            }
        }
    }
}
