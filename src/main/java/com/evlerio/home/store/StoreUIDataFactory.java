/*
 * Turns store CMS advertisements into feed items. Each ad becomes a group title followed by
 * horizontal rows of books, or a single banner, depending on its layout or extend type. A row's
 * class is picked from the type of the first book it holds, and books go into that row until
 * addItem refuses one, which starts a new row. Across pages, mCurrentItemList gathers the whole
 * feed, so getGroupItemIndexList can report where each section starts.
 */
package com.evlerio.home.store;

import com.evlerio.home.store.data.Horizontal4ComicBookItem;
import com.evlerio.home.store.data.StoreBannerItem;
import com.evlerio.reader.ui.store.UIDataFactory;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.Horizontal2RecommendBookItem;
import com.evlerio.reader.ui.store.book.data.Horizontal4PutawayBookItem;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Channel;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal4FictionItem;

import java.util.ArrayList;
import java.util.List;

public class StoreUIDataFactory extends UIDataFactory {

    @Override
    protected List<FeedItem> createFeedItemList(Advertisement ad, String gotoLink, boolean isVip) {
        List<FeedItem> items = new ArrayList<>();
        createSelfFeedItem(items, ad, gotoLink);
        return items;
    }

    @Override
    protected void createSelfFeedItem(List<FeedItem> items, Advertisement ad, String gotoLink) {
        // Layout is tested before extend type, so an ad with a row layout never becomes a banner;
        // ad.extend must be non-null, and an ad matching no case adds nothing.
        if ("row-4".equals(ad.extend.layout)) {
            addHorizontal4BookItem(items, ad, gotoLink);
        } else if ("parallel".equals(ad.extend.layout)) {
            addHorizontal2InfiniteBookItem(items, ad, gotoLink);
        } else if ("banner".equals(ad.getExtendType())) {
            items.add(new StoreBannerItem(ad, gotoLink));
        }
    }

    /**
     * The tail page's items are added after the head's, so mCurrentItemList holds the whole feed as
     * the list shows it; the returned list is the fetched page alone.
     */
    @Override
    public List<FeedItem> createFeedItemListFromChannel(Channel channel, boolean isFirstPage) {
        // The list shown before the call is read first, so it stays available whatever the
        // superclass call leaves in mCurrentItemList.
        List<FeedItem> shown = mCurrentItemList;
        List<FeedItem> page = super.createFeedItemListFromChannel(channel, isFirstPage);
        // On the first page, or when nothing was shown yet, mCurrentItemList is kept as the
        // superclass call left it.
        if (!isFirstPage && shown != null) {
            // A new list is built instead of appending to the old one, so the earlier list object
            // is not changed; for example, 5 shown items plus a 3-item page give 8.
            mCurrentItemList = new ArrayList<>(shown);
            mCurrentItemList.addAll(page);
        }
        return page;
    }

    @Override
    protected int getRecommendModule() {
        return 0;
    }

    /**
     * If some book's type has no four-across row, the method stops right there, and any rows
     * already added stay.
     */
    private void addHorizontal4BookItem(List<FeedItem> items, Advertisement ad, String gotoLink) {
        if (ad.dataInfo == null
                || ad.dataInfo.datas == null || ad.dataInfo.datas.size() == 0) {
            return;
        }

        GroupItem moduleTitleItem = new GroupItem(ad, gotoLink);
        items.add(moduleTitleItem);

        ListItem listItem = null;
        if (ad.dataInfo.datas.size() != 0) {
            for (Data data : ad.dataInfo.datas) {
                BookItem bookItem = createBookItem(data, ad, gotoLink, 0, ad);
                if (listItem == null || !listItem.addItem(bookItem)) {
                    listItem = createHorizontal4BookListItem(bookItem, ad, gotoLink);
                    if (listItem == null) {
                        // The title is dropped only when it is the sole element, which holds when
                        // items was empty before this ad.
                        if (items.size() == 1) {
                            items.remove(0);
                        }
                        return;
                    }

                    items.add(listItem);
                    listItem.addItem(bookItem);
                }
            }
        }

        // A title with no rows after it is removed, so the feed never shows an empty section.
        if (items.size() == 1) {
            items.remove(0);
        }
    }

    /**
     * Unlike the four-across builder, a book with no two-across row type is skipped and the loop
     * goes on; i passes each book's position in datas, counting skipped books.
     */
    private void addHorizontal2InfiniteBookItem(List<FeedItem> items, Advertisement ad, String gotoLink) {
        if (ad.dataInfo == null
                || ad.dataInfo.datas == null || ad.dataInfo.datas.size() == 0) {
            return;
        }

        GroupItem moduleTitleItem = new GroupItem(ad, gotoLink);
        items.add(moduleTitleItem);

        ListItem listItem = null;
        int i = 0;
        for (Data data : ad.dataInfo.datas) {
            BookItem bookItem = createBookItem(data, ad, gotoLink, i++, ad);
            if (listItem == null || !listItem.addItem(bookItem)) {
                listItem = createHorizontal2BookListItem(bookItem, ad, gotoLink);
                // When no row fits, listItem stays null, so the next book tries to start a new
                // row.
                if (listItem != null) {
                    items.add(listItem);
                    listItem.addItem(bookItem);
                }
            }
        }
        if (items.size() == 1) {
            items.remove(0);
        }
    }

    /**
     * Comic items have no two-across row here, so they get null and are skipped by the caller.
     */
    private ListItem createHorizontal2BookListItem(BookItem item, Advertisement ad, String gotoLink) {
        if (item instanceof BookInfoItem) {
            return new Horizontal2RecommendBookItem(ad, gotoLink, 2);
        } else if (item instanceof FictionItem) {
            return new Horizontal2FictionItem(ad, gotoLink);
        }
        return null;
    }

    /**
     * Picks the four-across row class from the book's item type; any other type gets null, which
     * ends the caller's loop.
     */
    private ListItem createHorizontal4BookListItem(BookItem item, Advertisement ad, String gotoLink) {
        if (item instanceof BookInfoItem) {
            return new Horizontal4PutawayBookItem(ad, gotoLink, 4);
        } else if (item instanceof FictionItem) {
            return new Horizontal4FictionItem(ad, gotoLink);
        } else if (item instanceof ComicBookItem) {
            return new Horizontal4ComicBookItem(ad, gotoLink);
        } else {
            return null;
        }
    }

    /**
     * Returns ascending positions of the section heads (group titles and banners) in the feed so
     * far. For example, [Group, Row, Banner, Group, Row] gives [0, 2, 3]. The result is empty
     * when there are no items.
     */
    public List<Integer> getGroupItemIndexList() {
        List<Integer> groupItemList = new ArrayList<>();
        if (mCurrentItemList == null || mCurrentItemList.size() == 0) {
            return groupItemList;
        }
        for (int j = 0; j < mCurrentItemList.size(); j++) {
            FeedItem item = mCurrentItemList.get(j);
            // Banners count as section heads because each one stands alone without a group title.
            if (item instanceof GroupItem || item instanceof StoreBannerItem) {
                groupItemList.add(j);
            }
        }
        return groupItemList;
    }
}
