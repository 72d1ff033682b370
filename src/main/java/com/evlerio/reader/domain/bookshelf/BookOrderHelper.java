package com.evlerio.reader.domain.bookshelf;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.evlerio.core.database.ManagedDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The order in which each category shows its items when the shelf is not the traditional one:
 * a list of item ids per category, newest placement first, kept in the table "book_orders". Items
 * of a category that the list does not know yet come first, most recently read first.
 */
public class BookOrderHelper {
    static final String TABLE = "book_orders";

    private final BookshelfContext mContext;
    private final Map<Long, LinkedList<Long>> mOrders = new HashMap<Long, LinkedList<Long>>();
    private boolean mLoaded = false;

    public BookOrderHelper(BookshelfContext context) {
        mContext = context;
    }

    static String createTableSql() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE + " (category_id INTEGER PRIMARY KEY, item_ids TEXT)";
    }

    public synchronized List<BookshelfItem> listItemsByReadingOrder(BookCategory category) {
        BookshelfItem[] items = category.getItems();
        LinkedList<Long> order = getOrder(category.getItemId());
        Map<Long, BookshelfItem> byId = new HashMap<Long, BookshelfItem>();
        for (BookshelfItem item : items) {
            byId.put(item.getItemId(), item);
        }
        ArrayList<BookshelfItem> unknown = new ArrayList<BookshelfItem>();
        for (BookshelfItem item : items) {
            if (!order.contains(item.getItemId())) {
                unknown.add(item);
            }
        }
        Collections.sort(unknown, new Comparator<BookshelfItem>() {
            @Override
            public int compare(BookshelfItem a, BookshelfItem b) {
                return Long.compare(b.getLastReadingDate(), a.getLastReadingDate());
            }
        });
        ArrayList<BookshelfItem> result = new ArrayList<BookshelfItem>(items.length);
        result.addAll(unknown);
        for (Long id : order) {
            BookshelfItem item = byId.get(id);
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Places an item at a position of the category's order (clamped to its bounds).
     */
    public synchronized void addCategory(BookCategory category, BookshelfItem item, int position) {
        LinkedList<Long> order = getOrder(category.getItemId());
        order.remove(item.getItemId());
        int index = Math.max(0, Math.min(position, order.size()));
        order.add(index, item.getItemId());
        save(category.getItemId(), order);
    }

    /**
     * Puts the given items at the front of the category's order, the first of the list first.
     */
    public synchronized void addCategory(BookCategory category, List<? extends BookshelfItem> items) {
        LinkedList<Long> order = getOrder(category.getItemId());
        for (int i = items.size() - 1; i >= 0; i--) {
            BookshelfItem item = items.get(i);
            order.remove(item.getItemId());
            order.addFirst(item.getItemId());
        }
        save(category.getItemId(), order);
    }

    public synchronized void moveItem(BookCategory category, BookshelfItem item, int position) {
        addCategory(category, item, position);
    }

    /**
     * Moves an item to the front of its category's order, as when it was just read.
     */
    public synchronized void bringToFront(BookCategory category, BookshelfItem item) {
        addCategory(category, item, 0);
    }

    public synchronized void deleteFromCategory(BookCategory category, BookshelfItem item) {
        LinkedList<Long> order = getOrder(category.getItemId());
        if (order.remove(item.getItemId())) {
            save(category.getItemId(), order);
        }
    }

    public synchronized void deleteFromCategory(BookCategory category, List<? extends BookshelfItem> items) {
        LinkedList<Long> order = getOrder(category.getItemId());
        boolean changed = false;
        for (BookshelfItem item : items) {
            changed |= order.remove(item.getItemId());
        }
        if (changed) {
            save(category.getItemId(), order);
        }
    }

    public synchronized void deleteCategory(long categoryId) {
        mOrders.remove(categoryId);
        ManagedDatabase db = mContext.getBookshelfDb();
        try {
            mContext.lockBookshelf();
            db.execSQL("DELETE FROM " + TABLE + " WHERE category_id = ?", new Object[]{categoryId});
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mContext.unlockBookshelf();
        }
    }

    private LinkedList<Long> getOrder(long categoryId) {
        load();
        LinkedList<Long> order = mOrders.get(categoryId);
        if (order == null) {
            order = new LinkedList<Long>();
            mOrders.put(categoryId, order);
        }
        return order;
    }

    private void load() {
        if (mLoaded) {
            return;
        }
        Cursor c = null;
        try {
            mContext.lockBookshelf();
            c = mContext.getBookshelfDb().rawQuery("SELECT category_id, item_ids FROM " + TABLE, null);
            while (c.moveToNext()) {
                LinkedList<Long> order = new LinkedList<Long>();
                String ids = c.getString(1);
                if (!TextUtils.isEmpty(ids)) {
                    for (String id : ids.split(",")) {
                        try {
                            order.add(Long.parseLong(id.trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                mOrders.put(c.getLong(0), order);
            }
            mLoaded = true;
        } catch (Throwable e) {
            mOrders.clear();
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            mContext.unlockBookshelf();
        }
    }

    private void save(long categoryId, List<Long> order) {
        if (!mLoaded) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("category_id", categoryId);
        values.put("item_ids", TextUtils.join(",", order));
        try {
            mContext.lockBookshelf();
            ManagedDatabase db = mContext.getBookshelfDb();
            db.execSQL("DELETE FROM " + TABLE + " WHERE category_id = ?", new Object[]{categoryId});
            db.insert(TABLE, null, values);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            mContext.unlockBookshelf();
        }
    }
}
