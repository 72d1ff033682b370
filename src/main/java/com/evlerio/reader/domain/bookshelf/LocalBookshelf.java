package com.evlerio.reader.domain.bookshelf;

import com.evlerio.reader.common.network.NetworkMonitor;

public abstract class LocalBookshelf implements BookshelfContext {
    public enum BookshelfHintState { NONE, MENU, ALL }
    public interface OnAddBookListener { void onSucceeded(Book book); void onFailed(String msg); }
    public interface OnBookTransferInProgressListener { void onBookTransferInProgress(Book book); }
    public interface OnBookshelfRefreshListener { void onStarted(); void onOk(); void onFailed(String msg); }
    public interface OnItemChangeListener { void onItemChanged(BookshelfItem item, int mask); }
    public static abstract class BookshelfItemBase implements NetworkMonitor.OnConnectivityChangedListener { }
}
