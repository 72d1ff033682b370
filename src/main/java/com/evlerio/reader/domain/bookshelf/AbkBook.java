/*
 * Models a serial audio book on the bookshelf whose chapter list, prices, update times, durations
 * and outer ids live as Java-serialized arrays in the books table. The arrays are loaded lazily
 * into per-instance caches, replaced through setters that raise change flag 2048, and written back
 * together in updateDatabase. The listening position is kept as an AbkReadingPosition, stored
 * under flag 16384 and synced up and down with DkCloudStorage. Chapter audio is resolved either
 * through QingtingManager by outer id or through querySerialChapterLinks, then mapped to finished
 * or temporary files inside the book directory. Downloads share one static interrupt flag that is
 * raised when Wi-Fi drops during a pull.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.core.app.ManagedApp;
import com.evlerio.core.database.SqliteUtils;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.net.OutputInterrupter;
import com.evlerio.core.net.OutputProgress;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.abk.QingtingManager;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.common.webservices.WebSession;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.prefs.PersonalPrefs;
import com.evlerio.reader.domain.cloud.DkCloudAnnotation;
import com.evlerio.reader.domain.cloud.DkCloudPurchasedFiction;
import com.evlerio.reader.domain.cloud.DkCloudReadingInfo;
import com.evlerio.reader.domain.cloud.DkCloudReadingProgress;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.document.Document;
import com.evlerio.reader.domain.document.DocumentListener;
import com.evlerio.reader.domain.document.epub.EpubEngine;
import com.evlerio.reader.domain.provider.BookshelfHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

public class AbkBook extends DkBook {
    private static final String TAG = "abk";
    /**
     * Shared by every AbkBook instance: the OutputInterrupter in pullResourceFile polls it,
     * onConnectivityChanged raises it when Wi-Fi is lost, and each new pull resets it to false.
     */
    private static volatile boolean interruptDownLoad;
    /**
     * Whether Wi-Fi was connected at the last pull or connectivity event; a true value followed by
     * a non-Wi-Fi event is what triggers the interrupt.
     */
    private static boolean startDownLoadInWifi;
    /**
     * Null means no file-name set exists yet; an Optional without a value means a rebuild is
     * queued; an Optional with a value holds the names of the files in the book directory.
     */
    private Optional<ConcurrentHashMap<String, String>> mSerialChapterFileMap = null;
    /**
     * Null means not yet read from the database; after a read attempt it is at least an empty
     * array, so a failed read is not retried.
     */
    private long[] mChapterUpdateTime = null;
    private long[] mDuration = null;
    private String[] mOuterIds = null;
    /**
     * Filled once by listChapterInfo and never refilled while non-empty; the id and outer-id
     * conversions search only this list, so they find nothing until it has been built.
     */
    private List<AbkChapterInfo> list = new LinkedList();
    private AbkReadingPosition mAbkReadingPosition;

    public interface OnResourceUriFetched {
        void fetched(FetchUriResult fetchUriResult);
    }

    public interface PrepareBook {
        void onError();

        void onSuccess();
    }

    public boolean isSerial() {
        return true;
    }

    /**
     * The value is passed into every DkCloudReadingInfo built for cloud sync in this class.
     */
    public boolean isDkStoreBook() {
        return true;
    }

    public Document openBook(OpenBookDialog openBookDialog, DocumentListener documentListener, Book.QueryOpenParamCallBack queryOpenParamCallBack) {
        return null;
    }

    public boolean isSerialStuffAvailable(String str) {
        return false;
    }

    public void deleteSerialChapters(List<String> list2) {
    }

    public void pullSerialChapters(List<String> list2, ParamRunnable<Map<String, PullFileResult>> paramRunnable) {
    }

    public void pullSerialStuffs(String str, boolean z) {
    }

    public void pullSerialStuffs(List<String> list2, boolean z, ParamRunnable<Map<String, PullFileResult>> paramRunnable) {
    }

    protected AbkBook(BookshelfContext bookshelfContext, long j, BookPackageType bookPackageType, BookType bookType, BookState bookState, boolean z, boolean z2) {
        super(bookshelfContext, j, bookPackageType, bookType, bookState, z, z2);
    }

    /**
     * The stored position is read by column ordinal; a null or empty string leaves the book with
     * no position.
     */
    protected AbkBook(BookshelfContext bookshelfContext, Cursor cursor) {
        super(bookshelfContext, cursor);
        String string = SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.LAST_READING_POSITION.ordinal(), null);
        if (!TextUtils.isEmpty(string)) {
            this.mAbkReadingPosition = AbkReadingPosition.fromJsonString(string);
        } else {
            this.mAbkReadingPosition = null;
        }
    }

    /**
     * A CLOUD_ONLY book becomes NORMAL under the item lock, and the state is checked again after
     * init so only one caller performs the switch; then the book path is created as a directory,
     * because chapter files are stored inside it.
     */
    protected void ensureBookFileExists() throws IOException {
        if (this.mBookState == BookState.CLOUD_ONLY) {
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                init();
                if (this.mBookState == BookState.CLOUD_ONLY) {
                    this.mBookState = BookState.NORMAL;
                    // The download flags are cleared and set, and the book is marked changed,
                    // flushed and its download task synced, all before the lock is released, so
                    // other threads see the complete NORMAL state.
                    this.mDownloadInfo.clearFlags(240);
                    this.mDownloadInfo.clearFlags(3);
                    this.mDownloadInfo.addFlags(64);
                    markChanged(72);
                    flush();
                    syncDownloadTask();
                }
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
        }
        if (!fileExists()) {
            File bookFile = getBookFile();
            bookFile.mkdirs();
            // mkdirs can fail without throwing, so existence is checked afterwards and an
            // IOException reports the failure.
            if (!bookFile.exists()) {
                Debugger.get().printLine(LogLevel.ERROR, "sbk", "fail to create the book " + bookFile.getAbsolutePath());
                throw new IOException();
            }
        }
    }

    public void onConnectivityChanged(NetworkMonitor networkMonitor) {
        // Events that arrive before init completes are ignored.
        if (isInitDone()) {
            // Only a move from Wi-Fi to a non-Wi-Fi state stops running pulls; gaining Wi-Fi or
            // losing a cellular link leaves them running.
            if (startDownLoadInWifi && !networkMonitor.isWifiConnected()) {
                synchronized (this) {
                    interruptDownLoad = true;
                }
            }
            startDownLoadInWifi = networkMonitor.isWifiConnected();
            // Reading info goes up on any connection while the app is in the foreground, or on
            // Wi-Fi in any running state, and only when sync is enabled and an account exists.
            if (((networkMonitor.isNetworkConnected() && ManagedApp.get().getRunningState() == ManagedApp.RunningState.FOREGROUND) || networkMonitor.isWifiConnected()) && PersonalPrefs.get().getSyncEnabled() && AccountManager.get().hasUserAccount()) {
                syncUpReadingInfo();
            }
            // scheduleDownload runs under the item lock, and the finally block releases the lock
            // even if scheduling throws.
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                scheduleDownload();
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
        }
    }

    /**
     * The Wi-Fi state is recorded and the interrupt flag cleared before the pull starts, so an
     * interrupt left over from an earlier download does not cancel this one.
     */
    protected Future<PullFileResult> pullResourceFile(String str, long j, String str2, Map<String, String> map, final ParamRunnable<PullFileResult> onDone, OutputProgress outputProgress) {
        startDownLoadInWifi = NetworkMonitor.get().isWifiConnected();
        interruptDownLoad = false;
        return pullFile(str, null, j, str2, map, new ParamRunnable<PullFileResult>() {
            public void run(PullFileResult pullFileResult) {
                // The cached file-name set is dropped once the pull finishes, so the next
                // availability check lists the directory again and sees the new file.
                AbkBook.this.clearSerialChapterFileMap();
                ParamRunnable runnable = onDone;
                if (runnable != null) {
                    runnable.run(pullFileResult);
                }
            }
        }, outputProgress, new OutputInterrupter() {
            public boolean interrupted() {
                return AbkBook.interruptDownLoad;
            }
        });
    }

    /**
     * The position is replaced in memory first; for non-temporary books flag 16384 makes the flush
     * write it, and a failed flush is swallowed, so the in-memory value stays even when the write
     * fails.
     */
    public void setAudioPosition(AbkReadingPosition abkReadingPosition) {
        this.mAbkReadingPosition = abkReadingPosition;
        if (!isTemporary()) {
            markChanged(16384);
            try {
                flushOrThrow();
            } catch (Exception unused) {
            }
        }
    }

    public void syncUpReadingInfo() {
        // Nothing is uploaded without an account, with sync disabled or without a position.
        if (AccountManager.get().hasUserAccount() && PersonalPrefs.get().getSyncEnabled() && this.mAbkReadingPosition != null) {
            // The cloud file name is the item name plus the format name, for example "Title.ABK".
            StringBuffer append = new StringBuffer().append(getItemName()).append(".").append(getBookFormat().name());
            // The position percent is truncated to int, and conflicts are resolved with MERGE;
            // only the progress success callback does any work.
            DkCloudStorage.get().syncUpReadingInfo((int) this.mAbkReadingPosition.mPercent, getReadingStatistics(), new DkCloudReadingInfo(getBookUuid(), append.toString(), isDkStoreBook(), getLocalReadingInfoVersion(), ReaderEnv.get().getDeviceId(), getBookRevision(), EpubEngine.get().getKernelVersion(), new DkCloudReadingProgress(AbkReadingPosition.toDkCloudRefPos(this.mAbkReadingPosition)), null), DkCloudStorage.ConflictStrategy.MERGE, getLocalAnnotationChangeId(), new DkCloudStorage.SyncUpReadingInfoHandler() {
                public void onSyncUpReadingProgressOk(DkCloudReadingInfo dkCloudReadingInfo, DkCloudReadingInfo dkCloudReadingInfo2, String str) {
                    ReadingStatistics readingStatistics = AbkBook.this.getReadingStatistics();
                    // After a successful upload the read time and character counters are zeroed
                    // and flushed, so the same counts are not sent again.
                    readingStatistics.readMillis = 0;
                    readingStatistics.readChars = 0;
                    AbkBook.this.setReadingStatistics(readingStatistics);
                    AbkBook.this.flush();
                }

                public void onSyncUpReadingProgressError(DkCloudReadingInfo dkCloudReadingInfo, String str, String str2) {
                }

                public void onSyncUpAnnotationsOk(DkCloudReadingInfo dkCloudReadingInfo, DkCloudReadingInfo dkCloudReadingInfo2, String str) {
                }

                public void onSyncUpAnnotationsError(DkCloudReadingInfo dkCloudReadingInfo, String str, String str2) {
                }
            });
        }
    }

    public AbkReadingPosition getAudioPosition() {
        return this.mAbkReadingPosition;
    }

    @NonNull
    public List<AbkChapterInfo> listChapterInfo() {
        // The list is built only while empty; later calls return the same mutable list object.
        if (this.list.isEmpty()) {
            BookshelfContext bookshelfContext = getBookshelfContext();
            try {
                // The item lock must be held here, because serialChapterUpdateTime and
                // serialChapterDuration assert it.
                bookshelfContext.lockBookshelfItem(getItemId());
                String[] serialChapters = serialChapters();
                long[] serialChapterUpdateTime = serialChapterUpdateTime();
                long[] serialChapterDuration = serialChapterDuration();
                String[] serialChapterOuterId = serialChapterOuterId();
                // serialChapters is a flat array of id/title pairs, so i steps by two and i / 2 is
                // the chapter index; for example 6 entries give i = 0, 2, 4 and chapters 0, 1, 2.
                if (!(serialChapters == null || serialChapters.length == 0)) {
                    int i = 0;
                    while (i < serialChapters.length) {
                        AbkChapterInfo.Builder builder = new AbkChapterInfo.Builder();
                        int i2 = i / 2;
                        builder.id(serialChapters[i]).title(serialChapters[i + 1]).price(getSerialChapterPrice(i2));
                        // The update-time, duration and outer-id arrays are indexed by chapter and
                        // may be shorter than the chapter count; missing entries stay unset in the
                        // builder.
                        if (i2 < serialChapterUpdateTime.length) {
                            builder.updateTime(serialChapterUpdateTime[i2]);
                        }
                        if (i2 < serialChapterDuration.length) {
                            builder.duration(serialChapterDuration[i2]);
                        }
                        if (i2 < serialChapterOuterId.length) {
                            builder.outerId(serialChapterOuterId[i2]);
                        }
                        this.list.add(builder.build());
                        i += 2;
                    }
                }
            } catch (Throwable th) {
                Debugger.get().printThrowable(LogLevel.ERROR, TAG, "error listing chapters", th);
            } finally {
                bookshelfContext.unlockBookshelfItem(getItemId());
            }
        }
        return this.list;
    }

    /**
     * The three steps run in order inside the web session; an exception from any of them ends the
     * session through onSessionFailed, and the caller then receives onError.
     */
    public void prepare(@NonNull final PrepareBook prepareBook, @NonNull Context context) {
        new WebSession() {
            protected void onSessionTry() throws Exception {
                AbkBook.this.ensureBookFileExists();
                AbkBook.this.ensureSerialChapterInfo();
                Bookshelf.get().markLastReadBook(AbkBook.this);
            }

            protected void onSessionFailed() {
                prepareBook.onError();
            }

            protected void onSessionSucceeded() {
                prepareBook.onSuccess();
            }
        }.open();
    }

    public void syncReadingPosition(final ParamRunnable<Boolean> paramRunnable) {
        DkCloudReadingProgress dkCloudReadingProgress;
        // With no account or with sync disabled the callback reports false, if one was given, and
        // the cloud is not contacted.
        if (!AccountManager.get().hasUserAccount() || !PersonalPrefs.get().getSyncEnabled()) {
            if (paramRunnable != null) {
                paramRunnable.run(false);
            }
        } else {
            if (this.mAbkReadingPosition != null) {
                dkCloudReadingProgress = new DkCloudReadingProgress(AbkReadingPosition.toDkCloudRefPos(this.mAbkReadingPosition));
            } else {
                dkCloudReadingProgress = null;
            }
            DkCloudReadingProgress dkCloudReadingProgress2 = dkCloudReadingProgress;
            // The request carries the local progress, or null when no position is set, and an
            // empty annotation array.
            DkCloudReadingInfo dkCloudReadingInfo = new DkCloudReadingInfo(getBookUuid(), getItemName() + "." + getBookFormat().name(), isDkStoreBook(), getLocalReadingInfoVersion(), ReaderEnv.get().getDeviceId(), getBookRevision(), EpubEngine.get().getKernelVersion(), dkCloudReadingProgress2, new DkCloudAnnotation[0]);
            // With no local annotation change id the server version wins; otherwise the versions
            // are merged.
            DkCloudStorage.get().syncDownReadingInfo(dkCloudReadingInfo, TextUtils.isEmpty(getLocalAnnotationChangeId()) ? DkCloudStorage.ConflictStrategy.TAKE_SERVER_VERSION : DkCloudStorage.ConflictStrategy.MERGE, getLocalAnnotationChangeId(), false, new DkCloudStorage.SyncDownReadingInfoHandler() {
                public void onSyncDownReadingProgressOk(DkCloudReadingInfo dkCloudReadingInfo, DkCloudReadingInfo dkCloudReadingInfo2, String str) {
                    // The server start position is converted back; only a position that differs
                    // from the local one is stored through setAudioPosition, which also persists
                    // it, and then true is reported.
                    AbkReadingPosition fromPos = AbkReadingPosition.fromPos(dkCloudReadingInfo2.getReadingProgress().getStartPos());
                    if (!AbkReadingPosition.equals(fromPos, AbkBook.this.mAbkReadingPosition)) {
                        AbkBook.this.setAudioPosition(fromPos);
                        paramRunnable.run(true);
                        return;
                    }
                    paramRunnable.run(false);
                }

                public void onSyncDownReadingProgressError(DkCloudReadingInfo dkCloudReadingInfo, String str, String str2) {
                    paramRunnable.run(false);
                }

                public void onSyncDownAnnotationsOk(DkCloudReadingInfo dkCloudReadingInfo, DkCloudReadingInfo dkCloudReadingInfo2, String str) {
                }

                public void onSyncDownAnnotationsError(DkCloudReadingInfo dkCloudReadingInfo, String str, String str2) {
                }
            });
            // Reads the outer-id column into the cache as a side effect; the returned array is not
            // used here.
            serialChapterOuterId();
        }
    }

    /**
     * Only the in-memory value is cleared; no change flag is set, and updateDatabase writes the
     * column only for a non-null position, so the stored value remains.
     */
    public void clearPosition() {
        this.mAbkReadingPosition = null;
    }

    /**
     * Callers must hold the item lock, as the assertion requires.
     */
    protected long[] serialChapterUpdateTime() {
        Debugger.get().assertTrue(this.mBookshelfContext.isItemLocked(getItemId()));
        if (this.mChapterUpdateTime != null) {
            return this.mChapterUpdateTime;
        }
        // The empty array is cached before the query, so a non-serial book, a missing row or an
        // unreadable blob all yield an empty array that is not read again.
        this.mChapterUpdateTime = new long[0];
        if (this.mBookType == BookType.SERIAL) {
            Cursor rawQuery = getBookshelfDb().rawQuery(String.format("SELECT %1$s FROM %2$s WHERE _id IS '%3$s'", new Object[]{BookshelfHelper.BooksTable.Column.SERIAL_CHAPTER_UPDATE_TIME, "books", Long.valueOf(getItemId())}), null);
            if (rawQuery != null) {
                try {
                    if (rawQuery.moveToFirst()) {
                        // The blob must hold a Java-serialized long[], as written by
                        // updateDatabase.
                        this.mChapterUpdateTime = (long[]) new ObjectInputStream(new ByteArrayInputStream(rawQuery.getBlob(0))).readObject();
                    }
                } catch (Throwable th) {
                    // unreadable data leaves the empty array in place
                }
                rawQuery.close();
            }
        }
        return this.mChapterUpdateTime;
    }

    /**
     * Follows the same lock, caching and fallback rules as serialChapterUpdateTime, reading the
     * duration column.
     */
    protected long[] serialChapterDuration() {
        Debugger.get().assertTrue(this.mBookshelfContext.isItemLocked(getItemId()));
        if (this.mDuration != null) {
            return this.mDuration;
        }
        this.mDuration = new long[0];
        if (this.mBookType == BookType.SERIAL) {
            Cursor rawQuery = getBookshelfDb().rawQuery(String.format("SELECT %1$s FROM %2$s WHERE _id IS '%3$s'", new Object[]{BookshelfHelper.BooksTable.Column.SERIAL_DURATION, "books", Long.valueOf(getItemId())}), null);
            if (rawQuery != null) {
                try {
                    if (rawQuery.moveToFirst()) {
                        this.mDuration = (long[]) new ObjectInputStream(new ByteArrayInputStream(rawQuery.getBlob(0))).readObject();
                    }
                } catch (Throwable th) {
                    // unreadable data leaves the empty array in place
                }
                rawQuery.close();
            }
        }
        return this.mDuration;
    }

    /**
     * Flag 2048 is shared by all six chapter arrays, so calling any of these setters makes
     * updateDatabase rewrite every array that is currently cached.
     */
    protected void serialChapterDuration(long[] duration) {
        this.mDuration = duration;
        markChanged(2048);
    }

    protected void serialChapterUpdateTime(long[] updateTime) {
        this.mChapterUpdateTime = updateTime;
        markChanged(2048);
    }

    /**
     * Follows the same caching and fallback rules as the other getters, but does not assert the
     * item lock.
     */
    protected String[] serialChapterOuterId() {
        if (this.mOuterIds != null) {
            return this.mOuterIds;
        }
        this.mOuterIds = new String[0];
        if (this.mBookType == BookType.SERIAL) {
            Cursor rawQuery = getBookshelfDb().rawQuery(String.format("SELECT %1$s FROM %2$s WHERE _id IS '%3$s'", new Object[]{BookshelfHelper.BooksTable.Column.SERIAL_OUTER_ID, "books", Long.valueOf(getItemId())}), null);
            if (rawQuery != null) {
                try {
                    if (rawQuery.moveToFirst()) {
                        this.mOuterIds = (String[]) new ObjectInputStream(new ByteArrayInputStream(rawQuery.getBlob(0))).readObject();
                    }
                } catch (Throwable th) {
                    // unreadable data leaves the empty array in place
                }
                rawQuery.close();
            }
        }
        return this.mOuterIds;
    }

    protected void serialChapterOuterId(String[] outerIds) {
        this.mOuterIds = outerIds;
        markChanged(2048);
    }

    /**
     * The base columns are written first; each cached array is then serialized with
     * ObjectOutputStream into its blob column, and arrays still null, because they were never
     * loaded or set, are skipped so their stored values stay.
     */
    protected void updateDatabase(ContentValues contentValues) throws Exception {
        super.updateDatabase(contentValues);
        if (anyChanged(2048) && this.mSerialChapters != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream).writeObject(this.mSerialChapters);
            contentValues.put(BookshelfHelper.BooksTable.Column.SERIAL_CHAPTERS.toString(), byteArrayOutputStream.toByteArray());
        }
        if (anyChanged(2048) && this.mSerialPrices != null) {
            ByteArrayOutputStream byteArrayOutputStream2 = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream2).writeObject(this.mSerialPrices);
            contentValues.put(BookshelfHelper.BooksTable.Column.SERIAL_PRICES.toString(), byteArrayOutputStream2.toByteArray());
        }
        if (anyChanged(2048) && this.mSerialSha1s != null) {
            ByteArrayOutputStream byteArrayOutputStream3 = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream3).writeObject(this.mSerialSha1s);
            contentValues.put(BookshelfHelper.BooksTable.Column.SERIAL_SHA1S.toString(), byteArrayOutputStream3.toByteArray());
        }
        if (anyChanged(2048) && this.mChapterUpdateTime != null) {
            ByteArrayOutputStream byteArrayOutputStream4 = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream4).writeObject(this.mChapterUpdateTime);
            contentValues.put(BookshelfHelper.BooksTable.Column.SERIAL_CHAPTER_UPDATE_TIME.toString(), byteArrayOutputStream4.toByteArray());
        }
        if (anyChanged(2048) && this.mDuration != null) {
            ByteArrayOutputStream byteArrayOutputStream5 = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream5).writeObject(this.mDuration);
            contentValues.put(BookshelfHelper.BooksTable.Column.SERIAL_DURATION.toString(), byteArrayOutputStream5.toByteArray());
        }
        if (anyChanged(2048) && this.mOuterIds != null) {
            ByteArrayOutputStream byteArrayOutputStream6 = new ByteArrayOutputStream();
            new ObjectOutputStream(byteArrayOutputStream6).writeObject(this.mOuterIds);
            contentValues.put(BookshelfHelper.BooksTable.Column.SERIAL_OUTER_ID.toString(), byteArrayOutputStream6.toByteArray());
        }
        // The position is stored as its toString() value, and the cursor constructor reads the
        // column with AbkReadingPosition.fromJsonString, so the two formats must stay in step.
        if (anyChanged(16384) && this.mAbkReadingPosition != null) {
            contentValues.put(BookshelfHelper.BooksTable.Column.LAST_READING_POSITION.toString(), this.mAbkReadingPosition.toString());
        }
    }

    public BookFormat getBookFormat() {
        return BookFormat.ABK;
    }

    public String getSerialChapterUri(String str) {
        String serialChapterSha1 = getSerialChapterSha1(str);
        return TextUtils.isEmpty(serialChapterSha1) ? new String("file://" + getBookPath() + "/" + str) : new String("file://" + getBookPath() + "/" + str + "." + serialChapterSha1);
    }

    /**
     * Checks the disk directly, unlike isSerialChapterAvailable, which may use the cached name
     * set.
     */
    public boolean serialChapterFileExist(String str) {
        return new File(Uri.parse(getSerialChapterUri(str)).getPath()).exists();
    }

    public String getSerialTempChapterUri(String str) {
        String serialChapterSha1 = getSerialChapterSha1(str);
        // The temporary name is the finished name plus ".temp" and serves as the download target
        // while the finished file is missing.
        return TextUtils.isEmpty(serialChapterSha1) ? new String("file://" + getBookPath() + "/" + str + ".temp") : new String("file://" + getBookPath() + "/" + str + "." + serialChapterSha1 + ".temp");
    }

    public boolean isSerialChapterAvailable(String str) {
        // Only the file name is compared, so a chapter counts as present only under its current
        // hash-suffixed name.
        File file = new File(Uri.parse(getSerialChapterUri(str)).getPath());
        Optional<ConcurrentHashMap<String, String>> serialChapterFileMap = serialChapterFileMap();
        // The cached name set is used once it has been built; while a rebuild is still pending the
        // check falls back to File.exists.
        if (serialChapterFileMap.hasValue()) {
            return serialChapterFileMap.getValue().containsKey(file.getName());
        }
        return file.exists();
    }

    private Optional<ConcurrentHashMap<String, String>> serialChapterFileMap() {
        Optional<ConcurrentHashMap<String, String>> optional = this.mSerialChapterFileMap;
        // The first call after the map is cleared starts a rebuild and returns its pending
        // Optional.
        return optional != null ? optional : rebuildSerialChapterFileMap();
    }

    private Optional<ConcurrentHashMap<String, String>> rebuildSerialChapterFileMap() {
        final Optional<ConcurrentHashMap<String, String>> optional = new Optional<>();
        // The pending Optional is stored before the task is queued, so concurrent callers see a
        // non-null value and do not queue a second rebuild.
        this.mSerialChapterFileMap = optional;
        PooledThread.runInQueue(new Runnable() {
            public void run() {
                // skip if a newer rebuild has replaced this map
                if (AbkBook.this.mSerialChapterFileMap == optional) {
                    // Keys and values are both the file name; the map serves only as a set for
                    // containsKey.
                    ConcurrentHashMap concurrentHashMap = new ConcurrentHashMap();
                    for (File file : FileUtils.listSubFiles(AbkBook.this.getBookFile())) {
                        String name = file.getName();
                        concurrentHashMap.put(name, name);
                    }
                    optional.setValue(concurrentHashMap);
                }
            }
        }, "rebuildSerialChapterFileMap@" + hashCode());
        return optional;
    }

    public void clearSerialChapterFileMap() {
        this.mSerialChapterFileMap = null;
    }

    /**
     * The starting answer is true for a free book or a free chapter and false otherwise; the
     * purchase record can only turn false into true, never the reverse.
     */
    public Optional<Boolean> checkSerialChapterPurchased(int i) {
        Optional<Boolean> optional;
        if (getBookPrice() == 0) {
            optional = new Optional<>(Boolean.valueOf(true));
        } else if (getSerialChapterPrice(i) == 0) {
            optional = new Optional<>(Boolean.valueOf(true));
        } else {
            optional = new Optional<>(Boolean.valueOf(false));
        }
        // Index i must be a valid chapter index for listChapterInfo; a chapter without an id keeps
        // the price-based answer.
        String chapterId = listChapterInfo().get(i).id;
        if (TextUtils.isEmpty(chapterId)) {
            return optional;
        }
        // Without a purchase record for this book the price-based answer stands.
        DkCloudPurchasedFiction fiction = DkUserPurchasedFictionsManager.get().getFiction(getBookUuid());
        if (fiction == null) {
            return optional;
        }
        if (fiction.isEntirePaid()) {
            optional.setValue(true);
        } else if (fiction.checkChapterPurchased(chapterId).equalsValue(true)) {
            optional.setValue(true);
        }
        return optional;
    }

    public List<String> listSerialStuffIds(String str) {
        return Collections.emptyList();
    }

    public boolean isEntirePaid() {
        DkCloudPurchasedFiction fiction = DkUserPurchasedFictionsManager.get().getFiction(getBookUuid());
        return fiction != null && fiction.isEntirePaid();
    }

    /**
     * A chapter is listed when the whole book is paid, its price is 0 or its id is among the paid
     * ids.
     */
    public final List<String> listPurchasedSerialChapters() {
        DkCloudPurchasedFiction fiction = DkUserPurchasedFictionsManager.get().getFiction(getBookUuid());
        HashSet hashSet = new HashSet();
        boolean entirePaid = false;
        if (fiction != null) {
            entirePaid = fiction.isEntirePaid();
            if (!entirePaid) {
                String[] paidChaptersId = fiction.getPaidChaptersId();
                for (int i = 0; i < paidChaptersId.length; i++) {
                    hashSet.add(paidChaptersId[i]);
                }
            }
        }
        String[] serialChapters;
        short[] serialPrices;
        try {
            // Both arrays are read under the item lock; the loop below works on the local
            // references after the lock is released.
            getBookshelfContext().lockBookshelfItem(getItemId());
            serialChapters = serialChapters();
            serialPrices = serialPrices();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
        // Chapters beyond the price array are never listed; for example 5 id/title pairs (10
        // entries) with 3 prices consider only the first 3 chapters.
        int min = Math.min(serialChapters.length / 2, serialPrices.length);
        LinkedList linkedList = new LinkedList();
        for (int i2 = 0; i2 < min; i2++) {
            // Ids sit at the even positions of the pair array, so chapter i2 has its id at index
            // i2 * 2.
            String str = serialChapters[i2 * 2];
            short s = serialPrices[i2];
            if (entirePaid) {
                linkedList.add(str);
            } else if (s == 0 || hashSet.contains(str)) {
                linkedList.add(str);
            }
        }
        return linkedList;
    }

    /**
     * A linear search of the cached chapter list; it returns null when the list is empty or no
     * chapter carries this outer id.
     */
    private String convertOuterIdToId(@NonNull String str) {
        for (AbkChapterInfo next : this.list) {
            if (TextUtils.equals(next.outerId, str)) {
                return next.id;
            }
        }
        return null;
    }

    /**
     * The reverse lookup of convertOuterIdToId, with the same null result for an unknown id or an
     * unbuilt list.
     */
    private String convertIdToOuterId(@NonNull String str) {
        for (AbkChapterInfo next : this.list) {
            if (TextUtils.equals(next.id, str)) {
                return next.outerId;
            }
        }
        return null;
    }

    public void fetchChapterResourceUri(List<String> list2, final OnResourceUriFetched onResourceUriFetched) {
        // Resources of this publisher are requested by outer id, so listChapterInfo must have
        // filled the list beforehand or the ids map to null.
        if (isQingtingResource()) {
            QingtingManager.fetchResourceUri(getSerialDetail().mOuterId, convertIdsToOuterIds(list2), new ParamRunnable<Map<String, SerialChapterLink>>() {
                public void run(Map<String, SerialChapterLink> map) {
                    FetchUriResult fetchUriResult = new FetchUriResult();
                    for (String next : map.keySet()) {
                        // The result map is keyed by outer id and is translated back to the
                        // chapter id that keys the returned result.
                        String chapterId = AbkBook.this.convertOuterIdToId(next);
                        AudioChapterUri audioChapterUri = new AudioChapterUri();
                        audioChapterUri.serialChapterLink = map.get(next);
                        // A finished file is used directly; otherwise the temporary path is handed
                        // out as the download target, and offline the link's error code is forced
                        // to -1.
                        if (AbkBook.this.serialChapterFileExist(chapterId)) {
                            audioChapterUri.localUri = Uri.parse(AbkBook.this.getSerialChapterUri(chapterId)).getPath();
                        } else {
                            if (!NetworkMonitor.get().isNetworkConnected()) {
                                map.get(next).result.errorCode = -1;
                            }
                            audioChapterUri.localUri = Uri.parse(AbkBook.this.getSerialTempChapterUri(chapterId)).getPath();
                        }
                        // Any non-zero error code overwrites the status, so with several chapters
                        // the last failing entry in map order decides it, and the status stays 0
                        // only if all succeed.
                        if (map.get(next).result.errorCode != 0) {
                            fetchUriResult.status = map.get(next).result.errorCode;
                        }
                        fetchUriResult.serialChapterLinks.put(chapterId, audioChapterUri);
                    }
                    onResourceUriFetched.fetched(fetchUriResult);
                }
            });
        } else {
            // Here the map is already keyed by chapter id, and the local path is always the
            // finished file path, whether or not that file exists.
            querySerialChapterLinks(list2, false, new ParamRunnable<Map<String, SerialChapterLink>>() {
                public void run(Map<String, SerialChapterLink> map) {
                    FetchUriResult fetchUriResult = new FetchUriResult();
                    for (String next : map.keySet()) {
                        AudioChapterUri audioChapterUri = new AudioChapterUri();
                        audioChapterUri.serialChapterLink = map.get(next);
                        audioChapterUri.localUri = Uri.parse(AbkBook.this.getSerialChapterUri(next)).getPath();
                        if (map.get(next).result.errorCode != 0) {
                            fetchUriResult.status = map.get(next).result.errorCode;
                        }
                        fetchUriResult.serialChapterLinks.put(next, audioChapterUri);
                    }
                    onResourceUriFetched.fetched(fetchUriResult);
                }
            });
        }
    }

    public boolean isQingtingResource() {
        // The resource path is chosen by matching the publisher id against one fixed value.
        return TextUtils.equals(getSerialDetail().mPublisherId, "2000016");
    }

    /**
     * Order is kept, and ids without an outer id become null entries.
     */
    private List<String> convertIdsToOuterIds(List<String> list2) {
        LinkedList linkedList = new LinkedList();
        for (String id : list2) {
            linkedList.add(convertIdToOuterId(id));
        }
        return linkedList;
    }

    /**
     * The id list is ignored; the fetcher resolves one chapter per call.
     */
    public SerialLinkFetcher createSerialLinkFetcher(List<String> list2) {
        return new AbkSerialLinkFetcher(this);
    }

    public static class AbkSerialLinkFetcher implements SerialLinkFetcher {
        private final AbkBook book;

        public AbkSerialLinkFetcher(AbkBook abkBook) {
            this.book = abkBook;
        }

        /**
         * Blocks the calling thread until the fetch callback releases the semaphore, turning the
         * asynchronous fetch into a synchronous lookup.
         */
        public SerialChapterLink getLinkWithChapterId(final String str) {
            final Optional optional = new Optional();
            try {
                final Semaphore semaphore = new Semaphore(0);
                // Fills the chapter list first so the id to outer-id conversion inside
                // fetchChapterResourceUri can succeed.
                this.book.listChapterInfo();
                this.book.fetchChapterResourceUri(Arrays.asList(new String[]{str}), new OnResourceUriFetched() {
                    public void fetched(FetchUriResult fetchUriResult) {
                        try {
                            optional.setValue(fetchUriResult.serialChapterLinks.get(str).serialChapterLink);
                        } finally {
                            semaphore.release();
                        }
                    }
                });
                semaphore.acquire();
            } catch (Throwable unused) {
            }
            return (SerialChapterLink) optional.getValue();
        }
    }

    /**
     * Maps chapter ids to their resolved URIs; status is 0 unless some link reported a non-zero
     * error code.
     */
    public static class FetchUriResult {
        public Map<String, AudioChapterUri> serialChapterLinks = new HashMap();
        public int status;
    }

    public static class AudioChapterUri {
        /**
         * Holds a plain file path, because it is always set from Uri.getPath().
         */
        public String localUri;
        public SerialChapterLink serialChapterLink;

        public boolean hasFile() {
            // True only for a file that exists and is not empty; a missing file has length 0.
            return new File(this.localUri).length() > 0;
        }

        public String getPath() {
            return Uri.parse(this.localUri).getPath();
        }

        public void useLocalOnly() {
            this.serialChapterLink = null;
        }

        public boolean hasCompleteFile() {
            File file = new File(this.localUri);
            boolean complete = false;
            // Requires serialChapterLink to be set; a file counts as complete only when the link
            // reports a positive size and the length matches exactly, so a link size of 0 always
            // gives false.
            if (file.exists() && this.serialChapterLink.size > 0 && file.length() == this.serialChapterLink.size) {
                complete = true;
            }
            Debugger.get().printLine(LogLevel.INFO, AbkBook.TAG, "the abk proxy task already has a local file");
            return complete;
        }
    }
}
