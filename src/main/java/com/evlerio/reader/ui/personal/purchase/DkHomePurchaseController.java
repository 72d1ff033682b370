/*
 * Starts a purchase from an Intent's extras each time the controller becomes active. resolveIntent
 * reads id, title, channel, multi and chapter, then picks one purchase call on the PurchaseFeature
 * found in the context. The choice depends on the id's kind (book, fiction or comic) and on the
 * chapter and multi extras. The listener passed to that call does two things on success: it
 * records the purchase with the fiction or book purchased-items manager, then forwards to this
 * controller's own onPurchaseSuccess. Failures are forwarded unchanged. The forwarded
 * PurchaseListener callbacks are left to subclasses of this abstract class.
 */
package com.evlerio.reader.ui.personal.purchase;

import android.content.Intent;
import android.text.TextUtils;

import com.evlerio.core.app.Controller;
import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.einkreader.R;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.common.features.PurchaseFeature;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;

public abstract class DkHomePurchaseController extends Controller implements PurchaseFeature.PurchaseListener {
    private static final String TAG = "DkHomePurchaseController";
    /**
     * Kept as given at construction and read again on every activation.
     */
    private final Intent mIntent;

    public DkHomePurchaseController(ManagedContextBase activity, Intent intent) {
        super(activity);
        this.mIntent = intent;
    }

    @Override
    protected void onActive(boolean z) {
        super.onActive(z);
        if (z) {
            resolveIntent();
        }
    }

    private void resolveIntent() {
        final String id = this.mIntent.getStringExtra("id");
        final String title = this.mIntent.getStringExtra("title");
        String channel = this.mIntent.getStringExtra("channel");
        // Defaults to false when the extra is absent, which sends a chapter extra to the
        // single-chapter path.
        final boolean multi = this.mIntent.getBooleanExtra("multi", false);
        String chapter = this.mIntent.getStringExtra("chapter");
        if (multi) {
            // Refreshes the purchased fictions; the result is not used here
            DkUserPurchasedFictionsManager.get().queryFictions(false, false, new AsyncOperationCallback<Void>() {
                @Override
                public void onCanceled() {
                }

                @Override
                public void onFailed(int i, String str) {
                }

                @Override
                public void onSucceeded(Void result) {
                }
            });
        }
        Debugger.get().printLine(com.evlerio.core.diagnostic.LogLevel.EVENT, TAG, "resolve intent: id %s, title %s, channel %s, multi %s, chapter %s", id, title, channel, Boolean.valueOf(multi), chapter);
        PurchaseFeature purchaseFeature = getContext().queryFeature(PurchaseFeature.class);
        // The id captured here decides at success time which manager records the purchase.
        PurchaseFeature.PurchaseListener listener = new PurchaseFeature.PurchaseListener() {
            @Override
            public void onPurchaseSuccess() {
                if (Book.checkSerialId(id)) {
                    DkUserPurchasedFictionsManager.get().updateFictionChapterInfo(id, new AsyncOperationCallback<DkCloudPurchasedFiction>() {
                        @Override
                        public void onCanceled() {
                        }

                        @Override
                        public void onFailed(int i, String str) {
                        }

                        @Override 
                        public    void onSucceeded(DkCloudPurchasedFiction fiction) {
                        }
                    });
                } else {
                    DkUserPurchasedBooksManager.get().addPurchasedInfo(id, new AsyncOperationCallback<Void>() {
                        @Override
                        public void onCanceled() {
                        }

                        @Override
                        public void onFailed(int i, String str) {
                        }

                        
                        public void onSucceeded(Void result) {
                        }
                    });
                }
                DkHomePurchaseController.this.onPurchaseSuccess();
            }

            @Override
            public void onPurchaseFailure(int i, String str) {
                DkHomePurchaseController.this.onPurchaseFailure(i, str);
            }
        };
        // Books ignore chapter and multi; the return skips the fiction and comic checks, so an id
        // is tested in the order book, fiction, comic.
        if (isBook(id)) {
            purchaseFeature.purchaseBook(id, title, channel, listener);
            return;
        }
        // Fetched before the kind checks but only passed to the multi-chapter calls.
        String string = getString(R.string.eink_payment__chapter_choose_view__hint_common);
        if (isFiction(id)) {
            // An empty or null chapter buys the whole title even when multi is true. With chapter
            // "3" and multi false, the single-chapter call runs. An id that is none of the three
            // kinds calls nothing, so the listener never fires.
            if (TextUtils.isEmpty(chapter)) {
                purchaseFeature.purchaseFictionAsEntire(id, title, channel, listener);
            } else if (multi) {
                purchaseFeature.purchaseFictionAsMultiChapter(id, title, channel, chapter, string, listener);
            } else {
                purchaseFeature.purchaseFictionAsSingleChapter(id, title, channel, chapter, listener);
            }
        } else if (isComic(id)) {
            if (TextUtils.isEmpty(chapter)) {
                purchaseFeature.purchaseComicAsEntire(id, title, channel, listener);
            } else if (multi) {
                purchaseFeature.purchaseComicAsMultiChapter(id, title, channel, chapter, string, listener);
            } else {
                purchaseFeature.purchaseComicAsSingleChapter(id, title, channel, chapter, listener);
            }
        }
    }

    /**
     * Thin wrappers over Book's id checks, used only to pick the purchase path.
     */
    private static boolean isBook(String str) {
        return Book.checkBookId(str);
    }

    private static boolean isFiction(String str) {
        return Book.checkFictionId(str);
    }

    private static boolean isComic(String str) {
        return Book.checkComicId(str);
    }
}
