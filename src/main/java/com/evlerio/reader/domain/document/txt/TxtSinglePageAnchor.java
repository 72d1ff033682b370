package com.evlerio.reader.domain.document.txt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A page given as a page offset from a reference position. It stays weak until typesetting calls
 * goStrong with its start and end character anchors; the getters wait until then.
 */
public class TxtSinglePageAnchor extends TxtPageAnchor {
    protected final TxtSinglePageAnchor mRefAnchor;
    protected final long mRefByteOffset;
    protected final boolean mRefAbsOffset;
    protected final long mPageOffset;
    private final TxtTypesettingContext mTypesettingContext;

    private volatile boolean mIsWeak = true;
    private TxtCharAnchor mStartAnchor = null;
    private TxtCharAnchor mEndAnchor = null;
    private CountDownLatch mGoStrong = null;

    protected TxtSinglePageAnchor(TxtTypesettingContext typesettingContext, long byteOffset, boolean absOffset, long pageOffset) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        mRefByteOffset = byteOffset;
        mRefAbsOffset = absOffset;
        mPageOffset = pageOffset;
    }

    /**
     * A strong reference is flattened to its start; a weak one is kept, and the offsets add up.
     */
    protected TxtSinglePageAnchor(TxtTypesettingContext typesettingContext, TxtSinglePageAnchor refPageAnchor, long pageOffset) {
        mTypesettingContext = typesettingContext;
        if (refPageAnchor.getIsStrong()) {
            mRefAnchor = null;
            mRefByteOffset = refPageAnchor.getStartAnchor().getByteOffset();
            mRefAbsOffset = true;
            mPageOffset = pageOffset;
        } else {
            mRefAnchor = refPageAnchor;
            mRefByteOffset = refPageAnchor.mRefByteOffset;
            mRefAbsOffset = refPageAnchor.mRefAbsOffset;
            mPageOffset = refPageAnchor.mPageOffset + pageOffset;
        }
    }

    public TxtTypesettingContext getTypesettingContext() {
        return mTypesettingContext;
    }

    /**
     * Null when the page cannot become strong (its typesetting context was dropped or blocked).
     */
    @Override
    public TxtCharAnchor getStartAnchor() {
        if (!waitForStrong()) {
            return null;
        }
        return mStartAnchor;
    }

    @Override
    public TxtCharAnchor getEndAnchor() {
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
    protected void goStrong(TxtCharAnchor startAnchor, TxtCharAnchor endAnchor) {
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
