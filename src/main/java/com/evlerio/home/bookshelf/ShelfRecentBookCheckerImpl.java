/*
 * Fetches the signed-in user's recent books when a stored flag asks for it, shows a loading dialog
 * during the fetch, caches the results by valid book id and answers later lookups from that cache.
 * checkRecentBooks is synchronized and guarded by mQuerying, so a call made while a fetch is
 * running returns at once. Only a successful fetch clears the stored flag, so a later check after
 * a failure fetches again.
 */
package com.evlerio.home.bookshelf;

import android.content.Context;
import android.widget.Toast;

import com.evlerio.common.ui.LoadingDialog;
import com.evlerio.home.R;
import com.evlerio.home.domain.account.AccountManager;
import com.evlerio.home.domain.shelf.RecentBookLoader;
import com.evlerio.home.utils.ShareStorage;
import com.evlerio.reader.common.network.NetworkMonitor;
import com.evlerio.reader.services.ShelfBookId;
import com.evlerio.reader.ui.general.DkToast;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShelfRecentBookCheckerImpl implements ShelfRecentBookChecker {
    private ShareStorage mShareStorage;
    /**
     * Empty until the first successful fetch, and replaced completely on each success.
     */
    private Map<String,RecentBookInfo> mRecentBookItems = new HashMap<>();
    /**
     * Set just before the loader starts and cleared in both the success and the error callback.
     */
    private boolean    mQuerying = false;
    public ShelfRecentBookCheckerImpl(ShareStorage storage) {
        mShareStorage = storage;
    }


    @Override
    public void setNeedRequestFlag() {
        this.mShareStorage.setShelfNeedImportRecentBooksFlag(true);
    }

    @Override
    public boolean getNeedRequestFlag() {
        return this.mShareStorage.getShelfNeedImportRecentBooksFlag();
    }

    @Override
    public synchronized void checkRecentBooks(final Context context, final ShelfRecetnBookCallback callBack) {
        if (mQuerying) {
            return;
        }
        final boolean queryRecentBooksFlag = this.mShareStorage.getShelfNeedImportRecentBooksFlag();
        final boolean isNetworkConnected = NetworkMonitor.get().isNetworkConnected();
        // Without an account, with the flag off or with no network, the method returns without
        // showing the dialog or calling the callback.
        if (AccountManager.get().getAccountInfo() == null || !queryRecentBooksFlag || !isNetworkConnected) {
            return;
        }
        final RecentBookLoader recentBookLoader = new RecentBookLoader();
        final LoadingDialog dialog = new LoadingDialog(context);
        dialog.setShowTitle(context.getString(R.string.home_shelf__loading__recent_books));
        dialog.show();
        mQuerying = true;
        recentBookLoader.queryRecentBooks( new RecentBookLoader.FetchRecentBooksHandler() {
            @Override
            public void onFetchRecentBooksOk(List<RecentBookInfo> recentBooks) {
                dialog.dismiss();
                // The cache is cleared before it is refilled; a book id that appears twice keeps
                // its last entry.
                mRecentBookItems.clear();
                for (RecentBookInfo book : recentBooks) {
                    mRecentBookItems.put(book.bookId.getValidBookId(),book);
                }
                if (callBack != null) {
                    callBack.callBack(recentBooks);
                }
                mShareStorage.setShelfNeedImportRecentBooksFlag(false);
                mQuerying = false;
            }

            @Override
            public void onFetchRecentBooksError(String error) {
                DkToast.makeText(context,context.getString(R.string.home_shelf__import_book__fail),
                        Toast.LENGTH_LONG).show();
                dialog.dismiss();
                if (callBack != null) {
                    // On error the callback still runs, with an empty list, and the stored flag
                    // stays set.
                    callBack.callBack(new LinkedList<RecentBookInfo>());
                }
                mQuerying = false;
            }
        });
    }

    @Override
    public  List<RecentBookInfo> queryRecentBookData(List<ShelfBookId> books) {
        List<RecentBookInfo> result = new LinkedList<>();
        for (ShelfBookId bookId : books){
            RecentBookInfo book = mRecentBookItems.get(bookId.getValidBookId());
            if (book != null){
                result.add(book);
            }
        }
        return result;
    }
}
