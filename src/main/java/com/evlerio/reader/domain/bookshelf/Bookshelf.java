package com.evlerio.reader.domain.bookshelf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.evlerio.core.sys.Optional;
import com.evlerio.reader.DkApp;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.account.Account;
import com.evlerio.reader.domain.cloud.DkCloudBookManifest;
import com.evlerio.reader.domain.cloud.DkCloudStorage;
import com.evlerio.reader.domain.store.DkStore;
import com.evlerio.reader.domain.store.DkStoreBookDetail;
import com.evlerio.reader.domain.store.DkStoreFictionDetail;
import com.evlerio.reader.domain.store.DkStoreItem;
import com.evlerio.reader.domain.store.DkStoreItemDetail;
import com.evlerio.reader.services.NetDiscBookInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The reader's shelf (one per process, made on first use): the local shelf plus the books that
 * come from the store, the user's cloud storage and the net disc.
 */
public class Bookshelf extends LocalBookshelf {
    private static volatile Bookshelf sInstance = null;

    protected Bookshelf(Context context) {
        super(context);
    }

    public static Bookshelf get() {
        if (sInstance == null) {
            synchronized (Bookshelf.class) {
                if (sInstance == null) {
                    sInstance = new Bookshelf(DkApp.get());
                }
            }
        }
        return sInstance;
    }

    @Override
    public DkStore getStore() {
        return DkStore.get();
    }

    @Override
    public DkCloudStorage getCloudStorage() {
        return DkCloudStorage.get();
    }

    // ---------------------------------------------------------------- store books

    /**
     * Puts a store book or serial on the shelf (first in the main category). A book the shelf
     * already holds is returned as it is.
     */
    public Book addBook(DkStoreItem item) {
        if (!(item instanceof DkStoreItemDetail)) {
            return null;
        }
        DkStoreItemDetail detail = (DkStoreItemDetail) item;
        Book existing = findBookByUuid(detail.getStoreBook().getBookUuid());
        if (existing != null && !existing.isTemporary()) {
            return existing;
        }
        Book book = existing != null ? existing : newStoreBook(detail, false);
        if (book == null) {
            return null;
        }
        final Book[] added = new Book[1];
        tryToAddBookToCategory(book, new OnAddBookListener() {
            @Override
            public void onSucceeded(Book b) {
                added[0] = b;
            }

            @Override
            public void onFailed(String msg) {
            }
        });
        return added[0];
    }

    /**
     * Adds a store book and starts downloading all of it under the given network choice.
     */
    public Book addBook(DkStoreItem detail, Optional<Boolean> wifiOnly) {
        Book book = addBook(detail);
        if (book != null) {
            book.resumeDownload(wifiOnly);
        }
        return book;
    }

    /**
     * Adds several store items; the ones added are also put into added.
     */
    public List<Book> addBooks(List<? extends DkStoreItem> items, List<Book> added) {
        List<Book> result = added != null ? added : new ArrayList<Book>();
        for (DkStoreItem item : items) {
            if (item instanceof DkStoreItemDetail) {
                Book book = addBook((DkStoreItemDetail) item);
                if (book != null) {
                    result.add(book);
                }
            }
        }
        return result;
    }

    /**
     * A book object for a store item that is not on the shelf, to read it at once.
     */
    public Book addTemporaryBook(DkStoreBookDetail detail) {
        Book existing = findBookByUuid(detail.getBook().getBookUuid());
        return existing != null ? existing : newStoreBook(detail, true);
    }

    /**
     * Like addTemporaryBook: a temporary book built from the store's description.
     */
    public Book addBaseTemporaryBook(DkStoreBookDetail detail) {
        return addTemporaryBook(detail);
    }

    public Book addTemporarySerial(DkStoreFictionDetail detail) {
        Book existing = findBookByUuid(detail.getFiction().getBookUuid());
        return existing != null ? existing : newStoreBook(detail, true);
    }

    /**
     * A new book object for a store item: an EPUB read from the store's files for a book, a
     * serial (fiction, comic or audio) fetched by chapter otherwise.
     */
    protected Book newStoreBook(DkStoreItemDetail detail, boolean temporary) {
        if (detail instanceof DkStoreBookDetail) {
            DkStoreBookDetail bookDetail = (DkStoreBookDetail) detail;
            // A shelved store book waits to be downloaded (its package is fetched by the linear download task).
            EpubBook book = (EpubBook) newBook(BookFormat.EPUB, BookPackageType.EPUB_OPF, BookType.NORMAL,
                    temporary ? BookState.NORMAL : BookState.DOWNLOADING, temporary);
            book.setTemporaryBook(bookDetail, BookLimitType.NONE);
            return book;
        } else if (detail instanceof DkStoreFictionDetail) {
            DkStoreFictionDetail fictionDetail = (DkStoreFictionDetail) detail;
            String uuid = fictionDetail.getFiction().getBookUuid();
            BookFormat format = Book.checkAudioId(uuid) ? BookFormat.ABK : (Book.checkComicId(uuid) ? BookFormat.SBK : BookFormat.EPUB);
            DkBook book = (DkBook) newBook(format, BookPackageType.DIRECTORY, BookType.SERIAL, BookState.NORMAL, temporary);
            book.setSerialDetail(fictionDetail, BookLimitType.NONE);
            return book;
        }
        return null;
    }

    /**
     * Adds a purchased book and downloads its full package (with its certificate).
     */
    public Book addAndDownloadPurchasedBook(DkStoreBookDetail detail, DkCloudBookManifest manifest, Optional<Boolean> wifiOnly) {
        Book book = addBook(detail);
        if (book instanceof EpubBook) {
            ((EpubBook) book).upgrade(manifest, wifiOnly);
        }
        return book;
    }

    public void downloadPurchasedBook(DkStoreBookDetail detail, DkCloudBookManifest manifest, Optional<Boolean> wifiOnly) {
        Book book = findBookByUuid(detail.getBook().getBookUuid());
        if (book == null) {
            addAndDownloadPurchasedBook(detail, manifest, wifiOnly);
        } else if (book instanceof EpubBook) {
            ((EpubBook) book).upgrade(manifest, wifiOnly);
        }
    }

    /**
     * Re-reads the discount data of the shelf's serials from the store.
     */
    public void refreshDiscountInfos(boolean force) {
        for (Book book : getAllBooks()) {
            if (book instanceof DkBook && book.isSerial()) {
                ((DkBook) book).updateSerialInfo(force, null, null);
            }
        }
    }

    /**
     * After a logoff, store books that only the account could read lose their downloads.
     */
    public void onAccountLogoff(Account account) {
        for (Book book : getAllBooks()) {
            if (book.isDkStoreBook() && (book.isTimeLimited() || book.isVipLimited())) {
                book.clearDownloadedFiles();
            }
        }
        notifyItemsChanged();
    }

    // ---------------------------------------------------------------- cloud storage books

    public static File getMiCloudBooksDir() {
        File dir = new File(ReaderEnv.get().getExternalFilesDirectory(), "MiCloudBooks");
        dir.mkdirs();
        return dir;
    }

    private static String miCloudSourceUri(MiCloudBookItemInfo info) {
        return "sybedor://file/" + info.getBookIdAtCloud() + "?info=" + info.getFileInfo().getDataObject().toString();
    }

    /**
     * Puts a file of the user's cloud storage on the shelf and downloads it.
     */
    public Book addAndDownloadMiCloudBook(MiCloudBookItemInfo info, Optional<Boolean> wifiOnly) {
        Book book = findBookByMiCloudInfo(info);
        if (book == null) {
            String name = info.getName();
            int dot = name.lastIndexOf('.');
            BookFormat format = BookFormat.fromString(dot < 0 ? "" : name.substring(dot + 1));
            book = newBook(format, packageTypeOf(format), BookType.NORMAL, BookState.CLOUD_ONLY, false);
            File target = new File(buildMiCloudBookLocalPath(getMiCloudBooksDir().getAbsolutePath(), info));
            book.setBookUri(Uri.fromFile(target).toString());
            book.setItemName(dot < 0 ? name : name.substring(0, dot));
            book.setAddedDate(System.currentTimeMillis());
            book.setFileSize(info.getSize());
            book.setMiCloudBook(info);
            book.flush();
            getMainCategory().addItem(0, book);
            getMainCategory().flush();
            notifyItemsChanged();
        }
        downloadMiCloudBook(book, info, wifiOnly);
        return book;
    }

    public void downloadMiCloudBook(Book book, MiCloudBookItemInfo info, Optional<Boolean> wifiOnly) {
        book.setMiCloudBook(info);
        File target = new File(buildMiCloudBookLocalPath(getMiCloudBooksDir().getAbsolutePath(), info));
        target.getParentFile().mkdirs();
        book.download(Uri.fromFile(target).toString(), miCloudSourceUri(info), "", "", false, wifiOnly);
    }

    // ---------------------------------------------------------------- net disc books

    /**
     * Puts a net-disc file on the shelf and downloads it into Evlerio/NetDisc on the device.
     */
    public Book addAndDownloadBook(NetDiscBookInfo info) {
        if (info == null || TextUtils.isEmpty(info.mDlink)) {
            return null;
        }
        String uuid = BookDownloadHelper.sBaiduNetBookIdPre + info.mId;
        Book book = findBookByUuid(uuid);
        if (book == null) {
            String name = TextUtils.isEmpty(info.mFileName) ? new File(info.mPath).getName() : info.mFileName;
            int dot = name.lastIndexOf('.');
            BookFormat format = BookFormat.fromString(dot < 0 ? "" : name.substring(dot + 1));
            File dir = new File(Environment.getExternalStorageDirectory(), "Evlerio/NetDisc");
            dir.mkdirs();
            File target = new File(dir, name);
            book = newBook(format, packageTypeOf(format), BookType.NORMAL, BookState.DOWNLOADING, false);
            book.setBookUri(Uri.fromFile(target).toString());
            book.setItemName(dot < 0 ? name : name.substring(0, dot));
            book.setBookUuid(uuid);
            book.setAddedDate(System.currentTimeMillis());
            book.setAddedFrom(name);
            book.setFileSize(info.mSize);
            book.flush();
            getMainCategory().addItem(0, book);
            getMainCategory().flush();
            notifyItemsChanged();
        }
        book.download(book.getBookUri(), info.mDlink, "", "", false, new Optional<Boolean>(false));
        return book;
    }
}
