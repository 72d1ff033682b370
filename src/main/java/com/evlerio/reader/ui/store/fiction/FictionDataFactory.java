/*
 * Turns CMS ads into feed items for the fiction store. createSelfFeedItem picks a builder by
 * extend type and, for book lists, by layout. Book builders put a header before the books: a
 * GroupItem from getGroupItem, or a CenterTitleItem. Rows of two, three or four books are filled
 * by addFictionListItem through a ListItemHelper. Book-list items are collected in a fresh list,
 * styled by setGroupStyle, then appended to the feed. getGroupItem also takes a trailing
 * AnnounceItem out of mCurrentItemList and folds it into the header.
 */
package com.evlerio.reader.ui.store.fiction;

import com.evlerio.reader.ui.store.GroupStyle;
import com.evlerio.reader.ui.store.UIDataFactory;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.ListItem;
import com.evlerio.reader.ui.store.data.ScrollBannerItem;
import com.evlerio.reader.ui.store.data.SingleBannerItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.data.cms.ExtendLayout;
import com.evlerio.reader.ui.store.data.cms.ExtendType;
import com.evlerio.reader.ui.store.fiction.data.AnnounceItem;
import com.evlerio.reader.ui.store.fiction.data.CenterTitleItem;
import com.evlerio.reader.ui.store.fiction.data.FictionItem;
import com.evlerio.reader.ui.store.fiction.data.GroupAnnounceItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal2FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal3FictionItem;
import com.evlerio.reader.ui.store.fiction.data.Horizontal4FictionItem;
import com.evlerio.reader.ui.store.fiction.data.PageConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class FictionDataFactory extends UIDataFactory {

    @Override
    protected void createSelfFeedItem(List<FeedItem> feedItemList, Advertisement adInfo, String sectionUri) {
        // Types matched before the final else go straight into feedItemList without group styling.
        // Any other type is built into a separate list first, and a type no branch handles leaves
        // that list empty, so nothing is added.
        String extendType = adInfo.getExtendType();
        if (ExtendType.TYPE_ANNOUNCE.equals(extendType)) {
            addAnnounceItem(feedItemList, adInfo, sectionUri);
        } else if (ExtendType.TYPE_SCROLL_BANNER.equals(extendType)) {
            addScrollBannerItem(feedItemList, adInfo, sectionUri);
        } else if (ExtendType.TYPE_PAGE_CONFIG.equals(extendType)) {
            // A page-config ad adds no feed item. It only replaces pageConfig with one built from
            // the ad's gbImage, so a later page-config ad overrides an earlier one.
            pageConfig = new PageConfig(adInfo.extend.gbImage);
        } else if (ExtendType.TYPE_BANNER.equals(extendType)) {
            // A single banner is added as it is, with no header and no hasData check.
            feedItemList.add(new SingleBannerItem(adInfo, sectionUri));
        } else {
            // This list is created fresh for each ad. setGroupStyle then sees only this ad's
            // items, and the builders' size-one header checks stay valid.
            ArrayList<FeedItem> itemList = new ArrayList<>();
            if (ExtendType.TYPE_TODAY_RECOMMEND.equals(extendType)) {
                addTodayRecommendItem(itemList, adInfo, sectionUri);
            } else if (ExtendType.TYPE_BOOKLIST.equals(extendType)) {
                // Calling equals on the constant lets a null layout fall through to the default
                // branch instead of throwing.
                if (ExtendLayout.TYPE_COLUMN.equals(adInfo.extend.layout)) {  // column 单列模式
                    addFictionItem(itemList, adInfo, sectionUri);
                } else if (ExtendLayout.TYPE_ROW_4.equals(adInfo.extend.layout)) {  // row-4 横排4个模式
                    addHorizontal4FictionItem(itemList, adInfo, sectionUri);
                } else if (ExtendLayout.TYPE_PARALLEL.equals(adInfo.extend.layout)) { // parallel 两个模式
                    addHorizontal2FictionItem(itemList, adInfo, sectionUri);
                } else if (ExtendLayout.TYPE_COLUMN1_ROW4.equals(adInfo.extend.layout)) { // column:1+row-4:4, 1+4
                    parseColumn1Row4(itemList, adInfo, sectionUri);
                } else if (ExtendLayout.TYPE_COLUMN1_ROW3.equals(adInfo.extend.layout)) { // column:1+row-4:3, 1+3
                    parseColumn1Row3(itemList, adInfo, sectionUri);
                } else {
                    // Any other layout, or a missing one, gets rows of Horizontal3FictionItem
                    // under a group header.
                    addHorizontal3FictionItem(itemList, adInfo, sectionUri);
                }
            } else if (ExtendType.TYPE_STORE_RECOMMEND.equals(extendType) &&
                    ExtendLayout.TYPE_COLUMN1_ROW4.equals(adInfo.extend.layout)) {
                parseColumn1Row4(itemList, adInfo, sectionUri);
            }

            // Styling runs only after all of this ad's items exist, because each position's style
            // depends on the final list size.
            setGroupStyle(itemList);
            feedItemList.addAll(itemList);
        }
    }

    /**
     * Marks each item's position in its card. A single item is WHOLE; otherwise the first is HEAD,
     * the last is TAIL and the rest are BODY. For example, four items give HEAD, BODY, BODY, TAIL,
     * and two give HEAD, TAIL.
     */
    protected void setGroupStyle(List<FeedItem> itemList) {
        if (itemList.isEmpty()) {
            return;
        }

        if (itemList.size() == 1) {
            itemList.get(0).setGroupStyle(GroupStyle.WHOLE);
            return;
        }

        for (int i = 0; i < itemList.size(); i++) {
            FeedItem item = itemList.get(i);
            if (i == 0) {
                item.setGroupStyle(GroupStyle.HEAD);
            } else if (i == itemList.size() - 1) {
                item.setGroupStyle(GroupStyle.TAIL);
            } else {
                item.setGroupStyle(GroupStyle.BODY);
            }
        }
    }

    private void addScrollBannerItem(List<FeedItem> feedItemList, Advertisement advertisement, String sectionUri) {
        // Without data nothing is added and getGroupItem is not called, so a trailing announce
        // item stays where it is.
        if (!advertisement.hasData()) {
            return;
        }
        ScrollBannerItem scrollBannerItem = new ScrollBannerItem(advertisement, sectionUri);
        // The header is added only when the banner has at least one entry, so an empty banner
        // leaves no header behind.
        if (scrollBannerItem.mItemList.size() > 0) {
            feedItemList.add(getGroupItem(advertisement, sectionUri));
            feedItemList.add(scrollBannerItem);
        }
    }

    private void addAnnounceItem(List<FeedItem> feedItemList, Advertisement advertisement,
                                 String sectionUri) {
        if (!advertisement.hasData()) {
            return;
        }
        AnnounceItem announceItem = new AnnounceItem(advertisement, sectionUri);
        feedItemList.add(announceItem);
    }

    /**
     * Lays out one first book followed by rows of four for the rest. The header is added only
     * after the first book has been created.
     */
    private void parseColumn1Row4(List<FeedItem> itemList, Advertisement adInfo, String sectionUri) {
        if (!adInfo.hasData()) {
            return;
        }
        // extend.showInfo may hold two values joined by "|": the part before it goes to the first
        // book and the part after it to the others. For example, "score|count" gives "score" and
        // then "count". Without "|", or for "score|" whose split leaves one element, both keep the
        // whole string.
        String showInfoFirst = adInfo.extend.showInfo, showInfoLeft = adInfo.extend.showInfo;
        if (adInfo.extend.showInfo != null && adInfo.extend.showInfo.contains("|")) {
            String[] arr = adInfo.extend.showInfo.split("\\|");
            if (arr.length > 1) {
                showInfoFirst = arr[0];
                showInfoLeft = arr[1];
            }
        }
        // The ad's showInfo is overwritten in place. The first part is set while the first book is
        // created and its ensureShowInfo runs, and the second part stays in the field afterwards.
        adInfo.extend.showInfo = showInfoFirst;
        // hasData is checked above before this get(0) call. The cast throws ClassCastException if
        // createBookItem returns another item type.
        FictionItem firstItem = (FictionItem) createBookItem(adInfo.dataInfo.datas.get(0), adInfo, sectionUri, 0, adInfo);
        // A null first book abandons the whole layout. Since getGroupItem has not run yet, no
        // header is added and no announce item is merged.
        if (firstItem == null) {
            return;
        }
        itemList.add(getGroupItem(adInfo, sectionUri));
        itemList.add(firstItem);
        firstItem.ensureShowInfo();
        adInfo.extend.showInfo = showInfoLeft;
        // Starting at index 1 keeps the first book from repeating, and this overload adds no
        // second header. With a single book the sublist is empty, so only the header and the first
        // book remain.
        addHorizontal4FictionItem(itemList, adInfo, sectionUri, 1);
    }

    /**
     * Works the same as parseColumn1Row4, except that the remaining books go into rows of three.
     */
    private void parseColumn1Row3(List<FeedItem> itemList, Advertisement adInfo, String sectionUri) {
        if (!adInfo.hasData()) {
            return;
        }
        String showInfoFirst = adInfo.extend.showInfo, showInfoLeft = adInfo.extend.showInfo;
        if (adInfo.extend.showInfo != null && adInfo.extend.showInfo.contains("|")) {
            String[] arr = adInfo.extend.showInfo.split("\\|");
            if (arr.length > 1) {
                showInfoFirst = arr[0];
                showInfoLeft = arr[1];
            }
        }
        adInfo.extend.showInfo = showInfoFirst;
        FictionItem firstItem = (FictionItem) createBookItem(adInfo.dataInfo.datas.get(0), adInfo, sectionUri, 0, adInfo);
        if (firstItem == null) {
            return;
        }
        itemList.add(getGroupItem(adInfo, sectionUri));
        itemList.add(firstItem);
        firstItem.ensureShowInfo();
        adInfo.extend.showInfo = showInfoLeft;
        addHorizontal3FictionItem(itemList, adInfo, sectionUri, 1);
    }

    /**
     * Puts a centred title before rows of four built from every book. The title is removed again
     * when no row was added, which relies on itemList being empty on entry.
     */
    private void addTodayRecommendItem(List<FeedItem> itemList, Advertisement advertisement, String sectionUri) {
        if (!advertisement.hasData()) return;
        itemList.add(new CenterTitleItem(advertisement, sectionUri));
        addHorizontal4FictionItem(itemList, advertisement, sectionUri, 0);
        if (itemList.size() == 1) {
            itemList.remove(0);
        }
    }

    /**
     * Builds one entry per book under a group header, calling ensureShowInfo on each. Books for
     * which createBookItem returns null are skipped.
     */
    protected void addFictionItem(List<FeedItem> itemList, final Advertisement adInfo,
                                  String sectionUri) {
        if (!adInfo.hasData()) {
            return;
        }
        itemList.add(getGroupItem(adInfo, sectionUri));
        // index counts every source entry, skipped ones included, so each item gets its own
        // position in adInfo.dataInfo.datas.
        int index = 0;
        for (Data ad : adInfo.dataInfo.datas) {
            FictionItem item = (FictionItem) createBookItem(ad, adInfo, sectionUri, index, adInfo);
            if (item != null) {
                itemList.add(item);
                item.ensureShowInfo();
            }
            index++;
        }
        // A size of one means only the header was added. This check holds only if itemList was
        // empty when the method was called.
        if (itemList.size() == 1) {
            itemList.remove(0);
        }
    }

    /**
     * This overload adds a group header and starts at the first book. The overload with startIndex
     * adds rows without a header.
     */
    private void addHorizontal4FictionItem(List<FeedItem> itemList, Advertisement advertisement,
                                           String sectionUri) {
        addGroupFictionListItem(itemList, advertisement, sectionUri, new ListItemHelper<FictionItem>() {
            @Override
            public ListItem<FictionItem> createListItem(Advertisement ad, String section) {
                return new Horizontal4FictionItem(ad, section);
            }
        });
    }

    private void addHorizontal4FictionItem(List<FeedItem> itemList, Advertisement advertisement,
                                           String sectionUri, int startIndex) {
        addFictionListItem(itemList, advertisement, sectionUri, startIndex, new ListItemHelper<FictionItem>() {
            @Override
            public ListItem<FictionItem> createListItem(Advertisement ad, String section) {
                return new Horizontal4FictionItem(ad, section);
            }
        });
    }

    private void addHorizontal3FictionItem(List<FeedItem> itemList, Advertisement advertisement,
                                           String sectionUri) {
        addGroupFictionListItem(itemList, advertisement, sectionUri, new ListItemHelper<FictionItem>() {
            @Override
            public ListItem<FictionItem> createListItem(Advertisement ad, String section) {
                return new Horizontal3FictionItem(ad, section);
            }
        });
    }

    private void addHorizontal3FictionItem(List<FeedItem> itemList, Advertisement advertisement,
                                           String sectionUri, int startIndex) {
        addFictionListItem(itemList, advertisement, sectionUri, startIndex, new ListItemHelper<FictionItem>() {
            @Override
            public ListItem<FictionItem> createListItem(Advertisement ad, String section) {
                return new Horizontal3FictionItem(ad, section);
            }
        });
    }

    private void addHorizontal2FictionItem(List<FeedItem> itemList, Advertisement advertisement,
                                           String sectionUri) {
        addGroupFictionListItem(itemList, advertisement, sectionUri, new ListItemHelper<FictionItem>() {
            @Override
            public ListItem<FictionItem> createListItem(Advertisement ad, String section) {
                return new Horizontal2FictionItem(ad, section);
            }
        });
    }

    // A trailing announce item is merged into the group header.
    private FeedItem getGroupItem(Advertisement adInfo, String sectionUri) {
        // This reads mCurrentItemList, not the list being built here.
        int listSize = mCurrentItemList.size();
        AnnounceItem announceItem = null;
        if (listSize > 0) {
            FeedItem feedItem = mCurrentItemList.get(listSize - 1);
            if (feedItem instanceof AnnounceItem) {
                // The announce item is removed so that it appears only inside the
                // GroupAnnounceItem header and not twice.
                mCurrentItemList.remove(feedItem);
                announceItem = (AnnounceItem) feedItem;
            }
        }
        return announceItem == null ? new GroupItem(adInfo, sectionUri) :
                new GroupAnnounceItem(adInfo, sectionUri, announceItem);
    }

    /**
     * Lets the shared row-filling code create rows of two, three or four books without knowing the
     * row type.
     */
    interface ListItemHelper<T extends FeedItem> {
        ListItem<T> createListItem(Advertisement adInfo, String sectionUri);
    }

    /**
     * Adds a header, then rows starting from the first book. The header is removed again when no
     * row was added, which assumes itemList was empty on entry.
     */
    private void addGroupFictionListItem(List<FeedItem> itemList, Advertisement advertisement,
                                         String sectionUri,
                                         ListItemHelper<FictionItem> listItemHelper) {
        if (!advertisement.hasData()) return;
        itemList.add(getGroupItem(advertisement, sectionUri));
        addFictionListItem(itemList, advertisement, sectionUri, 0, listItemHelper);
        if (itemList.size() == 1) {
            itemList.remove(0);
        }
    }

    private void addFictionListItem(List<FeedItem> itemList, final Advertisement adInfo,
                                    String sectionUri, int startIndex, ListItemHelper<FictionItem> listItemHelper) {
        if (!adInfo.hasData()) {
            return;
        }
        // offset is capped at the list size so that subList never runs past the end. With 5 books
        // and startIndex 1, the sublist holds books 1 to 4, created with positions 1 to 4. With
        // startIndex 9 the sublist is empty.
        int totalSize = adInfo.dataInfo.datas.size(), offset = Math.min(totalSize, startIndex);
        List<? extends Data> data = offset > 0 ? adInfo.dataInfo.datas.subList(offset, totalSize) : adInfo.dataInfo.datas;
        ListItem<FictionItem> dynamicListItem = null;
        // Items fill the current row until it rejects one, then a new row is started.
        for (Data ad : data) {
            // offset also serves as the book's position in the full list, so it advances for
            // skipped books too.
            FictionItem item = (FictionItem) createBookItem(ad, adInfo, sectionUri, offset, adInfo);
            if (item != null) {
                // A new row starts with the first book and whenever the current row's addItem
                // returns false. The rejected book then becomes the first entry of the new row.
                if (dynamicListItem == null || !dynamicListItem.addItem(item)) {
                    dynamicListItem = listItemHelper.createListItem(adInfo, sectionUri);
                    itemList.add(dynamicListItem);
                    // The return value is not checked here, and the new row is already in
                    // itemList.
                    dynamicListItem.addItem(item);
                }
            }
            offset++;
        }
    }

    /**
     * Fiction pages report that they support infinite loading.
     */
    @Override
    public boolean supportInfinite() {
        return true;
    }

}
