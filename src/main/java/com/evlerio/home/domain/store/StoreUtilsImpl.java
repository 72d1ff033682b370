/*
 * Plugs the home store into the shared StoreUtils hooks. startup installs an instance as the
 * singleton. Comic, book and fiction detail requests all funnel into doOpenBook, which pushes a
 * StoreDetailController. Group and banner actions go through gotoBookListView, which pushes a
 * StoreMoreBookListController fed by a fetcher factory. Both push through the DkHomeFeature found
 * on the context, and nothing opens when it is absent. Most other hooks return fixed values or do
 * nothing.
 */
package com.evlerio.home.domain.store;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlerio.core.app.ManagedContextBase;
import com.evlerio.core.sys.ParamRunnable;
import com.evlerio.home.DkHomeFeature;
import com.evlerio.home.store.StoreDetailController;
import com.evlerio.home.store.StoreMoreBookListController;
import com.evlerio.reader.ui.store.StoreUtils;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.LayerItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;

public class StoreUtilsImpl extends StoreUtils {

    /**
     * Each call replaces the singleton with a fresh instance.
     */
    public static void startup() {
        mSingleton = new StoreUtilsImpl();
    }

    @Override
    public int getPageHeaderPaddingTop(Context context) {
        return 0;
    }

    @Override
    public void bindAction(Context ctx, TextView act, BookInfoItem data) {

    }

    /**
     * Comic, book and fiction entries all open the same store detail page. The ref is ignored.
     */
    @Override
    public String openComicDetail(ManagedContextBase context, String id, String ref) {
        return doOpenBook(context, id);
    }

    @Override
    public Advertisement getPreferenceAd(Advertisement curAd) {
        return null;
    }

    @Override
    public String openAudioDetail(final ManagedContextBase context, final String id, String ref) {
        return null;
    }

    @Override
    public String openBookDetail(final ManagedContextBase context, final String id, String ref) {
        return doOpenBook(context, id);
    }

    @Override
    public String openFictionDetail(final ManagedContextBase context, final BookItem item, String ref) {
        // Only item.id is used, so a null item throws before doOpenBook's own checks.
        return doOpenBook(context, item.id);
    }

    @Override
    public String openGroupInfo(ManagedContextBase context, GroupItem groupItem) {
        // The group's type, id and title become the list source and page title. The result is null
        // whether or not a page was pushed.
        gotoBookListView(context, groupItem.type, groupItem.id, groupItem.title);
        return null;
    }

    @Override
    public String openNormalAdLink(ManagedContextBase context, String link, String ref) {
        return null;
    }

    @Override
    public void openOutLink(ManagedContextBase context, String link) {
    }

    @Override
    public String doBannerBehavior(ManagedContextBase context, int type, String value, String ref, String title) {
        // The banner's type and value are handed to the list page as its source, and ref is
        // ignored. The three-argument overload below opens nothing.
        gotoBookListView(context, type, value, title);
        return null;
    }

    @Override
    public String doBannerBehavior(ManagedContextBase context, int type, String value) {
        return null;
    }

    @Override
    public boolean tryOpenApp(Context ctx, String flag) {
        return false;
    }

    @Override
    public boolean isInfiniteType(String type) {
        // Only an exact, case-sensitive match counts, and a null type gives false.
        return TextUtils.equals(type, "infinite-v2");
    }

    @Override
    public boolean isPurchased(String id) {
        return false;
    }

    @Override
    public boolean hasItemBackground() {
        return false;
    }

    @Override
    public boolean getPersonaliseRecommend() {
        return true;
    }

    @Override
    public void checkVipRewardNotified(Context context) {

    }

    @Override
    public int getPageHeaderHeight(Context context) {
        return 0;
    }

    @Override
    public void setReadyToSee() {
    }

    @Override
    public void lockSwitch(final ManagedContextBase context) {

    }

    @Override
    public void unlockSwitch(ManagedContextBase context) {

    }

    @Override
    public void showLayerView(LayerItem layerItem, Context context, ViewGroup container) {

    }

    @Override
    public boolean navigate(ManagedContextBase context, String pageName, Object object, boolean showNavigating,
                            Runnable runnable) {
        return false;
    }

    @Override
    public void fetchSearchHotWord(int storeType, ParamRunnable<String> onResult) {

    }

    /**
     * The factory captures type and sourceId, so each createFetcher call builds a new
     * StoreBookListfetcher for the same source, letting the list controller make fetchers on
     * demand.
     */
    private void gotoBookListView(final ManagedContextBase context, final int type, final String sourceId, String title) {
        DkHomeFeature feature = context.queryFeature(DkHomeFeature.class);
        if (feature != null) {
            feature.pushController(
                    new StoreMoreBookListController(context, title,
                            new StoreListFetcher.FetcherFactory() {
                                @Override
                                public StoreListFetcher createFetcher() {
                                    return new StoreBookListfetcher(type, sourceId);
                                }
                            })
            );
        }
    }

    private String doOpenBook(final ManagedContextBase context, String bookId) {
        // A null context or an empty id returns before any feature lookup, so nothing is pushed.
        if (context == null || TextUtils.isEmpty(bookId)) {
            return null;
        }

        DkHomeFeature feature = context.queryFeature(DkHomeFeature.class);
        if (feature != null) {
            feature.pushController(new StoreDetailController(context, bookId));
        }
        return null;
    }
}
