/*
 * Locates one page as a reference text position plus a page offset. The anchor stays weak until
 * goStrong supplies the page's start and end character anchors. Readers of those anchors block in
 * waitForStrong, which sleeps on a latch that is created lazily under the object's lock and
 * released by goStrong. They give up when the typesetting context turns invalid or blocked.
 * Relative anchors either copy a strong reference's start position or chain to a weak reference,
 * adding up the offsets.
 */
package com.evlerio.reader.domain.document.mobi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MobiSinglePageAnchor extends MobiPageAnchor
{
    /**
     * Non-null only when built from a weak reference; the reference indexes then come from that
     * anchor's own reference, not from a resolved page.
     */
    protected final MobiSinglePageAnchor mRefAnchor;
    protected final int mRefParaIndex;
    protected final int mRefElementIndex;
    protected final int mRefCharIndex;
    protected final long mPageOffset;
    private final MobiTypesettingContext mTypesettingContext;

    private volatile boolean mIsWeak = true; // 初始为弱位置，尚无起止位置数据。
    private MobiCharAnchor mStartAnchor = null;
    private MobiCharAnchor mEndAnchor = null;
    private CountDownLatch mGoStrong = null;

    /**
     * 构造一个绝对定位页面位置。
     *
     * @param typesettingContext
     * @param paraIndex
     * @param elementIndex
     * @param charIndex
     * @param pageOffset
     */
    protected MobiSinglePageAnchor(MobiTypesettingContext typesettingContext, int paraIndex, int elementIndex, int charIndex, long pageOffset)
    {
        mTypesettingContext = typesettingContext;

        // 构造一个绝对定位页面位置。
        mRefAnchor = null;
        mRefParaIndex = paraIndex;
        mRefElementIndex = elementIndex;
        mRefCharIndex = charIndex;
        mPageOffset = pageOffset;
    }

    /**
     * 构造一个相对于参考页面位置的相对页面位置。
     *
     * @param typesettingContext
     * @param refPageAnchor
     * @param pageOffset
     */
    protected MobiSinglePageAnchor(MobiTypesettingContext typesettingContext, MobiSinglePageAnchor refPageAnchor, long pageOffset)
    {
        mTypesettingContext = typesettingContext;

        // For example, a weak reference based at (5, 0, 0) with offset 2, plus pageOffset -1,
        // gives base (5, 0, 0) and offset 1. A strong reference starting at (7, 3, 0) gives base
        // (7, 3, 0) and offset pageOffset.
        if (refPageAnchor.getIsStrong())
        {
            // 当被参考锚点已确定时，直接取用其值作为参考位置。
            // 注意，这里的参考锚点处于强状态时其首尾锚点一定处于强状态。
            mRefAnchor = null;
            mRefParaIndex = refPageAnchor.getStartAnchor().getParaIndex();
            mRefElementIndex = refPageAnchor.getStartAnchor().getElementIndex();
            mRefCharIndex = refPageAnchor.getStartAnchor().getCharIndex();
            mPageOffset = pageOffset;
        }
        else
        {
            // 当被参考锚点未确定时，需要参照被参考者信息作为参考位置。
            mRefAnchor = refPageAnchor;
            mRefParaIndex = mRefAnchor.mRefParaIndex;
            mRefElementIndex = mRefAnchor.mRefElementIndex;
            mRefCharIndex = mRefAnchor.mRefCharIndex;
            mPageOffset = mRefAnchor.mPageOffset + pageOffset;
        }
    }

    public MobiTypesettingContext getTypesettingContext()
    {
        return mTypesettingContext;
    }

    /**
     * 得到页开始位置。
     *
     * @return 得到页开始位置。
     */
    public MobiCharAnchor getStartAnchor()
    {
        // Returns null if the context becomes invalid or blocked before the page turns strong.
        if (waitForStrong() == false)
        {
            return null;
        }

        return mStartAnchor;
    }

    /**
     * 得到页结束位置。
     *
     * @return 页结束位置。
     */
    public MobiCharAnchor getEndAnchor()
    {
        if (waitForStrong() == false)
        {
            return null;
        }

        return mEndAnchor;
    }

    /**
     * 页位置是否仍旧有效？
     *
     * @return 页位置是否仍旧有效。
     */
    @Override
    public boolean getIsValid()
    {
        // A weak anchor shares its context's validity; once strong, the page stays valid.
        return mIsWeak ? mTypesettingContext.mIsValid : true;
    }

    @Override
    public boolean getIsWeak()
    {
        return mIsWeak;
    }

    /**
     * Double-checked under the lock so the latch is created once. It then polls every second so
     * that an invalid or blocked context ends the wait without a countdown; an interrupt does not
     * stop it. Returns true only if the page became strong.
     */
    public boolean waitForStrong()
    {
        if (mIsWeak == false)
        {
            return true;
        }

        synchronized (this)
        {
            if (mIsWeak == false)
            {
                return true;
            }
            if (mGoStrong == null)
            {
                mGoStrong = new CountDownLatch(1);
            }
        }

        for (;;)
        {
            try
            {
                if (mIsWeak == false ||
                    mTypesettingContext.mIsValid == false ||
                    mTypesettingContext.isBlocked())
                {
                    break;
                }
                mGoStrong.await(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        }

        return !mIsWeak;
    }

    public boolean waitForStrong(long maxWaitTime)
    {
        if (mIsWeak == false)
        {
            return true;
        }

        synchronized (this)
        {
            if (mIsWeak == false)
            {
                return true;
            }
            if (mGoStrong == null)
            {
                mGoStrong = new CountDownLatch(1);
            }
        }

        for (;;)
        {
            try
            {
                // Waits in slices of maxWaitTime and rechecks the same three conditions after each
                // slice.
                mGoStrong.await(maxWaitTime, TimeUnit.MILLISECONDS);
                if (mIsWeak == false ||
                    mTypesettingContext.mIsValid == false ||
                    mTypesettingContext.isBlocked())
                {
                    break;
                }
            }
            catch (InterruptedException e)
            {
            }
        }

        return !mIsWeak;
    }

    /**
     * The anchors are written before the volatile flag, so a thread that sees the page strong also
     * sees them. The flag is set before the lock is taken, so a waiter either sees it in its
     * locked check or has already made the latch that is counted down here.
     */
    protected void goStrong(MobiCharAnchor startAnchor, MobiCharAnchor endAnchor)
    {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
        mIsWeak = false;

        synchronized (this)
        {
            if (mGoStrong != null)
            {
                mGoStrong.countDown();
            }
        }
    }
}
