/*
 * Implements a shelf client that forwards each request to a shelf agent reached through a bound
 * reader-agent service and reports the outcome through an optional callback. Each public method
 * creates a throwaway anonymous DkClientRequestSession and calls open() on it. onSessionTry holds
 * the remote call, and its results are kept in fields of that anonymous session for onSuccess to
 * report. onFail reports a fallback value such as false, an empty list or null. Every callback is
 * null-checked, so callers may pass null to fire and forget; each session fetches the agent anew
 * through queryShelfAgent.
 */
package com.evlerio.reader.services;

import android.content.res.Resources;
import android.os.Environment;
import android.os.RemoteException;

import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.sys.ServiceBinding;
import com.evlerio.home.DkHomeApp;
import com.evlerio.home.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import static com.evlerio.core.diagnostic.LogLevel.ERROR;
import static com.evlerio.core.diagnostic.LogLevel.INFO;

/**
 * Callers only see success or failure through ShelfCallback values. No remote exception reaches
 * them directly, because each method hands its work to a session object and returns.
 */
public class DkShelfClientImp implements DkShelfClient {

    /**
     * Log tag shared by every session created here. Each request logs a "begin request" line and
     * then exactly one of its success or error lines under this tag.
     */
    private static String TAG = "DkShelfClientImp";
    /**
     * Binding to the reader-agent service, supplied by the caller and never replaced.
     * queryShelfAgent reads it at the start of each request.
     */
    private final ServiceBinding<IDkReaderAgent> mBinding;

    /**
     * Stores the binding without touching it, so construction does not require the service to be
     * connected yet. Connection problems only surface later, when a request calls queryShelfAgent.
     */
    public DkShelfClientImp(ServiceBinding<IDkReaderAgent> binding) {
        mBinding = binding;
    }

    /**
     * Hands the raw JSON strings to the agent unchanged; this client neither parses nor validates
     * them.
     */
    @Override
    public void addBookToShelf(final List<String> bookJSONStr,
                               final ShelfCallback<Boolean> result) {
        // The session's three overrides form the full request: onSessionTry performs it, and
        // onFail or onSuccess turns its outcome into a callback value and a log line.
        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws RemoteException {
                IShelfAgent shelfAgent = queryShelfAgent();
                shelfAgent.addBooksToShelf(bookJSONStr);
            }

            @Override
            void onFail(Throwable e) {
                if (result != null)
                    result.callback(false);
                // The log text says addRecentBookToShelf although the method is addBookToShelf, so
                // search for that string when tracing this request in logs.
                Debugger.get().printThrowable(ERROR, TAG, "addRecentBookToShelf error", e);
            }

            @Override
            void onSuccess() {
                if (result != null)
                    result.callback(true);
                Debugger.get().printLine(INFO, TAG, "addRecentBookToShelf success");
            }
        }.open();
    }

    /**
     * Same pattern as addBookToShelf, but the list holds NetDiscBookInfo objects. The callback
     * only learns whether the remote call returned without throwing.
     */
    @Override
    public void addAndDownloadBookInfo(final List<NetDiscBookInfo> bookInfos,
                                       final ShelfCallback<Boolean> result) {

        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "addAndDownloadBookInfo begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                shelfAgent.addAndDownloadBookInfo(bookInfos);
            }

            @Override
            void onFail(Throwable e) {
                if (result != null)
                    result.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "addAndDownloadBookInfo error", e);
            }

            @Override
            void onSuccess() {
                if (result != null)
                    result.callback(true);
                Debugger.get().printLine(INFO, TAG, "addAndDownloadBookInfo success");
            }
        }.open();
    }

    /**
     * delSrcFiles is passed straight to the agent, which decides whether the source files on disk
     * are removed as well as the shelf entries.
     */
    @Override
    public void deleteBook(final List<ShelfBookId> bookIds, final boolean delSrcFiles, final ShelfCallback<Boolean> result) {
        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "deleteBook begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                shelfAgent.deleteBooks(bookIds, delSrcFiles);
            }

            @Override
            void onFail(Throwable e) {
                if (result != null)
                    result.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "deleteBook error", e);
            }

            @Override
            void onSuccess() {
                if (result != null)
                    result.callback(true);
                Debugger.get().printLine(INFO, TAG, "deleteBook success");
            }
        }.open();
    }

    /**
     * Same as deleteBook, but books are identified by file path instead of ShelfBookId.
     */
    @Override
    public void deleteBookByPath(final List<String> pathnames, final boolean delSrcFiles, final ShelfCallback<Boolean> result) {
        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "deleteBookByPath begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                shelfAgent.deleteBooksByPaths(pathnames, delSrcFiles);
            }

            @Override
            void onFail(Throwable e) {
                if (result != null)
                    result.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "deleteBookByPath error", e);
            }

            @Override
            void onSuccess() {
                if (result != null)
                    result.callback(true);
                Debugger.get().printLine(INFO, TAG, "deleteBookByPath success");
            }
        }.open();
    }

    /**
     * Unlike the other mutating calls, this one reports data rather than a boolean: the moved
     * items as the agent sees them after the move.
     */
    @Override
    public void moveBookToCategory(final List<ShelfBookId> bookIds, final String categoryName,
                                   final ShelfCallback<List<ShelfBookItem>> result) {
        new DkClientRequestSession() {
            // Filled during onSessionTry and handed to the callback on success. It lives on the
            // session object, so each call gets its own list.
            List<ShelfBookItem> bookItems = new LinkedList<>();

            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "moveBookToCategory begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                // The move must come before the query so that the returned items already carry the
                // new category.
                shelfAgent.moveBookToCategory(bookIds, categoryName);
                // The query can yield any ShelfBaseItem subtype. Only ShelfBookItem entries are
                // kept, so other item kinds in the reply are silently dropped from the result.
                List<ShelfBaseItem> items = shelfAgent.queryShelfBookItem(bookIds);
                for (ShelfBaseItem item : items) {
                    if (item instanceof ShelfBookItem)
                        bookItems.add((ShelfBookItem) item);
                }
            }

            @Override
            void onFail(Throwable e) {
                // A fresh empty list is reported rather than bookItems. That way, if the move
                // succeeded but the follow-up query failed part way, the caller never sees a
                // partially filled list.
                if (result != null)
                    result.callback(new LinkedList<ShelfBookItem>());
                Debugger.get().printThrowable(ERROR, TAG, "moveBookToCategory error", e);
            }

            @Override
            void onSuccess() {
                if (result != null)
                    result.callback(bookItems);
                Debugger.get().printLine(INFO, TAG, "moveBookToCategory success");
            }
        }.open();
    }

    /**
     * Both names go to the agent as given; any check for an existing or duplicate name is left to
     * the agent.
     */
    @Override
    public void renameCategory(final String oldName, final String newName, final ShelfCallback<Boolean> result) {
        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "renameCategory begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                shelfAgent.renameCategory(oldName, newName);
            }

            @Override
            void onFail(Throwable e) {
                if (result != null)
                    result.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "renameCategory error", e);
            }

            @Override
            void onSuccess() {
                if (result != null)
                    result.callback(true);
                Debugger.get().printLine(INFO, TAG, "renameCategory success");
            }
        }.open();
    }

    /**
     * On both success and failure the callback receives a list, never null from this client's
     * side. It is empty when the request fails.
     */
    @Override
    public void queryAllBooks(final ShelfCallback<List<ShelfBaseItem>> callback) {

        new DkClientRequestSession() {

            // Starts as an empty list so that onFail has something to report. If getAllBooks
            // throws, the assignment below never happens and the empty list is what the callback
            // gets.
            List<ShelfBaseItem> resultList = new LinkedList<>();

            @Override
            void onSessionTry() throws RemoteException {
                Debugger.get().printLine(INFO, TAG, "queryAllBooks begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                // The reply is unwrapped through getListValue, and the list it returns replaces
                // the initial one rather than being copied into it.
                resultList = shelfAgent.getAllBooks().getListValue();
            }

            @Override
            void onFail(Throwable e) {
                if (callback != null)
                    callback.callback(resultList);
                Debugger.get().printThrowable(ERROR, TAG, "queryAllBooks error", e);
            }

            @Override
            void onSuccess() {
                if (callback != null)
                    callback.callback(resultList);
                Debugger.get().printLine(INFO, TAG, "queryAllBooks success");
            }
        }.open();
    }

    /**
     * Same fallback behaviour as queryAllBooks: on failure the callback gets the initial empty
     * list, because the assignment is skipped when the agent call throws.
     */
    @Override
    public void queryBooks(final List<ShelfBookId> shelfBookIds,
                           final ShelfCallback<List<ShelfBaseItem>> callback) {
        new DkClientRequestSession() {

            List<ShelfBaseItem> resultList = new LinkedList<>();

            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "queryBooks begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                resultList = shelfAgent.queryShelfBookItem(shelfBookIds);
            }

            @Override
            void onFail(Throwable e) {
                if (callback != null)
                    callback.callback(resultList);
                Debugger.get().printThrowable(ERROR, TAG, "queryBooks error", e);
            }

            @Override
            void onSuccess() {
                if (callback != null)
                    callback.callback(resultList);
                Debugger.get().printLine(INFO, TAG, "queryBooks success");
            }
        }.open();
    }

    /**
     * The callback's value is the agent's answer only on success. A failed call is reported as
     * false, so "not purchased" and "could not check" look the same to the caller.
     */
    @Override
    public void checkPurchase(final ShelfBookId bookId, final ShelfCallback<Boolean> resultWrapper) {

        new DkClientRequestSession() {

            // Defaults to false and is set only when the remote call returns. onSuccess reports
            // this field, not a constant true.
            boolean result = false;

            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "checkPurchase begin request");
                result = queryShelfAgent().checkBookPurchased(bookId);
            }

            @Override
            void onFail(Throwable e) {
                if (resultWrapper != null)
                    resultWrapper.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "checkPurchase error", e);
            }

            @Override
            void onSuccess() {
                if (resultWrapper != null)
                    resultWrapper.callback(result);
                Debugger.get().printLine(INFO, TAG, "checkPurchase success");
            }
        }.open();

    }

    /**
     * Only the request to start a download is covered here. Success means the agent accepted the
     * call, not that the download finished.
     */
    @Override
    public void requestDownloadBook(final ShelfBookId bookId, final ShelfCallback<Boolean> resultWrapper) {
        new DkClientRequestSession() {

            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "requestDownloadBook begin request");
                queryShelfAgent().requestDownloadBookItem(bookId);
            }

            @Override
            void onFail(Throwable e) {
                if (resultWrapper != null)
                    resultWrapper.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "requestDownloadBook error", e);
            }

            @Override
            void onSuccess() {
                if (resultWrapper != null)
                    resultWrapper.callback(true);
                Debugger.get().printLine(INFO, TAG, "requestDownloadBook success");
            }
        }.open();
    }

    /**
     * The preload archive must exist as a file before the agent is called, so the copy from app
     * resources happens inside onSessionTry, on the same session as the remote call.
     */
    @Override
    public void loadPreloadBooks(final ShelfCallback<Boolean> resultWrapper) {

        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "loadPreloadBooks begin request");
                // Rewrites the archive on external storage on every call, then hands the agent its
                // absolute path.
                File file = getPreloadBookInfoFile();
                if (file == null) {
                    // A failed copy is turned into a RemoteException. This sends it down the same
                    // onFail path as a remote error, so the callback gets false.
                    throw new RemoteException("preload archive not copied");
                }
                queryShelfAgent().addPreloadBooks(file.getAbsolutePath());
            }

            @Override
            void onFail(Throwable e) {
                if (resultWrapper != null)
                    resultWrapper.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "loadPreloadBooks error", e);
            }

            @Override
            void onSuccess() {
                if (resultWrapper != null)
                    resultWrapper.callback(true);
                Debugger.get().printLine(INFO, TAG, "loadPreloadBooks success");
            }

            // Copies the bundled preload archive to DkHome/book.arch on external storage and
            // returns that file. A FileOutputStream truncates, so each call rewrites the copy from
            // scratch. Copy errors are logged and null is returned, so the agent only receives
            // the path of a complete copy.
            private File getPreloadBookInfoFile() {
                // The target folder is derived from the external storage root, e.g. <external
                // root>/DkHome. It is created if missing, but only one directory level is made.
                File fileDir = new File(Environment.getExternalStorageDirectory(), "DkHome");
                if (!fileDir.exists()) {
                    fileDir.mkdir();
                }
                File distFile = new File(fileDir, "book.arch");
                FileOutputStream out = null;
                boolean copied = false;
                try {
                    // Opening the stream creates or truncates book.arch before any data is
                    // written.
                    out = new FileOutputStream(distFile);
                    // The exact resource id decides which bundled archive is copied. The result is
                    // true only if the resource opened and the copy loop raised no IOException.
                    copied = extractRawResource(out, R.raw.raw__share__preload_books);
                } catch (Exception e) {
                    Debugger.get().printLine(ERROR, TAG, "file not exit");
                } finally {
                    if (out != null) {
                        try {
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                            // A failure while flushing or closing may leave the file incomplete,
                            // so the result is forced to false even if the copy loop itself
                            // succeeded.
                            copied = false;
                            e.printStackTrace();
                        }

                    }
                }
                return copied ? distFile : null;
            }

            // Streams a raw resource into the given output and closes only the input. Closing the
            // output is left to the caller, as getPreloadBookInfoFile does in its finally block.
            private boolean extractRawResource(OutputStream out, int imgFileId) {
                InputStream in = null;
                // Becomes true as soon as the resource opens and is reset to false if any read or
                // write then throws an IOException.
                boolean res = false;
                try {
                    try {
                        in = DkHomeApp.get().getResources().openRawResource(imgFileId);
                        res = true;
                    } catch (Resources.NotFoundException e) {
                        res = false;
                        Debugger.get().printLine(ERROR, TAG, "open raw resource error");
                    }
                    // Copies in 1 MiB chunks. A 2.5 MiB resource, for example, takes three writes
                    // of 1 MiB, 1 MiB and 0.5 MiB, and the loop ends when read returns -1.
                    byte[] buffer = new byte[1024 * 1024];
                    int readBytes = 0;
                    while ((readBytes = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, readBytes);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Debugger.get().printLine(ERROR, TAG, "open raw IO error");
                    res = false;
                } finally {
                    // Errors on closing the input are swallowed, so they never change the returned
                    // result.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Throwable e) {

                        }

                    }
                }
                return res;
            }
        }.open();
    }


    /**
     * The callback receives whatever string the agent returns on success and null on failure,
     * since coverUri is assigned only when the remote call returns.
     */
    @Override
    public void loadBookCover(final ShelfBookId bookId,
                              final ShelfCallback<String> callback) {

        new DkClientRequestSession() {
            // Stays null unless loadBookCover returns, so callers must handle a null cover on both
            // paths.
            String coverUri = null;
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "loadBookCover begin request");
                coverUri = queryShelfAgent().loadBookCover(bookId);
            }

            @Override
            void onFail(Throwable e) {
                if (callback != null)
                    callback.callback(coverUri);
                Debugger.get().printThrowable(ERROR, TAG, "loadBookCover error", e);
            }

            @Override
            void onSuccess() {
                if (callback != null)
                    callback.callback(coverUri);
                Debugger.get().printLine(INFO, TAG, "loadBookCover success");
            }
        }.open();
    }

    /**
     * On success the callback gets the agent's returned flag, stored in mChange, rather than true.
     * On failure it gets false.
     */
    @Override
    public void setTeenagerMode(final boolean teenagerMode,
                                final ShelfCallback<Boolean> resultCallback) {
        new DkClientRequestSession() {

            // Holds the agent's answer between onSessionTry and onSuccess. It starts false, so
            // false is also what a failed request reports.
            boolean mChange = false;

            @Override
            void onSessionTry() throws RemoteException {
                Debugger.get().printLine(INFO, TAG, "setTeenagerMode begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                mChange = shelfAgent.setTeenagerMode(teenagerMode);
            }

            @Override
            void onFail(Throwable e) {
                if (resultCallback != null)
                    resultCallback.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "setTeenagerMode error", e);
            }

            @Override
            void onSuccess() {
                if (resultCallback != null)
                    resultCallback.callback(mChange);
                Debugger.get().printLine(INFO, TAG, "setTeenagerMode success");
            }
        }.open();
    }

    /**
     * Asks the agent to set up its shelf storage. The callback value shows only whether initShelf
     * returned without throwing.
     */
    @Override
    public void initShelfDataBase(final ShelfCallback<Boolean> resultCallback) {
        new DkClientRequestSession() {
            @Override
            void onSessionTry() throws RemoteException {
                Debugger.get().printLine(INFO, TAG, "initShelfDataBase begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                shelfAgent.initShelf();
            }

            @Override
            void onFail(Throwable e) {
                // This path reports false, so the callback can tell whether initShelf
                // succeeded.
                if (resultCallback != null)
                    resultCallback.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "initShelfDataBase error", e);
            }

            @Override
            void onSuccess() {
                if (resultCallback != null)
                    resultCallback.callback(true);
                Debugger.get().printLine(INFO, TAG, "initShelfDataBase success");
            }
        }.open();
    }

    /**
     * The remote call made here is releaseFonts. Success only means that call returned without
     * throwing.
     */
    @Override
    public void loadFonts(final ShelfCallback<Boolean> resultCallback) {
        new DkClientRequestSession() {

            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                Debugger.get().printLine(INFO, TAG, "loadFonts begin request");
                queryShelfAgent().releaseFonts();
            }

            @Override
            void onFail(Throwable e) {
                if (resultCallback != null)
                    resultCallback.callback(false);
                Debugger.get().printThrowable(ERROR, TAG, "loadFonts error", e);
            }

            @Override
            void onSuccess() {
                if (resultCallback != null)
                    resultCallback.callback(true);
                Debugger.get().printLine(INFO, TAG, "loadFonts success");
            }
        }.open();
    }

    /**
     * Passes the list of file entries to the agent, times the call, and reports the agent's own
     * boolean result.
     */
    @Override
    public void syncBooksFromPath(final List<String> fileInfos,
                                  final ShelfCallback<Boolean> resultCallback) {

        new DkClientRequestSession() {

            // Defaults to false; onFail reports this field, which is still false when the agent
            // call threw before assigning it.
            boolean result = false;
            @Override
            void onSessionTry() throws ExecutionException, InterruptedException, RemoteException {
                // Wall-clock timing of the agent call alone, logged in milliseconds; e.g. a start
                // at 1000 and an end at 1350 logs time = 350.
                long beginTime = System.currentTimeMillis();
                Debugger.get().printLine(INFO, TAG, "syncBooksFromSDCard begin request");
                IShelfAgent shelfAgent = queryShelfAgent();
                result = shelfAgent.syncBookFileToShelfByMap(fileInfos);
                long cost = System.currentTimeMillis() - beginTime;
                Debugger.get().printLine(INFO, TAG, "syncBooksFromSDCard time = " + cost);
            }

            @Override
            void onFail(Throwable e) {
                // Log lines for this request use two names, syncBooksFromSDCard around the call
                // and addBooksFromPath for the outcome, so search for both when reading logs.
                if (resultCallback != null)
                    resultCallback.callback(result);
                Debugger.get().printThrowable(ERROR, TAG, "addBooksFromPath error", e);
            }

            @Override
            void onSuccess() {
                if (resultCallback != null)
                    resultCallback.callback(result);
                Debugger.get().printLine(INFO, TAG, "addBooksFromPath success" + result);
            }
        }.open();
    }

    /**
     * Looks up the shelf agent through the service binding on every call instead of caching it.
     * Each request therefore uses whatever interface the binding holds at that moment, and any
     * RemoteException raised here ends up in that session's onFail.
     */
    protected IShelfAgent queryShelfAgent() throws RemoteException {
        return mBinding.getInterface().getShelfAgent();
    }
}
