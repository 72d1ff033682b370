/*
 * Declares the recent-books check: a stored need-request flag, an asynchronous fetch that reports
 * through a callback, and a lookup of fetched results by book id.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;

import com.evlerio.reader.services.ShelfBookId;

import java.util.List;

/**
 * 书架内最近阅读检测
 */
public interface ShelfRecentBookChecker {
    void setNeedRequestFlag();
    boolean getNeedRequestFlag();
    void checkRecentBooks(final Context context, ShelfRecetnBookCallback callback);
    List<RecentBookInfo> queryRecentBookData(List<ShelfBookId> books);

    interface ShelfRecetnBookCallback {
        public void callBack(List<RecentBookInfo> items);
    }
}
