/*
 * Lets UI code watch the transfer and change status of one bound Book. Each BooksTransferObserver
 * registers itself, through a weak reference, with one static publisher. The first instance
 * creates that publisher and hooks it into Bookshelf.get() for item-change and transfer-progress
 * events. On each event the publisher walks its list, drops cleared references, and calls the
 * listener of every observer whose bound Book is the same instance as the event's book. Both event
 * kinds end in the same onStatusChanged callback, so a listener cannot tell them apart.
 */
package com.evlerio.reader.ui.personal.cloud;

import com.evlerio.core.sys.MainThread;
import com.evlerio.reader.domain.bookshelf.Book;
import com.evlerio.reader.domain.bookshelf.Bookshelf;
import com.evlerio.reader.domain.bookshelf.BookshelfItem;
import com.evlerio.reader.domain.bookshelf.LocalBookshelf;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 这个类可以监视书籍的传输状态
 * 监视精确到某一个 Book
 * 这个类采用发布者订阅者的模式，一个 Book 可以对应多个 Observer
 * 我们约定该类为单线程执行。不需要手动处理多线程同步问题
 */
public class BooksTransferObserver {
    private OnBookStatusChangedListener mListener;
    private Book mBookInfo;
    /**
     * Shared by all instances and created lazily by the first constructor call. Later instances
     * reuse it, so the Bookshelf listeners are added only once.
     */
    private static InternalBookTransferObserver mObserver;

    public BooksTransferObserver(Book bookInfo) {
        mBookInfo = bookInfo;
        if (mObserver == null) {
            mObserver = new InternalBookTransferObserver();
        }
        // Registration is posted to run later on the main thread, so events delivered before that
        // task runs do not reach this observer.
        mObserver.addObserver(this);
    }

    public void setListener(OnBookStatusChangedListener listener) {
        // The listener is held only by this observer. Once the observer is otherwise unreachable,
        // its weak reference lets it be collected and callbacks stop.
        mListener = listener;
    }

    /**
     * Rebinding changes which events match, because matching compares the Book by identity.
     */
    public void setBookInfo(Book info) {
        mBookInfo = info;
    }

    /**
     * 返回当前订阅者绑定的书籍信息
     * @return 书籍信息
     */
    public Book getObserverBook() {
        return mBookInfo;
    }

    /**
     * 设置当前订阅者绑定的书籍信息
     * @param info 书籍信息
     */
    public void setObserverBook(Book info) {
        mBookInfo = info;
    }

    /**
     * Does nothing when no listener has been set, for example between construction and
     * setListener.
     */
    private void notifyOnItemChanged() {
        if (mListener != null) {
            mListener.onStatusChanged();
        }
    }

    private void notifyOnBookTransferInProgress() {
        if (mListener != null) {
            mListener.onStatusChanged();
        }
    }

    public interface OnBookStatusChangedListener {
        void onStatusChanged();
    }

    /**
     * Book Observer Publisher
     */
    private static class InternalBookTransferObserver implements LocalBookshelf.OnItemChangeListener,
            LocalBookshelf.OnBookTransferInProgressListener{

        /**
         * 该对象为订阅者列表
         * 此处存的订阅者为弱引用对象。弱引用在大多数场景下无法有效用来判断对象是否安全，却可以
         * 解决内存回收问题。所有对 弱引用的操作（get，filter）都应当先进行 null 检查
         */
        private final List<WeakReference<BooksTransferObserver>> mObservers;

        public InternalBookTransferObserver() {
            mObservers = new LinkedList<>();
            Bookshelf.get().addOnItemChangeListener(this);
            Bookshelf.get().addOnBookTransferInProgressListener(this);
        }

        void addObserver(final BooksTransferObserver observer) {
            MainThread.runLater(new Runnable() {
                @Override
                public void run() {
                    mObservers.add(new WeakReference<>(observer));
                }
            });
        }

        @Override
        public void onItemChanged(BookshelfItem item, int mask) {
            if (!(item instanceof Book)) {
                return;
            }
            // 按变更类型掩码过滤
            if ((mask & 0x48) == 0) {
                return;
            }
            final Book book = (Book) item;
            Iterator<WeakReference<BooksTransferObserver>> iterator =
                    mObservers.iterator();
            // Removal goes through the iterator, so the list can be pruned while it is walked
            // without a ConcurrentModificationException.
            while (iterator.hasNext()) {
                WeakReference<BooksTransferObserver> ref = iterator.next();
                BooksTransferObserver observer  = ref.get();
                if (observer == null) {
                    // 弱引用的对象发生内存回收，自动进行错误数据剔除
                    // 该机制有两个问题：
                    //  1. 当前机制为事后判定，只有当内存回收进行时才能够确保对象的状态
                    //  2. 内存回收并非一定触发，Java的内存回收策略为惰性，其可以推迟到申请
                    //    明确大小的内存但是空间不够时才触发。因此，所有需要判断对象弱引用
                    //    是否依然存活的代码都需要处理 null 的情况
                    iterator.remove();
                    continue;
                }
                // Reference equality: a different Book object describing the same book does not
                // match.
                if (observer.getObserverBook() == book) {
                    observer.notifyOnItemChanged();
                }
            }
        }

        @Override
        public void onBookTransferInProgress(Book book) {
            // Same walk as onItemChanged but with no type or mask filter, since this callback
            // already receives a Book.
            Iterator<WeakReference<BooksTransferObserver>> iterator =
                    mObservers.iterator();
            while (iterator.hasNext()) {
                WeakReference<BooksTransferObserver> ref = iterator.next();
                BooksTransferObserver observer  = ref.get();
                if (observer == null) {
                    // 弱引用的对象发生内存回收，自动进行错误数据剔除
                    // 该机制有两个问题：
                    //  1. 当前机制为事后判定，只有当内存回收进行时才能够确保对象的状态
                    //  2. 内存回收并非一定触发，Java的内存回收策略为惰性，其可以推迟到申请
                    //    明确大小的内存但是空间不够时才触发。因此，所有需要判断对象弱引用
                    //    是否依然存活的代码都需要处理 null 的情况
                    iterator.remove();
                    continue;
                }
                if (observer.getObserverBook() == book) {
                    observer.notifyOnBookTransferInProgress();
                }
            }
        }
    }
}
