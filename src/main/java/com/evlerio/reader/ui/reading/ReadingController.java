package com.evlerio.reader.ui.reading;

import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.domain.font.FontsManager;
import android.widget.FrameLayout;
import java.io.File;
import android.net.Uri;
import android.text.TextUtils;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;

import com.evlerio.core.app.BrightnessMode;
import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedActivity;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.core.ui.ViewGesture;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.bookshelf.Annotation;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.Bookmark;
import com.evlerio.reader.domain.bookshelf.Comment;
import com.evlerio.reader.domain.bookshelf.FixedInfo;
import com.evlerio.reader.domain.bookshelf.Idea;
import com.evlerio.reader.domain.bookshelf.ReadingPosition;
import com.evlerio.reader.domain.bookshelf.ReadingStatistics;
import com.evlerio.reader.domain.cloud.DkCloudChapterIdeaCountItem;
import com.evlerio.reader.domain.cloud.DkCloudRedeemBenefit;
import com.evlerio.reader.domain.cloud.DkCloudStatistics;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.CharAnchor;
import com.evlerio.reader.domain.document.ContentEntry;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.DocRenderParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.PageListener;
import com.evlerio.reader.domain.document.Gallery;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.Picture;
import com.evlerio.reader.domain.document.PointAnchor;
import com.evlerio.reader.domain.document.RangeAnchor;
import com.evlerio.reader.domain.document.TextAnchor;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.store.DkStoreItemDetail;
import com.evlerio.reader.domain.tts.SpeakingListener;
import com.evlerio.reader.domain.tts.TtsManager;
import com.evlerio.reader.ui.Theme;
import com.evlerio.reader.ui.general.FixedPagesView;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.reading.ad.BaseAdProvider;
import com.evlerio.readercore.R;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The reading screen of one book: it opens the book's document, lays it out with the reader's
 * settings, shows its pages, turns them, keeps the reading position, and offers the rest of the
 * screen (menus, selection, notes, search, read aloud...) the ReadingFeature through which they
 * work. Each book format supplies its document parameters, views and feature through the hooks.
 */
public abstract class ReadingController extends Controller implements DocumentListener, PageListener,
        NetworkMonitor.OnConnectivityChangedListener {
    protected final Book mReadingBook;
    protected final Anchor mInitialAnchor;
    protected final ReadingPrefs mReadingPrefs;
    protected final ReadingFeatureImpl mReadingFeature;
    protected final ReadingView mReadingView;
    protected ReadingInteractionController mInteractionController = null;
    protected Document mDocument = null;
    private ComicShowController mComicShowController = null;
    protected BookType mReadingType;
    protected BookLimitType mReadingLimitType;
    protected long mReadingExpiryTime = 0;
    protected boolean mQuit = false;
    protected boolean mInitDone = false;
    protected boolean mDocOpened = false;
    protected PageAnchor mLastReadyAnchor = null;
    protected int mAutoPayCount = 0;
    protected int mAutoPayTotal = 0;
    protected int mActiveTurnPages = 0;
    protected PageAnchor mCurrPageAnchor = null;
    private long mReadStartTime = 0;

    private boolean mReadingReady = false;
    private boolean mReadingInited = false;
    private int mInteractionLocks = 0;
    private int mVisibleLocks = 0;
    private Runnable mRunOnBack = null;
    private final LinkedList<ReadingListener> mReadingListeners = new LinkedList<ReadingListener>();
    private final ReadingMode mReadingMode = new ReadingMode();
    private AutoPageTurningBaseController mAutoPageTurning = null;
    private boolean mTakeNoteMode = false;
    private WriteViewInterface mWriteView = null;
    private WriteViewInterface.StrokeWidth mStrokeWidth = null;
    private boolean mAutoPayNextTime = false;
    private final LinkedList<Integer> mInsertPages = new LinkedList<Integer>();
    private final java.util.HashMap<Long, Integer> mInsertPageCounts = new java.util.HashMap<Long, Integer>();
    private SlideShowEffect mSlideShowEffect;
    private TextAnchor mLastPlayAudioAnchor = null;
    private Speaking mSpeaking = null;
    private int mSpeakingTimer = 0;
    private long mSpeakingTimerEnd = 0;
    private PageBackgroundDrawable mPageBackground = null;
    private IdeaCountDrawable mIdeaCountDrawable = null;

    public ReadingController(ManagedContextBase context, Book book, Anchor anchor) {
        super(context);
        mReadingBook = book;
        mInitialAnchor = anchor;
        mReadingPrefs = new ReadingPrefs(getContext());
        mReadingType = book.getBookType();
        mReadingLimitType = book.getLimitType();
        mSlideShowEffect = mReadingPrefs.getSlideShowEffect();
        mReadingFeature = newReadingFeature();
        getContext().registerLocalFeature(mReadingFeature);
        mReadingView = newReadingView();
        setContentView(mReadingView);
        mReadingView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                if ((r - l != or - ol || b - t != ob - ot) && mDocOpened && !mQuit) {
                    adjustDocParams(newDocLayoutParams(), null);
                    if (mInteractionController != null) {
                        mInteractionController.onReadingSizeChanged();
                    }
                }
            }
        });
        mDocument = mReadingBook.openBook(null, this, null);
        if (mDocument != null) {
            mDocument.addPageListener(this);
        }
    }

    // ---------------------------------------------------------------- hooks of the formats

    protected abstract ReadingView newReadingView();

    protected abstract ReadingFeatureImpl newReadingFeature();

    protected abstract ReadingInteractionController newInteractionController();

    protected abstract DocLayoutParams newDocLayoutParams();

    protected abstract DocRenderParams newDocRenderParams();

    protected abstract PageAnchor getPageAnchor(ContentEntry entry);

    protected abstract float getPagePercentPos(PageAnchor pageAnchor);

    protected void applyReadingOrientation() {
        Activity activity = getActivity();
        if (activity == null || !mReadingFeature.supportsLandscapeReading()) {
            return;
        }
        activity.setRequestedOrientation(mReadingPrefs.getReadingOrientation() == ReadingOrientation.LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public Book getReadingBook() {
        return mReadingBook;
    }

    public ReadingFeature getReadingFeature() {
        return mReadingFeature;
    }

    /**
     * The layout of pages: size of the reading view, paddings, font size and spacing from the
     * reader's settings.
     */
    protected void initDocLayoutParams(DocLayoutParams params) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = mReadingView.getWidth() > 0 ? mReadingView.getWidth() : dm.widthPixels;
        int height = mReadingView.getHeight() > 0 ? mReadingView.getHeight() : dm.heightPixels;
        params.mPageWidth = width;
        params.mPageHeight = height;
        params.mPageOuterPadding = new Rect(mReadingFeature.getPageOuterPadding());
        params.mPageInnerPadding = new Rect(mReadingFeature.getPageInnerPadding());
        params.mFontSize = mReadingFeature.getFontSize();
        switch (mReadingPrefs.getTypesettingStyle()) {
            case ORIGINAL:
                params.mLineGap = -1;
                params.mParaSpacing = -1;
                params.mFirstLineIndent = -1;
                break;
            case TIGHT:
                params.mLineGap = 1.3;
                params.mParaSpacing = 0.2;
                params.mFirstLineIndent = 2;
                break;
            case LOOSE:
                params.mLineGap = 1.9;
                params.mParaSpacing = 0.6;
                params.mFirstLineIndent = 2;
                break;
            case CUSTOM:
                params.mLineGap = mReadingPrefs.getCustomLineGap();
                params.mParaSpacing = mReadingPrefs.getCustomParaSpacing();
                params.mFirstLineIndent = mReadingPrefs.getCustomFirstLineIndent();
                break;
            case NORMAL:
            default:
                params.mLineGap = 1.6;
                params.mParaSpacing = 0.4;
                params.mFirstLineIndent = 2;
                break;
        }
        params.mBleedEnabled = false;
        String zhFont = mReadingPrefs.getCustomZhFont();
        if (!TextUtils.isEmpty(zhFont) && new File(zhFont).isFile()) {
            params.mFontMap.put("CUSTOM_FONT_ZH", Uri.fromFile(new File(zhFont)).toString());
        }
        String enFont = mReadingPrefs.getCustomEnFont();
        if (!TextUtils.isEmpty(enFont) && new File(enFont).isFile()) {
            params.mFontMap.put("CUSTOM_FONT_EN", Uri.fromFile(new File(enFont)).toString());
        }
    }

    /**
     * Lays the book out again with the fonts the reader chose.
     */
    public void applyCustomFonts() {
        adjustDocParams(newDocLayoutParams(), null);
    }

    /**
     * The colours and status of pages, from the reading theme.
     */
    protected void initDocRenderParams(DocRenderParams params) {
        params.mBackgroundDrawable = mReadingFeature.getPageBackground();
        params.mTextColor = mReadingFeature.getPageTextColor();
        params.mStatusColor = mReadingFeature.getStatusColor();
        params.mStatusHeight = UiUtils.dip2px(getContext(), 12);
        params.mActiveTextColor = mReadingFeature.getPageTextColor();
        params.mChsToChtChars = mReadingPrefs.getChsToCht();
        params.mShowBookName = mReadingPrefs.getShowTopStatusBar();
        params.mShowChapterName = mReadingPrefs.getShowTopStatusBar();
        params.mOptimizeForNight = mReadingFeature.inNightMode();
        params.mOptimizeForDarkBackground = mReadingFeature.inDarkTheme();
        params.mLoadingText = getString(R.string.reading__shared__loading);
    }

    /**
     * Gives the document new layout and render parameters (null keeps the current ones).
     */
    protected void adjustDocParams(DocLayoutParams layoutParams, DocRenderParams renderParams) {
        if (mDocument == null) {
            return;
        }
        if (layoutParams != null && !layoutParams.equals(mDocument.getLayoutParams())) {
            mDocument.setLayoutParams(layoutParams);
            mReadingView.reloadPages(false);
        }
        if (renderParams != null) {
            mDocument.setRenderParams(renderParams);
            mReadingView.refreshPages(false);
        }
    }

    protected void onDocInit() {
        if (mDocument == null) {
            return;
        }
        mDocument.setLayoutParams(newDocLayoutParams());
        mDocument.setRenderParams(newDocRenderParams());
        final PagesView pagesView = mReadingView.getShowingPagesView();
        Anchor start = mInitialAnchor;
        if (start == null) {
            ReadingPosition position = mReadingBook.getReadingPosition();
            start = position == null ? null : position.mAnchor;
        }
        if (start == null) {
            start = mDocument.getLeadingPointAnchor();
        }
        bindPagesView(mReadingView.getFlowPagesView());
        bindPagesView(mReadingView.getFixedPagesView());
        mReadingView.getShowingDocPresenter().setDocument(mDocument, start);
        mReadingView.getShowingDocPresenter().setAnnotations(mReadingBook.getAnnotations());
        mInitDone = true;
    }

    private void bindPagesView(final PagesView pagesView) {
        if (pagesView == null) {
            return;
        }
        pagesView.setOnCurrentPageChangeListener(new PagesView.OnCurrentPageChangeListener() {
            @Override
            public void onCurrentPageChange(PagesView view, PagesView.PagePresenter oldPage, PagesView.PagePresenter newPage) {
                if (view != mReadingView.getShowingPagesView()) {
                    return;
                }
                onCurrentPageChanged((DocPagePresenter) oldPage, (DocPagePresenter) newPage);
            }
        });
        pagesView.setOnPageBroadcastListener(new PagesView.OnPageBroadcastListener() {
            @Override
            public void onReachFirstPage(PagesView view) {
                getReaderFeature().prompt(getString(R.string.reading__shared__reach_first_page));
            }

            @Override
            public void onReachLastPage(PagesView view) {
                getReaderFeature().prompt(getString(R.string.reading__shared__reach_last_page));
            }

            @Override
            public void onPageInit(PagesView view, PagesView.PagePresenter page) {
            }

            @Override
            public void onPageReady(PagesView view, PagesView.PagePresenter page) {
                if (view == mReadingView.getShowingPagesView() && page == view.getCurrentPagePresenter()) {
                    onCurrentPageReady(page);
                }
            }
        });
    }

    private ReaderFeature getReaderFeature() {
        return getContext().queryFeature(ReaderFeature.class);
    }

    protected void onReadingInit() {
        Bookshelf.get().addOnItemChangeListener(mReadingFeature);
        NetworkMonitor.get().addNetworkListener(this);
        mInteractionController = newInteractionController();
        addSubController(mInteractionController);
        if (mInteractionController.getContentView() != null) {
            mReadingView.addView(mInteractionController.getContentView());
        }
        activate(mInteractionController);
        mAutoPageTurning = mReadingFeature.queryInstanceCreator().createAutoPageDownController(getContext(), mReadingView);
        if (mAutoPageTurning != null) {
            addSubController(mAutoPageTurning);
            if (mAutoPageTurning.getContentView() != null) {
                mReadingView.addView(mAutoPageTurning.getContentView());
            }
            activate(mAutoPageTurning);
        }
        applyReadingOrientation();
        applyScreenBrightness();
        mReadingInited = true;
    }

    protected void onReadingUninit() {
        mReadingInited = false;
        Bookshelf.get().removeOnItemChangeListener(mReadingFeature);
        NetworkMonitor.get().removeNetworkListener(this);
        if (mAutoPageTurning != null) {
            mAutoPageTurning.cancelAutoPageTurning();
            deactivate(mAutoPageTurning);
            removeSubController(mAutoPageTurning);
            mAutoPageTurning = null;
        }
        if (mInteractionController != null) {
            deactivate(mInteractionController);
            removeSubController(mInteractionController);
        }
        stopSpeakingNow();
        // Reading stops: the time read goes into the book's statistics and the book is closed
        // as the audio page closes its book (its position and time go up to the cloud).
        countReadingTime();
        DkCloudStatistics.get().closeBook(mReadingBook);
    }

    /**
     * Adds the time since the reading screen came to the front to the book's reading time.
     */
    private void countReadingTime() {
        if (mReadStartTime > 0) {
            ReadingStatistics statistics = mReadingBook.getReadingStatistics();
            statistics.readMillis += System.currentTimeMillis() - mReadStartTime;
            mReadingBook.setReadingStatistics(statistics);
            mReadStartTime = 0;
        }
    }

    /**
     * The first page is shown: the reading screen takes the touches.
     */
    protected void onReadingReady() {
        if (mInteractionController != null) {
            mInteractionController.unlockInteraction();
        }
        syncDownReadingInfo();
    }

    protected void onCurrentPageReady(PagesView.PagePresenter page) {
        DocPagePresenter docPage = (DocPagePresenter) page;
        mLastReadyAnchor = docPage.getPageAnchor();
        if (!mReadingReady) {
            mReadingReady = true;
            onReadingReady();
        }
        rememberCurrentPage();
        mReadingView.getPagesFrameView().refreshStatus();
        onCurrentPageIdle(page);
    }

    protected void onCurrentPageIdle(PagesView.PagePresenter page) {
        if (mInteractionController != null) {
            mInteractionController.onCurrentPageIdle(page);
        }
    }

    protected void onCurrentPageChanged(DocPagePresenter oldPage, DocPagePresenter newPage) {
        ++mActiveTurnPages;
        mCurrPageAnchor = newPage == null ? null : newPage.getPageAnchor();
        PageAnchor oldAnchor = oldPage == null ? null : oldPage.getPageAnchor();
        PageAnchor newAnchor = newPage == null ? null : newPage.getPageAnchor();
        for (ReadingListener listener : new LinkedList<ReadingListener>(mReadingListeners)) {
            listener.onCurrentPageChanged(mReadingFeature, oldAnchor, newAnchor);
        }
        mReadingView.getPagesFrameView().refreshStatus();
    }

    /**
     * Fills the position with the start of the current page and the percentage read.
     */
    protected void fillCurrentReadingPosition(ReadingPosition position) {
        PageAnchor current = mReadingFeature.getCurrentPageAnchor();
        if (current == null || mDocument == null || !current.getIsStrong()) {
            return;
        }
        Anchor permanent = mDocument.getPermanentAnchor(current.getStartAnchor());
        if (permanent instanceof PointAnchor) {
            position.mAnchor = (PointAnchor) permanent;
        } else {
            position.mAnchor = current.getStartAnchor();
        }
        position.mPercent = Math.max(0, Math.min(100, getPagePercentPos(current)));
    }

    /**
     * Brings the notes and the reading position of the book up to date with the cloud.
     */
    protected void syncDownReadingInfo() {
        mReadingBook.syncDownBookReadingInfo(new Book.SyncDownReadingInfoListener() {
            @Override
            public void onSyncDownBookProgressOk(final Book book, boolean changed) {
                if (book != mReadingBook || !changed) {
                    return;
                }
                runAfterActive(new Runnable() {
                    @Override
                    public void run() {
                        if (!mQuit && book.getReadingPosition().mAnchor != null) {
                            mReadingFeature.gotoPage(book.getReadingPosition().mAnchor);
                        }
                    }
                });
            }

            @Override
            public void onSyncDownBookProgressError(Book book, String error) {
            }

            @Override
            public void onSyncDownBookAnnotationOk(Book book, boolean changed) {
                if (book != mReadingBook || !changed) {
                    return;
                }
                runAfterActive(new Runnable() {
                    @Override
                    public void run() {
                        if (!mQuit && mInteractionController != null) {
                            mInteractionController.refreshAnnotations();
                        }
                    }
                });
            }

            @Override
            public void onSyncDownBookAnnotationError(Book book, String error) {
            }

            @Override
            public void onLocalAnnotationsCalibrated(Book book) {
            }
        });
    }

    /**
     * Whether the document was reopened because its content changed.
     */
    protected boolean refreshDocIfNeccessary() {
        return false;
    }

    public void chooseStatusBarStyle(Optional<Boolean> showStatusBar) {
        showStatusBar.setValue(mReadingPrefs.getShowSystemBar());
    }

    /**
     * Applies the reader's brightness to the window (the system's brightness in SYSTEM mode).
     */
    protected void applyScreenBrightness() {
        Activity activity = getActivity();
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        if (mReadingPrefs.getScreenBrightnessMode() == BrightnessMode.SYSTEM) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = Math.max(0.01f, mReadingPrefs.getScreenBrightness());
        }
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Keeps the current page as the book's reading position.
     */
    protected void rememberCurrentPage() {
        if (mDocument == null || !mInitDone) {
            return;
        }
        ReadingPosition position = mReadingBook.getReadingPosition();
        fillCurrentReadingPosition(position);
        mReadingBook.setReadingPosition(position);
        mReadingBook.flush();
    }

    // ---------------------------------------------------------------- document events

    @Override
    public void onDocOpened(final Document doc) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                if (mQuit || doc != mDocument) {
                    return;
                }
                mDocOpened = true;
                onDocInit();
                if (!mReadingInited && isAttached()) {
                    onReadingInit();
                }
            }
        });
    }

    @Override
    public void onDocOpenFailed(Document doc) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                getReaderFeature().prompt(getString(R.string.reading__shared__book_open_failed));
                quit(null);
            }
        });
    }

    @Override
    public void onDocClosed(Document doc) {
    }

    @Override
    public void onPaginating(Document doc) {
    }

    @Override
    public void onPageCountChanged(Document doc) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mReadingView.getPagesFrameView().refreshStatus();
            }
        });
    }

    @Override
    public void onFindTextCompleted(Document doc, FindTextResult findResult) {
    }

    @Override
    public void onDocContentChanged(Document doc) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                mReadingView.reloadPages(true);
            }
        });
    }

    @Override
    public void onPageTypesetted(Document doc, PageDrawable pageDrawable) {
        mReadingFeature.onPageTypesetted(doc, pageDrawable);
    }

    @Override
    public void onPageRenderFailed(Document doc, PageDrawable pageDrawable) {
        mReadingFeature.onPageRenderFailed(doc, pageDrawable);
    }

    /**
     * Shows a page over the reading screen.
     */
    protected boolean pushPage(Controller controller) {
        ReaderFeature reader = getContext().queryFeature(ReaderFeature.class);
        return reader != null && reader.pushPage(controller);
    }

    /**
     * Applies the page animation mode of the reading preferences to the page turning.
     */
    protected void applyPageAnimationMode() {
        if (mInteractionController != null) {
            mInteractionController.setPageAnimationMode(mReadingPrefs.getPageAnimationMode());
        }
    }

    @Override
    public void onConnectivityChanged(NetworkMonitor monitor) {
    }

    public void refreshPages(boolean abortRendering) {
        mReadingView.refreshPages(abortRendering);
    }

    public boolean pushFloatingPage(Controller controller) {
        ReaderFeature reader = getReaderFeature();
        return reader != null && reader.pushFloatingPage(controller);
    }

    // ---------------------------------------------------------------- life cycle

    @Override
    protected void onAttachToStub() {
        super.onAttachToStub();
        if (mDocOpened && !mReadingInited) {
            onReadingInit();
        }
    }

    @Override
    protected void onDetachFromStub() {
        rememberCurrentPage();
        if (mReadingInited) {
            onReadingUninit();
        }
        super.onDetachFromStub();
    }

    @Override
    protected void onActive(boolean first) {
        super.onActive(first);
        mReadStartTime = System.currentTimeMillis();
        if (mReadingInited) {
            applyScreenBrightness();
            ManagedActivity activity = DkApp.get().getTopManagedActivity();
            if (activity != null) {
                activity.setScreenTimeout(mReadingPrefs.getScreenTimeout());
            }
        }
        if (mAutoPageTurning != null && mAutoPageTurning.isAutoPageTurningOn()) {
            mAutoPageTurning.resumeAutoPageTurning();
        }
    }

    @Override
    protected void onDeactive() {
        countReadingTime();
        rememberCurrentPage();
        if (mAutoPageTurning != null && mAutoPageTurning.isAutoPageTurningOn()) {
            mAutoPageTurning.pauseAutoPageTurning();
        }
        super.onDeactive();
    }

    @Override
    protected boolean onBack() {
        if (mRunOnBack != null) {
            Runnable run = mRunOnBack;
            mRunOnBack = null;
            run.run();
            return true;
        }
        if (super.onBack()) {
            return true;
        }
        return quit(null);
    }

    /**
     * Leaves the book: the position is kept, the document closed and the screen detached.
     */
    public boolean quit(Runnable action) {
        if (mQuit) {
            return false;
        }
        rememberCurrentPage();
        mQuit = true;
        if (mReadingInited) {
            onReadingUninit();
        }
        if (mDocument != null) {
            mDocument.close();
        }
        getContext().unregisterLocalFeature(mReadingFeature);
        requestDetach();
        if (action != null) {
            action.run();
        }
        return true;
    }

    // ---------------------------------------------------------------- read aloud

    /**
     * Reads the text from the current page on, page after page.
     */
    private class Speaking implements SpeakingListener {
        private TextAnchor mText = null;
        private boolean mStopped = false;

        void speakFrom(PageAnchor pageAnchor) {
            if (mStopped || mDocument == null || pageAnchor == null) {
                return;
            }
            mDocument.makeAnchorStrong(pageAnchor);
            if (!pageAnchor.waitForStrong()) {
                return;
            }
            mText = mDocument.getTextAnchor((CharAnchor) pageAnchor.getStartAnchor(), (CharAnchor) pageAnchor.getEndAnchor());
            String text = mDocument.getTextContent(mText);
            mLastPlayAudioAnchor = mText;
            mReadingView.getShowingDocPresenter().setActiveColorText(mText);
            TtsManager.get().speak(text, this);
        }

        @Override
        public void onSpeakingStart(String utteranceId) {
        }

        @Override
        public void onSpeakingEnd(String utteranceId) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    if (mStopped || mSpeaking != Speaking.this) {
                        return;
                    }
                    if (mSpeakingTimerEnd > 0 && System.currentTimeMillis() >= mSpeakingTimerEnd) {
                        stopSpeakingNow();
                        return;
                    }
                    if (mReadingFeature.reachLastPage()) {
                        stopSpeakingNow();
                        return;
                    }
                    mReadingFeature.pageDown();
                    mReadingView.runOnCurrentPageIdle(new Runnable() {
                        @Override
                        public void run() {
                            speakFrom(mReadingFeature.getCurrentPageAnchor());
                        }
                    });
                }
            });
        }

        @Override
        public void onSpeakingPaused(String text) {
        }

        @Override
        public void onSpeakingCancel(String utteranceId) {
        }

        @Override
        public void onSpeakingError(int errorCode, String utteranceId) {
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    stopSpeakingNow();
                }
            });
        }
    }

    private void stopSpeakingNow() {
        if (mSpeaking != null) {
            mSpeaking.mStopped = true;
            mSpeaking = null;
            TtsManager.get().stop();
            if (mReadingView.getShowingDocPresenter() != null) {
                mReadingView.getShowingDocPresenter().setActiveColorText(null);
            }
        }
    }

    // ---------------------------------------------------------------- page background

    /**
     * The page background of the theme as a bitmap-backed drawable (the page-curl view uses its
     * bitmap).
     */
    public class PageBackgroundDrawable extends Drawable {
        private final int mColor;
        private Bitmap mBitmap = null;
        private final Paint mPaint = new Paint();

        public PageBackgroundDrawable(int color) {
            mColor = color;
        }

        public Bitmap getBitmap() {
            Rect bounds = getBounds();
            int w = Math.max(1, bounds.width() > 0 ? bounds.width() : mReadingView.getWidth());
            int h = Math.max(1, bounds.height() > 0 ? bounds.height() : mReadingView.getHeight());
            if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
                mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                mBitmap.eraseColor(mColor);
            }
            return mBitmap;
        }

        public int getColor() {
            return mColor;
        }

        @Override
        public void draw(Canvas canvas) {
            mPaint.setColor(mColor);
            canvas.drawRect(getBounds(), mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

    // ---------------------------------------------------------------- the feature

    protected abstract class ReadingFeatureImpl implements ReadingFeature, LocalBookshelf.OnItemChangeListener {
        protected IReaderInstanceCreator mFeatureInstanceCreator = null;
        protected Rect mMenuRect = null;

        protected ReadingFeatureImpl() {
        }

        /**
         * A page of the document was laid out; the formats that fetch missing content hook in here.
         */
        public void onPageTypesetted(Document doc, PageDrawable pageDrawable) {
        }

        /**
         * A page of the document could not be drawn.
         */
        public void onPageRenderFailed(Document doc, PageDrawable pageDrawable) {
        }

        private DocPresenter presenter() {
            return mReadingView.getShowingDocPresenter();
        }

        private PagesView pages() {
            return mReadingView.getShowingPagesView();
        }

        /**
         * The book being read changed on the shelf (its notes, its files): the notes shown follow.
         */
        @Override
        public void onItemChanged(BookshelfItem item, int mask) {
            if (item == mReadingBook) {
                refreshAnnotations();
            }
        }

        // ---- book and abilities

        @Override
        public Theme getTheme() {
            return getReaderFeature().getTheme();
        }

        @Override
        public ReaderFeature getReaderContext() {
            return getReaderFeature();
        }

        @Override
        public BookType getReadingType() {
            return mReadingType;
        }

        @Override
        public Book getReadingBook() {
            return mReadingBook;
        }

        @Override
        public boolean inFixedMode() {
            return mDocument != null && mDocument.getLayoutParams() != null && mDocument.getLayoutParams().isFixed();
        }

        @Override
        public boolean supportTip() {
            return true;
        }

        @Override
        public boolean supportsZoom() {
            return inFixedMode();
        }

        @Override
        public boolean supportsLandscapeReading() {
            return true;
        }

        @Override
        public boolean allowsTts() {
            return !inFixedMode();
        }

        @Override
        public boolean allowsChsToCht() {
            return !inFixedMode();
        }

        @Override
        public boolean getChsToChtChars() {
            return mReadingPrefs.getChsToCht();
        }

        @Override
        public void setChsToChtChars(boolean chsToCht) {
            mReadingPrefs.setChsToCht(chsToCht);
            mReadingPrefs.commit();
            adjustDocParams(null, newDocRenderParams());
        }

        @Override
        public boolean supportsAd() {
            return false;
        }

        @Override
        public View queryAdView(Context context) {
            return null;
        }

        @Override
        public IReaderInstanceCreator queryInstanceCreator() {
            if (mFeatureInstanceCreator == null) {
                mFeatureInstanceCreator = new ReaderInstanceCreator();
            }
            return mFeatureInstanceCreator;
        }

        @Override
        public boolean isTopStatusBarVisible() {
            return mReadingPrefs.getShowTopStatusBar();
        }

        @Override
        public boolean isBottomStatusBarVisible() {
            return mReadingPrefs.getShowBottomStatusBar();
        }

        @Override
        public boolean isSystemBarVisible() {
            return mReadingPrefs.getShowSystemBar();
        }

        @Override
        public boolean isMinFontSize() {
            return getFontSize() <= mReadingPrefs.getMinFontSize();
        }

        @Override
        public boolean isMaxFontSize() {
            return getFontSize() >= mReadingPrefs.getMaxFontSize();
        }

        @Override
        public BaseAdProvider getAdFactory() {
            return null;
        }

        // ---- locks

        @Override
        public void lockInteraction() {
            ++mInteractionLocks;
            if (mInteractionController != null) {
                mInteractionController.lockInteraction();
            }
        }

        @Override
        public void unlockInteraction() {
            mInteractionLocks = Math.max(0, mInteractionLocks - 1);
            if (mInteractionController != null) {
                mInteractionController.unlockInteraction();
            }
        }

        @Override
        public boolean isInteractionLocked() {
            return mInteractionLocks > 0 || (mInteractionController != null && mInteractionController.isInteractionLocked());
        }

        @Override
        public void lockVisible() {
            ++mVisibleLocks;
        }

        @Override
        public void unlockVisible() {
            mVisibleLocks = Math.max(0, mVisibleLocks - 1);
        }

        @Override
        public boolean isVisibleLocked() {
            return mVisibleLocks > 0;
        }

        @Override
        public boolean isQuiting() {
            return mQuit;
        }

        // ---- geometry

        @Override
        public int getReadingWidth() {
            return mReadingView.getWidth();
        }

        @Override
        public int getReadingHeight() {
            return mReadingView.getHeight();
        }

        @Override
        public Rect getPageBoundsInWindow() {
            return mReadingView.getPageBoundsInWindow();
        }

        @Override
        public Rect getPageBoundsOnScreen() {
            int[] location = new int[2];
            mReadingView.getLocationOnScreen(location);
            return new Rect(location[0], location[1], location[0] + mReadingView.getWidth(), location[1] + mReadingView.getHeight());
        }

        /**
         * Room for the top and bottom status lines (chapter and progress).
         */
        @Override
        public Rect getPageOuterPadding() {
            int status = UiUtils.dip2px(getContext(), 24);
            int side = UiUtils.dip2px(getContext(), 16);
            return new Rect(side, isTopStatusBarVisible() ? status : side / 2, side, isBottomStatusBarVisible() ? status : side / 2);
        }

        /**
         * Extra room around the text, in steps of the reader's custom padding factors.
         */
        @Override
        public Rect getPageInnerPadding() {
            int step = UiUtils.dip2px(getContext(), 4);
            int horz = mReadingPrefs.getTypesettingStyle() == TypesettingStyle.CUSTOM ? mReadingPrefs.getCustomPageInnerPaddingHorzFactor() * step : 3 * step;
            int vert = mReadingPrefs.getTypesettingStyle() == TypesettingStyle.CUSTOM ? mReadingPrefs.getCustomPageInnerPaddingVertFactor() * step : 2 * step;
            return new Rect(horz, vert, horz, vert);
        }

        @Override
        public ReadingPrefs getPrefs() {
            return mReadingPrefs;
        }

        @Override
        public Rect getMenuMargin() {
            if (mMenuRect == null) {
                mMenuRect = new Rect();
            }
            return mMenuRect;
        }

        @Override
        public int getPageTextColor() {
            return getBodyColor();
        }

        @Override
        public int getBodyColor() {
            if (inNightMode()) {
                return 0xff8c8c8c;
            }
            return mReadingPrefs.getReadingThemeTextColor(getReadingTheme());
        }

        @Override
        public int getStatusColor() {
            int color = getPageTextColor();
            return (color & 0x00ffffff) | 0x99000000;
        }

        private Rect offsetRect(Rect rect, int dx, int dy) {
            Rect r = new Rect(rect);
            r.offset(dx, dy);
            return r;
        }

        @Override
        public Rect page2screen(Rect rect) {
            Rect b = getPageBoundsOnScreen();
            return offsetRect(rect, b.left, b.top);
        }

        @Override
        public Rect page2screen(RectF rectF) {
            Rect r = new Rect();
            rectF.roundOut(r);
            return page2screen(r);
        }

        @Override
        public Rect screen2page(Rect rect) {
            Rect b = getPageBoundsOnScreen();
            return offsetRect(rect, -b.left, -b.top);
        }

        @Override
        public Point page2screen(Point point) {
            Rect b = getPageBoundsOnScreen();
            return new Point(point.x + b.left, point.y + b.top);
        }

        @Override
        public Point screen2page(Point point) {
            Rect b = getPageBoundsOnScreen();
            return new Point(point.x - b.left, point.y - b.top);
        }

        @Override
        public Rect window2page(Rect rect) {
            Rect b = getPageBoundsInWindow();
            return offsetRect(rect, -b.left, -b.top);
        }

        @Override
        public Rect page2window(RectF rectF) {
            Rect r = new Rect();
            rectF.roundOut(r);
            Rect b = getPageBoundsInWindow();
            return offsetRect(r, b.left, b.top);
        }

        @Override
        public Point window2page(Point point) {
            Rect b = getPageBoundsInWindow();
            return new Point(point.x - b.left, point.y - b.top);
        }

        @Override
        public Point page2window(PointF pointF) {
            Rect b = getPageBoundsInWindow();
            return new Point(Math.round(pointF.x) + b.left, Math.round(pointF.y) + b.top);
        }

        @Override
        public void showMoreSpeakers() {
            getReaderFeature().prompt(TtsManager.get().getCurrentSpeaker().mNickname);
        }

        @Override
        public void showSpeakerList() {
            showMoreSpeakers();
        }

        // ---- settings

        @Override
        public void applyPrefs() {
            adjustDocParams(newDocLayoutParams(), newDocRenderParams());
            applyScreenBrightness();
            mReadingView.getPagesFrameView().refreshStatus();
        }

        @Override
        public ReadingTheme getReadingTheme() {
            return mReadingPrefs.getReadingTheme();
        }

        @Override
        public void setReadingTheme(ReadingTheme theme) {
            mReadingPrefs.setReadingTheme(theme);
            mReadingPrefs.commit();
            mPageBackground = null;
            adjustDocParams(null, newDocRenderParams());
            mReadingView.getPagesFrameView().setStatusColor(getStatusColor());
        }

        @Override
        public DocPageLayout getPageLayout() {
            if (pages() != null && pages().getPageLayout() == PagesView.PageLayout.TOP_TO_BOTTOM) {
                return DocPageLayout.TOP_TO_BOTTOM;
            }
            return inRtlMode() ? DocPageLayout.RIGHT_TO_LEFT : DocPageLayout.LEFT_TO_RIGHT;
        }

        @Override
        public float getReadingProgress() {
            PageAnchor current = getCurrentPageAnchor();
            return current == null ? 0 : getPagePercentPos(current);
        }

        @Override
        public BookLimitType getReadingLimitType() {
            return mReadingLimitType;
        }

        @Override
        public boolean isReadingLimited() {
            return mReadingLimitType != BookLimitType.NONE;
        }

        @Override
        public void closeFontMessage() {
            FontsManager.get().dismissMessage();
        }

        @Override
        public boolean zoomIn() {
            int size = getFontSize();
            int larger = mReadingPrefs.getLargerFontSize(size);
            if (larger <= size) {
                return false;
            }
            mReadingPrefs.setFontSize(larger);
            mReadingPrefs.commit();
            adjustDocParams(newDocLayoutParams(), null);
            return true;
        }

        @Override
        public boolean zoomOut() {
            int size = getFontSize();
            int smaller = mReadingPrefs.getSmallerFontSize(size);
            if (smaller >= size) {
                return false;
            }
            mReadingPrefs.setFontSize(smaller);
            mReadingPrefs.commit();
            adjustDocParams(newDocLayoutParams(), null);
            return true;
        }

        @Override
        public int getFontSize() {
            return mReadingPrefs.getFontSize();
        }

        @Override
        public int getNoteFontSize() {
            return Math.round(getFontSize() * 0.8f);
        }

        @Override
        public double getLineGap() {
            return mDocument == null ? 1.5 : mDocument.getLayoutParams().mLineGap;
        }

        @Override
        public boolean isReadingReady() {
            return mReadingReady;
        }

        @Override
        public void reloadPagesOnIdle(final boolean all) {
            mReadingView.runOnCurrentPageIdle(new Runnable() {
                @Override
                public void run() {
                    mReadingView.reloadPages(all);
                }
            });
        }

        @Override
        public void setPageScaleType(FixedPagesView.PageScaleType scaleType) {
            if (mReadingView.getFixedPagesView() != null) {
                mReadingView.getFixedPagesView().setPageScaleType(scaleType);
            }
        }

        @Override
        public void setRunOnBack(Runnable runnable) {
            mRunOnBack = runnable;
        }

        @Override
        public Drawable getPageBackground() {
            if (mPageBackground == null) {
                int color = inNightMode() ? 0xff111111 : mReadingPrefs.getReadingThemeColor(getReadingTheme());
                mPageBackground = new PageBackgroundDrawable(color);
            }
            return mPageBackground;
        }

        @Override
        public void setPageAnimationMode(PageAnimationMode mode) {
            mReadingPrefs.setPageAnimationMode(mode);
            mReadingPrefs.commit();
            if (mInteractionController != null) {
                mInteractionController.setPageAnimationMode(mode);
            }
        }

        @Override
        public PageAnimationMode getPageAnimationMode() {
            return mReadingPrefs.getPageAnimationMode();
        }

        @Override
        public void setPageContentMargins(RectF[] margins) {
            mReadingBook.getReadingPosition().getFixedInfo().setContentMargins(margins);
            adjustDocParams(newDocLayoutParams(), null);
        }

        @Override
        public void setPageForegroundOpacity(float opacity) {
            mReadingView.getPagesFrameView().setStatusOpacity(opacity);
        }

        @Override
        public void requestAntiPageFlickers() {
            mReadingView.requestAntiPageFlickers();
        }

        @Override
        public boolean supportsCouplePageMode() {
            return false;
        }

        @Override
        public boolean inCouplePageMode() {
            return presenter() != null && presenter().inCouplePageMode();
        }

        @Override
        public DocPageView[] hitTestViewablePageViews() {
            if (pages() == null) {
                return new DocPageView[0];
            }
            View[] views = pages().getVisiblePageViews();
            DocPageView[] result = new DocPageView[views.length];
            for (int i = 0; i < views.length; ++i) {
                result[i] = (DocPageView) views[i];
            }
            return result;
        }

        @Override
        public DocPageView hitTestPageView(int x, int y) {
            return pages() == null ? null : (DocPageView) pages().hitTestPageView(x, y);
        }

        @Override
        public void takeReadingTouchEvents(View view) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, android.view.MotionEvent event) {
                    return mReadingView.dispatchTouchEvent(event);
                }
            });
        }

        @Override
        public Document getDocument() {
            return mDocument;
        }

        // ---- pages

        @Override
        public void refreshPages() {
            mReadingView.refreshPages(false);
        }

        @Override
        public void refreshPages(boolean abortRendering) {
            mReadingView.refreshPages(abortRendering);
        }

        @Override
        public void reloadPages(boolean all) {
            mReadingView.reloadPages(all);
        }

        @Override
        public void gotoPage(ContentEntry entry) {
            PageAnchor anchor = getPageAnchor(entry);
            if (anchor != null) {
                gotoPage(anchor);
            }
        }

        @Override
        public void gotoPage(Anchor anchor) {
            if (presenter() != null && anchor != null) {
                presenter().gotoPage(anchor);
            }
        }

        @Override
        public void gotoPage(long pageIndex) {
            if (mDocument != null) {
                gotoPage(mDocument.getSinglePageAnchor(pageIndex));
            }
        }

        @Override
        public void gotoPage(PageAnchor pageAnchor) {
            gotoPage((Anchor) pageAnchor);
        }

        @Override
        public void gotoPage(PointAnchor pointAnchor) {
            gotoPage((Anchor) pointAnchor);
        }

        @Override
        public boolean canPageForward() {
            return !reachLastPage();
        }

        @Override
        public boolean canPageBack() {
            return !reachFirstPage();
        }

        @Override
        public void pageDown() {
            if (pages() != null) {
                pages().pageDown();
            }
        }

        @Override
        public void pageForward() {
            if (inRtlMode()) {
                pageUp();
            } else {
                pageDown();
            }
        }

        @Override
        public void pageUp() {
            if (pages() != null) {
                pages().pageUp();
            }
        }

        @Override
        public void pageBack() {
            if (inRtlMode()) {
                pageDown();
            } else {
                pageUp();
            }
        }

        @Override
        public void pageUpSmoothly(Runnable onFinish, Runnable onCancel) {
            pageUpSmoothly(null, onFinish, onCancel);
        }

        @Override
        public void pageUpSmoothly(PointF tapPoint, Runnable onFinish, Runnable onCancel) {
            if (mInteractionController != null && mInteractionController.handlePageUp(tapPoint, onFinish, onCancel)) {
                return;
            }
            if (pages() != null) {
                pages().pageUpSmoothly(tapPoint, onFinish, onCancel);
            }
        }

        @Override
        public void pageDownSmoothly(Runnable onFinish, Runnable onCancel) {
            pageDownSmoothly(null, onFinish, onCancel);
        }

        @Override
        public void pageDownSmoothly(PointF tapPoint, Runnable onFinish, Runnable onCancel) {
            if (mInteractionController != null && mInteractionController.handlePageDown(tapPoint, onFinish, onCancel)) {
                return;
            }
            if (pages() != null) {
                pages().pageDownSmoothly(tapPoint, onFinish, onCancel);
            }
        }

        @Override
        public boolean reachFirstPage() {
            PageAnchor current = getCurrentPageAnchor();
            return current == null || isFirstPage(current);
        }

        @Override
        public boolean reachLastPage() {
            PageAnchor current = getCurrentPageAnchor();
            return current == null || isLastPage(current);
        }

        @Override
        public boolean isFirstPage(PageAnchor anchor) {
            return mDocument != null && anchor != null && mDocument.isFirstPageAnchor(anchor);
        }

        @Override
        public boolean isLastPage(PageAnchor anchor) {
            return mDocument != null && anchor != null && mDocument.isLastPageAnchor(anchor);
        }

        @Override
        public void rememberCurrentPage() {
            ReadingController.this.rememberCurrentPage();
        }

        @Override
        public List<DocPagePresenter> listAllPages() {
            List<DocPagePresenter> list = new LinkedList<DocPagePresenter>();
            if (pages() == null) {
                return list;
            }
            for (View view : pages().getOrderedPageViews()) {
                DocPagePresenter page = ((DocPageView) view).getPage();
                if (page != null) {
                    list.add(page);
                }
            }
            return list;
        }

        @Override
        public int getPageCount() {
            return mDocument == null ? 0 : (int) mDocument.getPageCount();
        }

        @Override
        public void gotoFirstPage() {
            if (mDocument != null) {
                gotoPage(mDocument.getFirstSinglePageAnchor());
            }
        }

        @Override
        public void gotoLastPage() {
            if (mDocument != null) {
                gotoPage(mDocument.getLastSinglePageAnchor());
            }
        }

        /**
         * The page at the offset from the current one (0 the current page). The current page is
         * returned when that page is not laid out; callers such as the page curl take that as "no
         * page there".
         */
        @Override
        public DocPagePresenter getPage(int offset) {
            if (offset == 0 || pages() == null) {
                return getCurrentPage();
            }
            DocPagePresenter current = getCurrentPage();
            if (current == null) {
                return null;
            }
            List<DocPagePresenter> all = listAllPages();
            for (int step = 0; step < Math.abs(offset); ++step) {
                DocPagePresenter found = null;
                PageAnchor base = current.getPageAnchor();
                for (DocPagePresenter page : all) {
                    PageAnchor anchor = page.getPageAnchor();
                    if (anchor != null && base != null && anchor.getIsStrong() && base.getIsStrong()) {
                        if (offset > 0 && anchor.getStartAnchor().equals(base.getEndAnchor())) {
                            found = page;
                            break;
                        }
                        if (offset < 0 && anchor.getEndAnchor().equals(base.getStartAnchor())) {
                            found = page;
                            break;
                        }
                    }
                }
                if (found == null) {
                    return getCurrentPage();
                }
                current = found;
            }
            return current;
        }

        @Override
        public DocPagePresenter getCurrentPage() {
            return pages() == null ? null : (DocPagePresenter) pages().getCurrentPagePresenter();
        }

        @Override
        public PageDrawable getCurrentPageDrawable() {
            DocPagePresenter page = getCurrentPage();
            return page == null ? null : page.getPageDrawable();
        }

        @Override
        public PageAnchor getCurrentPageAnchor() {
            DocPagePresenter page = getCurrentPage();
            return page == null ? mLastReadyAnchor : page.getPageAnchor();
        }

        @Override
        public void requestPageDrawable(final PageAnchor anchor, boolean noImages, final ParamRunnable<PageDrawable> onDrawable) {
            if (mDocument == null) {
                return;
            }
            final PageDrawable drawable = mDocument.getPageDrawable(anchor);
            drawable.runWhenReady(new Runnable() {
                @Override
                public void run() {
                    onDrawable.run(drawable);
                }
            }, null);
        }

        @Override
        public void requestReadablePageDrawable(PageAnchor anchor, boolean noImages, ParamRunnable<PageDrawable> onDrawable) {
            requestPageDrawable(anchor, noImages, onDrawable);
        }

        @Override
        public boolean isWholeReadable(PageDrawable pageDrawable) {
            return pageDrawable != null && pageDrawable.isReady() && !pageDrawable.hasDrm();
        }

        @Override
        public int pageNumOf(Anchor anchor) {
            if (mDocument == null || anchor == null) {
                return -1;
            }
            if (anchor instanceof PageAnchor) {
                return (int) mDocument.getPageIndex((PageAnchor) anchor) + 1;
            }
            if (anchor instanceof PointAnchor) {
                return (int) mDocument.getPageIndex((PointAnchor) anchor) + 1;
            }
            return -1;
        }

        @Override
        public boolean ownsPage(PageAnchor anchor) {
            return true;
        }

        @Override
        public void runOnCurrentPageIdle(Runnable runnable) {
            mReadingView.runOnCurrentPageIdle(runnable);
        }

        @Override
        public void runOnAllPagesIdle(Runnable runnable) {
            if (pages() != null) {
                pages().runOnAllPagesReady(runnable);
            } else if (runnable != null) {
                runnable.run();
            }
        }

        @Override
        public void sortPageViews(DocPageView[] views) {
            Arrays.sort(views, new java.util.Comparator<DocPageView>() {
                @Override
                public int compare(DocPageView a, DocPageView b) {
                    PageAnchor pa = a.getPageAnchor();
                    PageAnchor pb = b.getPageAnchor();
                    if (pa == null || pb == null) {
                        return 0;
                    }
                    return pa.isBefore(pb) ? -1 : (pb.isBefore(pa) ? 1 : 0);
                }
            });
        }

        // ---- notes

        @Override
        public Rect[] getNoteIconRects(Comment comment) {
            if (mDocument == null || comment.getStartAnchor() == null) {
                return new Rect[0];
            }
            Rect[] rects = getTextRects2View(mDocument.getTextAnchor((CharAnchor) comment.getStartAnchor(), (CharAnchor) comment.getEndAnchor()));
            if (rects.length == 0) {
                return rects;
            }
            Rect last = rects[rects.length - 1];
            int size = UiUtils.dip2px(getContext(), 12);
            return new Rect[]{new Rect(last.right, last.top - size / 2, last.right + size, last.top + size / 2)};
        }

        @Override
        public void addComment(Comment comment, LinkedList<Annotation> merged) {
            if (merged != null && !merged.isEmpty()) {
                mReadingBook.removeAnnotation(new LinkedList<Annotation>(merged), true);
            }
            mReadingBook.addAnnotation(comment);
            refreshAnnotations();
        }

        @Override
        public void editComment(Comment oldComment, Comment newComment) {
            mReadingBook.updateAnnotation(newComment);
            refreshAnnotations();
        }

        /**
         * The highlights the comment overlaps, which a new highlight over them takes in.
         */
        @Override
        public LinkedList<Annotation> mergeComment(Comment comment) {
            LinkedList<Annotation> merged = new LinkedList<Annotation>();
            if (mDocument == null || comment.getStartAnchor() == null) {
                return merged;
            }
            TextAnchor text = mDocument.getTextAnchor((CharAnchor) comment.getStartAnchor(), (CharAnchor) comment.getEndAnchor());
            for (Annotation a : mReadingBook.getAnnotations()) {
                if (a instanceof Comment && a != comment && a.getStartAnchor() != null) {
                    TextAnchor other = mDocument.getTextAnchor((CharAnchor) a.getStartAnchor(), (CharAnchor) a.getEndAnchor());
                    if (other.intersects(text)) {
                        merged.add(a);
                    }
                }
            }
            return merged;
        }

        @Override
        public void removeComment(Comment comment, Runnable onRemoved) {
            mReadingBook.removeAnnotation(comment);
            refreshAnnotations();
            if (onRemoved != null) {
                onRemoved.run();
            }
        }

        private void refreshAnnotations() {
            if (presenter() != null) {
                presenter().setAnnotations(mReadingBook.getAnnotations());
            }
            if (mInteractionController != null) {
                mInteractionController.refreshAnnotations();
            }
        }

        @Override
        public boolean inCommentHotRange(int y) {
            return false;
        }

        @Override
        public void editIdea(Idea idea, Runnable onDone) {
            mReadingBook.updateAnnotation(idea);
            refreshAnnotations();
            if (onDone != null) {
                onDone.run();
            }
        }

        @Override
        public void removeIdea(Idea idea, Runnable onDone) {
            mReadingBook.removeAnnotation(idea);
            refreshAnnotations();
            if (onDone != null) {
                onDone.run();
            }
        }

        @Override
        public void addIdea(Idea idea, ParamRunnable<String> onDone) {
            mReadingBook.addAnnotation(idea);
            refreshAnnotations();
            if (onDone != null) {
                onDone.run(idea.getAnnotationUuid());
            }
        }

        @Override
        public boolean inChapterEndIdeasHotRange(int y) {
            return false;
        }

        @Override
        public void setInsertPageCount(long chapterIndex, int count) {
            mInsertPageCounts.put(chapterIndex, count);
        }

        @Override
        public int getInsertPageCount(long chapterIndex) {
            Integer count = mInsertPageCounts.get(chapterIndex);
            return count == null ? 0 : count;
        }

        @Override
        public void drawIdeaCountDrawable(Canvas canvas, int count, int left, int top, int right, int bottom) {
            IdeaCountDrawable drawable = getIdeaCountDrawable();
            drawable.setBounds(left, top, right, bottom);
            drawable.draw(canvas);
        }

        @Override
        public Rect getIdeaRect(DocPageView pageView, Rect textRect) {
            int size = UiUtils.dip2px(getContext(), 16);
            return new Rect(pageView.getWidth() - size * 2, textRect.top, pageView.getWidth() - size, textRect.top + size);
        }

        @Override
        public int getPageIdeaCount(PageAnchor anchor) {
            return 0;
        }

        @Override
        public String getIdeaHint() {
            return "";
        }

        @Override
        public IdeaCountDrawable getIdeaCountDrawable() {
            if (mIdeaCountDrawable == null) {
                mIdeaCountDrawable = new IdeaCountDrawable(getContext());
            }
            return mIdeaCountDrawable;
        }

        @Override
        public Pair<Integer, Integer> estimateChapterEndIdeasHeight(long chapterIndex, int maxHeight) {
            return new Pair<Integer, Integer>(0, 0);
        }

        @Override
        public ChapterEndIdeasView getChapterEndIdeasView(long chapterIndex, int maxRows) {
            return null;
        }

        // ---- search, navigation, bookmarks

        @Override
        public boolean isSearchBarShowing() {
            return mInteractionController != null && mInteractionController.isSearchBarShowing();
        }

        @Override
        public void showSearchBar(String text) {
            if (mInteractionController != null) {
                mInteractionController.showSearchBar(text);
            }
        }

        @Override
        public void searchText(String text) {
            showSearchBar(text);
        }

        @Override
        public void showSearchBar() {
            showSearchBar("");
        }

        @Override
        public void syncUpBookReadingInfo(Annotation[] edited, Annotation[] deleted) {
            mReadingBook.syncUpBookAnnotations(edited, deleted);
        }

        @Override
        public void showNavigation() {
            if (mInteractionController != null) {
                mInteractionController.showNavigation();
            }
        }

        /**
         * Removes the bookmarks of the current page, or marks the page when it has none.
         */
        @Override
        public void toggleBookmark() {
            LinkedList<Bookmark> marks = getBookmarksInCurrentPage();
            if (!marks.isEmpty()) {
                mReadingBook.removeAnnotation(new LinkedList<Annotation>(marks), true);
            } else {
                PageAnchor current = getCurrentPageAnchor();
                if (current == null || !current.getIsStrong()) {
                    return;
                }
                Bookmark mark = (Bookmark) Annotation.newBookmark(java.util.UUID.randomUUID().toString());
                mark.setStartAnchor(current.getStartAnchor());
                mark.setEndAnchor(current.getStartAnchor());
                PageDrawable drawable = getCurrentPageDrawable();
                if (drawable != null && drawable.isReady()) {
                    String text = drawable.getTextContent();
                    mark.setSample(text == null ? "" : text.substring(0, Math.min(50, text.length())));
                }
                mark.setAddedDate(System.currentTimeMillis());
                mark.setModifiedDate(System.currentTimeMillis());
                mReadingBook.addAnnotation(mark);
            }
            refreshAnnotations();
        }

        @Override
        public LinkedList<Bookmark> getBookmarksInCurrentPage() {
            LinkedList<Bookmark> marks = new LinkedList<Bookmark>();
            PageAnchor current = getCurrentPageAnchor();
            if (current == null || !current.getIsStrong()) {
                return marks;
            }
            for (Annotation a : mReadingBook.getAnnotations()) {
                if (a instanceof Bookmark && a.getStartAnchor() != null && current.contains(a.getStartAnchor())) {
                    marks.add((Bookmark) a);
                }
            }
            return marks;
        }

        @Override
        public void showBookHomePage(String bookId, int from) {
            if (!TextUtils.isEmpty(bookId)) {
                StoreUtils.get().openBookDetail(getContext(), bookId, String.valueOf(from));
            }
        }

        // ---- gestures

        @Override
        public void pushReadingGesture(ViewGesture gesture) {
            mReadingView.pushReadingGesture(gesture);
        }

        @Override
        public ViewGesture[] findReadingGestures(Class<?>... types) {
            return mReadingView.findReadingGestures(types);
        }

        @Override
        public ViewGesture[] disableAllReadingGesturesExcept(ViewGesture... gestures) {
            return mReadingView.disableAllReadingGesturesExcept(gestures);
        }

        @Override
        public ViewGesture[] enableAllReadingGesturesExcept(ViewGesture... gestures) {
            return mReadingView.enableAllReadingGesturesExcept(gestures);
        }

        // ---- handwriting

        @Override
        public boolean canHandWritingNote() {
            return false;
        }

        @Override
        public boolean getTakeNoteMode() {
            return mTakeNoteMode;
        }

        @Override
        public void setTakeNoteMode(boolean takeNote) {
            mTakeNoteMode = takeNote;
        }

        @Override
        public WriteViewInterface.StrokeWidth getWriteNoteStrokeWidth() {
            return mStrokeWidth;
        }

        @Override
        public void setWriteNoteStrokeWidth(WriteViewInterface.StrokeWidth width) {
            mStrokeWidth = width;
        }

        @Override
        public void addWriteView(WriteViewInterface writeView) {
            mWriteView = writeView;
        }

        @Override
        public void removeWriteView() {
            mWriteView = null;
        }

        // ---- store and ideas

        @Override
        public boolean getShowAllReadingIdeas() {
            return mReadingPrefs.getShowAllReadingIdeas();
        }

        @Override
        public void setShowAllReadingIdeas(boolean show) {
            mReadingPrefs.setShowAllReadingIdeas(show);
            mReadingPrefs.commit();
            refreshPages();
        }

        @Override
        public DkCloudRedeemBenefit getGiftCart() {
            return null;
        }

        @Override
        public void openWifiFontTranster() {
        }

        @Override
        public boolean isCurrentPageHasAudioText() {
            return false;
        }

        @Override
        public DkCloudChapterIdeaCountItem getIdeaCount(long chapterIndex) {
            return null;
        }

        @Override
        public boolean getAutoPayNextTime() {
            return mAutoPayNextTime;
        }

        @Override
        public void setAutoPayNextTime(boolean autoPay) {
            mAutoPayNextTime = autoPay;
        }

        @Override
        public boolean canAutoPay() {
            return false;
        }

        @Override
        public void buyStoreBook(String bookId, String from, boolean autoPay) {
            // The store's book page holds the purchase; nothing is bought from here.
            if (!TextUtils.isEmpty(bookId)) {
                StoreUtils.get().openBookDetail(getContext(), bookId, from == null ? "" : from);
            }
        }

        @Override
        public boolean onSale() {
            return false;
        }

        @Override
        public DkStoreItemDetail getStoreDetail() {
            return null;
        }

        @Override
        public boolean vipFree() {
            return false;
        }

        @Override
        public void showComics(int frameIndex) {
            if (mDocument == null || mDocument.getComicThread() == null) {
                return;
            }
            comicShowController().startShow(Math.max(0, frameIndex));
        }

        /**
         * The slide show of comic frames, laid over the pages the first time it is needed.
         */
        private ComicShowController comicShowController() {
            if (mComicShowController == null) {
                mComicShowController = new ComicShowController(getContext(), this, mReadingView);
                addSubController(mComicShowController);
                mReadingView.addView(mComicShowController.getContentView(), new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                activate(mComicShowController);
            }
            return mComicShowController;
        }

        // ---- listeners and modes

        @Override
        public void addReadingListener(ReadingListener listener) {
            if (listener != null && !mReadingListeners.contains(listener)) {
                mReadingListeners.add(listener);
            }
        }

        @Override
        public void removeReadingListener(ReadingListener listener) {
            mReadingListeners.remove(listener);
        }

        @Override
        public FixedInfo getCurrentFixedInfo() {
            return mReadingBook.getReadingPosition().getFixedInfo();
        }

        @Override
        public boolean isLandscapeOriented() {
            return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public boolean isReadingViewTouching() {
            return mInteractionController != null && mInteractionController.isReadingViewTouching();
        }

        @Override
        public int getCurrentPageIndex() {
            PageAnchor current = getCurrentPageAnchor();
            if (mDocument == null || current == null) {
                return -1;
            }
            return (int) mDocument.getPageIndex(current);
        }

        @Override
        public boolean getTurnPageByVolKeys() {
            return mReadingPrefs.getTurnPageByVolKeys();
        }

        @Override
        public void setTurnPageByVolKeys(boolean turn) {
            mReadingPrefs.setTurnPageByVolKeys(turn);
            mReadingPrefs.commit();
        }

        @Override
        public void startAutoPageTurning() {
            if (mAutoPageTurning != null) {
                mAutoPageTurning.startAutoPageTurning();
            }
        }

        @Override
        public void stopAutoPageTurning() {
            if (mAutoPageTurning != null) {
                mAutoPageTurning.stopAutoPageTurning();
            }
        }

        @Override
        public void pauseAutoPageTurning() {
            if (mAutoPageTurning != null) {
                mAutoPageTurning.pauseAutoPageTurning();
            }
        }

        @Override
        public void resumeAutoPageTurning() {
            if (mAutoPageTurning != null) {
                mAutoPageTurning.resumeAutoPageTurning();
            }
        }

        @Override
        public boolean isAutoPageTurningOn() {
            return mAutoPageTurning != null && mAutoPageTurning.isAutoPageTurningOn();
        }

        @Override
        public void setAutoPageTurningSpeed(int speed) {
            mReadingPrefs.setAutoPageDownSpeed(speed);
            mReadingPrefs.commit();
            if (mAutoPageTurning != null) {
                mAutoPageTurning.setPageTurningSpeed(speed);
            }
        }

        @Override
        public boolean inNightMode() {
            return mReadingPrefs.getNightMode();
        }

        @Override
        public void setNightMode(boolean night) {
            mReadingPrefs.setNightMode(night);
            mReadingPrefs.commit();
            mPageBackground = null;
            adjustDocParams(null, newDocRenderParams());
        }

        @Override
        public boolean inEyesSavingMode() {
            return mReadingPrefs.getEyesSavingMode();
        }

        @Override
        public void setEyesSavingMode(boolean on) {
            mReadingPrefs.setEyesSavingMode(on);
            mReadingPrefs.commit();
            if (mInteractionController != null) {
                mInteractionController.setEyesSavingMode(on);
            }
        }

        @Override
        public boolean inLeftHandMode() {
            return mReadingPrefs.getLeftHandMode();
        }

        @Override
        public void setLeftHandMode(boolean leftHand) {
            mReadingPrefs.setLeftHandMode(leftHand);
            mReadingPrefs.commit();
        }

        @Override
        public boolean inCustomTheme() {
            return getReadingTheme() == ReadingTheme.CUSTOM;
        }

        @Override
        public boolean inDarkTheme() {
            return inNightMode() || mReadingPrefs.isDarkTheme(getReadingTheme());
        }

        @Override
        public int getCustomPageBackgroundColor() {
            return mReadingPrefs.getCustomPageBackgroundColor();
        }

        @Override
        public void setCustomPageBackgroundColor(int color) {
            mReadingPrefs.setCustomPageBackgroundColor(color);
            mReadingPrefs.commit();
            setReadingTheme(ReadingTheme.CUSTOM);
        }

        @Override
        public int getCustomPageTextColor() {
            return mReadingPrefs.getCustomPageTextColor();
        }

        @Override
        public void setCustomPageTextColor(int color) {
            mReadingPrefs.setCustomPageTextColor(color);
            mReadingPrefs.commit();
            setReadingTheme(ReadingTheme.CUSTOM);
        }

        @Override
        public float getScreenBrightness() {
            return mReadingPrefs.getScreenBrightness();
        }

        @Override
        public void setScreenBrightness(float brightness) {
            mReadingPrefs.setScreenBrightness(brightness);
            mReadingPrefs.commit();
            applyScreenBrightness();
        }

        @Override
        public float[] getScreenBrightnessRange() {
            return new float[]{0.01f, 1.0f};
        }

        @Override
        public BrightnessMode getScreenBrightnessMode() {
            return mReadingPrefs.getScreenBrightnessMode();
        }

        @Override
        public void setScreenBrightnessMode(BrightnessMode mode) {
            mReadingPrefs.setScreenBrightnessMode(mode);
            mReadingPrefs.commit();
            applyScreenBrightness();
        }

        @Override
        public void backToReading() {
            if (mInteractionController != null) {
                mInteractionController.backToReading();
            }
        }

        @Override
        public boolean getReadingAudioSync() {
            return mReadingPrefs.getReadingAudioSync();
        }

        @Override
        public void setReadingAudioSync(boolean sync) {
            mReadingPrefs.setReadingAudioSync(sync);
            mReadingPrefs.commit();
        }

        @Override
        public boolean checkReadingModeFlags(int flags) {
            return mReadingMode.checkReadingModeFlags(flags);
        }

        @Override
        public boolean changeReadingMode(int addFlags, int removeFlags) {
            int old = mReadingMode.get();
            if (!mReadingMode.changeReadingMode(addFlags, removeFlags)) {
                return false;
            }
            for (ReadingListener listener : new LinkedList<ReadingListener>(mReadingListeners)) {
                listener.onReadingModeChanged(mReadingFeature, old, mReadingMode.get());
            }
            return true;
        }

        @Override
        public boolean inRtlMode() {
            return mDocument != null && mDocument.getLineDirection() == com.evlerio.reader.domain.document.WritingDirection.RIGHT_TO_LEFT;
        }

        @Override
        public void applyTypesetting() {
            adjustDocParams(newDocLayoutParams(), null);
        }

        // ---- read aloud

        @Override
        public void startSpeaking() {
            stopSpeakingNow();
            mSpeaking = new Speaking();
            TtsManager.get().setSpeed(mReadingPrefs.getTtsSpeed());
            mSpeaking.speakFrom(getCurrentPageAnchor());
        }

        @Override
        public void resumeSpeaking() {
            TtsManager.get().resume();
        }

        @Override
        public void pauseAudioText() {
            pauseSpeaking();
        }

        @Override
        public void pauseSpeaking() {
            TtsManager.get().pause();
        }

        @Override
        public void stopSpeaking() {
            stopSpeakingNow();
        }

        @Override
        public void playAudioText(RangeAnchor anchor, boolean fromStart) {
            if (anchor instanceof TextAnchor && mDocument != null) {
                stopSpeakingNow();
                mSpeaking = new Speaking();
                mLastPlayAudioAnchor = (TextAnchor) anchor;
                presenter().setActiveColorText((TextAnchor) anchor);
                TtsManager.get().speak(mDocument.getTextContent((TextAnchor) anchor), mSpeaking);
            }
        }

        @Override
        public boolean isSpeaking() {
            return mSpeaking != null;
        }

        @Override
        public TextAnchor getLastPlayAudioAnchor() {
            return mLastPlayAudioAnchor;
        }

        @Override
        public void setSpeaker(TtsManager.TtsSpeaker speaker) {
            TtsManager.get().setCurrentSpeaker(speaker);
            mReadingPrefs.setTtsSpeaker(speaker == null ? "" : speaker.mName);
            mReadingPrefs.commit();
        }

        @Override
        public TtsManager.TtsSpeaker getSpeaker() {
            return TtsManager.get().getCurrentSpeaker();
        }

        @Override
        public float getSpeakingSpeed() {
            return mReadingPrefs.getTtsSpeed();
        }

        @Override
        public void setSpeakingSpeed(float speed) {
            mReadingPrefs.setTtsSpeed(speed);
            mReadingPrefs.commit();
            TtsManager.get().setSpeed(speed);
        }

        /**
         * Stops reading aloud after the given minutes (0: no timer).
         */
        @Override
        public void setSpeakingTimer(int minutes) {
            mSpeakingTimer = minutes;
            mSpeakingTimerEnd = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0;
        }

        @Override
        public int getSpeakingTimer() {
            return mSpeakingTimer;
        }

        @Override
        public int getSpeakingTimeLeft() {
            if (mSpeakingTimerEnd <= 0) {
                return 0;
            }
            return (int) Math.max(0, (mSpeakingTimerEnd - System.currentTimeMillis()) / 1000);
        }

        @Override
        public SlideShowContext getSlideShowContext() {
            if (mDocument == null || mDocument.getComicThread() == null) {
                return new ComicShowController.NullSlideShowContext();
            }
            return comicShowController();
        }

        @Override
        public SlideShowEffect getSlideShowEffect() {
            return mSlideShowEffect;
        }

        @Override
        public void setSlideShowEffect(SlideShowEffect effect) {
            mSlideShowEffect = effect;
            mReadingPrefs.setSlideShowEffect(effect);
            mReadingPrefs.commit();
        }

        @Override
        public void requestShowMenu() {
            if (mInteractionController != null) {
                mInteractionController.requestShowMenu();
            }
        }

        @Override
        public void showIdeaDialog(int from, EpubCharAnchor start, EpubCharAnchor end, int type) {
        }

        @Override
        public void showShareDialog() {
            ReaderFeature reader = getContext().queryFeature(ReaderFeature.class);
            if (reader != null && mReadingBook != null) {
                reader.shareBooks(ReadingController.this, mReadingBook);
            }
        }

        @Override
        public void sharePicture(Picture picture, Rect rect) {
            if (mInteractionController != null) {
                mInteractionController.sharePicture(picture, rect);
            }
        }

        // ---- DocPresenter, by the pages shown

        @Override
        public void setDocument(Document document, Anchor anchor) {
            presenter().setDocument(document, anchor);
        }

        @Override
        public boolean isPageScrolling() {
            return presenter() != null && presenter().isPageScrolling();
        }

        @Override
        public TextAnchor getSelection() {
            return presenter() == null ? null : presenter().getSelection();
        }

        @Override
        public void setSelection(TextAnchor selection) {
            presenter().setSelection(selection);
        }

        @Override
        public Rect getSelectionStartIndicatorBounds() {
            return presenter().getSelectionStartIndicatorBounds();
        }

        @Override
        public Rect getSelectionEndIndicatorBounds() {
            return presenter().getSelectionEndIndicatorBounds();
        }

        @Override
        public TextAnchor getActiveText() {
            return presenter().getActiveText();
        }

        @Override
        public void setActiveColorText(TextAnchor text) {
            presenter().setActiveColorText(text);
        }

        @Override
        public void setAnnotations(Annotation[] annotations) {
            presenter().setAnnotations(annotations);
        }

        @Override
        public Annotation[] getAnnotations() {
            return presenter().getAnnotations();
        }

        @Override
        public Rect getViewableBounds() {
            return presenter().getViewableBounds();
        }

        @Override
        public TextAnchor hitTestText(int x, int y) {
            return presenter().hitTestText(x, y);
        }

        @Override
        public TextAnchor hitTestText(int startX, int startY, int endX, int endY) {
            return presenter().hitTestText(startX, startY, endX, endY);
        }

        @Override
        public TextAnchor hitTestViewableText() {
            return presenter().hitTestViewableText();
        }

        @Override
        public Rect[] getTextRects2View(TextAnchor anchor) {
            return presenter().getTextRects2View(anchor);
        }

        @Override
        public Rect getTextBounds2View(TextAnchor anchor) {
            return presenter().getTextBounds2View(anchor);
        }

        @Override
        public Drawable getDecorDrawable(DecorDrawableStyle style) {
            return presenter().getDecorDrawable(style);
        }

        @Override
        public Drawable getSelectionDrawable() {
            return presenter().getSelectionDrawable();
        }

        @Override
        public void setSelectionDrawable(Drawable drawable) {
            presenter().setSelectionDrawable(drawable);
        }

        @Override
        public void setShowSelectionIndicators(boolean show) {
            presenter().setShowSelectionIndicators(show);
        }

        @Override
        public boolean isShowSelectionIndicators() {
            return presenter().isShowSelectionIndicators();
        }

        @Override
        public boolean nearPrevVisiableText(int x, int y) {
            return presenter().nearPrevVisiableText(x, y);
        }

        @Override
        public boolean nearNextVisiableText(int x, int y) {
            return presenter().nearNextVisiableText(x, y);
        }

        @Override
        public void requestTextViewableSmoothly(TextAnchor anchor) {
            presenter().requestTextViewableSmoothly(anchor);
        }

        @Override
        public void addHighlight(TextAnchor text, DecorDrawableStyle style) {
            presenter().addHighlight(text, style);
        }

        @Override
        public void removeHighlight(TextAnchor text, DecorDrawableStyle style) {
            presenter().removeHighlight(text, style);
        }

        @Override
        public Map<Drawable, List<TextAnchor>> getHighlights() {
            return presenter().getHighlights();
        }

        @Override
        public void setCouplePageMode(boolean couplePageMode) {
            presenter().setCouplePageMode(couplePageMode);
        }

        @Override
        public Gallery getGallery(int index) {
            return presenter().getGallery(index);
        }

        @Override
        public int hitTestGallery(TextAnchor text) {
            return presenter().hitTestGallery(text);
        }

        @Override
        public Pair<DocPageView, Integer> hitTestFootnote(Point viewPoint, int rangeSize) {
            return presenter().hitTestFootnote(viewPoint, rangeSize);
        }

        @Override
        public Pair<DocPageView, Integer> hitTestComicFrame(Point viewPoint) {
            return presenter().hitTestComicFrame(viewPoint);
        }

        @Override
        public Pair<DocPageView, Integer> hitTestMedia(Point viewPoint) {
            return presenter().hitTestMedia(viewPoint);
        }
    }
}
