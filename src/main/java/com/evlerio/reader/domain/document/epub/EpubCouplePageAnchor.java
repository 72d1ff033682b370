/*
 * Anchors a two-page spread in an EPUB layout, starting from a single-page reference plus a page
 * offset. The spread stays unassembled until goAssembled receives the resolved single-page anchor
 * for that position. goAssembled decides which half of the spread that anchor fills and wakes any
 * waiting threads through a latch that is created only when needed. The page and char accessors
 * block until assembly and return null if the typesetting context turns invalid or blocked first.
 */
package com.evlerio.reader.domain.document.epub;

import com.evlerio.reader.domain.document.txt.CouplePageAnchor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class EpubCouplePageAnchor extends EpubPageAnchor implements CouplePageAnchor {
	private final EpubTypesettingContext mTypesettingContext;
	private final EpubSinglePageAnchor mRefPageAnchor;
	private final long mPageOffset;
	/**
	 * Single-page anchor at reference plus offset, exposed by getAssemblyPageAnchor so the
	 * position can be resolved and then passed back to goAssembled.
	 */
	private final EpubSinglePageAnchor mAsmPageAnchor;

	private EpubSinglePageAnchor mFirstPageAnchor = null;
	private EpubSinglePageAnchor mSecondPageAnchor = null;

	/**
	 * Volatile so the unlocked fast-path checks see assembly without taking the lock.
	 */
	private volatile boolean mIsAssembled = false;
	/**
	 * Created lazily under the object's lock by the first waiter, so goAssembled counts down only
	 * when some thread is actually waiting.
	 */
	private CountDownLatch mAssembled = null;

	protected EpubCouplePageAnchor(
			EpubTypesettingContext typesettingContext, EpubSinglePageAnchor refPageAnchor, long pageOffset) {
		mTypesettingContext = typesettingContext;
		mRefPageAnchor = refPageAnchor;
		mPageOffset = pageOffset;
		mAsmPageAnchor = new EpubSinglePageAnchor(mTypesettingContext, mRefPageAnchor, mPageOffset);
	}

	/**
	 * A spread covers two single pages, so the couple offset is doubled. From a strong couple it
	 * counts from that couple's resolved first page. From a weak one it adds to the stored offset:
	 * offset 1 on a weak couple at offset 4 gives 6.
	 */
	protected EpubCouplePageAnchor(EpubTypesettingContext typesettingContext, EpubCouplePageAnchor pageAnchor,
			long pageOffset) {
		mTypesettingContext = typesettingContext;
		if (pageAnchor.getIsStrong()) {
			mRefPageAnchor = pageAnchor.getFirstPageAnchor();
			mPageOffset = pageOffset * 2L;
		} else {
			mRefPageAnchor = pageAnchor.mRefPageAnchor;
			mPageOffset = pageAnchor.mPageOffset + pageOffset * 2L;
		}
		mAsmPageAnchor = new EpubSinglePageAnchor(mTypesettingContext, mRefPageAnchor, mPageOffset);
	}

	protected EpubSinglePageAnchor getAssemblyPageAnchor() {
		return mAsmPageAnchor;
	}

	@Override
	public EpubSinglePageAnchor getFirstPageAnchor() {
		if (!waitForAssembled()) {
			return null;
		}

		return mFirstPageAnchor;
	}

	@Override
	public EpubSinglePageAnchor getSecondPageAnchor() {
		if (!waitForAssembled()) {
			return null;
		}

		return mSecondPageAnchor;
	}

	protected boolean isAssembled() {
		return mIsAssembled;
	}

	/**
	 * With a negative page count no parity check is made and the given anchor becomes the first
	 * page. Otherwise an even or negative page index puts it first. An odd index, such as 7, puts
	 * it second, with offset -1 (page 6) as the first.
	 */
	protected void goAssembled(EpubSinglePageAnchor asmPageAnchor) {
		if (mTypesettingContext.getPageCount() < 0L) {
			mFirstPageAnchor = asmPageAnchor;
			mSecondPageAnchor = new EpubSinglePageAnchor(mTypesettingContext, asmPageAnchor, 1L);
		} else {
			EpubCharAnchor startAnchor = asmPageAnchor.getStartAnchor();
			long pageIndex =
					mTypesettingContext.calcPageIndex(startAnchor.getChapterIndex(), startAnchor.getParaIndex(), startAnchor.getAtomIndex());
			if (pageIndex < 0L || pageIndex % 2L == 0L) {
				mFirstPageAnchor = asmPageAnchor;
				mSecondPageAnchor = new EpubSinglePageAnchor(mTypesettingContext, asmPageAnchor, 1L);

			} else {
				mFirstPageAnchor = new EpubSinglePageAnchor(mTypesettingContext, asmPageAnchor, -1L);
				mSecondPageAnchor = asmPageAnchor;

			}
		}
		// Set only after both page fields are written, so any reader that sees true through the
		// volatile read also sees them.
		mIsAssembled = true;

		// Takes the same lock as the waiters, so a latch they create is either seen here or they
		// see the flag already set.
		synchronized (this) {
			if (mAssembled != null)
				mAssembled.countDown();
		}
	}

	@Override
	public EpubCharAnchor getStartAnchor() {
		if (!waitForAssembled()) {
			return null;
		}

		return mFirstPageAnchor.getStartAnchor();
	}

	@Override
	public EpubCharAnchor getEndAnchor() {
		if (!waitForAssembled()) {
			return null;
		}

		return mSecondPageAnchor.getEndAnchor();
	}

	/**
	 * A strong spread is always valid; a weak one follows the context's validity flag.
	 */
	@Override
	public boolean getIsValid() {
		if (getIsWeak()) {
			return mTypesettingContext.mIsValid;
		} else {
			return true;
		}
	}

	@Override
	public boolean getIsWeak() {
		// An unassembled spread has no page anchors yet, so it counts as weak.
		if (!mIsAssembled) {
			return true;
		}

		if (mFirstPageAnchor.getIsWeak() || mSecondPageAnchor.getIsWeak()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean getIsPermanent() {
		return (getIsStrong() && mFirstPageAnchor.getIsPermanent() && mSecondPageAnchor.getIsPermanent());
	}

	@Override
	public boolean waitForStrong() {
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
	public boolean waitForStrong(long millis) {
		// millis is one budget shared by all three waits. Each later wait gets what remains,
		// clamped at zero: with 1000 ms and assembly taking 300, the first page gets 700.
		long beginTime = System.currentTimeMillis();
		if (!waitForAssembled(millis)) {
			return false;
		}

		long elapsedTime = System.currentTimeMillis() - beginTime;
		if (!mFirstPageAnchor.waitForStrong(Math.max(0L, millis - elapsedTime))) {
			return false;
		}

		elapsedTime = System.currentTimeMillis() - beginTime;
		if (!mSecondPageAnchor.waitForStrong(Math.max(0L, millis - elapsedTime))) {
			return false;
		}

		return true;
	}

	private boolean waitForAssembled() {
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

		// Waits in one-second slices so that a context becoming invalid or blocked ends the wait
		// even with no countdown; interrupts are swallowed and the loop goes on.
		while (!mIsAssembled && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()) {
			try {
				mAssembled.await(1L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}

		return mIsAssembled;
	}

	private boolean waitForAssembled(long millis) {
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

		// This waits at least once. The millis limit applies to the total wait.
		long deadline = System.currentTimeMillis() + millis;
		do {
			try {
				mAssembled.await(Math.max(0L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		} while (!mIsAssembled && mTypesettingContext.mIsValid && !mTypesettingContext.isBlocked()
				&& System.currentTimeMillis() < deadline);

		// False when the deadline passes or the context stops first without assembly.
		return mIsAssembled;
	}
}
