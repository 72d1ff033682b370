package com.evlerio.reader.domain.bookshelf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlerio.core.database.ManagedDatabase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.LogLevel;
import com.evlerio.core.sys.MainThread;
import com.evlerio.core.sys.PooledThread;
import com.evlerio.kernel.DkUtils;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.domain.downloadcenter.DownloadCenter;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterListener;
import com.evlerio.reader.domain.downloadcenter.DownloadCenterTask;
import com.evlerio.reader.domain.provider.BookshelfHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The reader's book database and its in-memory shelf: every book (one row of "books", laid out by
 * BookshelfHelper's schema) and category (table "book_categories"), the main category that holds
 * the top level, the read history, and the machinery the items lean on (locks, change and transfer
 * listeners, the task scheduler for book downloads, the download center's callbacks).
 */
public abstract class LocalBookshelf implements BookshelfContext, NetworkMonitor.OnConnectivityChangedListener,
        DownloadCenterListener {
    public static final long MAIN_CATEGORY_ID = -9L;
    private static final String TAG = "shelf";
    private static final String TABLE_BOOKS = "books";
    private static final String TABLE_CATEGORIES = "book_categories";
    private static final String TABLE_READ_HISTORY = "read_history";
    private static final String KEY_HINT_STATE = "bookshelf__hint_state";
    private static final String KEY_SHELF_TYPE = "bookshelf__shelf_type";
    private static final String KEY_AUTO_UPLOAD = "bookshelf__auto_upload_on_wifi";
    private static final String KEY_DISCOUNT_VIEW = "bookshelf__show_discount_view";

    public enum BookshelfHintState {
        NONE,
        MENU,
        ALL
    }

    public interface OnAddBookListener {
        void onSucceeded(Book book);

        void onFailed(String msg);
    }

    public interface OnBookTransferInProgressListener {
        void onBookTransferInProgress(Book book);
    }

    public interface OnBookshelfRefreshListener {
        void onStarted();

        void onOk();

        void onFailed(String msg);
    }

    public interface OnItemChangeListener {
        void onItemChanged(BookshelfItem item, int mask);
    }

    /**
     * The base of every shelf item: an item follows the network, since a book may resume or
     * delay its download when Wi-Fi comes and goes.
     */
    public static abstract class BookshelfItemBase implements NetworkMonitor.OnConnectivityChangedListener {
    }

    protected final Context mContext;
    private final ManagedDatabase mBookshelfDb;
    private final ManagedDatabase mBookCacheDb;
    private final ReentrantLock mLock = new ReentrantLock();
    private final ConcurrentHashMap<Long, BookshelfItem> mItems = new ConcurrentHashMap<Long, BookshelfItem>();
    private final AtomicLong mNextItemId = new AtomicLong(1);
    private final BookOrderHelper mBookOrder;
    private BookCategory mMainCategory;
    private final CopyOnWriteArrayList<OnItemChangeListener> mItemChangeListeners = new CopyOnWriteArrayList<OnItemChangeListener>();
    private final CopyOnWriteArrayList<OnBookTransferInProgressListener> mTransferListeners = new CopyOnWriteArrayList<OnBookTransferInProgressListener>();
    private final CopyOnWriteArrayList<OnBookshelfRefreshListener> mRefreshListeners = new CopyOnWriteArrayList<OnBookshelfRefreshListener>();
    private final PriorityBlockingQueue<ScheduledBook> mScheduledBooks = new PriorityBlockingQueue<ScheduledBook>();
    private volatile boolean mRefreshCanceled = false;
    private volatile boolean mRefreshing = false;

    protected LocalBookshelf(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dbDir = ReaderEnv.get().getDatabaseDirectory();
        File extDir = ReaderEnv.get().getExternalFilesDirectory();
        mBookshelfDb = new ManagedDatabase(Uri.fromFile(new File(dbDir, "bookshelf.db")).toString(),
                Uri.fromFile(new File(extDir, "bookshelf.db")).toString());
        mBookCacheDb = new ManagedDatabase(Uri.fromFile(new File(dbDir, "bookcache.db")).toString(),
                Uri.fromFile(new File(extDir, "bookcache.db")).toString());
        createTables();
        mBookOrder = new BookOrderHelper(this);
        loadItems();
        for (int i = 0; i < 2; i++) {
            Thread worker = new Thread(new TaskWorker(), "bookshelf-tasks-" + i);
            worker.setDaemon(true);
            worker.start();
        }
        NetworkMonitor.get().addNetworkListener(this);
        getDownloadCenter().addDownloadCenterListener(this);
    }

    // ---------------------------------------------------------------- database

    private void createTables() {
        StringBuilder books = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE_BOOKS + " (");
        boolean first = true;
        for (BookshelfHelper.BooksTable.Column column : BookshelfHelper.BooksTable.Column.values()) {
            if (!first) {
                books.append(", ");
            }
            String name = column.toString();
            books.append(name);
            if ("_id".equals(name)) {
                books.append(" INTEGER PRIMARY KEY");
            }
            first = false;
        }
        books.append(")");
        mBookshelfDb.beginTransaction();
        try {
            mBookshelfDb.execSQL(books.toString());
            mBookshelfDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CATEGORIES
                    + " (_id INTEGER PRIMARY KEY, category_name TEXT, category_type TEXT, category_items BLOB)");
            mBookshelfDb.execSQL(BookAnnotationHelper.createTableSql(BookAnnotationHelper.TABLE_ANNOTATIONS));
            mBookshelfDb.execSQL(BookAnnotationHelper.createTableSql(BookAnnotationHelper.TABLE_IDEAS));
            mBookshelfDb.execSQL(BookOrderHelper.createTableSql());
            mBookshelfDb.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_READ_HISTORY
                    + " (book_id TEXT PRIMARY KEY, book_name TEXT, author TEXT, online_cover_uri TEXT, local_cover_uri TEXT, "
                    + "chapter_index INTEGER, chapter_des TEXT, last_reading_date INTEGER, book_source_type INTEGER, "
                    + "book_path TEXT, book_format TEXT, last_reading_position TEXT)");
            mBookshelfDb.setTransactionSuccessful();
        } finally {
            mBookshelfDb.endTransaction();
        }
        mBookCacheDb.beginTransaction();
        try {
            mBookCacheDb.execSQL("CREATE TABLE IF NOT EXISTS typesetting (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, "
                    + "kernel_version TEXT, layout_params TEXT, file_size INTEGER, modified_date INTEGER, content_digest TEXT, pagination_result BLOB)");
            mBookCacheDb.execSQL("CREATE TABLE IF NOT EXISTS toc (_id INTEGER PRIMARY KEY AUTOINCREMENT, book_id INTEGER, "
                    + "kernel_version TEXT, file_size INTEGER, modified_date INTEGER, toc_data BLOB)");
            mBookCacheDb.setTransactionSuccessful();
        } finally {
            mBookCacheDb.endTransaction();
        }
    }

    /**
     * Loads every book and category, then puts each item that no category holds into the main
     * category.
     */
    private void loadItems() {
        long maxId = 0;
        StringBuilder sql = new StringBuilder("SELECT ");
        for (BookshelfHelper.BooksTable.CommonColumn column : BookshelfHelper.BooksTable.CommonColumn.values()) {
            sql.append(column.toString()).append(", ");
        }
        sql.append(BookshelfHelper.BooksTable.Column.BOOK_FORMAT.toString()).append(" FROM ").append(TABLE_BOOKS);
        int formatIndex = BookshelfHelper.BooksTable.CommonColumn.values().length;
        Cursor c = null;
        try {
            c = mBookshelfDb.rawQuery(sql.toString(), null);
            while (c.moveToNext()) {
                try {
                    BookFormat format = Book.parseBookFormat(c.getString(formatIndex));
                    Book book = newBookFromCursor(format, c);
                    mItems.put(book.getItemId(), book);
                    maxId = Math.max(maxId, book.getItemId());
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, TAG, "a book row can't be read", e);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        List<BookCategory> categories = new ArrayList<BookCategory>();
        c = null;
        try {
            c = mBookshelfDb.rawQuery("SELECT _id FROM " + TABLE_CATEGORIES, null);
            while (c.moveToNext()) {
                long id = c.getLong(0);
                BookCategory category = new BookCategory(this, id, true);
                mItems.put(id, category);
                categories.add(category);
                if (id != MAIN_CATEGORY_ID) {
                    maxId = Math.max(maxId, id);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        mNextItemId.set(maxId + 1);
        BookshelfItem main = mItems.get(MAIN_CATEGORY_ID);
        if (main instanceof BookCategory) {
            mMainCategory = (BookCategory) main;
        } else {
            mMainCategory = new BookCategory(this, MAIN_CATEGORY_ID, false);
            mMainCategory.setItemName("");
            mMainCategory.setCategoryType(BookCategoryType.MAIN);
            mItems.put(MAIN_CATEGORY_ID, mMainCategory);
            categories.add(mMainCategory);
        }
        for (BookCategory category : categories) {
            category.load();
        }
        for (BookshelfItem item : mItems.values()) {
            if (item != mMainCategory && item.getCategoryId() == 0 && !item.isTemporary()) {
                mMainCategory.addItem(mMainCategory.getItemCount(), item);
            }
        }
        mMainCategory.flush();
    }

    private Book newBookFromCursor(BookFormat format, Cursor c) {
        switch (format) {
            case EPUB:
                return new EpubBook(this, c);
            case ABK:
                return new AbkBook(this, c);
            case SBK:
                return new SbkBook(this, c);
            case MOBI:
                return new MobiBook(this, c);
            case AZW3:
                return new Azw3Book(this, c);
            case TXT:
                return new TxtBook(this, c);
            case PDF:
                return new PdfBook(this, c);
            default:
                return new OtherBook(this, c);
        }
    }

    /**
     * A new book object of the class the format needs. temporary books stay out of the
     * database until made permanent.
     */
    protected Book newBook(BookFormat format, BookPackageType packageType, BookType bookType, BookState state, boolean temporary) {
        long id = mNextItemId.getAndIncrement();
        Book book;
        switch (format) {
            case EPUB:
                book = new EpubBook(this, id, packageType, bookType, state, temporary, false);
                break;
            case ABK:
                book = new AbkBook(this, id, packageType, bookType, state, temporary, false);
                break;
            case SBK:
                book = new SbkBook(this, id, packageType, bookType, state, temporary, false);
                break;
            case MOBI:
                book = new MobiBook(this, id, packageType, bookType, state, temporary, false);
                break;
            case AZW3:
                book = new Azw3Book(this, id, packageType, bookType, state, temporary, false);
                break;
            case TXT:
                book = new TxtBook(this, id, packageType, bookType, state, temporary, false);
                break;
            case PDF:
                book = new PdfBook(this, id, packageType, bookType, state, temporary, false);
                break;
            default:
                book = new OtherBook(this, id, packageType, bookType, state, temporary, false);
                break;
        }
        mItems.put(id, book);
        return book;
    }

    protected static BookPackageType packageTypeOf(BookFormat format) {
        switch (format) {
            case EPUB:
                return BookPackageType.EPUB;
            case PDF:
                return BookPackageType.PDF;
            case MOBI:
                return BookPackageType.MOBI;
            case AZW3:
                return BookPackageType.AZW3;
            case TXT:
                return BookPackageType.TXT;
            default:
                return BookPackageType.OTHER;
        }
    }

    // ---------------------------------------------------------------- BookshelfContext

    @Override
    public ManagedDatabase getBookshelfDb() {
        return mBookshelfDb;
    }

    @Override
    public ManagedDatabase getBookCacheDb() {
        return mBookCacheDb;
    }

    @Override
    public BookshelfItem getBookshelfItem(long itemId) {
        return mItems.get(itemId);
    }

    @Override
    public DownloadCenter getDownloadCenter() {
        return DownloadCenter.get();
    }

    @Override
    public File getCloudLocalDir() {
        File dir = new File(ReaderEnv.get().getExternalFilesDirectory(), "Cloud");
        dir.mkdirs();
        return dir;
    }

    @Override
    public File getCoverDir() {
        File dir = new File(ReaderEnv.get().getExternalFilesDirectory(), "Covers");
        dir.mkdirs();
        return dir;
    }

    @Override
    public boolean isItemLocked(long itemId) {
        return mLock.isHeldByCurrentThread();
    }

    @Override
    public void lockBookshelfItem(long itemId) {
        mLock.lock();
    }

    @Override
    public void unlockBookshelfItem(long itemId) {
        mLock.unlock();
    }

    @Override
    public void lockBookshelf() {
        mLock.lock();
    }

    @Override
    public void unlockBookshelf() {
        mLock.unlock();
    }

    @Override
    public void runBookshelfOperation(RunnableWithEx task) throws Exception {
        lockBookshelf();
        try {
            task.run();
        } finally {
            unlockBookshelf();
        }
    }

    @Override
    public void runBookshelfOperation(Runnable task) {
        lockBookshelf();
        try {
            task.run();
        } finally {
            unlockBookshelf();
        }
    }

    @Override
    public void notifyItemChanged(final BookshelfItem item, final int level) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (OnItemChangeListener listener : mItemChangeListeners) {
                    listener.onItemChanged(item, level);
                }
            }
        });
    }

    @Override
    public void notifyBookTransferInProgress(final Book book) {
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (OnBookTransferInProgressListener listener : mTransferListeners) {
                    listener.onBookTransferInProgress(book);
                }
            }
        });
    }

    @Override
    public BookOrderHelper getBookOrder() {
        return mBookOrder;
    }

    /**
     * Makes a temporary book a shelf book: it is stored and put first in the main category. A
     * book whose uuid the shelf already holds is refused.
     */
    @Override
    public void tryToAddBookToCategory(final Book book, final OnAddBookListener listener) {
        boolean added = false;
        String error = "";
        lockBookshelf();
        try {
            Book existing = TextUtils.isEmpty(book.getBookUuid()) ? null : findBookByUuid(book.getBookUuid());
            if (existing != null && existing != book) {
                error = "exists";
            } else if (!book.isTemporary() && book.getCategoryId() != 0) {
                added = true;
            } else {
                book.makePermanent();
                book.flush();
                mMainCategory.addItem(0, book);
                mMainCategory.flush();
                added = true;
            }
        } catch (Throwable e) {
            Debugger.get().printThrowable(LogLevel.ERROR, TAG, "adding a book failed", e);
            error = e.toString();
        } finally {
            unlockBookshelf();
        }
        if (listener != null) {
            if (added) {
                listener.onSucceeded(book);
            } else {
                listener.onFailed(error);
            }
        }
        if (added) {
            notifyItemsChanged();
        }
    }

    @Override
    public void scheduleTasks(Book book, long priority) {
        mScheduledBooks.offer(new ScheduledBook(book, priority));
    }

    @Override
    public void scheduleTasks(Book book) {
        scheduleTasks(book, System.currentTimeMillis());
    }

    @Override
    public int getDrmIdVersion() {
        return ReaderEnv.get().getDeviceIdVersion();
    }

    private static class ScheduledBook implements Comparable<ScheduledBook> {
        final Book mBook;
        final long mPriority;

        ScheduledBook(Book book, long priority) {
            mBook = book;
            mPriority = priority;
        }

        @Override
        public int compareTo(ScheduledBook o) {
            return Long.compare(mPriority, o.mPriority);
        }
    }

    /**
     * Runs the books' pending tasks (downloads) one book at a time, earliest scheduled first.
     */
    private class TaskWorker implements Runnable {
        @Override
        public void run() {
            while (true) {
                ScheduledBook scheduled;
                try {
                    scheduled = mScheduledBooks.take();
                } catch (InterruptedException e) {
                    return;
                }
                try {
                    RunnableFuture<?> task;
                    while ((task = scheduled.mBook.getPendingTask()) != null) {
                        task.run();
                    }
                } catch (Throwable e) {
                    Debugger.get().printThrowable(LogLevel.ERROR, TAG, "a book task failed", e);
                }
            }
        }
    }

    // ---------------------------------------------------------------- network and downloads

    @Override
    public void onConnectivityChanged(NetworkMonitor monitor) {
        for (BookshelfItem item : mItems.values()) {
            item.onConnectivityChanged(monitor);
        }
    }

    @Override
    public void onTaskRunning(DownloadCenterTask task) {
        Book book = findBookOfTask(task);
        if (book != null) {
            book.onDownloadCenterTaskRunning(task);
        }
    }

    @Override
    public void onTaskStatusChanged(DownloadCenterTask task) {
        Book book = findBookOfTask(task);
        if (book == null) {
            return;
        }
        if (task.getIsTaskSucceeded()) {
            book.onDownloadCenterTaskSucceeded(task);
        } else if (task.getIsTaskFailed()) {
            book.onDownloadCenterTaskFailed(task);
        } else {
            notifyBookTransferInProgress(book);
        }
    }

    private Book findBookOfTask(DownloadCenterTask task) {
        if (task.getDownloadInfo() instanceof com.evlerio.reader.domain.downloadcenter.BookDownloadInfo) {
            long itemId = ((com.evlerio.reader.domain.downloadcenter.BookDownloadInfo) task.getDownloadInfo()).mBookItemId;
            BookshelfItem item = getBookshelfItem(itemId);
            if (item instanceof Book) {
                return (Book) item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- queries

    public BookshelfContext getBookshelfContext() {
        return this;
    }

    public BookCategory getMainCategory() {
        return mMainCategory;
    }

    /**
     * Every book on the shelf (temporary books excluded), in no particular order.
     */
    public List<Book> getAllBooks() {
        ArrayList<Book> books = new ArrayList<Book>();
        for (BookshelfItem item : mItems.values()) {
            if (item instanceof Book && !item.isTemporary() && item.isValid()) {
                books.add((Book) item);
            }
        }
        return books;
    }

    public int getBooksCount() {
        return getAllBooks().size();
    }

    public Book findBookByUuid(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        Book temporary = null;
        for (BookshelfItem item : mItems.values()) {
            if (item instanceof Book && TextUtils.equals(((Book) item).getBookUuid(), uuid)) {
                if (!item.isTemporary()) {
                    return (Book) item;
                }
                temporary = (Book) item;
            }
        }
        return temporary;
    }

    public Book getBookByPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String target = new File(path).getAbsolutePath();
        for (Book book : getAllBooks()) {
            File file = book.getBookFile();
            if (file != null && file.getAbsolutePath().equals(target)) {
                return book;
            }
        }
        return null;
    }

    public Book findBookByMiCloudInfo(MiCloudBookItemInfo info) {
        if (info == null) {
            return null;
        }
        for (Book book : getAllBooks()) {
            MiCloudBookItemInfo bookInfo = book.getMiCloudBookInfo();
            if (bookInfo != null && TextUtils.equals(bookInfo.getBookIdAtCloud(), info.getBookIdAtCloud())) {
                return book;
            }
        }
        return null;
    }

    /**
     * Where a cloud-storage book is kept on this device: rootDir/&lt;cloud id&gt;/&lt;file name&gt;.
     */
    public static String buildMiCloudBookLocalPath(String rootDir, MiCloudBookItemInfo info) {
        return (rootDir == null ? "" : rootDir) + File.separator + info.getBookIdAtCloud() + File.separator + info.getName();
    }

    public List<BookCategory> listCategories() {
        ArrayList<BookCategory> categories = new ArrayList<BookCategory>();
        for (BookshelfItem item : mMainCategory.getItems()) {
            if (item instanceof BookCategory) {
                categories.add((BookCategory) item);
            }
        }
        return categories;
    }

    public BookCategory getCategoryByName(String name) {
        if (name == null) {
            return null;
        }
        for (BookCategory category : listCategories()) {
            if (name.equals(category.getItemName())) {
                return category;
            }
        }
        return null;
    }

    public BookCategory getCategoryOf(Book book) {
        BookshelfItem item = getBookshelfItem(book.getCategoryId());
        return item instanceof BookCategory ? (BookCategory) item : mMainCategory;
    }

    /**
     * Books whose name or author contains the keyword (case ignored).
     */
    public List<Book> searchBooks(String keyword) {
        ArrayList<Book> result = new ArrayList<Book>();
        if (TextUtils.isEmpty(keyword)) {
            return result;
        }
        String key = keyword.toLowerCase(Locale.getDefault());
        for (Book book : getAllBooks()) {
            if (book.getItemName().toLowerCase(Locale.getDefault()).contains(key)
                    || book.getAuthor().toLowerCase(Locale.getDefault()).contains(key)) {
                result.add(book);
            }
        }
        return result;
    }

    /**
     * The books read most recently, newest first, at most count of them; books whose uuid is in
     * excluded are left out.
     */
    public List<Book> getLatestReadBooks(int count, java.util.Collection<String> excluded) {
        ArrayList<Book> books = new ArrayList<Book>();
        for (Book book : getAllBooks()) {
            if (book.getLastReadingDate() > 0 && (excluded == null || !excluded.contains(book.getBookUuid()))) {
                books.add(book);
            }
        }
        Collections.sort(books, new Comparator<Book>() {
            @Override
            public int compare(Book a, Book b) {
                return Long.compare(b.getLastReadingDate(), a.getLastReadingDate());
            }
        });
        return books.size() > count ? new ArrayList<Book>(books.subList(0, count)) : books;
    }

    // ---------------------------------------------------------------- local books

    /**
     * Adds a book file, or every book file under a directory, to the shelf; gives the books added
     * (files already on the shelf are left out).
     */
    public List<Book> addLocalBooks(File file) {
        List<File> files = new ArrayList<File>();
        collectBookFiles(file, files);
        return addLocalBooks(files, false);
    }

    private static void collectBookFiles(File file, List<File> out) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    collectBookFiles(child, out);
                }
            }
        } else {
            out.add(file);
        }
    }

    /**
     * Adds book files (the first file first). With toDefaultCategory they all go to the main
     * category; without it a file inside a sub-folder of a storage folder (Books/, Download/) goes to
     * the category named after that sub-folder. Files the shelf already holds are skipped.
     */
    public List<Book> addLocalBooks(List<File> files, boolean toDefaultCategory) {
        ArrayList<Book> added = new ArrayList<Book>();
        lockBookshelf();
        try {
            for (int i = files.size() - 1; i >= 0; i--) {
                File file = files.get(i);
                BookCategory category = mMainCategory;
                if (!toDefaultCategory) {
                    String folder = categoryFolderOf(file);
                    if (folder != null) {
                        category = getCategoryByName(folder);
                        if (category == null) {
                            category = addCategory(0, folder);
                        }
                    }
                }
                Book book = addLocalBookFile(file, category, 0);
                if (book != null) {
                    added.add(0, book);
                }
            }
            mMainCategory.flush();
        } finally {
            unlockBookshelf();
        }
        if (!added.isEmpty()) {
            notifyItemsChanged();
        }
        return added;
    }

    /**
     * The sub-folder of Books/ or Download/ (on the device's storage) a file lies in, or null.
     */
    private static String categoryFolderOf(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null || parent.getParentFile() == null) {
            return null;
        }
        File root = android.os.Environment.getExternalStorageDirectory().getAbsoluteFile();
        File grand = parent.getParentFile();
        if (grand.getParentFile() != null && grand.getParentFile().equals(root)
                && ("Books".equals(grand.getName()) || "Download".equals(grand.getName()))) {
            return parent.getName();
        }
        return null;
    }

    /**
     * Stores one file as a book in a category at a position; null when the file can't be a book
     * or is already on the shelf.
     */
    protected Book addLocalBookFile(File file, BookCategory category, int position) {
        if (file == null || !file.isFile()) {
            return null;
        }
        if (getBookByPath(file.getAbsolutePath()) != null) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        BookFormat format = BookFormat.fromString(ext);
        if (format == BookFormat.UNKNOWN) {
            return null;
        }
        Book book = newBook(format, packageTypeOf(format), BookType.NORMAL, BookState.NORMAL, false);
        book.setBookUri(Uri.fromFile(file).toString());
        book.setItemName(dot < 0 ? name : name.substring(0, dot));
        book.setBookUuid(DkUtils.calcUniversalBookId(file.getAbsolutePath()));
        book.setAddedDate(System.currentTimeMillis());
        book.setAddedFrom(Book.ADDED_FROM_LOCAL);
        book.setFileSize(file.length());
        book.flush();
        category.addItem(Math.max(0, Math.min(position, category.getItemCount())), book);
        category.flush();
        return book;
    }

    /**
     * Adds a file into the category of that name (made when missing).
     */
    public Book addBookToCategory(String categoryName, String path) {
        List<String> paths = new ArrayList<String>();
        paths.add(path);
        List<Book> books = addBooksToCategoryByPath(categoryName, paths);
        return books.isEmpty() ? null : books.get(0);
    }

    /**
     * Adds files into the category of that name, made when missing. Each entry is a path or an
     * "id,path" line as the storage scan sends them.
     */
    public List<Book> addBooksToCategoryByPath(String categoryName, List<String> entries) {
        ArrayList<Book> added = new ArrayList<Book>();
        lockBookshelf();
        try {
            BookCategory category = getCategoryByName(categoryName);
            if (category == null) {
                category = addCategory(0, categoryName);
            }
            for (String entry : entries) {
                String path = entry;
                int comma = entry.indexOf(',');
                if (comma > 0 && !new File(entry).exists()) {
                    path = entry.substring(comma + 1);
                }
                Book book = addLocalBookFile(new File(path), category, category.getItemCount());
                if (book != null) {
                    added.add(book);
                }
            }
            category.flush();
        } finally {
            unlockBookshelf();
        }
        if (!added.isEmpty()) {
            notifyItemsChanged();
        }
        return added;
    }

    /**
     * A book for a file opened from outside the shelf; it stays out of the database.
     */
    public Book addTemporaryLocalBook(File file) {
        Book existing = getBookByPath(file.getAbsolutePath());
        if (existing != null) {
            return existing;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        BookFormat format = BookFormat.fromString(dot < 0 ? "" : name.substring(dot + 1));
        Book book = newBook(format, packageTypeOf(format), BookType.NORMAL, BookState.NORMAL, true);
        book.setBookUri(Uri.fromFile(file).toString());
        book.setItemName(dot < 0 ? name : name.substring(0, dot));
        book.setBookUuid(DkUtils.calcUniversalBookId(file.getAbsolutePath()));
        book.setAddedDate(System.currentTimeMillis());
        book.setFileSize(file.length());
        return book;
    }

    // ---------------------------------------------------------------- removal

    public void removeBook(Book book, boolean deleteFile) {
        List<Book> books = new ArrayList<Book>();
        books.add(book);
        removeBooks(books, deleteFile);
    }

    /**
     * Removes books from the shelf with their rows, annotations and caches; with deleteFile their
     * files go too.
     */
    public void removeBooks(List<Book> books, boolean deleteFile) {
        if (books == null || books.isEmpty()) {
            return;
        }
        lockBookshelf();
        try {
            for (Book book : books) {
                BookCategory category = getCategoryOf(book);
                category.removeItem(book);
                category.flush();
                book.abortDownload();
                if (deleteFile) {
                    File file = book.getBookFile();
                    if (file != null && file.exists()) {
                        if (file.isDirectory()) {
                            deleteRecursively(file);
                        } else {
                            file.delete();
                        }
                    }
                }
                book.cleanCache();
                String id = Long.toString(book.getItemId());
                mBookshelfDb.execSQL("DELETE FROM " + TABLE_BOOKS + " WHERE _id = ?", new Object[]{id});
                mBookshelfDb.execSQL("DELETE FROM " + BookAnnotationHelper.TABLE_ANNOTATIONS + " WHERE book_id = ?", new Object[]{id});
                mBookshelfDb.execSQL("DELETE FROM " + BookAnnotationHelper.TABLE_IDEAS + " WHERE book_id = ?", new Object[]{id});
                mItems.remove(book.getItemId());
            }
        } finally {
            unlockBookshelf();
        }
        notifyItemsChanged();
    }

    /**
     * Marks books whose files are gone: cloud books become cloud-only again.
     */
    public void markBookFilesUnexisted(List<Book> books) {
        for (Book book : books) {
            book.markBookFileUnexisted();
        }
        notifyItemsChanged();
    }

    // ---------------------------------------------------------------- categories

    public BookCategory addCategory(String name) {
        return addCategory(0, name);
    }

    /**
     * Makes a category in the main category at a position; an existing category of that name is
     * returned as it is.
     */
    public BookCategory addCategory(int position, String name) {
        lockBookshelf();
        try {
            BookCategory existing = getCategoryByName(name);
            if (existing != null) {
                return existing;
            }
            long id = mNextItemId.getAndIncrement();
            BookCategory category = new BookCategory(this, id, false);
            category.setItemName(name);
            category.setCategoryType(BookCategoryType.CUSTOM);
            mItems.put(id, category);
            category.flush();
            mMainCategory.addItem(Math.max(0, Math.min(position, mMainCategory.getItemCount())), category);
            mMainCategory.flush();
            return category;
        } finally {
            unlockBookshelf();
            notifyItemsChanged();
        }
    }

    public void renameCategory(BookCategory category, String newName) {
        if (category == null || TextUtils.isEmpty(newName) || category.isMainCategory()) {
            return;
        }
        category.setItemName(newName);
        category.flush();
        notifyItemsChanged();
    }

    /**
     * Deletes a category; its books go back to the main category unless deleteBooks is set, in
     * which case they leave the shelf (with their files when deleteFiles is set).
     */
    public void removeCategory(BookCategory category, boolean deleteBooks, boolean deleteFiles) {
        if (category == null || category.isMainCategory()) {
            return;
        }
        List<Book> books = new ArrayList<Book>();
        lockBookshelf();
        try {
            BookshelfItem[] items = category.getItems();
            category.clearItems();
            category.flush();
            for (BookshelfItem item : items) {
                if (deleteBooks && item instanceof Book) {
                    books.add((Book) item);
                    item.setCategoryId(mMainCategory.getItemId());
                } else {
                    mMainCategory.addItem(mMainCategory.getItemCount(), item);
                }
            }
            mMainCategory.removeItem(category);
            mMainCategory.flush();
            mBookshelfDb.execSQL("DELETE FROM " + TABLE_CATEGORIES + " WHERE _id = ?", new Object[]{category.getItemId()});
            mBookOrder.deleteCategory(category.getItemId());
            mItems.remove(category.getItemId());
        } finally {
            unlockBookshelf();
        }
        if (!books.isEmpty()) {
            for (Book book : books) {
                mMainCategory.addItem(0, book);
            }
            removeBooks(books, deleteFiles);
        }
        notifyItemsChanged();
    }

    public void clearEmptyCategories() {
        for (BookCategory category : listCategories()) {
            if (category.isEmpty()) {
                removeCategory(category, false, false);
            }
        }
    }

    public void moveBooks(Book[] books, BookCategory target) {
        moveBooks(books, target, null);
    }

    /**
     * Moves books into a category (at its front, in the given order); then runs done on the main
     * thread.
     */
    public void moveBooks(Book[] books, BookCategory target, Runnable done) {
        if (target == null) {
            target = mMainCategory;
        }
        lockBookshelf();
        try {
            for (int i = books.length - 1; i >= 0; i--) {
                Book book = books[i];
                BookCategory from = getCategoryOf(book);
                if (from != target) {
                    from.removeItem(book);
                    from.flush();
                }
                target.moveItem(book, 0);
            }
            target.flush();
        } finally {
            unlockBookshelf();
        }
        notifyItemsChanged();
        if (done != null) {
            MainThread.run(done);
        }
    }

    public void moveItem(BookCategory category, BookshelfItem item, int position) {
        category.moveItem(item, position);
        mBookOrder.moveItem(category, item, position);
        notifyItemsChanged();
    }

    /**
     * Puts a book that was just read first in its category's reading order (and its category
     * first in the main one).
     */
    public void markLastReadBook(Book book) {
        if (book == null || book.isTemporary()) {
            return;
        }
        BookCategory category = getCategoryOf(book);
        mBookOrder.bringToFront(category, book);
        if (category != mMainCategory) {
            mBookOrder.bringToFront(mMainCategory, category);
        }
        notifyItemsChanged();
    }

    // ---------------------------------------------------------------- read history

    public void addReadHistory(Book book) {
        if (book == null || TextUtils.isEmpty(book.getBookUuid())) {
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("book_id", book.getBookUuid());
        values.put("book_name", book.getItemName());
        values.put("author", book.getAuthor());
        values.put("online_cover_uri", book.getOnlineCoverUri());
        values.put("local_cover_uri", book.getLocalCoverUri());
        values.put("chapter_index", 0);
        values.put("chapter_des", "");
        values.put("last_reading_date", System.currentTimeMillis());
        values.put("book_source_type", book.getBookSourceType());
        values.put("book_path", book.getBookPath());
        values.put("book_format", book.getBookFormat().name());
        values.put("last_reading_position", book.getReadingPosition().toString());
        lockBookshelf();
        try {
            mBookshelfDb.execSQL("DELETE FROM " + TABLE_READ_HISTORY + " WHERE book_id = ?", new Object[]{book.getBookUuid()});
            mBookshelfDb.insert(TABLE_READ_HISTORY, null, values);
        } finally {
            unlockBookshelf();
        }
    }

    public void removeReadHistory(String bookId) {
        lockBookshelf();
        try {
            mBookshelfDb.execSQL("DELETE FROM " + TABLE_READ_HISTORY + " WHERE book_id = ?", new Object[]{bookId});
        } finally {
            unlockBookshelf();
        }
    }

    public void clearReadHistory() {
        lockBookshelf();
        try {
            mBookshelfDb.execSQL("DELETE FROM " + TABLE_READ_HISTORY);
        } finally {
            unlockBookshelf();
        }
    }

    public boolean isReadHistoryEmpty() {
        return getStoreReadHistoryList().isEmpty();
    }

    /**
     * The read history, most recent first.
     */
    public List<com.evlerio.reader.ui.bookshelf.ReadHistory> getStoreReadHistoryList() {
        List<com.evlerio.reader.ui.bookshelf.ReadHistory> list = new ArrayList<com.evlerio.reader.ui.bookshelf.ReadHistory>();
        Cursor c = null;
        lockBookshelf();
        try {
            c = mBookshelfDb.rawQuery("SELECT * FROM " + TABLE_READ_HISTORY + " ORDER BY last_reading_date DESC", null);
            while (c.moveToNext()) {
                list.add(com.evlerio.reader.ui.bookshelf.ReadHistory.fromCursor(c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
            unlockBookshelf();
        }
        return list;
    }

    /**
     * Drops a book from the recently-read list without removing it from the shelf.
     */
    public void removeBookFromReadingHistory(Book book) {
        book.setLastReadingDate(0);
        book.flush();
        removeReadHistory(book.getBookUuid());
        notifyItemsChanged();
    }

    // ---------------------------------------------------------------- listeners and prefs

    public void addOnItemChangeListener(OnItemChangeListener listener) {
        mItemChangeListeners.addIfAbsent(listener);
    }

    public void removeOnItemChangeListener(OnItemChangeListener listener) {
        mItemChangeListeners.remove(listener);
    }

    public void addOnBookTransferInProgressListener(OnBookTransferInProgressListener listener) {
        mTransferListeners.addIfAbsent(listener);
    }

    public void removeOnBookTransferInProgressListener(OnBookTransferInProgressListener listener) {
        mTransferListeners.remove(listener);
    }

    public void addBookshelfRefreshListener(OnBookshelfRefreshListener listener) {
        mRefreshListeners.addIfAbsent(listener);
    }

    public void removeBookshelfRefreshListener(OnBookshelfRefreshListener listener) {
        mRefreshListeners.remove(listener);
    }

    /**
     * Tells every item listener that the shelf as a whole changed.
     */
    public void notifyItemsChanged() {
        notifyItemChanged(mMainCategory, BookshelfItem.CHANGE_FLAG_COMMON);
    }

    /**
     * Re-checks the shelf against the device: books whose files vanished are marked, then the
     * listeners hear the result.
     */
    public void refresh(final boolean checkFiles, final boolean notify) {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mRefreshCanceled = false;
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (OnBookshelfRefreshListener listener : mRefreshListeners) {
                    listener.onStarted();
                }
            }
        });
        PooledThread.run(new Runnable() {
            @Override
            public void run() {
                final List<Book> missing = new ArrayList<Book>();
                if (checkFiles && ReaderEnv.get().isExternalStorageMounted()) {
                    for (Book book : getAllBooks()) {
                        if (mRefreshCanceled) {
                            break;
                        }
                        if (book.getBookState() == BookState.NORMAL && !book.isSerial() && !book.fileExists()) {
                            missing.add(book);
                        }
                    }
                }
                final boolean canceled = mRefreshCanceled;
                if (!canceled && !missing.isEmpty()) {
                    markBookFilesUnexisted(missing);
                }
                mRefreshing = false;
                MainThread.run(new Runnable() {
                    @Override
                    public void run() {
                        for (OnBookshelfRefreshListener listener : mRefreshListeners) {
                            if (canceled) {
                                listener.onFailed("canceled");
                            } else {
                                listener.onOk();
                            }
                        }
                        if (notify) {
                            notifyItemsChanged();
                        }
                    }
                });
            }
        });
    }

    public void cancelRefresh() {
        mRefreshCanceled = true;
    }

    public BookshelfHintState getBookshelfHintState() {
        String value = ReaderEnv.get().getPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_HINT_STATE, BookshelfHintState.ALL.name());
        try {
            return BookshelfHintState.valueOf(value);
        } catch (Exception e) {
            return BookshelfHintState.ALL;
        }
    }

    public void setBookshelfHintState(BookshelfHintState state) {
        ReaderEnv.get().setPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_HINT_STATE, state.name());
        ReaderEnv.get().commitPrefs();
    }

    public ReaderEnv.BookShelfType getBookShelfType() {
        String value = ReaderEnv.get().getPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_SHELF_TYPE, ReaderEnv.BookShelfType.Tradition.name());
        try {
            return ReaderEnv.BookShelfType.valueOf(value);
        } catch (Exception e) {
            return ReaderEnv.BookShelfType.Tradition;
        }
    }

    public void setBookShelfType(ReaderEnv.BookShelfType type) {
        ReaderEnv.get().setPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_SHELF_TYPE, type.name());
        ReaderEnv.get().commitPrefs();
        notifyItemsChanged();
    }

    public boolean isListBookshelf() {
        return getBookShelfType() == ReaderEnv.BookShelfType.List;
    }

    /**
     * Whether books added on the device go up to the cloud on Wi-Fi; unset until the reader chose.
     */
    public com.evlerio.core.sys.Optional<Boolean> getAutoUploadBooksOnWifi() {
        com.evlerio.core.sys.Optional<Boolean> choice = new com.evlerio.core.sys.Optional<Boolean>();
        String value = ReaderEnv.get().getPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_AUTO_UPLOAD, "");
        if (value.length() > 0) {
            choice.setValue(Boolean.parseBoolean(value));
        }
        return choice;
    }

    public void setAutoUploadBooksOnWifi(boolean autoUpload) {
        ReaderEnv.get().setPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_AUTO_UPLOAD, Boolean.toString(autoUpload));
        ReaderEnv.get().commitPrefs();
    }

    /**
     * Whether discount strips show on the shelf; unset until the reader chose.
     */
    public com.evlerio.core.sys.Optional<Boolean> getShowDiscountViewState() {
        com.evlerio.core.sys.Optional<Boolean> state = new com.evlerio.core.sys.Optional<Boolean>();
        if (ReaderEnv.get().getPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_DISCOUNT_VIEW, "").length() > 0) {
            state.setValue(Boolean.parseBoolean(ReaderEnv.get().getPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_DISCOUNT_VIEW, "")));
        }
        return state;
    }

    public void setShowDiscountViewState(boolean show) {
        ReaderEnv.get().setPrefString(ReaderEnv.PrivatePref.BOOKSHELF, KEY_DISCOUNT_VIEW, Boolean.toString(show));
        ReaderEnv.get().commitPrefs();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    protected Map<Long, BookshelfItem> snapshotItems() {
        return new HashMap<Long, BookshelfItem>(mItems);
    }

    protected List<Book> snapshotBooks() {
        return new LinkedList<Book>(getAllBooks());
    }
}
