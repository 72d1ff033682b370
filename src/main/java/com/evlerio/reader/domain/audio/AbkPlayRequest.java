/*
 * Names one book and one chapter index to play. The Builder rejects a null book or a negative
 * index, and empty() returns one shared instance with no book and index -1 to stand for "no
 * request". fetchUri asks the book for resource URIs for the current chapter, and for the next
 * chapter if it is already purchased. When the result signals that a purchase is needed, auto-pay
 * is allowed and a personal account exists, it buys the chapter and fetches again. Otherwise it
 * reports onPurchasedStateError.
 */
package com.evlerio.reader.domain.audio;

import android.text.TextUtils;

import com.evlerio.reader.domain.account.AccountManager;
import com.evlerio.reader.domain.account.PersonalAccount;
import com.evlerio.reader.domain.bookshelf.AbkBook;
import com.evlerio.reader.domain.bookshelf.AbkChapterInfo;
import com.evlerio.reader.ui.store.DkSeller;

import java.util.LinkedList;

/**
 * 请求播放时的一些状态
 */
public class AbkPlayRequest {
    public final AbkBook mBook;
    public final int mChapterIndex;
    /**
     * Public and mutable, and no constructor sets it, so it stays null until a caller assigns it.
     */
    public Long mBeginPlayTime;

    /**
     * Requests match on chapter index and book UUID. Either one being null, or having no book,
     * gives false, so empty() is not even equal to itself.
     */
    public static boolean equals(AbkPlayRequest request1, AbkPlayRequest request2) {
        if (request1 == null || request2 == null || request1.mBook == null || request2.mBook == null) {
            return false;
        } else {
            return request1.mChapterIndex == request2.mChapterIndex
                    && TextUtils.equals(request1.mBook.getBookUuid(), request2.mBook.getBookUuid());
        }
    }

    private AbkPlayRequest(Builder builder) {
        mBook = builder.book;
        mChapterIndex = builder.chapterIndex;
    }

    public boolean isChapterPurchased() {
        return mBook != null && (Boolean) mBook.checkSerialChapterPurchased(mChapterIndex).getValue();
    }

    public boolean checkNeedPurchased(int errCode) {
        // The error code that counts as "purchase needed" depends on the resource type: 10013 for
        // Qingting resources, 1002 for all others.
        return mBook != null && ((mBook.isQingtingResource() && errCode == 10013) || (!mBook.isQingtingResource() && errCode == 1002));
    }

    public boolean isValidRequest() {
        // Only the upper bound is checked here. The Builder already guarantees the index is not
        // negative, and empty() fails through its null book.
        return mBook != null && mChapterIndex < mBook.listChapterInfo().size();
    }

    public AbkChapterInfo getCurrentChapterInfo() {
        if (isValidRequest()) {
            return (AbkChapterInfo) mBook.listChapterInfo().get(mChapterIndex);
        } else {
            return null;
        }
    }

    /**
     * Not bounds-checked. fetchUri compares it with the chapter list size before use.
     */
    public int getNextChapterIndex() {
        return mChapterIndex + 1;
    }

    public static class Builder {
        private AbkBook book;
        /**
         * Starts at -1 so build() throws unless an index is set.
         */
        private int chapterIndex = -1;

        public Builder() {
        }

        public Builder(AbkPlayRequest request) {
            this.book = request.mBook;
            this.chapterIndex = request.mChapterIndex;
        }

        public Builder book(AbkBook book) {
            this.book = book;
            return this;
        }

        public Builder chapterIndex(int index) {
            this.chapterIndex = index;
            return this;
        }

        public AbkPlayRequest build() {
            if (book == null || chapterIndex < 0) {
                throw new IllegalArgumentException();
            } else {
                return new AbkPlayRequest(this);
            }
        }
    }

    private AbkPlayRequest() {
        this.mBook = null;
        this.mChapterIndex = -1;
    }

    /**
     * The holder class creates the empty instance on the first empty() call.
     */
    private static final class EmptyHolder {
        private static final AbkPlayRequest INSTANCE = new AbkPlayRequest();
    }

    public static AbkPlayRequest empty() {
        return EmptyHolder.INSTANCE;
    }

    private boolean isChapterFileExist() {
        return mBook != null && mBook.serialChapterFileExist(getCurrentChapterInfo().id);
    }

    /**
     * Must be called on a valid request, because it reads mBook and the current chapter's id
     * without null checks.
     */
    public void fetchUri(FetchUri uri) {
        LinkedList chapterIds = new LinkedList<>();
        chapterIds.add(getCurrentChapterInfo().id);
        // also fetch the next chapter when it is already purchased
        if (getNextChapterIndex() < mBook.listChapterInfo().size() && (Boolean) mBook.checkSerialChapterPurchased(getNextChapterIndex()).getValue()) {
            chapterIds.add(((AbkChapterInfo) mBook.listChapterInfo().get(getNextChapterIndex())).id);
        }

        mBook.fetchChapterResourceUri(chapterIds, new AbkBook.OnResourceUriFetched() {
            @Override
            public void fetched(AbkBook.FetchUriResult result) {
                // A success status of 0, or a chapter file already on disk, forwards the result to
                // the caller unchanged.
                if (result.status == 0 || isChapterFileExist()) {
                    uri.fetched(result);
                } else if (checkNeedPurchased(result.status) && mBook.checkAllowAutoPay(true) && AccountManager.get().hasAccount(PersonalAccount.class)) {
                    DkSeller.get().purchaseAudioChapter(
                            mBook.getBookUuid(),
                            getCurrentChapterInfo().id,
                            mBook.isQingtingResource(),
                            mBook.getReadingStatistics().getTraceInfo(),
                            new DkSeller.PurchaseSerialChapterListener() {
                                @Override
                                public void onPurchaseSerialChapterOk(String costId, String bookUuid) {
                                    // The second fetch passes uri directly as the listener, so its
                                    // result reaches the caller without any further purchase
                                    // attempt.
                                    mBook.fetchChapterResourceUri(chapterIds, uri);
                                }

                                @Override
                                public void onPurchaseSerialChapterError(String costId, String bookUuid, Integer errorCode) {
                                    uri.onPurchasedStateError(AbkPlayRequest.this);
                                }
                            });
                } else {
                    uri.onPurchasedStateError(AbkPlayRequest.this);
                }
            }
        });
    }

    /**
     * Extends the plain fetch callback with a path for purchase failures, which receives the
     * request that failed.
     */
    public interface FetchUri extends AbkBook.OnResourceUriFetched {
        void onPurchasedStateError(AbkPlayRequest request);
    }

}
