/*
 * Serves the bookshelf UI with lists taken from the Bookshelf singleton and, when the "only show
 * local books" preference is on, drops cloud-only items from every list it returns. The preference
 * is cached in a field and saved through ReaderEnv. modifyBooksCategory and setOnlyShowLocalBooks
 * call notifyBookshelfItemsChanged, which walks the registered listeners under the object lock. A
 * counter-based lock lets a caller hold back one Runnable until each tryLockBookshelf has been
 * matched by unLockBookshelf.
 */
package com.evlerio.reader.ui.bookshelf;

import android.app.Activity;
import android.content.Context;

import com.evlerio.core.app.Feature;
import com.evlerio.core.app.ManagedContext;
import com.evlerio.reader.BaseEnv;
import com.evlerio.reader.ReaderEnv;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.BookCategory;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.DeleteBookListener;
import com.evlerio.reader.ui.general.ConfirmDialogBox;
import com.evlerio.readercore.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class BookshelfFeature implements Feature {
    /**
     * Preference key in the BOOKSHELF private prefs; it reads as false when it has never been
     * written.
     */
    private static final String BOOKSHELF_KEY_ONLY_SHOW_LOCAL_BOOKS = "Show_local_books";
    private int mSyncLockedCount = 0;
    private Runnable mRunAfterSyncUnLocked;
    /**
     * Guarded by this object's lock: the add, remove and notify methods are all synchronized.
     */
    private final List<BookshelfItemsChangedListener> mItemChangedListeners =
            new LinkedList();
    /**
     * Null means the preference has not been read yet; isOnlyShowLocalBooks fills it on first use.
     */
    private Boolean mOnlyShowLocalBooks;

    public BookshelfFeature(ManagedContext context, final Activity activity) {
        // Loading the preference here keeps the field non-null, which setOnlyShowLocalBooks relies
        // on when it unboxes it.
        mOnlyShowLocalBooks = isOnlyShowLocalBooks();
    }

    public List<BookCategory> getAllCategories() {
        return Bookshelf.get().listCategories();
    }

    /**
     * Every item must be a Book, because the cast below throws ClassCastException for a category.
     * Null or empty input returns at once and no listener is told.
     */
    public void modifyBooksCategory(List<BookshelfItem> items, BookCategory category) {
        if (items == null || items.size() <= 0) {
            return;
        }
        Book[] books = new Book[items.size()];
        for (int i = 0; i < items.size(); i++) {
            books[i] = (Book) items.get(i);
        }
        Bookshelf.get().moveBooks(books, category);
        BookCategory mainCate = Bookshelf.get().getMainCategory();
        // Unless the target is the main category itself, it is moved to the front of the main
        // category, which is then flushed.
        if (mainCate.getItemId() != category.getItemId()) {
            mainCate.bringItemToFirst(category);
            mainCate.flush();
        }
        notifyBookshelfItemsChanged();
    }

    public List<Book> getRecentlyReadingBooks() {
        // Takes at most the 10 latest read books.
        List<Book> recentlyBooks = Bookshelf.get().getLatestReadBooks(10, null);
        if (isOnlyShowLocalBooks()) {
            // The cast is needed because findLocalItems works on BookshelfItem lists. It
            // only drops elements, so every element is still a Book.
            recentlyBooks = (List<Book>) findLocalItems(new LinkedList(recentlyBooks));
        }
        return recentlyBooks;
    }

    public List<BookshelfItem> searchBooks(String keyword) {
        // Copied into a new list so the filter and the caller work on a list separate from the one
        // searchBooks returned.
        List<BookshelfItem> itemList = new ArrayList(Bookshelf.get().searchBooks(keyword));
        if (isOnlyShowLocalBooks()) {
            itemList = findLocalItems(itemList);
        }
        return itemList;
    }

    public synchronized void notifyBookshelfItemsChanged() {
        for (BookshelfItemsChangedListener listener : mItemChangedListeners) {
            listener.onBookshelfItemsChanged();
        }
    }

    public List<BookshelfItem> getBookshelfItems() {
        List<BookshelfItem> itemList = new ArrayList();
        itemList.addAll(Bookshelf.get().getMainCategory().listItems());
        if (isOnlyShowLocalBooks()) {
            itemList = findLocalItems(itemList);
        }
        return itemList;
    }

    public void setOnlyShowLocalBooks(boolean onlyShowLocalBooks) {
        // Acts only on a real change, so a repeated call with the same value neither writes prefs
        // nor notifies listeners.
        if (mOnlyShowLocalBooks.booleanValue() != onlyShowLocalBooks) {
            mOnlyShowLocalBooks = Boolean.valueOf(onlyShowLocalBooks);
            ReaderEnv.get().setPrefBoolean(BaseEnv.PrivatePref.BOOKSHELF,
                    BOOKSHELF_KEY_ONLY_SHOW_LOCAL_BOOKS, onlyShowLocalBooks);
            ReaderEnv.get().commitPrefs();
            notifyBookshelfItemsChanged();
        }
    }

    public boolean isOnlyShowLocalBooks() {
        if (mOnlyShowLocalBooks == null) {
            mOnlyShowLocalBooks = Boolean.valueOf(isBookshelfOnlyShowLocalBooks());
        }
        return mOnlyShowLocalBooks.booleanValue();
    }

    /**
     * Static, so it reads the stored preference directly and ignores any instance's cached value.
     */
    public static boolean isBookshelfOnlyShowLocalBooks() {
        return ReaderEnv.get().getPrefBoolean(BaseEnv.PrivatePref.BOOKSHELF,
                BOOKSHELF_KEY_ONLY_SHOW_LOCAL_BOOKS, false);
    }

    /**
     * The book leaves the reading history only when the user confirms. The listener is called on
     * both paths, so it must not be null.
     */
    public void deleteRecentlyBook(Context context, final Book book,
            final DeleteBookListener listener) {
        ConfirmDialogBox dlg = new ConfirmDialogBox(context) {
            @Override
            protected void onOk() {
                super.onOk();
                Bookshelf.get().removeBookFromReadingHistory(book);
                listener.onBookDeleteOK(false);
            }

            @Override
            protected void onCancel() {
                super.onCancel();
                listener.onBookDeleteCancel();
            }
        };
        dlg.setTitle(R.string.bookshelf__general_shared__delete_recently_book);
        dlg.setPrompt(
                R.string.bookshelf__general_shared__delete_recently_book_prompt);
        dlg.setCancelLabel(R.string.general__shared__cancel);
        dlg.setOkLabel(R.string.general__shared__confirm);
        dlg.show();
    }

    public List<BookshelfItem> findCategoryShowItems(BookCategory category) {
        List<BookshelfItem> showItems = new ArrayList();
        // The main category supplies its list through getBooks, while any other category uses
        // listItems.
        showItems.addAll(category.isMainCategory() ? Arrays.asList(category.getBooks())
                : category.listItems());
        if (isOnlyShowLocalBooks()) {
            showItems = findLocalItems(showItems);
        }
        return showItems;
    }

    /**
     * Always succeeds. Each call must be paired with one unLockBookshelf, or the deferred Runnable
     * never runs.
     */
    public boolean tryLockBookshelf() {
        this.mSyncLockedCount++;
        return true;
    }

    public void unLockBookshelf() {
        this.mSyncLockedCount--;
        // The test is <= 0 rather than == 0, so the pending Runnable still runs if unlocks
        // outnumber locks and the count goes negative.
        if (this.mSyncLockedCount <= 0) {
            Runnable run = this.mRunAfterSyncUnLocked;
            if (run != null) {
                run.run();
                // Cleared after it runs, so a pending Runnable runs at most once.
                this.mRunAfterSyncUnLocked = null;
            }
        }
    }

    public void runAfterSyncUnLocked(Runnable run) {
        if (this.mSyncLockedCount <= 0) {
            if (run != null) {
                run.run();
            }
        } else {
            // Only one Runnable is held, so a later call while locked replaces an earlier one that
            // has not run yet.
            this.mRunAfterSyncUnLocked = run;
        }
    }

    public synchronized void addBookshelfItemChangedListener(
            BookshelfItemsChangedListener listener) {
        this.mItemChangedListeners.add(listener);
    }

    public synchronized void removeBookshelfItemChangedListener(
            BookshelfItemsChangedListener listener) {
        if (this.mItemChangedListeners.contains(listener)) {
            this.mItemChangedListeners.remove(listener);
        }
    }

    /**
     * Null or empty input is returned as it is. Otherwise a new list keeps, in order, every item
     * that is not cloud-only.
     */
    private List<BookshelfItem> findLocalItems(List<BookshelfItem> items) {
        if (items == null || items.size() == 0) {
            return items;
        }
        List<BookshelfItem> localItems = new ArrayList<>();
        for (BookshelfItem item : items) {
            if (!item.isCloudOnlyItem()) {
                localItems.add(item);
            }
        }
        return localItems;
    }

    /**
     * Does nothing, as does unlockCurrentOrientation.
     */
    public void lockCurrentOrientation() {
    }

    public void unlockCurrentOrientation() {
    }

    public interface BookshelfItemsChangedListener {
        void onBookshelfItemsChanged();
    }
}
