/*
 * Presents a MOBI book opened through MobiEngine as a pageable Document, with page anchors, page
 * drawables, pagination progress and text search. Each distinct set of layout parameters gets its
 * own typesetting context, queued in mTypesettingContextList: a dedicated typesetting thread
 * serves the head of the queue, while callers always work against the tail. An observing thread
 * hands finished typesetting requests back to their anchors and listeners, and retires the head
 * once a newer context exists and nothing still uses the head. open must be called first: it
 * starts the typesetting thread, which opens the content and only then starts the observing
 * thread. breakTypesetting queues a stop marker that makes both threads exit, after which the
 * document is closed; searches run one at a time on a single-thread executor.
 */
package com.evlerio.reader.domain.document.mobi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.MainThread;
import com.evlerio.kernel.mobilib.DkmBook;
import com.evlerio.kernel.mobilib.DkmChapter;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.AudioText;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.ComicThread;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.EmbeddedStream;
import com.evlerio.reader.domain.document.FindTextMatch;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.FootnoteStyle;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.TypesettingContext;
import com.evlerio.reader.domain.document.WritingDirection;
import com.evlerio.reader.domain.document.WritingType;
import com.ebook.parselib.data.SearchTextMatch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MobiDocument extends Document implements PageListener {
	/**
	 * Content attached to the context the typesetting thread is serving; it is written only by
	 * that thread, replaced when the active context carries other content, and released in
	 * doCloseDocument.
	 */
	private MobiContent mMobiContent = null;
	/**
	 * Head is the context being typeset and tail is the one callers see; open adds the first entry
	 * and the list stays non-empty afterwards. Every access is made under synchronized(this).
	 */
	private final LinkedList<MobiTypesettingContext> mTypesettingContextList = new LinkedList<MobiTypesettingContext>();
	/**
	 * Wakes the typesetting thread: released on a new layout, on breakTypesetting and when the
	 * head context is retired, and also handed to every context.
	 */
	private final Semaphore mDoTypesetting = new Semaphore(0);
	/**
	 * Wakes the observing thread. The typesetting thread releases it before and after each request
	 * and whenever it goes idle; retiring a context drains it.
	 */
	private final Semaphore mDoObserving = new Semaphore(0);
	/**
	 * True only while doTypesetting runs; during that time the observing thread polls every 10 ms
	 * instead of blocking.
	 */
	private boolean mIsTypesetting = false;
	/**
	 * Time of the last typesetting activity; background pretypesetting waits until more than 2000
	 * ms have passed since this value.
	 */
	private long mLastTypesettingTime = 0;
	private final Thread mTypesettingThread;
	private final Thread mObservingThread;

	/**
	 * Layout used for the first context. The typesetting loop compares it by identity, so no
	 * pretypesetting happens until setLayoutParams has supplied a different object.
	 */
	private final MobiLayoutParams mInitialLayoutParams;
	private MobiRenderParams mRenderParams;

	private final MobiDocumentCallback mMobiCallback;

	/**
	 * Runs search tasks one after another; doCloseDocument shuts it down, and doFindText checks
	 * for that before submitting.
	 */
	private final ExecutorService mAsyncOperationExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Builds both worker threads without starting them: open starts the typesetting thread, and
	 * that thread starts the observing thread only after the content has opened.
	 */
	public MobiDocument(String path, MobiDocumentCallback callback) {
		Debugger.get().assertTrue(checkAccess());
		mMobiCallback = callback;
		mInitialLayoutParams = new MobiLayoutParams();
		mRenderParams = new MobiRenderParams();
		mTypesettingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				typesettingThreadCore();
			}
		});
		mObservingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				observingThreadCore();
			}
		});
	}
	
	private static final int CHAR_COUNT_PER_LOGICAL_PAGE = 64;

	/**
	 * Static factory; the observing thread also uses it to turn a request result's paragraph,
	 * element and char indices into anchors.
	 */
	public static MobiCharAnchor getPointAnchor(int paraIndex, int elementIndex,
			int charIndex) {
		return new MobiCharAnchor(paraIndex, elementIndex, charIndex);
	}

	public MobiTextAnchor getTextAnchor(MobiCharAnchor startAnchor,
			MobiCharAnchor endAnchor) {
		return new MobiTextAnchor(startAnchor, endAnchor);
	}

	@Override
	public TextAnchor getEmptyTextAnchor() {
		return new MobiTextAnchor();
	}

	@Override
	public File getContentFile() {
		Debugger.get().assertTrue(checkAccess());
		// waitForOpen returning false means the content is not available, so null is returned
		// instead of touching mMobiContent.
		if (!waitForOpen()) {
			return null;
		}
		return mMobiContent.getContentFile();
	}

	@Override
	public long getContentBytes() {
		Debugger.get().assertTrue(checkAccess());
		if (!waitForOpen()) {
			return 0;
		}
		return mMobiContent.getContentBytes();
	}

	@Override
	public WritingType getWritingType() {
		Debugger.get().assertTrue(checkAccess());
		return WritingType.NORMAL;
	}

	@Override
	public WritingDirection getCharDirection() {
		Debugger.get().assertTrue(checkAccess());
		return WritingDirection.LEFT_TO_RIGHT;
	}

	@Override
	public WritingDirection getLineDirection() {
		Debugger.get().assertTrue(checkAccess());
		return WritingDirection.TOP_TO_BOTTOM;
	}

	@Override
	public FootnoteStyle getFootnoteStyle() {
		Debugger.get().assertTrue(checkAccess());
		return FootnoteStyle.NONE;
	}

	/**
	 * Reads the tail context, so the count reflects the newest layout even while older contexts
	 * are still queued ahead of it.
	 */
	@Override
	public long getPageCount() {
		Debugger.get().assertTrue(checkAccess());
		synchronized (this) {
			return mTypesettingContextList.getLast().getPageCount();
		}
	}

	@Override
	public int getIntrinsicPageCount() {
		Debugger.get().assertTrue(checkAccess());
		return 0;
	}

	@Override
	public float getPretypesettingProgress() {
		Debugger.get().assertTrue(checkAccess());
		if (!waitForOpen()) {
			return 0;
		}
		MobiTypesettingContext tc = getLastTypesettingContext();
		MobiContent content = tc.getAttachedContent();
		if (content == null)
			return 0;
		long typesettingParaCount = tc.mTypesettedParaCount;
		long allParaCount = content.getParaCount();
		// Percentage of paragraphs typeset under the newest layout, for example 250 of 1000
		// paragraphs gives 25.0.
		return ((float) typesettingParaCount / allParaCount) * 100;
	}

	@Override
	public MobiContentTable getContentTable() {
		Debugger.get().assertTrue(checkAccess());
		if (!waitForOpen()) {
			return null;
		}
		return (MobiContentTable) mMobiContent.getContentTable();
	}

	@Override
	public DocOpenParams getOpenParams() {
		Debugger.get().assertTrue(checkAccess());
		MobiTypesettingContext tc = getLastTypesettingContext();
		return tc == null ? null : tc.getOpenParams();
	}

	@Override
	public boolean isLayoutPending() {
		Debugger.get().assertTrue(checkAccess());
		synchronized (this) {
			// More than one entry means the head still differs from the tail, so the newest layout
			// has not been taken up yet.
			return mTypesettingContextList.size() > 1;
		}
	}

	@Override
	public boolean isLayoutBlocked() {
		Debugger.get().assertTrue(checkAccess());
		return getLastTypesettingContext().isBlocked();
	}

	@Override
	public DocLayoutParams getLayoutParams() {
		Debugger.get().assertTrue(checkAccess());
		synchronized (this) {
			return mTypesettingContextList.getLast().getLayoutParams();
		}
	}

	@Override
	public void setLayoutParams(DocLayoutParams layoutParams) {
		Debugger.get().assertTrue(checkAccess());
		synchronized (this) {
			MobiTypesettingContext tc = getLastTypesettingContext();
			// A new context is queued only when the parameters differ; it keeps the tail's open
			// params and wraps the caller's params in a new MobiLayoutParams built from them.
			if (!tc.getLayoutParams().equals(layoutParams)) {
				tc = new MobiTypesettingContextImpl(tc.getOpenParams(),
						new MobiLayoutParams((MobiLayoutParams) layoutParams),
						mDoTypesetting);
				mTypesettingContextList.addLast(tc);
			}
		}
		// Released even when nothing was queued, which just wakes the typesetting thread for one
		// extra loop pass.
		mDoTypesetting.release();
	}

	@Override
	public MobiRenderParams getRenderParams() {
		Debugger.get().assertTrue(checkAccess());
		return mRenderParams;
	}

	@Override
	public void setRenderParams(DocRenderParams renderParams) {
		Debugger.get().assertTrue(checkAccess());
		mRenderParams = (MobiRenderParams) renderParams;
	}

	@Override
	public boolean hasAudioText() {
		Debugger.get().assertTrue(checkAccess());
		return false;
	}

	@Override
	public AudioText[] getAudioTexts() {
		Debugger.get().assertTrue(checkAccess());
		return null;
	}

	@Override
	public void open(DocOpenParams openParams) {
		Debugger.get().assertFalse(mClosed);
		if (mClosed) {
			return;
		}
		// Only the first call does anything: once the thread has left the NEW state, later calls
		// return without queuing another context.
		if (mTypesettingThread.getState() == Thread.State.NEW) {
			MobiTypesettingContext typesettingContext = new MobiTypesettingContextImpl(
					(MobiOpenParams) openParams, mInitialLayoutParams,
					mDoTypesetting);
			mTypesettingContextList.addLast(typesettingContext);

			mTypesettingThread.start();
		}
	}

	@Override
	public float getPagePosition(PageAnchor pageAnchor) {
		final int totalParaNum = MobiEngine.get().getParaLength();
		final int paraIndex = ((MobiPageAnchor) pageAnchor).getStartAnchor()
				.getParaIndex();
		float position;
		if (!isLastPageAnchor(pageAnchor)) {
			// Position is the share of paragraphs before the page start, for example paragraph 30
			// of 120 gives 25.0; the last page is pinned to 100.
			position = 1.0f * paraIndex / totalParaNum * 100;
		} else {
			position = 100.0f;
		}
		return position;
	}

	@Override
	public long getPageIndex(PageAnchor pageAnchor) {
		// The anchor must first get a typesetting request queued and then be resolved;
		// waitForStrong blocks until that happens, and -1 is returned when either step fails.
		if (makeAnchorStrong(pageAnchor) && pageAnchor.waitForStrong()) {
			final MobiCharAnchor startAnchor = ((MobiCharAnchor) pageAnchor
					.getStartAnchor());
			long pageIndex = getLastTypesettingContext().binarySearchZLTextPage(
					startAnchor.getParaIndex(),
					startAnchor.getElementIndex(), startAnchor.getCharIndex());
			return pageIndex;
		}
		return -1;
	}

	@Override
	public long getPageIndex(PointAnchor pointAnchor) {
		MobiCharAnchor mobiPointAnchor = (MobiCharAnchor) pointAnchor;
		// Unlike the page overload, this searches the tail context's pagination directly without
		// queuing any typesetting request.
		long pageIndex = getLastTypesettingContext().binarySearchZLTextPage(
				mobiPointAnchor.getParaIndex(),
				mobiPointAnchor.getElementIndex(),
				mobiPointAnchor.getCharIndex());
		return pageIndex;
	}

	@Override
	public long getIntrinsicPageIndex(PageAnchor pageAnchor) {
		Debugger.get().assertTrue(checkAccess());
		return -1;
	}

	@Override
	public long getIntrinsicPageIndex(PointAnchor pointAnchor) {
		Debugger.get().assertTrue(checkAccess());
		return -1;
	}

	@Override
	public MobiCharAnchor getLeadingPointAnchor() {
		return getPointAnchor(0, 0, 0);
	}

	@Override
	public PageAnchor getCouplePageAnchor(PageAnchor pageAnchor) {
		Debugger.get().assertTrue(checkAccess());
		MobiTypesettingContext lastTc = getLastTypesettingContext();
		MobiCouplePageAnchor anchor1;
		// A couple anchor is rebased onto the tail context with offset 0; a weak single anchor
		// from an older context must first get a typesetting request queued, otherwise null is
		// returned.
		if (pageAnchor instanceof MobiCouplePageAnchor) {
			return (MobiCouplePageAnchor) getPageAnchor(
					(MobiCouplePageAnchor) pageAnchor, 0);
		} else if (pageAnchor instanceof MobiSinglePageAnchor) {
			MobiSinglePageAnchor anchor = (MobiSinglePageAnchor) pageAnchor;
			MobiTypesettingContext tc = anchor.getTypesettingContext();
			if (!anchor.getIsStrong() && tc != lastTc
					&& !makeAnchorStrong(anchor)) {
				return null;
			}
			anchor1 = new MobiCouplePageAnchor(lastTc, anchor, 0L);
			return anchor1;
		}
		return null;
	}

	@Override
	public Anchor getPermanentAnchor(Anchor anchor) {
		Debugger.get().assertTrue(checkAccess());
		return anchor;
	}

	@Override
	public MobiTextAnchor getTextAnchor(CharAnchor startAnchor,
			CharAnchor endAnchor) {
		Debugger.get().assertTrue(checkAccess());
		return getTextAnchor(((MobiCharAnchor) startAnchor),
				((MobiCharAnchor) endAnchor));
	}

	@Override
	public MobiPageAnchor getSinglePageAnchor(PageAnchor pageAnchor) {
		Debugger.get().assertTrue(checkAccess());
		if (pageAnchor instanceof MobiCouplePageAnchor) {
			// The couple's underlying single anchor is rebased onto the tail context at offset 0.
			MobiPageAnchor pageAnchor1 = ((MobiCouplePageAnchor)pageAnchor).getAssemblyPageAnchor();
			return (MobiPageAnchor) getPageAnchor(pageAnchor1, 0);
		} else if (pageAnchor instanceof MobiSinglePageAnchor) {
			return (MobiPageAnchor) getPageAnchor(
					(MobiSinglePageAnchor) pageAnchor, 0);
		}
		return null;
	}

	@Override
	public MobiSinglePageAnchor getSinglePageAnchor(long pageIndex) {
		Debugger.get().assertTrue(checkAccess());
		MobiTypesettingContext lastTc = getLastTypesettingContext();
		// Only the page index is set; the char position is left at 0,0,0 for the tail context to
		// resolve.
		return new MobiSinglePageAnchor(lastTc, 0, 0, 0, pageIndex);
	}

	@Override
	public MobiPageAnchor getSinglePageAnchor(PointAnchor pointAnchor) {
		Debugger.get().assertTrue(checkAccess());
		MobiTypesettingContext lastTc = getLastTypesettingContext();
		MobiCharAnchor mobiCharAnchor = (MobiCharAnchor) pointAnchor;
		return new MobiSinglePageAnchor(lastTc, mobiCharAnchor.getParaIndex(),
				mobiCharAnchor.getElementIndex(), mobiCharAnchor.getCharIndex(), 0L);
	}

	@Override
	public MobiPageAnchor getNextPageAnchor(PageAnchor pageAnchor) {
		Debugger.get().assertTrue(checkAccess());
		return (MobiPageAnchor) getPageAnchor(pageAnchor, 1);
	}

	@Override
	public MobiPageAnchor getPrevPageAnchor(PageAnchor pageAnchor) {
		Debugger.get().assertTrue(checkAccess());
		return (MobiPageAnchor) getPageAnchor(pageAnchor, -1);
	}
	
	@Override
	public PageAnchor getPageAnchor(PageAnchor pageAnchor, int offset) {
		Debugger.get().assertTrue(checkAccess());
		
		// Every result is built against the tail context, with offset 1 for next, -1 for previous
		// and 0 for the same page. A weak anchor from an older context must get a typesetting
		// request queued first, and null comes back if its context has already been invalidated.
		MobiTypesettingContext lastTc = getLastTypesettingContext();
		if (pageAnchor instanceof MobiCouplePageAnchor) {
			MobiCouplePageAnchor anchor = (MobiCouplePageAnchor) pageAnchor;
			MobiTypesettingContext tc = anchor.getAssemblyPageAnchor().getTypesettingContext();
			if (!anchor.getIsStrong() && tc != lastTc
					&& !makeAnchorStrong(anchor)) {
				return null;
			}
			return new MobiCouplePageAnchor(lastTc, anchor, offset);
		} else if (pageAnchor instanceof MobiSinglePageAnchor) {
			MobiSinglePageAnchor anchor = (MobiSinglePageAnchor) pageAnchor;
			MobiTypesettingContext tc = anchor.getTypesettingContext();
			if (!anchor.getIsStrong() && tc != lastTc
					&& !makeAnchorStrong(anchor)) {
				return null;
			}
			return new MobiSinglePageAnchor(lastTc, (MobiSinglePageAnchor)pageAnchor, offset);
		}
		return null;
	}

	@Override
	public boolean isFirstPageAnchor(PageAnchor pageAnchor) {
		Debugger.get().assertTrue(checkAccess());
		return isFirstPageAnchor((MobiSinglePageAnchor) pageAnchor);
	}

	private boolean isFirstPageAnchor(MobiSinglePageAnchor mobiPageAnchor) {
		MobiTypesettingContext typesettingContext = getLastTypesettingContext();
		int pageIndex = calcPageIndex(mobiPageAnchor, typesettingContext);
		// Any index at or below zero counts as the first page.
		return pageIndex <= 0;
	}

	private int calcPageIndex(MobiSinglePageAnchor mobiPageAnchor,
			MobiTypesettingContext typesettingContext) {
		return typesettingContext.binarySearchZLTextPage(
				mobiPageAnchor.getStartAnchor().getParaIndex(),
				mobiPageAnchor.getStartAnchor().getElementIndex(),
				mobiPageAnchor.getStartAnchor().getCharIndex());
	}

	@Override
	public boolean isLastPageAnchor(PageAnchor pageAnchor) {
		return isLastPageAnchor((MobiSinglePageAnchor) pageAnchor);
	}

	private boolean isLastPageAnchor(MobiSinglePageAnchor mobiPageAnchor) {
		MobiTypesettingContext typesettingContext = getLastTypesettingContext();
		// The last page is only known once the whole book is typeset. For example, with 300
		// typeset pages, only index 299 returns true; before that point the result is always
		// false.
		if (typesettingContext.isTypesetted) {
			int pageIndex = calcPageIndex(mobiPageAnchor, typesettingContext);
			return pageIndex == (typesettingContext.mTypesettedPageCount - 1);
		}
		return false;
	}

	@Override
	public boolean makeAnchorStrong(Anchor anchor) {
		Debugger.get().assertTrue(checkAccess());
		// Invalid anchors fail, and already strong ones succeed at once. Otherwise a request is
		// queued on the anchor's own context, and true then means queued rather than resolved, so
		// callers wait with waitForStrong.
		if (anchor.getIsValid()) {
			if (anchor.getIsStrong())
				return true;
		} else {
			return false;
		}
		if (anchor instanceof MobiCouplePageAnchor) {
			MobiCouplePageAnchor coupleAnchor = (MobiCouplePageAnchor) anchor;
			MobiTypesettingContext anchorTypesettingContext = coupleAnchor.getAssemblyPageAnchor()
					.getTypesettingContext();
			// Holding the document lock keeps the observing thread from retiring this context
			// between the mIsValid check and the enqueue, because retiring clears mIsValid under
			// the same lock.
			synchronized (this) {
				if (anchorTypesettingContext.mIsValid) {
					anchorTypesettingContext.addTypesettingRequest(coupleAnchor, null);
				} else {
					return false;
				}
			}
		}
		if (anchor instanceof MobiSinglePageAnchor) {
			MobiSinglePageAnchor singleAnchor = (MobiSinglePageAnchor) anchor;
			MobiTypesettingContext anchorTypesettingContext = singleAnchor
					.getTypesettingContext();
			synchronized (this) {
				if (anchorTypesettingContext.mIsValid) {
					anchorTypesettingContext.addTypesettingRequest(singleAnchor, null);
				} else {
					return false;
				}
			}
		}
		// Anchors that are neither couple nor single page anchors reach here with no request
		// queued.
		return true;
	}

	@Override
	public PageDrawable getPageDrawable(PageAnchor pageAnchor,
			DocRenderParams renderParams) {
		Debugger.get().assertTrue(checkAccess());

		// A null renderParams falls back to the document's current render parameters. The result
		// of makeAnchorStrong is ignored, so the drawable may be created before its anchor is
		// resolved.
		MobiRenderParams mobiRenderParams = renderParams == null ? getRenderParams()
				: (MobiRenderParams) renderParams;
		makeAnchorStrong(pageAnchor);
		MobiTypesettingContext lastTc = getLastTypesettingContext();
		if (pageAnchor instanceof MobiCouplePageAnchor) {
			MobiCouplePageAnchor coupleAnchor = (MobiCouplePageAnchor) pageAnchor;
			return new MobiCouplePageDrawable(lastTc, coupleAnchor,
					mobiRenderParams, mPageCache, this);
		} else if (pageAnchor instanceof MobiSinglePageAnchor) {
			MobiSinglePageAnchor singleAnchor = (MobiSinglePageAnchor) pageAnchor;
			return new MobiSinglePageDrawable(lastTc, singleAnchor,
					mobiRenderParams, mPageCache, this);
		}
		return null;
	}

	@Override
	public MobiPageDrawable[] getPageDrawables(PageAnchor[] pageAnchors) {
		Debugger.get().assertTrue(checkAccess());

		MobiTypesettingContext lastTc = getLastTypesettingContext();
		MobiPageDrawable[] pageDrawables = new MobiPageDrawable[pageAnchors.length];
		// Anchors are processed from last to first while holding the tail context's lock. This
		// batch always uses mRenderParams, and an entry stays null when its anchor is neither
		// couple nor single.
		synchronized (lastTc) {
			for (int i = pageDrawables.length - 1; i >= 0; i--) {
				PageAnchor pageAnchor = pageAnchors[i];
				makeAnchorStrong(pageAnchor);
				pageDrawables[i] = null;
				if (pageAnchors[i] instanceof MobiCouplePageAnchor) {
					MobiCouplePageAnchor coupleAnchor = (MobiCouplePageAnchor) pageAnchor;
					pageDrawables[i] = new MobiCouplePageDrawable(lastTc,
							coupleAnchor, mRenderParams, mPageCache, this);
				}
				if (pageAnchors[i] instanceof MobiSinglePageAnchor) {
					MobiSinglePageAnchor singleAnchor = (MobiSinglePageAnchor) pageAnchor;
					pageDrawables[i] = new MobiSinglePageDrawable(lastTc,
							singleAnchor, mRenderParams, mPageCache, this);
				}
			}
		}
		return pageDrawables;
	}

	@Override
	public FindTextResult findText(PointAnchor pointAnchor, String text,
			int maxMatchCount) {
		Debugger.get().assertTrue(checkAccess());
		// Find first.
		MobiContent mobiContent = mMobiContent;
		// Balanced by releaseRef in the search task.
		mobiContent.acquireRef();
		return doFindText(mobiContent, true, text, maxMatchCount);
	}

	@Override
	public FindTextResult findNext(FindTextResult lastFindResult,
			int maxMatchCount) {
		Debugger.get().assertTrue(checkAccess());

		// An earlier result with no matches ends the search at once, returning an empty result
		// without running any task.
		if (lastFindResult.mMatches.length < 1) {
			return new FindTextResult(lastFindResult.mText);
		}

		// Find next.
		MobiContent mobiContent = mMobiContent;
		mobiContent.acquireRef();

		FindTextMatch lastMatch = lastFindResult.mMatches[lastFindResult.mMatches.length - 1];
		
		// Passing reSearch as false continues the engine's ongoing search, so where the search
		// resumes comes from engine state and not from the previous result.
		return doFindText(mobiContent, false, lastFindResult.mText,
				maxMatchCount);
	}

	@Override
	protected void breakTypesetting() {
		synchronized (this) {
			// A context marked as after-last makes the typesetting thread stop.
			MobiTypesettingContext breakerTc = new MobiTypesettingContextImpl(
					getLastTypesettingContext().getOpenParams(),
					new MobiLayoutParams(), mDoTypesetting);
			breakerTc.mIsAfterLast = true;
			mTypesettingContextList.add(breakerTc);
		}
		mDoTypesetting.release();
	}

	@Override
	public void onPageTypesetted(Document doc, PageDrawable pageDrawable) {
		notifyPageTypesetted(pageDrawable);
	}

	@Override
	public void onPageRenderFailed(Document doc, PageDrawable pageDrawable) {
		notifyPageRenderFailed(pageDrawable);
	}
	
	/**
	 * Returns the result object at once; its run method fills mMatches on the executor and then
	 * calls notifyFindTextCompleted. If the executor is already shut down, the result is completed
	 * right away with no matches.
	 */
	private MobiFindTextResult doFindText(final MobiContent mobiContent, final boolean reSearch,
			final String keyword, final int maxMatchCount) {
		MobiFindTextResult findTextResult = new MobiFindTextResult(keyword) {
			@Override
			public void run() {
					if (reSearch)
						MobiEngine.get().search(keyword,
								false);
					
					ArrayList<SearchTextMatch> searchTextMatches = MobiEngine.get()
							.searchSpliceResult(maxMatchCount);
					ArrayList<FindTextMatch> findTextMatches = new ArrayList<FindTextMatch>();
					for(int i = 0; i < searchTextMatches.size(); i++) {
						SearchTextMatch searchTextMatch = searchTextMatches
								.get(i);
						FindTextMatch textMatch = new FindTextMatch();
						// The engine offset is stored as the element index, and the end is that
						// offset plus the keyword length. For example, "cat" at offset 12 in
						// paragraph 5 gives anchors (5,12,0) to (5,15,0).
						int startParaIdx = searchTextMatch.paraIdx;
						int startElementIdx = searchTextMatch.offset;
						int endParaIdx = searchTextMatch.paraIdx;
						int endElementIdx = searchTextMatch.offset
								+ keyword.length();
						MobiCharAnchor startAnchor = new MobiCharAnchor(
								startParaIdx, startElementIdx, 0);
						MobiCharAnchor endAnchor = new MobiCharAnchor(
								endParaIdx, endElementIdx, 0);
						textMatch.mTextAnchor = new MobiTextAnchor(startAnchor,
								endAnchor);
						
						textMatch.mSnippetText = searchTextMatch.mSnippetText;
						textMatch.mStartPosInSnippet = searchTextMatch.mStartPosInSnippet;
						textMatch.mEndPosInSnippet = searchTextMatch.mEndPosInSnippet;
						findTextMatches.add(textMatch);
					}
					mMatches = findTextMatches.toArray(new FindTextMatch[] {});
					notifyFindTextCompleted(this);
					// Balances the acquireRef taken by findText or findNext, and runs after the
					// listeners have been notified.
					mobiContent.releaseRef();

			}
		};

		if (mAsyncOperationExecutor.isShutdown()) {
			findTextResult.mMatches = new FindTextMatch[0];
			notifyFindTextCompleted(findTextResult);
		} else {
			mAsyncOperationExecutor.execute(findTextResult);
		}

		return findTextResult;
	}

	private void observingThreadCore() {
		while (true) {
			try {
				// While a request is being typeset the thread wakes every 10 ms to pass on
				// finished results promptly; otherwise it sleeps until released.
				if (mIsTypesetting) {
					mDoObserving.tryAcquire(
							10, TimeUnit.MILLISECONDS);
				} else {
					mDoObserving.acquireUninterruptibly();
				}
			} catch (InterruptedException e) {
			}

			final MobiTypesettingContextImpl typesettingContext;
			final boolean hasNextTypesettingContext;
			synchronized (this) {
				typesettingContext = (MobiTypesettingContextImpl) mTypesettingContextList
						.getFirst();
				hasNextTypesettingContext = mTypesettingContextList.size() > 1;
			}
			// The typesetting thread sets mIsActive only after it has finished switching to this
			// context, so an unprepared head is skipped.
			if (!typesettingContext.mIsActive) {
				continue;
			}
			MobiContent content = typesettingContext.getAttachedContent();

			final boolean hasRequest;
			final MobiTypesettingRequest readyTypesettingRequest;
			synchronized (typesettingContext) {
				readyTypesettingRequest = findReadyTypesettingRequest(typesettingContext);
				hasRequest = (typesettingContext.mTypesettingRequestList
						.size() > 0);
			}

			if (readyTypesettingRequest != null) {
				// A weak anchor becomes strong using the start and end positions the typesetting
				// produced.
				if (readyTypesettingRequest.mPageAnchor.getIsWeak()) {
					MobiCharAnchor startAnchor = getPointAnchor(
							readyTypesettingRequest.mResult.mStartParaIndex,
							readyTypesettingRequest.mResult.mStartElementIndex,
							readyTypesettingRequest.mResult.mStartCharIndex);
					MobiCharAnchor endAnchor = getPointAnchor(
							readyTypesettingRequest.mResult.mEndParaIndex,
							readyTypesettingRequest.mResult.mEndElementIndex,
							readyTypesettingRequest.mResult.mEndCharIndex);
					readyTypesettingRequest.mPageAnchor.goStrong(startAnchor, endAnchor);
				}
				if (readyTypesettingRequest.mListener != null) {
					readyTypesettingRequest.mListener
							.onTypesettingDone(readyTypesettingRequest.mResult);
				}
			}

			// The head can be retired only when a newer context exists, it has no queued or ready
			// requests and no references remain; pending requests are checked again under the
			// lock.
			if (hasNextTypesettingContext && !hasRequest
					&& readyTypesettingRequest == null) {
				if (typesettingContext.noRef()) {
					synchronized (this) {
						if (typesettingContext.getFirstPendingTypesettingRequest() == null) {
							// Clearing mIsValid makes makeAnchorStrong refuse this context from
							// now on. Draining and releasing the semaphores leaves the typesetting
							// thread to switch to the new head.
							typesettingContext.mIsValid = false;
							mTypesettingContextList.removeFirst();
							mDoObserving.drainPermits();
							mDoTypesetting.release();
							// Reaching the stop marker ends the observing thread; the typesetting
							// thread handles closing.
							if (mTypesettingContextList.getFirst().mIsAfterLast) {
								return;
							}
						}
					}
				}
			}
		}
	}

	private void typesettingThreadCore() {
		MobiTypesettingContextImpl activeTypesettingContext = null;
		while (true) {
			final boolean hasNextTypesettingContext;
			final MobiTypesettingContextImpl typesettingContext;
			synchronized (this) {
				hasNextTypesettingContext = mTypesettingContextList.size() > 1;
				typesettingContext = (MobiTypesettingContextImpl) mTypesettingContextList
						.getFirst();
				// The stop marker ends the loop, and control falls through to close the document.
				if (typesettingContext.mIsAfterLast) {
					break;
				}
			}

			// The steps below run once per context switch, and the order matters: open params,
			// then content, then engine options, then restored pagination, and only then
			// mIsActive.
			if (activeTypesettingContext != typesettingContext) {
				MobiTypesettingContextImpl formerActiveTypesettingContext = activeTypesettingContext;
				if (activeTypesettingContext != null) {
					activeTypesettingContext.mIsActive = false;
				}
				activeTypesettingContext = typesettingContext;

				if (activeTypesettingContext.getOpenParams() == null) {
					// A context without open params asks the callback, passing the previous
					// context's params, or null on the first switch.
					MobiOpenParams openParams = (MobiOpenParams) mMobiCallback
							.queryOpenParams(formerActiveTypesettingContext == null ? null
									: formerActiveTypesettingContext
											.getOpenParams());
					activeTypesettingContext.setOpenParams(openParams);
				}
				if (formerActiveTypesettingContext == null) {
					// The first context opens the content; on failure the thread returns at once,
					// so the observing thread is never started.
					mMobiContent = doOpenDocument(activeTypesettingContext
							.getOpenParams());
					if (mMobiContent == null) {
						onDocOpenFailed();
						return;
					}
					activeTypesettingContext.mAttachedContent = mMobiContent;
					
					onDocOpened();

					mObservingThread.start();
				} else {
					activeTypesettingContext.mAttachedContent = formerActiveTypesettingContext.mAttachedContent;
				}
				final MobiContent oldContent = mMobiContent;
				mMobiContent = activeTypesettingContext.mAttachedContent;
				// equals is identity on the content, so listeners hear about a change only when a
				// different content object is attached; the old content is released on the main
				// thread after they have been notified.
				if (!(oldContent.equals(mMobiContent))) { 
					MainThread.run(new Runnable() {
						@Override
						public void run() {
							if (!mClosed) {
								for (DocumentListener listener : mDocListenerList) {
									listener.onDocContentChanged(MobiDocument.this);
								}
							}
							oldContent.releaseRef();
						}
					});
				}
				
				// Font size is clamped to at least 2, for example 0 becomes 2. The engine options
				// are shared, so they are set before any typesetting under this context.
				int fontSize = Math.max(activeTypesettingContext.getLayoutParams().mFontSize, 2);
				MobiEngine.get().getCustomViewOptions().setFontSize(fontSize);
				MobiEngine.get().getCustomViewOptions().setOutPadding(activeTypesettingContext.getLayoutParams().mPageOuterPadding, activeTypesettingContext.getLayoutParams().mPageInnerPadding);
				MobiEngine.get().getCustomViewOptions().setLineGap(activeTypesettingContext.getLayoutParams().mLineGap);
				MobiEngine.get().getCustomViewOptions().setParaSpacing(activeTypesettingContext.getLayoutParams().mParaSpacing);
				MobiEngine.get().getCustomViewOptions().setFirstLineIndent(activeTypesettingContext.getLayoutParams().mFirstLineIndent);
				HashMap<String, String> extraFontMap = activeTypesettingContext.getLayoutParams().mFontMap;
				MobiEngine.get().getCustomViewOptions().setFont(extraFontMap, mMobiContent.getDkmBook().mobiFBModel.bookModel);

				// Restoring saved pagination may mark the context fully typeset before any work is
				// done here.
				restorePretypesetting(activeTypesettingContext);
				mLastTypesettingTime = System.currentTimeMillis();

				notifyPageCountChanged();
				activeTypesettingContext.mIsActive = true;
			}

			MobiTypesettingRequest activeTypesettingRequest = activeTypesettingContext
					.getFirstPendingTypesettingRequest();
			if (activeTypesettingRequest != null) {
				// The observing thread is woken before typesetting, so it switches to 10 ms
				// polling, and again afterwards to collect the result.
				mIsTypesetting = true;
				mDoObserving.release();
				doTypesetting(activeTypesettingRequest, activeTypesettingContext);
				mIsTypesetting = false;
				mLastTypesettingTime = System.currentTimeMillis();
				mDoObserving.release();
			}

			if (activeTypesettingRequest == null) {
				mDoObserving.release();
				// Pretypeset in the background once the layout has settled and nothing was typeset for a while.
				if (activeTypesettingContext.getLayoutParams() != mInitialLayoutParams
						&& !hasNextTypesettingContext
						&& System.currentTimeMillis() - mLastTypesettingTime > 2000) {
					// true means more pretypesetting remains, so the loop keeps going; false means
					// the book is fully typeset and the thread blocks until the next permit.
					if (!doPretypesetting(activeTypesettingContext, true)) {
						mDoTypesetting.acquireUninterruptibly();
					}
				} else {
					try {
						mDoTypesetting.tryAcquire(500, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
					}
				}
			}
		}

		// Only reached through the stop marker; it closes engine and content, then notifies
		// listeners.
		doCloseDocument();
		notifyDocClosed();
	}

	private void restorePretypesetting(MobiTypesettingContext typesettingContext) {
		long[][] pagePositions = null;
		if (mMobiCallback != null) {
			pagePositions = mMobiCallback.restorePaginationResult(this, typesettingContext.getLayoutParams());
		}
		if (pagePositions != null) {
			typesettingContext.mPagePositions = pagePositions;
			typesettingContext.isTypesetted = true;
			// The rows are page boundaries, so 301 stored positions give 300 pages.
			typesettingContext.mTypesettedPageCount = pagePositions.length - 1;
		}
	}
	
	/**
	 * Returns true only when the engine call left the context incomplete. A completed run saves
	 * its pagination when asked to and updates the page count; an already complete context returns
	 * false at once.
	 */
	private boolean doPretypesetting(MobiTypesettingContext typesettingContext, boolean doSavePagination) {
		MobiContent content = typesettingContext.getAttachedContent();
		if (typesettingContext.isTypesetted) {
			return false;
		}
		MobiEngine.get().preTypesetting(typesettingContext);
		
		if (typesettingContext.isTypesetted) {
			if (mMobiCallback != null && doSavePagination) {
				mMobiCallback.savePaginationResult(this, typesettingContext.getLayoutParams(), typesettingContext.mPagePositions);
			}
			notifyPretypesetting();
			updateTotalPageCount(typesettingContext);
			return false;
		}
		
		notifyPretypesetting();
		return true;
	}

	private void doTypesetting(MobiTypesettingRequest typesettingRequest,
			MobiTypesettingContext typesettingContext) {
		MobiContent content = typesettingContext.getAttachedContent();
		
		// Requests already finished or discarded are skipped so they are not typeset twice.
		if (typesettingRequest.mResult.isDone()
				|| typesettingRequest.mResult.isDiscarded()) {
			return;
		}
		MobiLayoutParams layoutParams = typesettingContext
				.getLayoutParams();
		MobiEngine.get().typesetting2(layoutParams, typesettingRequest, typesettingContext);
		if (typesettingContext.isTypesetted) {
			updateTotalPageCount(typesettingContext);
		}

		// Marking the result done lets findReadyTypesettingRequest in the observing thread take it
		// out of the queue.
		typesettingRequest.mResult.done();
	}
	
	private boolean updateTotalPageCount(MobiTypesettingContext typesettingContext) {
		long totalPageCount = MobiEngine.get().getTotalPage(typesettingContext);
		typesettingContext.setPageCount(totalPageCount);
		notifyPageCountChanged();
		return true;
	}

	// Drops discarded requests from the head of the queue and takes out the first finished one.
	private MobiTypesettingRequest findReadyTypesettingRequest(
			MobiTypesettingContext typesettingContext) {
		MobiTypesettingRequest readyTypesettingRequest = null;
		// The caller already holds this lock, and Java monitors are reentrant. The walk stops at
		// the first unhandled request so that results are handed out in queue order.
		synchronized (typesettingContext) {
			Iterator<MobiTypesettingRequest> iterator = typesettingContext.mTypesettingRequestList
					.iterator();
			while (iterator.hasNext()) {
				MobiTypesettingRequest typesettingRequest = iterator.next();
				if (!typesettingRequest.mResult.isHandled()) {
					break;
				}

				if (typesettingRequest.mResult.isDiscarded()) {
					iterator.remove();
					if (typesettingRequest.mListener != null) {
						typesettingRequest.mListener
								.onTypesettingDiscarded(typesettingRequest.mResult);
					}
					typesettingRequest.mResult.isDone();
				} else if (typesettingRequest.mResult.isDone()) {
					iterator.remove();
					readyTypesettingRequest = typesettingRequest;
					break;
				}
			}
		}
		return readyTypesettingRequest;
	}

	private MobiTypesettingContext getLastTypesettingContext() {
		synchronized (this) {
			// Requires open to have queued a context; on an empty list LinkedList.getLast throws
			// NoSuchElementException.
			return mTypesettingContextList.getLast();
		}
	}

	private MobiContent doOpenDocument(MobiOpenParams openParams) {
		if (openParams == null) {
			setLastError(ERROR_OPEN_NO_OPEN_PARAMS);
			return null;
		}
		// The Chinese-character conversion option is taken from the current render params and set
		// before the book is opened.
		MobiEngine.get().getCustomViewOptions().setChsToCht(mRenderParams.mChsToChtChars);
		final MobiOpenResult result = MobiEngine.get().openMobi(
				Uri.parse(openParams.mOpenUri).getPath(), openParams);
		// A missing book model counts as an open failure and records ERROR_OPEN_FAIL; on success
		// the engine is given the book's text model.
		if (result.dkmBook.mobiFBModel.bookModel != null) {
			MobiEngine.get().setModel(result.dkmBook.mobiFBModel.bookModel.getTextModel());
			return new MobiContentImpl(openParams, result);
		} else {
			setLastError(ERROR_OPEN_FAIL);
			return null;
		}
	}

	private void doCloseDocument() {
		// Shutting the executor down first makes any later search complete with no matches. The
		// wait loop repeats in 60-second steps until a running search task has finished.
		mAsyncOperationExecutor.shutdown();
		MobiEngine.get().close();
		try {
			while (!mAsyncOperationExecutor.awaitTermination(
					60L, TimeUnit.SECONDS)) {
			}
		} catch (Exception ex) {
		}

		mPageCache.close();

		mMobiContent.releaseRef();
	}

	/**
	 * Backward search is not supported here and always returns null, as do the other overrides
	 * that follow.
	 */
	@Override
	public FindTextResult findPrev(FindTextResult lastFindResult,
			int maxMatchCount) {
		return null;
	}

	@Override
	public ComicThread getComicThread() {
		return null;
	}

	@Override
	public EmbeddedStream getEmbeddedFileStream(String fileName) {
		return null;
	}

	@Override
	public PageAnchor getFirstSinglePageAnchor() {
		return null;
	}

	@Override
	public Bitmap getImageBitmap(String imageUrl, Rect maxSize, int styleColor,
			int options) {
		return null;
	}

	@Override
	public boolean getIsWritingVertically() {
		return false;
	}

	@Override
	public PageAnchor getLastSinglePageAnchor() {
		return null;
	}

	@Override
	public PageDrawable getPageDrawable(PageAnchor pageAnchor,
			DocRenderParams renderParams, boolean restorePageBitmap) {
		return null;
	}

	@Override
	public MobiSinglePageAnchor getSinglePageAnchor(float position) {
		return null;
	}

	/**
	 * The reference count starts at 1 for the document's own hold, which doCloseDocument releases;
	 * searches add and drop one each. The file length is read once, when the content is created.
	 */
	private class MobiContentImpl extends MobiContent {
		private final AtomicInteger mRefCount = new AtomicInteger(1);
		private final DkmBook mDkmBook;
		private final File mMobiFile;
		private final long mMobiByteLength;
		private final MobiContentTableImpl mContentTable;
		private final int mParaCount;

		public MobiContentImpl(MobiOpenParams openParams,
				MobiOpenResult openResult) {
			mDkmBook = openResult.dkmBook;
			mMobiFile = new File(Uri.parse(openParams.mOpenUri).getPath());
			mMobiByteLength = mMobiFile.length();
			mContentTable = new MobiContentTableImpl();
			mContentTable
					.init(mDkmBook);
			mParaCount = mDkmBook.mobiFBModel.bookModel.getTextModel()
					.getParagraphsNumber();
		}

		@Override
		public File getContentFile() {
			return mMobiFile;
		}

		@Override
		public long getContentBytes() {
			return mMobiByteLength;
		}

		@Override
		public MobiContentTable getContentTable() {
			return mContentTable;
		}

		@Override
		public void acquireRef() {
			Debugger.get().assertTrue(mRefCount.get() > 0);
			mRefCount.incrementAndGet();
		}

		@Override
		public void releaseRef() {
			Debugger.get().assertTrue(mRefCount.get() > 0);
			mRefCount.decrementAndGet();
		}

		@Override
		public ComicThread getComicThread() {
			return null;
		}

		@Override
		public DocOpenParams getOpenParams() {
			return null;
		}

		@Override
		public DkmBook getDkmBook() {
			return mDkmBook;
		}
		
		@Override
		public long getParaCount() {
			return mParaCount;
		}

		@Override
		public boolean equals(Object obj) {
			// Identity equality, which the content-change check in typesettingThreadCore relies
			// on.
			return obj == this;
		}

	}

	private class MobiTypesettingContextImpl extends MobiTypesettingContext {
		private MobiContent mAttachedContent = null;

		public MobiTypesettingContextImpl(MobiOpenParams openParams,
				MobiLayoutParams layoutParams, Semaphore doTypesetting) {
			super(openParams, layoutParams, doTypesetting);
		}

		@Override
		public boolean isBlocked() {
			// The active context is never blocked, and neither is an invalidated one.
			if (mIsActive) {
				return false;
			}
			synchronized (MobiDocument.this) {
				if (!mIsValid) {
					return false;
				}
				Thread thread = CurrentThread.get();
				// Walks the queue from the head up to this context. It reports blocked when the
				// current thread references an earlier context, since that context cannot be
				// retired while the reference remains.
				for (TypesettingContext tc : mTypesettingContextList) {
					if (tc == this) {
						return false;
					}
					if (tc.refBy(thread)) {
						return true;
					}
				}
			}
			return false;
		}

		@Override
		public MobiContent getAttachedContent() {
			return mAttachedContent;
		}
	}

	private class MobiContentTableImpl extends MobiContentTable {
		private String mTitle = "";
		private MobiContentEntry[] mTopLevelEntries = null;

		/**
		 * One top-level entry per chapter, in chapter order, with no nesting; the title starts as
		 * an empty string.
		 */
		protected void init(DkmBook dkmBook) {
			MobiContentEntry[] entries = new MobiContentEntry[dkmBook
					.getChapterCount()];

			for (int i = 0; i < entries.length; i++) {
				DkmChapter entry = dkmBook.getChapterInfo(i);
				entries[i] = new MobiContentEntry(MobiDocument.this, entry, i);
			}

			mTopLevelEntries = entries;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public void setTitle(String title) {
			mTitle = title;
		}

		@Override
		public ContentEntry[] getTopLevelEntries() {
			return mTopLevelEntries;
		}

		@Override
		public int getTopLevelEntryCount() {
			return mTopLevelEntries.length;
		}

		@Override
		public ContentEntry findEntry(Anchor anchor) {
			if (makeAnchorStrong(anchor) && anchor.waitForStrong()) {
				MobiCharAnchor charAnchor = null;
				if (anchor instanceof MobiCharAnchor) {
					charAnchor = (MobiCharAnchor) anchor;
				} else if (anchor instanceof MobiPageAnchor) {
					charAnchor = ((MobiPageAnchor) anchor).getStartAnchor();
				}
				if (charAnchor == null) {
					return null;
				}
				if (mTopLevelEntries.length < 1) {
					return null;
				}
				MobiContentEntry entry = (MobiContentEntry) doFindEntry(
						mTopLevelEntries, charAnchor);
				// When no entry is found for the anchor, the first chapter entry is returned
				// instead.
				return entry == null ? mTopLevelEntries[0] : entry;
			}
			return null;
		}

		@Override
		protected boolean isEntryAfter(ContentEntry entry, CharAnchor anchor) {
			return entry.getContentAnchor().isAfter(anchor);
		}

		@Override
		public void removeEntry(ContentEntry entry) {
			return;
		}
	}
}
