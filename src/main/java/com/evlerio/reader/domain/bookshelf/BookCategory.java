/*
 * Keeps a bookshelf category: its name, its type and an ordered list of member items, which may be
 * books or other categories. Nearly every accessor takes the bookshelf context's lock for this
 * item id and calls init() before it reads or changes state, and releases the lock in a finally
 * block. Changes set a change flag with markChanged, and updateDatabase writes only the column
 * groups whose flag is set. Membership is stored as a Java-serialized int array of item ids, which
 * initFromDatabase turns back into items through getBookshelfItem. The book order object is told
 * of each add and remove so that reading-order listings stay in step.
 */
package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;

import com.evlerio.reader.ReaderEnv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class BookCategory extends BookshelfItem {
    /**
     * Change bit set by addItem, removeItem and clearItems; updateDatabase checks it apart from
     * CHANGE_FLAG_COMMON, so the membership blob is rebuilt only when membership or order has
     * changed.
     */
    public static final int CHANGE_FLAG_ITEMS = 0x10000;

    /**
     * The one source of truth for membership and order; mItems and mBooks are snapshots built from
     * it, and null means they must be rebuilt.
     */
    private final ArrayList<BookshelfItem> mItemArray = new ArrayList<BookshelfItem>();
    private BookshelfItem[] mItems = null;
    private Book[] mBooks = null;
    private BookCategoryType mCategoryType = BookCategoryType.CUSTOM;
    private String mCategoryName = "";

    protected BookCategory(BookshelfContext context, long itemId, boolean exists) {
        super(context, itemId, false, exists);
    }

    /**
     * Takes the lock and runs init() without reading anything, so that state is loaded before a
     * later call needs it.
     */
    public final void load() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public boolean isBook() {
        return false;
    }

    public BookCategoryType getCategoryType() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return mCategoryType;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public void setCategoryType(BookCategoryType type) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            mCategoryType = type;
            // The name and the type share CHANGE_FLAG_COMMON, so changing either one rewrites both
            // columns.
            markChanged(CHANGE_FLAG_COMMON);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public boolean isEmpty() {
        // Goes through getItemCount, so it takes the lock and runs init() as well.
        return getItemCount() < 1;
    }

    public Book[] getBooks() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // The array is built once and then handed to every caller until addItem, removeItem or
            // clearItems sets it back to null.
            if (mBooks == null) {
                ArrayList<Book> books = new ArrayList<Book>(mItemArray.size());
                for (BookshelfItem item : mItemArray) {
                    if (item instanceof Book) {
                        books.add((Book) item);
                    }
                }
                // Only direct Book members are kept, in order; for items [book A, category C, book
                // B] this gives [A, B].
                mBooks = books.toArray(new Book[0]);
            }
            return mBooks;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public BookshelfItem[] getItems() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            if (mItems == null) {
                mItems = mItemArray.toArray(new BookshelfItem[0]);
            }
            return mItems;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public int getItemCount() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return mItemArray.size();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public int getCloudOnlyBookCount() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            if ((mItemArray == null) || (mItemArray.size() == 0)) {
                return 0;
            }
            int count = 0;
            for (int i = 0; i < mItemArray.size(); i++) {
                // Nested categories are not counted here, even when they are cloud-only
                // themselves.
                if (mItemArray.get(i).isBook()) {
                    count += mItemArray.get(i).isCloudOnlyItem() ? 1 : 0;
                }
            }
            return count;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public int getCloudOnlyItemCount() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            if ((mItemArray == null) || (mItemArray.size() == 0)) {
                return 0;
            }
            int count = 0;
            for (int i = 0; i < mItemArray.size(); i++) {
                count += mItemArray.get(i).isCloudOnlyItem() ? 1 : 0;// 包含图书和分类
            }
            return count;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }

    }

    public boolean isMainCategory() {
        // A category counts as the main one only when its item id is -9.
        return getItemId() == -9L;
    }

    public BookshelfItem getItem(int position) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // A position outside 0..size-1 throws IndexOutOfBoundsException from the ArrayList;
            // the finally block still releases the lock.
            return mItemArray.get(position);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public void bringItemToFirst(BookshelfItem itemInfo) {
        moveItem(itemInfo, 0);
    }

    public void moveItem(BookshelfItem itemInfo, int position) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // The item is removed first, so the position counts from the list without it: for [A,
            // B, C], moveItem(A, 2) leaves [B, C] and then inserts A to give [B, C, A]. If the
            // item was not a member, the remove does nothing and the item is simply inserted.
            removeItem(itemInfo);
            addItem(position, itemInfo);
            flush();
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public List<BookshelfItem> listItems() {
        // On a non-Tradition shelf the book order object decides the order; on a Tradition shelf a
        // new list is copied from the cached array, so callers may change it without touching the
        // category.
        if (Bookshelf.get().getBookShelfType() != ReaderEnv.BookShelfType.Tradition) {
            return listItemsByReadingOrder();
        }

        ArrayList<BookshelfItem> array = new ArrayList<BookshelfItem>();
        array.addAll(Arrays.asList(getItems()));
        return array;
    }

    private List<BookshelfItem> listItemsByReadingOrder() {
        return mBookshelfContext.getBookOrder().listItemsByReadingOrder(this);
    }

    protected void addItem(int position, BookshelfItem itemInfo) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            mItemArray.add(position, itemInfo);
            // There is no duplicate check, so adding an item that is already a member lists it
            // twice.
            itemInfo.setCategoryId(getItemId());
            // The cached arrays are cleared so that the next getItems or getBooks call rebuilds
            // them from mItemArray.
            mItems = null;
            mBooks = null;
            markChanged(CHANGE_FLAG_ITEMS);
            mBookshelfContext.getBookOrder().addCategory(this, itemInfo, position);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    protected boolean removeItem(BookshelfItem itemInfo) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // ArrayList.remove(Object) takes out only the first element that is equal to the item.
            boolean result = mItemArray.remove(itemInfo);
            if (result) {
                itemInfo.clearCategoryId();
                mItems = null;
                mBooks = null;
                markChanged(CHANGE_FLAG_ITEMS);
                mBookshelfContext.getBookOrder().deleteFromCategory(this, itemInfo);
            }
            return result;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    protected void clearItems() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            for (BookshelfItem item : mItemArray) {
                item.clearCategoryId();
            }
            // The book order object is handed the full list before clear() empties it.
            mBookshelfContext.getBookOrder().deleteFromCategory(this, mItemArray);
            mItemArray.clear();

            mItems = null;
            mBooks = null;
            markChanged(CHANGE_FLAG_ITEMS);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public boolean containsItem(BookshelfItem itemInfo) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return mItemArray.contains(itemInfo);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    public boolean containsAllItems(Collection<? extends BookshelfItem> itemInfos) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return mItemArray.containsAll(itemInfos);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    /**
     * With onlyDownload set, cloud-only books are skipped; books with end times 100 and 250 give
     * 250, and an empty category or one where every book is skipped gives 0.
     */
    public long discountEndTime(boolean onlyDownload) {
//        discountTime属于图书的个人属性，分类无此属性，只能取 所有图的discountTime的最大值
        long discountTime = 0;
        for (Book item : getBooks()) {
            if (onlyDownload && item.isCloudOnlyItem()) {
                continue;
            }
            long levelTime = item.discountEndTime();
            if (levelTime > discountTime) {
                discountTime = levelTime;
            }
        }
        return discountTime;
    }

    /**
     * Zero values are passed over until a positive one shows up: for books with [0, 3, 5], the
     * value stays 0, then becomes 3, and min(5, 3) keeps it at 3. For [2, 0] the result is 2, and
     * it is 0 only when every book has 0.
     */
    public int discountNumber() {
//        discountNumber属于图书的个人属性，分类中讲各个图书的次数最小值作为分类的次数
        int discountNumber = 0;
        for (Book item : getBooks()) {
            if (discountNumber == 0) {
                discountNumber = item.discountNumber();
            }
            if ((item.discountNumber() > 0) && (discountNumber > 0)) {
                discountNumber = Math.min(item.discountNumber(), discountNumber);
            }
        }
        return discountNumber;
    }

    @Override
    public final String getItemName() {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            return mCategoryName;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    protected final void setItemName(String name) {
        try {
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            mCategoryName = name;
            markChanged(CHANGE_FLAG_COMMON);
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public long getLastReadingDate() {
        try {
            long lastReadingDate = 0;
            getBookshelfContext().lockBookshelfItem(getItemId());
            init();
            // A nested category adds its own getLastReadingDate, which is the latest date among
            // its members; an empty category gives 0.
            for (BookshelfItem item : mItemArray) {
                if (lastReadingDate < item.getLastReadingDate()) {
                    lastReadingDate = item.getLastReadingDate();
                }
            }
            return lastReadingDate;
        } finally {
            getBookshelfContext().unlockBookshelfItem(getItemId());
        }
    }

    @Override
    public boolean isCloudOnlyItem() {
        boolean isCloudOnly = true;
        // For the main category only books are checked, and it is cloud-only unless some book is
        // local. Any other category is cloud-only only when every member is a cloud-only book,
        // because a nested category raises the item count but not the book count. In both cases an
        // empty category gives true.
        if (isMainCategory()) {
            Book books[] = getBooks();
            for (int i = 0; i < books.length; i++) {
                if (!books[i].isCloudOnlyItem()) {
                    isCloudOnly = false;
                    break;
                }
            }
        } else {
            isCloudOnly = getCloudOnlyBookCount() == getItemCount();
        }

        return isCloudOnly;
    }

    @Override
    protected boolean initFromDatabase(Cursor cursor) throws Exception {
        mCategoryName = cursor.getString(cursor.getColumnIndex("category_name"));
        // BookCategoryType.valueOf throws IllegalArgumentException for an unknown name, and since
        // this is outside the try below the exception leaves the method.
        mCategoryType = BookCategoryType.valueOf(cursor.getString(cursor.getColumnIndex("category_type")));

        try {
            // The blob holds the int array written by updateDatabase; each id is looked up with
            // getBookshelfItem, and ids that give null are dropped.
            byte[] data = cursor.getBlob(cursor.getColumnIndex("category_items"));
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream ois = new ObjectInputStream(bais);
            int[] containedItems = (int[]) ois.readObject();
            mItemArray.ensureCapacity(containedItems.length);

            for (int i = 0; i < containedItems.length; i++) {
                BookshelfItem itemInfo = getBookshelfItem(containedItems[i]);
                if (itemInfo != null) {
                    itemInfo.setCategoryId(getItemId());
                    // When an id appears twice, the earlier copy is removed and the item is added
                    // again at the end, so ids [5, 7, 5] load as [7, 5].
                    if (mItemArray.contains(itemInfo)) {
                        mItemArray.remove(itemInfo);
                    }
                    mItemArray.add(itemInfo);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the blob returns false instead of throwing.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected String getItemTableName() {
        return "book_categories";
    }

    @Override
    protected void updateDatabase(ContentValues contentValues) throws Exception {
        if (anyChanged(CHANGE_FLAG_COMMON)) {
            contentValues.put("category_name", getItemName());
            contentValues.put("category_type", getCategoryType().name());
        }

        if (anyChanged(CHANGE_FLAG_ITEMS)) {
            int[] containedItems = new int[mItemArray.size()];
            for (int i = 0; i < containedItems.length; i++) {
                // Ids are cast to int to match the int array that initFromDatabase reads back.
                containedItems[i] = (int) mItemArray.get(i).getItemId();
            }

            // Java object serialization of the int array, kept in the category_items column as raw
            // bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(containedItems);
            contentValues.put("category_items", baos.toByteArray());
        }
    }
}
