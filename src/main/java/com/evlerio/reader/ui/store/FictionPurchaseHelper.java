/*
 * Works out which chapters of a serial book count as purchased, opens serial books at a chosen
 * chapter, and runs the purchase of a single chapter. The purchase goes through four steps in
 * order. First a FictionPurchaseController dialog is built from a FictionPriceContainer. Its
 * purchase button then shows a waiting dialog while the fiction detail is fetched from DkSeller.
 * Next, if the reading book is temporary, it is made permanent on the shelf. Finally doPurchase
 * hands the order to DkSeller.purchaseCmFiction. Every openBook overload taking a
 * DkStoreFictionDetail ends in the Anchor overload, which reuses the shelf book with the same UUID
 * or else adds a temporary serial.
 */
package com.evlerio.reader.ui.store;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.reader.ReaderFeature;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookFormat;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.DkBook;
import com.evlerio.reader.domain.bookshelf.EpubBook;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.document.Anchor;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.sbk.SbkDocument;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.domain.store.DkStoreOrder;
import com.evlerio.reader.services.UserLimitedFree;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.reader.ui.general.DkLabelView;
import com.evlerio.reader.ui.general.WaitingDialogBox;
import com.evlerio.reader.ui.reading.EpubFeature;
import com.evlerio.readercore.R;

import java.util.LinkedList;

public abstract class FictionPurchaseHelper {
    /**
     * Returns the 0-based positions, as the iterator numbers them, of chapters the user may read.
     * It returns every position in two cases: when a limited-time-free window is open, the caller
     * asked to include it and the book's owner id is 0, or when the cloud record says the whole
     * book is paid. Otherwise it returns the positions whose chapter id appears in the paid list.
     * Example: iterator ids [a, b, c] with paid ids [c, a] gives [0, 2], in iterator order, not
     * paid-list order.
     */
    protected static Integer[] getPurchasedChapterIndex(String bookUuid, boolean includeLimitedTimeChapter, FictionChapterIterator iterator) {
        Integer[] purchasedIndex;
        DkCloudPurchasedFiction feeInfo = DkUserPurchasedFictionsManager.get().getFiction(bookUuid);
        UserLimitedFree mLimitedtime = DkUserPrivilegeManager.get().getUserLimitedTime();
        // Comic UUIDs are checked against the comic window and all other UUIDs against the fiction
        // window; a window counts as open only while its end time is strictly later than now.
        boolean checkLimitedTime = Book.checkComicId(bookUuid) ? mLimitedtime.mComicLimitedTime > System.currentTimeMillis() : mLimitedtime.mFictionLimitedTime > System.currentTimeMillis();
        // All three conditions must hold; with includeLimitedTimeChapter false the privilege is
        // ignored and only the paid record decides.
        if (checkLimitedTime && includeLimitedTimeChapter && new DkStoreBookUuid(bookUuid).getOwnerId() == 0) {
            purchasedIndex = new Integer[iterator.getChapterCount()];
            for (int i = 0; i < purchasedIndex.length; i++) {
                purchasedIndex[i] = i;
            }
        } else if (feeInfo != null) {
            if (feeInfo.isEntirePaid()) {
                purchasedIndex = new Integer[iterator.getChapterCount()];
                for (int i = 0; i < purchasedIndex.length; i++) {
                    purchasedIndex[i] = i;
                }
            } else {
                // Costs chapter count times paid-id count comparisons. The break stops at the
                // first match, so each position is added at most once even if the paid list
                // repeats an id.
                LinkedList<Integer> indexList = new LinkedList();
                for (int i = 0; i < iterator.getChapterCount(); i++) {
                    for (int j = 0; j < feeInfo.getPaidChaptersId().length; j++) {
                        if (TextUtils.equals(iterator.getChapterId(i), feeInfo.getPaidChaptersId()[j])) {
                            indexList.add(i);
                            break;
                        }
                    }
                }
                purchasedIndex = (Integer[]) indexList.toArray(new Integer[0]);
            }
        } else {
            // With no cloud record and no open free window the result is an empty array, never
            // null.
            purchasedIndex = new Integer[0];
        }
        return purchasedIndex;
    }

    /**
     * Does not start a purchase: it only opens the fiction at chapterIndex, and a negative index
     * opens it with no position.
     */
    public static void feeChapterClick(ManagedContext context, ReaderFeature readerFeature, DkStoreFictionDetail fictionOwnerDetail, long chapterIndex, DkStore.PurchaseFictionHandler handler) {
        openBook(readerFeature, fictionOwnerDetail, chapterIndex);
    }

    /**
     * Buys one chapter of the book open in epubFeature, which must be a DkBook for the cast to
     * succeed. Nothing happens when the chapter has no id.
     */
    public static void feeChapterClick(final ManagedContext context, EpubFeature epubFeature, long chapterIndex) {
        final DkBook readingBook = (DkBook) epubFeature.getReadingBook();
        final String chapterId = epubFeature.getChapterId(chapterIndex);
        if (!TextUtils.isEmpty(chapterId)) {
            final FictionPriceContainer priceCon = new FictionPriceContainer();
            priceCon.mChapterIds.add(chapterId);
            // The chapter price accumulates in mPrice. Because mNewPrice stays 0, getNewPrice
            // later divides it by 100; for example 150 becomes 1.5.
            priceCon.mPrice += (float) epubFeature.getSerialChapterPrice(chapterIndex);
            priceCon.mDescription = epubFeature.getChapterName(chapterIndex);
            // The dialog calls back only through onSucceeded, which its purchase button fires
            // after dismissing itself, so the two empty handlers below end the flow silently.
            new FictionPurchaseController(context, readingBook.getBookUuid(), readingBook.getItemName(), priceCon, readingBook.getSerialFeeDescription(), readingBook.getSerialFeeMode(), new AsyncOperationCallback() {
                public void onSucceeded(Object r) {
                    // Back and outside touches cannot close this dialog, so every outcome below
                    // dismisses it explicitly.
                    final WaitingDialogBox waitDialog = new WaitingDialogBox(context);
                    waitDialog.setMessage(context.getString(R.string.bookcity_store__shared__creating_order));
                    waitDialog.setIndeterminate(true);
                    waitDialog.setCancelOnBack(false);
                    waitDialog.setCancelOnTouchOutside(false);
                    waitDialog.show();
                    DkSeller.get().fetchFictionDetail(readingBook.getBookUuid(), false, false, new DkStore.FetchBookDetailHandler() {
                        public void onFetchBookDetailOk(final DkStoreItem bookDetail) {
                            // Wrapped in a Runnable so the same order can run either at once or
                            // only after makePermanent succeeds.
                            Runnable purchaseTask = new Runnable() {
                                public void run() {
                                    DkStoreFictionDetail fictionDetail = (DkStoreFictionDetail) bookDetail;
                                    waitDialog.dismiss();
                                    // Passing false as entire makes this a chapter purchase of
                                    // exactly the collected ids at the scaled price.
                                    FictionPurchaseHelper.doPurchase(context, fictionDetail, false, (String[]) priceCon.mChapterIds.toArray(new String[0]), priceCon.getNewPrice(), new DkStore.PurchaseFictionHandler() {
                                        public void onPurchaseFictionOk(DkStoreOrder order) {
                                            waitDialog.dismiss();
                                        }

                                        public void onPurchaseFictionError(String error) {
                                            waitDialog.dismiss();
                                        }

                                        public void onPurchaseFictionChapterChanged(DkStoreFictionDetail item) {
                                            waitDialog.dismiss();
                                        }
                                    });
                                }
                            };
                            if (readingBook.isTemporary()) {
                                // The book must be on the shelf before it can be purchased
                                ((EpubBook) readingBook).makePermanent(new LocalBookshelf.OnAddBookListener() {
                                    public void onSucceeded(Book book) {
                                        purchaseTask.run();
                                    }

                                    // If the book cannot be made permanent, no order is attempted:
                                    // the waiting dialog closes and the error is shown.
                                    public void onFailed(String error) {
                                        waitDialog.dismiss();
                                        DkSeller.showPurchaseError(error);
                                    }
                                });
                            } else {
                                purchaseTask.run();
                            }
                        }

                        // If the detail fetch fails, no order is attempted: the waiting dialog
                        // closes and the error is shown.
                        public void onFetchBookDetailError(String error) {
                            waitDialog.dismiss();
                            DkSeller.showPurchaseError(error);
                        }
                    });
                }

                public void onFailed(int err, String desc) {
                }

                public void onCanceled() {
                }
            }).show();
        }
    }

    /**
     * Does nothing for a null book. A negative chapterIndex opens the book without a position.
     * Otherwise it opens at the start (0, 0) of that chapter, using an EPUB anchor for EPUB books
     * and an SBK anchor for all other formats.
     */
    public static void openBook(ReaderFeature readerFeature, Book book, long chapterIndex) {
        if (book != null) {
            if (chapterIndex >= 0) {
                readerFeature.openBook(book, book.getBookFormat() == BookFormat.EPUB ? EpubDocument.getPointAnchor(chapterIndex, 0, 0) : SbkDocument.getPointAnchor(chapterIndex, 0, 0), null);
                return;
            }
            readerFeature.openBook(book);
        }
    }

    /**
     * null cannot convert to long, so this call resolves to the Anchor overload and opens the
     * fiction without a position.
     */
    public static void openBook(ReaderFeature readerFeature, DkStoreFictionDetail fictionOwnerDetail) {
        openBook(readerFeature, fictionOwnerDetail, null);
    }

    /**
     * Unlike the Book overload, the anchor kind is chosen from the UUID: fiction ids get an EPUB
     * anchor and other ids an SBK anchor. A negative index leaves the anchor null.
     */
    public static Book openBook(ReaderFeature readerFeature, DkStoreFictionDetail fictionOwnerDetail, long chapterIndex) {
        Anchor anchor = null;
        if (chapterIndex >= 0) {
            anchor = Book.checkFictionId(fictionOwnerDetail.getFiction().getBookUuid()) ? EpubDocument.getPointAnchor(chapterIndex, 0, 0) : SbkDocument.getPointAnchor(chapterIndex, 0, 0);
        }
        return openBook(readerFeature, fictionOwnerDetail, anchor);
    }

    /**
     * Prefers the shelf copy with the same UUID. If there is none, a temporary serial is created
     * from the detail so it can be read without a shelf entry. The opened book is returned in both
     * cases.
     */
    public static Book openBook(ReaderFeature readerFeature, DkStoreFictionDetail fictionOwnerDetail, Anchor position) {
        Book book = Bookshelf.get().findBookByUuid(fictionOwnerDetail.getFiction().getBookUuid());
        if (book != null) {
            readerFeature.openBook(book, position, null);
            return book;
        }
        book = Bookshelf.get().addTemporarySerial(fictionOwnerDetail);
        readerFeature.openBook(book, position, null);
        return book;
    }

    /**
     * entire chooses between a whole-book order and an order for just chapterIds; the result
     * reaches handler through DkSeller.
     */
    private static void doPurchase(ManagedContextBase context, DkStoreFictionDetail fictionDetail, boolean entire, String[] chapterIds, float price, DkStore.PurchaseFictionHandler handler) {
        DkSeller.get().purchaseCmFiction(context, fictionDetail, entire, chapterIds, price, handler);
    }

    /**
     * Confirmation dialog whose texts depend on feeMode: 2 shows the chapter description and a
     * chapter-purchase button, 1 shows the book name and a book-purchase button, and any other
     * value keeps the layout's texts. The price label always shows priceDesc.
     */
    private static class FictionPurchaseController extends CommonDialogBox {
        public FictionPurchaseController(Context context, String bookUuid, String bookName, FictionPriceContainer price, String priceDesc, int feeMode, final AsyncOperationCallback listener) {
            super(context);
            View groupView = LayoutInflater.from(getContext()).inflate(R.layout.store__fiction_purchase1_view, null);
            setExtraContentView(groupView);
            DkLabelView labelName = (DkLabelView) groupView.findViewById(R.id.store__fiction_purchase_view__name);
            DkLabelView labelPrice = (DkLabelView) groupView.findViewById(R.id.store__fiction_purchase_view__chapter_price);
            DkLabelView purchase = (DkLabelView) findViewById(R.id.store__fiction_purchase_view__purchase);
            if (feeMode == 2) {
                labelName.setText(String.format(getContext().getString(R.string.store__fiction_purchase_view__chapter_name), new Object[]{price.getDescription(context)}));
                purchase.setText(R.string.store__fiction_purchase_view__purchase_chapter);
            } else if (feeMode == 1) {
                labelName.setText(String.format(getContext().getString(R.string.store__fiction_purchase_view__book_name), new Object[]{bookName}));
                purchase.setText(R.string.store__fiction_purchase_view__purchase_book);
            }
            labelPrice.setText(priceDesc);
            purchase.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FictionPurchaseController.this.dismiss();
                    listener.onSucceeded(null);
                }
            });
            // 0 is View.VISIBLE and 8 is View.GONE, so the prompt is shown and the "more" entry is
            // hidden.
            findViewById(R.id.store__fiction_purchase_view__chapter_cmread_prompt).setVisibility(0);
            findViewById(R.id.store__fiction_purchase_view__more).setVisibility(8);
        }
    }

    /**
     * getPurchasedChapterIndex calls getChapterCount on every loop pass and getChapterId(i) for
     * each i from 0 up to that count.
     */
    public interface FictionChapterIterator {
        int getChapterCount();

        String getChapterId(int index);
    }

    /**
     * Holds the chapter ids, display text and price for one order. mPrice holds raw chapter prices
     * that getNewPrice scales down by 100 unless mNewPrice is set.
     */
    private static class FictionPriceContainer {
        String mDescription;
        String mFirstTitle;
        String mLastTitle;
        LinkedList<String> mChapterIds;
        float mPrice;
        int mDiscount;
        float mNewPrice;

        private FictionPriceContainer() {
            this.mDescription = "";
            this.mLastTitle = "";
            this.mFirstTitle = "";
            this.mChapterIds = new LinkedList();
            this.mPrice = 0.0f;
            this.mDiscount = 0;
            this.mNewPrice = 0.0f;
        }

        /**
         * Only an exact 0 falls back to the scaled mPrice; any other mNewPrice is returned
         * unchanged.
         */
        public float getNewPrice() {
            if (Float.compare(this.mNewPrice, 0.0f) == 0) {
                return this.mPrice / 100.0f;
            }
            return this.mNewPrice;
        }

        /**
         * An explicit description wins. Otherwise the result is the first title, followed by a
         * separator string and the last title when the last title is not empty; with both titles
         * at their default "" the result is "".
         */
        public String getDescription(Context context) {
            if (TextUtils.isEmpty(this.mDescription)) {
                return this.mFirstTitle + (TextUtils.isEmpty(this.mLastTitle) ? "" : context.getString(R.string.store__fiction_purchase_view__description) + this.mLastTitle);
            } else {
                return this.mDescription;
            }
        }
    }
}
