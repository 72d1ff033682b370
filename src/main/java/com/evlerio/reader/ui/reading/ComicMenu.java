/*
 * Builds the bottom menu shown while reading a comic. The constructor looks up its views by id and
 * wires click handlers, most of which first close the menu with requestDetach and then act in the
 * callback: tipping, buying VIP, comments, toggling slide show and downloading chapters. refreshUi
 * works out each control's visibility and selection from the reading feature, the device kind and
 * the comment count. While attached to its stub the menu listens to the bookshelf, so transfer
 * progress re-runs refreshDownloadView. Page options, slide-show options and the "more" menu open
 * as sub-menus through showSubMenu.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

/**
 * Implements the bookshelf transfer listener only to keep the download icon current while the menu
 * is attached.
 */
class ComicMenu extends ReadingMenu implements LocalBookshelf.OnBookTransferInProgressListener {

    private final View mComicView;
    private final View mTipView;
    private final TextView mVipView;
    private final FrameLayout mCommentView;
    private final TextView mCommentCountView;
    private final ImageView mDownloadView;
    /**
     * Cast from the download icon's drawable, so the layout must give that ImageView an animation
     * drawable, or the constructor throws ClassCastException.
     */
    private final AnimationDrawable mDownloadDrawable;
    private final View mComicSlideShowOptions;
    private final View mOptionsView;
    private final View mBrightnessView;
    /**
     * Created once and reused on every slide-show options click, unlike ComicOptionController,
     * which is rebuilt on each click.
     */
    private final Controller mSlideShowOptionsController;

    private final View mChapterInfoView;
    private final TextView mChapterInfoNameView;
    private final TextView mChapterInfoIndexView;

    public ComicMenu(ManagedContextBase context) {
        super(context);

        mComicView = findViewById(R.id.reading__reading_menu_bottom_view_epub__slide_show);
        mTipView = findViewById(R.id.reading__reading_menu_view__tip);
        mVipView = (TextView) findViewById(R.id.reading__reading_menu_view__vip);
        mCommentView = (FrameLayout) findViewById(R.id.reading__reading_menu_view__comment);
        mCommentCountView = (TextView) findViewById(R.id.reading__reading_menu_view__comment_count);
        mDownloadView = (ImageView) findViewById(R.id.reading__reading_menu_view__download);
        mDownloadDrawable = (AnimationDrawable) mDownloadView.getDrawable();
        mComicSlideShowOptions = findViewById(R.id.reading__reading_menu_bottom_view__options__slide_show);
        mOptionsView = findViewById(R.id.reading__reading_menu_bottom_view__options);
        mBrightnessView = findViewById(R.id.reading__reading_menu_bottom_view__brightness);
        mSlideShowOptionsController = new ReadingSlideShowOptionsController(getContext());

        mChapterInfoView = findViewById(R.id.reading__reading_view__chapter_info);
        mChapterInfoNameView = (TextView) findViewById(R.id.reading__reading_view__chapter_name);
        mChapterInfoIndexView = (TextView) findViewById(R.id.reading__reading_view__chapter_index);

        // Replaces the inherited chapter navigation labels with comic wording and sets the same
        // text as the accessibility description.
        mNextChapterView.setText(R.string.reading__seek_page_view__comic_next_chapter);
        mNextChapterView.setContentDescription(getString(R.string.reading__seek_page_view__comic_next_chapter));

        mPrevChapterView.setText(R.string.reading__seek_page_view__comic_prev_chapter);
        mPrevChapterView.setContentDescription(getString(R.string.reading__seek_page_view__comic_prev_chapter));

        mTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_MENU", "Tip");
                // The menu closes first; only then is the account queried. On success the book
                // uuid is exchanged for a new id, which goes into the tip URL that opens as a
                // popup.
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                            @Override
                            public void onQueryAccountOk(Account account) {
                                DkPublic.exchangeNewIdThenDo(mReadingFeature.getReadingBook().getBookUuid(), "", new ParamRunnable<String>() {
                                    @Override
                                    public void run(String param) {
                                        StorePageController store = new StorePageController(ManagedContext.of(getContext()));
                                        store.loadUrl(DkServerUriConfig.get().getTipUrl(param, null));
                                        DkReporter.get().logAutoEvent("tip", "click", "reading_menu_tip_entrance", true);
                                        getContext().queryFeature(ReaderFeature.class).showPopupSmoothly(store, null);
                                    }
                                }, null);
                            }

                            @Override
                            public void onQueryAccountError(Account account, String error) {
                                // An error with an empty message falls back to the "no account"
                                // string, so the toast is never blank.
                                if (TextUtils.isEmpty(error)) {
                                    error = getResources().getString(R.string.reading__comment_view__tip_no_account);
                                }
                                DkToast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        mVipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        StorePageController store = new StorePageController(ManagedContext.of(getContext()));
                        store.loadUrl(DkServerUriConfig.get().getVipPurchaseUrl());
                        getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(store, null);
                    }
                });
            }
        });

        mCommentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_MENU", "Comment");
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        mReaderFeature.queryRouterInterface().showComment(getContext(), mReadingFeature.getReadingBook().getBookUuid());
                    }
                });
            }
        });

        mComicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        // The button's selected state is set in refreshUi from reading mode flag
                        // 2, so selected means the slide show is running and a click ends it;
                        // otherwise a click starts it.
                        if (!v.isSelected()) {
                            UmengManager.get().onEvent("V2_READING_MENU", "Comics-Frame-In");
                            mReadingFeature.getSlideShowContext().startShow();
                        } else {
                            UmengManager.get().onEvent("V2_READING_MENU", "Comics-Frame-Out");
                            mReadingFeature.getSlideShowContext().endShow();
                        }
                    }
                });
            }
        });

        mOptionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh controller is built on each click so that it picks its layout and
                // selection from the current orientation and page mode.
                showSubMenu(new ComicOptionController(getContext()));
                UmengManager.get().onEvent("V2_READING_MENU", "Comics-Page-Animation");
            }
        });

        mComicSlideShowOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubMenu(mSlideShowOptionsController);
                UmengManager.get().onEvent("V2_READING_MENU", "Comics-Slide-Show");
            }
        });
        mDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_MENU", "Download");
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        // Only store books that are not isCmBook start a download; others return
                        // silently. The cast requires the reading feature to also implement
                        // SerialFeature, or it throws ClassCastException.
                        Book book = mReadingFeature.getReadingBook();
                        if (!book.isDkStoreBook()) {
                            return;
                        }
                        if (book.isCmBook()) {
                            return;
                        }
                        ((SerialFeature) mReadingFeature).downloadChapters();
                    }
                });
            }
        });
    }

    /**
     * Logs a view event for the VIP label only while it is visible; any Throwable from logging is
     * swallowed so that showing the menu never fails because of it.
     */
    public void onMenuShown() {
        try {
            if (mVipView.getVisibility() == View.VISIBLE) {
                AutoLogManager.get().onView(mVipView);
            }
        } catch (Throwable e) {}
    }

    /**
     * The visibility argument applies only to the container. A null or empty name or index leaves
     * that view's previous text and visibility untouched, so this method never hides the inner
     * views.
     */
    public void setChapterInfo(int visibility, String name, String index) {
        mChapterInfoView.setVisibility(visibility);

        if (!TextUtils.isEmpty(name)) {
            mChapterInfoNameView.setVisibility(View.VISIBLE);
            mChapterInfoNameView.setText(name);
        }

        if (!TextUtils.isEmpty(index)) {
            mChapterInfoIndexView.setVisibility(View.VISIBLE);
            mChapterInfoIndexView.setText(index);
        }
    }

    @Override
    protected View newContentView() {
        return inflate(R.layout.reading__reading_menu_view_comic, null);
    }

    @Override
    protected void showMoreMenu() {
        // The "more" entry opens the comic-specific sub-menu rather than a generic one.
        showSubMenu(new ReadingComicMoreController(getContext()));
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Paired with the removal in onDetachFromStub, so transfer callbacks arrive only while the
        // menu is attached.
        Bookshelf.get().addOnBookTransferInProgressListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        Bookshelf.get().removeOnBookTransferInProgressListener(this);
    }

    @Override
    protected void refreshUi() {
        super.refreshUi();
        Book readingBook = mReadingFeature.getReadingBook();
        // Comments show only for a loaded book that is on sale; the tip entry shows only for a
        // loaded book that supports tips.
        mCommentView.setVisibility(readingBook != null && mReadingFeature.onSale() ? View.VISIBLE : View.GONE);
        mTipView.setVisibility(readingBook != null && mReadingFeature.supportTip() ? View.VISIBLE : View.GONE);
        // With no reading book the VIP label keeps whatever visibility it had. Otherwise the
        // router can force it gone; if not, it shows the VIP-book text only when vipFree is true.
        if (readingBook != null) {
            boolean vipViewNeedGone = mReaderFeature.queryRouterInterface().vipViewNeedGone();
            if (vipViewNeedGone) {
                mVipView.setVisibility(View.GONE);
            } else {
                if (mReadingFeature.vipFree()) {
                    mVipView.setText(R.string.reading__reading_menu_view__vip_book);
                    mVipView.setVisibility(View.VISIBLE);
                } else {
                    mVipView.setVisibility(View.GONE);
                }
            }
        }
        // reading mode flag 2: slide show
        mComicView.setSelected(mReadingFeature.checkReadingModeFlags(2));
        // INVISIBLE rather than GONE keeps the button's space in the row on e-ink or when the book
        // has no frames, for example a frame count of 0.
        mComicView.setVisibility(DkApp.get().forEInk() || mReadingFeature.getSlideShowContext().getFrameCount() <= 0
                ? View.INVISIBLE : View.VISIBLE);
        // Slide-show options appear only while slide show is active, and never on e-ink.
        mComicSlideShowOptions.setVisibility(!DkApp.get().forEInk() && mReadingFeature.checkReadingModeFlags(2) ? View.VISIBLE : View.GONE);
        // Page options hide in slide-show mode, on e-ink, and on HD devices reading a vertical
        // comic, where the option sub-menu would offer nothing new.
        mOptionsView.setVisibility(mReadingFeature.checkReadingModeFlags(2) || ReaderEnv.get().forEInk() || (ReaderEnv.get().forHd() && mReadingFeature.getReadingBook().getBookContent() == BookContent.VERTICAL_COMIC) ? View.GONE : View.VISIBLE);
        mBrightnessView.setVisibility(DkApp.get().forEInk() || mReadingFeature.checkReadingModeFlags(2) ? View.GONE : View.VISIBLE);
        // For example, a count of 150 shows the "many comments" string, while 42 shows "42".
        if (mCommentCount > 99) {
            mCommentCountView.setText(R.string.reading__reading_menu_view__many_comment);
        } else {
            mCommentCountView.setText(mCommentCount + "");
        }

        refreshDownloadView();
    }

    /**
     * With an active download task the icon shows and its animation runs unless the download is
     * paused or delayed. With no task the icon shows for serial books or for books whose state is
     * DOWNLOADING or CLOUD_ONLY, and any running animation is stopped and unscheduled.
     */
    private void refreshDownloadView() {
        Book book = mReadingFeature.getReadingBook();
        // Non-store books and isCmBook books never show the icon, which matches the early returns
        // in the download click handler.
        if (!book.isDkStoreBook() || book.isCmBook()) {
            mDownloadView.setVisibility(View.GONE);
            return;
        }

        if (book.hasDownloadTask()) {
            mDownloadView.setVisibility(View.VISIBLE);
            if (book.isDownloadPaused() || book.isDownloadDelayed()) {
                mDownloadDrawable.stop();
            } else {
                mDownloadDrawable.start();
            }
        } else {
            if (book.isSerial()) {
                mDownloadView.setVisibility(View.VISIBLE);
            } else if (book.getBookState() == BookState.DOWNLOADING || book.getBookState() == BookState.CLOUD_ONLY) {
                mDownloadView.setVisibility(View.VISIBLE);
            } else {
                mDownloadView.setVisibility(View.GONE);
            }
            if (mDownloadDrawable.isRunning()) {
                mDownloadDrawable.stop();
                mDownloadDrawable.unscheduleSelf(null);
            }
        }
    }

    /**
     * Fires for a transfer of any book, not only the one being read, because the book argument is
     * not compared. Updates are skipped while reading is quitting or no book is loaded.
     */
    @Override
    public void onBookTransferInProgress(Book book) {
        if (mReadingFeature.isQuiting()) {
            return;
        }

        Book readingBook = mReadingFeature.getReadingBook();
        if (readingBook != null) {
            refreshDownloadView();
        }
    }

}
