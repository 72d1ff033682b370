/*
 * Downloads a serial book's chapters one at a time and exposes the work as a RunnableFuture by
 * handing every Future method to a wrapped FutureTask. The constructor decodes the chapter ids
 * from the download URI's fragment and builds a link fetcher for them. The callable pulls each
 * chapter's file and its extra stuff items, updating mTransferProgress on a 0 to 10000 scale.
 * Afterwards, under the bookshelf item lock, the book is re-initialized and flushed. It is marked
 * finished unless the run was cancelled or mDi already has any bit of mask 3.
 */
package com.evlerio.reader.domain.bookshelf;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.evlerio.core.net.OutputProgress;
import com.evlerio.reader.domain.store.DkStoreOrderService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class SerialDownloadTask implements RunnableFuture<Void> {
    private final DkBook mBook;
    private final BookDownloadInfo mDi;
    private final List<String> mChapterIds;
    private final SerialLinkFetcher mLinkFetcher;
    private final FutureTask<Void> mTask;

    public SerialDownloadTask(DkBook book, final BookDownloadInfo di) {
        mBook = book;
        mDi = di;

        // The chapter list comes from the fragment of di.sourceUri, and the fetcher is built once
        // for exactly these ids.
        mChapterIds = Arrays.asList(DkStoreOrderService.decodeChapterIds(Uri.parse(di.sourceUri).getFragment()));
        mLinkFetcher = book.createSerialLinkFetcher(mChapterIds);
        mTask = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                boolean interrupted = false;
                try {
                    // Cancellation is polled before setup and at the start of each chapter.
                    // Throwing InterruptedException sends control to the catch, so the finally
                    // block skips the completion flags.
                    if (isCancelled()) throw new InterruptedException();

                    mBook.ensureSerialChapterInfo();
                    mBook.ensureBookFileExists();

                    for (int i = 0; i < mChapterIds.size(); ++i) {
                        if (isCancelled()) throw new InterruptedException();
                        String chapterId = mChapterIds.get(i);
                        SerialChapterLink link = mLinkFetcher.getLinkWithChapterId(chapterId);
                        // Chapters without a link are skipped with no progress update or
                        // notification.
                        if (link == null) {
                            continue;
                        }

                        HashMap<String, String> attrs = new HashMap<>();
                        attrs.put("sha1", link.sha1);
                        final int finalN = i;
                        // get() blocks until the chapter file is pulled, so chapters download
                        // strictly in order. SbkBook gets no progress callback.
                        mBook.pullResourceFile(mBook.getSerialChapterUri(chapterId), -1, link.httpUrl, attrs, null,
                                mBook instanceof SbkBook ? null :
                                        new OutputProgress() {
                                @Override
                                public void progress(int progress) {
                                    // Example: with 4 chapters, i = 1 and progress 50, this gives
                                    // (0.25 + 0.25 * 0.5) * 10000 = 3750.
                                    mBook.mTransferProgress = Math.round(((float) finalN / mChapterIds.size() + 1.0f / mChapterIds.size() * progress / 100.0f) * 10000.0f);
                                }
                            }
                        ).get();

                        List<String> stuffs = mBook.listSerialStuffIds(chapterId);
                        for (int j = 0; j < stuffs.size(); ++j) {
                            String stuffId = stuffs.get(j);
                            mBook.pullSerialStuffs(stuffId, false);
                            // Counts j items as done after pulling item j, so it trails by one
                            // item. With 4 chapters, i = 1 and 2 items, j = 1 gives (0.25 + 0.125)
                            // * 10000 = 3750.
                            mBook.mTransferProgress = Math.round((i / (float)mChapterIds.size() + 1.f / mChapterIds.size() / stuffs.size() * j) * 10000.f);
                        }

                        // The chapter end snaps to (i + 1) / n, so i = 1 of 4 gives 5000.
                        mBook.mTransferProgress = Math.round((float) (i + 1) / mChapterIds.size() * 10000);
                        mBook.getBookshelfContext().notifyBookTransferInProgress(mBook);
                    }
                } catch (InterruptedException e) {
                    interrupted = true;
                } finally {
                    try {
                        // The lock covers re-init, flag changes and flush. Any Throwable there is
                        // swallowed, and the inner finally always unlocks and notifies.
                        mBook.getBookshelfContext().lockBookshelfItem(mBook.getItemId());
                        mBook.init();
                        mBook.markChanged(Book.CHANGE_FLAG_TRANSFER_PROGRESS);
                        // A cancelled download leaves the download status untouched.
                        if (interrupted || mDi.hasAnyFlag(3)) {
                            // Do nothing.
                        } else {
                            // Completion sets the state to NORMAL, adds flag 1, clears the bits in
                            // 240 and adds 64. Each change is marked so that flush writes it.
                            mBook.mBookState = BookState.NORMAL;
                            mDi.addFlags(1);
                            mBook.markChanged(Book.CHANGE_FLAG_BOOK_STATE);
                            mDi.clearFlags(240);
                            mDi.addFlags(64);
                            mBook.markChanged(Book.CHANGE_FLAG_DOWNLOAD_INFO);
                        }
                        mBook.flush();
                    } catch (Throwable ignore) {
                    } finally {
                        mBook.getBookshelfContext().unlockBookshelfItem(mBook.getItemId());
                        mBook.getBookshelfContext().notifyBookTransferInProgress(mBook);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Cancelling the wrapped task makes isCancelled true for the polls in call(). With
     * mayInterruptIfRunning, the interrupt can also end a blocking get() with
     * InterruptedException.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return mTask.isDone();
    }

    @Override
    public Void get() throws InterruptedException, ExecutionException {
        return mTask.get();
    }

    @Override
    public Void get(long timeout, @NonNull TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return mTask.get(timeout, timeUnit);
    }

    /**
     * Runs the download on the calling thread, and FutureTask lets it run only once.
     */
    @Override
    public void run() {
        mTask.run();
    }
}
