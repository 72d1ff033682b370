package com.evlerio.reader.domain.document.pdf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A page given as a page offset from a reference position. It stays weak until typesetting calls
 * goStrong with its start and end character anchors; the getters wait until then.
 */
public class PdfSinglePageAnchor extends PdfPageAnchor {
    protected final PdfSinglePageAnchor mRefAnchor;
    protected final long mRefFixedIndex;
    protected final long mRefNodeIndex;
    protected final long mRefAtomIndex;
    protected final boolean mRefAbsIndices;
    protected final long mPageOffset;
    private final PdfTypesettingContext mTypesettingContext;

    private volatile boolean mIsWeak = true;
    private PdfCharAnchor mStartAnchor = null;
    private PdfCharAnchor mEndAnchor = null;
    private CountDownLatch mGoStrong = null;

    protected PdfSinglePageAnchor(PdfTypesettingContext typesettingContext, long fixedIndex, long nodeIndex, long atomIndex, boolean absIndices, long pageOffset) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        mRefFixedIndex = fixedIndex;
        mRefNodeIndex = nodeIndex;
        mRefAtomIndex = atomIndex;
        mRefAbsIndices = absIndices;
        mPageOffset = pageOffset;
    }

    /**
     * A strong reference is flattened to its start; a weak one is kept, and the offsets add up.
     */
    protected PdfSinglePageAnchor(PdfTypesettingContext typesettingContext, PdfSinglePageAnchor refPageAnchor, long pageOffset) {
        mTypesettingContext = typesettingContext;
        if (refPageAnchor.getIsStrong()) {
            mRefAnchor = null;
            mRefFixedIndex = refPageAnchor.getStartAnchor().getFixedIndex();
            mRefNodeIndex = refPageAnchor.getStartAnchor().getNodeIndex();
            mRefAtomIndex = refPageAnchor.getStartAnchor().getAtomIndex();
            mRefAbsIndices = true;
            mPageOffset = pageOffset;
        } else {
            mRefAnchor = refPageAnchor;
            mRefFixedIndex = refPageAnchor.mRefFixedIndex;
            mRefNodeIndex = refPageAnchor.mRefNodeIndex;
            mRefAtomIndex = refPageAnchor.mRefAtomIndex;
            mRefAbsIndices = refPageAnchor.mRefAbsIndices;
            mPageOffset = refPageAnchor.mPageOffset + pageOffset;
        }
    }

    public PdfTypesettingContext getTypesettingContext() {
        return mTypesettingContext;
    }

    /**
     * Null when the page cannot become strong (its typesetting context was dropped or blocked).
     */
    @Override
    public PdfCharAnchor getStartAnchor() {
        if (!waitForStrong()) {
            return null;
        }
        return mStartAnchor;
    }

    @Override
    public PdfCharAnchor getEndAnchor() {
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
    protected void goStrong(PdfCharAnchor startAnchor, PdfCharAnchor endAnchor) {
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
