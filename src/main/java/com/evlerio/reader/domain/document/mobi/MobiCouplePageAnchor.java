/*
 * Anchors a pair of adjacent single pages. Each instance places a MobiSinglePageAnchor, the
 * assembly page, at a reference page plus an offset. goAssembled, given the resolved assembly
 * page, uses the typesetting context's page count to decide whether that page is the first or the
 * second of the pair, and builds the other page next to it. Until then the anchor is weak, and
 * every accessor blocks in waitForAssembled on a lazily created latch that goAssembled releases.
 */
package com.evlerio.reader.domain.document.mobi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MobiCouplePageAnchor extends MobiPageAnchor implements CouplePageAnchor
{
    private MobiSinglePageAnchor mFirstPageAnchor = null;
    private MobiSinglePageAnchor mSecondPageAnchor = null;

    private final MobiSinglePageAnchor mAsmPageAnchor;
    /**
     * Set only after both page fields are written, so a reader that sees true also sees the pages;
     * the latch exists only once a caller has had to wait.
     */
    private volatile boolean mIsAssembled = false;
    private CountDownLatch mAssembled = null;
    private final MobiSinglePageAnchor mRefPageAnchor;
    private final long mPageOffset;
    private final MobiTypesettingContext mTypesettingContext;

    /**
     * A couple offset counts pairs, so it is doubled into single pages. With a strong reference
     * the base is that reference's first page. With a weak one the base and offset are inherited
     * and added to, e.g. a reference with offset 4 and pageOffset 1 give offset 6 from the same
     * base page.
     */
    protected MobiCouplePageAnchor(MobiTypesettingContext typesettingContext, MobiCouplePageAnchor refPageAnchor, long pageOffset)
    {
        mTypesettingContext = typesettingContext;

        if (refPageAnchor.getIsStrong())
        {
            mRefPageAnchor = refPageAnchor.getFirstPageAnchor();
            mPageOffset = pageOffset * 2;
        }
        else
        {
            mRefPageAnchor = refPageAnchor.mRefPageAnchor;
            mPageOffset = refPageAnchor.mPageOffset + pageOffset * 2;
        }
        mAsmPageAnchor = new MobiSinglePageAnchor(mTypesettingContext, mRefPageAnchor, mPageOffset);
    }

    /**
     * Starting from a single page, the offset is already in single pages and is used as given.
     */
    protected MobiCouplePageAnchor(MobiTypesettingContext typesettingContext, MobiSinglePageAnchor refPageAnchor, long pageOffset)
    {
        mTypesettingContext = typesettingContext;

        mRefPageAnchor = refPageAnchor;
        mPageOffset = pageOffset;
        mAsmPageAnchor = new MobiSinglePageAnchor(mTypesettingContext, mRefPageAnchor, mPageOffset);
    }

    protected MobiSinglePageAnchor getAssemblyPageAnchor()
    {
        return mAsmPageAnchor;
    }

    @Override
    public MobiSinglePageAnchor getFirstPageAnchor()
    {
        if (waitForAssembled() == false)
        {
            return null;
        }
        return mFirstPageAnchor;
    }

    @Override
    public MobiSinglePageAnchor getSecondPageAnchor()
    {
        if (waitForAssembled() == false)
        {
            return null;
        }
        return mSecondPageAnchor;
    }

    protected boolean isAssembled()
    {
        return mIsAssembled;
    }

    /**
     * Both halves are built before mIsAssembled is published. The flag is set before the lock is
     * taken, so a waiter either sees it in its own locked check or has already created the latch
     * that is counted down here; no wake-up is lost.
     */
    protected void goAssembled(MobiSinglePageAnchor assemblyPageAnchor)
    {
        if (mTypesettingContext.getPageCount() < 0)
        {
            // 页数未定时将装订页作为第一页，第二页为其后一页。
            mFirstPageAnchor = assemblyPageAnchor;
            mSecondPageAnchor = new MobiSinglePageAnchor(mTypesettingContext, assemblyPageAnchor, 1);
        }
        else
        {
            // 页数已定时将装订页作为第二页，第一页为其前一页。
            assemblyPageAnchor.getStartAnchor();
            mFirstPageAnchor = new MobiSinglePageAnchor(mTypesettingContext, assemblyPageAnchor, -1);
            mSecondPageAnchor = assemblyPageAnchor;
        }

        mIsAssembled = true;

        synchronized (this)
        {
            if (mAssembled != null)
            {
                mAssembled.countDown();
            }
        }
    }

    @Override
    public MobiCharAnchor getStartAnchor()
    {
        if (waitForAssembled() == false)
        {
            return null;
        }
        return mFirstPageAnchor.getStartAnchor();
    }

    @Override
    public MobiCharAnchor getEndAnchor()
    {
        if (waitForAssembled() == false)
        {
            return null;
        }
        return mSecondPageAnchor.getEndAnchor();
    }

    @Override
    public boolean getIsValid()
    {
        // A weak couple is valid only while its typesetting context is; once strong it stays
        // valid.
        return getIsWeak() ? mTypesettingContext.mIsValid : true;
    }

    @Override
    public boolean getIsWeak()
    {
        // Before assembly the page fields are still null, so the couple counts as weak without
        // reading them.
        if (mIsAssembled == false)
        {
            return true;
        }
        return mFirstPageAnchor.getIsWeak() || mSecondPageAnchor.getIsWeak();
    }

    @Override
    public boolean getIsPermanent()
    {
        return getIsStrong() && mFirstPageAnchor.getIsPermanent() && mSecondPageAnchor.getIsPermanent();
    }

    /**
     * Waits for assembly, then for each page in turn; the page fields are read only after assembly
     * is confirmed, and any step that gives up fails the whole wait.
     */
    @Override
    public boolean waitForStrong()
    {
        if (!waitForAssembled())
        {
            return false;
        }

        MobiSinglePageAnchor firstPageAnchor = mFirstPageAnchor;
        if (!firstPageAnchor.waitForStrong())
        {
            return false;
        }

        MobiSinglePageAnchor secondPageAnchor = mSecondPageAnchor;
        if (!secondPageAnchor.waitForStrong())
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean waitForStrong(long maxWaitTime)
    {
        // One budget covers all three waits, and each later wait gets what is left. For example,
        // with 500 ms and 200 ms spent on assembly, the first page may take 300 ms; Math.max keeps
        // an overrun from becoming a negative timeout.
        long startTime = System.currentTimeMillis();
        if (!waitForAssembled(maxWaitTime))
        {
            return false;
        }

        long maxWaitTimeLeft = maxWaitTime - (System.currentTimeMillis() - startTime);
        MobiSinglePageAnchor firstPageAnchor = mFirstPageAnchor;
        if (!firstPageAnchor.waitForStrong(Math.max(0, maxWaitTimeLeft)))
        {
            return false;
        }

        maxWaitTimeLeft = maxWaitTime - (System.currentTimeMillis() - startTime);
        MobiSinglePageAnchor secondPageAnchor = mSecondPageAnchor;
        if (!secondPageAnchor.waitForStrong(Math.max(0, maxWaitTimeLeft)))
        {
            return false;
        }

        return true;
    }

    /**
     * Double-checked under the lock, then polls once a second so that an invalid or blocked
     * context ends the wait even without a countdown; an interrupt does not end it.
     */
    private boolean waitForAssembled()
    {
        if (mIsAssembled)
        {
            return true;
        }

        synchronized (this)
        {
            if (mIsAssembled)
            {
                return true;
            }
            if (mAssembled == null)
            {
                mAssembled = new CountDownLatch(1);
            }
        }

        for (;;)
        {
            try
            {
                if (mIsAssembled ||
                    mTypesettingContext.mIsValid == false ||
                    mTypesettingContext.isBlocked())
                {
                    break;
                }
                mAssembled.await(1, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
            }
        }

        return mIsAssembled;
    }

    /**
     * maxWaitTime bounds the whole loop. The loop also ends on the same three conditions.
     */
    private boolean waitForAssembled(long maxWaitTime)
    {
        long startTime = System.currentTimeMillis();
        if (mIsAssembled)
        {
            return true;
        }

        synchronized (this)
        {
            if (mIsAssembled)
            {
                return true;
            }
            if (mAssembled == null)
            {
                mAssembled = new CountDownLatch(1);
            }
        }

        for (;;)
        {
            try
            {
                // Remaining time is recomputed on every pass, and the exit conditions are checked
                // after each await returns.
                long maxWaitTimeLeft = maxWaitTime - (System.currentTimeMillis() - startTime);
                mAssembled.await(Math.max(0, maxWaitTimeLeft), TimeUnit.MILLISECONDS);
                if (mIsAssembled ||
                    mTypesettingContext.mIsValid == false ||
                    mTypesettingContext.isBlocked() ||
                    System.currentTimeMillis() - startTime >= maxWaitTime)
                {
                    break;
                }
            }
            catch (InterruptedException e)
            {
            }
        }

        return mIsAssembled;
    }
}
