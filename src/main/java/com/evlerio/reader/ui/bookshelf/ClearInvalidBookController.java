/*
 * Removes shelf books whose files are gone from storage. clearInvalidBook asks about one book in a
 * dialog, removes it on Remove, and runs clearInvalidBooks for the whole shelf if the checkbox is
 * ticked. clearInvalidBooks first loads three caches and counts their successes in one shared
 * callback. After the third success it opens a progress dialog and runs an AsyncTask that scans
 * every book on a worker thread and refreshes the dialog after each one. The listener is notified
 * after the single removal and whenever the progress dialog's button is pressed.
 */
package com.evlerio.reader.ui.bookshelf;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.ObjectWrapper;
import com.evlerio.reader.common.async.callback.AsyncOperationCallback;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookType;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.MiCloudBooksManager;
import com.evlerio.reader.domain.bookshelf.MyCloudBooksInfo;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.ui.general.CommonDialogBox;
import com.evlerio.readercore.R;

import java.util.LinkedList;
import java.util.List;

public class ClearInvalidBookController {
    /**
     * Holds a single listener; addListener replaces any earlier one rather than adding to it.
     */
    public ClearInvalidBookControllerListener mListener;

    private final ManagedContext mContext;

    public ClearInvalidBookController(ManagedContext context) {
        mContext = context;
    }

    public void addListener(ClearInvalidBookControllerListener listener) {
        mListener = listener;
    }

    public void clearInvalidBook(final Book book) {
        final CommonDialogBox clearDialog = new CommonDialogBox(getContext());
        clearDialog.setTitle(R.string.bookroom__shared__invalid_book_title);
        clearDialog.addCheckBoxView(R.string.bookroom__shared__invalid_book_clear);
        clearDialog.addButtonView(R.string.general__shared__remove, getContext().getResources().getColor(R.color.general__shared__c1));
        clearDialog.addButtonView(R.string.general__shared__cancel, getContext().getResources().getColor(R.color.general__shared__c6));
        clearDialog.setOnButtonClickedListener(new CommonDialogBox.OnButtonClickedListener() {
            @Override
            public void onButtonClicked(int index) {
                clearDialog.close();
                // Index 0 is the first button added, Remove; Cancel at index 1 only closes the
                // dialog.
                if (index == 0) {
                    Bookshelf.get().removeBook(book, true);

                    if (mListener != null) {
                        mListener.onInvalidBookCleared();
                    }

                    // Checkbox 0 is the "clear invalid books" option added above; ticking it
                    // starts the full scan after this book is removed.
                    if (clearDialog.isChecked(0)) {
                        clearInvalidBooks();
                    }
                }
            }
        });
        clearDialog.show();
    }

    public void clearInvalidBooks() {
        // The counter is held in a wrapper so the anonymous callback can update it; all three
        // cache loads below report into this one callback.
        final ObjectWrapper<Integer> preConditionExecutionCount = new ObjectWrapper<>(0);
        AsyncOperationCallback<Void> clearInvalidBookCallback = new AsyncOperationCallback<Void>() {
            @Override
            public void onSucceeded(Void value) {
                // Start scanning once all three caches have been loaded
                preConditionExecutionCount.set(preConditionExecutionCount.get() + 1);
                // Only three successes start the scan. For example, if the books and fictions
                // caches load but the cloud list fails, the count stays at 2 and executeClearTask
                // never runs, because onFailed and onCanceled do nothing.
                if (preConditionExecutionCount.get() == 3) {
                    executeClearTask();
                }
            }

            @Override
            public void onFailed(int code, String info) {
            }

            @Override
            public void onCanceled() {
            }

            private void executeClearTask() {
                final CommonDialogBox clearDialog = new CommonDialogBox(getContext());
                clearDialog.setExtraContentResource(R.layout.bookroom__clear_invalid_book_view);
                clearDialog.addButtonView(getContext().getString(R.string.general__shared__stop), getContext().getResources().getColor(R.color.general__shared__c1));

                final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    private TextView mScanningView = null;
                    private TextView mRemovedView = null;
                    private Book[] mAllBooks = null;
                    private int mScanningIndex = 0;
                    private int mFoundCount = 0;
                    private MyCloudBooksInfo mMyCloudBooks;

                    @Override
                    protected void onPreExecute() {
                        mScanningView = (TextView) clearDialog.findViewById(R.id.bookroom__clear_invalid_book_view__scanning);
                        mRemovedView = (TextView) clearDialog.findViewById(R.id.bookroom__clear_invalid_book_view__removed);
                        // The shelf is copied into an array, so the scan walks a fixed list and
                        // mScanningIndex can be compared with its length.
                        mAllBooks = Bookshelf.get().getAllBooks().toArray(new Book[0]);
                        mMyCloudBooks = new MyCloudBooksInfo();
                        // The cloud list is built here on the UI thread before the dialog shows;
                        // buildMap runs later on the worker thread.
                        mMyCloudBooks.buildList();
                        clearDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        mMyCloudBooks.buildMap();
                        List<Book> removeBooks = new LinkedList<Book>();
                        List<Book> unexistedBooks = new LinkedList<Book>();
                        // isCancelled is checked before each book, so Stop, which uses
                        // cancel(false), ends the scan after the current book.
                        while ((!isCancelled()) && (mScanningIndex < mAllBooks.length)) {
                            Book book = mAllBooks[mScanningIndex];
                            int source = book.getBookSourceType();
                            // A book is flagged only when storage is mounted, its file is missing
                            // and it is not a serial, so nothing is flagged while storage is
                            // unmounted.
                            if (ReaderEnv.get().isExternalStorageMounted() && !book.fileExists() && book.getBookType() != BookType.SERIAL) {
                                // Cloud books keep their entry and are only marked as missing
                                if (source != -1 && mMyCloudBooks.isMyCloudBook(book)) {
                                    if (!book.hasDownloadTask()) {
                                        unexistedBooks.add(book);
                                    }
                                } else {
                                    removeBooks.add(book);
                                    mFoundCount++;
                                }
                            }
                            mScanningIndex++;
                            // Progress is published after every book, so with 120 books the dialog
                            // steps from 1/120 to 120/120.
                            publishProgress();
                        }

                        // Changes are applied only after a completed scan; a cancelled scan
                        // removes and marks nothing.
                        if (!isCancelled()) {
                            Bookshelf.get().removeBooks(removeBooks, true);
                            Bookshelf.get().markBookFilesUnexisted(unexistedBooks);
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Void... values) {
                        Context context = clearDialog.getContext();
                        mScanningView.setText(Html.fromHtml(String.format(context.getString(R.string.bookroom__clear_invalid_book_view__scanning), mScanningIndex,
                                mAllBooks.length)));
                        mRemovedView.setText(Html.fromHtml(String.format(context.getString(R.string.bookroom__clear_invalid_book_view__found), mFoundCount)));
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        mScanningView.setText(R.string.bookroom__clear_invalid_book_view__done);
                        // The Stop button becomes OK, and because the task is now FINISHED, the
                        // next press dismisses the dialog.
                        clearDialog.setButtonText(0, R.string.general__shared__ok);
                    }

                    @Override
                    protected void onCancelled() {
                        clearDialog.dismiss();
                    }
                };
                clearDialog.setOnButtonClickedListener(new CommonDialogBox.OnButtonClickedListener() {
                    @Override
                    public void onButtonClicked(int index) {
                        if (mListener != null) {
                            mListener.onInvalidBookCleared();
                        }
                        // Pressing Stop while running cancels the task without interrupting it,
                        // and onCancelled then closes the dialog. Pressing it after the scan
                        // finishes closes the dialog directly. The listener is notified in both
                        // cases.
                        if (task.getStatus() == AsyncTask.Status.FINISHED) {
                            clearDialog.dismiss();
                        } else {
                            task.cancel(false);
                        }
                    }
                });
                task.execute();
            }
        };
        DkUserPurchasedBooksManager.get().loadBookEssentialsFromCache(clearInvalidBookCallback);
        DkUserPurchasedFictionsManager.get().loadFictionsFromCache(clearInvalidBookCallback);
        // The cloud books listener has its own interface, so it forwards to the shared callback; a
        // failure becomes onFailed(-1, "").
        MiCloudBooksManager.get().loadMiCloudBooksFromCache(new MiCloudBooksManager.QueryMiCloudBooksListener() {
            @Override
            public void onOk() {
                clearInvalidBookCallback.onSucceeded(null);
            }

            @Override
            public void onFailed() {
                clearInvalidBookCallback.onFailed(-1, "");
            }
        });
    }

    private ManagedContext getContext() {
        return mContext;
    }

    public interface ClearInvalidBookControllerListener {
        void onInvalidBookCleared();
    }
}
