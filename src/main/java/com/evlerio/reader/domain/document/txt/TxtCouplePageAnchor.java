/*
 * Locates a two-page spread in a text document whose exact pages are known only after typesetting.
 * Each instance builds an assembly single-page anchor from a reference page plus a page offset.
 * goAssembled is then called with a resolved page, which fixes the first and second pages, sets
 * the assembled flag and wakes any waiting threads. Until then the anchor counts as weak. Its
 * getters block until assembly, and return null or false if the typesetting context turns invalid
 * or blocked first.
 */
package com.evlerio.reader.domain.document.txt;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class  TxtCouplePageAnchor extends TxtPageAnchor implements CouplePageAnchor {
    private final TxtTypesettingContext mTypesettingContext;
    /**
     * Written only in goAssembled, before the volatile flag is set, so any thread that sees the
     * flag set also sees both pages.
     */
    private TxtSinglePageAnchor mFirstPageAnchor = null;
    private TxtSinglePageAnchor mSecondPageAnchor = null;
    private volatile boolean mIsAssembled = false;
    /**
     * Created lazily by the first waiter under the object lock, and counted down by goAssembled
     * under the same lock. A waiter either sees the flag already set or is released by the
     * count-down.
     */
    private CountDownLatch mAssembled = null;
    private final TxtSinglePageAnchor mAsmPageAnchor;// 用来组装双页的单页位置
    private final TxtSinglePageAnchor mRefPageAnchor;
    private final long mPageOffset;

    /**
     * Builds the spread that lies offset spreads away from anchor, so the page offset is doubled.
     * For example, offset 3 from a strong anchor means that anchor's first page plus 6 pages. From
     * a weak anchor it reuses that anchor's reference page and adds to its offset: existing 4 with
     * offset -1 gives 2. This way chains of weak anchors share one reference instead of nesting.
     */
    protected TxtCouplePageAnchor(
            TxtTypesettingContext typesettingContext,
            TxtCouplePageAnchor anchor,
            long offset) {
        mTypesettingContext = typesettingContext;
        if (anchor.getIsStrong()) {
            // 如果是强位置，那么采用他的第一个位置是准确的。
            mRefPageAnchor = anchor.getFirstPageAnchor();
            mPageOffset = 2 * offset;
        } else {
            // 如果是弱位置，那么沿用它的参考位置，并累加偏移。
            mRefPageAnchor = anchor.mRefPageAnchor;
            mPageOffset = anchor.mPageOffset + 2 * offset;
        }
        mAsmPageAnchor = new TxtSinglePageAnchor(mTypesettingContext, mRefPageAnchor, mPageOffset);
    }

    /**
     * Uses the reference page and page offset exactly as given, without doubling.
     */
    protected TxtCouplePageAnchor(
            TxtTypesettingContext typesettingContext,
            TxtSinglePageAnchor refPageAnchor,
            long pageOffset) {
        mTypesettingContext = typesettingContext;
        mRefPageAnchor = refPageAnchor;
        mPageOffset = pageOffset;
        mAsmPageAnchor = new TxtSinglePageAnchor(mTypesettingContext, mRefPageAnchor, mPageOffset);
    }

    protected TxtSinglePageAnchor getAssemblyPageAnchor() {
        return mAsmPageAnchor;
    }

    @Override
    public TxtSinglePageAnchor getFirstPageAnchor() {
        if (!waitForAssembled()) {
            return null;
        }
        return mFirstPageAnchor;
    }

    @Override
    public TxtSinglePageAnchor getSecondPageAnchor() {
        if (!waitForAssembled()) {
            return null;
        }
        return mSecondPageAnchor;
    }

    protected boolean isAssembled() {
        return mIsAssembled;
    }

    protected void goAssembled(TxtSinglePageAnchor asmAnchor) {
        // When the context reports a negative page count, the given page always starts the spread.
        // Otherwise its computed page index decides the pairing. An odd index, such as 5, makes it
        // the second page, with the page one before it as the first. An even or negative index,
        // such as 4, makes it the first page, with the next page as the second.
        if (mTypesettingContext.getPageCount() < 0) {
            mFirstPageAnchor = asmAnchor;
            mSecondPageAnchor = new TxtSinglePageAnchor(mTypesettingContext, asmAnchor, 1);
        } else {
            TxtCharAnchor startAnchor = asmAnchor.getStartAnchor();
            long pageIndex = mTypesettingContext.calcPageIndex(startAnchor.getByteOffset());
            if (pageIndex >= 0 && pageIndex % 2 != 0) {
                mFirstPageAnchor = new TxtSinglePageAnchor(mTypesettingContext, asmAnchor, -1);
                mSecondPageAnchor = asmAnchor;
            } else {
                mFirstPageAnchor = asmAnchor;
                mSecondPageAnchor = new TxtSinglePageAnchor(mTypesettingContext, mFirstPageAnchor, 1);
            }
        }
        // Set only after both pages are stored. The count-down under the lock then wakes waiters
        // that created the latch before this point.
        mIsAssembled = true;
        synchronized (this) {
            if (null != mAssembled) {
                mAssembled.countDown();
            }
        }
    }

    @Override
    public TxtCharAnchor getStartAnchor() {
        if (!waitForAssembled()) {
            return null;
        }
        // The spread runs from the start of the first page to the end of the second page, which
        // getEndAnchor returns.
        return mFirstPageAnchor.getStartAnchor();
    }

    @Override
    public TxtCharAnchor getEndAnchor() {
        if (!waitForAssembled()) {
            return null;
        }
        return mSecondPageAnchor.getEndAnchor();
    }

    @Override
    public boolean getIsValid() {
        // 强Anchor始终有效，
        // 弱Anchor随排版内容失效。
        return getIsWeak() ? mTypesettingContext.mIsValid : true;
    }

    // 未组装或任意一页为弱位置时，双页位置为弱位置。
    @Override
    public boolean getIsWeak() {
        return !mIsAssembled ? true : mFirstPageAnchor.getIsWeak() || mSecondPageAnchor.getIsWeak();
    }

    @Override
    public boolean getIsPermanent() {
        return getIsStrong() && mFirstPageAnchor.getIsPermanent() && mSecondPageAnchor.getIsPermanent();
    }


    @Override
    public boolean waitForStrong() {
        // Waits for assembly, then for each page in turn to turn strong, and returns false as soon
        // as any step fails.
        if (!waitForAssembled()) {
            return false;
        }
        if (!mFirstPageAnchor.waitForStrong()) {
            return false;
        }
        if (!mSecondPageAnchor.waitForStrong()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean waitForStrong(long timeout) {
        // One overall budget covers all three waits, and each later wait gets only the time left,
        // clamped at zero. For example, a timeout of 1000 ms with 700 ms spent on assembly leaves
        // 300 ms for the first page.
        long startTime = System.currentTimeMillis();
        if (!waitForAssembled(timeout)) {
            return false;
        }
        long assmTimeOut = Math.max(0, timeout - (System.currentTimeMillis() - startTime));
        if (!mFirstPageAnchor.waitForStrong(assmTimeOut)) {
            return false;
        }
        assmTimeOut = Math.max(0, timeout - (System.currentTimeMillis() - startTime));
        if (!mSecondPageAnchor.waitForStrong(assmTimeOut)) {
            return false;
        }
        return true;
    }

    private boolean waitForAssembled() {
        // Fast path that reads the volatile flag without taking the lock.
        if (mIsAssembled) {
            return true;
        }
        // Checks the flag again under the lock, so a latch is created only while the anchor is
        // unassembled, and all waiters share that one latch.
        synchronized (this) {
            if (mIsAssembled) {
                return true;
            }
            if (mAssembled == null) {
                mAssembled = new CountDownLatch(1);
            }
        }
        // 在排版内容有效且未被阻塞时，等待组装完成
        while (!mIsAssembled && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
            try {
                // Waits in one-second slices. Changes in context validity or blocking do not count
                // down the latch, so this is how the loop notices them within a second.
                mAssembled.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Interruption is ignored; the loop condition decides whether to keep waiting.
            }
        }

        // False when the loop stopped because the context went invalid or blocked before assembly.
        return mIsAssembled == true;
    }

    private boolean waitForAssembled(long timeout) {
        if (mIsAssembled) {
            return true;
        }
        synchronized (this) {
            if (mIsAssembled) {
                return true;
            }
            if (mAssembled == null) {
                mAssembled = new CountDownLatch(1);
            }
        }
        // 在排版内容有效且未被阻塞时，等待组装完成
        long startTime = System.currentTimeMillis();
        // A do-while runs at least one await even when the timeout is zero. The remaining time is
        // clamped at zero, so await returns at once once the budget is spent.
        do {
            try {
                mAssembled.await(Math.max(0, timeout - (System.currentTimeMillis() - startTime)), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Interruption is ignored; the loop condition decides whether to keep waiting.
            }
        } while (!mIsAssembled && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()
                && System.currentTimeMillis() - startTime < timeout);

        return mIsAssembled == true;
    }
}
