/*
 * Holds one StoreRepository per integer store code and forwards each query or action to the
 * repository bound for that code. Several store pages can share this ViewModel this way while
 * keeping separate feeds, page configs, load states and overlays.
 */
package com.evlerio.reader.ui.store;

import android.util.SparseArray;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.PagedList;

import com.evlerio.reader.ui.store.book.data.DiscountNotifyItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.FloatItem;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.fiction.data.PageConfig;

import java.util.List;

public class StoreViewModel extends ViewModel {

    /**
     * The initial capacity is 5, but any code can be bound, since SparseArray grows as needed.
     */
    private SparseArray<StoreRepository> mStoreRepositories = new SparseArray<StoreRepository>(5);

    public LiveData<PagedList<FeedItem>> getFeedList(int code) {
        // SparseArray.get returns null for an unbound code, so bindStoreRepository must run for a
        // code before any getter or action here uses it; otherwise the call throws
        // NullPointerException.
        return mStoreRepositories.get(code).getFeedList();
    }

    public LiveData<PageConfig> getPageConfig(int code) {
        return mStoreRepositories.get(code).getPageConfig();
    }

    public LiveData<LoadStatus> getLoadState(int code) {
        return mStoreRepositories.get(code).getLoadState();
    }

    public LiveData<LayerItem> getLayerItem(int code) {
        return mStoreRepositories.get(code).getLayerItem();
    }

    public LiveData<List<FloatItem>> getFloatItemList(int code) {
        return mStoreRepositories.get(code).getFloatItemList();
    }

    public LiveData<DiscountNotifyItem> getDiscountNotifyItem(int code) {
        return mStoreRepositories.get(code).getDiscountNotifyItem();
    }

    public void refresh(int code, boolean cleanup) {
        mStoreRepositories.get(code).refresh(cleanup);
    }

    public void loadMore(int code) {
        mStoreRepositories.get(code).loadMore();
    }

    public void bindStoreRepository(int code, StoreRepository storeRepository) {
        // Binding a code again replaces its previous repository.
        mStoreRepositories.put(code, storeRepository);
    }
}
