/*
 * Shows the overlay of a reading page whose text cannot simply be drawn: a chapter error with
 * retry, an unpurchased-chapter payment section, a full-book download prompt, a chapter-end
 * comment or ideas block, or a section linking to DkFree. checkPageState turns the base class
 * result into one of the numeric page states declared here. updateUi then dispatches on
 * mPageState.errorCode to a show method, which hides every overlay and lazily inflates or reuses
 * its own view. Payment details from a server session are cached in mServerInfo, which the payment
 * path reads and resets. After every dispatch, updateUi decides whether a bottom DkFree banner
 * fits on the page.
 */
package com.evlerio.reader.ui.reading;

import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.evlerio.common.ViewUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.JsonUtils;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.LoginAccountInfo;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.BookLimitType;
import com.evlerio.reader.domain.bookshelf.BookPackageType;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.dkfree.DkFreeAdViewOnClickListener;
import com.evlerio.reader.domain.dkfree.DkFreeBookChecker;
import com.evlerio.reader.domain.document.DocLayoutParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.epub.EpubCharAnchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.epub.EpubResource;
import com.evlerio.reader.domain.document.epub.EpubResourceType;
import com.evlerio.reader.domain.document.epub.EpubSinglePageDrawable;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkPersonalCenterService;
import com.evlerio.reader.ui.general.DkTextView;
import com.evlerio.reader.ui.reading.payment.PaymentUiInflater;
import com.evlerio.readercore.R;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PaymentUiInflater is built with this instance as its ChapterPageView, so updateView and
 * updateAutoPayChecked below are the interface methods that payment UI code can call back into.
 */
public class ChapterPageStatusView extends DocPageStatusView implements PaymentUiInflater.ChapterPageView {

    /**
     * Codes 6 to 15 extend the base class's small codes (0, 1, 3, 4 and 5 are handled below). They
     * are compared directly against mPageState.errorCode and PullFileResult.errorCode, so they
     * must not collide with each other or with those base codes.
     */
    protected static final int PAGE_STATE_CONTENT_ERROR = 13;
    protected static final int PAGE_STATE_NETWORK_ERROR = 12;
    protected static final int PAGE_STATE_DRM_ERROR = 11;
    protected static final int PAGE_STATE_NETWORK_NOWIFI = 10;
    protected static final int PAGE_STATE_DOWNLOAD_FULL = 9;
    protected static final int PAGE_STATE_CHAPTER_NOT_PURCHASED = 8;
    protected static final int PAGE_STATE_CHAPTER_AUTO_PAY = 7;
    protected static final int PAGE_STATE_CHAPTER_PULLING = 6;
    protected static final int PAGE_STATE_CHAPTER_END_IDEAS = 14;
    protected static final int PAGE_STATE_BLOCK_FOR_DKFREE = 15;
    /**
     * Raw pulling errors of 1000 or more are shifted by adding PAGE_STATE_PULLING_ERROR_BEGIN, so
     * raw 1001 becomes 11001. Codes from PAGE_STATE_PULLING_SERVER_ERROR_BEGIN up are shown as a
     * server error with the remainder appended: raw 2017 becomes 12017 and is shown with 17.
     */
    protected static final int PAGE_STATE_PULLING_ERROR_BEGIN = 10000;
    protected static final int PAGE_STATE_PULLING_SERVER_ERROR_BEGIN = 12000;
    /**
     * Minimum gap in pixels above the chapter-end ideas. Both isChapterEndIdeasPage and
     * showChapterEndIdeasView use the larger of this and fontSize times paraSpacing, so the fit
     * test and the final placement agree.
     */
    private final int mChapterEndIdeasMarginTop;
    private CommentView mCommentView;
    private DownloadFullBookView mDownloadFullBookView;
    private View mChapterErrorView;
    private TextView mChapterErrorNameView;
    private TextView mChapterErrorTipView;
    /**
     * Shared by the not-purchased and DkFree layouts. Its view id is set to the inflated layout
     * resource id, which is how the show methods detect that a different layout is needed and
     * re-inflate it.
     */
    private View mBottomHintSection;
    private DkTextView mChapterNotPurchasedTipView;
    private View mChapterNotPurchasedDividerView;
    private View mChapterNotPurchasedDividerViewV2;
    /**
     * The not-purchased path rebinds the tip, both dividers and this container after inflating;
     * the DkFree path rebinds only the tip and the first divider.
     */
    private ChapterNotPurchasedContainerView mChapterNotPurchasedContaintView;
    // 服务端下发的付费信息
    private Optional<JSONObject> mServerInfo;
    private ChapterEndIdeasView mChapterEndIdeasView;

    private ImageView mGoToDkFreeBanner;
    /**
     * Consulted only when deciding whether to show the bottom DkFree banner.
     */
    private final DkFreeBookChecker mDkFreeBookChecker;

    /**
     * Applies the chapter name and theme colors to whichever bottom section layout is current.
     */
    private ChapterPageStatusViewDecorator mChapterPageStatusViewDecorator;

    /**
     * Builds the server-described payment views inside the not-purchased container and reports
     * which layout version it produced.
     */
    private final PaymentUiInflater mPaymentUiInflater;

    /**
     * Every overlay view starts null and is created the first time its show method runs.
     * mServerInfo starts empty, so the first unpurchased page fetches payment info.
     */
    public ChapterPageStatusView(Context context) {
        super(context);
        mChapterEndIdeasMarginTop = UiUtils.dip2px(getContext(), 29);
        mCommentView = null;
        mDownloadFullBookView = null;
        mChapterErrorView = null;
        mChapterErrorNameView = null;
        mChapterErrorTipView = null;
        mBottomHintSection = null;
        mChapterNotPurchasedTipView = null;
        mChapterNotPurchasedDividerView = null;
        mChapterNotPurchasedDividerViewV2 = null;
        mServerInfo = new Optional<>();
        mChapterEndIdeasView = null;
        mGoToDkFreeBanner = null;
        mChapterNotPurchasedContaintView = null;
        mChapterPageStatusViewDecorator = new ChapterPageStatusViewDecorator();
        mDkFreeBookChecker = new DkFreeBookChecker();

        mPaymentUiInflater = new PaymentUiInflater(getContext(), this);
    }

    /**
     * errorCode 0, and any unrecognized code below PAGE_STATE_PULLING_ERROR_BEGIN, fall back to
     * the base implementation. Code 4 shows the chapter comment, and an auto-pay in progress shows
     * the loading view.
     */
    @Override
    protected void updateUi() {
        switch (mPageState.errorCode) {
            case 0:
                // A normal page discards the cached payment info by replacing the Optional, so the
                // next unpurchased page starts a fresh fetch.
                mServerInfo = new Optional<>();
                super.updateUi();
                break;
            case 4:
                showComment();
                break;
            case PAGE_STATE_CHAPTER_AUTO_PAY:
                showLoading();
                break;
            case PAGE_STATE_CHAPTER_NOT_PURCHASED:
                showChapterNotPurchased();
                break;
            case PAGE_STATE_DOWNLOAD_FULL:
                showDownloadFullBook();
                break;
            case PAGE_STATE_DRM_ERROR:
            case PAGE_STATE_NETWORK_NOWIFI:
            case PAGE_STATE_NETWORK_ERROR:
            case PAGE_STATE_CONTENT_ERROR:
                showChapterError();
                break;
            case PAGE_STATE_CHAPTER_END_IDEAS:
                showChapterEndIdeasView();
                break;
            case PAGE_STATE_BLOCK_FOR_DKFREE: {
                showDkFreeSection();
                break;
            }
            default: {
                // Every shifted pulling code takes this branch; for example, 11005 and 12017 both
                // open the chapter error view, where the tip text is picked per code.
                if (mPageState.errorCode >= PAGE_STATE_PULLING_ERROR_BEGIN) {
                    showChapterError();
                } else {
                    super.updateUi();
                }
                break;
            }
        }

        // Runs after the switch because the banner decision reads the visibility that the show
        // methods just set on the bottom section, comment, error and ideas views.
        showGoToDkFreeBottomBannerIfPossible();
    }

    /**
     * Starts from the base result and rewrites it for chapter books. Code 5 is passed through, and
     * code 4 on a preview book becomes a download, DRM or not-purchased state. Code 3 is
     * re-examined by the serial or OPF checks, or tested for a DRM error page. Codes 3 and 1 may
     * finally become the chapter-end ideas state.
     */
    @Override
    protected PullFileResult checkPageState() {
        DkBook readingBook = (DkBook) mReadingFeature.getReadingBook();
        PullFileResult result = super.checkPageState();
        if (result.errorCode == 5) {
            return result;
        } else if (result.errorCode == 4) {
            if (readingBook.getBookType() == BookType.SERIAL) {
                //标准连载
                return result;
            }

            if (readingBook.getPackageType() == BookPackageType.EPUB_OPF) {
                // opf 格式
                return result;
            }

            // For a preview, a valid full cert means the full book can be downloaded. A purchase
            // record without a valid cert means a DRM error, and neither means the chapter is not
            // purchased.
            if (readingBook.isPreview()) {
                if (readingBook.hasValidFullCert()) {
                    return new PullFileResult(PAGE_STATE_DOWNLOAD_FULL);
                } else if (DkUserPurchasedBooksManager.get().getBookEssential(readingBook.getBookUuid()) != null) {
                    return new PullFileResult(PAGE_STATE_DRM_ERROR);
                } else {
                    return new PullFileResult(PAGE_STATE_CHAPTER_NOT_PURCHASED);
                }
            } else if (readingBook.getLimitType() != BookLimitType.NONE) {
                return result;
            }
        } else if (result.errorCode == 3) {
            //此处考虑 有cert，但是校验未通过情况
            if (readingBook.getBookType() == BookType.SERIAL) {
                //标准连载
                result = checkSerialPageState();
            } else if (readingBook.getPackageType() == BookPackageType.EPUB_OPF) {
                // opf 格式
                result = new PullFileResult(checkLinearPageState());
            } else if (!readingBook.isPreview()) {
                // 特别的处理，在有服务器cert的情况下，本地校验错误的情况，直接显示开通后阅读
                if (readingBook.getLimitType() != BookLimitType.NONE) {
                    // The cast expects a non-serial, non-OPF book to render EpubSinglePageDrawable
                    // pages. This test mirrors the DRM check in checkLinearPageState, but here it
                    // never yields the DRM error state.
                    EpubSinglePageDrawable pageDrawable = (EpubSinglePageDrawable) mPageDrawable;
                    if (pageDrawable.isErrorPage() && pageDrawable.hasDrm() && !readingBook.hasValidFullCert()) {
                        result = new PullFileResult(PAGE_STATE_CHAPTER_NOT_PURCHASED);
                    }
                }
            }
            // A page is tested as a chapter-end ideas page only if it is still in the plain state
            // 3 after the book-type checks, so error and purchase states take precedence.
            if (result.errorCode == 3) {
                if (isChapterEndIdeasPage()) {
                    result = new PullFileResult(PAGE_STATE_CHAPTER_END_IDEAS);
                }
            }
            return result;
        }

        // Code 1 from the base class can also become the ideas state. Any other code, including 4
        // for non-preview books, is returned unchanged below.
        if (result.errorCode == 1) {
            if (isChapterEndIdeasPage()) {
                return new PullFileResult(PAGE_STATE_CHAPTER_END_IDEAS);
            }

        }

        return result;
    }

    /**
     * Decides whether this page carries the chapter-end ideas. As a side effect, it stores in the
     * reading feature how many extra pages (0 or 1) the chapter needs for them. The page must be a
     * ready EpubSinglePageDrawable: a stuffing page always qualifies, and otherwise only the last
     * page of the chapter does.
     */
    private boolean isChapterEndIdeasPage() {
        if (mPageDrawable instanceof EpubSinglePageDrawable && mPageDrawable.isReady()) {
            EpubSinglePageDrawable pageDrawable = (EpubSinglePageDrawable) mPageDrawable;
            long chapterIndex = pageDrawable.getChapterIndex();
            // With ideas switched off, the inserted page count is reset to 0, so any extra page
            // requested earlier is dropped.
            if (!mReadingFeature.getShowAllReadingIdeas()) {
                mReadingFeature.setInsertPageCount(chapterIndex, 0);
                return false;
            }
            Rect tailBounds = pageDrawable.getTailBounds();
            // The estimate returns a pair whose second value is the block height in pixels. A
            // height of -1 is treated as nothing to show and also resets the inserted page count.
            int readingIdeaHeight = mReadingFeature.estimateChapterEndIdeasHeight(chapterIndex, tailBounds.width()).second;
            if (readingIdeaHeight == -1) {
                mReadingFeature.setInsertPageCount(chapterIndex, 0);
                return false;
            }
            // In chapter 0 a gift card takes precedence, so no ideas are shown; the inserted count
            // is left as it is.
            if (chapterIndex == 0) {
                if (mReadingFeature.getGiftCart() != null) {
                    return false;
                }
            }
            // A stuffing page is accepted before the last-page and fit checks, so it always shows
            // the ideas.
            if (pageDrawable.isStuffingPage()) {
                return true;
            }
            Document document = mReadingFeature.getDocument();
            if (!(document instanceof EpubDocument)) {
                return false;
            }

            EpubDocument epubDocument = (EpubDocument) document;
            // 确保是正常页面跟章节尾页
            if (pageDrawable.getChapterPageIndex() != epubDocument.getChapterPageCount(chapterIndex) - 1) {
                return false;
            }
            // Example at density 3: the 29dp minimum is 87px. With mFontSize 48 and mParaSpacing
            // 1.5 the text-based gap is 72, so 87 is used above the block and again as the bottom
            // reserve.
            int ideasMarginTop = Math.max(mChapterEndIdeasMarginTop, (int) (pageDrawable.getLayoutParams().mFontSize * pageDrawable.getLayoutParams().mParaSpacing));
            // With a 600px tail, 600 - 87 - 87 = 426, so an ideas height of 500 does not fit. On
            // the first pass the count becomes 1 and false is returned; if a page is already
            // inserted, it falls through to true. When the block fits, any inserted page count is
            // reset to 0.
            if (tailBounds.height() - ideasMarginTop - ideasMarginTop < readingIdeaHeight) {
                if (mReadingFeature.getInsertPageCount(chapterIndex) == 0) {
                    mReadingFeature.setInsertPageCount(chapterIndex, 1);
                    return false;
                }
            } else {
                if (mReadingFeature.getInsertPageCount(chapterIndex) != 0) {
                    mReadingFeature.setInsertPageCount(chapterIndex, 0);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Overlays are made INVISIBLE so they keep their place in the frame while being reused, but
     * the ideas view is made GONE. The DkFree banner is not touched here; it is set separately
     * after each updateUi.
     */
    @Override
    protected void hideAll() {
        super.hideAll();
        if (mCommentView != null) {
            mCommentView.setVisibility(View.INVISIBLE);
        }
        if (mDownloadFullBookView != null) {
            mDownloadFullBookView.setVisibility(View.INVISIBLE);
        }
        if (mBottomHintSection != null) {
            mBottomHintSection.setVisibility(View.INVISIBLE);
        }
        if (mChapterErrorView != null) {
            mChapterErrorView.setVisibility(View.INVISIBLE);
        }
        if (mChapterEndIdeasView != null) {
            mChapterEndIdeasView.setVisibility(View.GONE);
        }
    }

    /**
     * After normal measuring, portrait pages (document page width less than height) move the
     * divider up by half the tip's extra height beyond its text bounds. For example, a tip
     * measured at 90px with 60px of text gives an offset of 30 and a translationY of -15.
     * Landscape pages reset the shift to 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mBottomHintSection != null &&
                mBottomHintSection.getVisibility() == View.VISIBLE &&
                mChapterNotPurchasedDividerView != null) {
            DocLayoutParams layout = mReadingFeature.getDocument().getLayoutParams();
            if (layout.mPageWidth < layout.mPageHeight) { // 仅在竖屏写底帖的情况下自适应计算
                // 给需要移动的view加translationY来实现
                int offset = mChapterNotPurchasedTipView.getMeasuredHeight() - mChapterNotPurchasedTipView.getTextBounds().height();
                mChapterNotPurchasedDividerView.setTranslationY(-offset / 2);
            } else {
                mChapterNotPurchasedDividerView.setTranslationY(0.f);
            }

        }
    }

    /**
     * A changed book essential empties the cached payment info on the same Optional instance and
     * redraws, so an unpurchased page fetches again. The comment view is refreshed in either case.
     */
    @Override
    public void onBookDetailChange(boolean chagneEssential) {
        if (mCommentView != null) {
            mCommentView.onBookDetailChange();
        }
        if (chagneEssential) {
            mServerInfo.clear();
            updateUi();
        }
    }

    /**
     * The comment view is notified only while visible. The ideas exposure is checked on every
     * activation because the ideas view may have been built while this page was off screen.
     */
    @Override
    public void onPageActive() {
        if (mCommentView != null && mCommentView.getVisibility() == VISIBLE) {
            mCommentView.onPageActive();
        }
        reportChapterEndIdeasViewExpose();
    }

    /**
     * Logs the ideas exposure at most once per ideas view, using its exposed flag. The chapter
     * index goes under "ci" as a string and the book uuid under "bi". Any throwable, such as a
     * cast failure when the start anchor is not an EpubCharAnchor, is caught and dropped, so page
     * activation is never interrupted.
     */
    private void reportChapterEndIdeasViewExpose() {
        if (mPageState != null && mPageState.errorCode == PAGE_STATE_CHAPTER_END_IDEAS) {
            try {
                long chapterIndex = ((EpubCharAnchor) mPageDrawable.getPageAnchor().getStartAnchor()).getChapterIndex();
                if (!mChapterEndIdeasView.isViewExposed()) { // 只上报一次
                    JSONObject event = new JSONObject();
                    event.put("ci", String.valueOf(chapterIndex));
                    event.put("bi", mReadingFeature.getReadingBook().getBookUuid());
                    AutoLogManager.get().onView("reading__chapter_end_ideas_view", event.toString());
                    mChapterEndIdeasView.setViewExposed(true);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Shows the comment view only for store books that are not previews and only when the chapter
     * index is above 0; otherwise the page stays blank because hideAll already ran. The view is
     * created once, and its colors are refreshed on every call so theme changes apply.
     */
    protected void showComment() {
        hideAll();

        if (!mReadingFeature.getReadingBook().isDkStoreBook()) {
            return;
        }

        if (mReadingFeature.getReadingBook().isPreview()) {
            return;
        }

        if (chapterIndex() <= 0) {
            return;
        }

        if (mCommentView == null) {
            mCommentView = new CommentView(getContext());
            addView(mCommentView);
        }
        mCommentView.setVisibility(View.VISIBLE);
        mCommentView.refreshViewColor();
    }

    protected void showChapterError() {
        hideAll();
        // The error layout is inflated once with attachToRoot false, so the following addView is
        // its only attach.
        if (mChapterErrorView == null) {
            mChapterErrorView = LayoutInflater.from(getContext()).inflate(
                    R.layout.reading__chapter_error_view, this, false);
            mChapterErrorNameView = (TextView) mChapterErrorView.findViewById(R.id.reading__chapter_error_view__name);
            mChapterErrorTipView = (TextView) mChapterErrorView.findViewById(R.id.reading__chapter_error_view__tip);
            addView(mChapterErrorView);
        }

        // The code and chapter id are captured here for the retry listener, which is rebuilt on
        // every call so it always acts on the state that is currently shown.
        final int pageStateCode = mPageState.errorCode;
        final long index = chapterIndex();
        final String chapterId = chapterFeature().getChapterId(index);

        switch (pageStateCode) {
            case PAGE_STATE_DRM_ERROR:
                mChapterErrorTipView.setText(R.string.reading__chapter_error_view__drm_error);
                break;
            case PAGE_STATE_CONTENT_ERROR:
                mChapterErrorTipView.setText(R.string.reading__chapter_error_view__content_error);
                DkReporter.get().logFictionDamaged(mReadingFeature.getReadingBook(), chapterId);
                break;
            // These are pulling errors shifted by PAGE_STATE_PULLING_ERROR_BEGIN, and each picks
            // the message named by its string resource. 11007 and 11008 share the content error
            // text but skip the damage report sent for PAGE_STATE_CONTENT_ERROR.
            case 11001:
                mChapterErrorTipView.setText(R.string.reading__chapter_error_view__login_invalid);
                break;
            case 11003:
                mChapterErrorTipView.setText(R.string.reading__chapter_error_view__nolink);
                break;
            case 11006:
                mChapterErrorTipView.setText(R.string.reading__chapter_error_view__flashmem_error);
                break;
            case 11007:
            case 11008:
                mChapterErrorTipView.setText(R.string.reading__chapter_error_view__content_error);
                break;
            case PAGE_STATE_NETWORK_NOWIFI:
                mChapterErrorTipView.setText(getResources().getString(R.string.reading__chapter_error_view__network_nowifi));
                break;
            default: {
                // Codes of 12000 and above show the server error text followed by the difference,
                // so 12017 appends 17. Anything else, including 11005 and
                // PAGE_STATE_NETWORK_ERROR, shows the generic network error.
                if (pageStateCode >= PAGE_STATE_PULLING_SERVER_ERROR_BEGIN) {
                    mChapterErrorTipView.setText(getResources().getString(R.string.reading__chapter_error_view__server_error) + (pageStateCode - PAGE_STATE_PULLING_SERVER_ERROR_BEGIN));
                } else {
                    mChapterErrorTipView.setText(R.string.reading__chapter_error_view__network_error);
                }
                break;
            }
        }
        HashMap<String, String> tagObj = new HashMap<>();

        // 11005 while offline is logged only as "unconnected". Every other case logs the code, the
        // ip and info when non-empty, and the backup-ip flag.
        if (pageStateCode == 11005 && !NetworkMonitor.get().isNetworkConnected()) {
            tagObj.put("error", "unconnected");
        } else {
            tagObj.put("error", "" + pageStateCode);
            if (!TextUtils.isEmpty(mPageState.ip)) {
                tagObj.put("ip", mPageState.ip);
            }
            tagObj.put("backup", "" + mPageState.isBackupIp);
            if (!TextUtils.isEmpty(mPageState.info)) {
                tagObj.put("info", mPageState.info);
            }
        }

        AutoLogManager.get().onView(mChapterErrorTipView, tagObj);

        // Preview books show the book's item name as the title instead of a chapter name.
        if (mReadingFeature.getReadingBook().isPreview()) {
            mChapterErrorNameView.setText(mReadingFeature.getReadingBook().getItemName());
        } else {
            mChapterErrorNameView.setText(chapterName());
        }
        mChapterErrorNameView.setTextColor(titleColor());
        mChapterErrorTipView.setTextColor(bodyColor());
        mChapterErrorView.setVisibility(View.VISIBLE);
        // Retry does nothing while the reader is quitting. A DRM error only asks the book to
        // update its DRM info and returns without reloading. 11001 re-queries the personal account
        // and reloads only on success, and other codes reload right away.
        mChapterErrorView.findViewById(R.id.reading__chapter_error_view__retry).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mReadingFeature.isQuiting()) {
                    return;
                }
                if (pageStateCode == PAGE_STATE_DRM_ERROR) {
                    ((EpubBook) mReadingFeature.getReadingBook()).updateDrmInfo(null);
                    return;
                } else if (pageStateCode == 11001) {
                    AccountManager.get().queryAccount(PersonalAccount.class, new AccountManager.QueryAccountListener() {

                        @Override
                        public void onQueryAccountOk(Account account) {
                            mReadingFeature.reloadPagesOnIdle(false);
                        }

                        @Override
                        public void onQueryAccountError(Account account, String message) {
                        }
                    });
                    return;
                } else if (pageStateCode == PAGE_STATE_CONTENT_ERROR) {
                    DkBook.setPreferIp(!DkBook.getPreferIp());
                    DkBook readingBook = (DkBook) mReadingFeature.getReadingBook();
                    readingBook.deleteSerialChapters(Arrays.asList(chapterId));
                }
                mReadingFeature.reloadPagesOnIdle(false);
            }
        });
    }

    /**
     * The download view is created once and padded with the document's page padding, so its
     * content lines up with the text area. Its colors follow the current title color.
     */
    protected void showDownloadFullBook() {
        hideAll();
        DocLayoutParams layout = mReadingFeature.getDocument().getLayoutParams();
        if (mDownloadFullBookView == null) {
            mDownloadFullBookView = new DownloadFullBookView(getContext());
            addView(mDownloadFullBookView);
        }

        mDownloadFullBookView.setPadding(
                layout.getPagePadding().left,
                layout.getPagePadding().top,
                layout.getPagePadding().right,
                layout.getPagePadding().bottom);

        mDownloadFullBookView.setVisibility(View.VISIBLE);
        mDownloadFullBookView.updateUi(titleColor());
    }

    /**
     * Picks the not-purchased layout by book kind and orientation, then takes one of three paths.
     * A cm book that needs login shows a login button, and a logged-in cm book shows a buy button.
     * Everything else is driven by the cached server payment info.
     */
    protected void showChapterNotPurchased() {
        hideAll();
        if (!mServerInfo.hasValue()) {
            mServerInfo = new Optional<>();
        }

        DocLayoutParams docLayout = mReadingFeature.getDocument().getLayoutParams();
        mReadingFeature.getDocument().getRenderParams();

        final boolean isSerial = mReadingFeature.getReadingBook().isSerial();
        final boolean isCmBook = mReadingFeature.getReadingBook().isCmBook();
        final boolean isLogin = AccountManager.get().hasAccount(PersonalAccount.class);

        // Login is needed when there is no personal account, or, for cm books, when there is also
        // no user account.
        boolean needToLogin = !isLogin || (isCmBook && !AccountManager.get().hasUserAccount());

        int layoutId;
        if (isCmBook) {
            layoutId = R.layout.reading__chapter_not_purchased_view_cmbook;
        } else if (isSerial) {
            if (mReadingFeature.getReadingBook().getBookFormat() == BookFormat.SBK) {
                layoutId = R.layout.reading__chapter_not_purchased_view_comic;
            } else {
                if (docLayout.mPageWidth < docLayout.mPageHeight) {  // 竖屏写底帖
                    layoutId = R.layout.reading__chapter_not_purchased_view_fiction;
                } else {
                    layoutId = R.layout.reading__chapter_not_purchased_view_fiction_landscape;
                }
            }
        } else {
            layoutId = R.layout.reading__chapter_not_purchased_view_book;
        }

        // The layout id stored on the current section tells whether it matches. A mismatch removes
        // the old section, so the new layout is inflated and its child views are rebound below.
        if (mBottomHintSection != null && mBottomHintSection.getId() != layoutId) {
            removeView(mBottomHintSection);
            mBottomHintSection = null;
        }
        if (mBottomHintSection == null) {
            mBottomHintSection = LayoutInflater.from(getContext()).inflate(
                    layoutId, this, false);
            // The section stays invisible until one of the branches below decides to show it.
            mBottomHintSection.setId(layoutId);
            mBottomHintSection.setVisibility(View.INVISIBLE);
            mChapterNotPurchasedTipView = (DkTextView) mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__tip);
            mChapterNotPurchasedDividerView = mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__divider);
            mChapterNotPurchasedDividerViewV2 = mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__divider_v2);
            mChapterNotPurchasedContaintView = (ChapterNotPurchasedContainerView) mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__server_info);
            addView(mBottomHintSection);
        }


        TextView loginOrBuy = (TextView) mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__login_or_buy);

        mChapterPageStatusViewDecorator.decorateView(getContext(), mReadingFeature, mBottomHintSection, chapterName(), titleColor(), bodyColor(), statusColor());

        // On e-ink devices, a cm book that needs login skips this branch and falls to the
        // server-info path.
        if (needToLogin && isCmBook && !ReaderEnv.get().forEInk()) {
            mBottomHintSection.setVisibility(View.VISIBLE);
            mChapterNotPurchasedTipView.setText(R.string.reading__chapter_not_purchased_view__login_to_read);

            mChapterNotPurchasedContaintView.prepareView();

            loginOrBuy.setText(R.string.general__shared__login);
            loginOrBuy.setVisibility(View.VISIBLE);
            loginOrBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountManager.get().queryUserAccount(new AccountManager.QueryAccountListener() {
                        @Override
                        public void onQueryAccountOk(Account account) {
                            mReadingFeature.reloadPagesOnIdle(false);
                        }

                        @Override
                        public void onQueryAccountError(Account account, String error) {
                        }
                    });
                }
            });
        } else if (!needToLogin && isCmBook) {
            mBottomHintSection.setVisibility(View.VISIBLE);
            mChapterNotPurchasedTipView.setText(R.string.reading__chapter_not_purchased_view__pay_to_read_cmbook);

            loginOrBuy.setText(R.string.general__shared__buy);
            loginOrBuy.setVisibility(View.VISIBLE);
            // The chapter index is captured now, so the buy click targets the chapter shown when
            // the button was set up.
            final long chapterIndex = chapterIndex();
            loginOrBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    epubFeature().buyCmChapter(chapterIndex);
                }
            });
        } else {
            loginOrBuy.setVisibility(View.GONE);
            // With no cached info yet, the loading view is shown and the fetch starts; the section
            // itself stays invisible in this call.
            if (!mServerInfo.hasValue()) {
                showLoading();
                getPaymentInfo(false);
            } else if (mServerInfo.getValue() == null) {
                showChapterError();
            } else {
                mChapterNotPurchasedContaintView.prepareView();
                mBottomHintSection.setVisibility(View.VISIBLE);
                JSONObject serverInfo = mServerInfo.getValue();
                String preview = JsonUtils.optString(serverInfo, "preview");
                JSONArray uiInfo = JsonUtils.optJsonArray(serverInfo, "ui", new JSONArray());
                mChapterNotPurchasedTipView.setText(TextUtils.isEmpty(preview) ? getContext().getString(R.string.reading__chapter_not_purchased_view__pay_to_read) : preview);

                // When no server layout was loaded, the price is the serial chapter price cast to
                // int, or else the book price. The balance arrives later from GetCashCountSession,
                // which calls setTotalCash with the cash and award counts.
                if (!mChapterNotPurchasedContaintView.loadSubViewForServer()) {
                    // 未加载服务端界面时，显示本地价格与余额
                    int bookPrice = isSerial ? (int) serialFeature().getSerialChapterPrice(chapterIndex()) : ((DkBook) mReadingFeature.getReadingBook()).getBookPrice();

                    final long chapterIndex = chapterIndex();
                    String chapterId = chapterFeature().getChapterId(chapterIndex);

                    mChapterNotPurchasedContaintView.setPrice(bookPrice);
                    mChapterNotPurchasedContaintView.setChapterID(chapterId);
                    mChapterNotPurchasedContaintView.setChapterIndex(chapterIndex);
                    final GetCashCountSession getCashCount = new GetCashCountSession(new ParamRunnable<Pair<Integer, Integer>>() {
                        @Override
                        public void run(Pair<Integer, Integer> value) {
                            mChapterNotPurchasedContaintView.setTotalCash(value.first, value.second);
                        }
                    });
                    getCashCount.open();

                } else {
                    // inflateServerUi returns the layout version. "v2" in portrait swaps to the
                    // second divider, pads it to the page's left and right padding and gives the
                    // container 30dp of top padding. Any other version, or landscape, restores the
                    // first divider and zero padding.
                    String version = inflateServerUi(uiInfo, mChapterNotPurchasedContaintView);
                    if (TextUtils.equals(version, "v2") && !mReadingFeature.isLandscapeOriented()) {
                        ViewUtils.setOptViewVisibleOrGone(mChapterNotPurchasedDividerView, false);
                        ViewUtils.setOptViewVisibleOrGone(mChapterNotPurchasedDividerViewV2, true);
                        if (null != mChapterNotPurchasedDividerViewV2)
                            mChapterNotPurchasedDividerViewV2.setPadding(
                                    docLayout.getPagePadding().left,
                                    0,
                                    docLayout.getPagePadding().right,
                                    0);
                        mChapterNotPurchasedContaintView.setPadding(
                                0,
                                UiUtils.dip2px(getContext(), 30),
                                0,
                                0);
                    } else {
                        // v1布局
                        //复原padding的设置，以及复原分割线的样式
                        mChapterNotPurchasedContaintView.setPadding(0, 0, 0, 0);
                        ViewUtils.setOptViewVisibleOrGone(mChapterNotPurchasedDividerView, true);
                        ViewUtils.setOptViewVisibleOrGone(mChapterNotPurchasedDividerViewV2, false);
                    }
                }

                // This view event is logged only when the server-info branch rendered a section.
                AutoLogManager.get().onView("reading__chapter_not_purhcased_tip_view__view");
            }
        }
    }

    /**
     * Rebuilds the ideas view on every call: the old one is removed and a new one is taken from
     * the reading feature. A page with non-empty stuffing bounds passes 3 as the second argument
     * and is placed centered in landscape, or 100dp from the top in portrait. Otherwise the block
     * sits inside the tail bounds below the same gap that isChapterEndIdeasPage reserves.
     */
    protected void showChapterEndIdeasView() {
        hideAll();
        if (mChapterEndIdeasView != null) {
            removeView(mChapterEndIdeasView);
        }
        // The cast expects the page's start anchor to be an EpubCharAnchor.
        long chapterIndex = ((EpubCharAnchor) mPageDrawable.getPageAnchor().getStartAnchor()).getChapterIndex();
        if (!mPageDrawable.getStuffingBounds().isEmpty()) {
            mChapterEndIdeasView = mReadingFeature.getChapterEndIdeasView(chapterIndex, 3);
            // Exposure is reported here only when this is the current page; pages built off screen
            // report from onPageActive.
            if (mPageDrawable == mReadingFeature.getCurrentPageDrawable()) {
                reportChapterEndIdeasViewExpose();
            }
            addView(mChapterEndIdeasView, mReadingFeature.isLandscapeOriented() ? new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER) : new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
            // The same params object is attached to the child, so setting its margins after
            // addView takes effect at the next layout pass.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mChapterEndIdeasView.getLayoutParams();
            if (!mReadingFeature.isLandscapeOriented()) {
                params.topMargin = UiUtils.dip2px(getContext(), 100);
            }
            params.leftMargin = mPageDrawable.getLayoutParams().getPagePadding().left;
            params.rightMargin = mPageDrawable.getLayoutParams().getPagePadding().right;
        } else {
            // The second argument is the first value of the same estimate that
            // isChapterEndIdeasPage used for its fit test.
            Rect tailBounds = mPageDrawable.getTailBounds();
            mChapterEndIdeasView = mReadingFeature.getChapterEndIdeasView(chapterIndex, mReadingFeature.estimateChapterEndIdeasHeight(chapterIndex, tailBounds.width()).first);
            if (mPageDrawable == mReadingFeature.getCurrentPageDrawable()) {
                reportChapterEndIdeasViewExpose();
            }
            addView(mChapterEndIdeasView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) mChapterEndIdeasView.getLayoutParams();
            // Margins are added to whatever the new params hold. With an intrinsic width of 1080
            // and tail bounds from 60 to 1020, left and right become 60 each, and top becomes the
            // tail top plus the gap (87px at density 3).
            params2.leftMargin += tailBounds.left;
            params2.topMargin += tailBounds.top + Math.max(mChapterEndIdeasMarginTop, (int) (mPageDrawable.getLayoutParams().mFontSize * mPageDrawable.getLayoutParams().mParaSpacing));
            params2.rightMargin += mPageDrawable.getIntrinsicWidth() - tailBounds.right;
        }
    }

    /**
     * When nothing is cached, starts a payment fetch with the DkFree account check, then builds
     * the section right away from whatever mServerInfo holds. Portrait and landscape use different
     * layouts, and the action opens the DkFree link with source "dk_blocker".
     */
    protected void showDkFreeSection() {
        hideAll();
        if (!mServerInfo.hasValue()) {
            showLoading();
            getPaymentInfo(true);
        }

        DocLayoutParams docLayout = mReadingFeature.getDocument().getLayoutParams();

        int layoutId;
        if (docLayout.mPageWidth < docLayout.mPageHeight) {  // 竖屏写底帖
            layoutId = R.layout.reading__go_to_free;
        } else {
            layoutId = R.layout.reading__go_to_free__landscape;
        }

        if (mBottomHintSection != null && mBottomHintSection.getId() != layoutId) {
            removeView(mBottomHintSection);
            mBottomHintSection = null;
        }
        if (mBottomHintSection == null) {
            mBottomHintSection = LayoutInflater.from(getContext()).inflate(
                    layoutId, this, false);
            mBottomHintSection.setId(layoutId);
            mBottomHintSection.setVisibility(View.INVISIBLE);
            mChapterNotPurchasedTipView = (DkTextView) mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__tip);
            mChapterNotPurchasedDividerView = mBottomHintSection.findViewById(R.id.reading__chapter_not_purchased_view__divider);
            addView(mBottomHintSection);
        }
        // The server's "preview" text replaces the default action label when it is non-empty.
        String preview = JsonUtils.optString(mServerInfo.getValue(), "preview");
        mChapterNotPurchasedTipView.setText(TextUtils.isEmpty(preview) ? getContext().getString(R.string.reading__go_to_dkfree__action) : preview);

        mChapterPageStatusViewDecorator.decorateView(getContext(), mReadingFeature, mBottomHintSection, chapterName(), titleColor(), bodyColor(), statusColor());

        mBottomHintSection.setVisibility(VISIBLE);
        findViewById(R.id.reading__go_to_free__action).setOnClickListener(
                new DkFreeAdViewOnClickListener(getContext(), "dk_blocker", generateUriToDkFree()));

        AutoLogManager.get().onView(mBottomHintSection);
    }

    /**
     * The banner is hidden if any bottom section, comment, error or custom view is visible, or if
     * the page is landscape. It is also hidden when ads are unsupported, the user is a VIP, the
     * checker does not support DkFree, or DkFree already has the same free book. Finally, it is
     * hidden when the state is neither the ideas state nor 3.
     */
    private void showGoToDkFreeBottomBannerIfPossible() {
        DocLayoutParams docLayout = mReadingFeature.getDocument().getLayoutParams();
        if (ViewUtils.visible(mBottomHintSection)
                || (docLayout.mPageWidth > docLayout.mPageHeight)
                || ViewUtils.visible(mCommentView)
                || ViewUtils.visible(mChapterErrorView)
                || ViewUtils.visible(getCustomView())
                || !mReadingFeature.supportsAd()
                || DkUserPrivilegeManager.get().isCurrentUserVip()
                || !mDkFreeBookChecker.support()
                || mDkFreeBookChecker.checkIfDkFreeHasSameFreeBook(mReadingFeature.getReadingBook())
                ||
                (!(mPageState.errorCode == PAGE_STATE_CHAPTER_END_IDEAS || mPageState.errorCode == 3))
        ) {
            setShowDkFreeBanner(false);
        } else {
            // The banner needs more than 120dp of free height, which is 360px at density 3.
            final int minBannerHeight = UiUtils.dip2px(getContext(), 120);
            // With the ideas view visible, measuring waits for a later main-thread run so the
            // view's on-screen position and height are laid out. The free height is the screen
            // height minus the bottom edge of the ideas view.
            if (ViewUtils.visible(mChapterEndIdeasView)) {
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        int[] location = new int[]{0, 0};
                        mChapterEndIdeasView.getLocationOnScreen(location);
                        int bottom = mChapterEndIdeasView.getHeight() + location[1];
                        int avaiableHeight = UiUtils.getScreenHeight(getContext()) - bottom;
                        setShowDkFreeBanner(avaiableHeight > minBannerHeight);
                    }
                });
            } else {
                // Without ideas, the page's tail bounds height is the free space; for example,
                // 400px beats the 360px needed at density 3.
                Rect tailBounds = mPageDrawable.getTailBounds();
                int avaiableHeight = tailBounds.height();
                setShowDkFreeBanner(avaiableHeight > minBannerHeight);
            }
        }
    }

    /**
     * Creates the banner once, bottom-aligned with a 40dp margin, and loads its image through
     * Glide only at creation. Each show reinstalls the "dk_banner" click listener with no target
     * URI and logs a view event.
     */
    private void setShowDkFreeBanner(boolean show) {
        if (show) {
            if (mGoToDkFreeBanner == null) {
                mGoToDkFreeBanner = new ImageView(getContext());
                mGoToDkFreeBanner.setTag(R.id.tag_auto_log__layout_id, "reading__go_to_dkfree_banner__view");
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = UiUtils.dip2px(getContext(), 40);
                addView(mGoToDkFreeBanner, params);
                Glide.with(getContext()).load(R.drawable.reading__go_to_dkfree_banner).into(mGoToDkFreeBanner);
            }
            mGoToDkFreeBanner.setOnClickListener(
                    new DkFreeAdViewOnClickListener(
                            getContext(),
                            "dk_banner", null));

            ViewUtils.setVisible(mGoToDkFreeBanner);
            AutoLogManager.get().onView(mGoToDkFreeBanner);
        } else {
            ViewUtils.setGone(mGoToDkFreeBanner);
        }
    }

    /**
     * Builds the DkFree bookshelf URI from the book uuid, the current chapter index and
     * add_to_bookshelf=true.
     */
    private Uri generateUriToDkFree() {
        String url = "dkfree://bookshelf/open?book_id=" + mReadingFeature.getReadingBook().getBookUuid() +
                "&chapter_index=" + chapterIndex() +
                "&add_to_bookshelf=true";
        return Uri.parse(url);
    }

    /**
     * Passes the body color, chapter name and chapter index to PaymentUiInflater and returns the
     * layout version it reports.
     */
    private String inflateServerUi(
            JSONArray uiInfo,
            LinearLayout coinContainer
    ) {
        return mPaymentUiInflater.inflateServerUi(uiInfo, coinContainer, bodyColor(), chapterName(), chapterIndex());
    }

    private void getPaymentInfo(boolean checkDkFreeAccout) {
        DkBook readingBook = (DkBook) mReadingFeature.getReadingBook();

        // No session starts while the page drawable is discarded or not ready.
        if (mPageDrawable.isDiscarded() || !mPageDrawable.isReady()) {
            return;
        }
        String bookId = readingBook.getBookUuid();
        long chapterIndex = chapterIndex();
        String chapterId = chapterFeature().getChapterId(chapterIndex);
        // The account is read once here, and that snapshot is what the session uses.
        final PersonalAccount account = AccountManager.get().getAccount(PersonalAccount.class);

        final LoginAccountInfo loginAccountInfo = new LoginAccountInfo(account);
        // The session receives the Optional instance held now. updateView and onBookDetailChange
        // empty that same instance with clear(), while a state-0 updateUi replaces mServerInfo
        // with a new one.
        Optional<JSONObject> serverInfoTemp = mServerInfo;
        final GetPaymentSession getPayment = new GetPaymentSession(this, serverInfoTemp, loginAccountInfo, readingBook, chapterIndex, bookId, chapterId, checkDkFreeAccout);
        getPayment.open();
    }


    /**
     * Page state for OPF epub books. A DRM error page without a valid full cert is a DRM error
     * when a purchase record exists, and unpurchased otherwise. After that, the first missing
     * resource with no available copy or alternative decides: on full-screen pages any type
     * counts, elsewhere only TEXT, STRUCT and FONT.
     */
    private int checkLinearPageState() {
        EpubBook readingBook = (EpubBook) mReadingFeature.getReadingBook();
        EpubSinglePageDrawable pageDrawable = (EpubSinglePageDrawable) mPageDrawable;

        if (pageDrawable.isErrorPage() && pageDrawable.hasDrm() && !readingBook.hasValidFullCert()) {
            if (DkUserPurchasedBooksManager.get().getBookEssential(readingBook.getBookUuid()) != null) {
                return PAGE_STATE_DRM_ERROR;
            } else {
                return PAGE_STATE_CHAPTER_NOT_PURCHASED;
            }
        }

        for (EpubResource resource : pageDrawable.listMissingResources()) {
            EpubResourceType type = resource.getDescriptor().resourceType;

            // 添加对备用源的考虑
            if (resource.isAvailable() || (resource.getAlternative() != null && resource.getAlternative().isAvailable())) {
                continue;
            }

            int errorCode = epubFeature().getPullingResourceError(resource);
            // Raw errors of 1000 or more are shifted, so 1004 becomes 11004; smaller codes mean
            // the resource is still pulling. A missing resource of another type on a normal page
            // is skipped.
            if (pageDrawable.getShouldFullScreen()) {
                return errorCode >= 1000 ? PAGE_STATE_PULLING_ERROR_BEGIN + errorCode : PAGE_STATE_CHAPTER_PULLING;
            } else if (type == EpubResourceType.TEXT || type == EpubResourceType.STRUCT || type == EpubResourceType.FONT) {
                return errorCode >= 1000 ? PAGE_STATE_PULLING_ERROR_BEGIN + errorCode : PAGE_STATE_CHAPTER_PULLING;
            }
        }

        // 3 means no refined state; checkPageState may still turn it into the ideas state.
        return 3;
    }

    /**
     * Page state for serial books. Stuffing pages and non-placeholder pages are plain 3, and error
     * pages are content errors. A placeholder is in the pulling state while its chapter downloads;
     * otherwise its pull error is mapped to a page state.
     */
    private PullFileResult checkSerialPageState() {
        boolean placeholder = ((SinglePageDrawable) mPageDrawable).isPlaceholder();
        boolean error = ((SinglePageDrawable) mPageDrawable).isErrorPage();
        if (((SinglePageDrawable) mPageDrawable).isStuffingPage()) {
            return new PullFileResult(3);
        }
        if (error) {
            return new PullFileResult(PAGE_STATE_CONTENT_ERROR);
        }
        if (placeholder) {
            long chapterIndex = serialFeature().getChapterIndex((SinglePageDrawable) mPageDrawable);
            if (serialFeature().checkPagePulling((SinglePageDrawable) mPageDrawable)) {
                return new PullFileResult(PAGE_STATE_CHAPTER_PULLING);
            } else {
                PullFileResult errorCode = serialFeature().checkPagePullingError((SinglePageDrawable) mPageDrawable);
                // 1002 goes to auto-pay handling when the chapter allows it. A null, empty or 0
                // result shows the auto-pay loading state, and a negative one shows a network
                // error. A positive result, or a chapter that cannot auto-pay, ends as not
                // purchased.
                if (errorCode.errorCode == 1002) {
                    if (serialFeature().canAutoPay(chapterIndex)) {
                        Optional<Integer> autoPayResult = serialFeature().checkSerialChapterAutoPayResult(chapterIndex);
                        if (autoPayResult == null) {
                            return new PullFileResult(PAGE_STATE_CHAPTER_AUTO_PAY);
                        } else if (!autoPayResult.hasValue()) {
                            return new PullFileResult(PAGE_STATE_CHAPTER_AUTO_PAY);
                        } else if (autoPayResult.getValue() == 0) {
                            return new PullFileResult(PAGE_STATE_CHAPTER_AUTO_PAY);
                        } else if (autoPayResult.getValue() < 0) {
                            return new PullFileResult(PAGE_STATE_NETWORK_ERROR);
                        }
                    }
                    return new PullFileResult(PAGE_STATE_CHAPTER_NOT_PURCHASED);
                } else if (errorCode.errorCode == 1004) {
                    return new PullFileResult(PAGE_STATE_NETWORK_NOWIFI);
                } else if (errorCode.errorCode == 1009) {
                    return new PullFileResult(PAGE_STATE_BLOCK_FOR_DKFREE);
                } else if (errorCode.errorCode >= 1000) {
                    // 保留原结果中的其余信息，仅偏移错误码
                    errorCode.errorCode += PAGE_STATE_PULLING_ERROR_BEGIN;
                    // The same result object is returned with its code shifted, so 1005 becomes
                    // 11005 while the ip, backup flag and info stay available for the error tags
                    // in showChapterError.
                    return errorCode;
                } else {
                    return new PullFileResult(PAGE_STATE_CHAPTER_PULLING);
                }
            }
        } else {
            return new PullFileResult(3);
        }
    }

    /**
     * Falls back to the book's item name when the chapter has no name.
     */
    private String chapterName() {
        ChapterFeature chapterFeature = chapterFeature();
        long chapterIndex = chapterIndex();
        String chapterName = chapterFeature.getChapterName(chapterIndex);
        if (TextUtils.isEmpty(chapterName)) {
            chapterName = mReadingFeature.getReadingBook().getItemName();
        }
        return chapterName;
    }

    /**
     * Gets the chapter index of the current page from the chapter feature; the page drawable must
     * be a SinglePageDrawable.
     */
    private long chapterIndex() {
        return chapterFeature().getChapterIndex((SinglePageDrawable) mPageDrawable);
    }

    /**
     * These accessors cast the same reading feature object to the interface a caller needs; a
     * feature that does not implement it throws ClassCastException.
     */
    public SerialFeature serialFeature() {
        return (SerialFeature) mReadingFeature;
    }

    private EpubFeature epubFeature() {
        return (EpubFeature) mReadingFeature;
    }

    private ChapterFeature chapterFeature() {
        return (ChapterFeature) mReadingFeature;
    }

    /**
     * Returns the live Optional, not a copy.
     */
    public Optional<JSONObject> serverInfo() {
        return mServerInfo;
    }

    /**
     * Syncs every view in sStatusViewList: any child tagged "autopay" gets its selected state from
     * the feature's auto-pay-next-time flag.
     */
    @Override
    public void updateAutoPayChecked() {
        for (View view : sStatusViewList) {
            TextView autoPay = (TextView) view.findViewWithTag("autopay");
            if (autoPay != null) {
                autoPay.setSelected(mReadingFeature.getAutoPayNextTime());
            }
        }
    }

    /**
     * Empties the cached payment info and redraws, which forces a new fetch on unpurchased pages.
     */
    @Override
    public void updateView() {
        mServerInfo.clear();
        updateUi();
    }


    /**
     * Fetches the user's cash and award balances. Both counts start at 0 and are set only when the
     * request succeeds with status 0 for the account that is still logged in. onSessionClosed
     * passes whatever counts are held to the callback, so a mismatched or unsuccessful request
     * reports 0 and 0.
     */
    private static class GetCashCountSession extends WebSession {
        final LoginAccountInfo loginAccountInfo;
        int cashCount;
        int awardCount;
        private WebQueryResult<Pair<Integer, Integer>> mCashResult;
        private ParamRunnable<Pair<Integer, Integer>> mParamRunnable;

        public GetCashCountSession(ParamRunnable<Pair<Integer, Integer>> runnable) {
            // The account is read when the session is built and is compared again on success.
            loginAccountInfo = new LoginAccountInfo(AccountManager.get().getAccount(PersonalAccount.class));
            cashCount = 0;
            awardCount = 0;


            mParamRunnable = runnable;
        }

        @Override
        protected void onSessionTry() throws Exception {
            mCashResult = new DkPersonalCenterService(this, loginAccountInfo).getUserCashSpilt();
        }

        @Override
        protected void onSessionSucceeded() {
            // A result for an account that is no longer the current one is ignored.
            if (PersonalPrefs.get().isSameAccount(loginAccountInfo)) {
                if (mCashResult.mStatusCode == 0) {
                    cashCount = mCashResult.mValue.first;
                    awardCount = mCashResult.mValue.second;
                }
            }
        }

        @Override
        protected void onSessionFailed() {

        }

        /**
         * The callback runs here after the base close logic, once the counts have their final
         * values.
         */
        @Override
        protected void onSessionClosed() {
            super.onSessionClosed();
            if (mParamRunnable != null) {
                mParamRunnable.run(new Pair<Integer, Integer>(cashCount, awardCount));
            }
        }
    }
}
