/*
 * Turns comic book-list advertisements into feed rows: a group header followed by comic items
 * placed one, two or three per row. createSelfFeedItem accepts only the "book-list_comic" extend
 * type. addFromBookListComic then picks a layout from the layout name or the numeric book list
 * type. Each comic gets the ad's extend before it is wrapped in an item.
 */
package com.evlerio.reader.ui.store.comic;

import com.evlerio.reader.ui.store.UIDataFactory;
import com.evlerio.reader.ui.store.comic.data.ComicBookItem;
import com.evlerio.reader.ui.store.comic.data.Horizontal2ComicBookItem;
import com.evlerio.reader.ui.store.comic.data.Horizontal3ComicBookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.ComicBook;
import com.evlerio.reader.ui.store.data.cms.Data;

import java.util.List;

/**
 * Comic 页面的数据构造类。
 */
public class ComicDataFactory extends UIDataFactory {

    @Override
    protected void createSelfFeedItem(List<FeedItem> dataList, Advertisement ad, String pageInfo) {
        String extendType = ad.getExtendType();
        boolean checkResult = true;
        // Only "book-list_comic" passes; any other extend type leaves dataList unchanged.
        switch (extendType) {
            case "book-list_comic":
                break;
            default:
                checkResult = false;
        }
        if (checkResult) {
            GroupItem groupItem = new GroupItem(ad, pageInfo);
            dataList.add(groupItem);
            addFromBookListComic(ad, dataList, pageInfo);
            // Removes the header when it is still the last entry, meaning no book rows were
            // added.
            if (dataList.get(dataList.size() - 1) == groupItem) {
                dataList.remove(dataList.size() - 1);
            }
        }
    }

    /**
     * 添加漫画书单类广告。
     */
    private void addFromBookListComic(Advertisement ad,
                                      List<FeedItem> dataList,
                                      String pageInfo) {
        int extendLayoutVal = ad.getBookListType();
        String extendLayout = ad.getExtendLayout();
        // Each test accepts either the name or the number, checked in order; e.g. layout "grid"
        // with type 1 takes the column branch, because type 1 matches first. The rank branch
        // shares the one-per-row builder.
        if (extendLayout.equals("column") ||
                extendLayoutVal == 1) {
            // 竖版
            addFromComicBookList1(ad, dataList, pageInfo);
        } else if (extendLayout.equals("rank") ||
                extendLayoutVal == 3) {
            // 排行榜
            addFromComicBookList1(ad, dataList, pageInfo);
        } else if (extendLayout.equals("row") ||
                extendLayoutVal == 0) {
            // 横版
            addFromComicBookList3(ad, dataList, pageInfo);
        } else if (extendLayout.equals("grid") ||
                extendLayoutVal == 2) {
            // 双列
            addFromComicBookList2(ad, dataList, pageInfo);
        } else {
            // 默认当成横版
            addFromComicBookList3(ad, dataList, pageInfo);
        }
    }

    /**
     * Adds one ComicBookItem per ComicBook; i is the index in the full data list, so skipped
     * non-comic entries leave gaps in the positions.
     */
    private void addFromComicBookList1(Advertisement ad, List<FeedItem> dataList, String pageInfo) {
        for (int i = 0; i < ad.dataInfo.datas.size(); i++) {
            Data data = ad.dataInfo.datas.get(i);
            if (data instanceof ComicBook) {
                ComicBook comicBook = (ComicBook) data;
                // Sets the comic's extend to the ad's so the item built next sees the ad's
                // settings; this changes the data object itself.
                comicBook.extend = ad.extend;
                dataList.add(new ComicBookItem(comicBook, pageInfo, ad, i));
            }
        }
    }

    private void addFromComicBookList2(Advertisement ad, List<FeedItem> dataList,
                                       String pageInfo) {
        Horizontal2ComicBookItem twoItem = null;
        int i = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof ComicBook) {
                ComicBook comicBook = (ComicBook) data;
                comicBook.extend = ad.extend;
                ComicBookItem commonItem = new ComicBookItem(comicBook, pageInfo, ad, i);
                // With no row yet, or when addItem on the current row returns false, a new
                // two-item row is appended to dataList and takes the item; otherwise the item
                // joins the current row.
                if (twoItem == null || !twoItem.addItem(commonItem)) {
                    twoItem = new Horizontal2ComicBookItem(ad, pageInfo);
                    dataList.add(twoItem);
                    twoItem.addItem(commonItem);
                }
            }
            // i advances for every entry, keeping the same positions as the one-per-row builder.
            i++;
        }
    }

    private void addFromComicBookList3(Advertisement ad,
                                       List<FeedItem> dataList,
                                       String pageInfo) {
        Horizontal3ComicBookItem threeItem = null;
        int i = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof ComicBook) {
                ComicBook comicBook = (ComicBook) data;
                comicBook.extend = ad.extend;
                ComicBookItem commonItem = new ComicBookItem(comicBook, pageInfo, ad, i);
                // Same grouping as the two-item builder, but with three-item rows: a new row
                // starts when there is none or the current one rejects the item.
                if (threeItem == null || !threeItem.addItem(commonItem)) {
                    threeItem = new Horizontal3ComicBookItem(ad, pageInfo);
                    dataList.add(threeItem);
                    threeItem.addItem(commonItem);
                }
            }
            i++;
        }
    }

    @Override
    protected int getRecommendModule() {
        return 0;
    }
}
