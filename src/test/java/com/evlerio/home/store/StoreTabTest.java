package com.evlerio.home.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.evlerio.home.R;
import com.evlerio.home.domain.store.StoreBookBaseInfo;
import com.evlerio.home.domain.store.StoreBookListfetcher;
import com.evlerio.home.domain.store.StoreListFetcher;
import com.evlerio.testing.AppHarness;
import com.evlerio.testing.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import webapi.Catalog;
import webapi.WebApiServer;

/** H6: the store tab's channel feeds, rank tab and more-books lists from the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StoreTabTest {
    @Test
    public void storeTabShowsChannelFeedsAndMoreList() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        View header = home.findViewById(R.id.store__content__header_view);

        List<String> texts = StoreScreens.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("编辑推荐"));
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_CLOCK).title));

        StoreScreens.tapIn(header, "精品");
        texts = StoreScreens.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("精品书单"));
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_SALT).title));

        StoreScreens.tapIn(header, "推荐");
        StoreScreens.tap(home, "更多");
        texts = StoreScreens.windowTexts(home);
        // The editor's list, with each book's summary and price (its first page holds whole rows only).
        List<String> editor = server.catalog.lists.get("list_editor");
        Catalog.Item second = server.catalog.item(editor.get(1));
        assertTrue(texts.toString(), texts.contains(second.summary));
        assertTrue(texts.toString(), texts.contains(String.format("%.1f元", second.newPrice / 100.0)));
        // 返回 and the title 编辑推荐 in one row above the list.
        View list = home.findViewById(R.id.store_more_content_view), page = (View) list.getParent();
        android.graphics.Rect back = StoreScreens.rect(page.findViewById(R.id.general__page_back)), head = StoreScreens.rect(page.findViewById(R.id.general__page_title));
        assertTrue(back + " " + head, back.right <= head.left && back.top < head.bottom && head.top < back.bottom && head.bottom <= StoreScreens.rect(list).top);
    }

    @Test
    public void aFingerOnTheMoreListsEmptyFootLeavesHomeOnTheStoreTab() throws Exception {
        StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        finger(home, ViewTexts.findText(home.getWindow().getDecorView(), "更多"));
        // Between the page number and 下一页 at the list's foot lies no control of the page: home's tab bar is beneath.
        android.graphics.Rect num = StoreScreens.rect(home.findViewById(R.id.general__list_view__page_num));
        android.graphics.Rect end = StoreScreens.rect(home.findViewById(R.id.general__list_view__goto_end));
        finger(home, (num.right + end.left) / 2, num.centerY());
        assertEquals("书城", com.evlerio.home.HomeScreens.selectedTab());
        assertTrue(StoreScreens.windowTexts(home).contains("下一页"));
        finger(home, home.findViewById(R.id.general__page_back));
        assertFalse(StoreScreens.windowTexts(home).contains("下一页"));
        assertTrue(com.evlerio.home.HomeScreens.contentShows(home, StoreMainView.class));
    }

    @Test
    public void aFingerOnAnotherChannelMarksItAndUnmarksTheFirst() throws Exception {
        StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        android.widget.TextView recommend = home.findViewById(R.id.store__main_view_header__recommend_item);
        android.widget.TextView rank = home.findViewById(R.id.store__main_view_header__list_item);
        android.widget.TextView discount = home.findViewById(R.id.store__main_view_header__special_price_item);
        finger(home, rank);
        // 排行 is open now: its name stands apart, and 推荐 shows as a closed channel again.
        assertTrue(rank.isSelected() && !recommend.isSelected());
        assertNotEquals(discount.getCurrentTextColor(), rank.getCurrentTextColor());
        assertEquals(discount.getCurrentTextColor(), recommend.getCurrentTextColor());
    }

    private static void finger(Activity activity, View view) throws Exception {
        android.graphics.Rect at = StoreScreens.rect(view);
        finger(activity, at.centerX(), at.centerY());
    }

    /** A finger put down on the window at this place and lifted. */
    private static void finger(Activity activity, float x, float y) throws Exception {
        View root = activity.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        StoreScreens.settle();
    }

    @Test
    public void swipesPageTheRecommendFeedToItsTailsLastModuleAndBack() throws Exception {
        StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        androidx.recyclerview.widget.RecyclerView feed = find(home.getWindow().getDecorView());
        // Up, page by page past 编辑推荐 to 漫画 (the tail's last module); down, module by module back to 编辑推荐.
        for (int i = 0; i < 12 && !pageStartsWith(feed, "漫画"); i++) {
            swipe(home, feed, -200);
        }
        assertTrue(StoreScreens.texts(feed).toString(), pageStartsWith(feed, "漫画"));
        List<String> back = new ArrayList<>();
        for (int i = 0; i < 12 && !pageStartsWith(feed, "编辑推荐"); i++) {
            swipe(home, feed, 200);
            back.addAll(StoreScreens.texts(feed.getChildAt(0)));
        }
        assertTrue(back.toString(), pageStartsWith(feed, "编辑推荐") && back.contains("热门小说") && back.contains("新书上架"));
    }

    /** A finger put down at the view's centre, moved dy up or down and lifted. */
    private static void swipe(Activity activity, View view, int dy) throws Exception {
        android.graphics.Rect at = StoreScreens.rect(view);
        View root = activity.getWindow().getDecorView();
        long now = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, at.centerX(), at.centerY() + dy, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, at.centerX(), at.centerY() + dy, 0));
        StoreScreens.settle();
    }

    private static boolean pageStartsWith(androidx.recyclerview.widget.RecyclerView feed, String title) {
        View top = feed.getChildCount() == 0 ? null : feed.getChildAt(0);
        return top != null && top.getTop() == 0 && StoreScreens.texts(top).contains(title);
    }

    @Test
    public void freeTabShowsAndOpensTheFreeChannel() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        // The tab shows as the server answers, since its catalogue holds a free channel.
        StoreScreens.tapIn(home.findViewById(R.id.store__content__header_view), "免费");
        List<String> texts = StoreScreens.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("免费好书"));
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.B_GARDEN).title));
        assertFalse(texts.toString(), texts.contains("编辑推荐"));
    }

    @Test
    public void rankTabListsTheRanks() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        StoreScreens.tapIn(home.findViewById(R.id.store__content__header_view), "排行");
        List<String> texts = StoreScreens.windowTexts(home);
        assertTrue(texts.toString(), texts.contains("图书热销榜"));
        StoreScreens.tap(home, "图书热销榜");
        texts = StoreScreens.windowTexts(home);
        // The rank's books, as the server ranks its catalogue.
        int shown = 0;
        for (Catalog.Item item : server.catalog.items.values()) {
            if (item.kind == Catalog.Kind.BOOK && texts.contains(item.summary)) {
                shown++;
            }
        }
        assertTrue(texts.toString(), shown >= 2);
    }

    @Test
    public void listPagingFollowsTheFetchPosition() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        List<String> editor = server.catalog.lists.get("list_editor");
        List<String> first = fetch(0, 4);
        List<String> second = fetch(4, 4);
        assertEquals(titles(server, editor.subList(0, 4)), first);
        assertEquals(titles(server, editor.subList(4, editor.size())), second);
        assertFalse(second.contains(first.get(0)));
    }

    @Test
    public void feedFetchesTheChannelTailWhenScrolledToTheEnd() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        Activity home = StoreScreens.startHomeScreen();
        List<String> texts = StoreScreens.windowTexts(home);
        assertFalse(texts.toString(), texts.contains("漫画"));
        androidx.recyclerview.widget.RecyclerView feed = find(home.getWindow().getDecorView());
        for (int i = 0; i < 6; i++) {
            // The last item above the footer (a page of blank lies below the footer).
            feed.scrollToPosition(feed.getAdapter().getItemCount() - 2);
            StoreScreens.settle();
        }
        texts = StoreScreens.windowTexts(home);
        // The last module of channel 2250 comes with the tail fetch.
        assertTrue(texts.toString(), texts.contains(server.catalog.item(Catalog.C_CAT).title));
    }

    @Test
    public void channelPagesFollowTheFetchPosition() throws Exception {
        WebApiServer server = StoreScreens.startHome();
        com.evlerio.reader.ui.store.data.cms.Channel[] pages = loadHeadAndTail(2250);
        List<String> head = adIds(pages[0].adItems);
        List<String> tail = adIds(pages[1].adItems);
        List<String> all = new ArrayList<>();
        for (Catalog.Module module : server.catalog.channels.get(2250)) {
            all.add(module.adId);
        }
        // The head page and the tail page split the channel's modules, in order, with none twice.
        assertFalse(head.isEmpty());
        assertFalse(tail.isEmpty());
        List<String> joined = new ArrayList<>(head);
        joined.addAll(tail);
        assertEquals(all, joined);
    }

    @Test
    public void dataFactoryGroupsBooksInRowsByLayout() throws Exception {
        StoreScreens.startHome();
        com.evlerio.reader.ui.store.data.cms.Channel head = loadHeadAndTail(2250)[0];
        StoreUIDataFactory factory = new StoreUIDataFactory();
        List<com.evlerio.reader.ui.store.data.FeedItem> feed = factory.createFeedItemListFromChannel(head, true);
        // Channel 2250's head: a banner; six books laid "row-4"; four books laid "parallel".
        List<String> shape = new ArrayList<>();
        for (com.evlerio.reader.ui.store.data.FeedItem item : feed) {
            String name = item.getClass().getSimpleName();
            if (item instanceof com.evlerio.reader.ui.store.data.ListItem) {
                name += ((com.evlerio.reader.ui.store.data.ListItem<?>) item).mItemList.size();
            }
            shape.add(name);
        }
        assertEquals(java.util.Arrays.asList("PlaceHolderItem", "StoreBannerItem",
                "GroupItem", "Horizontal4PutawayBookItem4", "Horizontal4PutawayBookItem2",
                "GroupItem", "Horizontal2RecommendBookItem2", "Horizontal2RecommendBookItem2"), shape);
        assertEquals(java.util.Arrays.asList(1, 2, 5), factory.getGroupItemIndexList());
    }

    /** A "parallel" module whose first entry (a comic) fits no two-wide row keeps its title above its rows. */
    @Test
    @SuppressWarnings("unchecked")
    public void parallelModuleOpeningWithAComicKeepsItsTitle() throws Exception {
        StoreScreens.startHome();
        com.evlerio.reader.ui.store.data.cms.Channel head = loadHeadAndTail(2250)[0];
        for (com.evlerio.reader.ui.store.data.cms.Advertisement ad : head.adItems) {
            if ("parallel".equals(ad.getExtendLayout())) {
                ((List<com.evlerio.reader.ui.store.data.cms.Data>) ad.dataInfo.datas).add(0, new com.evlerio.reader.ui.store.data.cms.ComicBook());
            }
        }
        List<String> shape = new ArrayList<>();
        for (com.evlerio.reader.ui.store.data.FeedItem item : new StoreUIDataFactory().createFeedItemListFromChannel(head, true)) {
            shape.add(item.getClass().getSimpleName());
        }
        assertEquals(java.util.Arrays.asList("PlaceHolderItem", "StoreBannerItem",
                "GroupItem", "Horizontal4PutawayBookItem", "Horizontal4PutawayBookItem",
                "GroupItem", "Horizontal2RecommendBookItem", "Horizontal2RecommendBookItem"), shape);
    }

    @Test
    public void aChannelCachedAfterTenIsStaleOnceTenHasPassedAgain() throws Exception {
        StoreScreens.startHome();
        // The channel was cached at 11:00 two days ago; the store's daily refresh time (10:00) has come since.
        java.util.Calendar saved = java.util.Calendar.getInstance();
        saved.add(java.util.Calendar.DAY_OF_MONTH, -2);
        saved.set(java.util.Calendar.HOUR_OF_DAY, 11);
        com.evlerio.home.PersonalPrefs.get().getAccountPrefs().edit().putLong("store_cache_time_2036", saved.getTimeInMillis()).commit();

        assertTrue(com.evlerio.reader.domain.store.DkStoreCacheManager.get().storeCacheExpired(2036));
    }

    /** A module's entry with an ad id but no data key leaves the channel whole. */
    @Test
    public void anEntryWithoutDataKeepsItsChannel() {
        com.evlerio.reader.ui.store.data.cms.Channel channel = new com.evlerio.reader.ui.store.ChannelParser()
                .parseChannel("{\"items\":[{\"ad_id\":\"m\",\"data\":{\"data\":[{\"ad_id\":\"s\"}]}}]}");
        assertTrue(channel != null && channel.adItems.size() == 1);
    }

    /** A list cover's large-size address asks for the small size, as its medium-size one does. */
    @Test
    public void aLargeCoverAddressTurnsIntoTheSmallOne() {
        assertEquals("http://cover.bookshelf.example/a.jpg!s", com.evlerio.core.net.UriUtils.convertCoverUri("http://cover.bookshelf.example/a.jpg!l"));
    }

    /** The channel's head and tail pages as the store feed's repository loads them. */
    private static com.evlerio.reader.ui.store.data.cms.Channel[] loadHeadAndTail(final int channelId) throws Exception {
        final com.evlerio.reader.ui.store.data.cms.Channel[] pages = new com.evlerio.reader.ui.store.data.cms.Channel[2];
        new com.evlerio.reader.common.webservices.WebSession() {
            @Override
            protected void onSessionTry() throws Exception {
                com.evlerio.reader.ui.store.StoreService service = new com.evlerio.reader.ui.store.StoreService(this,
                        com.evlerio.reader.domain.account.BaseAccountManager.get().getAccount(), channelId, 3);
                pages[0] = service.loadChannelHead();
                pages[1] = service.loadChannelTail();
            }

            @Override
            protected void onSessionSucceeded() {
            }

            @Override
            protected void onSessionFailed() {
            }
        }.open();
        StoreScreens.settle();
        assertTrue(pages[0] != null && pages[1] != null);
        return pages;
    }

    private static List<String> adIds(List<com.evlerio.reader.ui.store.data.cms.Advertisement> ads) {
        List<String> out = new ArrayList<>();
        for (com.evlerio.reader.ui.store.data.cms.Advertisement ad : ads) {
            out.add(ad.adId);
        }
        return out;
    }

    private static androidx.recyclerview.widget.RecyclerView find(View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.isShown()) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = find(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> titles(WebApiServer server, List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            out.add(server.catalog.item(id).title);
        }
        return out;
    }

    private static List<String> fetch(int page, int size) throws Exception {
        final List<String> got = new ArrayList<>();
        final boolean[] done = {false};
        new StoreBookListfetcher(2, "list_editor").queryBookList(page, size, new StoreListFetcher.fetchResult<StoreBookBaseInfo>() {
            @Override
            public void onSuccess(List<StoreBookBaseInfo> data, int total, boolean hasMore) {
                for (StoreBookBaseInfo info : data) {
                    got.add(info.mTitle);
                }
                done[0] = true;
            }

            @Override
            public void onFail(String reason) {
                done[0] = true;
            }
        });
        StoreScreens.settle();
        assertTrue(done[0]);
        return got;
    }
}
