/*
 * Implements the EPUB book type of the bookshelf: it opens books into an EpubDocument, supplies
 * that document with certificates, cached pagination and individual resources, and keeps serial
 * chapters and linear (OPF-based) packages downloaded. Linear books keep chapters and media as
 * content-addressed files inside a reference-counted virtual file system. Resources are pulled on
 * demand through one shared FutureTask per resource, or in bulk by LinearDownloadTask, which fans
 * downloads out over up to 20 pooled threads. Serial books keep one file per chapter in the book
 * directory, tracked by a lazily rebuilt file-name map. DRM state flows through updateDrmInfo,
 * which may fetch a cloud manifest, a time certificate or a helper-issued certificate before
 * posting its callback to the main thread, and getOpenParams turns the stored certificate into the
 * parameters the document opens with.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileAlreadyExistsException;
import com.evlerio.core.io.FileInputStream;
import com.evlerio.core.io.FileOutputStream;
import com.evlerio.core.io.FileSystem;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.io.OutputException;
import com.evlerio.core.io.VirtualFileSystem;
import com.evlerio.core.net.OutputProgress;
import com.evlerio.core.net.http.HttpConfig;
import com.evlerio.core.net.http.HttpUtils;
import com.evlerio.core.sys.Coming;
import com.evlerio.core.sys.CurrentThread;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.ad.MimoAdManager;
import com.evlerio.reader.domain.cloud.DkCloudBookManifest;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkUserPurchasedBooksManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.dkfree.DkFreeBookChecker;
import com.evlerio.reader.domain.document.DocOpenParams;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.FindTextResult;
import com.evlerio.reader.domain.document.epub.DdEpubParams;
import com.evlerio.reader.domain.document.epub.DkFeature;
import com.evlerio.reader.domain.document.epub.EpubChapterItem;
import com.evlerio.reader.domain.document.epub.EpubDocument;
import com.evlerio.reader.domain.document.epub.EpubDocumentCallback;
import com.evlerio.reader.domain.document.epub.EpubDocumentListener;
import com.evlerio.reader.domain.document.epub.EpubDrmParams;
import com.evlerio.reader.domain.document.epub.EpubIncParams;
import com.evlerio.reader.domain.document.epub.EpubLayoutParams;
import com.evlerio.reader.domain.document.epub.EpubManifest;
import com.evlerio.reader.domain.document.epub.EpubOpenParams;
import com.evlerio.reader.domain.document.epub.EpubResource;
import com.evlerio.reader.domain.document.epub.EpubResourceDescriptor;
import com.evlerio.reader.domain.document.epub.EpubResourceStream;
import com.evlerio.reader.domain.provider.BookshelfHelper;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkLimitStoreCertification;
import com.evlerio.reader.domain.store.DkStoreBookCategory;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreBookDetailInfo;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.DkStoreBookUuid;
import com.evlerio.reader.domain.store.DkStoreCategory;
import com.evlerio.reader.domain.store.DkStoreCertification;
import com.evlerio.reader.domain.store.DkStoreOrderService;
import com.evlerio.reader.monitor.FetchChapterMonitor;
import com.evlerio.reader.statistic.UmengManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

public class EpubBook extends DkBook {
    /**
     * Sizes the permit semaphore of LinearDownloadTask, so at most this many resource downloads
     * are in flight at once. It also doubles as the HTTP retry count when Wi-Fi is connected;
     * otherwise 10 retries are used.
     */
    private static final int MAX_LINEAR_DOWNLOAD_THREADS = 20;
    /**
     * Buffer size handed to every HttpConfig in this class: 128 × 1024 = 131072 bytes.
     */
    private static final int HTTP_BUFFER_SIZE = 128 * 1024;

    /**
     * Callback the EpubDocument uses while opening and laying out the book. It routes certificate
     * repair, resource lookup, pagination caching and open-parameter queries back into the owning
     * EpubBook. openBook creates one instance per opened document.
     */
    private class EpubDocumentCallbackImpl implements EpubDocumentCallback {
        private final OpenBookDialog mOpenDialog;
        /**
         * Run by queryOpenParams only when the book cannot yet produce open parameters, giving the
         * caller one chance to prepare the book before getOpenParams is asked a second time.
         */
        private final Book.QueryOpenParamCallBack mPrepareBookRunnalble;

        public EpubDocumentCallbackImpl(OpenBookDialog dialog, Book.QueryOpenParamCallBack prepareBookRunnable) {
            mOpenDialog = dialog;
            mPrepareBookRunnalble = prepareBookRunnable;
        }

        /**
         * Refreshes the DRM state through updateDrmInfo and returns the certificate parts found
         * afterwards. The calling worker thread blocks on the Coming until updateDrmInfo runs the
         * runnable. A book whose refreshed parameters are not EpubDrmParams yields an empty array,
         * not null.
         */
        @Override
        public byte[][] repairCert() {
            // Refused on the main thread: updateDrmInfo delivers its runnable through MainThread,
            // and this method waits for that runnable, so blocking the main thread here could
            // never complete.
            if (MainThread.is()) {
                return null;
            }

            final Coming<byte[][]> cert = new Coming<byte[][]>();
            updateDrmInfo(new Runnable() {
                @Override
                public void run() {
                    EpubOpenParams params = getOpenParams();
                    if (params instanceof EpubDrmParams) {
                        EpubDrmParams drmParams = (EpubDrmParams) params;
                        cert.receive(drmParams.mCertParts);
                    } else
                        cert.receive(new byte[0][]);
                }
            });

            return cert.get();
        }

        @Override
        public BookType getBookType() {
            return EpubBook.this.getBookType();
        }

        @Override
        public EpubResource getResource(EpubResourceDescriptor desc, boolean lowQuality) {
            return EpubBook.this.findResource(desc, lowQuality);
        }

        @Override
        public byte[][] queryCert(String certUri) {
            return null;
        }

        /**
         * Caches one pagination result as a new typesetting row. The row is tagged with everything
         * restorePaginationResult checks before reuse: kernel version, layout parameters, the book
         * file's size and modification time, and the content digest. The long[][] is stored as a
         * Java-serialized blob. Rows are appended and never replaced, so several layouts of one
         * book can coexist. Any failure skips setTransactionSuccessful, so endTransaction rolls
         * the insert back and the method returns without reporting it.
         */
        @Override
        public void savePaginationResult(EpubDocument document, String contentDigest, EpubLayoutParams layoutParams, long[][] pagination) {
            File bookFile = getBookFile();
            BookshelfContext context = getBookshelfContext();
            ManagedDatabase db = context.getBookCacheDb();
            try {
                // The bookshelf lock is taken before the transaction begins and released only
                // after it ends. restorePaginationResult takes the two in the same order.
                context.lockBookshelf();
                db.beginTransaction();
                try {
                    ContentValues values = new ContentValues();
                    values.put("book_id", getItemId());
                    values.put("kernel_version", ReaderEnv.get().getKernelVersion());
                    values.put("layout_params", layoutParams.toString());
                    values.put("file_size", bookFile.length());
                    values.put("modified_date", bookFile.lastModified());
                    values.put("content_digest", contentDigest);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);
                    oos.writeObject(pagination);
                    values.put("pagination_result", baos.toByteArray());
                    db.insert("typesetting", null, values);
                    db.setTransactionSuccessful();
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            } finally {
                context.unlockBookshelf();
            }
        }

        /**
         * Looks for a cached pagination for the current digest and layout, scanning the book's
         * rows from newest to oldest. A row can be stale: its recorded size or modification time
         * no longer matches the book file (checked only when the book is not a directory), its
         * kernel version differs, or its digest differs. A stale row deletes every typesetting row
         * of the book and returns null. A row with the same digest but different or unparsable
         * layout parameters is skipped in favour of older rows. Running out of rows returns null
         * without deleting anything.
         */
        @Override
        public long[][] restorePaginationResult(EpubDocument document, String contentDigest, EpubLayoutParams layoutParams) {
            File bookFile = getBookFile();
            BookshelfContext context = getBookshelfContext();
            ManagedDatabase db = context.getBookCacheDb();
            try {
                context.lockBookshelf();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s = \"%s\"", "typesetting", "book_id", "" + getItemId()), null);
                    // Positions past the last row, so the first moveToPrevious lands on the newest
                    // row written by savePaginationResult.
                    cursor.moveToPosition(cursor.getCount());
                    while (true) {
                        boolean needdelete = false;
                        if (cursor.moveToPrevious()) {
                            long _fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                            long _modifiedDate = cursor.getLong(cursor.getColumnIndex("modified_date"));
                            String kernelVersion = cursor.getString(cursor.getColumnIndex("kernel_version"));
                            String _contentDigest = (cursor.isNull(cursor.getColumnIndex("content_digest"))) ? ("") : (cursor.getString(cursor.getColumnIndex("content_digest")));
                            if (!bookFile.isDirectory() && (_fileSize != bookFile.length() || _modifiedDate != bookFile.lastModified()) || !kernelVersion.equals(ReaderEnv.get().getKernelVersion())) {
                                needdelete = true;
                            } else if (TextUtils.equals(_contentDigest, contentDigest)) {
                                EpubLayoutParams _lp = EpubLayoutParams.valueOf(cursor.getString(cursor.getColumnIndex("layout_params")));
                                if (_lp == null || !layoutParams.equals(_lp)){
                                    // Same content but another layout: keep walking back to older
                                    // rows, which may hold this layout.
                                    continue;
                                }

                                byte[] data = cursor.getBlob(cursor.getColumnIndex("pagination_result"));
                                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                                ObjectInputStream ois = new ObjectInputStream(bais);
                                try {
                                    // A blob that cannot be deserialized yields null, and its row
                                    // is left in place.
                                    return (long[][]) ois.readObject();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    return null;
                                }
                            } else{ // digest不匹配
                                needdelete = true;
                            }
                        }

                        if (needdelete) {
                            db.beginTransaction();
                            try {
                                // Removes all rows of the book, not only the mismatching one, so
                                // the next savePaginationResult starts from an empty cache for
                                // this book.
                                db.execSQL(String.format("DELETE FROM %s WHERE %s = \"%s\"", "typesetting", "book_id", "" + getItemId()));
                                db.setTransactionSuccessful();
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            } finally {
                                db.endTransaction();
                            }
                        }
                        return null;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } finally {
                context.unlockBookshelf();
            }

            return null;
        }

        /**
         * Supplies the document with its open parameters. The book file is materialised first;
         * failures are ignored so that getOpenParams can still report null. A serial book opened
         * without new DRM parameters may be missing its first chapter; that chapter is then pulled
         * synchronously, so the manifest built by getOpenParams has at least that chapter's file.
         * If parameters are still unavailable, the prepare callback runs once and getOpenParams is
         * asked again, and the result may still be null.
         */
        @Override
        public DocOpenParams queryOpenParams(DocOpenParams newDrmParams) {
            try {
                ensureBookFileExists();
            } catch (Throwable throwable) {
            }

            if (getBookType() == BookType.SERIAL) {
                try {
                    String[] chapters = ensureSerialChapterInfo();
                    if (newDrmParams == null && chapters.length > 0 && !isSerialChapterAvailable(chapters[0])) {
                        // A zero-permit semaphore turns the asynchronous pullSerialChapters into a
                        // blocking call. acquire waits until the completion callback releases a
                        // permit, whatever the pull outcome.
                        final Semaphore semaphore = new Semaphore(0);
                        pullSerialChapters(Arrays.asList(new String[]{chapters[0]}), new ParamRunnable<Map<String, PullFileResult>>() {
                            @Override
                            public void run(Map<String, PullFileResult> m) {
                                semaphore.release();
                            }
                        });
                        semaphore.acquire();
                    }
                } catch (Throwable throwable) {
                }
            }

            EpubOpenParams params = getOpenParams();
            if (null == params) {
                if (null != mPrepareBookRunnalble) {
                    mPrepareBookRunnalble.onQuery();
                }
                params = getOpenParams();
            }

            return params;
        }
    }

    /**
     * Random-access reader over one resource file inside the resource bundle, handed to the
     * document through EpubResourceImpl.getStream. Every read seeks explicitly, so reads at
     * arbitrary positions do not depend on one another.
     */
    private class EpubResourceStreamImpl implements EpubResourceStream {
        private final FileInputStream mFileStream;
        private final boolean mLowQuality;

        public EpubResourceStreamImpl(FileSystem fileSystem, String path, boolean lowQuality) throws IOException {
            mFileStream = fileSystem.openInputFile(path);
            mLowQuality = lowQuality;
        }

        /**
         * Used by clone. The file stream is cloned as well, so the copy keeps its own position
         * apart from this instance.
         */
        public EpubResourceStreamImpl(EpubResourceStreamImpl other) {
            mFileStream = other.mFileStream.clone();
            mLowQuality = other.mLowQuality;
        }

        @Override
        public EpubResourceStream clone() {
            return new EpubResourceStreamImpl(this);
        }

        /**
         * Fills the buffer from the given file position in chunks of at most 8192 bytes. It stops
         * when buffer.remaining() bytes are read, the file ends or a read fails. For example,
         * 20000 remaining bytes are read as 8192, 8192 and 3616. The return value is the count
         * actually stored, so a short count signals end of file or a failed read; no exception
         * leaves this method.
         */
        @Override
        public int read(ByteBuffer buffer, long position) {
            byte[] b = new byte[8192];
            long finalPos = position + buffer.remaining();
            long curPos = position;

            while (curPos < finalPos) {
                int len = (int) Math.min(finalPos - curPos, b.length);
                try {
                    mFileStream.seek(curPos);
                    int n = mFileStream.read(b, 0, len);
                    // A zero or negative count means end of file. Stopping here keeps the loop
                    // from spinning when the file is shorter than finalPos.
                    if (n <= 0) {
                        break;
                    }
                    buffer.put(b, 0, n);
                    curPos += n;
                } catch (Throwable t) {
                    break;
                }
            }

            return (int) (curPos - position);
        }

        @Override
        public boolean isOpen() {
            return mFileStream.isOpen();
        }

        @Override
        public boolean isLowQuality() {
            return mLowQuality;
        }

        @Override
        public long getLength() {
            return mFileStream.getFileLength();
        }

        @Override
        public void close() {
            try {
                mFileStream.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * One resource of a linear book, in either normal or low quality, bound to a content-addressed
     * file URI in the resource bundle. findResource keeps a single instance per file URI. Every
     * caller pulling the same resource therefore shares mPullingTask, and a running download is
     * joined rather than repeated.
     */
    private class EpubResourceImpl implements EpubResource {
        private final String mFileUri;
        private final EpubResourceDescriptor mDesc;
        private final boolean mLowQuality;
        /**
         * Holds the current download task. pull swaps a finished task for a fresh one so a failed
         * download can be retried, while waitForAvailable waits on whichever task is current.
         */
        private final AtomicReference<FutureTask<Pair<Integer, Long>>> mPullingTask =
                new AtomicReference<FutureTask<Pair<Integer, Long>>>();
        /**
         * Only ever changes from false to true. Once set, isAvailable stops consulting the file
         * system.
         */
        private boolean mAvailable = false;

        public EpubResourceImpl(String fileUri, EpubResourceDescriptor desc, boolean lowQuality) {
            mFileUri = fileUri;
            mDesc = desc;
            mLowQuality = lowQuality;
            mPullingTask.set(newPullingTask());
        }

        public String getFileUri() {
            return mFileUri;
        }

        /**
         * Runs the download on the calling thread, or joins one already running elsewhere. It
         * returns 1 when the resource was already present or another thread's run produced it, and
         * 0 when this thread downloaded it. Any other value is the task's error code.
         * FutureTask.run executes the callable at most once, so concurrent callers of the same
         * task block in get and then see a thread id that is not their own.
         */
        public int pull() throws ExecutionException, InterruptedException {
            if (isAvailable()) {
                return 1;
            }

            FutureTask<Pair<Integer, Long>> task = mPullingTask.get();
            // A completed FutureTask cannot run again, so it is replaced. compareAndSet lets only
            // one of several racing callers install the replacement; all of them then use whatever
            // task is current.
            if (task.isDone()) {
                mPullingTask.compareAndSet(task, newPullingTask());
                task = mPullingTask.get();
            }
            task.run();

            Pair<Integer, Long> result = task.get();
            int error = result.first;
            long threadId = result.second;
            if (error == 0) {
                // Only the thread that actually ran the download reports a fresh result.
                if (CurrentThread.get().getId() == threadId) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return error;
            }
        }

        /**
         * Waits for the current pulling task and then reports availability. An interrupt, whether
         * already pending or raised while waiting, propagates as InterruptedException. Failures of
         * the task itself are swallowed and answered by checking the file again.
         */
        public boolean waitForAvailable() throws InterruptedException {
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            if (isAvailable()) {
                return true;
            }

            try {
                FutureTask<Pair<Integer, Long>> task = mPullingTask.get();
                // If nobody has run this task yet, get blocks until some thread runs it through
                // pull.
                task.get();
                return isAvailable();
            } catch (InterruptedException e) {
                throw e;
            } catch (Throwable t) {
                return isAvailable();
            }
        }

        @Override
        public String getResourceUri() {
            return (mLowQuality ? mDesc.lowQualityUri : mDesc.resourceUri);
        }

        @Override
        public int getResourceSize() {
            return (int) (mLowQuality ? mDesc.lowQualitySize : mDesc.resourceSize);
        }

        @Override
        public String getMd5() {
            return (mLowQuality ? mDesc.lowQualityMd5 : mDesc.resourceMd5);
        }

        @Override
        public EpubResourceDescriptor getDescriptor() {
            return mDesc;
        }

        /**
         * True whenever the descriptor has a normal-quality URI, even for a low-quality instance.
         * listUnboundResources keeps only such resources as download candidates.
         */
        @Override
        public boolean isUnbound() {
            return (!TextUtils.isEmpty(mDesc.resourceUri));
        }

        /**
         * A negative answer is recomputed through checkAvailable on every call, which touches the
         * file system; a positive one is cached.
         */
        @Override
        public boolean isAvailable() {
            if (mAvailable) {
                return mAvailable;
            }
            if (checkAvailable()) {
                mAvailable = true;
            }
            return mAvailable;
        }

        @Override
        public boolean isLowQuality() {
            return mLowQuality;
        }

        @Override
        public boolean hasDrm() {
            return mDesc.hasDrm;
        }

        /**
         * Returns the instance of the other quality through findResource, so it is shared. Asking
         * for low quality when the descriptor has no low-quality URI gives null.
         */
        @Override
        public EpubResource getAlternative() {
            return findResource(mDesc, !mLowQuality);
        }

        /**
         * Opens a new stream over mFileUri on every call. Returns null when the resource is
         * missing or the bundle cannot open it, so callers must check.
         */
        @Override
        public EpubResourceStream getStream() {
            if (!isAvailable()) {
                return null;
            }

            try {
                FileSystem fileSystem = resourceBundle();
                return new EpubResourceStreamImpl(fileSystem, mFileUri, mLowQuality);
            } catch (Throwable t) {
                return null;
            }
        }

        /**
         * Builds the download job run by pull. It writes to a temporary file named mFileUri plus
         * "!", verifies it, and only then renames it to mFileUri, so this task gives the final
         * name only to verified content. The callable returns the error code paired with the id of
         * the thread that ran it. The codes are 1 when already present or placed by another
         * writer, 0 when downloaded now, 1006 for a write or rename failure, 1007 for a size
         * mismatch, 1008 for a digest mismatch, and 1000 for any other failure.
         */
        private FutureTask<Pair<Integer, Long>> newPullingTask() {
            return new FutureTask<Pair<Integer, Long>>(new Callable<Pair<Integer, Long>>() {
                @Override
                public Pair<Integer, Long> call() throws Exception {
                    int err = -1;
                    long threadId = CurrentThread.get().getId();

                    // The file may already be present from an earlier run or another writer.
                    // Returning 1 lets pull report it as not downloaded by this thread.
                    if (checkAvailable()) {
                        err = 1;
                        mAvailable = true;
                        return new Pair<Integer, Long>(err, threadId);
                    }

                    String uri = (mLowQuality ? mDesc.lowQualityUri : mDesc.resourceUri);
                    String tmpFileName = null;
                    FileSystem fileSystem = resourceBundle();
                    try {
                        tmpFileName = mFileUri + "!";
                        try {
                            // Preallocates the temporary file at the expected size. A file left by
                            // an earlier attempt is reused instead of failing.
                            fileSystem.createFile(tmpFileName, mLowQuality ? mDesc.lowQualitySize : mDesc.resourceSize);
                        } catch (FileAlreadyExistsException e) {
                        }
                        // 20 retries (MAX_LINEAR_DOWNLOAD_THREADS) on Wi-Fi, otherwise 10.
                        int maxRetryCount = NetworkMonitor.get().isWifiConnected() ? MAX_LINEAR_DOWNLOAD_THREADS : 10;
                        FileOutputStream fileStream = fileSystem.openOutputFile(tmpFileName);
                        try {
                            HttpUtils.saveDataToStream(uri, fileStream, new HttpConfig()
                                    .maxRetryCount(maxRetryCount)
                                    .bufferSize(HTTP_BUFFER_SIZE));
                        } finally {
                            fileStream.close();
                        }
                        FileInputStream fs = fileSystem.openInputFile(tmpFileName);
                        // The finished temporary file is read back from the bundle to compute its
                        // MD5, so the check covers what was stored, not the bytes as received.
                        String mdc = DigestUtils.sum(fs, "md5");
                        fs.close();
                        long size = mLowQuality ? mDesc.lowQualitySize : mDesc.resourceSize;
                        String md5 = mLowQuality ? mDesc.lowQualityMd5 : mDesc.resourceMd5;
                        boolean sizeok = (size == fs.getFileLength());
                        // The digest is compared only when the size already matches, and it only
                        // has to start with the expected value. A descriptor holding a shortened
                        // digest prefix therefore still matches.
                        boolean md5ok = sizeok && mdc.startsWith(md5);
                        if (md5ok) {
                            // When the rename fails, the resource may have been placed by another
                            // writer in the meantime. checkAvailable detects that case, and it is
                            // reported as 1.
                            if (!fileSystem.moveFile(tmpFileName, mFileUri)) {
                                if (checkAvailable()) {
                                    err = 1;
                                } else {
                                    err = 1006;
                                    Debugger.get().printStackTrace(LogLevel.ERROR, "epub-l", "fail to download the resource " + uri);
                                }
                            } else {
                                err = 0;
                            }
                        } else if (!sizeok) {
                            err = 1007;
                            Debugger.get().printLine(LogLevel.ERROR, "epub-l", "fail to download the resource %s(size error: %s!=%s)",
                                    uri, fs.getFileLength(), size);
                            DkReporter.get().logBookBadMd5(EpubBook.this, mDesc.packUri, md5, mdc);
                        } else {
                            err = 1008;
                            Debugger.get().printLine(LogLevel.ERROR, "epub-l", "fail to download the resource %s(md5 error: %s!=%s)",
                                    uri, mdc, md5);
                            DkReporter.get().logBookBadMd5(EpubBook.this, mDesc.packUri, md5, mdc);
                        }
                    } catch (OutputException outputException) {
                        err = 1006;
                        Debugger.get().printThrowable(LogLevel.ERROR, "epub-l", "fail to download the resource " + uri, outputException);
                    } catch (Throwable throwable) {
                        err = 1000;
                        Debugger.get().printThrowable(LogLevel.ERROR, "epub-l", "fail to download the resource " + uri, throwable);
                    } finally {
                        // The temporary file is removed on every path. After a successful rename
                        // it no longer exists, so only failed attempts leave something to delete.
                        if (!TextUtils.isEmpty(tmpFileName)) {
                            if (fileSystem.fileExists(tmpFileName)) {
                                fileSystem.deleteFile(tmpFileName);
                            }
                        }
                    }
                    // Both the fresh download and the already-present case mark the resource
                    // available, so later isAvailable calls skip the file-system check.
                    if (err == 0 || err == 1) {
                        mAvailable = true;
                    }

                    return new Pair<Integer, Long>(err, threadId);
                }
            });
        }

        /**
         * Decides whether mFileUri exists in the bundle. A missing bundle or an empty
         * normal-quality URI means unavailable. The exact file may be missing while a file with
         * the same name before the '#' exists. That file is then renamed to carry "#md5=" and the
         * first four hex digits of its own MD5, and the check succeeds only if the renamed path
         * now equals mFileUri.
         */
        private boolean checkAvailable() {
            FileSystem fileSystem = resourceBundle();
            if (fileSystem == null) {
                return false;
            }

            if (TextUtils.isEmpty(mDesc.resourceUri)) {
                return false;
            }

            if (!fileSystem.fileExists(mFileUri)) {
                String origFile = mFileUri.substring(0, mFileUri.indexOf('#'));
                if (fileSystem.fileExists(origFile)) {
                    try {
                        FileInputStream fs = fileSystem.openInputFile(origFile);
                        String mdc = DigestUtils.sum(fs, "md5");
                        fs.close();
                        fileSystem.moveFile(origFile, origFile + "#md5=" + mdc.substring(0, Math.min(4, mdc.length())));
                        if (fileSystem.fileExists(mFileUri)) {
                            return true;
                        }
                    } catch (Throwable t) {
                    }
                }

                return false;
            }

            return true;
        }
    }

    /**
     * One chapter of a serial book as listed by the manifest. The chapter file is named id, or
     * id.sha1 when a sha1 is known, and the constructor looks for it once. The path "/" marks a
     * chapter whose file was missing at that moment, and isEmpty reports exactly that case.
     */
    private class EpubChapterItemImpl implements EpubChapterItem {
        private final String mChapterId;
        private final String mChapterName;
        private final String mChapterPath;
        private final String mChapterSha1;

        public EpubChapterItemImpl(String id, String name, String sha1) {
            mChapterId = id;
            mChapterName = name;
            mChapterSha1 = sha1;
            String fileName = !TextUtils.isEmpty(sha1) ? id + "." + sha1 : id;
            Optional<ConcurrentHashMap<String, String>> chapterFiles = serialChapterFileMap();
            // When the chapter file map is ready, it answers from memory. While a rebuild is still
            // pending (no value yet), the disk is checked directly.
            if (chapterFiles.hasValue() ? chapterFiles.getValue().containsKey(fileName) :
                    new File(EpubBook.this.getBookPath(), fileName).exists()) {
                mChapterPath = fileName;
            } else {
                mChapterPath = "/";
            }
        }

        @Override
        public String getItemId() {
            return mChapterId;
        }

        @Override
        public String getItemName() {
            return mChapterName;
        }

        @Override
        public String getItemPath() {
            return mChapterPath;
        }

        @Override
        public boolean isEmpty() {
            return TextUtils.equals(mChapterPath, "/");
        }

        @Override
        public String getItemSha1() {
            return mChapterSha1;
        }
    }

    /**
     * Snapshot of a serial book's chapter list, built each time getOpenParams runs. The chapter
     * array holds flat id/name pairs, and sha1 entries line up with the chapter index. For
     * example, {"c1","Intro","c2","Two"} with sha1s {"ab"} gives chapter c1 with sha1 ab and
     * chapter c2 with an empty sha1.
     */
    private class EpubManifestImpl implements EpubManifest {
        private final ArrayList<EpubChapterItemImpl> mChapterItems = new ArrayList<EpubChapterItemImpl>();
        private final String[] mSerialChapters;
        private final String[] mSerialSha1s;

        public EpubManifestImpl() {
            BookshelfContext context = getBookshelfContext();
            try {
                // Both arrays are read under the same item lock, so they come from one state of
                // the book.
                context.lockBookshelfItem(getItemId());
                mSerialChapters = serialChapters();
                mSerialSha1s = serialSha1s();
            } finally {
                context.unlockBookshelfItem(getItemId());
            }

            if (isSerial()) {
                isCmBook();
            }

            mChapterItems.ensureCapacity(mSerialChapters.length / 2);
            for (int i = 0; i < mSerialChapters.length; i += 2) {
                int idx = i / 2;
                String id = mSerialChapters[i];
                String name = mSerialChapters[i + 1];

                String sha1 = "";
                if (idx < mSerialSha1s.length) sha1 = mSerialSha1s[idx];
                mChapterItems.add(new EpubChapterItemImpl(id, name, sha1));
            }
        }

        @Override
        public int getChapterCount() {
            return mChapterItems.size();
        }

        @Override
        public EpubChapterItem getChapterItem(int i) {
            return mChapterItems.get(i);
        }

        /**
         * Returns 0 for the same manifest. It returns 2 when either backing array is a different
         * object, as happens after a new chapter list or new sha1s are set. It returns 1 when the
         * arrays are shared but some chapter's file has appeared or disappeared between the two
         * snapshots. Sharing the same arrays also means both item lists have the same length,
         * which the loop relies on when indexing the other manifest.
         */
        @Override
        public int compare(EpubManifest other) {
            if (this == other) {
                return 0;
            }

            EpubManifestImpl manifest = (EpubManifestImpl) other;
            if (mSerialChapters != manifest.mSerialChapters || mSerialSha1s != manifest.mSerialSha1s) {
                return 2;
            }

            for (int i = 0; i < mChapterItems.size(); ++i) {
                EpubChapterItemImpl ch1 = mChapterItems.get(i);
                EpubChapterItemImpl ch2 = manifest.mChapterItems.get(i);
                if (ch1.isEmpty() != ch2.isEmpty()) {
                    return 1;
                }
            }

            return 0;
        }
    }


    /**
     * Cache of the file names in the serial book directory. null means nothing has been requested
     * since the last invalidation. An Optional without a value means a rebuild is queued but not
     * finished, and callers then fall back to File.exists.
     */
    private Optional<ConcurrentHashMap<String, String>> mSerialChapterFileMap = null;
    /**
     * One EpubResourceImpl per content-addressed file URI, filled by findResource and cleared when
     * the last resource-bundle reference is released.
     */
    private final ConcurrentHashMap<String, EpubResourceImpl> mResMap = new ConcurrentHashMap<String, EpubResourceImpl>();
    /**
     * Lazily built list of resources that have a download URI. It stays null until
     * listUnboundResources first caches a list, and it is reset together with the bundle.
     */
    private ArrayList<EpubResourceImpl> mUnboundResList = null;
    /**
     * The mounted resource bundle of a linear book. It is non-null only while mResBundleRefs is
     * above zero.
     */
    private FileSystem mResBundle = null;
    /**
     * Count of outstanding acquireResourceBundle calls; each one must be matched by
     * releaseResourceBundle.
     */
    private int mResBundleRefs = 0;
    private Object mResBundleLock = new Object();

    /**
     * Bulk download task of a linear book. doSyncDownloadTask replaces it once finished and
     * cancels it when the download flags ask for that.
     */
    private LinearDownloadTask mLinearDownloadTask = null;

    /**
     * Consulted once per requested chapter in pullSerialChapters: either the chapter gets result
     * 1009 at once, or countDown is called for it.
     */
    private final DkFreeBookChecker mDkFreeBookChecker = new DkFreeBookChecker();

    /**
     * Checks DkFeature ordinals. It returns true for no arguments, or when every ordinal names a
     * linearizable feature. An ordinal outside the enum makes the array access throw, which gives
     * false. For example, checkLinearizable() is true and checkLinearizable(-1) is false.
     */
    public static final boolean checkLinearizable(int... args) {
        if (args.length < 1) {
            return true;
        }

        for (int arg : args) {
            try {
                if (!DkFeature.values()[arg].isLinearizable()) {
                    return false;
                }
            } catch (Throwable t) {
                return false;
            }
        }

        return true;
    }

    protected EpubBook(BookshelfContext context, long id, BookPackageType packageType, BookType type, BookState state, boolean creating, boolean bind) {
        super(context, id, packageType, type, state, creating, bind);
    }

    protected EpubBook(BookshelfContext context, Cursor c) {
        super(context, c);
    }

    /**
     * For EPUB_OPF packages, keeps the linear download task in step with the download flags, under
     * the item lock after init reloads state. Empty info or flag 128 cancels the task. When bits 1
     * and 2 are not both set, any of the bits in 112 (16, 32, 64) also cancels. Otherwise the task
     * is reused if unfinished, or recreated, and queued. When both 1 and 2 are set, nothing
     * changes. Tasks are scheduled after the lock is released. Other package types use the base
     * behaviour.
     */
    @Override
    protected void doSyncDownloadTask(BookDownloadInfo downloadInfo) {
        if (mPackageType == BookPackageType.EPUB_OPF) {
            BookshelfContext context = getBookshelfContext();
            try {
                context.lockBookshelfItem(getItemId());
                init();

                if (downloadInfo.isEmpty() || downloadInfo.hasAnyFlag(128)) {
                    if (null != mLinearDownloadTask) {
                        mLinearDownloadTask.cancel(true);
                        mLinearDownloadTask = null;
                    }
                } else if (!downloadInfo.hasAllFlags(3)) {
                    if (downloadInfo.hasAnyFlag(112)) {
                        if (null != mLinearDownloadTask) {
                            mLinearDownloadTask.cancel(true);
                            mLinearDownloadTask = null;
                        }
                    } else {
                        // An unfinished task is queued again rather than duplicated; a finished
                        // one cannot run again, so it is recreated.
                        if (null == mLinearDownloadTask || mLinearDownloadTask.isDone()) {
                            mLinearDownloadTask = new LinearDownloadTask(downloadInfo);
                        }
                        mPendingTaskList.add(mLinearDownloadTask);
                    }
                }
            } finally {
                context.unlockBookshelfItem(getItemId());
            }
            context.scheduleTasks(this, System.currentTimeMillis());
        } else {
            super.doSyncDownloadTask(downloadInfo);
        }
    }

    @Override
    public final boolean isDkStoreBook() {
        // Trial books count as store books regardless of their uuid.
        if (getBookType() == BookType.TRIAL) {
            return true;
        }
        return isDkStoreBook(mBookUuid);
    }

    /**
     * True only for serial books whose store uuid has owner id 1. For such books
     * pullSerialChapters posts completion without downloading, while getOpenParams marks owner id
     * 0 as encrypted.
     */
    @Override
    public boolean isCmBook() {
        if(!isSerial()){
            return false;
        }

        DkStoreBookUuid dkStoreBookUuid = new DkStoreBookUuid(getBookUuid());

        if(dkStoreBookUuid.getOwnerId() == 1){
            return true;
        }

        return  false;
    }

    /**
     * Bulk download of a linear book. It fetches the OPF book file if missing and then every
     * missing resource, reporting mTransferProgress on a 0–10000 scale: 1000 once the book file is
     * present, then progress as block files are prepared, 2000 to 9000 while downloads are
     * dispatched, and 9000 to 10000 while finished blocks are moved into place. The final book
     * state is written under the item lock in the outer finally.
     */
    private class LinearDownloadTask extends FutureTask<Void> {
        public LinearDownloadTask(final BookDownloadInfo downloadInfo) {
            super(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The bundle reference taken here is released at the end of the outer finally.
                    // That finally also runs on the interrupted path, which returns early.
                    acquireResourceBundle();
                    FileSystem fileSystem = resourceBundle();

                    boolean succeeded = true;
                    boolean interrupted = false;
                    final ArrayList<DownloadBlock> downloadedBlocks = new ArrayList<DownloadBlock>();
                    try {
                        int maxRetryCount = NetworkMonitor.get().isWifiConnected() ? MAX_LINEAR_DOWNLOAD_THREADS : 10;
                        if (Thread.interrupted()) {
                            throw new InterruptedException();
                        }

                        // The book file is fetched on a pooled thread and this task waits for it.
                        // A download failure is only logged; the existence check below decides
                        // whether to go on.
                        final File targetFile = new File(Uri.parse(downloadInfo.targetUri).getPath());
                        if (!targetFile.exists()) {
                            PooledThread.run(new Runnable() {
                                @Override
                                public void run() {
                                    targetFile.getParentFile().mkdirs();

                                    try {
                                        FileUtils.safeDelete(targetFile);
                                        HttpUtils.saveFile(downloadInfo.sourceUri, targetFile, new HttpConfig()
                                                .maxRetryCount(maxRetryCount)
                                                .bufferSize(HTTP_BUFFER_SIZE)
                                                .md5(downloadInfo.sourceMd5));
                                    } catch (Throwable throwable) {
                                        Debugger.get().printThrowable(LogLevel.ERROR, "epub-l", "fail to download the book " + downloadInfo.sourceUri, throwable);
                                    }
                                }
                            }).get();
                        }

                        mTransferProgress = 1000;
                        getBookshelfContext().notifyBookTransferInProgress(EpubBook.this);
                        if (targetFile.exists()) {
                            try {
                                // Records the downloaded book under the item lock after init
                                // reloads the item. Errors here are swallowed, and the resource
                                // phase still runs.
                                getBookshelfContext().lockBookshelfItem(getItemId());
                                EpubBook.this.init();
                                EpubBook.this.setBookUri(mDownloadInfo.targetUri);
                                mBookRevision = mDownloadInfo.sourceRevision;
                                EpubBook.this.markChanged(CHANGE_FLAG_COMMON);
                                EpubBook.this.flush();
                            } catch (Throwable t) {
                            } finally {
                                getBookshelfContext().unlockBookshelfItem(getItemId());
                            }

                            // Flag 512 of the download info makes listMissingResources return
                            // normal-quality images instead of their low-quality alternatives.
                            final List<EpubResource> resources = listMissingResources(downloadInfo.hasAnyFlag(512));
                            final Semaphore availableThreads = new Semaphore(MAX_LINEAR_DOWNLOAD_THREADS);
                            final int totalSize = resources.size();
                            downloadedBlocks.ensureCapacity(totalSize);

                            // Each missing resource gets a block file named after its final URI
                            // plus ".blk", preallocated to the expected size. One stream writes
                            // the download into the block and another reads it back for the
                            // digest. A block whose streams could not be opened keeps null streams
                            // and is skipped below. Progress here is (1 + prepared) × 1000 / total
                            // + 1000; with 10 resources, the first block gives 1200.
                            fileSystem.beginBatchOperation();
                            for (EpubResource res : resources) {
                                EpubResourceImpl resImpl = (EpubResourceImpl) res;
                                final DownloadBlock nBlock = new DownloadBlock();
                                nBlock.resImpl = resImpl;
                                nBlock.blockUri = resImpl.getFileUri() + ".blk";
                                try {
                                    fileSystem.createFile(nBlock.blockUri, nBlock.resImpl.getResourceSize());
                                } catch (Throwable t) {
                                }
                                try {
                                    nBlock.writeStream = fileSystem.openOutputFile(nBlock.blockUri);
                                    nBlock.checkStream = fileSystem.openInputFile(nBlock.blockUri);
                                } catch (Throwable t) {
                                }
                                downloadedBlocks.add(nBlock);
                                mTransferProgress = (1 + downloadedBlocks.size()) * 1000 / totalSize + 1000;
                            }
                            fileSystem.endBatchOperation();
                            getBookshelfContext().notifyBookTransferInProgress(EpubBook.this);

                            long prevNotifyTime = System.currentTimeMillis();

                            for (int i = 0; i < totalSize; ++i) {
                                final DownloadBlock nBlock = downloadedBlocks.get(i);
                                if (nBlock.resImpl.isAvailable()) {
                                    continue;
                                }

                                if (nBlock.writeStream == null || nBlock.checkStream == null) {
                                    continue;
                                }

                                // Blocks once 20 downloads are in flight. Each download thread
                                // returns its permit in finally, so a failed download frees its
                                // slot too.
                                availableThreads.acquire();

                                final Semaphore permits = availableThreads;
                                PooledThread.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Downloads into the block, then verifies its length and
                                        // an MD5 prefix read back through checkStream. Only a
                                        // verified block sets succeeded. A block failing either
                                        // check, or throwing, has its block file deleted.
                                        String uri = nBlock.resImpl.getResourceUri();
                                        boolean sizeok = false;
                                        boolean md5ok = false;

                                        try {
                                            HttpUtils.saveDataToStream(uri, nBlock.writeStream, new HttpConfig()
                                                    .maxRetryCount(maxRetryCount)
                                                    .bufferSize(HTTP_BUFFER_SIZE));
                                            long size = nBlock.writeStream.getFileLength();
                                            String md5 = DigestUtils.sum(nBlock.checkStream, "md5");
                                            sizeok = (size == nBlock.resImpl.getResourceSize());
                                            md5ok = sizeok && md5.startsWith(nBlock.resImpl.getMd5());
                                            nBlock.succeeded = md5ok;

                                            if (!sizeok) {
                                                Debugger.get().printLine(LogLevel.ERROR, "epub-l", "fail to download the resource %s(size error: %s!=%s)",
                                                        uri, size, nBlock.resImpl.getResourceSize());
                                                if (fileSystem.fileExists(nBlock.blockUri)) {
                                                    fileSystem.deleteFile(nBlock.blockUri);
                                                }
                                            } else if (!md5ok) {
                                                Debugger.get().printLine(LogLevel.ERROR, "epub-l", "fail to download the resource %s(md5 error: %s!=%s)",
                                                        uri, md5, nBlock.resImpl.getMd5());
                                                if (fileSystem.fileExists(nBlock.blockUri)) {
                                                    fileSystem.deleteFile(nBlock.blockUri);
                                                }
                                            }
                                        } catch (Throwable t) {
                                            nBlock.succeeded = false;
                                            Debugger.get().printThrowable(LogLevel.ERROR, "epub-l", "fail to download the resource " + uri, t);
                                            if (fileSystem.fileExists(nBlock.blockUri)) {
                                                fileSystem.deleteFile(nBlock.blockUri);
                                            }
                                        } finally {
                                            permits.release();
                                        }
                                    }
                                });

                                // Dispatch progress runs from 2000 to 9000: with 10 resources,
                                // dispatching the fifth (i = 4) gives 2000 + 5 × 7000 / 10 = 5500.
                                // Listeners are notified at most once every 2 seconds from this
                                // loop.
                                mTransferProgress = 2000 + (i + 1) * 7000 / totalSize;
                                long curTime = System.currentTimeMillis();
                                long ts = curTime - prevNotifyTime;
                                if (ts > 2 * 1000) {
                                    getBookshelfContext().notifyBookTransferInProgress(EpubBook.this);
                                    prevNotifyTime = curTime;
                                }
                            }

                            // Wait until every download thread has returned its permit.
                            for (int i = 0; i < MAX_LINEAR_DOWNLOAD_THREADS; ++i) {
                                availableThreads.acquire();
                            }

                            // Closes every block's streams, then moves verified blocks to their
                            // final URIs. The book counts as complete only if each resource ends
                            // up available, either through its own block or because it was already
                            // present, for example when an on-demand pull placed it meanwhile.
                            fileSystem.beginBatchOperation();
                            for (int i = 0; i < totalSize; ++i) {
                                DownloadBlock nBlock = downloadedBlocks.get(i);
                                if (nBlock.writeStream != null) {
                                    try {
                                        nBlock.writeStream.close();
                                    } catch (Throwable t) {
                                    }
                                }
                                if (nBlock.checkStream != null) {
                                    try {
                                        nBlock.checkStream.close();
                                    } catch (Throwable t) {
                                    }
                                }

                                if (!nBlock.succeeded) {
                                    if (!nBlock.resImpl.isAvailable()) {
                                        succeeded = false;
                                    }
                                } else if (!fileSystem.moveFile(nBlock.blockUri, nBlock.resImpl.getFileUri())) {
                                    if (!nBlock.resImpl.isAvailable()) {
                                        succeeded = false;
                                    }
                                }

                                // Final phase, from 9000 up to 10000: the last block always gives
                                // exactly 10000.
                                mTransferProgress = 9000 + (i + 1) * 1000 / totalSize;
                            }
                            fileSystem.endBatchOperation();
                            getBookshelfContext().notifyBookTransferInProgress(EpubBook.this);
                        } else {
                            succeeded = false;
                        }
                    } catch (InterruptedException e) {
                        // Don't change the book state.
                        interrupted = true;
                        // Interruption leaves no partial blocks behind. All streams are closed and
                        // every block file is deleted.
                        for (DownloadBlock nBlock : downloadedBlocks) {
                            if (nBlock.writeStream != null) {
                                try {
                                    nBlock.writeStream.close();
                                } catch (Throwable t) {
                                }
                            }
                            if (nBlock.checkStream != null) {
                                try {
                                    nBlock.checkStream.close();
                                } catch (Throwable t) {
                                }
                            }
                            try {
                                if (fileSystem.fileExists(nBlock.blockUri)) {
                                    fileSystem.deleteFile(nBlock.blockUri);
                                }
                            } catch (Throwable t) {
                            }
                        }
                        return null;
                    } finally {
                        try {
                            getBookshelfContext().lockBookshelfItem(getItemId());
                            EpubBook.this.init();
                            EpubBook.this.markChanged(CHANGE_FLAG_TRANSFER_PROGRESS);
                            // The outcome is recorded only if the task was not interrupted and
                            // neither bit 1 nor bit 2 is already set in the download info. Success
                            // sets the book NORMAL and adds 1, failure adds 2. Bits 16, 32, 64 and
                            // 128 (240) are then cleared and 64 is added back. The
                            // transfer-progress change is marked in every case.
                            if (!interrupted && !mDownloadInfo.hasAnyFlag(3)) {
                                if (succeeded) {
                                    mBookState = BookState.NORMAL;
                                    mDownloadInfo.addFlags(1);
                                    EpubBook.this.markChanged(CHANGE_FLAG_BOOK_STATE);
                                } else {
                                    mDownloadInfo.addFlags(2);
                                }
                                mDownloadInfo.clearFlags(240);
                                mDownloadInfo.addFlags(64);
                                EpubBook.this.markChanged(CHANGE_FLAG_DOWNLOAD_INFO);
                            }
                            EpubBook.this.flush();
                        } catch (Throwable t) {
                        } finally {
                            getBookshelfContext().unlockBookshelfItem(getItemId());
                            getBookshelfContext().notifyBookTransferInProgress(EpubBook.this);
                        }

                        releaseResourceBundle();
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Pulls one resource on a pooled thread and posts a single-entry map to the callback on the
     * main thread. The value is pull's code (0, 1 or an error) once waitForAvailable returns or
     * fails with anything other than an interrupt. An interrupt leaves -1, and any other exception
     * from pull gives 1000. A null callback is allowed.
     */
    public final Future<?> pullResource(final EpubResource res, final ParamRunnable<Map<EpubResource, Integer>> callback) {
        return PooledThread.run(new Runnable() {
            @Override
            public void run() {
                final HashMap<EpubResource, Integer> result = new HashMap<EpubResource, Integer>();
                result.put(res, -1);
                int error = -1;
                try {
                    EpubResourceImpl resource = (EpubResourceImpl) res;
                    int pulled = resource.pull();
                    try {
                        resource.waitForAvailable();
                        error = pulled;
                    } catch (InterruptedException e) {

                    } catch (Throwable t) {
                        error = pulled;
                    }
                } catch (InterruptedException e) {

                } catch (Throwable t) {
                    error = 1000;
                }
                result.put(res, error);

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            callback.run(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Pulls the resources one after another on a single pooled thread and reports all results
     * together on the main thread. Every listed resource appears in the map. Unlike pullResource,
     * each resource starts at 1000: an interrupt gives -1, a failure in waitForAvailable keeps the
     * code pull returned, and a failure in pull itself keeps 1000.
     */
    public final Future<?> pullResources(final List<EpubResource> resList, final ParamRunnable<Map<EpubResource, Integer>> callback) {
        return PooledThread.run(new Runnable() {
            @Override
            public void run() {
                final HashMap<EpubResource, Integer> result = new HashMap<EpubResource, Integer>();
                for (EpubResource res : resList) {
                    result.put(res, -1);
                }

                for (EpubResource res : resList) {
                    int error = 1000;
                    try {
                        EpubResourceImpl resource = (EpubResourceImpl) res;
                        error = resource.pull();
                        resource.waitForAvailable();
                    } catch (InterruptedException e) {
                        error = -1;
                    } catch (Throwable t) {
                    }
                    result.put(res, error);
                }

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            callback.run(result);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same result rules as pullResource, but submitted to the named PooledThread queue instead of
     * the general pool.
     */
    public final Future<?> pullResourceInQueue(final EpubResource res, String queueName, final ParamRunnable<Map<EpubResource, Integer>> callback) {
        return PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                final HashMap<EpubResource, Integer> result = new HashMap<EpubResource, Integer>();
                result.put(res, -1);
                int error = -1;
                try {
                    EpubResourceImpl resource = (EpubResourceImpl) res;
                    int pulled = resource.pull();
                    try {
                        resource.waitForAvailable();
                        error = pulled;
                    } catch (InterruptedException e) {

                    } catch (Throwable t) {
                        error = pulled;
                    }
                } catch (InterruptedException e) {

                } catch (Throwable t) {
                    error = 1000;
                }
                result.put(res, error);

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            callback.run(result);
                        }
                    }
                });
            }
        }, queueName);
    }

    /**
     * Same result rules as pullResources, but submitted to the named PooledThread queue instead of
     * the general pool.
     */
    public final Future<?> pullResourcesInQueue(final List<EpubResource> resList, String queueName, final ParamRunnable<Map<EpubResource, Integer>> callback) {
        return PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                final HashMap<EpubResource, Integer> result = new HashMap<EpubResource, Integer>();
                for (EpubResource res : resList) {
                    result.put(res, -1);
                }

                for (EpubResource res : resList) {
                    int error = 1000;
                    try {
                        EpubResourceImpl resource = (EpubResourceImpl) res;
                        error = resource.pull();
                        resource.waitForAvailable();
                    } catch (InterruptedException e) {
                        error = -1;
                    } catch (Throwable t) {
                    }
                    result.put(res, error);
                }

                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        if (null != callback) {
                            callback.run(result);
                        }
                    }
                });
            }
        }, queueName);
    }

    /**
     * Compares array references. Setting a new chapter array on the book makes every earlier
     * manifest report a change, even when the contents are equal. A manifest of another type
     * reports no change.
     */
    public final boolean anySerialChapterChanged(EpubManifest newManifest) {
        if (!(newManifest instanceof EpubManifestImpl)) {
            return false;
        }

        return ((EpubManifestImpl) newManifest).mSerialChapters != mSerialChapters;
    }

    /**
     * Returns the ids of individually paid chapters from the purchase record, or an empty list
     * when there is no record. Free chapters and whole-book purchases are not reflected here.
     */
    @Override
    public final List<String> listPurchasedSerialInfo() {
        DkCloudPurchasedFiction fiction = DkUserPurchasedFictionsManager.get().getFiction(getBookUuid());
        List<String> chapterStatus = new ArrayList<String>();

        if (fiction != null) {
            String[] paidChapterId = fiction.getPaidChaptersId();

            for (int j = 0; j < paidChapterId.length; ++j) {
                chapterStatus.add(paidChapterId[j]);
            }
        }

        return chapterStatus;
    }

    /**
     * Lists the chapter ids the user may read: every chapter when the whole fiction is paid,
     * otherwise the chapters priced 0 plus those in the paid set. Only the first
     * min(chapters.length / 2, prices.length) chapters are considered. For example, 6 chapter
     * entries (3 chapters) with prices {0, 5, 5} and paid ids {c3} give [c1, c3].
     */
    @Override
    public final List<String> listPurchasedSerialChapters() {
        DkCloudPurchasedFiction fiction = DkUserPurchasedFictionsManager.get().getFiction(getBookUuid());
        HashSet<String> paidChapterId = new HashSet<String>();
        boolean isEntirePaid = false;

        if (fiction != null) {
            isEntirePaid = fiction.isEntirePaid();

            if (!isEntirePaid) {
                String[] paids = fiction.getPaidChaptersId();

                for (int j = 0; j < paids.length; ++j) {
                    paidChapterId.add(paids[j]);
                }
            }
        }

        String[] chapters;
        short[] prices;

        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            chapters = serialChapters();
            prices = serialPrices();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }

        int count = Math.min(chapters.length / 2, prices.length);
        List<String> result = new LinkedList<String>();

        for (int i = 0; i < count; ++i) {
            String inst = chapters[2 * i];
            short price = prices[i];

            if (!isEntirePaid) {
                if (price == 0 || paidChapterId.contains(inst)) {
                    result.add(inst);
                }
            } else {
                result.add(inst);
            }
        }

        return result;
    }

    /**
     * Deletes the chapter files and invalidates the file-name map, so isSerialChapterAvailable
     * stops reporting them.
     */
    @Override
    public final void deleteSerialChapters(List<String> chapters) {
        for (String id : chapters) {
            FileUtils.safeDelete(getSerialChapterFile(id));
        }

        clearSerialChapterFileMap();
    }

    /**
     * EPUB books have no serial extras: no ids are listed, every one is reported available, and
     * the two pull methods below do nothing.
     */
    @Override
    public List<String> listSerialStuffIds(String groupName) {
        return Collections.emptyList();
    }

    @Override
    public boolean isSerialStuffAvailable(String invariantUri) {
        return true;
    }

    @Override
    public void pullSerialStuffs(String groupName, boolean nocost) {
    }

    @Override
    public void pullSerialStuffs(List<String> uris, boolean nocost, ParamRunnable<Map<String, PullFileResult>> callback) {
    }

    /**
     * Fetches serial chapter files and reports a PullFileResult per id to onDone through task.done
     * on the main thread. Each id first goes to the free-book checker, which either records 1009
     * for it at once or counts it down. With nothing left in remainingIdList, or for the isCmBook
     * kind of book, completion is posted without downloading. Otherwise the links are queried in
     * one batch, and the downloads run on a pooled thread throttled by the shared
     * sSerialPullingPermits.
     */
    @Override
    public final void pullSerialChapters(List<String> inquiredIds, ParamRunnable<Map<String, PullFileResult>> onDone) {
        final SerialChapterPullingTask task = new SerialChapterPullingTask(new LinkedList<String>(inquiredIds), onDone);
        for (String id : inquiredIds) {
            if (mDkFreeBookChecker.shouldGoToDkFree(EpubBook.this)) {
                task.insertPullResult(id, new PullFileResult(1009));
            } else {
                mDkFreeBookChecker.countDown(EpubBook.this);
            }
        }

        if (task.remainingIdList().isEmpty()) {
            // Completion is posted rather than run directly, so onDone does not run before this
            // method returns.
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    task.done();
                }
            });
            return;
        }

        if (isCmBook()) {
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    task.done();
                }
            });
            return;
        }

        // The monitor learns how many chapters are being fetched, then receives each link result
        // and each content result.
        final FetchChapterMonitor fetchChapterMonitor = new FetchChapterMonitor(UmengManager.get());
        fetchChapterMonitor.onFetchStart(task.remainingIdList().size());
        querySerialChapterLinks(task.remainingIdList(), false, new ParamRunnable<Map<String, SerialChapterLink>>() {
            @Override
            public void run(final Map<String, SerialChapterLink> serialChapterLinkMap) {
                PooledThread.runInQueue(new Runnable() {
                    @Override
                    public void run() {
                        // The permit is taken inside serialPullingQueue, so waiting for it holds
                        // up that queue rather than the link callback. The worker returns it in
                        // its finally whatever happens.
                        sSerialPullingPermits.acquireUninterruptibly();

                        PooledThread.run(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    for (String id : task.remainingIdList()) {
                                        String uri = getSerialChapterUri(id);
                                        SerialChapterLink link = serialChapterLinkMap.get(id);

                                        // -1 is the link's success marker here. Any other code is
                                        // the chapter's final result, and 1002 is recorded without
                                        // an error log.
                                        if (link.result.errorCode != -1) {
                                            fetchChapterMonitor.onFetchLinkResult(link.result);
                                            task.insertPullResult(id, link.result);
                                            if (link.result.errorCode != 1002) {
                                                Debugger.get().printLine(LogLevel.ERROR, "epub-s", "fail to pull the chapter(%s)(error=%d, msg=%s, book=%s, name=%s)",
                                                        id, link.result.errorCode, link.errorMsg, getBookUuid(), getItemName());
                                            }
                                            continue;
                                        }

                                        Debugger.get().assertTrue(!TextUtils.isEmpty(link.httpUrl));
                                        // A blank result is stored first, so the chapter has an
                                        // entry even if pullFile throws; the real result replaces
                                        // it afterwards.
                                        task.insertPullResult(id, new PullFileResult());
                                        HashMap<String, String> headers = new HashMap<String, String>();
                                        headers.put("sha1", link.sha1);
                                        // The sha1 header travels with the request, and get()
                                        // makes the chapters download one after another within
                                        // this worker.
                                        PullFileResult r = pullFile(uri, null, -1, link.httpUrl, headers, null).get();
                                        fetchChapterMonitor.onFetchContentResult(r);
                                        task.insertPullResult(id, r);
                                    }
                                } catch (Throwable e) {
                                } finally {
                                    sSerialPullingPermits.release();
                                    // If a chapter reported as fetched (0 or 1) is missing from
                                    // the file-name map, the map is stale and is dropped so the
                                    // next lookup rebuilds it.
                                    for (Map.Entry<String, PullFileResult> entry : task.result().entrySet()) {
                                        if ((entry.getValue().errorCode == 0 || entry.getValue().errorCode == 1) && !isSerialChapterAvailable(entry.getKey())) {
                                            clearSerialChapterFileMap();
                                            break;
                                        }
                                    }

                                    MainThread.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.done();
                                        }
                                    });
                                }
                            }
                        });
                    }
                }, "serialPullingQueue");
            }
        });
    }

    /**
     * Applies a cloud manifest under the item lock. It installs the manifest's certificate, drops
     * ads for time- or VIP-limited books, and then either starts downloading a newer revision or
     * clears the limits. Revisions are compared as strings with String.compareTo. EPUB_OPF
     * packages download the OPF to book.<revision>.epub beside the current book. At the latest
     * revision, a NORMAL book limited by CONTENT is set back to DOWNLOADING with bits 1, 2 and 64
     * cleared before scheduleDownload runs. Other packages download the full EPUB to
     * <uuid>.<revision>.epub when the book is a trial or older; otherwise they become NORMAL and
     * unlimited.
     */
    public final void upgrade(final DkCloudBookManifest manifest, final Optional<Boolean> keepReadingProgress) {
        BookshelfContext context = getBookshelfContext();

        try {
            context.lockBookshelfItem(getItemId());
            init();

            if (manifest != null) {
                DkStoreCertification cert = manifest.getBookCertification();
                if (cert != null) {
                    // The two certificate halves are joined with a newline, the form getOpenParams
                    // later splits into mCertParts[1] and [2]. The device id version comes from
                    // the current environment.
                    if (!TextUtils.isEmpty(cert.mPart1) && !TextUtils.isEmpty(cert.mPart2)) {
                        BookDrmInfo info = new BookDrmInfo(ReaderEnv.get().getDeviceIdVersion(),
                                cert.mVersion,
                                cert.mPart1 + "\n" + cert.mPart2,
                                0);
                        setDrmInfo(info);
                    }
                }

                BookType bookType = getBookType();
                BookPackageType pt = getPackageType();
                String bookRevision = getBookRevision();

                if (isTimeLimited() || isVipLimited()) {
                    setHasAd(false);
                    setAdTime(-1);
                }

                if (pt == BookPackageType.EPUB_OPF) {
                    String url = "";
                    if (bookRevision.compareTo(manifest.getBookRevision()) < 0) {
                        url = manifest.getBookUri();
                    }

                    if (!TextUtils.isEmpty(url)) {
                        download(Uri.fromFile(new File(new File(getBookPath()).getParent(), "book." + manifest.getBookRevision() + ".epub")).toString(),
                                manifest.getOpfUri(), manifest.getBookRevision(), manifest.getOpfMd5(), false, keepReadingProgress);
                    } else if (getBookState() == BookState.NORMAL && getLimitType() == BookLimitType.CONTENT) {
                        mBookState = BookState.DOWNLOADING;
                        mDownloadInfo.clearFlags(3);
                        mDownloadInfo.clearFlags(64);
                        markChanged(72);
                    }

                    setLimitType(BookLimitType.NONE);
                } else {
                    String url = "";
                    if (bookType == BookType.TRIAL) {
                        url = manifest.getBookUri();
                    } else if (bookRevision.compareTo(manifest.getBookRevision()) < 0) {
                        url = manifest.getBookUri();
                    }

                    if (!TextUtils.isEmpty(url)) {
                        download(Uri.fromFile(new File(
                                        new File(getBookPath()).getParent(), getBookUuid() + "." + manifest.getBookRevision() + ".epub")).toString(),
                                manifest.getBookUri(), manifest.getBookRevision(), manifest.getBookMd5(), true, keepReadingProgress);

                    } else {
                        setBookType(BookType.NORMAL);
                        setLimitType(BookLimitType.NONE);
                    }
                }
            }
            flush();
            scheduleDownload();
        } finally {
            context.unlockBookshelfItem(getItemId());
        }
    }

    /**
     * Replaces a trial with the full book under the item lock. Ads are switched off, and when the
     * detail has an EPUB URI, the full file is downloaded to <uuid>.<revision>.epub beside the
     * current one. Without a URI, only the ad settings change before flush and scheduleDownload.
     */
    public final void upgradeTrialBook(DkStoreBookDetailInfo bookDetailInfo, final Optional<Boolean> keepReadingProgress) {
        BookshelfContext context = getBookshelfContext();

        try {
            context.lockBookshelfItem(getItemId());
            init();
            setHasAd(false);
            setAdTime(-1);
            if (!TextUtils.isEmpty(bookDetailInfo.mEpubUri)) {
                download(Uri.fromFile(new File(
                                new File(getBookPath()).getParent(), getBookUuid() + "." + bookDetailInfo.mRevision + ".epub")).toString(),
                        bookDetailInfo.mEpubUri, bookDetailInfo.mRevision, bookDetailInfo.mEpubMd5, true, keepReadingProgress);
            }
            flush();
            scheduleDownload();
        } finally {
            context.unlockBookshelfItem(getItemId());
        }
    }

    /**
     * Fallback after a failed manifest fetch. It asks the order service for a time-limited
     * certificate for a non-serial store book that lacks an unrestricted full certificate, when an
     * account is signed in. The web session is opened from the main thread, and the runnable is
     * posted when the session closes, whatever the outcome. The serial, non-store,
     * full-certificate and no-account exits post it directly.
     */
    private void updateTimeDrmInfo(final DkStoreBookDetailInfo bookDetailInfo, final Runnable runnable) {
        if (isSerial()) {
            MainThread.runLater(runnable);
            return;
        }

        if (!isDkStoreBook()) {
            MainThread.runLater(runnable);
            return;
        }

        if (getPackageType() == BookPackageType.EPUB_DANGDANG) {
            return;
        }


        if (getLimitType() == BookLimitType.NONE && hasValidFullCert()) {
            MainThread.runLater(runnable);
            return;
        }

        final Account account = AccountManager.get().getAccount(PersonalAccount.class);
        if (account.isEmpty()) {
            MainThread.runLater(runnable);
            return;
        }

            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    WebSession session = new WebSession(DefaultSessionConfig.VALUE) {
                        @Override
                        protected void onSessionTry() throws Exception {
                            DkStoreOrderService orderService = new DkStoreOrderService(this, account);
                            WebQueryResult<DkLimitStoreCertification> result = orderService.timeCertificate(getBookUuid(), getBookRevision(), UUID.randomUUID().toString());
                            // A certificate is stored only when the book has none or already holds
                            // a time certificate, so this path does not replace a permanent
                            // certificate.
                            if (result.mStatusCode == 0 &&
                                    (getDrmInfo().isEmpty() || getDrmInfo().isTimeCert())) {
                                final long expired = result.mValue.mBookLimitedTime;
                                final BookLimitType limitType = getLimitTypeFromCertification(result.mValue.mDrmType);
                                // Rewrites the certificate, with version 100 and the returned
                                // expiry, only when something changed: there is no valid full
                                // certificate yet, the expiry differs, or the limit type differs.
                                if (!hasValidFullCert() || getDrmInfo().expiryTime != expired || getLimitType() != limitType) {
                                    BookDrmInfo info = new BookDrmInfo(ReaderEnv.get().getDeviceIdVersion(),
                                            100,
                                            result.mValue.mPart1 + "\n" + result.mValue.mPart2,
                                            expired);
                                    setDrmInfo(info);
                                    setLimitType(limitType);
                                    flushOrThrow();
                                }

                                // Once a valid certificate exists, an EPUB trial is upgraded to
                                // the full book with keepReadingProgress set to false. The detail
                                // is fetched from the store when the caller did not pass one.
                                if (hasValidFullCert() && getBookType() == BookType.TRIAL && getPackageType() == BookPackageType.EPUB) {
                                    DkStoreBookDetailInfo detail = bookDetailInfo;
                                    if (detail == null) {
                                        DkStoreBookService bookService = new DkStoreBookService(this, account);
                                        WebQueryResult<DkStoreBookDetailInfo> bookDetails =
                                                bookService.getBookDetail(getBookUuid(), false);
                                        if (bookDetails.mStatusCode == 0) {
                                            detail = bookDetails.mValue;
                                        }
                                    }

                                    if (detail != null) {
                                        upgradeTrialBook(detail, new Optional<Boolean>(false));
                                    }
                                }
                            } else if (result.mStatusCode == 30012) {
                                BookDrmInfo info = getDrmInfo();
                                info = new BookDrmInfo(info.deviceIdVersion, info.bookCertVersion, "", 0);
                                setDrmInfo(info);
                                flushOrThrow();
                            }
                        }

                        @Override
                        protected void onSessionFailed() {
                        }

                        @Override
                        protected void onSessionClosed() {
                            MainThread.runLater(runnable);
                        }

                        @Override
                        protected void onSessionSucceeded() {
                        }
                    };
                    session.open();

                }

            });
    }

    /**
     * Builds a runnable that asks the helper for a full or trial certificate for the media id in
     * the current DRM info. The result is stored as a certificate URI ending in full/<id> or
     * trial/<id>, a newline, and the returned content. The runnable is then posted on success and
     * on error alike.
     */
    Runnable queryDangDangCert(final boolean isFullcert, final Runnable runnable) {
        return new Runnable() {
            @Override
            public void run() {
                final BookDrmInfo di = getDrmInfo();
                if (!di.isEmpty()) {
                    MainThread.runLater(runnable);
                }
                DdEpubHelper.queryCert(di.getDangDangMediaId(), isFullcert, new DdEpubHelper.OnQueryCertResult() {
                    @Override
                    public void onQueryCertOk(boolean fullCert, String content) {
                        String cert = fullCert ? "dangdang-cert://full/" : "dangdang-cert://trial/";
                        cert += di.getDangDangMediaId();
                        BookDrmInfo ndi = new BookDrmInfo(di.deviceIdVersion, di.bookCertVersion, String.format("%s\n%s", cert, content), 0);
                        setDrmInfo(ndi);
                        MainThread.runLater(runnable);
                    }

                    @Override
                    public void onQueryCertError() {
                        Debugger.get().printLine(LogLevel.ERROR, "QueryCert", "queryDangDangFullCert Fail");
                        MainThread.runLater(runnable);
                    }
                });
            }
        };
    }

    /**
     * Refreshes the book's DRM state, then posts the runnable on the main thread. Serial and
     * non-store books skip straight to the runnable. Without a signed-in account, only an
     * EPUB_DANGDANG trial queries the helper's trial certificate. A book with no limit and a valid
     * full certificate needs nothing more. Otherwise the cloud manifest is fetched. On success,
     * upgrade applies it while a limit or a missing certificate remains. On error, EPUB_DANGDANG
     * books query a full (NORMAL) or trial certificate, and other books fall back to
     * updateTimeDrmInfo.
     */
    public final void updateDrmInfo(final Runnable runnable) {
        final Runnable queryDangDangTrialCert = queryDangDangCert(false, runnable);
        // Both helper queries are built before any early return, so the asynchronous manifest
        // callbacks below can run either one.
        final Runnable queryDangDangFullCert = queryDangDangCert(true, runnable);
        if (isSerial()) {
            MainThread.runLater(runnable);
            return;
        }

        if (!isDkStoreBook()) {
            MainThread.runLater(runnable);
            return;
        }

        final Account account = AccountManager.get().getAccount(PersonalAccount.class);
        if (account.isEmpty()) {
            if (getPackageType() == BookPackageType.EPUB_DANGDANG
                    && getBookType() == BookType.TRIAL) {
                queryDangDangTrialCert.run();
            } else {
                MainThread.runLater(runnable);
            }
            return;
        }

        if (getLimitType() == BookLimitType.NONE && hasValidFullCert()) {
            MainThread.runLater(runnable);
            return;
        }

        MainThread.run(new Runnable() {
            @Override
            public void run() {
                getBookshelfContext().getCloudStorage().fetchBookManifest(getBookUuid(), new DkCloudStorage.FetchBookManifestHandler() {
                    @Override
                    public void onFetchBookManifestOk(String uuid, DkCloudBookManifest manifest) {
                        if (getLimitType() != BookLimitType.NONE || !hasValidFullCert()) {
                            upgrade(manifest, new Optional<Boolean>(true));
                        }
                        MainThread.runLater(runnable);
                    }

                    @Override
                    public void onFetchBookManifestError(DkStoreBookDetailInfo bookDetailInfo, String uuid) {
                        Debugger.get().printLine(LogLevel.ERROR, "EpubBook", "fetchBookManifestError:" + uuid + ",BookType = " + getBookType() + ",PackageType = " + getPackageType());
                        if (getPackageType() == BookPackageType.EPUB_DANGDANG) {
                            if (getBookType() == BookType.NORMAL) {
                                queryDangDangFullCert.run();
                            } else {
                                queryDangDangTrialCert.run();
                            }
                        } else {
                            updateTimeDrmInfo(bookDetailInfo, runnable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists the resources still to download for a linear book. DRM-protected resources are skipped
     * unless a valid full certificate exists, and available ones are skipped too. With
     * preferNormalImageRes, every missing resource is returned at normal quality. Otherwise the
     * low-quality alternative is returned when one exists, and a resource whose low-quality copy
     * is already present is left out altogether.
     */
    public List<EpubResource> listMissingResources(boolean preferNormalImageRes) throws FileNotFoundException {
        List<EpubResourceImpl> unboundResList = listUnboundResources();
        ArrayList<EpubResource> resources = new ArrayList<EpubResource>(unboundResList.size());

        boolean ignoreDrm = hasValidFullCert();
        for (EpubResourceImpl unboundRes : unboundResList) {
            if ((!ignoreDrm && unboundRes.hasDrm()) || unboundRes.isAvailable()) {
                continue;
            }
            if (preferNormalImageRes) {
                resources.add(unboundRes);
                continue;
            }
            EpubResource lowQualityRes = unboundRes.getAlternative();
            if (null == lowQualityRes) {
                resources.add(unboundRes);
            } else if (!lowQualityRes.isAvailable()) {
                resources.add(lowQualityRes);
            }
        }

        return resources;
    }

    public final File getSerialChapterFile(String id) {
        return new File(Uri.parse(getSerialChapterUri(id)).getPath());
    }

    @Override
    public String getSerialChapterUri(String id) {
        String sha1 = getSerialChapterSha1(id);
        if (TextUtils.isEmpty(sha1)) {
            return new String("file://" + getBookPath() + "/" + id);
        } else {
            return new String("file://" + getBookPath() + "/" + id + "." + sha1);
        }
    }

    /**
     * Looks the file name up in the file-name map once it is built, and checks the disk while a
     * rebuild is still pending.
     */
    @Override
    public final boolean isSerialChapterAvailable(String id) {
        File file = getSerialChapterFile(id);
        Optional<ConcurrentHashMap<String, String>> list = serialChapterFileMap();
        if (list.hasValue()) {
            return list.getValue().containsKey(file.getName());
        } else {
            return file.exists();
        }
    }

    /**
     * Chapter file names include the sha1, so new sha1s make the cached names stale.
     */
    @Override
    protected final void serialSha1s(String[] serialSha1s) {
        super.serialSha1s(serialSha1s);
        clearSerialChapterFileMap();
    }

    @Override
    public final BookFormat getBookFormat() {
        return BookFormat.EPUB;
    }

    /**
     * Derives the open parameters from the book file and the stored DRM info; returns null when
     * the file is missing or a serial book has no chapters. Serial books get EpubIncParams with a
     * fresh manifest snapshot, encrypted when the uuid's owner id is 0. A helper-issued
     * certificate becomes two UTF-8 parts, its URI and its body. A valid full certificate that
     * splits into at least two lines becomes three parts: a two-byte header, then the first two
     * lines hex-decoded. Everything else opens with plain EpubOpenParams.
     */
    @Override
    public EpubOpenParams getOpenParams() {
        if (!getBookFile().exists()) {
            return null;
        }

        BookDrmInfo drmInfo = getDrmInfo();
        EpubOpenParams params = null;
        if (getBookType() == BookType.SERIAL) {
            EpubIncParams nparams = new EpubIncParams();
            params = nparams;
            nparams.mManifest = new EpubManifestImpl();
            nparams.mEncrypted = (new DkStoreBookUuid(mBookUuid).getOwnerId() == 0);
            if (nparams.mManifest.getChapterCount() <= 0) {
                params = null;
            }
        } else if (drmInfo.isDangDangCert()) {
            DdEpubParams nparams = new DdEpubParams();
            params = nparams;
            try {
                nparams.mCertParts = new byte[2][];
                nparams.mCertParts[0] = drmInfo.getThirdPartyCertUri().getBytes("utf-8");
                nparams.mCertParts[1] = drmInfo.getThirdPartyCertBody().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                nparams.mCertParts = new byte[0][];
            }
        } else if (hasValidFullCert()) {
            String[] parts = drmInfo.bookCert.split("\n");
            if (parts.length < 2) {
                params = new EpubOpenParams();
            } else {
                EpubDrmParams nparams = new EpubDrmParams();
                params = nparams;
                nparams.mCertParts = new byte[3][];
                // Header of certificate version then device id version, each narrowed to a single
                // byte by the cast.
                nparams.mCertParts[0] = new byte[]{(byte) drmInfo.bookCertVersion, (byte) drmInfo.deviceIdVersion};
                nparams.mCertParts[1] = DigestUtils.hex2bytes(parts[0]);
                nparams.mCertParts[2] = DigestUtils.hex2bytes(parts[1]);
            }
        } else {
            params = new EpubOpenParams();
        }

        if (null != params) {
            params.mOpenUri = getBookUri();
        }

        return params;
    }

    @Override
    public boolean isLinear() {
        return mPackageType == BookPackageType.EPUB_OPF;
    }

    @Override
    public boolean isSerial() {
        return mBookType == BookType.SERIAL;
    }

    /**
     * Creates the document with a callback bound to this book and opens it. The open count and a
     * resource-bundle reference are taken here. The wrapping listener gives both back in
     * onDocOpenFailed or onDocClosed, so each opened document holds one bundle reference for its
     * lifetime. The wrapper also forwards each of its six events to the caller's listener when one
     * is given.
     */
    @Override
    public EpubDocument openBook(OpenBookDialog dialog, DocumentListener listener, Book.QueryOpenParamCallBack prepareBookRunnable) {
        mOpenCount.incrementAndGet();

        final EpubDocumentListener epubListener = (EpubDocumentListener) listener;
        EpubDocumentCallbackImpl callback = new EpubDocumentCallbackImpl(dialog, prepareBookRunnable);
        EpubDocument document = new EpubDocument(callback);
        acquireResourceBundle();
        document.addDocumentListener(new EpubDocumentListener() {
            @Override
            public void onFindTextCompleted(Document doc, FindTextResult result) {
                if (epubListener != null) {
                    epubListener.onFindTextCompleted(doc, result);
                }
            }

            @Override
            public void onDocOpened(Document doc) {
                // The revision read from the opened file replaces the stored one, and the local
                // reading-info revision is then aligned with it.
                String revision = ((EpubDocument) doc).getBookRevision();
                if (!TextUtils.isEmpty(revision)) {
                    if (!revision.equals(getBookRevision())) {
                        setBookRevision(revision);
                    }
                }

                if (!TextUtils.isEmpty(getBookRevision())) {
                    if (!getBookRevision().equals(getLocalReadingInfoRevision())) {
                        setLocalReadingInfoRevision(getBookRevision());
                    }
                }

                if (epubListener != null) {
                    epubListener.onDocOpened(doc);
                }
            }

            @Override
            public void onDocOpenFailed(Document doc) {
                mOpenCount.decrementAndGet();
                if (epubListener != null) {
                    epubListener.onDocOpenFailed(doc);
                }
                releaseResourceBundle();
            }

            @Override
            public void onDocClosed(Document doc) {
                mOpenCount.decrementAndGet();
                if (epubListener != null) {
                    epubListener.onDocClosed(doc);
                }
                releaseResourceBundle();

                // After closing, the purchase managers are asked to reveal the book: the fictions
                // manager for serial books, the books manager for the rest.
                if (isSerial()) {
                    DkUserPurchasedFictionsManager.get().tryRevealFiction(getBookUuid());
                } else {
                    DkUserPurchasedBooksManager.get().tryRevealBook(getBookUuid());
                }
            }

            @Override
            public void onDocContentChanged(Document doc) {
                if (epubListener != null) {
                    epubListener.onDocContentChanged(doc);
                }
            }

            @Override
            public void onPaginating(Document doc) {
                if (epubListener != null) {
                    epubListener.onPaginating(doc);
                }
            }

            @Override
            public void onPageCountChanged(Document doc) {
                if (epubListener != null) {
                    epubListener.onPageCountChanged(doc);
                }
            }
        });

        updateDrmInfo(null);

        document.open(null);
        return document;
    }

    /**
     * When change flag 2048 is set, adds the serial chapter, price and sha1 arrays to the row
     * being written, each serialized with ObjectOutputStream into its blob column. Null arrays are
     * left out of the update.
     */
    @Override
    protected void updateDatabase(ContentValues values) throws Exception {
        super.updateDatabase(values);

        if (anyChanged(2048) && null != mSerialChapters) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mSerialChapters);
            values.put(BookshelfHelper.BooksTable.Column.SERIAL_CHAPTERS.toString(), baos.toByteArray());
        }

        if (anyChanged(2048) && null != mSerialPrices) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mSerialPrices);
            values.put(BookshelfHelper.BooksTable.Column.SERIAL_PRICES.toString(), baos.toByteArray());
        }

        if (anyChanged(2048) && null != mSerialSha1s) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(mSerialSha1s);
            values.put(BookshelfHelper.BooksTable.Column.SERIAL_SHA1S.toString(), baos.toByteArray());
        }
    }

    /**
     * Fills a bookshelf item from store details without downloading anything. The book lives at
     * <cloud dir>/<uuid>/book.<revision>.epub. Metadata and price come from the detail, with free
     * books priced 0. The download info points at the store's OPF with its revision and digest,
     * and flags 1088 are added.
     */
    protected final void setTemporaryBook(final DkStoreBookDetail bookDetail, BookLimitType limitType) {
        BookshelfContext context = getBookshelfContext();
        try {
            context.lockBookshelfItem(getItemId());
            File cloudDir = new File(context.getCloudLocalDir(), bookDetail.getBook().getBookUuid());
            File bookFile = new File(cloudDir, "book." + bookDetail.getRevision() + ".epub");
            String uri = Uri.fromFile(bookFile).toString();

            setBookUuid(bookDetail.getBook().getBookUuid());
            setBookRevision(bookDetail.getRevision());
            setBookUri(uri);
            setLimitType(limitType);
            setOnlineCoverUri(bookDetail.getBook().getCoverUri());
            setItemName(bookDetail.getBook().getTitle());
            setAuthor(bookDetail.getBook().getNameLine());
            setAddedDate(System.currentTimeMillis());
            setBookPrice(bookDetail.getBook().isFree() ? 0 : bookDetail.getBook().getNewPrice());
            setBookDetail(newBookDetail(bookDetail));
            setFileSize(bookDetail.getHighSize());

            // Content type follows the first matching feature, checked in the order frame comic,
            // page comic, vertical comic.
            if (bookDetail.hasAnyFeatures(DkFeature.FRAME_COMIC.ordinal())) {
                setBookContent(BookContent.FRAME_COMIC);
            } else if (bookDetail.hasAnyFeatures(DkFeature.PAGE_COMIC.ordinal())) {
                setBookContent(BookContent.PAGE_COMIC);
            } else if (bookDetail.hasAnyFeatures(DkFeature.VERTICAL_COMIC.ordinal())) {
                setBookContent(BookContent.VERTICAL_COMIC);
            } else {
                setBookContent(BookContent.NORMAL);
            }

            mDownloadInfo.targetUri = Uri.fromFile(bookFile).toString();
            mDownloadInfo.sourceUri = bookDetail.getOpfUri();
            mDownloadInfo.sourceRevision = bookDetail.getRevision();
            mDownloadInfo.sourceMd5 = bookDetail.getOpfMd5();
            mDownloadInfo.addFlags(1088);
            markChanged(72);
            flush();
        } finally {
            context.unlockBookshelfItem(getItemId());
        }
    }

    /**
     * Deleting files makes the cached chapter names stale, so the map is dropped.
     */
    @Override
    public void clearDownloadedFiles() {
        super.clearDownloadedFiles();
        clearSerialChapterFileMap();
    }

    /**
     * Returns the cached map, or starts a rebuild. The returned Optional may have no value yet;
     * callers then treat it as unknown and check the disk.
     */
    private Optional<ConcurrentHashMap<String, String>> serialChapterFileMap() {
        Optional<ConcurrentHashMap<String, String>> list = mSerialChapterFileMap;
        if (null != list) {
            return list;
        }
        return rebuildSerialChapterFileMap();
    }

    private void clearSerialChapterFileMap() {
        mSerialChapterFileMap = null;
    }

    /**
     * Publishes an empty Optional at once, then fills it with the name of every file in the book
     * directory on a per-book queue. A rebuild that was superseded or cleared before it runs exits
     * early, so a stale listing never lands in the current map.
     */
    private Optional<ConcurrentHashMap<String, String>> rebuildSerialChapterFileMap() {
        final Optional<ConcurrentHashMap<String, String>> nChapters = new Optional<ConcurrentHashMap<String, String>>();
        mSerialChapterFileMap = nChapters;

        PooledThread.runInQueue(new Runnable() {
            @Override
            public void run() {
                if (mSerialChapterFileMap != nChapters) {
                    return;
                }
                ConcurrentHashMap<String, String> list = new ConcurrentHashMap<String, String>();
                for (File file : FileUtils.listSubFiles(getBookFile())) {
                    String name = file.getName();
                    list.put(name, name);
                }

                nChapters.setValue(list);
            }
        }, "rebuildSerialChapterFileMap@" + hashCode());

        return nChapters;
    }

    /**
     * Builds and caches the resources that carry a download URI, from the descriptors in the book
     * file. If the book file cannot be made available, an empty list is returned and nothing is
     * cached. An empty descriptor list is not cached either, so later calls try again.
     */
    private List<EpubResourceImpl> listUnboundResources() throws FileNotFoundException {
        if (mUnboundResList == null) {
            try {
                ensureBookFileExists();
            } catch (Throwable t) {
                return Collections.emptyList();
            }
            EpubResourceDescriptor[] resources = EpubDocument.listAllResources(getBookUri());

            ArrayList<EpubResourceImpl> resList = new ArrayList<EpubResourceImpl>(resources.length);
            if (resources.length < 1) {
                return resList;
            }

            for (EpubResourceDescriptor desc : resources) {
                EpubResourceImpl impl = findResource(desc, false);
                if (impl.isUnbound()) {
                    resList.add(impl);
                }
            }

            mUnboundResList = resList;
        }

        return mUnboundResList;
    }

    /**
     * Returns the shared EpubResourceImpl for a descriptor and quality. For low quality it returns
     * null when the descriptor has no low-quality URI.
     */
    private EpubResourceImpl findResource(EpubResourceDescriptor desc, boolean lowQuality) {
        if (lowQuality && TextUtils.isEmpty(desc.lowQualityUri)) {
            return null;
        }

        String uri = newResourceFileUri(desc, lowQuality);
        EpubResourceImpl impl = mResMap.get(uri);
        if (impl != null) {
            return impl;
        }

        impl = new EpubResourceImpl(uri, desc, lowQuality);
        // If two threads create an instance for the same URI, both receive the one stored first,
        // so they share its pulling task.
        EpubResourceImpl otherImpl = mResMap.putIfAbsent(uri, impl);
        return (otherImpl == null ? impl : otherImpl);
    }

    private String newResourceFileUri(EpubResourceDescriptor desc, boolean lowQuality) {
        String uri;
        String hashString = "#md5=" + (lowQuality ? desc.lowQualityMd5 : desc.resourceMd5);
        switch (desc.resourceType) {
            case IMAGE:
            case MEDIA:
                if (lowQuality) {
                    uri = "file:///media/lq/" + desc.packUri + hashString;
                } else {
                    uri = "file:///media/" + desc.packUri + hashString;
                }
                break;
            default:
                uri = "file:///chapters/" + desc.packUri + hashString;
                break;
        }
        return uri;
    }

    /**
     * Returns the current bundle without taking a reference. It is null while nothing holds one,
     * which checkAvailable checks for.
     */
    private FileSystem resourceBundle() {
        return mResBundle;
    }

    private FileSystem acquireResourceBundle() {
        if (mPackageType != BookPackageType.EPUB_OPF) {
            return null;
        }

        synchronized (mResBundleLock) {
            ++mResBundleRefs;

            if (mResBundleRefs == 1) {
                File assetFile = getBookFile();
                File bundleFile = new File(assetFile.getParentFile(), "resources.vfs");
                assetFile.getParentFile().mkdirs();
                mResBundle = VirtualFileSystem.open(Uri.fromFile(bundleFile).toString());

                try {
                    File chaptersBundle = new File(assetFile.getParentFile(), "chapters.bin");
                    File mediaBundle = new File(assetFile.getParentFile(), "media.bin");
                    mResBundle.mount(chaptersBundle.getName(), Uri.fromFile(chaptersBundle).toString(), "file:///chapters");
                    mResBundle.mount(mediaBundle.getName(), Uri.fromFile(mediaBundle).toString(), "file:///media");
                } catch (Throwable t) {
                }
            }

            return mResBundle;
        }
    }

    /**
     * Drops one reference. When the last one goes, the bundle is closed and the resource caches
     * are cleared, since their instances read from that bundle. Calls must balance
     * acquireResourceBundle; for packages other than EPUB_OPF, both do nothing.
     */
    private void releaseResourceBundle() {
        if (mPackageType != BookPackageType.EPUB_OPF) {
            return;
        }

        synchronized (mResBundleLock) {
            --mResBundleRefs;

            if (mResBundleRefs == 0) {
                mResBundle.close();
                mResBundle = null;
                mUnboundResList = null;
                mResMap.clear();
            }
        }
    }

    /**
     * Maps the certificate's DRM type to a limit: 4 gives TIME, 7 gives VIP, anything else NONE.
     */
    private BookLimitType getLimitTypeFromCertification(int value) {
        switch(value) {
            case 4:
                return BookLimitType.TIME;
            case 7:
                return  BookLimitType.VIP;
            default:
                return BookLimitType.NONE;
        }
    }

    /**
     * Flattens the store detail into a BookDetail. Each category becomes its label followed by its
     * child labels joined with '-', the categories are separated by commas, and the trailing comma
     * is removed; ids are built the same way. For example, Fiction (1) with child Sci-Fi (11),
     * plus History (2), gives "Fiction-Sci-Fi,History" and "1-11,2". Tags are joined with commas.
     */
    private static final BookDetail newBookDetail(DkStoreBookDetail bd) {
        StringBuffer sb_cls = new StringBuffer();
        StringBuffer sb_cls_id = new StringBuffer();

        for (DkStoreBookCategory cat0 : bd.getCategories()) {
            sb_cls.append(cat0.getLabel());
            sb_cls_id.append(cat0.getCategoryId());

            for (DkStoreCategory cat1 : cat0.getChildBookCategories()) {
                sb_cls.append("-");
                sb_cls.append(cat1.getLabel());

                sb_cls_id.append("-");
                sb_cls_id.append(cat1.getCategoryId());
            }

            sb_cls.append(",");
            sb_cls_id.append(",");
        }

        if (sb_cls.length() >= 1) {
            sb_cls.deleteCharAt(sb_cls.length() - 1);
        }
        if (sb_cls_id.length() >= 1) {
            sb_cls_id.deleteCharAt(sb_cls_id.length() - 1);
        }

        return new BookDetail(
                bd.getCopyright(),
                "", "",
                bd.getSummary(),
                bd.getHasAds(),
                bd.getAdTime(),
                bd.isVipFree(),
                bd.getWebUrl(),
                TextUtils.join(",", bd.getBookTags()),
                bd.getDistricts(),
                bd.getCopyrightId(),
                sb_cls.toString(), sb_cls_id.toString()
        );
    }

    /**
     * Per-resource state for one LinearDownloadTask run: the block file, the two streams open on
     * it, and whether its download was verified. succeeded is written by the download thread and
     * read only after all permits have been reacquired.
     */
    private class DownloadBlock {
        public EpubResourceImpl resImpl = null;
        public String blockUri = null;
        public FileOutputStream writeStream = null;
        public FileInputStream checkStream = null;
        public boolean succeeded = false;
    }

    /**
     * Makes the local book file exist. A CLOUD_ONLY book is first re-checked under the item lock
     * after init, then switched to DOWNLOADING for linear packages or to NORMAL otherwise, with
     * bits 3 and 240 cleared, 64 set and the download task synchronised. Then, if the file is
     * still missing, a serial book's directory is filled from a bundled archive, and a linear
     * book's OPF is downloaded once with digest checking. Any failure, or a file still missing
     * afterwards, throws IOException.
     */
    @Override
    protected void ensureBookFileExists() throws IOException {
        if (mBookState == BookState.CLOUD_ONLY) {
            BookshelfContext context = getBookshelfContext();
            try {
                context.lockBookshelfItem(getItemId());
                init();

                if (mBookState == BookState.CLOUD_ONLY) {
                    mBookState = isLinear() ? BookState.DOWNLOADING : BookState.NORMAL;

                    mDownloadInfo.clearFlags(240);
                    mDownloadInfo.clearFlags(3);
                    mDownloadInfo.addFlags(64);
                    markChanged(72);
                    flush();
                    syncDownloadTask();
                }
            } finally {
                context.unlockBookshelfItem(getItemId());
            }
        }

        if (fileExists()) {
            return;
        }

        File assetFile = getBookFile();
        try {
            if (getBookType() == BookType.SERIAL) {
                assetFile.mkdirs();
                // The file map is rebuilt only after a successful unzip, because the directory
                // contents have just changed.
                if (DkPublic.unzipRawResource(ManagedApp.get(), com.evlerio.readercore.R.raw.raw__shared__serial_book_files, assetFile)) {
                    rebuildSerialChapterFileMap();
                }
            } else if (isLinear() && !TextUtils.isEmpty(mDownloadInfo.sourceUri)) {
                assetFile.getParentFile().mkdirs();
                HttpUtils.saveFile(mDownloadInfo.sourceUri, assetFile, new HttpConfig().
                        maxRetryCount(1).
                        bufferSize(HTTP_BUFFER_SIZE).
                        md5(mDownloadInfo.sourceMd5));
            }
        } catch (Throwable t) {
            Debugger.get().printThrowable(LogLevel.ERROR, "epub", "fail to create the book " + assetFile.getAbsolutePath(), t);
            throw new IOException();
        }

        if (!assetFile.exists()) {
            Debugger.get().printLine(LogLevel.ERROR, "epub", "fail to create the book " + assetFile.getAbsolutePath());
            throw new IOException();
        }
    }

    /**
     * Serial store books also count as having ads when the ad manager supports ads for paid
     * fiction, whatever the stored setting says.
     */
    @Override
    public boolean getHasAd() {
        return super.getHasAd() || (MimoAdManager.get().supportPaidFictionAd() && isDkStoreBook() && isSerial());
    }

    /**
     * Pulls a single file for the base class. Serial chapters are written as plain files, and the
     * chapter map is dropped when the pull finishes. Other books write into the resource bundle,
     * which is acquired for the duration of the pull and released in the completion callback
     * before onDone runs.
     */
    @Override
    protected Future<PullFileResult> pullResourceFile(
            final String uri,
            final long lastModified,
            String httpUrl,
            Map<String, String> headers,
            final ParamRunnable<PullFileResult> onDone,
            OutputProgress progress) {
        if (isSerial()) {
            return pullFile(uri, null, lastModified, httpUrl, headers, new ParamRunnable<PullFileResult>() {
                @Override
                public void run(PullFileResult result) {
                    clearSerialChapterFileMap();
                    if (null != onDone) {
                        onDone.run(result);
                    }
                }
            });
        } else {
            return pullFile(uri, acquireResourceBundle(), lastModified, httpUrl, headers, new ParamRunnable<PullFileResult>() {
                @Override
                public void run(PullFileResult result) {
                    EpubBook.this.releaseResourceBundle();
                    if (null != onDone) {
                        onDone.run(result);
                    }
                }
            });
        }
    }
}
