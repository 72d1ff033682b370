/*
 * Builds the reading menu for EPUB books and wires its buttons: tip, VIP, buy, comment, slide
 * show, reading mode, audio playback, chapter download, discount purchase and quick idea entry.
 * Most click handlers pass their work to requestDetach as a Runnable, so the store pages, dialogs
 * and playback they start are launched from that callback. refreshUi sets the visibility and state
 * of every control from the reading book and the reading-mode flags, then calls
 * refreshIdeaInputView and refreshDownloadView. Paired registrations keep the menu current while
 * it is shown: audio and bookshelf-transfer listeners are added in onAttachToStub and removed in
 * onDetachFromStub, and the reading listener is added in onActive and removed in onDeactive.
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
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.runtime.DkRunnableSwicher;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.PrivacyManager;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.JsonUtils;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.audio.AudioPlayer;
import com.evlerio.reader.domain.audio.PlayerStatus;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookContent;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookState;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.statistic.UmengManager;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.general.web.StorePageController;
import com.evlerio.readercore.R;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for bookshelf transfer progress so the download icon can update, and for reading events
 * so the idea entry can follow page changes.
 */
class EpubMenu extends ReadingBookMenu implements LocalBookshelf.OnBookTransferInProgressListener, ReadingListener {

    private final View mComicView;
    private final View mBuyView;
    private final View mTipView;
    private final FrameLayout mCommentView;
    private final TextView mVipView;
    private final TextView mCommentCountView;
    private final ImageView mDownloadView;
    private final TextView mDiscountPurchaseView;

    private final View mComicSlideShowOptions;
    private final View mOptionsView;
    private final View mBrightnessView;

    private final View mReadModeView;
    private final ImageView mPlayAudioView;

    private final View mIdeaEditorView;
    private final TextView mIdeaEditorHintView;
    /**
     * Taken from the download button's image in the constructor; started and stopped by
     * refreshDownloadView to animate an active download.
     */
    private final AnimationDrawable mDownloadDrawable;
    /**
     * Built once and reused each time the slide-show options sub-menu is opened, so its state
     * survives between openings.
     */
    private final Controller mSlideShowOptionsController = new ReadingSlideShowOptionsController(getContext());

    /**
     * 播放器监听器
     */
    private final AudioPlayer.AudioPlayerListener mAudioPlayerListener = new AudioPlayer.AudioPlayerListener() {
        @Override
        public void onPlayerAudioTextChanged(TextAnchor textAnchor) {

        }

        // Only status changes matter here: each one updates the play/pause icon, and the other two
        // callbacks do nothing.
        @Override
        public void onPlayerStatusChanged(PlayerStatus playerStatus) {
            refreshAudioStatusView();
        }

        @Override
        public void onPlayerRequestMoreAudios(int type) {
        }
    };

    /**
     * The layout comes from newContentView, so every findViewById below expects the ids in that
     * EPUB menu layout.
     */
    public EpubMenu(final ManagedContextBase context) {
        super(context);
        mComicView = findViewById(R.id.reading__reading_menu_bottom_view_epub__slide_show);
        mTipView = findViewById(R.id.reading__reading_menu_view__tip);
        mBuyView = findViewById(R.id.reading__reading_menu_view__buy);
        mVipView = (TextView) findViewById(R.id.reading__reading_menu_view__vip);
        mCommentView = (FrameLayout) findViewById(R.id.reading__reading_menu_view__comment);
        mCommentCountView = (TextView) findViewById(R.id.reading__reading_menu_view__comment_count);
        mDownloadView = (ImageView) findViewById(R.id.reading__reading_menu_view__download);
        mDiscountPurchaseView = (TextView) findViewById(R.id.reading__reading_menu_view__discount_purchase);
        // The download button's drawable must be an AnimationDrawable, otherwise this cast throws
        // a ClassCastException.
        mDownloadDrawable = (AnimationDrawable) mDownloadView.getDrawable();

        mComicSlideShowOptions = findViewById(R.id.reading__reading_menu_bottom_view__options__slide_show);
        mOptionsView = findViewById(R.id.reading__reading_menu_bottom_view__options);
        mBrightnessView = findViewById(R.id.reading__reading_menu_bottom_view__brightness);
        mPlayAudioView = (ImageView) findViewById(R.id.reading__reading_menu_bottom_view_epub__play_audio);

        mReadModeView = findViewById(R.id.reading__reading_menu_bottom_view__read_mode);

        mTipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_MENU", "Tip");
                // The tip page needs an account, so the query runs first; on failure the user gets
                // a toast instead of the page.
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                            @Override
                            public void onQueryAccountOk(Account account) {
                                // The book's uuid is exchanged for a new id before the tip URL is
                                // built, and the store page opens as a popup only once that id
                                // arrives.
                                DkPublic.exchangeNewIdThenDo(mReadingFeature.getReadingBook().getBookUuid(), "", new ParamRunnable<String>() {
                                    @Override
                                    public void run(String newId) {
                                        StorePageController controller = new StorePageController(ManagedContext.of(getContext()));
                                        controller.loadUrl(DkServerUriConfig.get().getTipUrl(newId, null));
                                        DkReporter.get().logAutoEvent("tip", "click", "reading_menu_tip_entrance", true);

                                        ReaderFeature readerFeature = getContext().queryFeature(ReaderFeature.class);
                                        readerFeature.showPopupSmoothly(controller, null);
                                    }

                                }, null);
                            }

                            @Override
                            public void onQueryAccountError(Account account, String message) {
                                // An empty server message falls back to the local no-account
                                // string, so the toast is never blank.
                                if (TextUtils.isEmpty(message)) {
                                    message = getResources().getString(
                                            R.string.reading__comment_view__tip_no_account);
                                }

                                DkToast.makeText(getContext(), message,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        });

        mVipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the VIP purchase page as a half-height page instead of a popup.
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        StorePageController controller = new StorePageController(ManagedContext.of(getContext()));
                        controller.loadUrl(DkServerUriConfig.get().getVipPurchaseUrl());
                        getContext().queryFeature(ReaderFeature.class).pushHalfPageSmoothly(controller, null);
                    }
                });
            }
        });

        mBuyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UmengManager.get().onEvent("V2_READING_MENU", "Buy");
                requestDetach(new Runnable() {
                    @Override
                    public void run() {


                        // Purchasing goes through buyBook only after the privacy check calls onOk;
                        // onNo leaves the menu closed and does nothing.
                        PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                            @Override
                            public void onOk() {
                                buyBook();
                            }

                            @Override
                            public void onNo() {

                            }
                        }, "menu_purchase");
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
                        // The comment screen comes from the router interface, keyed by the reading
                        // book's uuid.
                        mReaderFeature.queryRouterInterface().showComment(getContext(), mReadingFeature.getReadingBook().getBookUuid());
                    }
                });
            }
        });

        mComicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        // The selected state is set in refreshUi from reading-mode flag 2, so a
                        // selected button means slide show is on and the click ends it.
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

        mReadModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On e-ink devices this button starts automatic page turning and hides the menu;
                // elsewhere it opens the reading-mode sub-menu.
                if (DkApp.get().forEInk()) {
                    requestHideMenu();
                    mReadingFeature.startAutoPageTurning();
                } else {
                    showSubMenu(new ReadingModeController(getContext()));
                    UmengManager.get().onEvent("V2_READING_MENU", "Mode");
                }
            }
        });

        mPlayAudioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles playback from the player's current state: pause while playing, otherwise
                // start reading aloud from the current page anchor.
                if (AudioPlayer.get().isPlaying()) {
                    UmengManager.get().onEvent("V2_READING_MENU", "Pron-Pause");
                    mReadingFeature.pauseAudioText();
                } else {
                    UmengManager.get().onEvent("V2_READING_MENU", "Pron-Start");
                    mReadingFeature.playAudioText(mReadingFeature.getCurrentPageAnchor(), false);
                }
                // Unlike most handlers, the audio action runs first and the menu detaches
                // afterwards with no callback.
                requestDetach();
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
                        Book book = mReadingFeature.getReadingBook();
                        // Only books for which isDkStoreBook is true can download chapters, and
                        // isCmBook books are excluded; for the others the click only closes the
                        // menu.
                        if (!book.isDkStoreBook()) {
                            return;
                        }

                        if (book.isCmBook()) {
                            return;
                        }

                        // The same button pauses a running download or starts a chapter download
                        // through the EPUB feature.
                        if (book.isDownloading()) {
                            book.pauseDownload();
                        } else {
                            ((EpubFeature) mReadingFeature).downloadChapters();
                        }
                    }
                });
            }
        });

        mDiscountPurchaseView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        // This privacy check passes an extra true flag that the buy button's check
                        // leaves out, before purchaseDiscountChapters runs.
                        PrivacyManager.get().checkPrivacyAgreed(new PrivacyManager.PrivacyHandler() {
                            @Override
                            public void onOk() {
                                purchaseDiscountChapters();
                            }

                            @Override
                            public void onNo() {

                            }
                        }, "purchase_discount", true);
                    }
                });
            }
        });


        mIdeaEditorView = findViewById(R.id.reading__reading_menu_bottom_view__idea_editor);
        mIdeaEditorHintView = (TextView) findViewById(R.id.reading__reading_menu_bottom_view__idea_editor_hint);
        mIdeaEditorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDetach(new Runnable() {
                    @Override
                    public void run() {
                        // The reading view is locked visible while the idea dialog is open; every
                        // exit path below (no page, add, cancel) unlocks it, so a new exit must
                        // too.
                        mReadingFeature.lockVisible();

                        final PageDrawable pageDrawable = mReadingFeature.getCurrentPageDrawable();
                        if (pageDrawable == null) {
                            mReadingFeature.unlockVisible();
                            return;
                        }

                        // The sample shown in the dialog and stored with the idea is capped: a
                        // 250-character page becomes its first 100 characters plus "...", 103 in
                        // all.
                        String sample = pageDrawable.getTextContent();
                        if (sample.length() > 100) {
                            sample = sample.substring(0, 100) + "...";
                        }
                        final String finalSample = sample;

                        // The dialog opens with an empty note and the user's saved privacy setting
                        // for reading notes; "menu" identifies where it was opened.
                        IdeaInputDialog dlg = new IdeaInputDialog(getContext(), "", sample, "",
                                true, PersonalPrefs.get().getReadingNotePrivacy(), false, false,
                                "menu", new IdeaInputDialog.addIdeaListener() {
                            @Override
                            public void addNote(String ideaText, boolean needDeploy) {
                                final PageAnchor anchor = pageDrawable.getPageAnchor();
                                final Document doc = mReadingFeature.getDocument();
                                // The page's start and end anchors are converted to permanent
                                // anchors and cast to EpubCharAnchor, so the idea spans the whole
                                // page shown when the dialog opened.
                                final EpubCharAnchor orignStartAnchor = (EpubCharAnchor) doc.getPermanentAnchor(anchor.getStartAnchor());
                                final EpubCharAnchor orignEndAnchor = (EpubCharAnchor) doc.getPermanentAnchor(anchor.getEndAnchor());
                                // The stored date is the current time minus the zone's raw offset;
                                // at UTC+8 the raw offset is 28,800,000 ms, so that many
                                // milliseconds are subtracted.
                                final long utcDate = System.currentTimeMillis()
                                        - TimeZone.getDefault().getRawOffset();
                                final Idea link = (Idea) Annotation.newIdea(null);

                                link.setBookId(mReadingFeature.getReadingBook().getItemId());
                                link.setSample(finalSample);
                                link.setAddedDate(utcDate);
                                link.setModifiedDate(utcDate);
                                link.setNoteText(ideaText);
                                link.setStartAnchor(orignStartAnchor);
                                link.setEndAnchor(orignEndAnchor);
                                // needDeploy from the dialog decides whether the idea is marked
                                // public.
                                link.setPublic(needDeploy);

                                mReadingFeature.addIdea(link, null);
                                mReadingFeature.unlockVisible();
                            }

                            @Override
                            public void cancel() {
                                mReadingFeature.unlockVisible();
                            }
                        });
                        // A dim amount of 0 keeps the page behind the dialog fully visible.
                        dlg.setDimAmount(0);
                        dlg.show();
                    }
                });
            }
        });
    }

    /**
     * Opens the discount page for the first chapter on the current page, but only for serial books
     * that are not isCmBook books and only when that page is ready.
     */
    private void purchaseDiscountChapters() {
        final Book book = mReadingFeature.getReadingBook();

        if (!book.isSerial() || book.isCmBook()) {
            return;
        }

        final PageDrawable pageDrawable = mReadingFeature.getCurrentPageDrawable();
        if (pageDrawable == null) {
            return;
        }

        if (!pageDrawable.isReady()) {
            return;
        }

        // The current page anchor is mapped to chapter indices; an empty result means no chapter
        // to price, so nothing opens.
        long[] chapters = ((ChapterFeature) mReadingFeature).getChapterIndices(pageDrawable.getPageAnchor());
        if (chapters.length < 1) {
            return;
        }

        StorePageController controller = new StorePageController(ManagedContext.of(getContext()));
        final String bookId = mReadingFeature.getReadingBook().getBookUuid();
        // The price of the first chapter is read from the book and passed, with the book id and
        // chapter index, into the discount URL.
        short price = ((DkBook) mReadingFeature.getReadingBook()).getSerialChapterPrice(chapters[0]);
        controller.loadUrl(DkServerUriConfig.get().getDiscountPurchaseUrl(bookId, chapters[0], price));
        ReaderFeature readerFeature = ManagedContext.of(getContext()).queryFeature(ReaderFeature.class);
        // A transparent controller is pushed as a floating page; any other opens as a half-height
        // page.
        if (controller.transparent()) {
            readerFeature.pushFloatingPage(controller);
        } else {
            readerFeature.pushHalfPageSmoothly(controller, null);
        }
    }

    @Override
    protected void showSubMenu(Controller c) {
        // The play button is hidden while a sub-menu is open; refreshUi and refreshAudioStatusView
        // make it visible again.
        mPlayAudioView.setVisibility(View.INVISIBLE);
        super.showSubMenu(c);
    }

    @Override
    protected View newContentView() {
        return inflate(R.layout.reading__reading_menu_view_epub, null);
    }

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        // Registrations here must mirror the removals in onDetachFromStub, or the player and
        // bookshelf keep calling a detached menu.
        AudioPlayer.get().addAudioPlayerListener(mAudioPlayerListener);
        Bookshelf.get().addOnBookTransferInProgressListener(this);
    }

    @Override
    protected void onDetachFromStub() {
        super.onDetachFromStub();
        AudioPlayer.get().removeAudioPlayerListener(mAudioPlayerListener);
        Bookshelf.get().removeOnBookTransferInProgressListener(this);
    }

    @Override
    protected void onActive(boolean result) {
        super.onActive(result);
        // The reading listener lives only between onActive and onDeactive, which limits
        // page-change callbacks to the active menu.
        mReadingFeature.addReadingListener(this);
    }

    @Override
    protected void onDeactive() {
        super.onDeactive();
        mReadingFeature.removeReadingListener(this);
    }

    @Override
    protected void refreshUi() {
        super.refreshUi();

        final Book book = mReadingFeature.getReadingBook();

        // Buy shows only for a book where isDkStoreBook is true, that is neither serial nor an
        // isCmBook book, has a nonzero price and a limit type other than NONE; a null book hides
        // it.
        mBuyView.setVisibility((book != null && book.isDkStoreBook() && !book.isSerial() && !book.isCmBook() && book.getBookPrice() != 0 && book.getLimitType() != BookLimitType.NONE) ? View.VISIBLE : View.GONE);

        // Comment and tip buttons depend on the reading feature's on-sale and tip support, and a
        // null book hides both.
        mCommentView.setVisibility(book != null && mReadingFeature.onSale() ? View.VISIBLE : View.GONE);
        mTipView.setVisibility(book != null && mReadingFeature.supportTip() ? View.VISIBLE : View.GONE);
        // With no book the VIP button keeps whatever visibility it had; otherwise the router can
        // force it hidden before the vip-free check is made.
        if (book != null) {
            if (mReaderFeature.queryRouterInterface().vipViewNeedGone()) {
                mVipView.setVisibility(View.GONE);
            } else if (mReadingFeature.vipFree()) {
                mVipView.setText(R.string.reading__reading_menu_view__vip_book);
                mVipView.setVisibility(View.VISIBLE);
            } else {
                mVipView.setVisibility(View.GONE);
            }
        }

        // flag 2: slide show mode
        mComicView.setSelected(mReadingFeature.checkReadingModeFlags(2));
        // The slide-show button needs frames to show and is never shown on e-ink; it becomes
        // INVISIBLE rather than GONE, so it still takes its space.
        mComicView.setVisibility(!DkApp.get().forEInk() && mReadingFeature.getSlideShowContext().getFrameCount() > 0 ? View.VISIBLE : View.INVISIBLE);

        // In slide-show mode the slide-show options replace the general options, brightness and
        // read-mode buttons; brightness and slide-show options stay hidden on e-ink.
        mComicSlideShowOptions.setVisibility(!DkApp.get().forEInk() && mReadingFeature.checkReadingModeFlags(2) ? View.VISIBLE : View.GONE);
        mOptionsView.setVisibility(mReadingFeature.checkReadingModeFlags(2) ? View.GONE : View.VISIBLE);
        mBrightnessView.setVisibility(!DkApp.get().forEInk() && !mReadingFeature.checkReadingModeFlags(2) ? View.VISIBLE : View.GONE);

        mReadModeView.setVisibility(!mReadingFeature.checkReadingModeFlags(2) ? View.VISIBLE : View.GONE);
        // A count above 99, such as 150, shows the fixed many-comments string; 99 or less shows
        // the number itself.
        if (mCommentCount > 99) {
            mCommentCountView.setText(R.string.reading__reading_menu_view__many_comment);
        } else {
            mCommentCountView.setText("" + mCommentCount);
        }

        // The play button and its state are updated only when the current page has audio text to
        // read.
        mPlayAudioView.setVisibility(isCurrentPageReadable() ? View.VISIBLE : View.INVISIBLE);
        if (isCurrentPageReadable()) {
            refreshAudioStatusView();
        }

        refreshIdeaInputView();
        refreshDownloadView();
    }


    @Override
    public void onBookTransferInProgress(Book book) {
        // Transfer events arriving while the reader is quitting are dropped so no view is touched.
        if (mReadingFeature.isQuiting()) {
            return;
        }
        Book readingBook = mReadingFeature.getReadingBook();
        if (readingBook != null) {
            refreshDownloadView();
        }
    }

    @Override
    public void onCurrentPageChanged(ReadingFeature sender, PageAnchor oldPage, PageAnchor newPage) {
        // Posted to the main thread because the page-change callback may arrive elsewhere, and the
        // idea button is a view.
        MainThread.runLater(new Runnable() {
            @Override
            public void run() {
                refreshIdeaInputView();
            }
        });
    }

    @Override
    public void onReadingModeChanged(ReadingFeature sender, int oldFlags, int newFlags) {
    }

    /**
     * Sets the idea hint each time the menu appears, then logs a view event for each of the idea
     * and VIP buttons that is visible; any error while logging is swallowed so the menu still
     * shows.
     */
    public void onMenuShown() {
        mIdeaEditorHintView.setHint(mReadingFeature.getIdeaHint());

        try {
            if (mIdeaEditorView.getVisibility() == View.VISIBLE) {
                AutoLogManager.get().onView(mIdeaEditorView);
            }
            if (mVipView.getVisibility() == View.VISIBLE) {
                AutoLogManager.get().onView(mVipView);
            }
        } catch (Throwable t) {

        }

    }

    /**
     * The router decides whether to run the purchase flow; when it does, a waiting dialog covers a
     * web session that fetches the pay UI.
     */
    private void buyBook() {
        mReaderFeature.queryRouterInterface().epubMenuBuyBook(getContext(), mReadingFeature, new DkRunnableSwicher() {
            @Override
            public void doSwicher() {
                final WaitingDialogBox waitingDlg = new WaitingDialogBox(getContext());
                waitingDlg.show();

                // mPayUrl starts empty and is set only in onSessionTry, so an empty value in
                // onSessionClosed means the request failed or returned no button.
                new WebSession(DefaultSessionConfig.VALUE) {
                    private String mPayUrl = "";

                    @Override
                    protected void onSessionTry() throws Exception {
                        LoginAccountInfo t = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
                        DkStoreOrderService service = new DkStoreOrderService(this, t);
                        final Book book = mReadingFeature.getReadingBook();
                        int price = book.getBookPrice();
                        // The response's "ui" array is scanned and the first entry of type
                        // "button" supplies the pay URL from its "click" field; entries without a
                        // type count as "text".
                        JSONArray buttons = JsonUtils.optJsonArray((JSONObject) service.getPayUi(book.getBookUuid(), price).mValue, "ui", new JSONArray());
                        for (int i = 0; i < buttons.length(); i++) {
                            JSONObject obj = buttons.getJSONObject(i);
                            String type = obj.optString("type", "text");
                            String click = obj.optString("click", "");
                            if (TextUtils.equals(type, "button")) {
                                mPayUrl = click;
                                break;
                            }
                        }

                    }

                    @Override
                    protected void onSessionSucceeded() {
                        // Both outcome callbacks only return early while quitting; the visible
                        // result is handled in onSessionClosed.
                        if (mReadingFeature.isQuiting()) {
                            return;
                        }

                    }

                    @Override
                    protected void onSessionFailed() {
                        if (mReadingFeature.isQuiting()) {
                            return;
                        }
                    }

                    // Closing always dismisses the waiting dialog, then either reports a network
                    // error or shows the pay page as a popup.
                    @Override
                    protected void onSessionClosed() {
                        super.onSessionClosed();
                        waitingDlg.dismiss();
                        if (TextUtils.isEmpty(mPayUrl)) {
                            EpubMenu.this.getContext().queryFeature(ReaderFeature.class).prompt(EpubMenu.this.getResources().getString(R.string.general__shared__network_error));
                            return;
                        }
                        StorePageController controller = new StorePageController(EpubMenu.this.getContext());
                        controller.loadUrl(mPayUrl);
                        EpubMenu.this.getContext().queryFeature(ReaderFeature.class).showPopup(controller);
                    }
                }.open();
            }
        });
    }

    private void refreshAudioStatusView() {
        // Selected means playing, so the icon shows pause while audio runs.
        mPlayAudioView.setSelected(AudioPlayer.get().isPlaying());
        mPlayAudioView.setVisibility(isCurrentPageReadable() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * When the page has no audio text, a fresh unattached View is returned instead of the play
     * button, so callers always get a non-null view.
     */
    protected View getAudioPlayView() {
        return isCurrentPageReadable() ? mPlayAudioView : new View(getContext());
    }

    /**
     * True only for an AUDIO_TEXT book where either the current page has audio text, or audio sync
     * is off and a last played audio anchor exists.
     */
    protected boolean isCurrentPageReadable() {
        return mReadingFeature.getReadingBook().getBookContent() == BookContent.AUDIO_TEXT && ((!mReadingFeature.getReadingAudioSync() && mReadingFeature.getLastPlayAudioAnchor() != null) || mReadingFeature.isCurrentPageHasAudioText());
    }

    private void refreshDownloadView() {
        Book book = mReadingFeature.getReadingBook();
        // Without chapter download support the download button is hidden and the discount button
        // is left as it is.
        if (!((ChapterFeature) mReadingFeature).supportsChapterDownload()) {
            mDownloadView.setVisibility(View.GONE);
            return;
        }

        // An existing download task shows the button only while the discount button is not
        // visible; the animation runs unless the task is paused or delayed.
        if (mDiscountPurchaseView.getVisibility() != View.VISIBLE &&
                book.hasDownloadTask()) {
            mDownloadView.setVisibility(View.VISIBLE);
            if (!book.isDownloadPaused() && !book.isDownloadDelayed()) {
                mDownloadDrawable.start();
            } else {
                mDownloadDrawable.stop();
            }
        } else {
            // Otherwise serial books swap the download button for the discount button, and other
            // books show download only while DOWNLOADING or CLOUD_ONLY.
            if (book.isSerial()) {
                mDownloadView.setVisibility(View.GONE);
                mDiscountPurchaseView.setVisibility(View.VISIBLE);
            } else {
                mDiscountPurchaseView.setVisibility(View.GONE);
                if (book.getBookState() == BookState.DOWNLOADING || book.getBookState() == BookState.CLOUD_ONLY) {
                    mDownloadView.setVisibility(View.VISIBLE);
                } else {
                    mDownloadView.setVisibility(View.GONE);
                }
            }
            // Any running animation is stopped and unscheduled when no active task is shown, so
            // the icon does not keep animating.
            if (mDownloadDrawable.isRunning()) {
                mDownloadDrawable.stop();
                mDownloadDrawable.unscheduleSelf(null);
            }
        }

    }

    private void refreshIdeaInputView() {
        // Without privacy consent the idea entry is always hidden.
        if(!PrivacyManager.get().isPrivacyAgreed()) {
            mIdeaEditorView.setVisibility(View.GONE);
            return;
        }
        Book book = mReadingFeature.getReadingBook();
        // Only for a book where isDkStoreBook is true, and only when the current page is ready,
        // has original text and a non-empty anchor, is the idea entry shown; any missing piece
        // hides it.
        if (book.isDkStoreBook()) {
            PageDrawable pageDrawable = mReadingFeature.getCurrentPageDrawable();
            if (pageDrawable == null || !pageDrawable.isReady() || TextUtils.isEmpty(pageDrawable.getOriginalTextContent())) {
                mIdeaEditorView.setVisibility(View.GONE);
                return;
            }
            PageAnchor anchor = pageDrawable.getPageAnchor();
            if (anchor == null || anchor.isEmpty()) {
                mIdeaEditorView.setVisibility(View.GONE);
                return;
            }

            mIdeaEditorView.setVisibility(View.VISIBLE);
        } else {
            mIdeaEditorView.setVisibility(View.GONE);
        }
    }


}
