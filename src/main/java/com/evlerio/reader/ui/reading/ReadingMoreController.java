/*
 * Builds the reading screen's "more" menu and wires each entry to ReadingFeature or the book: book
 * info for store books, an idea toggle, auto-pay, bookmark, rotation, share and settings. The
 * constructor picks a landscape or portrait layout once from the current orientation and wires all
 * listeners. Actions that leave the menu are passed to requestHideMenu as Runnables. Each time the
 * controller becomes active, refreshView re-reads selection, visibility and labels. On detach, any
 * held sub-menu is detached and its frame is swapped back for the middle view.
 */
package com.evlerio.reader.ui.reading;

import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.common.EInkUtils;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.reader.ui.general.ReaderUi;
import com.evlerio.readercore.R;

public class ReadingMoreController extends ReadingSubMenuControllerBase {

    /**
     * Field initializers run after super(context) and before the constructor body, so getContext()
     * is usable here and the layout choice below can already read the orientation.
     */
    private final ReadingFeature mReadingFeature = getContext().queryFeature(ReadingFeature.class);
    private final View mMidFrameView;
    private final FrameLayout mSubMenuFrameView;
    private final View mBookInfoView;
    private final View mBookDetailView;
    private final View mAutoPayView;
    private final View mBookmarkView;
    private final TextView mRotateView;

    /**
     * Sub-menu hosted in mSubMenuFrameView; onDetachFromStub tears it down when it is non-null.
     */
    private Controller mSubMenu = null;

    public ReadingMoreController(ManagedContextBase context) {
        super(context);

        // The layout is chosen only at construction, so a later orientation change does not swap
        // it, though refreshView still updates the rotate label.
        ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                mReadingFeature.isLandscapeOriented() ?
                        R.layout.reading__reading_more_horizontal_view :
                        R.layout.reading__reading_more_vertical_view, null);

        contentView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );

        setContentView(contentView);

        mMidFrameView = findViewById(R.id.reading__reading_more_view);

        mSubMenuFrameView = (FrameLayout) findViewById(R.id.reading__reading_more_view__sub_menu_frame);

        final Book readingBook = mReadingFeature.getReadingBook();

        mBookInfoView = findViewById(R.id.reading__reading_more_view__book_info);
        mBookDetailView = mBookInfoView.findViewById(R.id.reading__reading_more_view__book_detail);

        // 只有书城的书才显示书籍信息、分割线和想法开关。
        final View split = findViewById(R.id.reading__reading_more_view__split);
        final View ideaView = findViewById(R.id.reading__reading_more_view__idea);
        // For books outside the store, the info block, split line and idea toggle are hidden and
        // their listeners are never wired.
        if (readingBook.isDkStoreBook()) {
            mBookInfoView.setVisibility(View.VISIBLE);
            split.setVisibility(View.VISIBLE);

            mBookDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestHideMenu(new Runnable() {
                        @Override
                        public void run() {
                            String bookId;
                            // For Cm books the id is parsed out of the uuid with DkStoreBookUuid;
                            // other books pass the uuid directly.
                            if (readingBook.isCmBook()) {
                                bookId = new DkStoreBookUuid(readingBook.getBookUuid()).getBookId();
                            } else {
                                bookId = readingBook.getBookUuid();
                            }
                            // The second argument is 4 for Cm books, otherwise 2 for serial books
                            // and 1 for the rest. A serial Cm book still gets 4 because the Cm
                            // check comes first.
                            mReadingFeature.showBookHomePage(
                                    bookId,
                                    readingBook.isCmBook() ? 4 :
                                            (readingBook.isSerial() ? 2 : 1));
                        }
                    });
                }
            });

            BookCoverView coverView = (BookCoverView) mBookDetailView
                    .findViewById(R.id.reading__reading_more_view__book_detail_cover);
            coverView.setCover(readingBook, false);
            coverView.setCoverFrameStyle();

            TextView titleView = (TextView) mBookDetailView
                    .findViewById(R.id.reading__reading_more_view__book_detail_title);
            titleView.setText(readingBook.getItemName());

            TextView authorView = (TextView) mBookDetailView
                    .findViewById(R.id.reading__reading_more_view__book_detail_author);
            authorView.setText(readingBook.getAuthor());

            ideaView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The view's selected state is the toggle itself. The new value is logged as
                    // op "s" or "us", stored as the show-all-ideas setting, and the pages are
                    // refreshed to apply it.
                    boolean selected = !ideaView.isSelected();
                    ideaView.setSelected(selected);
                    AutoLogManager.get().addExtraInfoToView("op", selected ? "s" : "us", ideaView);
                    mReadingFeature.setShowAllReadingIdeas(selected);
                    mReadingFeature.refreshPages(false);
                }
            });

            // The initial toggle state mirrors the stored setting.
            ideaView.setSelected(mReadingFeature.getShowAllReadingIdeas());
        } else {
            mBookInfoView.setVisibility(View.GONE);
            split.setVisibility(View.GONE);
            ideaView.setVisibility(View.GONE);
        }

        mAutoPayView = findViewById(R.id.reading__reading_more_view__auto_pay);
        // Auto-pay is shown only for serial books that are not Cm books.
        mAutoPayView.setVisibility(mReadingFeature.getReadingBook().isSerial() && !mReadingFeature.getReadingBook().isCmBook() ? View.VISIBLE
                : View.GONE);
        mAutoPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Book readingBook = mReadingFeature.getReadingBook();
                // v is mAutoPayView itself, so this flips its selection. The new state is then
                // written to the book as an Optional, and flush is called on the book.
                mAutoPayView.setSelected(!v.isSelected());
                if (mAutoPayView.isSelected()) {
                    readingBook
                            .setAllowAutoPay(new Optional<Boolean>(
                                    true));
                } else {
                    readingBook
                            .setAllowAutoPay(new Optional<Boolean>(
                                    false));
                }
                readingBook.flush();
            }
        });

        mBookmarkView = findViewById(R.id.reading__reading_more_view__bookmark);
        mBookmarkView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_TOP_TOOLBUTTON",
                        "Bookmark");
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        mReadingFeature.toggleBookmark();
                    }
                });
            }
        });

        mRotateView = (TextView) findViewById(R.id.reading__reading_more_view__rotate);
        mRotateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        // Requests the opposite orientation: portrait when currently landscape,
                        // otherwise user-selected landscape.
                        ReaderUi.requestOrientation(getActivity(),
                                mReadingFeature.isLandscapeOriented() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                        : ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                    }
                });
            }
        });
        findViewById(R.id.reading__reading_more_view__share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        // The share dialog is scheduled 500 ms later on the main thread rather
                        // than opened inside the hide callback.
                        MainThread.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mReadingFeature.showShareDialog();
                            }
                        }, 500);
                    }
                });
            }
        });
        findViewById(R.id.reading__reading_more_view__settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        UmengManager.get().onEvent("V2_READING_OPTION_MORE_MORE");
                        // The reading mode is first switched to normal (adding FLAG_NORMAL and
                        // removing nothing). Only then is the preferences controller pushed as a
                        // half page.
                        mReadingFeature.changeReadingMode(ReadingMode.FLAG_NORMAL, 0);
                        Controller ctrl = mReadingFeature.queryInstanceCreator()
                                .createPrefsControllerController(ReadingMoreController.this.getContext());
                        ReaderFeature feature = ReadingMoreController.this.getContext().queryFeature(ReaderFeature.class);
                        feature.pushHalfPageSmoothly(ctrl, null);
                    }
                });
            }
        });
        // The navigation bar is set up only when EInkUtils reports support for it.
        if (EInkUtils.supportNavigationBar()) {
            ViewUtils.initNavigationBar(contentView);
        }
    }

    @Override
    protected void onActive(boolean resume) {
        // Refreshes before the base class handles activation, so selection and labels match the
        // current book and page before super.onActive runs.
        refreshView();
        super.onActive(resume);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
    }

    @Override
    protected void onDetachFromStub() {
        // With no sub-menu there is nothing to restore. Otherwise the sub-menu is detached and
        // removed as a sub controller, its frame is emptied and hidden, and the middle frame is
        // shown again, so the next attach starts from the main menu.
        if (mSubMenu != null) {
            mSubMenu.requestDetach();
            removeSubController(mSubMenu);

            mSubMenuFrameView.removeAllViews();
            mSubMenuFrameView.setVisibility(View.GONE);
            mMidFrameView.setVisibility(View.VISIBLE);
        }

        super.onDetachFromStub();
    }

    private void refreshView() {
        mAutoPayView.setSelected(mReadingFeature.getReadingBook()
                .checkAllowAutoPay(true));
        // Selected when the current page has at least one bookmark.
        mBookmarkView.setSelected(mReadingFeature.getBookmarksInCurrentPage().size() > 0);
        // Hidden when landscape reading is unsupported or on HD builds. The label names the
        // orientation a tap would switch to.
        mRotateView.setVisibility(!mReadingFeature.supportsLandscapeReading() || ReaderEnv.get().forHd() ? View.GONE : View.VISIBLE);
        mRotateView.setText(getString(mReadingFeature.isLandscapeOriented() ?
                R.string.reading__reading_more_view__portrait : R.string.reading__reading_more_view__landscape));
    }
}
