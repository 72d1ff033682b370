/*
 * Drives reading of books whose chapters and embedded resources are fetched on demand, and buys
 * locked chapters automatically when allowed. The inner SerialFeatureImpl answers per-chapter
 * questions: price, purchase state, whether a page is owned, and whether a page can be drawn in
 * full. It also turns an unreadable page into a payment or a chapter pull. The controller keeps
 * the shared state behind these answers: ids being pulled, per-id pull errors, chapters waiting
 * for a document refresh, auto-pay results and the Wi-Fi-only choice. Page typesetting and render
 * failures start loops that pull missing chapters and resources. A finished chapter pull marks the
 * chapter for refresh, and refreshDocIfNeccessary reopens the document once such a chapter is on a
 * showing page.
 */
package com.evlerio.reader.ui.reading;

import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.core.ui.UiUtils;
import com.evlerio.kernel.DkBox;
import com.evlerio.kernel.epublib.DkeHitTestInfo;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.bookshelf.PullFileResult;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.Hyperlink;
import com.evlerio.reader.domain.document.PageAnchor;
import com.evlerio.reader.domain.document.PageDrawable;
import com.evlerio.reader.domain.document.SinglePageDrawable;
import com.evlerio.reader.domain.document.epub.EpubSinglePageDrawable;
import com.evlerio.reader.domain.document.txt.CouplePageAnchor;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.statistics.auto.processor.AutoLogManager;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.ui.general.DkToast;
import com.evlerio.reader.ui.general.PagesView;
import com.evlerio.reader.ui.store.DkSeller;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Both pullSerialChapters and pullSerialStuffs assert they run on the main thread. The prepull
 * chain runs on pooled threads, but it reads and changes this state only through
 * MainThread.callUninterruptibly.
 */
public abstract class SerialController extends ReadingController {
    /**
     * Keyed by chapter id. An absent key means no attempt was made. An empty Optional means a
     * purchase is in flight. 0 means it succeeded, and any other value is the failure code, with
     * -1 when the seller gave none.
     */
    private final HashMap<String, Optional<Integer>> mSerialAutoPayResultMap;
    /**
     * Keeps a second prepull chain from starting while one is active. It is set inside the queued
     * runnable and cleared only when a prepull pass finds nothing left to start.
     */
    private boolean mPrepullingSerialChapters;
    /**
     * Stays true for the whole chain of missing-chapter pulls. It is cleared when a pass finds no
     * new id, or when the controller quits.
     */
    private boolean mPullingMissingSerialChapters;
    /**
     * Chapter ids whose pull has been started and has not yet reported back. The pull callback
     * removes each id again.
     */
    private final LinkedList<String> mPullingSerialChapterList;
    /**
     * Holds only error codes other than 0, 1 and -1. While an id is here, neither the
     * missing-chapter loop nor the prepull will pull it again, until reloadPages clears the map.
     */
    private final HashMap<String, PullFileResult> mPullingSerialChapterErrorMap;
    /**
     * Chapters pulled since the last refresh check. refreshDocIfNeccessary empties the set on
     * every check that finds a current page.
     */
    private final HashSet<String> mToRefreshSerialChapterSet;
    /**
     * Three states. Empty means the user has not been asked yet, true limits resource pulls to
     * Wi-Fi, and false allows mobile data. It is cleared whenever Wi-Fi connects.
     */
    private final Optional<Boolean> mPullingSerialStuffsWifiOnly;
    /**
     * Guard for the missing-resource loop, with the same lifecycle as
     * mPullingMissingSerialChapters.
     */
    private boolean mPullingMissingSerialStuffs;
    private final LinkedList<String> mPullingSerialStuffList;
    /**
     * Only codes of 1000 or more are recorded here. Any id in this map is skipped by the pull
     * loops until reloadPages clears it.
     */
    private final HashMap<String, PullFileResult> mPullingSerialStuffErrorMap;

    /**
     * The controller registers it with the purchased-fictions manager for serial books only, so
     * cloud purchase changes reload the pages.
     */
    protected abstract class SerialFeatureImpl extends ReadingFeatureImpl implements SerialFeature, DkUserPurchasedFictionsManager.DkUserPurchasedFictionsListener {

        /**
         * An empty anchor is not owned. Otherwise every chapter index must lie in [0, chapter
         * count). For example, with 10 chapters, indices {9, 10} fail on 10. A chapter that is
         * missing locally, known to be unpurchased, and not eligible for auto-pay also disowns the
         * page. An unknown purchase state, an empty Optional, keeps ownership.
         */
        public boolean ownsPage(com.evlerio.reader.domain.document.PageAnchor anchor) {
            boolean z = true;
            if (anchor.isEmpty()) {
                z = false;
            } else {
                long[] chapterIndices = getChapterIndices(anchor);
                for (int i = 0; i < chapterIndices.length; i++) {
                    if (chapterIndices[i] < 0 || chapterIndices[i] >= getChapterCount()) {
                        return false;
                    } else if (!isSerialChapterAvailable(getChapterId(chapterIndices[i])) && checkSerialChapterPurchased(chapterIndices[i]).equalsValue(Boolean.valueOf(false)) && !SerialController.this.mReadingFeature.canAutoPay()) {
                        return false;
                    }
                }
            }
            return z;
        }

        protected SerialFeatureImpl() {
            super();
        }

        public void reloadPages(boolean antiFlicker) {
            // Only a refusal to use mobile data is forgotten, so the next resource pull asks the
            // user again. An earlier permission is kept.
            if (SerialController.this.mPullingSerialStuffsWifiOnly.equalsValue(Boolean.valueOf(true))) {
                SerialController.this.mPullingSerialStuffsWifiOnly.clear();
            }
            // Failed payments become eligible again. Results that are in flight or succeeded stay,
            // so a chapter is not paid twice.
            SerialController.this.clearAutoPayResults();
            // Errors are dropped before the loop restarts; otherwise the loop would skip those
            // ids. The loops read the page views that are showing now, before the document is
            // reopened below.
            if (!SerialController.this.mPullingSerialChapterErrorMap.isEmpty()) {
                SerialController.this.mPullingSerialChapterErrorMap.clear();
                SerialController.this.pullMissingSerialChapters();
            }
            if (!SerialController.this.mPullingSerialStuffErrorMap.isEmpty()) {
                SerialController.this.mPullingSerialStuffErrorMap.clear();
                SerialController.this.pullMissingSerialStuffs();
            }
            // The anti-flicker request is made here, so the base reload is called with false.
            if (antiFlicker) {
                SerialController.this.mReadingView.requestAntiPageFlickers();
            }
            // Reopening the document makes newly pulled chapters and new purchase state take
            // effect before the pages are laid out again.
            SerialController.this.mDocument.open(null);
            super.reloadPages(false);
        }

        public void requestReadablePageDrawable(final PageAnchor pageAnchor, final boolean willNotDraw, final ParamRunnable<PageDrawable> onDone) {
            // A drawable that renders in full is passed straight through. Otherwise the page is
            // either paid for by auto-pay or has its chapters pulled, and is then requested again.
            requestPageDrawable(pageAnchor, willNotDraw, new ParamRunnable<PageDrawable>() {
                public void run(final PageDrawable drawable) {
                    if (drawable == null) {
                        onDone.run(null);
                    } else if (SerialFeatureImpl.this.isWholeReadable(drawable)) {
                        onDone.run(drawable);
                    } else {
                        // The anchor is read before discard(), because the drawable is not used
                        // after it is discarded.
                        final PageAnchor finalPageAnchor = drawable.getPageAnchor();
                        drawable.discard();
                        // A closed document, or a page this feature does not own, ends the request
                        // with null.
                        if (!SerialController.this.mDocument.getIsClosed() && SerialFeatureImpl.this.ownsPage(finalPageAnchor)) {
                            long[] indices = SerialFeatureImpl.this.getChapterIndices(finalPageAnchor);
                            if (indices.length < 1) {
                                onDone.run(null);
                            } else if (((SerialFeature) SerialController.this.mReadingFeature).canAutoPay(indices[0])) {
                                SerialController.this.tryAutoPay(indices[0], new Runnable() {
                                    public void run() {
                                        SerialFeatureImpl.this.requestReadablePageDrawable(finalPageAnchor, willNotDraw, onDone);
                                    }
                                }, new Runnable() {
                                    public void run() {
                                        onDone.run(null);
                                    }
                                });
                            } else {
                                // Chapters with an empty id are left out of the pull. The
                                // resulting list may therefore be empty even when indices is not.
                                List<String> chapterIds = new LinkedList();
                                for (long index : indices) {
                                    String id = SerialFeatureImpl.this.getChapterId(index);
                                    if (!TextUtils.isEmpty(id)) {
                                        chapterIds.add(id);
                                    }
                                }
                                SerialController.this.pullSerialChapters(chapterIds, new ParamRunnable<Map<String, PullFileResult>>() {
                                    public void run(Map<String, PullFileResult> error) {
                                        for (PullFileResult pullingError : error.values()) {
                                            // Codes 0 and 1 let the request go on; any other code
                                            // ends it with null. The error map has one entry per
                                            // requested chapter, so one bad chapter is enough to
                                            // fail.
                                            if (!(pullingError.errorCode == 0 || pullingError.errorCode == 1)) {
                                                onDone.run(null);
                                                return;
                                            }
                                        }
                                        // The second request goes through requestPageDrawable, not
                                        // this method, so the pull is tried only once per call.
                                        // The drawable is handed back even if it still does not
                                        // render in full.
                                        SerialFeatureImpl.this.reloadPages(true);
                                        SerialFeatureImpl.this.requestPageDrawable(finalPageAnchor, willNotDraw, onDone);
                                    }
                                });
                            }
                        } else {
                            onDone.run(null);
                        }
                    }
                }
            });
        }

        /**
         * The discount replaces the list price only when it is positive and lower. With a price of
         * 30, a discount of 20 gives 20. A discount of 0 or 40 leaves 30.
         */
        public short getSerialChapterPrice(long chapterIndex) {
            short price = ((DkBook) SerialController.this.mReadingBook).getSerialChapterPrice(chapterIndex);
            String chapterId = getChapterId(chapterIndex);
            DkFictionDiscountInfo discountInfo = SerialController.this.mReadingBook.getFictionDiscountInfo();
            if (discountInfo != null) {
                int discountPrice = discountInfo.getChapterDiscountPrice(chapterId);
                if (discountPrice > 0 && discountPrice < price) {
                    price = (short) discountPrice;
                }
            }
            return price;
        }

        public boolean checkSerialChapterDiscount(long chapterIndex) {
            String chapterId = getChapterId(chapterIndex);
            DkFictionDiscountInfo discountInfo = SerialController.this.mReadingBook.getFictionDiscountInfo();
            if (discountInfo == null || !discountInfo.checkChapterIsDiscount(chapterId)) {
                return false;
            }
            return true;
        }

        public boolean checkSerialChapterMissing(long chapterIndex) {
            return !checkSerialChapterLoaded(chapterIndex);
        }

        /**
         * Only SERIAL books report chapters. refreshDocIfNeccessary uses the result to check
         * whether a showing page covers a freshly pulled chapter.
         */
        public List<String> listSerialChapters(PageDrawable pageDrawable) {
            if (SerialController.this.mReadingBook.getBookType() != BookType.SERIAL) {
                return Collections.emptyList();
            }
            List<String> chapterIds = new ArrayList(2);
            long[] indices = getChapterIndices(pageDrawable.getPageAnchor());
            for (int i = 0; i < indices.length; i++) {
                String id = getChapterId(indices[i]);
                if (!TextUtils.isEmpty(id)) {
                    chapterIds.add(id);
                }
            }
            return chapterIds;
        }

        /**
         * Feeds doPullMissingSerialChapters. A page usually spans one chapter, or two at a chapter
         * boundary, hence the initial capacity of 2.
         */
        public List<String> listMissingSerialChapters(PageDrawable pageDrawable) {
            if (SerialController.this.mReadingBook.getBookType() != BookType.SERIAL) {
                return Collections.emptyList();
            }
            List<String> missingChapterIds = new ArrayList(2);
            long[] indices = getChapterIndices(pageDrawable.getPageAnchor());
            for (int i = 0; i < indices.length; i++) {
                if (checkSerialChapterMissing(indices[i])) {
                    missingChapterIds.add(getChapterId(indices[i]));
                }
            }
            return missingChapterIds;
        }

        /**
         * Only store books use the chapter check: the last page is the document's last page of
         * the last chapter. The anchor is made strong and awaited first, because its chapter
         * indices are read next. For a two-page anchor, the second page decides.
         */
        public boolean isLastPage(com.evlerio.reader.domain.document.PageAnchor anchor) {
            if (SerialController.this.mReadingBook.isDkStoreBook()) {
                SerialController.this.mReadingFeature.getDocument().makeAnchorStrong(anchor);
                anchor.waitForStrong();
                // Example: with 12 chapters, the last index is 11. The page counts as last only
                // when its first chapter index is at least 11 and the base class also calls it the
                // document's last page.
                long lastChapterIndex = getChapterCount() - 1;
                if (anchor instanceof CouplePageAnchor) {
                    anchor = ((CouplePageAnchor) anchor).getSecondPageAnchor();
                }
                long[] indices = getChapterIndices(anchor);
                if (indices.length == 0 || indices[0] < lastChapterIndex || !super.isLastPage(anchor)) {
                    return false;
                }
                return true;
            }
            return super.isLastPage(anchor);
        }

        public boolean isSerialChapterAvailable(String chapterId) {
            return ((DkBook) SerialController.this.mReadingBook).isSerialChapterAvailable(chapterId);
        }

        /**
         * The lookup is linear in the in-flight list, which holds only the ids of pulls now
         * running.
         */
        public boolean isPullingSerialChapter(String chapterId) {
            return SerialController.this.mPullingSerialChapterList.contains(chapterId);
        }

        public PullFileResult getPullingSerialChapterError(String chapterId) {
            PullFileResult result = SerialController.this.mPullingSerialChapterErrorMap.get(chapterId);
            // An id with no recorded error reads as code 0, the same code pullSerialChapters
            // treats as success.
            return result == null ? new PullFileResult(0) : result;
        }

        public Optional<Integer> checkSerialChapterAutoPayResult(long chapterIndex) {
            // Returns null when no payment was ever tried; tryAutoPay pays only in that case. An
            // empty Optional means a purchase is in flight.
            return (Optional) SerialController.this.mSerialAutoPayResultMap.get(getChapterId(chapterIndex));
        }

        /**
         * The answer is worked out in two stages: a default from the book's pricing, then an
         * overlay from the user's cloud purchase record. A new Optional is built on every call, so
         * setValue below never changes shared state.
         */
        public Optional<Boolean> checkSerialChapterPurchased(long chapterIndex) {
            Optional<Boolean> purchased;
            // For these books a free chapter is purchased. Any other chapter stays unknown until
            // the cloud record says otherwise.
            if (SerialController.this.mReadingBook.isCmBook()) {
                if (getSerialChapterPrice(chapterIndex) == (short) 0) {
                    purchased = new Optional(Boolean.valueOf(true));
                } else {
                    purchased = new Optional();
                }
            } else {
                long limitedTime;
                UserLimitedFree userLimitedFree = DkUserPrivilegeManager.get().getUserLimitedTime();
                if (SerialController.this.mReadingBook.isComic()) {
                    limitedTime = userLimitedFree.mComicLimitedTime;
                } else {
                    limitedTime = userLimitedFree.mFictionLimitedTime;
                }
                // A free book, or a book still inside the user's limited-free window that allows
                // free reading, counts every chapter as purchased. Example: with a nonzero book
                // price, an expired window and a chapter price of 20, the default is false.
                if (SerialController.this.mReadingBook.getBookPrice() != 0 && (limitedTime <= System.currentTimeMillis() || !SerialController.this.mReadingBook.getAllowFreeRead())) {
                    if (getSerialChapterPrice(chapterIndex) == (short) 0) {
                        purchased = new Optional(Boolean.valueOf(true));
                    } else {
                        purchased = new Optional(Boolean.valueOf(false));
                    }
                } else {
                    purchased = new Optional(Boolean.valueOf(true));
                }
            }
            // Without a chapter id or a cloud record for the book, the default from pricing is
            // final.
            String chapterId = getChapterId(chapterIndex);
            if (TextUtils.isEmpty(chapterId)) {
                return purchased;
            }
            DkCloudPurchasedFiction item = DkUserPurchasedFictionsManager.get().getFiction(SerialController.this.mReadingBook.getBookUuid());
            if (item == null) {
                return purchased;
            }
            // For these books the cloud record's per-chapter answer replaces the default when it
            // has one. For other books the record can only turn the answer to true: when the whole
            // book is paid, when the book is not on sale, or when this chapter was bought.
            if (SerialController.this.mReadingBook.isCmBook()) {
                Optional<Boolean> checkChapterPurchased = item.checkChapterPurchased(chapterId);
                if (checkChapterPurchased.hasValue()) {
                    purchased.setValue(checkChapterPurchased.getValue());
                }
            } else if (item.isEntirePaid()) {
                purchased.setValue(Boolean.valueOf(true));
            } else if (!SerialController.this.mReadingFeature.onSale()) {
                purchased.setValue(Boolean.valueOf(true));
            } else if (item.checkChapterPurchased(chapterId).equalsValue(Boolean.valueOf(true))) {
                purchased.setValue(Boolean.valueOf(true));
            }
            return purchased;
        }

        public boolean canAutoPay(long chapterIndex) {
            // Only a known false purchase state qualifies. An unknown state never triggers a
            // payment.
            if (!SerialController.this.mReadingFeature.canAutoPay() || !checkSerialChapterPurchased(chapterIndex).equalsValue(Boolean.valueOf(false))) {
                return false;
            }
            String chapterId = getChapterId(chapterIndex);
            // A chapter whose content is already available locally is not paid for.
            if (!TextUtils.isEmpty(chapterId) && !isSerialChapterAvailable(chapterId)) {
                return true;
            }
            return false;
        }

        public boolean supportsChapterDownload() {
            // Chapter download is offered only for books that are not of the isCmBook kind and
            // whose feature does not support ads.
            if (SerialController.this.mReadingBook.isCmBook() || SerialController.this.mReadingFeature.supportsAd()) {
                return false;
            }
            return true;
        }

        public void downloadChapters() {
            // Without a network connection, nothing starts and only the network error toast is
            // shown.
            if (NetworkMonitor.get().isNetworkConnected()) {
                // Serial books go through the router's chapter download. Other books start a full
                // download unless one is already running.
                final Runnable download = new Runnable() {
                    public void run() {
                        if (SerialController.this.mReadingBook.isSerial()) {
                            ReaderFeature readerFeature = ManagedContext.of(SerialController.this.getContext()).queryFeature(ReaderFeature.class);
                            readerFeature.queryRouterInterface().onDownloadSerialBookChapters(SerialController.this.getContext(), (DkBook) SerialController.this.mReadingBook, readerFeature, SerialController.this.mReadingFeature);
                        } else if (!SerialController.this.mReadingBook.isDownloading()) {
                            ManagedContext.of(SerialController.this.getContext()).queryFeature(ReaderFeature.class).downloadBooks(null, SerialController.this.mReadingBook);
                        }
                    }
                };
                // A temporary book is made permanent first. The download starts only after that
                // succeeds; a failure shows the network error toast.
                if (SerialController.this.mReadingBook.isTemporary()) {
                    ((DkBook) SerialController.this.mReadingBook).makePermanent(new LocalBookshelf.OnAddBookListener() {
                        public void onSucceeded(Book book) {
                            download.run();
                        }

                        public void onFailed(String msg) {
                            DkToast.makeText(SerialController.this.getContext(), R.string.general__shared__network_error, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                } else {
                    download.run();
                    return;
                }
            }
            DkToast.makeText(SerialController.this.getContext(), R.string.general__shared__network_error, Toast.LENGTH_LONG).show();
        }

        public boolean checkPagePulling(SinglePageDrawable pageDrawable) {
            // Reads main-thread-only state.
            Debugger.get().assertTrue(MainThread.is());
            String chapterId = getChapterId(getChapterIndex(pageDrawable));
            // A page whose chapter is being pulled always counts as pulling, whatever its
            // resources.
            if (SerialController.this.mPullingSerialChapterList.contains(chapterId)) {
                return true;
            }
            PageDrawable documentalDrawable = (PageDrawable) pageDrawable;
            List<String> stuffIds = documentalDrawable.listMissingResourceIds();
            // With no missing resources there is nothing to wait for. With missing resources, the
            // page counts as pulling only if none of them has a recorded error.
            if (stuffIds.isEmpty()) {
                return false;
            }
            for (String stuffId : stuffIds) {
                if (SerialController.this.mPullingSerialStuffErrorMap.containsKey(stuffId)) {
                    return false;
                }
            }
            return true;
        }

        public PullFileResult checkPagePullingError(SinglePageDrawable pageDrawable) {
            Debugger.get().assertTrue(MainThread.is());
            // Code -1 stands for no error. It is returned at once when neither error map has
            // entries.
            if (SerialController.this.mPullingSerialChapterErrorMap.isEmpty() && SerialController.this.mPullingSerialStuffErrorMap.isEmpty()) {
                return new PullFileResult(-1);
            }
            String chapterId = getChapterId(getChapterIndex(pageDrawable));
            // A chapter error takes precedence. Otherwise the first missing resource with a
            // recorded error decides.
            PullFileResult error = SerialController.this.mPullingSerialChapterErrorMap.get(chapterId);
            if (error != null) {
                return error;
            }
            PageDrawable documentalDrawable = (PageDrawable) pageDrawable;
            for (String stuffId : documentalDrawable.listMissingResourceIds()) {
                error = SerialController.this.mPullingSerialStuffErrorMap.get(stuffId);
                if (error != null) {
                    return error;
                }
            }
            return new PullFileResult(-1);
        }

        public void onPageTypesetted(Document doc, PageDrawable pageDrawable) {
            // Runs after each typeset page of a serial book. The guard in
            // pullMissingSerialChapters keeps repeated calls from starting parallel loops.
            super.onPageTypesetted(doc, pageDrawable);
            if (SerialController.this.mReadingBook.isSerial()) {
                SerialController.this.pullMissingSerialChapters();
            }
        }

        public void onPageRenderFailed(Document doc, PageDrawable pageDrawable) {
            // A render failure of a serial page can mean missing resources, so the resource loop
            // is started. Its guard prevents duplicate loops.
            super.onPageRenderFailed(doc, pageDrawable);
            if (SerialController.this.mReadingBook.isSerial()) {
                SerialController.this.pullMissingSerialStuffs();
            }
        }

        public void onCloudFictionsChanged() {
            // A change in cloud purchases can change what checkSerialChapterPurchased returns, so
            // serial pages are reloaded once the reader is idle.
            if (SerialController.this.mReadingBook.isSerial()) {
                reloadPagesOnIdle(true);
            }
        }

        /**
         * Added or hidden fictions do not affect the open book, so these callbacks do nothing.
         */
        public void onCloudFictionsAdded(List<DkCloudStoreBook> list) {
        }

        public void onCloudFictionsHided(String[] strings) {
        }
    }

    public SerialController(ManagedContextBase context, Book readingBook, Anchor readingAnchor) {
        // The book must be a DkBook; the cast below, and the casts in many methods, depend on it.
        super(context, readingBook, readingAnchor);
        this.mSerialAutoPayResultMap = new HashMap();
        this.mPrepullingSerialChapters = false;
        this.mPullingMissingSerialChapters = false;
        this.mPullingSerialChapterList = new LinkedList();
        this.mPullingSerialChapterErrorMap = new HashMap();
        this.mToRefreshSerialChapterSet = new HashSet();
        this.mPullingSerialStuffsWifiOnly = new Optional();
        this.mPullingMissingSerialStuffs = false;
        this.mPullingSerialStuffList = new LinkedList();
        this.mPullingSerialStuffErrorMap = new HashMap();
        // The reading type, limit type and certificate expiry are copied from the book when the
        // controller is built.
        this.mReadingType = this.mReadingBook.getBookType();
        this.mReadingLimitType = this.mReadingBook.getLimitType();
        this.mReadingExpiryTime = ((DkBook) this.mReadingBook).getCertExpiryTime();
    }

    protected void onReadingInit() {
        if (this.mReadingBook.isSerial()) {
            // The listener is registered before base initialization and removed in onReadingUninit
            // under the same isSerial check, so each add has a matching remove.
            DkUserPurchasedFictionsManager.get().addListener((SerialFeatureImpl) this.mReadingFeature);
        }
        super.onReadingInit();
    }

    protected void onReadingUninit() {
        if (this.mReadingBook.isSerial()) {
            DkUserPurchasedFictionsManager.get().removeListener((SerialFeatureImpl) this.mReadingFeature);
        }
        super.onReadingUninit();
    }

    protected void onCurrentPageIdle(PagesView.PagePresenter presenter) {
        super.onCurrentPageIdle(presenter);
        // When the document was just reopened the pages reload anyway, so nothing else runs for
        // this idle page.
        if (!refreshDocIfNeccessary()) {
            if (this.mReadingBook.isSerial()) {
                long[] indices;
                SerialFeature readingFeature = (SerialFeature) this.mReadingFeature;
                DocPagePresenter docPresenter = (DocPagePresenter) presenter;
                indices = readingFeature.getChapterIndices(docPresenter.getPageAnchor());
                // -1 stands for a page with no chapter. Both auto-pay checks below test for it, so
                // no payment is tried.
                long chapterIndex = indices.length < 1 ? -1 : indices[0];
                // Starts, or keeps, the background pull of the chapters just ahead.
                prepullSerialChapters();
                // Try to pay for the current chapter first, otherwise for the next one.
                if (chapterIndex >= 0 && readingFeature.canAutoPay(chapterIndex)) {
                    tryAutoPay(chapterIndex, null, null);
                } else if (chapterIndex >= 0 && readingFeature.canAutoPay(1 + chapterIndex)) {
                    tryAutoPay(1 + chapterIndex, null, null);
                }
                // For EPUB pages, each hit-test object of type 2 is probed at the center of its
                // bounding box for a hyperlink, and each link found is logged as a view event with
                // its target URL.
                if (docPresenter.getPageDrawable() instanceof EpubSinglePageDrawable) {
                    EpubSinglePageDrawable pageDrawable = (EpubSinglePageDrawable) docPresenter.getPageDrawable();
                    DkeHitTestInfo[] hitTestInfos = pageDrawable.getHitTestInfo();
                    for (int i = 0; i < hitTestInfos.length; i++) {
                        if (hitTestInfos[i].mObjType == 2) {
                            try {
                                DkBox box = hitTestInfos[i].mBoundingBox;
                                // Example: x0 10, x1 30, y0 40, y1 60 gives the point (20, 50).
                                // The sum is cast to int before halving, so odd sums round toward
                                // zero.
                                Hyperlink hyperlink = pageDrawable.hitTestHyperlink(new Point((int) (box.mX1 + box.mX0) / 2, (int) (box.mY1 + box.mY0) / 2));
                                if (!(hyperlink == null || TextUtils.isEmpty(hyperlink.getTargetUri()))) {
                                    Map<String, String> properties = new HashMap();
                                    properties.put("url", hyperlink.getTargetUri());
                                    AutoLogManager.get().onViewWithId("reading__epub__view_ad", properties);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
            try {
                // Last-page exposure is logged only outside vertical scroll mode. The event name
                // depends on whether the book is on sale, and any failure while logging is
                // ignored.
                if (this.mReadingFeature.getPageAnimationMode() != PageAnimationMode.VSCROLL && !this.mCurrPageAnchor.isEmpty() && this.mDocument.isLastPageAnchor(this.mCurrPageAnchor)) {
                    if (this.mReadingFeature.onSale()) {
                        DkReporter.get().logAutoEvent("ending_page_recommendation_v3", "exposure", "ending_page_last_page_shown");
                    } else {
                        DkReporter.get().logAutoEvent("ending_page_recommendation_v3", "exposure", "unavailable_page_last_page_shown");
                    }
                }
            } catch (Throwable th) {
            }
        }
    }

    public void onConnectivityChanged(NetworkMonitor monitor) {
        super.onConnectivityChanged(monitor);
        // Once Wi-Fi connects, any earlier choice about mobile data is forgotten, so the user is
        // asked again after a later switch back to mobile.
        if (this.mReadingBook.isSerial() && monitor.isWifiConnected()) {
            this.mPullingSerialStuffsWifiOnly.clear();
        }
    }

    protected void tryAutoPay(final long chapterIndex, final Runnable onOk, final Runnable onError) {
        final SerialFeature serialFeature = (SerialFeature) this.mReadingFeature;
        // There are three outcomes. An already purchased chapter runs onOk. An allowed chapter
        // with no recorded result starts a purchase. Anything else runs onError. The callbacks
        // always run later on the main thread, never inside this call.
        if (serialFeature.checkSerialChapterPurchased(chapterIndex).equalsValue(Boolean.valueOf(true))) {
            MainThread.runLater(onOk);
        } else if (serialFeature.canAutoPay() && serialFeature.checkSerialChapterAutoPayResult(chapterIndex) == null) {
            // Book and chapter details are captured now, so the log lines and the purchase use the
            // values from the time of the request.
            final String bookUuid = this.mReadingBook.getBookUuid();
            final String bookName = this.mReadingBook.getItemName();
            final String chapterName = serialFeature.getChapterName(chapterIndex);
            final String chapterId = serialFeature.getChapterId(chapterIndex);
            final short chapterPrice = serialFeature.getSerialChapterPrice(chapterIndex);
            final boolean chapterDiscount = serialFeature.checkSerialChapterDiscount(chapterIndex);
            // An empty result marks the payment as in progress.
            this.mSerialAutoPayResultMap.put(chapterId, new Optional());
            // The deferred step checks again for quitting and for a purchase that arrived
            // meanwhile, and only then contacts the seller.
            MainThread.runLater(new Runnable() {
                public void run() {
                    if (!SerialController.this.mQuit) {
                        if (serialFeature.checkSerialChapterPurchased(chapterIndex).equalsValue(Boolean.valueOf(true))) {
                            MainThread.runLater(onOk);
                            return;
                        }
                        Debugger.get().printLine(LogLevel.EVENT, "autopay", "pay(book: %s(%s), chapter: %s(%d|%s))", bookName, bookUuid, chapterName, Long.valueOf(chapterIndex), chapterId);
                        // The book's trace info from its reading statistics goes with the
                        // purchase, together with the discount flag.
                        DkSeller.get().purchaseSerialChapter(bookUuid, chapterId, chapterDiscount, SerialController.this.mReadingBook.getReadingStatistics().getTraceInfo(), new DkSeller.PurchaseSerialChapterListener() {
                            public void onPurchaseSerialChapterOk(String bookUuid, String chapterId) {
                                Debugger.get().printLine(LogLevel.EVENT, "autopay", "pay-ok(book: %s(%s), chapter: %s(%d|%s))", bookName, bookUuid, chapterName, Long.valueOf(chapterIndex), chapterId);
                                // A success marks the chapter with 0, which clearAutoPayResults
                                // keeps. It also adds one to the payment count and the chapter
                                // price to the running total.
                                SerialController.this.mSerialAutoPayResultMap.put(chapterId, new Optional(Integer.valueOf(0)));
                                SerialController serialController = SerialController.this;
                                serialController.mAutoPayCount = serialController.mAutoPayCount + 1;
                                serialController = SerialController.this;
                                serialController.mAutoPayTotal = chapterPrice + serialController.mAutoPayTotal;
                                // The bought chapter is pulled at once. onOk runs only after the
                                // pull has finished and the pages are idle again.
                                SerialController.this.pullSerialChapters(Arrays.asList(new String[]{chapterId}), new ParamRunnable<Map<String, PullFileResult>>() {
                                    public void run(Map<String, PullFileResult> param) {
                                        MainThread.runLater(new Runnable() {
                                            public void run() {
                                                if (onOk != null) {
                                                    onOk.run();
                                                }
                                                if (chapterDiscount) {
                                                    // The discount hint is shown at most once a day.
                                                    if (PersonalPrefs.localDayCount() - ReaderEnv.get().getShowDiscountToastTime() > 0) {
                                                        final TextView discountHint = new TextView(SerialController.this.getContext());
                                                        discountHint.setText(SerialController.this.getContext().getString(R.string.reading__discount_purchased_description));
                                                        discountHint.setTextSize(15.0f);
                                                        discountHint.setTextColor(Color.WHITE);
                                                        discountHint.setGravity(Gravity.CENTER);
                                                        // Black at alpha 204 of 255, about 80% opacity,
                                                        // under white 15 sp text centered in a 40 dp bar at
                                                        // the bottom of the reading view.
                                                        discountHint.setBackgroundColor(Color.argb(Math.round(204.0f), 0, 0, 0));
                                                        SerialController.this.mReadingView.addView(discountHint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, UiUtils.dip2px(SerialController.this.getContext(), 40.0f), Gravity.BOTTOM));
                                                        UiUtils.fadeViewIn(discountHint, null);
                                                        // The current day is stored before the hint fades
                                                        // out, so a second discounted purchase on the same
                                                        // day shows nothing.
                                                        ReaderEnv.get().setShowDiscountToastTime(PersonalPrefs.localDayCount());
                                                        // The hint stays 2000 ms, then fades out and is
                                                        // removed from the reading view.
                                                        MainThread.runLater(new Runnable() {
                                                            public void run() {
                                                                UiUtils.fadeViewOut(discountHint, new Runnable() {
                                                                    public void run() {
                                                                        SerialController.this.mReadingView.removeView(discountHint);
                                                                    }
                                                                });
                                                            }
                                                        }, 2000);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }

                            public void onPurchaseSerialChapterError(String bookUuid, String chapterId, Integer errCode) {
                                Debugger.get().printLine(LogLevel.EVENT, "autopay", "pay-error: %d(book: %s(%s), chapter: %s(%d|%s))", errCode, bookName, bookUuid, chapterName, Long.valueOf(chapterIndex), chapterId);
                                if (errCode != null) {
                                    // A missing error code is stored as -1, so the map holds a
                                    // value and clearAutoPayResults can drop it on the next
                                    // reload.
                                    SerialController.this.mSerialAutoPayResultMap.put(chapterId, new Optional(errCode));
                                } else {
                                    SerialController.this.mSerialAutoPayResultMap.put(chapterId, new Optional(Integer.valueOf(-1)));
                                }
                                if (serialFeature != null) {
                                    // Pages are refreshed without reload so they can show the new
                                    // auto-pay state before onError runs.
                                    serialFeature.refreshPages(false);
                                }
                                MainThread.runLater(onError);
                            }
                        });
                    }
                }
            });
        } else {
            MainThread.runLater(onError);
        }
    }

    // Drops failed auto-pay results so that the payment can be retried.
    private void clearAutoPayResults() {
        // Removal goes through the iterator so the map can shrink during the walk. Example: {a:
        // empty, b: 0, c: 7} keeps a and b and removes c.
        Iterator<String> iterator = this.mSerialAutoPayResultMap.keySet().iterator();
        while (iterator.hasNext()) {
            String chapterId = iterator.next();
            Optional<Integer> optional = (Optional) this.mSerialAutoPayResultMap.get(chapterId);
            Debugger.get().assertTrue(optional != null);
            if (optional.hasValue() && optional.getValue().intValue() != 0) {
                iterator.remove();
            }
        }
    }

    private void prepullSerialChapters() {
        // The flag is checked and set in the queued task, so a request that arrives while a
        // prepull chain is active does nothing.
        PooledThread.runInQueue(new Runnable() {
            public void run() {
                if (!SerialController.this.mPrepullingSerialChapters) {
                    SerialController.this.mPrepullingSerialChapters = true;
                    SerialController.this.doPrepullSerialChapters();
                }
            }
        });
    }

    private void doPrepullSerialChapters() {
        // Each pass waits for all pages to be idle, then works on a pool thread. It asks the main
        // thread for candidate chapters and starts at most one pull. That pull's callback runs the
        // next pass, so pulls happen one at a time.
        final SerialFeature serialFeature = (SerialFeature) this.mReadingFeature;
        final DkBook readingBook = (DkBook) this.mReadingBook;
        this.mReadingFeature.runOnAllPagesIdle(new Runnable() {
            public void run() {
                PooledThread.runInQueue(new Runnable() {
                    public void run() {
                        // Candidates are the current chapter and up to maxPrepullSerialChapters
                        // chapters after it, capped at the chapter count. Example: start 3, limit
                        // 5, 6 chapters gives min(9, 6) = 6, so chapters 3, 4 and 5. Chapters
                        // known to be unpurchased are skipped.
                        for (String chapterId : MainThread.callUninterruptibly(new Callable<List<String>>() {
                            public List<String> call() throws Exception {
                                List<String> chapterIds = new LinkedList();
                                if (SerialController.this.mQuit) {
                                    return chapterIds;
                                }
                                PageAnchor anchor = serialFeature.getCurrentPageAnchor();
                                if (anchor == null) {
                                    return chapterIds;
                                }
                                long endChapterIndex;
                                long[] indices = serialFeature.getChapterIndices(anchor);
                                // A page without chapters sets both bounds to -1, so the loop adds
                                // nothing and the pass ends at once.
                                long startChapterIndex = indices.length < 1 ? -1 : indices[0];
                                if (startChapterIndex >= 0) {
                                    endChapterIndex = Math.min(((long) SerialController.this.maxPrepullSerialChapters()) + startChapterIndex + 1, serialFeature.getChapterCount());
                                } else {
                                    endChapterIndex = -1;
                                }
                                for (long chapterIndex = startChapterIndex; chapterIndex < endChapterIndex; chapterIndex++) {
                                    // An unknown purchase state is kept as a candidate; only a
                                    // known false is dropped.
                                    if (!serialFeature.checkSerialChapterPurchased(chapterIndex).equalsValue(Boolean.valueOf(false))) {
                                        chapterIds.add(serialFeature.getChapterId(chapterIndex));
                                    }
                                }
                                return chapterIds;
                            }
                        })) {
                            // A started pull resumes the prepulling once it finishes.
                            if (!readingBook.isSerialChapterAvailable(chapterId) && MainThread.callUninterruptibly(new Callable<Boolean>() {
                                public Boolean call() throws Exception {
                                    if (SerialController.this.mQuit) {
                                        return Boolean.valueOf(false);
                                    }
                                    // A chapter with a recorded error is passed over, and the pass
                                    // goes on to its resources and the next chapter.
                                    if (SerialController.this.mPullingSerialChapterErrorMap.containsKey(chapterId)) {
                                        return Boolean.valueOf(false);
                                    }
                                    SerialController.this.pullSerialChapters(Arrays.asList(new String[]{chapterId}), new ParamRunnable<Map<String, PullFileResult>>() {
                                        public void run(Map<String, PullFileResult> error) {
                                            SerialController.this.doPrepullSerialChapters();
                                        }
                                    });
                                    return Boolean.valueOf(true);
                                }
                            }).booleanValue()) {
                                return;
                            }
                            // Resources are prepulled only over Wi-Fi. Otherwise the list is empty
                            // and only chapters are fetched.
                            List<String> stuffIds = NetworkMonitor.get().isWifiConnected() ? readingBook.listSerialStuffIds(chapterId) : Collections.<String>emptyList();
                            for (String stuffId : stuffIds) {
                                if (!readingBook.isSerialStuffAvailable(stuffId) && MainThread.callUninterruptibly(new Callable<Boolean>() {
                                    public Boolean call() throws Exception {
                                        if (SerialController.this.mQuit) {
                                            return Boolean.valueOf(false);
                                        }
                                        if (SerialController.this.mPullingSerialStuffErrorMap.containsKey(stuffId)) {
                                            return Boolean.valueOf(false);
                                        }
                                        // As with chapters, a started resource pull ends this
                                        // pass, and its callback begins the next one.
                                        SerialController.this.pullSerialStuffs(Arrays.asList(new String[]{stuffId}), new ParamRunnable<Map<String, PullFileResult>>() {
                                            public void run(Map<String, PullFileResult> error) {
                                                SerialController.this.doPrepullSerialChapters();
                                            }
                                        });
                                        return Boolean.valueOf(true);
                                    }
                                }).booleanValue()) {
                                    return;
                                }
                            }
                        }
                        // Reached only when a whole pass started no pull. The flag then lets the
                        // next idle page begin a new chain.
                        SerialController.this.mPrepullingSerialChapters = false;
                    }
                });
            }
        });
    }

    private void pullMissingSerialChapters() {
        // Repeated calls while the chain is active do nothing; the chain itself keeps checking the
        // pages until they are complete.
        if (!this.mPullingMissingSerialChapters) {
            this.mPullingMissingSerialChapters = true;
            doPullMissingSerialChapters();
        }
    }

    private void doPullMissingSerialChapters() {
        SerialFeature serialFeature = (SerialFeature) this.mReadingFeature;
        List<String> missingSerialChapterIds = new LinkedList();
        // Each finished batch starts the next pass, until a pass finds nothing new or the
        // controller quits.
        ParamRunnable<Map<String, PullFileResult>> onDone = new ParamRunnable<Map<String, PullFileResult>>() {
            public void run(Map<String, PullFileResult> param) {
                if (SerialController.this.mQuit) {
                    SerialController.this.mPullingMissingSerialChapters = false;
                } else {
                    SerialController.this.doPullMissingSerialChapters();
                }
            }
        };
        // Visible pages are served before the other showing pages.
        View[] pageViews = this.mReadingView.getShowingPagesView().getVisiblePageViews();
        int length = pageViews.length;
        for (int i = 0; i < length; i++) {
            PageDrawable drawable = ((DocPageView) pageViews[i]).getPageDrawable();
            if (drawable != null) {
                List<String> chapterIds = serialFeature.listMissingSerialChapters(drawable);
                if (!chapterIds.isEmpty()) {
                    for (String chapterId : chapterIds) {
                        // Ids that are already being pulled, have an error, or are waiting for a
                        // document refresh are not requested again. The loop would otherwise
                        // repeat them forever.
                        if (!(this.mPullingSerialChapterList.contains(chapterId) || this.mPullingSerialChapterErrorMap.containsKey(chapterId) || this.mToRefreshSerialChapterSet.contains(chapterId))) {
                            missingSerialChapterIds.add(chapterId);
                        }
                    }
                    if (!missingSerialChapterIds.isEmpty()) {
                        // Only the first page that yields new ids is pulled in this pass. Later
                        // pages are covered by the passes that follow.
                        pullSerialChapters(missingSerialChapterIds, onDone);
                        return;
                    }
                } else {
                    continue;
                }
            }
        }
        // The second scan covers every showing page, including ones not fully on screen.
        pageViews = this.mReadingView.getShowingPagesView().getPageViews();
        length = pageViews.length;
        for (int i = 0; i < length; i++) {
            PageDrawable drawable = ((DocPageView) pageViews[i]).getPageDrawable();
            if (drawable != null) {
                List<String> chapterIds = serialFeature.listMissingSerialChapters(drawable);
                if (!chapterIds.isEmpty()) {
                    for (String chapterId : chapterIds) {
                        if (!(this.mPullingSerialChapterList.contains(chapterId) || this.mPullingSerialChapterErrorMap.containsKey(chapterId) || this.mToRefreshSerialChapterSet.contains(chapterId))) {
                            missingSerialChapterIds.add(chapterId);
                        }
                    }
                    if (!missingSerialChapterIds.isEmpty()) {
                        pullSerialChapters(missingSerialChapterIds, onDone);
                        return;
                    }
                } else {
                    continue;
                }
            }
        }
        // No showing page needs another chapter, so the chain ends here.
        this.mPullingMissingSerialChapters = false;
    }

    private final void pullSerialChapters(final List<String> chapterIds, final ParamRunnable<Map<String, PullFileResult>> onDone) {
        // The in-flight list and the error map are changed here and in the callback, so all calls
        // must come from the main thread.
        Debugger.get().assertTrue(MainThread.is());
        final SerialFeature serialFeature = (SerialFeature) this.mReadingFeature;
        final DkBook readingBook = (DkBook) this.mReadingFeature.getReadingBook();
        // The ids are marked in flight before the request, so pages and the pull loops see them as
        // pulling at once.
        this.mPullingSerialChapterList.addAll(chapterIds);
        readingBook.pullSerialChapters(chapterIds, new ParamRunnable<Map<String, PullFileResult>>() {
            public void run(Map<String, PullFileResult> errorMap) {
                // One result per requested id is expected.
                Debugger.get().assertTrue(errorMap.size() == chapterIds.size());
                for (Map.Entry<String, PullFileResult> error : errorMap.entrySet()) {
                    String chapterId = error.getKey();
                    int errorCode = error.getValue().errorCode;
                    SerialController.this.mPullingSerialChapterList.remove(chapterId);
                    // Code 0 queues a refresh. Code 1 queues one only when the chapter is still
                    // not loaded. Code -1 only clears the in-flight mark. Any other code is stored
                    // once and refreshes the pages so they can show the error.
                    if (errorCode == 0) {
                        SerialController.this.mToRefreshSerialChapterSet.add(chapterId);
                    } else if (errorCode == 1) {
                        if (!serialFeature.checkSerialChapterLoaded(readingBook.findSerialChapterIndex(chapterId))) {
                            SerialController.this.mToRefreshSerialChapterSet.add(chapterId);
                        }
                    } else if (errorCode != -1 && !SerialController.this.mPullingSerialChapterErrorMap.containsKey(chapterId)) {
                        SerialController.this.mPullingSerialChapterErrorMap.put(chapterId, error.getValue());
                        SerialController.this.refreshPages(false);
                    }
                }
                // The refresh waits for idle pages, and onDone waits for a second idle. The
                // callback therefore sees the pages after any reload that refreshDocIfNeccessary
                // started.
                SerialController.this.mReadingFeature.runOnAllPagesIdle(new Runnable() {
                    public void run() {
                        SerialController.this.refreshDocIfNeccessary();
                        SerialController.this.mReadingFeature.runOnAllPagesIdle(new Runnable() {
                            public void run() {
                                if (onDone != null) {
                                    onDone.run(errorMap);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    // Reopens the document when a freshly pulled chapter is on one of the showing pages.
    protected boolean refreshDocIfNeccessary() {
        // With no current page the queued chapters are kept for a later call.
        if (this.mReadingFeature.getCurrentPage() == null) {
            return false;
        }
        boolean mustRefresh = false;
        if (this.mToRefreshSerialChapterSet.isEmpty()) {
            return false;
        }
        View[] pageViews = this.mReadingView.getShowingPagesView().getPageViews();
        if (!this.mToRefreshSerialChapterSet.isEmpty()) {
            for (String chapterId : this.mToRefreshSerialChapterSet) {
                for (View view : pageViews) {
                    List<String> chapterIds = ((SerialFeature) this.mReadingFeature).listSerialChapters(((DocPageView) view).getPageDrawable());
                    if (chapterIds.contains(chapterId)) {
                        mustRefresh = true;
                        this.mReadingView.requestAntiPageFlickers();
                        break;
                    }
                }
                if (mustRefresh) {
                    break;
                }
            }
        }
        // The set is emptied even when no showing page covers its chapters. Chapters that are not
        // on screen never cause a reopen later.
        this.mToRefreshSerialChapterSet.clear();
        if (!mustRefresh) {
            return false;
        }
        // Reopening lets the document take in the new chapter files before the pages are laid out
        // again.
        this.mDocument.open(null);
        this.mReadingView.reloadPages();
        return true;
    }

    // Number of chapters after the current one to pull in advance.
    protected int maxPrepullSerialChapters() {
        return 5;
    }

    private void pullMissingSerialStuffs() {
        // Same guard scheme as pullMissingSerialChapters, with the resources a page failed to
        // render.
        if (!this.mPullingMissingSerialStuffs) {
            this.mPullingMissingSerialStuffs = true;
            doPullMissingSerialStuffs();
        }
    }

    private void doPullMissingSerialStuffs() {
        List<String> missingIds = new LinkedList();
        ParamRunnable<Map<String, PullFileResult>> onDone = new ParamRunnable<Map<String, PullFileResult>>() {
            public void run(Map<String, PullFileResult> param) {
                if (SerialController.this.mQuit) {
                    SerialController.this.mPullingMissingSerialStuffs = false;
                } else {
                    SerialController.this.doPullMissingSerialStuffs();
                }
            }
        };
        View[] pageViews = this.mReadingView.getShowingPagesView().getVisiblePageViews();
        int length = pageViews.length;
        for (int i = 0; i < length; i++) {
            PageDrawable drawable = ((DocPageView) pageViews[i]).getPageDrawable();
            if (drawable != null) {
                List<String> stuffIds = drawable.listMissingResourceIds();
                if (!stuffIds.isEmpty()) {
                    for (String stuffId : stuffIds) {
                        // Unlike chapters, resources have no refresh stage. Only ids that are in
                        // flight or have an error are skipped.
                        if (!(this.mPullingSerialStuffList.contains(stuffId) || this.mPullingSerialStuffErrorMap.containsKey(stuffId))) {
                            missingIds.add(stuffId);
                        }
                    }
                    if (!missingIds.isEmpty()) {
                        // As with chapters, only the first page with new ids is served per pass,
                        // and onDone starts the next pass.
                        pullSerialStuffs(missingIds, onDone);
                        return;
                    }
                } else {
                    continue;
                }
            }
        }
        pageViews = this.mReadingView.getShowingPagesView().getPageViews();
        length = pageViews.length;
        for (int i = 0; i < length; i++) {
            PageDrawable drawable = ((DocPageView) pageViews[i]).getPageDrawable();
            if (drawable != null) {
                List<String> stuffIds = drawable.listMissingResourceIds();
                if (!stuffIds.isEmpty()) {
                    for (String stuffId : stuffIds) {
                        if (!(this.mPullingSerialStuffList.contains(stuffId) || this.mPullingSerialStuffErrorMap.containsKey(stuffId))) {
                            missingIds.add(stuffId);
                        }
                    }
                    if (!missingIds.isEmpty()) {
                        pullSerialStuffs(missingIds, onDone);
                        return;
                    }
                } else {
                    continue;
                }
            }
        }
        // No showing page is missing a resource that could be pulled, so the chain ends.
        this.mPullingMissingSerialStuffs = false;
    }

    protected void pullSerialStuffs(final List<String> stuffIds, final ParamRunnable<Map<String, PullFileResult>> onDone) {
        // Same main-thread rule as pullSerialChapters, for the resource list and the error map.
        Debugger.get().assertTrue(MainThread.is());
        final DkBook readingBook = (DkBook) this.mReadingBook;
        final Runnable doPull = new Runnable() {
            public void run() {
                SerialController.this.mPullingSerialStuffList.addAll(stuffIds);
                // With no recorded choice the pull is limited to Wi-Fi. After the prompt below the
                // choice is always recorded before this runs.
                readingBook.pullSerialStuffs(stuffIds, SerialController.this.mPullingSerialStuffsWifiOnly.hasValue() ? SerialController.this.mPullingSerialStuffsWifiOnly.getValue().booleanValue() : true, new ParamRunnable<Map<String, PullFileResult>>() {
                    public void run(Map<String, PullFileResult> errorMap) {
                        Debugger.get().assertTrue(errorMap.size() == stuffIds.size());
                        for (Map.Entry<String, PullFileResult> error : errorMap.entrySet()) {
                            String stuffId = error.getKey();
                            int errorCode = error.getValue().errorCode;
                            SerialController.this.mPullingSerialStuffList.remove(stuffId);
                            // Codes below 1000 only clear the in-flight mark. Those resources may
                            // be requested again by the next pass.
                            if (errorCode >= 1000) {
                                SerialController.this.mPullingSerialStuffErrorMap.put(stuffId, error.getValue());
                            }
                        }
                        // Pages are refreshed before onDone, so the next pass reads the pages'
                        // updated list of missing resources.
                        SerialController.this.refreshPages(false);
                        if (onDone != null) {
                            onDone.run(errorMap);
                        }
                    }
                });
            }
        };
        // On a mobile network the user's choice decides whether pulling is limited to Wi-Fi.
        if (this.mPullingSerialStuffsWifiOnly.hasValue() || !NetworkMonitor.get().isMobileConnected()) {
            doPull.run();
        } else {
            askPullSerialStuffsByMobileNetwork(new Runnable() {
                public void run() {
                    // The answer is stored before pulling, so later pulls on the same mobile
                    // connection skip the question.
                    SerialController.this.mPullingSerialStuffsWifiOnly.setValue(Boolean.valueOf(false));
                    doPull.run();
                }
            }, new Runnable() {
                public void run() {
                    SerialController.this.mPullingSerialStuffsWifiOnly.setValue(Boolean.valueOf(true));
                    doPull.run();
                }
            });
        }
    }

    protected void askPullSerialStuffsByMobileNetwork(Runnable onAllow, Runnable onDeny) {
        // The default allows mobile data at once, so onDeny is never called. An override can ask
        // the user and run either callback.
        onAllow.run();
    }
}
