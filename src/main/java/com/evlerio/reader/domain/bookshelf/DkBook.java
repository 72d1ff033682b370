/*
 * Keeps the serial (chapter-based) side of a bookshelf book: chapter ids and titles, prices and
 * hashes in lazily loaded arrays, a parsed serial detail, DRM and discount data parsed on first
 * use, and change flags that updateDatabase turns into column writes. Most accessors take the
 * per-item bookshelf lock and call init() before reading or changing fields, and the serial array
 * getters require that lock to be held already. updateSerialInfo fetches store detail, compares it
 * with the cached arrays, replaces what differs and counts newly added chapters. Chapter links
 * come from cached store detail or from an order-service session. pullFile downloads each file
 * once per key into a temp file, checks its length and hash, then moves it into place.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.evlerio.core.database.SqliteUtils;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.io.FileInputStream;
import com.evlerio.core.io.FileOutputStream;
import com.evlerio.core.io.FileSystem;
import com.evlerio.core.io.FileUtils;
import com.evlerio.core.io.OutputException;
import com.evlerio.core.io.StreamUtils;
import com.evlerio.core.net.OutputInterrupter;
import com.evlerio.core.net.OutputProgress;
import com.evlerio.core.net.UriUtils;
import com.evlerio.core.net.http.HttpConfig;
import com.evlerio.core.net.http.HttpUtils;
import com.evlerio.core.sys.DigestUtils;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.NamedValue;
import com.evlerio.core.sys.Optional;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.reader.DkPublic;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.webservices.WebQueryResult;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.account.ReloginSession;
import com.evlerio.reader.domain.cloud.DkCloudFictionChapter;
import com.evlerio.reader.domain.cloud.DkUserPrivilegeManager;
import com.evlerio.reader.domain.cloud.DkUserPurchasedFictionsManager;
import com.evlerio.reader.domain.dkfree.DkFreeBookChecker;
import com.evlerio.reader.domain.provider.BookshelfHelper;
import com.evlerio.reader.domain.statistics.DkReporter;
import com.evlerio.reader.domain.store.DefaultSessionConfig;
import com.evlerio.reader.domain.store.DkFictionChapterDiscountInfo;
import com.evlerio.reader.domain.store.DkFictionDiscountInfo;
import com.evlerio.reader.domain.store.DkServerUriConfig;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookService;
import com.evlerio.reader.domain.store.DkStoreFiction;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetailInfo;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.domain.store.DkStoreOrderService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class DkBook extends Book {
    /**
     * Change flags passed to markChanged. updateDatabase writes the serial detail column when
     * CHANGE_FLAG_SERIAL_DETAIL is set and the update counter when CHANGE_FLAG_SERIAL_UPDATES is
     * set. CHANGE_FLAG_SERIAL_INFO is raised by each setter of the chapter, price and hash arrays.
     */
    public static final int CHANGE_FLAG_SERIAL_DETAIL = 0x1000;
    public static final int CHANGE_FLAG_SERIAL_INFO = 0x800;
    public static final int CHANGE_FLAG_SERIAL_UPDATES = 0x2000;
    protected static final int MAX_SERIAL_PULLING_THREADS = 5;
    protected static final String SERIAL_PULLING_QUEUE = "serialPullingQueue";
    /**
     * Shared by every instance; its permit count equals MAX_SERIAL_PULLING_THREADS, so at most
     * five holders can own a permit at the same time.
     */
    protected static final Semaphore sSerialPullingPermits = new Semaphore(MAX_SERIAL_PULLING_THREADS);
    /**
     * Maps a "fileUri;fileBundle" key to the download in flight, so concurrent pullFile calls for
     * the same target share one task; every access synchronizes on the map itself.
     */
    private static final HashMap<String, PullingFile> sPullingFileMap = new HashMap<String, PullingFile>();
    /**
     * Download tasks waiting to be picked up. doSyncDownloadTask appends to it, and getPendingTask
     * removes one task per call in FIFO order.
     */
    protected final ConcurrentLinkedQueue<RunnableFuture<Void>> mPendingTaskList = new ConcurrentLinkedQueue<RunnableFuture<Void>>();
    /**
     * Loaded lazily from the database by serialChapters(). It holds two slots per chapter, the
     * cloud id at the even index and the title at the odd one, so the chapter count is length / 2.
     * Null means not loaded yet; an empty array means loaded with nothing.
     */
    protected String[] mSerialChapters = null;
    /**
     * One price per chapter, indexed by chapter index rather than by the doubled index of
     * mSerialChapters; stays null until serialPrices() loads it.
     */
    protected short[] mSerialPrices = null;
    /**
     * One hash per chapter, indexed like mSerialPrices; stays null until serialSha1s() loads it.
     */
    protected String[] mSerialSha1s = null;
    /**
     * Keeps the raw stored string and its parsed value apart, so parsing happens only on the first
     * call to getDrmInfo.
     */
    private final BookshelfItem.LazyField<BookDrmInfo, String> mDrmInfo = new BookshelfItem.LazyField<BookDrmInfo, String>();
    private final BookshelfItem.LazyField<DkFictionDiscountInfo, String> mDiscountInfo = new BookshelfItem.LazyField<DkFictionDiscountInfo, String>();
    /**
     * The last store detail a caller handed in. querySerialChapterLinks reads chapter URLs from it
     * and, when every requested chapter has one, skips the server query.
     */
    private DkStoreFictionDetail mStoreSerialDetail = null;
    /**
     * The single serial download task this book owns. It is replaced only when absent or done, and
     * doSyncDownloadTask cancels it when the server download info calls for that.
     */
    private RunnableFuture<Void> mSerialDownloadTask = null;
    private SerialDetail mSerialDetail = null;
    /**
     * Running count of chapters added since the last reset. updateSerialInfo adds to it, and
     * CHANGE_FLAG_SERIAL_UPDATES persists it.
     */
    private int mSerialUpdates = 0;

    protected DkBook(BookshelfContext bookshelfContext, long itemId, BookPackageType bookPackageType,
                     BookType bookType, BookState bookState, boolean temporary, boolean inDatabase) {
        super(bookshelfContext, itemId, bookPackageType, bookType, bookState, temporary, inDatabase);
    }

    protected DkBook(BookshelfContext bookshelfContext, Cursor cursor) {
        super(bookshelfContext, cursor);
        // Only the raw strings are kept here; DRM and discount data are parsed later, under the
        // item lock, when first requested. A missing updates value reads as 0.
        mSerialUpdates = SqliteUtils.getInt(cursor, BookshelfHelper.BooksTable.CommonColumn.SERIAL_UPDATES.ordinal(), 0);
        mDrmInfo.setRawData(SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.DRM.ordinal(), null));
        mDiscountInfo.setRawData(SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.CommonColumn.SERIAL_DISCOUNT_INFO.ordinal(), null));
    }

    /**
     * Adds this book to a category through the bookshelf context. On success the item is flushed
     * before the caller's listener runs, so the listener sees a saved book. Both callbacks do
     * nothing when listener is null.
     */
    public final void makePermanent(final LocalBookshelf.OnAddBookListener listener) {
        getBookshelfContext().tryToAddBookToCategory(this, new LocalBookshelf.OnAddBookListener() {
            @Override
            public void onSucceeded(Book book) {
                flush();
                LocalBookshelf.OnAddBookListener onAddBookListener = listener;
                if (onAddBookListener != null) {
                    onAddBookListener.onSucceeded(book);
                }
            }

            @Override
            public void onFailed(String error) {
                LocalBookshelf.OnAddBookListener onAddBookListener = listener;
                if (onAddBookListener != null) {
                    onAddBookListener.onFailed(error);
                }
            }
        });
    }

    public final DkStoreFictionDetail getStoreSerialDetail() {
        return mStoreSerialDetail;
    }

    public final void setStoreSerialDetail(DkStoreFictionDetail storeSerialDetail) {
        mStoreSerialDetail = storeSerialDetail;
    }

    @Override
    public final DkFictionDiscountInfo getFictionDiscountInfo() {
        // Parses the stored discount string once. The raw-data check happens outside the lock, and
        // hasValue is checked again under the lock so two threads do not both parse. A parse
        // failure is logged and the raw data is dropped, so later calls stop retrying. Any other
        // exception inside the block is swallowed.
        final BookshelfItem.LazyField<DkFictionDiscountInfo, String> discountInfoString = mDiscountInfo;
        if (discountInfoString.hasRawData()) {
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                if (discountInfoString.hasValue()) {
                    return discountInfoString.getValue();
                }
                try {
                    discountInfoString.setValue(DkFictionDiscountInfo.from(discountInfoString.getRawData()));
                    return discountInfoString.getValue();
                } catch (final Throwable t) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs", t);
                }
                // Reached only when parsing threw. Clearing the raw data makes hasRawData false,
                // so the next call goes straight to the final return.
                discountInfoString.setRawData(null);
            } catch (final Exception e) {
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
        }
        // With no raw data left, this is the value set by updateSerialInfo or
        // setFictionDiscountInfo, or null if none was ever set. The discount methods below treat
        // null as no discount.
        return discountInfoString.getValue();
    }

    /**
     * Reads the process-wide switch that makes every PullingFile start with the backup address
     * instead of the primary URIs.
     */
    public static final boolean getPreferIp() {
        return PullingFile.preferIp;
    }

    public static final void setPreferIp(final boolean preferIp) {
        PullingFile.preferIp = preferIp;
    }

    @Override
    public final BookDrmInfo getDrmInfo() {
        // Uses the same lazy parse as getFictionDiscountInfo, but exceptions outside the parse
        // itself propagate. The caller never gets null: with no raw data and no value, the result
        // is BookDrmInfo.EMPTY.
        final BookshelfItem.LazyField<BookDrmInfo, String> drmInfoString = mDrmInfo;
        if (drmInfoString.hasRawData()) {
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                if (drmInfoString.hasValue()) {
                    return drmInfoString.getValue();
                }
                try {
                    drmInfoString.setValue(new BookDrmInfo(drmInfoString.getRawData()));
                    return drmInfoString.getValue();
                } catch (final Throwable t) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs", t);
                }
                drmInfoString.setRawData(null);
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
        }
        return drmInfoString.hasValue() ? drmInfoString.getValue() : BookDrmInfo.EMPTY;
    }

    @Override
    public void setDrmInfo(final BookDrmInfo drmInfo) {
        try {
            // init() runs before the comparison so the stored DRM is loaded first. Flag 128 is
            // raised only when the value really changes, and updateDatabase checks that flag to
            // write the DRM column.
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            if (!getDrmInfo().equals(drmInfo)) {
                mDrmInfo.setValue(drmInfo);
                markChanged(128);
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public long discountEndTime() {
        // Both discount getters return 0 when no discount info is stored. The end time depends on
        // the purchased-item list, which this class reports as empty unless a subclass overrides
        // listPurchasedSerialInfo.
        DkFictionDiscountInfo fictionDiskountInfo = getFictionDiscountInfo();
        if (fictionDiskountInfo == null) {
            return 0;
        }
        return fictionDiskountInfo.getDiscountEndTime(listPurchasedSerialInfo());
    }

    @Override
    public int discountNumber() {
        DkFictionDiscountInfo fictionDiskountInfo = getFictionDiscountInfo();
        if (fictionDiskountInfo == null) {
            return 0;
        }
        return fictionDiskountInfo.getDiscountNumber();
    }

    /**
     * Passes the purchased list to the discount info, which decides how many entries count;
     * returns 0 when no discount info is stored.
     */
    public int discountChapterCount() {
        DkFictionDiscountInfo fictionDiskountInfo = getFictionDiscountInfo();
        if (fictionDiskountInfo == null) {
            return 0;
        }
        return fictionDiskountInfo.getValideInfoNum(listPurchasedSerialInfo());
    }

    /**
     * True when a DRM string was loaded or a BookDrmInfo was set, even if that string later fails
     * to parse; hasValidFullCert then checks the parsed content.
     */
    public final boolean hasCert() {
        if (mDrmInfo.hasRawData()) {
            return true;
        }
        return mDrmInfo.getValue() != null;
    }

    /**
     * A certificate is valid only if it parses to a non-empty value. After that, the kind tested
     * by isDangDangCert is decided by its own full-cert test. For any other kind, a book that is
     * neither time-limited nor VIP-limited passes outright, and a limited book goes to the time
     * checks below.
     */
    public final boolean hasValidFullCert() {
        if (!hasCert()) {
            return false;
        }
        BookDrmInfo bookDrmInfo = getDrmInfo();
        if (bookDrmInfo.isEmpty()) {
            return false;
        }
        if (bookDrmInfo.isDangDangCert()) {
            return bookDrmInfo.isDangDangFullCert();
        }
        long certExpiryTime = getCertExpiryTime();
        boolean isLimited = isTimeLimited() || isVipLimited();
        if (!isLimited) {
            return true;
        }
        // A limited book must meet both conditions: the current time is not past the expiry, and
        // the clock is no more than five minutes (300000 ms) behind the last open time. Example:
        // last opened at T with the clock now at T - 10 min gives false even before expiry. A last
        // open time of 0 skips the second check.
        return System.currentTimeMillis() <= certExpiryTime && (getLastOpenTime() == 0 || System.currentTimeMillis() >= getLastOpenTime() - 5 * 60 * 1000);
    }

    public final long getCertExpiryTime() {
        // An unlimited book never expires: Long.MAX_VALUE makes the expiry comparison in
        // hasValidFullCert always pass.
        return (isTimeLimited() || isVipLimited()) ? getDrmInfo().expiryTime : Long.MAX_VALUE;
    }

    /**
     * Find chapter id in the serial chapter list, return its index
     */
    public final int findSerialChapterIndex(String chapterId) {
        String[] chapters;
        int chaptersSize;
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());

            // The array is fetched under the item lock because serialChapters() asserts the lock
            // is held. The search below runs on the returned array after the lock is released.
            chapters = serialChapters();
            chaptersSize = chapters.length / 2;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
        if (chaptersSize < 1) {
            return -1;
        }

        // try to match first chapterId, usually it is the array index
        int startPos = 0;
        try {
            // Guesses the position from numeric ids. With ids "100", "101", … and chapterId "105",
            // startPos is 5 and chapters[10] is checked first. A non-numeric id makes parseInt
            // throw and leaves startPos at 0, and the clamp keeps a far-off guess within
            // 0..chaptersSize.
            startPos = Integer.parseInt(chapterId) - Integer.parseInt(chapters[0]);
            startPos = Math.min(startPos, chaptersSize);
            startPos = Math.max(0, startPos);
        } catch (Throwable ignored) {
        }
        if (startPos >= 0 && startPos < chaptersSize) {
            if (TextUtils.equals(chapters[startPos * 2], chapterId)) {
                return startPos;
            }
        }

        // Searches outward from the guess and covers the whole array. With 10 chapters and
        // startPos 3, maxSearchRange is max(3, 6) = 6, so positions 4, 2, 5, 1, 6, 0, 7, 8, 9 are
        // tried in that order. Positions out of range are skipped, and -1 means no even slot
        // equals chapterId.
        int maxSearchRange = Math.max(startPos, (chaptersSize - 1) - startPos);
        // search the nearest position first
        for (int searchRange = 1; searchRange <= maxSearchRange; ++searchRange) {
            // search forward
            int pos = startPos + searchRange;
            if (pos >= 0 && pos < chaptersSize) {
                if (TextUtils.equals(chapters[pos * 2], chapterId)) {
                    return pos;
                }
            }

            // search backward
            pos = startPos - searchRange;
            if (pos >= 0 && pos < chaptersSize) {
                if (TextUtils.equals(chapters[pos * 2], chapterId)) {
                    return pos;
                }
            }
        }

        return -1;
    }

    /**
     * The base versions report nothing purchased and return a fresh list on each call. They are
     * non-final, so a subclass can supply real data.
     */
    public List<String> listPurchasedSerialInfo() {
        return new LinkedList<String>();
    }

    public List<String> listPurchasedSerialChapters() {
        return new LinkedList<String>();
    }

    public abstract boolean isSerialChapterAvailable(String chapterId);

    public final int getSerialChapterCount() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            // Each chapter takes two array slots (id and title), which is why the length is
            // halved.
            return serialChapters().length / 2;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public abstract String getSerialChapterUri(String chapterId);

    /**
     * See {@link SerialChapterLink#sha1}
     */
    public final String getSerialChapterSha1(String chapterId) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            // The hash array has one slot per chapter, so the index from findSerialChapterIndex is
            // used directly. An unknown chapter, or a hash array shorter than that index, gives an
            // empty string.
            String[] sha1s = serialSha1s();
            int chapterIndex = findSerialChapterIndex(chapterId);
            if (chapterIndex >= 0 && chapterIndex < sha1s.length) {
                return sha1s[chapterIndex];
            }
            return "";
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final short getSerialChapterPrice(long idx) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            // Any index outside the loaded price array, negative included, gives price 0. The long
            // is cast to int only after the range check, so a huge index cannot wrap into a valid
            // slot.
            short prices[] = serialPrices();
            if (idx >= 0 && idx < prices.length) {
                return prices[(int) idx];
            } else {
                return 0;
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public abstract void pullSerialChapters(List<String> chapterIds,
                                            ParamRunnable<Map<String, PullFileResult>> onDoned);

    public abstract List<String> listSerialStuffIds(String chapterId);

    public abstract void pullSerialStuffs(final List<String> stuffIds, boolean force,
                                          ParamRunnable<Map<String, PullFileResult>> onDoned);

    public abstract void pullSerialStuffs(String chapterId, boolean nocost);

    public abstract boolean isSerialStuffAvailable(String stuffId);

    public abstract void deleteSerialChapters(List<String> chapterIds);

    public final int getSerialUpdates() {
        return mSerialUpdates;
    }

    public final void resetSerialUpdates() {
        // Clears the new-chapter counter under the item lock and raises CHANGE_FLAG_SERIAL_UPDATES
        // so updateDatabase stores the zero.
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            mSerialUpdates = 0;
            markChanged(CHANGE_FLAG_SERIAL_UPDATES);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final SerialDetail getSerialDetail() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // Never returns null. Without a stored detail it returns a fresh default SerialDetail
            // that is not kept, so changes made to it are lost.
            if (mSerialDetail == null) {
                return new SerialDetail();
            } else {
                return mSerialDetail;
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final float getSerialEntirePrice() {
        // Goes through getSerialDetail, so a book without serial detail reads the default of a new
        // SerialDetail.
        return getSerialDetail().mEntirePrice;
    }

    @Override
    public boolean getHasAd() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // Only SERIAL books take the flag from mSerialDetail; every other type returns false
            // here.
            switch (getBookType()) {
                case SERIAL:
                    return mSerialDetail.mHasAds;
                default:
                    return false;
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final void setHasAd(boolean hasAd) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // Serial books keep the flag in mSerialDetail and raise CHANGE_FLAG_SERIAL_DETAIL so
            // it is persisted. Other types write it into the book detail, and no flag is raised
            // here.
            if (getBookType() == BookType.SERIAL) {
                mSerialDetail.mHasAds = hasAd;
                markChanged(CHANGE_FLAG_SERIAL_DETAIL);
            } else {
                getBookDetail().mHasAds = hasAd;
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final int getAdTime() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // Returns -1 when the book shows no ads; otherwise returns the stored ad time raised
            // to at least 1, so a stored 0 or negative value reads as 1.
            if (!getHasAd()) {
                return -1;
            }
            if (getBookType() == BookType.SERIAL) {
                return Math.max(getSerialDetail().mAdTime, 1);
            } else {
                return Math.max(getBookDetail().mAdTime, 1);
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final void setAdTime(int adTime) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // The value is stored as given, with no clamp; getAdTime applies the minimum of 1 when
            // reading.
            if (getBookType() == BookType.SERIAL) {
                mSerialDetail.mAdTime = adTime;
                markChanged(CHANGE_FLAG_SERIAL_DETAIL);
            } else {
                getBookDetail().mAdTime = adTime;
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public boolean isVipFree() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // Serial books read the flag from the serial detail (a default one when none is
            // stored); other types read it from the book detail.
            if (getBookType() == BookType.SERIAL) {
                return getSerialDetail().mIsVipFree;
            } else {
                return getBookDetail().mIsVipFree;
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public boolean getAllowFreeRead() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return mSerialDetail.mAllowFreeRead;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public boolean checkAllowAutoPay(boolean allow) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // The stored choice pairs the uuid of the account that made it with the boolean
            // chosen. The result is true only when that uuid matches the current personal account
            // and the stored boolean equals allow. Example: with a stored (A, true) under account
            // A, checkAllowAutoPay(true) is true and checkAllowAutoPay(false) is false; under
            // account B both are false.
            if ((mSerialDetail == null) || (mSerialDetail.mAllowAutoPay == null)) {
                return false;
            } else if (mSerialDetail.mIsVipFree && DkUserPrivilegeManager.get().isCurrentUserVip()) {
                return false;
            } else {
                if (allow) {
                    if (!TextUtils.equals(mSerialDetail.mAllowAutoPay.first,
                            AccountManager.get().getAccount(PersonalAccount.class).getAccountUuid())) {
                        return false;
                    } else if (mSerialDetail.mAllowAutoPay.second) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    if (!TextUtils.equals(mSerialDetail.mAllowAutoPay.first,
                            AccountManager.get().getAccount(PersonalAccount.class).getAccountUuid())) {
                        return false;
                    } else if (!mSerialDetail.mAllowAutoPay.second) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public final void setAllowAutoPay(Optional<Boolean> allowAutoPay) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // Does nothing when no serial detail exists or the book is not SERIAL. An empty
            // Optional clears the stored choice. A present value is tagged with the current
            // account's uuid, so checkAllowAutoPay ignores it once the account changes.
            if (mSerialDetail == null) {
                return;
            } else if (getBookType() == BookType.SERIAL) {
                if (allowAutoPay.hasValue()) {
                    mSerialDetail.mAllowAutoPay = Pair.create(AccountManager.get().getAccount(PersonalAccount.class).getAccountUuid(), allowAutoPay.getValue());
                } else {
                    mSerialDetail.mAllowAutoPay = null;
                }
                markChanged(CHANGE_FLAG_SERIAL_DETAIL);
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final String getSerialFeeDescription() {
        return getSerialDetail().mFeeDesc;
    }

    public final int getSerialFeeMode() {
        return getSerialDetail().mFeeMode;
    }

    public final boolean needsUpdateSerialInfo(DkStoreFictionDetail storeSerialDetail) {
        // True when any local value differs from the store: update time, price in cents, entire
        // price (compared with Float.compare), ad flag, VIP-free and VIP-discount flags, the
        // recorded VIP state against the current user's, discount data, or, when the store sent a
        // table of contents, the chapter count.
        return serialUpdateTime() != storeSerialDetail.getFiction().getUpdateDate().getTimeInMillis() ||
                getBookPrice() != storeSerialDetail.getFiction().getCent() ||
                Float.compare(getSerialEntirePrice(), storeSerialDetail.getFiction().getSpecialPrice()) != 0 ||
                getHasAd() != storeSerialDetail.getFiction().getHasAds() ||
                isVipFree() != storeSerialDetail.getFiction().isVipFree() ||
                (getSerialDetail().mIsVipDiscount != storeSerialDetail.getFiction().isVipDiscount()) ||
                (getSerialDetail().mIsUserVip != DkUserPrivilegeManager.get().isCurrentUserVip()) ||
                discountInfoNeedUpdate(storeSerialDetail) ||
                (storeSerialDetail.hasToc() && (getSerialChapterCount() != storeSerialDetail.getToc().length));
    }

    private boolean discountInfoNeedUpdate(DkStoreFictionDetail storeSerialDetail) {
        // A book with no local discount info counts as 0 for both the number and the last create
        // time, so a store reply with 0 and 0 needs no update.
        DkFictionDiscountInfo fictionDiscountInfo = getFictionDiscountInfo();
        long localLastCreateTime = fictionDiscountInfo != null ? fictionDiscountInfo.getLastCreateTime() : 0;
        int localDiscountNumber = fictionDiscountInfo != null ? fictionDiscountInfo.getDiscountNumber() : 0;
        boolean isDiscountNumberChanged = localDiscountNumber != storeSerialDetail.getDiscountNumber();
        boolean isUpdateChanged = localLastCreateTime != storeSerialDetail.getLastCreateTime();
        return isDiscountNumberChanged || isUpdateChanged;
    }

    public final void updateSerialInfo(final boolean isForce,
                                       final ParamRunnable<DkStoreFictionDetail> onOk,
                                       final Runnable onError) {
        // The forced path fetches detail with both flags false and applies it on a pooled thread.
        // It flushes, and only then runs onOk on the main thread with the detail that was applied.
        final Runnable doUpdate = new Runnable() {

            @Override
            public void run() {
                getBookshelfContext().getStore().fetchFictionDetail(getBookUuid(), false, false,
                        new DkStore.FetchBookDetailHandler() {
                            @Override
                            public void onFetchBookDetailOk(DkStoreItem storeItem) {
                                final DkStoreFictionDetail storeSerialDetail = (DkStoreFictionDetail) storeItem;
                                PooledThread.run(new Runnable() {

                                    @Override
                                    public void run() {
                                        updateSerialInfo(storeSerialDetail);
                                        flush();
                                        if (onOk != null) {
                                            MainThread.run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    onOk.run(storeSerialDetail);
                                                    Debugger.get().printLine(LogLevel.INFO, "fiction_update", "fiction"
                                                            + DkBook.this.getBookUuid() + "update success");
                                                }
                                            });
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onFetchBookDetailError(String note) {
                                MainThread.run(onError);
                                Debugger.get().printLine(LogLevel.ERROR, "fiction_update", "fiction"
                                        + DkBook.this.getBookUuid() + "update error" + note);
                            }
                        });
            }
        };

        // A forced call skips the comparison and goes straight to the full update.
        if (isForce) {
            doUpdate.run();
            return;
        }
        // The unforced path first fetches with both flags true and compares on a pooled thread. A
        // difference reruns doUpdate on the main thread, which fetches again and applies the
        // result. With no difference the local data stays, and onOk receives this first fetched
        // detail.
        getBookshelfContext().getStore().fetchFictionDetail(getBookUuid(), true, true,
                new DkStore.FetchBookDetailHandler() {
                    @Override
                    public void onFetchBookDetailOk(DkStoreItem storeItem) {
                        final DkStoreFictionDetail storeSerialDetail = (DkStoreFictionDetail) storeItem;
                        PooledThread.run(new Runnable() {
                            @Override
                            public void run() {
                                if (needsUpdateSerialInfo(storeSerialDetail)) {
                                    MainThread.run(doUpdate);
                                } else {
                                    // Even with no difference, the authorised device list and
                                    // owner are copied from the store when both checker tests
                                    // pass. The copy is made under the item lock and flushed after
                                    // the lock is released.
                                    DkFreeBookChecker checker = new DkFreeBookChecker();
                                    if (checker.checkIfDkFreeHasSameFreeBook(storeSerialDetail)
                                            && checker.checkIfLocalDetailIncomplete(DkBook.this)) {
                                        try {
                                            getBookshelfContext().lockBookshelfItem(getItemId());
                                            mSerialDetail.mAuthDevice = storeSerialDetail.getAuthDeviceList();
                                            mSerialDetail.mOwner = storeSerialDetail.getOwner();
                                            DkBook.this.markChanged(CHANGE_FLAG_SERIAL_DETAIL);
                                        } finally {
                                            getBookshelfContext().unlockBookshelfItem(getItemId());
                                        }
                                        DkBook.this.flush();
                                    }
                                    if (onOk != null) {
                                        MainThread.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                onOk.run(storeSerialDetail);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onFetchBookDetailError(String note) {
                        MainThread.run(onError);
                    }
                });

    }

    /**
     * Applies store detail synchronously under the item lock. A null detail empties chapters,
     * hashes and prices, zeroes the price and installs a default SerialDetail. Otherwise each
     * array is rebuilt from the table of contents and replaced only when it differs from the
     * cached one.
     */
    public final void updateSerialInfo(DkStoreFictionDetail storeSerialDetail) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            if (storeSerialDetail == null) {
                serialChapters(new String[0]);
                serialSha1s(new String[0]);
                serialPrices(new short[0]);
                mBookPrice = 0;
                mSerialDetail = new SerialDetail();
                markChanged(CHANGE_FLAG_SERIAL_DETAIL | 16);
            } else {
                DkCloudFictionChapter[] cloudChapters = storeSerialDetail.getToc();
                DkStoreFiction fiction = storeSerialDetail.getFiction();

                // Filter non purchased data
                if (!fiction.isOnSale() && DkUserPurchasedFictionsManager.get().getFictionEssential(fiction.getBookUuid()) == null) {
                    LinkedList<DkCloudFictionChapter> purchasedChapters = new LinkedList<DkCloudFictionChapter>();
                    for (DkCloudFictionChapter cloudChapter : cloudChapters) {
                        if (cloudChapter.isFree()) {
                            purchasedChapters.add(cloudChapter);
                        } else if (isSerialChapterAvailable(cloudChapter.getCloudId())) {
                            purchasedChapters.add(cloudChapter);
                        }
                    }
                    cloudChapters = purchasedChapters.toArray(new DkCloudFictionChapter[0]);
                    storeSerialDetail.setToc(cloudChapters);
                }

                // Builds the new arrays in the layout of the cached ones: ids and titles
                // interleaved in serialChapters, one entry per chapter in the others. Update
                // times, durations and outer ids are filled only for ABK books, so other books get
                // zeros and nulls there.
                String[] serialChapters = new String[cloudChapters.length * 2];
                String[] serialSha1s = new String[cloudChapters.length];
                String[] outerIds = new String[cloudChapters.length];
                short[] serialPrices = new short[cloudChapters.length];
                long[] updateTimes = new long[cloudChapters.length];
                long[] serialDurations = new long[cloudChapters.length];
                for (int i = 0; i < cloudChapters.length; ++i) {
                    serialChapters[i * 2] = cloudChapters[i].getCloudId();
                    serialChapters[i * 2 + 1] = cloudChapters[i].getTitle();
                    serialSha1s[i] = cloudChapters[i].getSha1();
                    serialPrices[i] = (short) cloudChapters[i].getPrice();
                    if (getBookFormat().equals(BookFormat.ABK)) {
                        updateTimes[i] = cloudChapters[i].getChapterUpdateTime();
                        serialDurations[i] = cloudChapters[i].getChapterDuration();
                        outerIds[i] = cloudChapters[i].getOuterId();
                    }
                }
                // update when toc changed
                int serialUpdates = 0;
                // An empty cache or any differing slot replaces the array; identical content keeps
                // it and raises no flag. New chapters are counted only when the length changes on
                // a permanent book that already had chapters. Example: 10 chapters (20 slots)
                // growing to 13 (26 slots) gives (26 - 20) / 2 = 3, while shrinking counts 0.
                String[] oldSerialChapters = serialChapters();
                if (oldSerialChapters.length == 0) {
                    serialChapters(serialChapters);
                } else if (oldSerialChapters.length == serialChapters.length) {
                    for (int i = 0; i < oldSerialChapters.length; ++i) {
                        if (!TextUtils.equals(oldSerialChapters[i], serialChapters[i])) {
                            serialChapters(serialChapters);
                            break;
                        }
                    }
                } else {
                    if (!isTemporary() && oldSerialChapters.length > 0) {
                        serialUpdates = Math.max(0, (serialChapters.length - oldSerialChapters.length) / 2);
                    }
                    serialChapters(serialChapters);
                }

                // discount info, if server returns none, discount info remains the same
                DkFictionChapterDiscountInfo[] discountInfos = storeSerialDetail.getDiscountInfo();
                // Replaces the discount info only when the store sent entries, so an empty reply
                // keeps the old info. Flag 512 makes updateDatabase write the discount column.
                if (discountInfos.length != 0) {
                    DkFictionDiscountInfo discountInfo = new DkFictionDiscountInfo(discountInfos);
                    mDiscountInfo.setValue(discountInfo);
                    markChanged(512);
                }

                // The hash, update-time, duration, outer-id and price arrays below follow the
                // chapter rule. Each is replaced when its cache is empty, its length differs or
                // any slot differs, and kept otherwise.
                String[] oldSerialSha1s = serialSha1s();
                if (oldSerialSha1s.length == 0) {
                    serialSha1s(serialSha1s);
                } else if (oldSerialSha1s.length == serialSha1s.length) {
                    for (int i = 0; i < oldSerialSha1s.length; ++i) {
                        if (!TextUtils.equals(oldSerialSha1s[i], serialSha1s[i])) {
                            serialSha1s(serialSha1s);
                            break;
                        }
                    }
                } else {
                    serialSha1s(serialSha1s);
                }

                long[] oldSerialUpdateTime = serialChapterUpdateTime();
                if (oldSerialUpdateTime.length == 0) {
                    serialChapterUpdateTime(updateTimes);
                } else if (oldSerialUpdateTime.length == updateTimes.length) {
                    for (int i = 0; i < oldSerialUpdateTime.length; ++i) {
                        if (oldSerialUpdateTime[i] != updateTimes[i]) {
                            serialChapterUpdateTime(updateTimes);
                            break;
                        }
                    }
                } else {
                    serialChapterUpdateTime(updateTimes);
                }

                long[] oldSerialDuration = serialChapterDuration();
                if (oldSerialDuration.length == 0) {
                    serialChapterDuration(serialDurations);
                } else if (oldSerialDuration.length == serialDurations.length) {
                    for (int i = 0; i < oldSerialDuration.length; ++i) {
                        if (oldSerialDuration[i] != serialDurations[i]) {
                            serialChapterDuration(serialDurations);
                            break;
                        }
                    }
                } else {
                    serialChapterDuration(serialDurations);
                }

                String[] oldOuterId = serialChapterOuterId();
                if (oldOuterId.length == 0) {
                    serialChapterOuterId(outerIds);
                } else if (oldOuterId.length == outerIds.length) {
                    for (int i = 0; i < oldOuterId.length; ++i) {
                        if (!TextUtils.equals(oldOuterId[i], outerIds[i])) {
                            serialChapterOuterId(outerIds);
                            break;
                        }
                    }
                } else {
                    serialChapterOuterId(outerIds);
                }


                short[] oldSerialPrices = serialPrices();
                if (oldSerialPrices.length == 0) {
                    serialPrices(serialPrices);
                } else if (oldSerialPrices.length == serialPrices.length) {
                    for (int i = 0; i < oldSerialPrices.length; ++i) {
                        if (oldSerialPrices[i] != serialPrices[i]) {
                            serialPrices(serialPrices);
                            break;
                        }
                    }
                } else {
                    serialPrices(serialPrices);
                }

                // Flag 16 is raised only when the price in cents actually changes.
                int bookPrice = storeSerialDetail.getFiction().getCent();
                if (mBookPrice != bookPrice) {
                    mBookPrice = bookPrice;
                    markChanged(16);
                }

                // The new SerialDetail is built entirely from the store except for the auto-pay
                // choice, which is local and carried over. With an old detail, this round's
                // new-chapter count is added to the running total; on the first fill the total
                // starts at this round's count.
                SerialDetail oldSerialDetail = mSerialDetail;
                mSerialDetail = new SerialDetail(storeSerialDetail);
                if (oldSerialDetail != null) {
                    mSerialUpdates += serialUpdates;
                    mSerialDetail.mAllowAutoPay = oldSerialDetail.mAllowAutoPay;
                } else {
                    mSerialUpdates = serialUpdates;
                }
                markChanged(CHANGE_FLAG_SERIAL_DETAIL | CHANGE_FLAG_SERIAL_UPDATES);
            }
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    /**
     * Returns the chapter array and loads it when empty. For a serial book with no cached
     * chapters, it first tries a locally saved complete.json for newbie books, then falls back to
     * a forced network update. Non-serial books just get what is cached.
     */
    protected String[] ensureSerialChapterInfo() {
        if (getBookType() == BookType.SERIAL) {
            String[] chapters;
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                chapters = serialChapters();
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }

            if (chapters.length > 0) {
                return chapters;
            }

            if (isNewbieBook()) {
                try {
                    // Reads <external files dir>/Downloads/BookInfos/<book uuid>/complete.json and
                    // parses its "item" object as store fiction detail. Any failure, including a
                    // missing file, falls silently through to the network path.
                    File completeBookFile = new File(
                            new File(new File(ReaderEnv.get().getExternalFilesDirectory(),
                                    "/Downloads/BookInfos"), getBookUuid()), "complete.json");
                    String completeInfo = DkPublic.readFile(completeBookFile);

                    JSONObject jsonObject = new JSONObject(completeInfo);
                    JSONObject bookDetailObj = jsonObject.getJSONObject("item");
                    DkStoreFictionDetailInfo detailInfo = DkStoreBookService.createFictionDetailInfoFromJsonWithoutRelated(bookDetailObj);
                    DkStoreFictionDetail detail = new DkStoreFictionDetail(detailInfo);
                    updateSerialInfo(detail);

                    try {
                        getBookshelfContext().lockBookshelfItem(getItemId());
                        return serialChapters();
                    } finally {
                        getBookshelfContext().unlockBookshelfItem(getItemId());
                    }

                } catch (Throwable ignored) {
                }
            }

            // Blocks the calling thread until the forced update reports success or error; both
            // callbacks are posted to the main thread, and each releases the semaphore. The array
            // is then read again, so after a failed update the caller gets whatever is cached,
            // possibly empty.
            final Semaphore go = new Semaphore(0);
            MainThread.run(new Runnable() {
                @Override
                public void run() {
                    updateSerialInfo(true, new ParamRunnable<DkStoreFictionDetail>() {
                        @Override
                        public void run(DkStoreFictionDetail storeSerialDetail) {
                            go.release();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            go.release();
                        }
                    });
                }
            });
            go.acquireUninterruptibly();
        }

        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            return serialChapters();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    protected boolean initFromDatabase(Cursor cursor) throws Exception {
        super.initFromDatabase(cursor);
        // The serial detail is rebuilt from its stored string form only for serial books; other
        // types leave mSerialDetail null.
        if (mBookType == BookType.SERIAL) {
            mSerialDetail = new SerialDetail(SqliteUtils.getString(cursor, BookshelfHelper.BooksTable.Column.SERIAL_DETAIL.ordinal()));
        }

        return true;
    }

    /**
     * Base storage for per-chapter update times, durations and outer ids. The getters return empty
     * arrays and the setters discard their input, so updateSerialInfo always takes the replace
     * branch. These methods are protected and non-final, so a subclass can keep real values.
     */
    protected long[] serialChapterUpdateTime() {
        return new long[0];
    }

    protected void serialChapterUpdateTime(long[] serialUpdateTime) {
    }

    protected long[] serialChapterDuration() {
        return new long[0];
    }

    protected void serialChapterDuration(long[] serialDuration) {
    }

    protected String[] serialChapterOuterId() {
        return new String[0];
    }

    protected void serialChapterOuterId(String[] serialOuterId) {
    }

    @Override
    protected void updateDatabase(final ContentValues values) throws Exception {
        // After the parent's columns, adds only the columns whose change flags are set. A null
        // serial detail, DRM value or discount value adds nothing for its flag.
        super.updateDatabase(values);

        if (anyChanged(CHANGE_FLAG_SERIAL_DETAIL)) {
            if (mSerialDetail != null) {
                values.put(BookshelfHelper.BooksTable.Column.SERIAL_DETAIL.toString(), mSerialDetail.toString());
            }
        }

        if (anyChanged(CHANGE_FLAG_SERIAL_UPDATES)) {
            values.put(BookshelfHelper.BooksTable.Column.SERIAL_UPDATES.toString(), mSerialUpdates);
        }

        if (anyChanged(128)) {
            final BookDrmInfo drmInfo = mDrmInfo.getValue();
            if (drmInfo != null) {
                try {
                    // An empty DRM value is stored as an empty string rather than JSON. A
                    // serialization error is logged and the column is left out of this update.
                    values.put(BookshelfHelper.BooksTable.Column.DRM.toString(), drmInfo.isEmpty() ? "" : drmInfo.toJson().toString());
                } catch (final Exception e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs!", e);
                }
            }
        }

        if (anyChanged(512)) {
            final DkFictionDiscountInfo discountInfo = mDiscountInfo.getValue();
            if (discountInfo != null) {
                try {
                    // A discount info with no chapter entries is stored as an empty string.
                    values.put(BookshelfHelper.BooksTable.Column.SERIAL_DISCOUNT_INFO.toString(), (discountInfo.ficitonChapterDiscountInfos.length > 0) ? discountInfo.toString() : "");
                } catch (final Exception e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, "shelf", "an exception occurs!", e);
                }
            }
        }
    }

    @Override
    protected RunnableFuture<?> getPendingTask() {
        // Removes and returns the next queued task, or null when the queue is empty.
        return mPendingTaskList.poll();
    }

    @Override
    protected void doSyncDownloadTask(BookDownloadInfo serverZoneDownloadInfo) {
        // For serial books, the server download info decides what happens to the book's single
        // download task. Flag values are tested as given: empty info or flag 128 cancels the task,
        // having all of flags 3 leaves it alone, and any of flags 112 cancels it. In every other
        // case the task is created if needed and queued.
        if (mBookType == BookType.SERIAL) {
            try {
                getBookshelfContext().lockBookshelfItem(getItemId());
                init();

                if (serverZoneDownloadInfo.isEmpty() ||
                        serverZoneDownloadInfo.hasAnyFlag(128)) {
                    // serialDownloadTask
                    if (mSerialDownloadTask != null) {
                        mSerialDownloadTask.cancel(true);
                        mSerialDownloadTask = null;
                    }
                } else if (serverZoneDownloadInfo.hasAllFlags(3)) {
                    // good
                } else if (serverZoneDownloadInfo.hasAnyFlag(112)) {
                    // cannot work
                    if (mSerialDownloadTask != null) {
                        mSerialDownloadTask.cancel(true);
                        mSerialDownloadTask = null;
                    }
                } else {
                    // serialDownloadTask
                    if (mSerialDownloadTask == null || mSerialDownloadTask.isDone()) {
                        // Reuses the current task unless it is absent or finished. In either case
                        // the task is added to the queue, even if it is already there.
                        mSerialDownloadTask = new SerialDownloadTask(this, serverZoneDownloadInfo);
                    }
                    mPendingTaskList.add(mSerialDownloadTask);
                }
            } finally {
                getBookshelfContext().unlockBookshelfItem(getItemId());
            }
            // Runs after the lock is released, whichever serial branch ran, and asks the context
            // to schedule this book's tasks now.
            getBookshelfContext().scheduleTasks(this, System.currentTimeMillis());
        } else {
            super.doSyncDownloadTask(serverZoneDownloadInfo);
        }
    }


    /**
     * The returned fetcher queries links for all given chapters on its first lookup and reuses
     * that result afterwards.
     */
    public SerialLinkFetcher createSerialLinkFetcher(List<String> chapterIds) {
        return new CommonSerialLinkFetcher(this, chapterIds);
    }

    protected final Optional<Map<String, SerialChapterLink>> querySerialChapterLinks(final List<String> chapterIds, boolean purchasedChaptersOnly) {
        // Blocking wrapper around the callback version: it waits on a semaphore that onDone
        // releases. On interruption the stack trace is printed and an Optional with no value is
        // returned.
        final Optional<Map<String, SerialChapterLink>> result = new Optional<Map<String, SerialChapterLink>>();
        try {
            final Semaphore go = new Semaphore(0);
            querySerialChapterLinks(chapterIds, true, new ParamRunnable<Map<String, SerialChapterLink>>() {
                @Override
                public void run(Map<String, SerialChapterLink> param) {
                    result.setValue(param);
                    go.release();
                }
            });
            go.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected final void querySerialChapterLinks(final List<String> chapterIds, final boolean purchasedChaptersOnly,
                                                 final ParamRunnable<Map<String, SerialChapterLink>> onDone) {
        final String bookUuid = getBookUuid();
        final Map<String, SerialChapterLink> linkMap = new HashMap<String, SerialChapterLink>();
        // if storeDetail is available, get chapter link and sha1 from storeDetail
        final DkStoreFictionDetail storeDetail = getStoreSerialDetail();
        // With cached store detail, links come from it only when every requested chapter has a
        // URL; one missing URL clears the map and falls back to the server. Results from the cache
        // are posted through MainThread.runLater.
        if (storeDetail != null) {
            for (String chapterId : chapterIds) {
                DkCloudFictionChapter chapterInfo = storeDetail.findChapter(chapterId);
                if (chapterInfo != null && !TextUtils.isEmpty(chapterInfo.getUrl())) {
                    SerialChapterLink link = new SerialChapterLink();
                    link.httpUrl = chapterInfo.getUrl();
                    link.sha1 = chapterInfo.getSha1();
                    linkMap.put(chapterId, link);
                } else {
                    // if one chapter is not available, then do not use any of them
                    linkMap.clear();
                    break;
                }
            }
            if (!linkMap.isEmpty()) {
                MainThread.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (onDone != null) {
                            onDone.run(linkMap);
                        }
                    }
                });
                return;
            }
        }

        // The server query runs as a ReloginSession opened on the main thread. onTry fills
        // linkMap, and the success, failure, exception and retry hooks read it afterwards.
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                final Account mAccount = AccountManager.get().getAccount(PersonalAccount.class);
                new ReloginSession(mAccount.getAccountUuid(), DefaultSessionConfig.VALUE) {
                    @Override
                    public void onTry() throws Exception {
                        DkStoreOrderService storeService = new DkStoreOrderService(this, mAccount);
                        // Purchased mode asks for all chapters in one request; otherwise each
                        // chapter gets its own request. A non-zero status gives every chapter an
                        // error link: status 1002 maps to 1001, 90001 maps to 1002, and any other
                        // status s maps to 2000 + s, so 404 becomes 2404. Chapters missing from a
                        // successful batch answer are left out of the map.
                        if (purchasedChaptersOnly) {
                            WebQueryResult<Map<String, SerialChapterLink>> result = storeService.getSerialChapterLinks(
                                    bookUuid, chapterIds.toArray(new String[0]));

                            for (String idx : chapterIds) {
                                if (result.mStatusCode != 0) {
                                    SerialChapterLink fileResult = new SerialChapterLink();
                                    switch (result.mStatusCode) {
                                        case 1002:
                                            fileResult.result.errorCode = 1001;
                                            break;
                                        case 90001:
                                            fileResult.result.errorCode = 1002;
                                            break;
                                        default:
                                            fileResult.result.errorCode = 2000 + result.mStatusCode;
                                            break;
                                    }
                                    fileResult.errorMsg = TextUtils.isEmpty(result.mStatusMessage) ? "" : result.mStatusMessage;
                                    linkMap.put(idx, fileResult);
                                } else {
                                    SerialChapterLink fileResult = result.mValue.get(idx);
                                    if (fileResult != null) {
                                        linkMap.put(idx, fileResult);
                                    }
                                }
                            }
                        } else {
                            for (String idx : chapterIds) {
                                WebQueryResult<SerialChapterLink> result = storeService.getSerialChapterLink(bookUuid, idx);
                                if (result.mStatusCode != 0) {
                                    SerialChapterLink fileResult = new SerialChapterLink();
                                    switch (result.mStatusCode) {
                                        case 1002:
                                            fileResult.result.errorCode = 1001;
                                            break;
                                        case 90001:
                                            fileResult.result.errorCode = 1002;
                                            break;
                                        default:
                                            fileResult.result.errorCode = 2000 + result.mStatusCode;
                                            break;
                                    }
                                    fileResult.errorMsg = TextUtils.isEmpty(result.mStatusMessage) ? "" : result.mStatusMessage;
                                    linkMap.put(idx, fileResult);
                                } else {
                                    linkMap.put(idx, result.mValue);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSucceed() {
                        if (onDone != null) {
                            onDone.run(linkMap);
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        // Gives every chapter without an entry error code 1000 and an empty
                        // message, so onDone always receives one entry per requested chapter.
                        Debugger.get().assertTrue(linkMap.size() == chapterIds.size());
                        if (linkMap.size() != chapterIds.size()) {
                            for (String idx : chapterIds) {
                                if (!linkMap.containsKey(idx)) {
                                    SerialChapterLink fileResult = new SerialChapterLink();
                                    fileResult.result.errorCode = 1000;
                                    fileResult.errorMsg = "";
                                    linkMap.put(idx, fileResult);
                                }
                            }
                        }
                        if (onDone != null) {
                            onDone.run(linkMap);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        // Gives every requested chapter error 1005 with the exception message,
                        // overwriting any entry onTry had already stored.
                        for (String idx : chapterIds) {
                            SerialChapterLink fileResult = new SerialChapterLink();
                            fileResult.result.errorCode = 1005;
                            fileResult.errorMsg = TextUtils.isEmpty(e.getMessage()) ? "" : e.getMessage();
                            linkMap.put(idx, fileResult);
                        }
                        Debugger.get().printThrowable(LogLevel.ERROR, "dkbook", String.format(
                                "fail to get chapter links(book=%s, name=%s)", bookUuid, getItemName()), e);
                    }

                    @Override
                    public boolean retryOnCondition() {
                        // Asks the session to retry when any entry's error code minus 2000 is
                        // 1001, 1002 or 1003. Under the mapping in onTry, server status 1001
                        // yields 3001 and triggers a retry.
                        for (SerialChapterLink pullingFile : linkMap.values()) {
                            final int errorCode = pullingFile.result.errorCode - 2000;
                            if ((errorCode == 1001) ||
                                    (errorCode == 1002) ||
                                    (errorCode == 1003)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }.open();
            }
        });
    }

    /**
     * Convenience form with no progress reporting and no interrupter.
     */
    protected Future<PullFileResult> pullFile(String stuffUri, FileSystem fileSystem, long fileSize,
                                              String httpUris, Map<String, String> args, ParamRunnable<PullFileResult> onDone) {
        return pullFile(stuffUri, fileSystem, fileSize, httpUris, args, onDone, null, null);
    }

    /**
     * fileUri对应的file不存在是下载
     * 否则直接返回成功
     */
    protected Future<PullFileResult> pullFile(String fileUri, FileSystem fileBundle, long fileSize, String httpUri,
                                              Map<String, String> args, ParamRunnable<PullFileResult> onDone,
                                              OutputProgress downloadProgress, OutputInterrupter interrupter) {
        // The download runs on the calling thread, so this is asserted not to be the main thread.
        Debugger.get().assertFalse(MainThread.is());

        // Step 1: Add to pulling file map
        final String key = String.format("%s;%s", fileUri, fileBundle);
        // Callers asking for the same file URI and bundle share one PullingFile. Only the first
        // caller creates and runs it; later callers add their onDone and get the same task back,
        // which may still be running.
        PullingFile pullingFile;
        boolean created = false;
        synchronized (sPullingFileMap) {
            pullingFile = sPullingFileMap.get(key);
            if (pullingFile == null) {
                created = true;
                pullingFile = new PullingFile(fileUri, fileBundle, fileSize, httpUri, args, downloadProgress, interrupter);
                sPullingFileMap.put(key, pullingFile);
            }
            if (onDone != null) {
                if (pullingFile != null) {
                    pullingFile.onDoneList.add(onDone);
                }
            }
        }

        // Only the creator runs the task, synchronously. The entry leaves the map before the
        // callbacks are posted, so a request arriving after removal starts a fresh download, which
        // pull answers with 1 if the file now exists. Each registered onDone receives the shared
        // result on the main thread.
        if (created) {
            // Step 2: Run pulling file
            try {
                pullingFile.task.run();
            } catch (Throwable throwable) {
                // exception
                synchronized (sPullingFileMap) {
                    sPullingFileMap.remove(key);
                }
                if (!pullingFile.onDoneList.isEmpty()) {
                    final PullingFile finalPullingFile = pullingFile;
                    MainThread.run(new Runnable() {
                        @Override
                        public void run() {
                            for (ParamRunnable<PullFileResult> onDone : finalPullingFile.onDoneList) {
                                onDone.run(finalPullingFile.mPullFileResult);
                            }
                        }
                    });
                }
                // On a throw, the callbacks still fire with whatever result the task had recorded,
                // and the task is returned just as on success.
                return pullingFile.task;
            }
            // Step 3: Remove from pulling file list
            synchronized (sPullingFileMap) {
                sPullingFileMap.remove(key);
            }
            if (!pullingFile.onDoneList.isEmpty()) {
                final PullingFile finalPullingFile = pullingFile;
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        for (ParamRunnable<PullFileResult> onDone : finalPullingFile.onDoneList) {
                            onDone.run(finalPullingFile.mPullFileResult);
                        }
                    }
                });
            }
        }

        return pullingFile.task;
    }

    protected final void setSerialDetail(final DkStoreFictionDetail storeSerialDetail,
                                         final BookLimitType limitType) {
        // Fills a new serial book from store detail under the item lock. The book URI points at a
        // directory named by the uuid under the cloud local dir, comic ids choose vertical or page
        // comic content, a free fiction gets price 0, and updateSerialInfo builds the serial
        // arrays. The download info's source and target fields are cleared before flags 1088 and
        // 72 are set and the item is flushed.
        BookshelfContext bookshelfContext = getBookshelfContext();
        try {
            bookshelfContext.lockBookshelfItem(getItemId());

            File bookDir = new File(bookshelfContext.getCloudLocalDir(),
                    storeSerialDetail.getFiction().getBookUuid());
            setBookUuid(storeSerialDetail.getFiction().getBookUuid());
            setBookUri(Uri.fromFile(bookDir).toString());
            setLimitType(limitType);

            setOnlineCoverUri(storeSerialDetail.getFiction().getCoverUri());
            setItemName(storeSerialDetail.getFiction().getTitle());
            setAuthor(storeSerialDetail.getFiction().getAuthorLine());
            setAddedDate(System.currentTimeMillis());
            setBookContent(checkComicId(getBookUuid()) ? (storeSerialDetail.getFiction().isVerticalComic() ? BookContent.VERTICAL_COMIC : BookContent.PAGE_COMIC) : BookContent.NORMAL);
            setBookPrice(storeSerialDetail.getFiction().isFree() ? 0 : storeSerialDetail.getFiction().getPrice());
            updateSerialInfo(storeSerialDetail);

            // Discount info is replaced only when the store sent entries, the same rule
            // updateSerialInfo follows.
            DkFictionChapterDiscountInfo[] chapterDiscountInfos = storeSerialDetail.getDiscountInfo();
            if (chapterDiscountInfos.length > 0) {
                DkFictionDiscountInfo fictionInfo = new DkFictionDiscountInfo(chapterDiscountInfos);
                setFictionDiscountInfo(fictionInfo);
            }

            mDownloadInfo.targetUri = "";
            mDownloadInfo.sourceUri = "";
            mDownloadInfo.sourceRevision = "";
            mDownloadInfo.sourceMd5 = "";
            mDownloadInfo.addFlags(1088);
            markChanged(72);
            flush();
        } finally {
            bookshelfContext.unlockBookshelfItem(getItemId());
        }
    }

    private void setFictionDiscountInfo(DkFictionDiscountInfo info) {
        // Expects a non-null value. It stores the value and raises flag 512 so updateDatabase
        // writes the discount column.
        Debugger.get().assertTrue(info != null);
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            mDiscountInfo.setValue(info);
            markChanged(512);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    /**
     * Reads the update time through getSerialDetail, so a book without detail reports the default
     * of a new SerialDetail.
     */
    protected final long serialUpdateTime() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return getSerialDetail().mUpdateTime;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public final String[] serialChapters() {
        // The caller must hold the item lock. The first call caches an empty array and, for serial
        // books, replaces it with the Java-serialized String[] from this row's SERIAL_CHAPTERS
        // blob. Any failure (no row, null blob, unreadable data) is swallowed and leaves the empty
        // array cached, so later calls return empty without querying again until a setter replaces
        // it.
        Debugger.get().assertTrue(mBookshelfContext.isItemLocked(getItemId()));
        if (mSerialChapters != null) {
            return mSerialChapters;
        }

        mSerialChapters = new String[0];
        if (mBookType == BookType.SERIAL) {
            final Cursor cursor = getBookshelfDb().rawQuery(
                    String.format("SELECT %1$s FROM %2$s WHERE _id IS '%3$s'",
                            BookshelfHelper.BooksTable.Column.SERIAL_CHAPTERS,
                            "books",
                            getItemId()), null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] bytes = cursor.getBlob(0);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    mSerialChapters = (String[]) objectInputStream.readObject();
                }
            } catch (Throwable t) {
                /* IGNORE */
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mSerialChapters;
    }

    protected void serialChapters(final String[] serialChapters) {
        // Replaces the cache and raises CHANGE_FLAG_SERIAL_INFO; callers in this class hold the
        // item lock when calling it.
        mSerialChapters = serialChapters;
        markChanged(CHANGE_FLAG_SERIAL_INFO);
    }

    protected short[] serialPrices() {
        // Same lock rule and load-once caching as serialChapters, reading a serialized short[]
        // from the SERIAL_PRICES column.
        Debugger.get().assertTrue(mBookshelfContext.isItemLocked(getItemId()));
        if (mSerialPrices != null) {
            return mSerialPrices;
        }

        mSerialPrices = new short[0];
        if (mBookType == BookType.SERIAL) {
            final Cursor cursor = getBookshelfDb().rawQuery(
                    String.format("SELECT %1$s FROM %2$s WHERE _id IS '%3$s'",
                            BookshelfHelper.BooksTable.Column.SERIAL_PRICES,
                            "books",
                            getItemId()), null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] bytes = cursor.getBlob(0);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    mSerialPrices = (short[]) objectInputStream.readObject();
                }
            } catch (Throwable t) {
                /* IGNORE */
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mSerialPrices;
    }

    protected void serialPrices(final short[] serialPrices) {
        mSerialPrices = serialPrices;
        markChanged(CHANGE_FLAG_SERIAL_INFO);
    }

    protected String[] serialSha1s() {
        // Same lock rule and load-once caching as serialChapters, reading a serialized String[]
        // from the SERIAL_SHA1S column.
        Debugger.get().assertTrue(mBookshelfContext.isItemLocked(getItemId()));
        if (mSerialSha1s != null) {
            return mSerialSha1s;
        }

        mSerialSha1s = new String[0];
        if (mBookType == BookType.SERIAL) {
            final Cursor cursor = getBookshelfDb().rawQuery(
                    String.format("SELECT %1$s FROM %2$s WHERE _id IS '%3$s'",
                            BookshelfHelper.BooksTable.Column.SERIAL_SHA1S,
                            "books",
                            getItemId()), null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] bytes = cursor.getBlob(0);
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    mSerialSha1s = (String[]) objectInputStream.readObject();
                }
            } catch (Throwable t) {
                /* IGNORE */
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return mSerialSha1s;
    }

    protected void serialSha1s(final String[] serialSha1s) {
        mSerialSha1s = serialSha1s;
        markChanged(CHANGE_FLAG_SERIAL_INFO);
    }

    protected abstract void ensureBookFileExists() throws IOException;

    protected abstract Future<PullFileResult> pullResourceFile(String fileUri, long fileSize, String httpUri,
                                                               Map<String, String> args, ParamRunnable<PullFileResult> onDone, OutputProgress progress);

    /**
     * Collects per-chapter pull results for one batch and hands the finished map to the callback
     * in done().
     */
    protected static class SerialChapterPullingTask {
        private final List<String> mRemainingIdList;
        private final List<String> mIdList;
        private final Map<String, PullFileResult> mResultMap;
        private final ParamRunnable<Map<String, PullFileResult>> mOnDone;

        /**
         * Both list fields refer to the list passed in. Removals made by insertPullResult
         * therefore change that same list, and both getIdList and remainingIdList show them.
         */
        public SerialChapterPullingTask(List<String> list, ParamRunnable<Map<String, PullFileResult>> onDone) {
            mIdList = list;
            mRemainingIdList = list;
            mResultMap = new HashMap<>();
            mOnDone = onDone;
        }

        /**
         * Records the result for a chapter and drops the chapter from the remaining ids; a
         * repeated id overwrites its earlier result.
         */
        public void insertPullResult(@NonNull String chapterId, @NonNull PullFileResult result) {
            mResultMap.put(chapterId, result);
            mRemainingIdList.remove(chapterId);
        }

        public Map<String, PullFileResult> result() {
            return mResultMap;
        }

        public List<String> getIdList() {
            return mIdList;
        }

        public List<String> remainingIdList() {
            return mRemainingIdList;
        }

        /**
         * Passes the live result map, not a copy, to the callback; does nothing when no callback
         * was given.
         */
        public void done() {
            if (mOnDone != null) {
                mOnDone.run(result());
            }
        }
    }

    /**
     * One download shared by every caller with the same key. It holds the candidate URIs, the
     * target and the result that the onDone callbacks receive.
     */
    private static class PullingFile {
        /**
         * Process-wide; set through DkBook.setPreferIp and read each time a task starts.
         */
        public static boolean preferIp = false;
        /**
         * A score shared by all downloads. Primary-address rounds with timeouts, bad lengths or
         * bad hashes lower it, and the same failures on the backup raise it. A negative score
         * makes new downloads start with the backup. Example: two primary rounds that each end in
         * a timeout bring it to -2.
         */
        private static final AtomicInteger sUriQuality = new AtomicInteger(0); // 0 is initial value
        public final LinkedList<ParamRunnable<PullFileResult>> onDoneList = new LinkedList<ParamRunnable<PullFileResult>>();
        public final FutureTask<PullFileResult> task;
        public PullFileResult mPullFileResult = new PullFileResult();
        /**
         * The last exception recorded by pull(); read after each attempt to fill the result info
         * and to log HTTP exceptions.
         */
        public Throwable exception = null;
        public final String fileUri;
        public final FileSystem fileBundle;
        public final long fileSize;
        public final String[] httpUris;
        public final Map<String, String> args;
        private final OutputProgress downloadProgress;
        private final OutputInterrupter interrupter;

        public PullingFile(String fileUri, FileSystem fileBundle, long fileSize, String httpUri,
                           Map<String, String> args, OutputProgress downloadProgress, OutputInterrupter interrupter) {
            this.fileUri = fileUri;
            this.fileBundle = fileBundle;
            this.fileSize = fileSize;
            // Several URIs can come in one string separated by newlines; they are tried in that
            // order.
            this.httpUris = httpUri.split("\n");
            this.args = args;
            this.downloadProgress = downloadProgress;
            this.interrupter = interrupter;
            task = new FutureTask<PullFileResult>(new Callable<PullFileResult>() {

                @Override
                public PullFileResult call() throws Exception {
                    // start with the backup address when an IP is preferred or the primary addresses performed badly
                    boolean backupIp = false;
                    if (preferIp || sUriQuality.get() < 0) {
                        backupIp = !backupIp;
                    }

                    // Runs at most two rounds, alternating between the primary URIs and the backup
                    // address, and stops once the result is 0 (downloaded) or 1 (already present).
                    // Example: with preferIp false and a score of 0, round one tries each primary
                    // URI in turn and round two tries the backup.
                    for (int i = 0; (i < 2) && (mPullFileResult.errorCode != 0) && (mPullFileResult.errorCode != 1); ++i) {
                        if (!backupIp) {
                            boolean badSocketTimeout = false;
                            for (int j = 0; j < httpUris.length; ++j) {
                                String httpUri = httpUris[j];
                                // Only the first URI gets two HTTP retries; the others get none.
                                // The inner loop stops at the first URI that yields 0 or 1.
                                mPullFileResult.errorCode = pull(httpUris[j], new HttpConfig().maxRetryCount((j == 0) ? 2 : 0));
                                mPullFileResult.isBackupIp = false;
                                // The host is resolved after each attempt, so the reported IP
                                // always belongs to the last address tried, whether or not it
                                // succeeded; it is null when the host cannot be resolved.
                                try {
                                    mPullFileResult.ip = InetAddress.getByName(new URL(httpUri).getHost()).getHostAddress();
                                } catch (Throwable t) {
                                    mPullFileResult.ip = null;
                                }
                                mPullFileResult.info = (exception == null) ? null : exception.toString();
                                if (mPullFileResult.errorCode == 0 || mPullFileResult.errorCode == 1) {
                                    break;
                                } else if ((exception instanceof SocketTimeoutException)) {
                                    badSocketTimeout = true;
                                } else if ((mPullFileResult.errorCode == 1008) || (mPullFileResult.errorCode == 1007)) {
                                    badSocketTimeout = true;
                                }

                                if (mPullFileResult.errorCode == 1005 && exception != null) {
                                    DkReporter.get().logHttpException(httpUri, exception);
                                }
                            }

                            // One decrement per round, however many URIs in it timed out.
                            if (badSocketTimeout) {
                                sUriQuality.decrementAndGet();
                            }
                        } else {
                            // The backup is looked up from the primary URIs. With none configured,
                            // the round does nothing and the result stays as the previous round
                            // left it. Otherwise the request goes to the backup URL with a Host
                            // header carrying the original host name.
                            NamedValue kv = DkServerUriConfig.get().getBackupAddress(httpUris);
                            if (kv != null) {
                                List<NamedValue<String>> headers = new LinkedList<NamedValue<String>>();
                                headers.add(new NamedValue<String>("Host", UriUtils.safeParseHost(kv.getName())));
                                mPullFileResult.errorCode = pull((String) kv.getValue(), new HttpConfig().headers(headers));
                                mPullFileResult.isBackupIp = true;
                                mPullFileResult.ip = new URL((String) kv.getValue()).getHost();
                                mPullFileResult.info = (exception == null) ? null : exception.toString();
                                if ((exception instanceof SocketTimeoutException)) {
                                    sUriQuality.incrementAndGet();
                                } else if ((mPullFileResult.errorCode == 1008) || (mPullFileResult.errorCode == 1007)) {
                                    sUriQuality.incrementAndGet();
                                }

                                // 在备用IP上抓取到异常包
                                if (mPullFileResult.errorCode == 1005 && exception != null) {
                                    DkReporter.get().logHttpException((String) kv.getValue(), exception);
                                }
                            }
                        }

                        backupIp = !backupIp;
                    }

                    return mPullFileResult;
                }

            });
        }

        /**
         * Downloads one URI and returns a status: 1003 for an empty URI, 1 when the target already
         * exists, 0 after a verified download is moved into place, 1007 for a zero or wrong
         * length, 1008 for a hash mismatch, 1006 when the move fails without the target appearing
         * or on OutputException, 1005 for other IOExceptions, and 1000 otherwise. Data is first
         * written to a .tmp file beside the target.
         */
        private int pull(String httpUri, final HttpConfig httpConfig) {
            if (TextUtils.isEmpty(httpUri)) {
                return 1003;
            }

            String newFileUri = fileUri + ".tmp";

            // Pull file
            if (fileBundle != null) {
                // The bundle branch writes through the FileSystem. A known size pre-creates the
                // temp file at that size, and the temp file is deleted in the finally block
                // whatever the outcome.
                boolean exists = fileBundle.fileExists(fileUri);
                if (exists) {
                    return 1;
                }

                try {
                    if (fileSize > 0) {
                        fileBundle.createFile(newFileUri, fileSize);
                    }
                    FileOutputStream fileOutputStream = fileBundle.openOutputFile(newFileUri);
                    boolean dataIsOk = false;
                    try {
                        httpConfig.outputProgress(downloadProgress);
                        httpConfig.interrupter(interrupter);
                        long fileDataSize = HttpUtils.saveDataToStream(httpUri, fileOutputStream, httpConfig);
                        // A size of 0 or less accepts any non-empty download; otherwise the byte
                        // count must match exactly.
                        if (fileDataSize < 1 || (fileSize > 0 && fileDataSize != fileSize)) {
                            Debugger.get().printLine(LogLevel.ERROR, "dkbook", "unexpected file length(length=%d, httpUri=%s, fileUri=%s)",
                                    fileDataSize, httpUri, fileUri);
                        } else {
                            dataIsOk = true;
                        }
                    } finally {
                        StreamUtils.safeClose(fileOutputStream);
                    }

                    if (!dataIsOk) {
                        return 1007;
                    }

                    if (dataIsOk) {
                        FileInputStream fileInputStream = fileBundle.openInputFile(newFileUri);
                        try {
                            // md5 takes precedence when both hashes are given, and the computed
                            // digest only has to start with the expected value, so a shortened
                            // expected hash also matches. With neither argument, no hash is
                            // checked.
                            if (!TextUtils.isEmpty(args.get("md5"))) {
                                String md5Value = DigestUtils.sum(fileInputStream, "md5");
                                if (!md5Value.startsWith(args.get("md5"))) {
                                    dataIsOk = false;
                                }
                            } else if (!TextUtils.isEmpty(args.get("sha1"))) {
                                String sum = DigestUtils.sum(fileInputStream, "sha1");
                                if (!sum.startsWith(args.get("sha1"))) {
                                    dataIsOk = false;
                                }
                            }
                        } finally {
                            StreamUtils.safeClose(fileInputStream);
                        }
                    }
                    if (!dataIsOk) {
                        return 1008;
                    }

                    // A failed move still counts as 1 when the target exists, for instance when
                    // another download put it there first.
                    if (fileBundle.moveFile(newFileUri, fileUri)) {
                        return 0;
                    } else {
                        return fileBundle.fileExists(fileUri) ? 1 : 1006;
                    }
                } catch (Throwable t) {
                    // An exception raised after the target appeared is reported as 1 and is not
                    // recorded in exception.
                    if (fileBundle.fileExists(fileUri)) {
                        return 1;
                    }
                    exception = t;
                    Debugger.get().printThrowable(LogLevel.ERROR, "dkbook",
                            String.format("an exception occurs(httpUri=%s, fileUri=%s)",
                                    httpUri, fileUri), t);
                    return (t instanceof OutputException) ? 1006 :
                            t instanceof IOException ? 1005 : 1000;
                } finally {
                    fileBundle.deleteFile(newFileUri);
                }
            } else {
                // Without a bundle, the URI's path is used as a local file. The parent directory
                // is created if needed, and a missing or uncreatable parent returns 1000.
                File file = new File(Uri.parse(fileUri).getPath());
                if (file.exists()) {
                    return 1;
                }
                newFileUri = file.getPath() + ".tmp";
                File newFile = new File(newFileUri);
                File parentFile = newFile.getParentFile();
                if (parentFile != null) {
                    if (!parentFile.exists()) {
                        if (!parentFile.mkdirs()) {
                            return 1000;
                        }
                    }
                } else {
                    return 1000;
                }

                try {
                    httpConfig.outputProgress(downloadProgress);
                    httpConfig.interrupter(interrupter);
                    long fileDataSize = HttpUtils.saveFile(httpUri, newFile, httpConfig);
                    if (fileDataSize < 1 || (fileSize > 0 && fileDataSize != fileSize)) {
                        Debugger.get().printLine(LogLevel.ERROR, "dkbook", "unexpected file length(length=%d, httpUri=%s, fileUri=%s)",
                                fileDataSize, httpUri, fileUri);
                        return 1007;
                    }

                    if (!TextUtils.isEmpty(args.get("md5"))) {
                        String sum = DigestUtils.sum(newFile, "md5");
                        if (!sum.startsWith(args.get("md5"))) {
                            return 1008;
                        }
                    } else if (!TextUtils.isEmpty(args.get("sha1"))) {
                        String sum = DigestUtils.sum(newFile, "sha1");
                        if (!sum.startsWith(args.get("sha1"))) {
                            return 1008;
                        }
                    }

                    if (newFile.renameTo(file)) {
                        return 0;
                    } else {
                        return file.exists() ? 1 : 1006;
                    }
                } catch (Throwable t) {
                    if (file.exists()) {
                        return 1;
                    }
                    exception = t;
                    Debugger.get().printThrowable(LogLevel.ERROR, "dkbook",
                            String.format("an exception occurs(httpUri=%s, fileUri=%s)",
                                    httpUri, fileUri), t);
                    return (t instanceof OutputException) ? 1006 :
                            t instanceof IOException ? 1005 : 1000;
                } finally {
                    FileUtils.safeDelete(newFile);
                }
            }
        }
    }

    /**
     * Resolves links lazily: the first lookup queries every chapter given at construction in one
     * blocking call, and later lookups read the cached map.
     */
    private static class CommonSerialLinkFetcher implements SerialLinkFetcher {
        private final DkBook mBook;
        private final List<String> mChapterIds;
        private Optional<Map<String, SerialChapterLink>> chapterLinkMap = null;

        public CommonSerialLinkFetcher(DkBook book, List<String> chapterUuids) {
            mBook = book;
            mChapterIds = chapterUuids;
        }

        @Override
        public SerialChapterLink getLinkWithChapterId(String chapterId) {
            if (chapterLinkMap == null) {
                chapterLinkMap = mBook.querySerialChapterLinks(mChapterIds, true);
            }

            // An empty map gives null for any chapter; otherwise a chapter absent from the map
            // also gives null.
            if (chapterLinkMap.getValue().isEmpty()) {
                return null;
            }

            return chapterLinkMap.getValue().get(chapterId);
        }
    }
}
