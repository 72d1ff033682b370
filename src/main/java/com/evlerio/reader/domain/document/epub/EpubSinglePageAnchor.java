/*
 * Represents one page of an EPUB that starts out weak and becomes strong once goStrong supplies
 * its start and end character anchors. A weak page is known only by a reference: a chapter with a
 * byte position, a paragraph and atom index, a portion id, or another page anchor, plus a page
 * offset. getStartAnchor and getEndAnchor block in waitForStrong until goStrong runs, the
 * typesetting context becomes invalid, or the context reports itself blocked. Threads share the
 * volatile mIsWeak flag and a one-shot latch that is created lazily under the anchor's own
 * monitor.
 */
package com.evlerio.reader.domain.document.epub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EpubSinglePageAnchor extends EpubPageAnchor {
    private final EpubTypesettingContext mTypesettingContext;
    /**
     * Set only when this anchor is built from a page anchor that is not yet strong; every other
     * constructor leaves it null.
     */
    protected final EpubSinglePageAnchor mRefAnchor;
    
    protected final long mRefChapterIndex;
    /**
     * NaN for every constructor except the byte-position one.
     */
    protected final float mRefBytePosition;
    protected final String mRefPortionId;
    protected final long mRefParaIndex;
    protected final long mRefAtomIndex;
    
    /**
     * Pages counted from the reference position. Chained weak anchors add their offsets together.
     */
    protected final long mPageOffset;
    
    /**
     * Written by goStrong, and set false up front by the character-anchor constructor. Being
     * volatile lets waiters poll it without taking the lock.
     */
    private volatile boolean mIsWeak = true;
    private EpubCharAnchor mStartAnchor = null;
    private EpubCharAnchor mEndAnchor = null;
    /**
     * Created by the first waiter while holding the monitor. goStrong counts it down only if it
     * already exists.
     */
    private CountDownLatch mGoStrong = null;
    
    // 内部构造函数，按字节位置定位到章节首页
    protected EpubSinglePageAnchor(EpubTypesettingContext typesettingContext, long refChapterIndex, float refBytePosition) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        
        mRefChapterIndex = refChapterIndex;
        mRefBytePosition = refBytePosition;
        mRefPortionId = "";
        mRefParaIndex = 0;
        mRefAtomIndex = 0;
        
        mPageOffset = 0;
    }

    // 内部构造函数，按内容位置定位到页
    protected EpubSinglePageAnchor(EpubTypesettingContext typesettingContext, long refChapterIndex, long refParaIndex, long refAtomIndex, long pageOffset) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        
        mRefChapterIndex = refChapterIndex;
        mRefBytePosition = Float.NaN;
        mRefPortionId = "";
        mRefParaIndex = refParaIndex;
        mRefAtomIndex = refAtomIndex;
        
        mPageOffset = pageOffset;
    }

    // 内部构造函数，按内容位置定位到页
    protected EpubSinglePageAnchor(EpubTypesettingContext typesettingContext, long refChapterIndex, String refPortionId, long pageOffset) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        
        mRefChapterIndex = refChapterIndex;
        mRefBytePosition = Float.NaN;
        mRefPortionId = refPortionId;
        mRefParaIndex = 0;
        mRefAtomIndex = 0;
        
        mPageOffset = pageOffset;
    }

    // 内部构造函数，按字符位置定位到页
    protected EpubSinglePageAnchor(EpubTypesettingContext typesettingContext, EpubCharAnchor refCharAnchor, EpubCharAnchor refEndAnchor) {
        mTypesettingContext = typesettingContext;
        mRefAnchor = null;
        
        mRefChapterIndex = refCharAnchor.getChapterIndex();
        mRefBytePosition = Float.NaN;
        mRefPortionId = "";
        mRefParaIndex = refCharAnchor.getParaIndex();
        mRefAtomIndex = refCharAnchor.getAtomIndex();
        
        mPageOffset = 0;
        
        mStartAnchor = refCharAnchor;
        mEndAnchor = refEndAnchor;
        mIsWeak = false; // 起止位置已知，可直接定位
    }

    // 内部构造函数，按页锚定位到页
    protected EpubSinglePageAnchor(EpubTypesettingContext typesettingContext, EpubSinglePageAnchor refPageAnchor, long pageOffset) {
        mTypesettingContext = typesettingContext;
        // A strong reference is flattened to its start character position, so the new anchor no
        // longer depends on it. A weak reference is kept and the offsets are summed, e.g. a
        // reference offset of 2 plus a pageOffset of 3 gives 5 pages from the reference's own
        // position.
        if (refPageAnchor.getIsStrong()) {
            mRefAnchor = null;
            
            mRefChapterIndex = refPageAnchor.getStartAnchor().getChapterIndex();
            mRefBytePosition = Float.NaN;
            mRefPortionId = "";
            mRefParaIndex = refPageAnchor.getStartAnchor().getParaIndex();
            mRefAtomIndex = refPageAnchor.getStartAnchor().getAtomIndex();
            
            mPageOffset = pageOffset;
        } else {
            mRefAnchor = refPageAnchor;
            
            mRefChapterIndex = mRefAnchor.mRefChapterIndex;
            mRefBytePosition = refPageAnchor.mRefBytePosition;
            mRefPortionId = mRefAnchor.mRefPortionId;
            mRefParaIndex = mRefAnchor.mRefParaIndex;
            mRefAtomIndex = mRefAnchor.mRefAtomIndex;
            mPageOffset = mRefAnchor.mPageOffset + pageOffset;
        }
    }
    
    public EpubTypesettingContext getTypesettingContext() {return mTypesettingContext;}
    /**
     * Both getters return null when waitForStrong gives up because the context became invalid or
     * blocked first.
     */
    @Override public EpubCharAnchor getStartAnchor() {if (!waitForStrong()) {return null;} else {return mStartAnchor;}}
    @Override public EpubCharAnchor getEndAnchor() {if (!waitForStrong()) {return null;} else {return mEndAnchor;}}
    
    /**
     * A strong anchor counts as valid regardless of the context; a weak one is only as valid as
     * its context.
     */
    @Override public boolean getIsValid() {return mIsWeak ? mTypesettingContext.mIsValid : true;}
    
    @Override public boolean getIsWeak() {return mIsWeak;}
    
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
        
        // Waits in one-second slices so that invalidation or blocking of the context is noticed
        // even without a countDown. Interrupts are swallowed and the loop simply continues.
        while (mIsWeak && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
            try {
                mGoStrong.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException ex) {
            }
        }
        
        return !mIsWeak;
    }
    
    @Override
    public boolean waitForStrong(long timeout) {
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
        
        // Waits at least once, until strong, invalid, blocked or the timeout has passed in total.
        long deadline = System.currentTimeMillis() + timeout;
        do {
            try {
                // Math.max keeps the wait non-negative once the deadline has passed. A timeout of
                // 0 still makes one immediate await.
                mGoStrong.await(Math.max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
            }
        } while (mIsWeak && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()
                && System.currentTimeMillis() < deadline);
        
        return !mIsWeak;
    }
    
    /**
     * The anchors are assigned before the volatile write to mIsWeak, so any thread that reads
     * mIsWeak as false also sees them.
     */
    protected void goStrong(EpubCharAnchor startAnchor, EpubCharAnchor endAnchor) {
        mStartAnchor = startAnchor;
        mEndAnchor = endAnchor;
        mIsWeak = false;
        
        // Counting down under the monitor pairs with the waiter's locked double-check: either the
        // waiter sees mIsWeak false, or its latch gets released.
        synchronized (this) {
            if (mGoStrong != null) {
                mGoStrong.countDown();
            }
        }
    }
}
