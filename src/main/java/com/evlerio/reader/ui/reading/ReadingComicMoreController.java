/*
 * "More" sub menu shown while reading a comic. It offers a book detail card, an auto-pay toggle, a
 * bookmark toggle, share, and a jump to preferences. Most buttons pass a Runnable to
 * requestHideMenu, so their action runs as the menu hides rather than straight away. The auto-pay
 * and bookmark selection states are taken from the reading book and the current page in
 * refreshView, which runs on each onActive call.
 */
package com.evlerio.reader.ui.reading;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.BookCoverView;
import com.evlerio.readercore.R;

public class ReadingComicMoreController extends ReadingSubMenuControllerBase {

    /**
     * Starts null and is only read in onDetachFromStub, where its detach and view cleanup run only
     * when it is non-null.
     */
    private Controller mSubMenu = null;

    private final ReadingFeature mReadingFeature;

    private final View mMidFrameView;
    private final FrameLayout mSubMenuFrameView;
    private final View mBookInfoView;
    private final View mBookDetailView;
    private final View mAutoPayView;
    private final View mBookmarkView;

    public ReadingComicMoreController(ManagedContextBase context) {
        super(context);

        final ViewGroup contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.reading__reading_comic_more_horizontal_view, null);
        // On HD layouts the panel is 240 dip wide. Otherwise it fills the parent's width.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ReaderEnv.get().forHd() ?
                UiUtils.dip2px(getContext(), 240f) : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);

        mReadingFeature = getContext().queryFeature(ReadingFeature.class);

        mMidFrameView = findViewById(R.id.reading__reading_comic_more_view);
        mSubMenuFrameView = (FrameLayout) findViewById(R.id.reading__reading_comic_more_view__sub_menu_frame);

        // Captured once at construction. The detail card and its click handler always use this
        // book instance.
        final Book readingBook = mReadingFeature.getReadingBook();

        mBookInfoView = findViewById(R.id.reading__reading_comic_more_view__book_info);
        mBookDetailView = mBookInfoView.findViewById(R.id.reading__reading_comic_more_view__book_detail);
        View splitView = findViewById(R.id.reading__reading_comic_more_view__split);

        // The detail card and its separator are shown only for store books. For other books both
        // are GONE and no click handler is set.
        if (readingBook.isDkStoreBook()) {
            mBookInfoView.setVisibility(View.VISIBLE);
            splitView.setVisibility(View.VISIBLE);
            mBookDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestHideMenu(new Runnable() {
                        @Override
                        public void run() {
                            String bookId = readingBook.getBookUuid();
                            // A cm book's UUID is parsed with DkStoreBookUuid to get the id for
                            // the home page. Every other store book passes its UUID unchanged.
                            if (readingBook.isCmBook()) {
                                bookId = new DkStoreBookUuid(readingBook.getBookUuid()).getBookId();
                            }
                            mReadingFeature.showBookHomePage(bookId, 6);
                        }
                    });
                }
            });
            BookCoverView cover = ((BookCoverView) mBookDetailView.
                    findViewById(R.id.reading__reading_comic_more_view__book_detail_cover));
            // The false argument and the frame style follow BookCoverView's own API.
            cover.setCover(readingBook, false);
            cover.setCoverFrameStyle();
            ((TextView) mBookDetailView.
                    findViewById(R.id.reading__reading_comic_more_view__book_detail_title)).
                    setText(readingBook.getItemName());
            ((TextView) mBookDetailView.
                    findViewById(R.id.reading__reading_comic_more_view__book_detail_author)).
                    setText(readingBook.getAuthor());
        } else {
            mBookInfoView.setVisibility(View.GONE);
            splitView.setVisibility(View.GONE);
        }

        mAutoPayView = findViewById(R.id.reading__reading_comic_more_view__auto_pay);
        // Auto-pay is offered only for serial books that are not cm books. It is hidden in every
        // other case.
        mAutoPayView.
                setVisibility(mReadingFeature.getReadingBook().isSerial() && !mReadingFeature.
                        getReadingBook().isCmBook() ? View.VISIBLE : View.GONE);
        mAutoPayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book is fetched again on each tap instead of using the one captured at
                // construction.
                Book readingBook = mReadingFeature.getReadingBook();
                // v is mAutoPayView, so this flips its own selection. The new state is then
                // written to the book as an explicit Optional value and flushed.
                mAutoPayView.setSelected(!v.isSelected());
                if (mAutoPayView.isSelected()) {
                    readingBook.setAllowAutoPay(new Optional<Boolean>(true));
                } else {
                    readingBook.setAllowAutoPay(new Optional<Boolean>(false));
                }
                readingBook.flush();
            }
        });

        mBookmarkView = findViewById(R.id.reading__reading_comic_more_view__bookmark);
        mBookmarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_TOP_TOOLBUTTON", "Bookmark");
                // The toggle runs once the menu is hidden. The selected state is recomputed in
                // refreshView on the next onActive call.
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        mReadingFeature.toggleBookmark();
                    }
                });
            }
        });

        findViewById(R.id.reading__reading_comic_more_view__share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        // The share dialog opens 500 ms after the hide callback runs, on the main
                        // thread.
                        MainThread.runLater(new Runnable() {
                            @Override
                            public void run() {
                                mReadingFeature.showShareDialog();
                            }
                        }, 500L);
                    }
                });
            }
        });

        findViewById(R.id.reading__reading_comic_more_view__settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestHideMenu(new Runnable() {
                    @Override
                    public void run() {
                        // Logs the event, switches the reading mode, and then pushes the
                        // preferences controller as a half page. All of this happens after the
                        // menu has hidden.
                        UmengManager.get().onEvent("V2_READING_OPTION_MORE_MORE");
                        mReadingFeature.changeReadingMode(1, 0);
                        Controller menu = mReadingFeature.
                                queryInstanceCreator().createPrefsControllerController(getContext());
                        getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(menu, null);
                    }
                });
            }
        });
    }

    @Override
    protected void onActive(boolean active) {
        // Refreshes the view before the base class handles the change, on activation and
        // deactivation alike.
        refreshView();
        super.onActive(active);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
    }

    @Override
    protected void onDetachFromStub() {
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
        // checkAllowAutoPay is given true as its argument.
        mAutoPayView.setSelected(mReadingFeature.getReadingBook().checkAllowAutoPay(true));
        // The bookmark button is selected when the current page has at least one bookmark.
        mBookmarkView.setSelected(mReadingFeature.getBookmarksInCurrentPage().size() > 0);
    }
}
