/*
 * Loads the user's purchased books and purchased fictions together on a pooled thread and hands
 * back one merged list. Each kind is first loaded from cache and then, if asked for or if the
 * cache is empty, queried again. A two-count latch makes the worker wait until both loads have
 * finished, whatever their outcome. The worker then reads the visible entries from both managers
 * and calls onLoaded and then onComplete on the callback, still on that pooled thread. A failed or
 * canceled load still produces a list, which may be shorter, and onFail is never called.
 */
package com.evlerio.reader.ui.personal.purchased;

import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedBook;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudStoreBook;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PurchasedDataLoaderImpl implements PurchasedScene.PurchasedDataLoader {
    @Override
    public void onLoadPurchasedData(final boolean essential,
                                    final boolean fromCloud,
                                    final Callback callback) {
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                // The count is two, one for each loader; every branch in loadBooks and loadFiction
                // counts down exactly once, so the wait ends only after both kinds have reported
                // success, failure or cancellation.
                final CountDownLatch latch = new CountDownLatch(2);

                loadBooks(latch, essential, fromCloud);
                loadFiction(latch, essential, fromCloud);

                try {
                    // If the wait is interrupted, the worker goes on and builds the list from
                    // whatever the managers hold at that moment.
                    latch.await();
                } catch (InterruptedException ignore) {
                }

                // Callbacks run on this pooled thread, so a caller that touches views must post
                // back to the main thread itself.
                List<DkCloudStoreBook> list = fillPurchasedBooks();
                callback.onLoaded(list);
                callback.onComplete();
            }
        });
    }

    private void loadBooks(final CountDownLatch latch, final boolean essential, final boolean fromCloud) {
        DkUserPurchasedBooksManager.get().loadFromCache(essential, new AsyncOperationCallback<Void>() {
            @Override
            public void onSucceeded(Void value) {
                // A cloud query happens only when fromCloud is set or the cache produced nothing;
                // with fromCloud false and a non-empty cache, the cached data is used and the
                // latch is released at once.
                if (fromCloud || DkUserPurchasedBooksManager.get().isEmpty()) {
                    DkUserPurchasedBooksManager.get().queryBooks(true, true, new AsyncOperationCallback<Void>() {
                        @Override
                        public void onSucceeded(Void value) {
                            latch.countDown();
                        }

                        @Override
                        public void onFailed(int errorCode, String message) {
                            latch.countDown();
                        }

                        @Override
                        public void onCanceled() {
                            latch.countDown();
                        }
                    });
                } else {
                    latch.countDown();
                }
            }

            @Override
            public void onFailed(int errorCode, String message) {
                latch.countDown();
            }

            @Override
            public void onCanceled() {
                latch.countDown();
            }
        });
    }

    /**
     * Follows the same steps as loadBooks for the fiction manager, with the same single count-down
     * on every outcome.
     */
    private void loadFiction(final CountDownLatch latch, final boolean essential, final boolean fromCloud) {
        DkUserPurchasedFictionsManager.get().loadFromCache(essential, new AsyncOperationCallback<Void>() {
            @Override
            public void onSucceeded(Void value) {
                if (fromCloud || DkUserPurchasedFictionsManager.get().isEmpty()) {
                    DkUserPurchasedFictionsManager.get().queryFictions(true, true, new AsyncOperationCallback<Void>() {
                        @Override
                        public void onSucceeded(Void value) {
                            latch.countDown();
                        }

                        @Override
                        public void onFailed(int errorCode, String message) {
                            latch.countDown();
                        }

                        @Override
                        public void onCanceled() {
                            latch.countDown();
                        }
                    });
                } else {
                    latch.countDown();
                }
            }

            @Override
            public void onFailed(int errorCode, String message) {
                latch.countDown();
            }

            @Override
            public void onCanceled() {
                latch.countDown();
            }
        });
    }

    private List<DkCloudStoreBook> fillPurchasedBooks() {
        // Books come first and fictions after them; the order is not final, because PurchasedScene
        // re-sorts the merged list by purchase time.
        List<DkCloudPurchasedBook> cloudPurchasedBooks = DkUserPurchasedBooksManager.get().getVisibleBookEssentials();
        List<DkCloudPurchasedFiction> cloudPurchasedFictions = DkUserPurchasedFictionsManager.get().getVisibleFictionEssentials();
        List<DkCloudStoreBook> items = new ArrayList<>();
        items.addAll(cloudPurchasedBooks);
        items.addAll(cloudPurchasedFictions);
        return items;
    }
}
