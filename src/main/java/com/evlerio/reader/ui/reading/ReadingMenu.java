/*
 * Drives the reading menu's top and bottom bars: the seek bar, the page back and forward buttons,
 * the chapter jump buttons, the brightness sub-menu and a PDF page label, all acting on
 * mReadingFeature. Every navigation helper checks reading-mode flag 2 and then works either on
 * slide-show frames or on document pages. The seek bar is rebuilt from the document's pagination
 * state; until pagination finishes it shows typesetting progress and schedules itself again. The
 * chapter title for a seek position is resolved on a pooled thread, and mSeekProgressAnchor makes
 * sure only the newest request updates it. The document listener is added on attach and removed on
 * detach, and the comment count is fetched each time the menu becomes active.
 */
package com.evlerio.reader.ui.reading;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.domain.comment.DkComment;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.ContentTable;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.pdf.PdfDocument;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.readercore.R;

import java.lang.ref.WeakReference;

abstract class ReadingMenu extends ReadingMenuBase {
    private final View mTopView;
    private final View mMainView;
    private final FrameLayout mSubMenuFrameView;
    private final SeekBar mSeekBar;
    private final ImageView mBackView;
    private final ImageView mForwardView;
    private final ProgressBar mPaginatingProgressView;
    private final TextView mSeekBarTitleView;
    private final FrameLayout mSeekBarView;
    private final TextView mSeekBarProgressView;
    private final FrameLayout mSideButtonView;
    protected final DkLabelView mNextChapterView;
    protected final DkLabelView mPrevChapterView;
    /**
     * Looked up only in refreshUi when the document is a PdfDocument; otherwise it stays null, so
     * every use is guarded by a null check.
     */
    private DkLabelView mPageNumView;
    /**
     * A non-null value is what isSubMenuShowing reports; it is cleared in dismissTopPopup and
     * onDetachFromStub so a new sub-menu can be shown.
     */
    private Controller mSubMenu = null;
    private DocumentListener mDocumentListener;
    /**
     * Newest anchor requested by updateSeekProgress; background title lookups compare against it
     * by identity and drop their result when a newer seek has replaced it.
     */
    private PageAnchor mSeekProgressAnchor = null;
    /**
     * Last page count that was not -1, kept so the page label still has a total while getPageCount
     * reports -1; -1 here means no count has been seen yet.
     */
    private int mLastPageCount = -1;
    /**
     * Filled in asynchronously by setCommentCount for subclasses to read; it stays 0 for books
     * that are not store books, because no fetch is made for them.
     */
    protected int mCommentCount = 0;

    public ReadingMenu(ManagedContextBase context) {
        super(context);
        mTopView = findViewById(R.id.reading__reading_menu_view__top);
        mMainView = findViewById(R.id.reading__reading_menu_bottom_view__main);
        mSubMenuFrameView = (FrameLayout) findViewById(R.id.reading__reading_menu_bottom_view__sub_menu_frame);
        mSeekBar = (SeekBar) findViewById(R.id.reading__reading_menu_bottom_view__seek_bar);
        mBackView = (ImageView) findViewById(R.id.reading__reading_menu_bottom_view__page_back);
        mForwardView = (ImageView) findViewById(R.id.reading__reading_menu_bottom_view__page_forward);
        mPaginatingProgressView = (ProgressBar) findViewById(R.id
                .reading__reading_menu_bottom_view__paginating_progress);
        mSeekBarView = (FrameLayout) findViewById(R.id.reading__reading_menu_bottom_view__seek_bar_status);
        mSeekBarTitleView = (TextView) findViewById(R.id.reading__reading_menu_bottom_view__chapter);
        mSeekBarProgressView = (TextView) findViewById(R.id.reading__reading_menu_bottom_view__seek_bar_progress);
        mSideButtonView = (FrameLayout) findViewById(R.id.reading__reading_menu_bottom_view__side_button);
        mNextChapterView = (DkLabelView) findViewById(R.id.reading__reading_menu_bottom_view__go_next_chapter);
        mPrevChapterView = (DkLabelView) findViewById(R.id.reading__reading_menu_bottom_view__go_prev_chapter);
        final View brightnessView = findViewById(R.id
                .reading__reading_menu_bottom_view__brightness);
        brightnessView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubMenu(new ReadingBrightnessController(getContext()));
                UmengManager.get().onEvent("V2_READING_MENU", "Brightness");
            }
        });
        // fromUser is ignored, so programmatic setProgress calls from updateSeekProgress also land
        // here; the nested setProgress uses the same value, so SeekBar does not fire again and the
        // chain stops. Click handlers that call refreshSeekBar set the back and forward visibility
        // after it returns, so their choice wins over the one made here.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekProgress(progress);
                mForwardView.setVisibility(View.GONE);
                mBackView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging reveals the status panel with the page number and chapter title, in
                // place of the side buttons.
                mSeekBarView.setVisibility(View.VISIBLE);
                mSideButtonView.setVisibility(View.GONE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Navigation happens only when the finger is released, so dragging updates labels
                // without paging the document at every step.
                onSeekByPageNum(mSeekBar.getProgress());
            }
        });

        mDocumentListener = new DocumentListener() {
            @Override
            public void onPageCountChanged(Document doc) {
                // getPageCount returns -1 while the count is unknown; the label is rewritten only
                // for a known count that differs from the cached one, and the cache is updated
                // with it.
                int pageCount = getPageCount();
                if (pageCount != -1 && pageCount != mLastPageCount) {
                    mSeekBarProgressView.setText(String.format(getContext().getString(R.string
                            .reading__shared__page_num_with_total_pages), getCurrentPageIndex() + 1, pageCount));
                    mLastPageCount = pageCount;
                }
            }

            @Override
            public void onDocContentChanged(Document doc) {

            }

            @Override
            public void onFindTextCompleted(Document doc, FindTextResult result) {

            }

            @Override
            public void onPaginating(Document doc) {

            }

            @Override
            public void onDocOpened(Document doc) {

            }

            @Override
            public void onDocOpenFailed(Document doc) {

            }

            @Override
            public void onDocClosed(Document doc) {

            }
        };
        // Back and forward swap visibility after a successful move, so only one of them is shown
        // at a time; the move and the swap are skipped when no page or frame lies in that
        // direction, but the analytics event is still recorded.
        mBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canPageBack()) {
                    if (mReadingFeature.checkReadingModeFlags(2)) {
                        mReadingFeature.getSlideShowContext().frameBack();
                    } else {
                        mReadingFeature.pageBack();
                    }

                    refreshSeekBar();
                    mBackView.setVisibility(View.GONE);
                    mForwardView.setVisibility(View.VISIBLE);
                }
                UmengManager.get().onEvent("V2_READING_MENU", "Go-Back");
            }
        });

        mForwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canPageForward()) {
                    if (mReadingFeature.checkReadingModeFlags(2)) {
                        mReadingFeature.getSlideShowContext().frameForward();
                    } else {
                        mReadingFeature.pageForward();
                    }
                    refreshSeekBar();
                    mForwardView.setVisibility(View.GONE);
                    mBackView.setVisibility(View.VISIBLE);
                }
                UmengManager.get().onEvent("V2_READING_MENU", "Go-Forward");
            }
        });

        mNextChapterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status panel is shown first so the chapter title written by the navigation
                // call is visible to the user.
                mSeekBarView.setVisibility(View.VISIBLE);
                mSideButtonView.setVisibility(View.GONE);
                onGotoNextChapter();
                refreshSeekBar();

                UmengManager.get().onEvent("V2_READING_MENU", "Next-Chapter");
            }
        });

        mPrevChapterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSeekBarView.setVisibility(View.VISIBLE);
                mSideButtonView.setVisibility(View.GONE);
                onGotoPrevChapter();
                refreshSeekBar();

                UmengManager.get().onEvent("V2_READING_MENU", "Prev-Chapter");
            }
        });

        // Adds navigation bar handling to the bottom bar only on devices where EInkUtils reports
        // support for it.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(mMainView);
        }
    }

    public void onGotoPrevChapter() {
        // A weak current anchor or a pending layout means positions cannot be compared against the
        // content table yet, so the request is ignored rather than jumping to a wrong chapter.
        if (mReadingFeature.getCurrentPageAnchor().getIsWeak()) {
            return;
        }

        Document doc = mReadingFeature.getDocument();
        if (doc.isLayoutPending()) {
            return;
        }

        ContentTable contentTable = doc.getContentTable();
        // Slide-show branch: chapters are mapped to frame indices through the comic thread, and
        // the walk stops at the first earlier chapter whose first frame comes before the showing
        // frame.
        if (mReadingFeature.checkReadingModeFlags(2)) {
            ContentEntry currentEntry = contentTable.findEntry(mReadingFeature.getSlideShowContext()
                    .getShowingFrameAnchor());
            ContentEntry prevEntry = contentTable.findPrevEntry(currentEntry);
            int index = -1;
            // Walk back to the first chapter whose first frame lies before the showing frame.
            while (prevEntry != null) {
                index = doc.getComicThread().findFirstFrame(prevEntry.getContentAnchor());
                if (index < mReadingFeature.getSlideShowContext().getShowingFrameIndex()) {
                    break;
                }

                prevEntry = contentTable.findPrevEntry(prevEntry);
            }
            // When the table has no earlier entry, index keeps its initial -1 and the user is told
            // they reached the first chapter.
            if (index < 0) {
                mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_first_chapter));
            } else {
                // The showing frame is remembered before the jump so the previous position can be
                // returned to later.
                mReadingFeature.getSlideShowContext().rememberShowingFrame();
                mReadingFeature.getSlideShowContext().showFrame(index);
            }

            if (prevEntry != null) {
                mSeekBarTitleView.setText(prevEntry.getTitle());
            }
            return;
        }

        // Page branch: the end anchor finds the chapter the page ends in, and entries whose start
        // lies inside the current page are skipped. Example: a page holding the end of chapter 3
        // and the starts of chapters 4 and 5 resolves to 5; 4 and 3 are examined, 4 is skipped,
        // and 3 is the target.
        mReadingFeature.changeReadingMode(1, 0);
        ContentEntry currentEntry = contentTable.findEntry(mReadingFeature.getCurrentPageAnchor().getEndAnchor());
        ContentEntry prevEntry = contentTable.findPrevEntry(currentEntry);
        while (prevEntry != null && mReadingFeature.getCurrentPageAnchor().contains(prevEntry.getContentAnchor())) {
            prevEntry = contentTable.findPrevEntry(prevEntry);
        }

        if (prevEntry == null) {
            mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_first_chapter));
        } else {
            // The current page is remembered before gotoPage so the jump can be undone.
            mReadingFeature.rememberCurrentPage();
            mReadingFeature.gotoPage(prevEntry.getContentAnchor());
            mSeekBarTitleView.setText(prevEntry.getTitle());
        }
    }

    public void onGotoNextChapter() {
        // Mirrors onGotoPrevChapter with the same weak-anchor and pending-layout guards, moving
        // toward later chapters.
        if (mReadingFeature.getCurrentPageAnchor().getIsWeak()) {
            return;
        }

        Document doc = mReadingFeature.getDocument();
        if (doc.isLayoutPending()) {
            return;
        }

        ContentTable contentTable = doc.getContentTable();
        if (mReadingFeature.checkReadingModeFlags(2)) {
            ContentEntry currentEntry = contentTable.findEntry(mReadingFeature.getSlideShowContext()
                    .getShowingFrameAnchor());
            // A next chapter whose first frame cannot be found (index below 0) gets the same
            // last-chapter prompt as having no next entry, but its title is still written to the
            // status panel.
            ContentEntry nextEntry = contentTable.findNextEntry(currentEntry);
            if (nextEntry == null) {
                mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_last_chapter));
            } else {
                int index = doc.getComicThread().findFirstFrame(nextEntry.getContentAnchor());
                if (index < 0) {
                    mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_last_chapter));
                } else {
                    mReadingFeature.getSlideShowContext().rememberShowingFrame();
                    mReadingFeature.getSlideShowContext().showFrame(index);
                }

                mSeekBarTitleView.setText(nextEntry.getTitle());
            }
            return;
        }

        // The start anchor is used here so a chapter that begins on the current page is skipped by
        // the loop. Example: a page holding the end of chapter 2 and the start of chapter 3
        // resolves to 2, finds 3 inside the page, skips it and goes to 4.
        mReadingFeature.changeReadingMode(1, 0);
        ContentEntry currentEntry = contentTable.findEntry(mReadingFeature.getCurrentPageAnchor().getStartAnchor());
        ContentEntry nextEntry = contentTable.findNextEntry(currentEntry);
        while (nextEntry != null && mReadingFeature.getCurrentPageAnchor().contains(nextEntry.getContentAnchor())) {
            nextEntry = contentTable.findNextEntry(nextEntry);
        }

        if (nextEntry == null) {
            mReadingFeature.getReaderContext().prompt(getString(R.string.reading__shared__reach_last_chapter));
        } else {
            mReadingFeature.rememberCurrentPage();
            mReadingFeature.gotoPage(nextEntry.getContentAnchor());
            mSeekBarTitleView.setText(nextEntry.getTitle());
        }
    }

    /**
     * pageNum is the seek bar progress, a 0-based index; in the slide-show branch it is cast to
     * int and used as a frame index, otherwise it goes to gotoPage after the position is
     * remembered.
     */
    public void onSeekByPageNum(long pageNum) {
        if (mReadingFeature.checkReadingModeFlags(2)) {
            mReadingFeature.getSlideShowContext().rememberShowingFrame();
            mReadingFeature.getSlideShowContext().showFrame((int) pageNum);
        } else {
            mReadingFeature.changeReadingMode(1, 0);
            mReadingFeature.rememberCurrentPage();
            mReadingFeature.gotoPage(pageNum);
            // For AUDIO_TEXT books the whole menu is refreshed after the jump, not only through
            // the seek bar listener.
            if (mReadingFeature.getReadingBook().getBookContent() == BookContent.AUDIO_TEXT) {
                refreshUi();
            }
        }
    }

    /**
     * Frame count in the slide-show branch, otherwise the page count, which the listener and
     * updateSeekProgress treat as unknown when it is -1.
     */
    protected int getPageCount() {
        if (mReadingFeature.checkReadingModeFlags(2)) {
            return mReadingFeature.getSlideShowContext().getFrameCount();
        } else {
            return mReadingFeature.getPageCount();
        }
    }

    protected int getCurrentPageIndex() {
        if (mReadingFeature.checkReadingModeFlags(2)) {
            return mReadingFeature.getSlideShowContext().getShowingFrameIndex();
        } else {
            return mReadingFeature.getCurrentPageIndex();
        }
    }

    /**
     * In the slide-show branch this returns the showing frame index as a float, not a fraction of
     * the book.
     */
    protected float getReadingProgress() {
        if (mReadingFeature.checkReadingModeFlags(2)) {
            return mReadingFeature.getSlideShowContext().getShowingFrameIndex();
        } else {
            return mReadingFeature.getReadingProgress();
        }
    }

    protected boolean canPageBack() {
        if (mReadingFeature.checkReadingModeFlags(2)) {
            return mReadingFeature.getSlideShowContext().canFrameBack();
        } else {
            return mReadingFeature.canPageBack();
        }
    }

    protected boolean canPageForward() {
        if (mReadingFeature.checkReadingModeFlags(2)) {
            return mReadingFeature.getSlideShowContext().canFrameForward();
        } else {
            return mReadingFeature.canPageForward();
        }
    }

    /**
     * Once paginated, the seek bar range is 0 to count - 1 so progress equals a page index.
     * Example: 120 pages gives max 119, and progress 119 is shown as page 120 of 120.
     */
    private void refreshSeekBar() {
        if (mReadingFeature.getDocument().isPaginated()) {
            mNextChapterView.setVisibility(View.VISIBLE);
            mPrevChapterView.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mPaginatingProgressView.setVisibility(View.INVISIBLE);
            mSeekBar.setMax(getPageCount() - 1);
            if (mPageNumView != null) {
                mPageNumView.setVisibility(View.VISIBLE);
            }
            updateSeekProgress(getCurrentPageIndex());
        } else {
            // Until pagination completes, a re-check is queued for when the current page is idle,
            // then delayed on the main thread; this repeats until isPaginated is true, and stops
            // when the reading feature is quitting.
            mReadingFeature.runOnCurrentPageIdle(new Runnable() {
                @Override
                public void run() {
                    MainThread.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (mReadingFeature.isQuiting()) {
                                return;
                            }

                            refreshSeekBar();
                        }
                    }, UiUtils.getDuration(1));
                }
            });
            mSeekBar.setVisibility(View.INVISIBLE);
            mPaginatingProgressView.setVisibility(View.VISIBLE);
            // Meanwhile the paginating bar shows typesetting progress truncated to int, and the
            // PDF page label is hidden because no stable page number exists yet.
            mPaginatingProgressView.setProgress((int) mReadingFeature.getDocument().getPretypesettingProgress());

            if (mPageNumView != null) {
                mPageNumView.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekProgress(int progress) {
        mSeekBar.setProgress(progress);

        // Falls back to the cached total when the count is unknown. Example: after 250 was seen
        // and getPageCount now returns -1, progress 9 is shown as page 10 of 250.
        int pageCount = getPageCount();
        if (pageCount != -1 && pageCount != mLastPageCount) {
            mLastPageCount = pageCount;
        } else if (pageCount == -1) {
            pageCount = mLastPageCount;
        }
        mSeekBarProgressView.setText(String.format(
                getContext().getString(R.string.reading__shared__page_num_with_total_pages), progress + 1, pageCount));

        final Document doc = mReadingFeature.getDocument();
        // makeAnchorStrong starts resolving the anchor for the page at this index; the title
        // lookup below waits on that result.
        final PageAnchor updatingAnchor = doc.getSinglePageAnchor(progress);
        mSeekProgressAnchor = updatingAnchor;
        doc.makeAnchorStrong(updatingAnchor);

        if (mPageNumView != null) {
            // This label uses getPageCount directly rather than the cached fallback used for the
            // status text.
            mPageNumView.setText(String.format(
                    getContext().getString(R.string.reading__shared__page_num_with_total_pages), progress + 1,
                    getPageCount()));
        }

        // Runs off the main thread because waitForStrong blocks for up to the given duration; on
        // timeout the title is left unchanged.
        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                // Skips the wait entirely if the user has already seeked past this anchor.
                if (updatingAnchor != mSeekProgressAnchor) {
                    return;
                }

                if (updatingAnchor.waitForStrong(UiUtils.getDuration(4))) {
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            if (mReadingFeature.isQuiting()) {
                                return;
                            }

                            // Falls back to the book's item name when the position lies before any
                            // table of contents entry.
                            ContentEntry entry = doc.getContentTable().findEntry(updatingAnchor);
                            if (entry != null) {
                                mSeekBarTitleView.setText(entry.getTitle());
                            } else {
                                mSeekBarTitleView.setText(mReadingFeature.getReadingBook().getItemName());
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void showSubMenu(Controller subMenu) {
        // Only one sub-menu can be shown at a time, and none while the navigation view is about to
        // show; such requests are dropped.
        if (isSubMenuShowing() || mIsNavigationToShow) {
            return;
        }
        mSubMenu = subMenu;
        // The controller is added as a sub-controller, its view is placed in the frame and it is
        // activated before the main bars are hidden and animated out.
        addSubController(mSubMenu);
        mSubMenuFrameView.addView(mSubMenu.getContentView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        mSubMenuFrameView.setVisibility(View.VISIBLE);
        activate(mSubMenu);

        mTopView.setVisibility(View.INVISIBLE);
        mMainView.setVisibility(View.INVISIBLE);
        this.getSideButtonView().setVisibility(View.INVISIBLE);

        // The main and top bars fly out while the sub-menu frame flies in from the bottom, so
        // getBottomView then returns the sub-menu frame.
        UiUtils.flyViewOutOfBottom(mMainView, null);
        UiUtils.flyViewOutOfTop(mTopView, null);

        UiUtils.flyViewInFromBottom(mSubMenuFrameView, null);
    }

    @Override
    protected boolean isSubMenuShowing() {
        return mSubMenu != null;
    }

    @Override
    public boolean dismissTopPopup() {
        // Cleared before the base dismissal so isSubMenuShowing is already false while the popup
        // is being dismissed.
        mSubMenu = null;
        return super.dismissTopPopup();
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        // The comment count is refetched on each activation, so a returning reader sees a current
        // value.
        if (active) {
            fetchCommentCount();
        }
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registration is paired with removal in onDetachFromStub so the document does not keep
        // calling a detached menu.
        mReadingFeature.getDocument().addDocumentListener(mDocumentListener);
        mSideButtonView.setVisibility(View.VISIBLE);
        layoutButtons();
        // Each attach starts with back visible and forward hidden, matching the swap done by the
        // page buttons.
        mBackView.setVisibility(View.VISIBLE);
        mForwardView.setVisibility(View.GONE);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        mReadingFeature.getDocument().removeDocumentListener(mDocumentListener);
        // Drops any sub-menu still showing and restores the main bars so the next attach starts
        // from the plain menu.
        if (mSubMenu != null) {
            removeSubController(mSubMenu);
            mSubMenuFrameView.removeAllViews();
            mSubMenu = null;
        }
        mTopView.setVisibility(View.VISIBLE);
        mMainView.setVisibility(View.VISIBLE);
        mSeekBarView.setVisibility(View.GONE);
        mSubMenuFrameView.setVisibility(View.GONE);
        mSubMenuFrameView.removeAllViews();
    }

    @Override
    protected void refreshUi() {
        super.refreshUi();
        // The PDF page label is looked up lazily the first time a PdfDocument is shown;
        // refreshSeekBar then controls its visibility.
        if (mReadingFeature.getDocument() instanceof PdfDocument) {
            if (mPageNumView == null) {
                mPageNumView = (DkLabelView) findViewById(R.id.reading__reading_menu_view_pdf__fixed_page_num);
            }
        }
        refreshSeekBar();
    }

    protected View getTopView() {
        return mTopView;
    }

    protected View getBottomView() {
        // Whichever bottom container is visible counts as the bottom view: the main bar normally,
        // the sub-menu frame while a sub-menu is showing.
        if (mMainView.getVisibility() == View.VISIBLE) {
            return mMainView;
        } else {
            return mSubMenuFrameView;
        }
    }

    private void fetchCommentCount() {
        // Only store books have comments to count, so other books never trigger a fetch.
        if (!mReadingFeature.getReadingBook().isDkStoreBook()) {
            return;
        }

        DkComment.get().fetchCommentCount(mReadingFeature.getReadingBook().getBookUuid(),
                new FetchCommentCountHandler(this));
    }

    /**
     * Both side margins get the larger page padding so the side buttons stay symmetric. Example:
     * left 24 and right 32 give margins of 32 on both sides; the layout params are handled for
     * either a LinearLayout or a FrameLayout parent.
     */
    private void layoutButtons() {
        if (mSideButtonView != null) {
            int paddingLeft = mReadingFeature.getTheme().getPagePaddingLeft();
            int paddingRight = mReadingFeature.getTheme().getPagePaddingRight();

            ViewGroup.LayoutParams lp = mSideButtonView.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).leftMargin = Math.max(paddingLeft, paddingRight);
                ((LinearLayout.LayoutParams) lp).rightMargin = Math.max(paddingLeft, paddingRight);
            }

            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).leftMargin = Math.max(paddingLeft, paddingRight);
                ((FrameLayout.LayoutParams) lp).rightMargin = Math.max(paddingLeft, paddingRight);
            }
        }
    }

    protected View getSideButtonView() {
        return mSideButtonView;
    }

    /**
     * Holds the menu through a WeakReference so a pending fetch does not keep the menu alive; a
     * result that arrives after the menu was collected is dropped.
     */
    private static class FetchCommentCountHandler implements DkComment.FetchCommentCountHandler {
        private final WeakReference<ReadingMenu> mMenuWeakReference;

        FetchCommentCountHandler(ReadingMenu menu) {
            mMenuWeakReference = new WeakReference<>(menu);
        }

        @Override
        public void onFetchCommentsError(String error) {
        }

        @Override
        public void onFetchCommentsOk(int count) {
            ReadingMenu menu = mMenuWeakReference.get();
            if (menu != null) {
                menu.setCommentCount(count);
            }
        }
    }

    /**
     * Refreshes the UI only when the count actually changed and the menu is active; an inactive
     * menu gets the new value on its next refresh.
     */
    private void setCommentCount(int count) {
        if (mCommentCount != count) {
            mCommentCount = count;
            if (isActive()) {
                refreshUi();
            }
        }
    }
}
