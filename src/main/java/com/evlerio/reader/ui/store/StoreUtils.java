/*
 * Declares, as abstract methods, the store operations that UI code calls without depending on how
 * they are done. These cover opening detail pages, banners, ad and outside links, group info and
 * apps, plus navigation, purchase and preference checks, hot-word fetching, layer display and page
 * header metrics. Callers reach the single implementation through the static get(), which returns
 * whatever a subclass has stored in mSingleton.
 */
package com.evlerio.reader.ui.store;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.app.Singleton;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public abstract class StoreUtils implements Singleton {
    /**
     * Starts null, so get() returns null until a subclass sets this field.
     */
    protected static StoreUtils mSingleton = null;

    public static StoreUtils get() {
        return mSingleton;
    }

    public abstract String doBannerBehavior(ManagedContextBase context, int type, String link);

    public abstract String doBannerBehavior(ManagedContextBase context, int type, String link, String ref, String title);

    public abstract String openNormalAdLink(ManagedContextBase context, String link, String ref);

    public abstract String openComicDetail(ManagedContextBase context, String bookId, String ref);

    public abstract String openAudioDetail(ManagedContextBase context, String albumId, String ref);

    public abstract String openBookDetail(ManagedContextBase context, String bookId, String ref);

    public abstract String openFictionDetail(ManagedContextBase context, BookItem item, String ref);

    public abstract void bindAction(Context context, TextView view, BookInfoItem bookInfoItem);

    public abstract boolean getPersonaliseRecommend();

    public abstract boolean isPurchased(String bookId);

    public abstract String openGroupInfo(ManagedContextBase context, GroupItem groupItem);

    public abstract void lockSwitch(ManagedContextBase context);

    public abstract void unlockSwitch(ManagedContextBase context);

    public abstract boolean navigate(ManagedContextBase context, String url, Object localObject, boolean hot, Runnable callback);

    /**
     * The hot word is delivered through onResult rather than returned, with storeType passed
     * through to the implementation.
     */
    public abstract void fetchSearchHotWord(int storeType, ParamRunnable<String> onResult);

    public abstract void openOutLink(ManagedContextBase context, String link);

    /**
     * Layout values are queried per Context, so implementations can read them from that context.
     */
    public abstract boolean hasItemBackground();

    public abstract int getPageHeaderHeight(Context context);

    public abstract int getPageHeaderPaddingTop(Context context);

    public abstract boolean isInfiniteType(String type);

    public abstract void setReadyToSee();

    public abstract void showLayerView(LayerItem layerItem, Context context, ViewGroup parent);

    public abstract void checkVipRewardNotified(Context context);

    public abstract Advertisement getPreferenceAd(Advertisement ad);

    public abstract boolean tryOpenApp(Context context, String link);
}
