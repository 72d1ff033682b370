/*
 * Common behaviour for store pages. It keeps the scroll offset, search hot word and search bar
 * position, forwards page scroll events to one optional listener, and routes every navigation
 * through the shared StoreUtils instance. When activated, it records the store name as the
 * destination in the debugger's launch report. Subclasses implement refreshWhenActive and may
 * override the store type used when fetching the hot word.
 */
package com.evlerio.reader.ui.store;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.diagnostic.Debugger;
import com.evlerio.core.diagnostic.Recorder;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.core.ui.Scrollable;
import com.evlerio.reader.statistic.QaAppLaunchReport;

public abstract class StoreController extends StoreCommonController {
    protected int mScrollOffset = 0;
    private StorePageScrollListener mListener = null;
    /**
     * Starts as an empty string and is replaced whenever onSearchHotWordChange stores a fetched
     * word.
     */
    private String mHotWord = "";
    private int mSearchBarPos = 555;
    protected final StoreUtils mStoreUtils;

    public StoreController(ManagedContextBase context, StorePageScrollListener listener) {
        super(context);
        mStoreUtils = StoreUtils.get();
        mListener = listener;
    }

    public int getScrollOffset() {
        return mScrollOffset;
    }

    @Override
    public String getHotWord() {
        return mHotWord;
    }

    @Override
    protected void onActive(boolean active) {
        super.onActive(active);
        if (active) {
            Debugger.get().updateRecord("", new Recorder<QaAppLaunchReport>() {
                @Override
                public void fillRecord(QaAppLaunchReport record) {
                    record.setDest(getStoreName());
                }
            });
        }
    }

    @Override
    public boolean navigateSmoothly(String url) {
        // Both smooth variants call navigate with no message object and offerForward set to true.
        return navigate(url, null, true, null);
    }

    @Override
    public boolean navigateSmoothly(String url, Runnable onLoaded) {
        return navigate(url, null, true, onLoaded);
    }

    @Override
    public boolean navigate(String url, Object msgObj, boolean offerForward, Runnable onLoaded) {
        return mStoreUtils.navigate(getContext(), url, msgObj, offerForward, onLoaded);
    }

    protected void notifyPageScrollListeners(Scrollable proxy, int scrollX, int scrollY) {
        // The listener is optional; when none was given, scroll events are simply dropped.
        if (mListener != null) {
            mListener.onStorePageScroll(this, proxy, scrollX, scrollY);
        }
    }

    protected void fetchSearchHotWord() {
        // The store type selects which hot word is fetched. The result arrives later through the
        // callback, so getHotWord keeps its old value until that callback runs.
        mStoreUtils.fetchSearchHotWord(getStoreType(), new ParamRunnable<String>() {
            @Override
            public void run(String hotWord) {
                onSearchHotWordChange(hotWord);
            }
        });
    }

    protected void onSearchHotWordChange(String hotWord) {
        mHotWord = hotWord;
    }

    protected void onSearchBarPosChange(int pos) {
        mSearchBarPos = pos;
    }

    protected int getSearchBarPos() {
        return mSearchBarPos;
    }

    protected int getStoreType() {
        return 2;
    }


    protected int getPagePaddingTop() {
        return 0;
    }

    public interface StorePageScrollListener {
        void onStorePageScroll(StoreController storeController, Scrollable proxy, int dx, int dy);
    }

    protected boolean supportSearchBar() {
        return true;
    }


    public abstract void refreshWhenActive();
}
