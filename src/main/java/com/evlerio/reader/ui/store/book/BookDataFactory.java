/*
 * Turns store CMS advertisements into the flat list of feed items that the book store screen
 * shows. createSelfFeedItem reads each ad's extend type, and for some types its layout or limit
 * end time, and hands the ad to one builder that appends a group header and then item rows to the
 * shared dataList. Several builders split books into rows by opening a new row whenever the
 * current one rejects an item, and then remove a header that ended up alone. The discount notice
 * is kept in notifyItem instead of the list, and VIP book lists get a VipGroupItem header with its
 * own more link.
 */
package com.evlerio.reader.ui.store.book;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.evlerio.reader.ui.store.BookTag;
import com.evlerio.reader.ui.store.UIDataFactory;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.audio.data.Horizontal3AudioItem;
import com.evlerio.reader.ui.store.book.data.BookFeedItem;
import com.evlerio.reader.ui.store.book.data.BookHighCommentItem;
import com.evlerio.reader.ui.store.book.data.BookInfoItem;
import com.evlerio.reader.ui.store.book.data.DiscountNotifyItem;
import com.evlerio.reader.ui.store.book.data.Horizontal2RecommendBookItem;
import com.evlerio.reader.ui.store.book.data.Horizontal2VipFreeBookItem;
import com.evlerio.reader.ui.store.book.data.Horizontal3VipLimitFreeBookItem;
import com.evlerio.reader.ui.store.book.data.Horizontal4PutawayBookItem;
import com.evlerio.reader.ui.store.book.data.Horizontal4VipFreeBookItem;
import com.evlerio.reader.ui.store.book.data.HorizontalSubjectItem;
import com.evlerio.reader.ui.store.book.data.RecommendScrollBannerItem;
import com.evlerio.reader.ui.store.data.AdItem;
import com.evlerio.reader.ui.store.data.BookItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Book;
import com.evlerio.reader.ui.store.data.cms.Data;
import com.evlerio.reader.ui.store.fiction.data.AnnounceItem;
import com.evlerio.reader.ui.store.utils.AdMoreUrlUtils;
import com.evlerio.store.R;

import java.util.List;

public class BookDataFactory extends UIDataFactory {

    /**
     * Branches are tried from top to bottom, so the layout-specific store-recommend, booklist and
     * vip-booklist checks must stay ahead of their general siblings. For example, a vip-booklist
     * with limit end time 0 and layout row-4 takes the four-wide branch and never reaches the
     * two-wide one. A type that matches no branch adds nothing.
     */
    @Override
    protected void createSelfFeedItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        String type = ad.getExtendType();
        if ("subject".equals(type)) {
            addHorizontalSubjectItem(dataList, ad, refName);
        } else if ("store-recommend".equals(type) && "parallel".equals(ad.getExtendLayout())) {
            addHorizontal2RecomendBookItem(dataList, ad, refName);
        } else if ("store-recommend".equals(type) && "row-4".equals(ad.getExtendLayout())) {
            addHorizontal4PutawayBookItem(dataList, ad, refName);
        } else if ("announce".equals(type)) {
            addAnnounceItem(dataList, ad, refName);
        } else if ("scroll-banner".equals(type)) {
            addScrollBannerItem(dataList, ad, refName);
        } else if (type.equals("book-list_audio")) {
            GroupItem groupItem = new GroupItem(ad, refName);
            dataList.add(groupItem);
            addFromBookList(ad, dataList, refName);
            if (dataList.size() == 1) {
                dataList.remove(0);
            }
        } else if ("booklist".equals(type) && "column".equals(ad.getExtendLayout())) {
            addBookFeedItem(dataList, ad, refName);
        } else if ("booklist".equals(type)) {
            addHorizontal2InfiniteBookItem(dataList, ad, refName);
        } else if ("comment".equals(type)) {
            addHightCommentItem(dataList, ad, refName);
        } else if ("discount-notify".equals(type)) {
            // This type adds nothing to dataList; the notice item is kept in the notifyItem field
            // with the ad attached, so a later discount-notify ad replaces an earlier one.
            notifyItem = new DiscountNotifyItem();
            notifyItem.ad = ad;
        } else if ("vip-booklist".equals(type) && 0 == ad.getLimitEndTime() && "row-4".equals(ad.getExtendLayout())) {
            addHorizontal4VipFreeItem(dataList, ad, refName);
        } else if ("vip-booklist".equals(type) && 0 == ad.getLimitEndTime() && "column".equals(ad.getExtendLayout())) {
            addBookFeedItem(dataList, ad, refName);
        } else if ("vip-booklist".equals(type) && 0 == ad.getLimitEndTime()) {
            addHorizontal2VipFreeItem(dataList, ad, refName);
        } else if ("vip-booklist".equals(type) && 0 != ad.getLimitEndTime()) {
            addVipLimitFreeItem(dataList, ad, refName);
        }
    }

    /**
     * Builds a header and one BookFeedItem per Book entry, and getGroupItem gives vip-booklist ads
     * the VIP header. posInAd counts every entry, Book or not, so it stays the index in
     * ad.dataInfo.datas: for entries [Book, Advertisement, Book] the items get positions 0 and 2.
     * The cast expects createBookItem to return a BookFeedItem for a Book in this factory.
     */
    protected void addBookFeedItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        //分组标题
        dataList.add(getGroupItem(ad, refName));

        int posInAd = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Book) {
                Book book = (Book) data;
                BookFeedItem bookFeedItem = (BookFeedItem) createBookItem(book, ad, refName, posInAd, ad);
                bookFeedItem.ensureShowInfo();
                dataList.add(bookFeedItem);
            }
            posInAd++;
        }

        // When no entry was a Book only the header is present, so it is removed rather than shown
        // with nothing under it; as in the other builders, this assumes dataList was empty on
        // entry.
        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * Items queued here go to mLackDataItemList rather than to the visible list.
     */
    protected void addLackDataItem(FeedItem feedItem) {
        mLackDataItemList.add(feedItem);
    }

    /**
     * Splits the ad's books into Horizontal3VipLimitFreeBookItem rows under a VIP header. A new
     * row is created and added to the list only when there is no row yet or the current row's
     * addItem returns false; the book then goes into the fresh row, and that second addItem result
     * is not checked. Books keep list order, and posInAd still advances over non-Book entries.
     */
    protected void addVipLimitFreeItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        //分组标题
        dataList.add(new VipGroupItem(ad, refName));
        //分组内排版
        Horizontal3VipLimitFreeBookItem horizontal3VipLimitFreeBookItem = null;

        int posInAd = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Book) {
                BookInfoItem bookInfoItem = (BookInfoItem) createBookItem(data, ad, refName, posInAd, ad);
                if (null == horizontal3VipLimitFreeBookItem || !horizontal3VipLimitFreeBookItem.addItem(bookInfoItem)) {
                    horizontal3VipLimitFreeBookItem = new Horizontal3VipLimitFreeBookItem(ad, refName, 3);
                    dataList.add(horizontal3VipLimitFreeBookItem);
                    horizontal3VipLimitFreeBookItem.addItem(bookInfoItem);
                }
            }
            posInAd++;
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * Same row splitting as addVipLimitFreeItem, but with Horizontal2VipFreeBookItem rows built
     * with width 2; createSelfFeedItem sends vip-booklist ads here when the limit end time is 0
     * and the layout is neither row-4 nor column.
     */
    protected void addHorizontal2VipFreeItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        //分组标题
        dataList.add(new VipGroupItem(ad, refName));
        //分组内排版
        Horizontal2VipFreeBookItem horizontal2VipFreeBookItem = null;

        int posInAd = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Book) {
                BookInfoItem bookInfoItem = (BookInfoItem) createBookItem(data, ad, refName, posInAd, ad);
                if (null == horizontal2VipFreeBookItem || !horizontal2VipFreeBookItem.addItem(bookInfoItem)) {
                    horizontal2VipFreeBookItem = new Horizontal2VipFreeBookItem(ad, refName, 2);
                    dataList.add(horizontal2VipFreeBookItem);
                    horizontal2VipFreeBookItem.addItem(bookInfoItem);
                }
            }
            posInAd++;
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * Four-wide variant of the VIP row builder, reached for vip-booklist ads with limit end time 0
     * and layout row-4.
     */
    protected void addHorizontal4VipFreeItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        //分组标题
        dataList.add(new VipGroupItem(ad, refName));
        //分组内排版
        Horizontal4VipFreeBookItem horizontal4VipFreeBookItem = null;

        int posInAd = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Book) {
                BookInfoItem bookInfoItem = (BookInfoItem) createBookItem((Book) data, ad, refName, posInAd, ad);
                if (null == horizontal4VipFreeBookItem || !horizontal4VipFreeBookItem.addItem(bookInfoItem)) {
                    horizontal4VipFreeBookItem = new Horizontal4VipFreeBookItem(ad, refName, 4);
                    dataList.add(horizontal4VipFreeBookItem);
                    horizontal4VipFreeBookItem.addItem(bookInfoItem);
                }
            }
            posInAd++;
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * Each BookFeedItem made here overrides hideTag using the ad it was created for. For any ad
     * whose extend type is not vip-booklist no tag is hidden; for vip-booklist ads every BookTag
     * is hidden except types 5, 6 and 7, and an argument that is not a BookTag is never hidden.
     */
    @Override
    protected BookFeedItem createBookFeedItem(Book book, String refName, String bookName, Advertisement ad, int positionInAd) {
        return new BookFeedItem(book, refName, bookName, ad, positionInAd) {
            @Override
            public boolean hideTag(Object tagId) {
                if (!(tagId instanceof BookTag)) {
                    return false;
                }

                BookTag bookTag = (BookTag) tagId;

                String extendType = ad.getExtendType();
                if (!"vip-booklist".equals(extendType)) {
                    return false;
                }

                // For example, a BookTag of type 5 returns false and stays visible, while type 4
                // returns true and is hidden.
                return bookTag.type != 5 && bookTag.type != 7 && bookTag.type != 6;
            }
        };
    }

    /**
     * Adds a header and a single BookHighCommentItem built from the whole ad; unlike the row
     * builders, nothing checks the result afterwards, so the header stays whenever datas is
     * non-empty.
     */
    private void addHightCommentItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        GroupItem groupItem = new GroupItem(ad, refName);
        dataList.add(groupItem);
        BookHighCommentItem bookHighCommentItem = new BookHighCommentItem(ad, refName);
        dataList.add(bookHighCommentItem);
    }

    /**
     * Used for plain booklist ads. Every entry goes through createBookItem, whatever its Data
     * type, and only results that are BookInfoItems are placed into Horizontal2RecommendBookItem
     * rows of width 2; other results are dropped, while posInAd still advances.
     */
    private void addHorizontal2InfiniteBookItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }

        GroupItem groupItem = new GroupItem(ad, refName);
        dataList.add(groupItem);
        Horizontal2RecommendBookItem horizontal2RecommendBookItem = null;
        int posInAd = 0;

        for (Data data : ad.dataInfo.datas) {
            BookItem bookItem = createBookItem(data, ad, refName, posInAd, ad);
            if (bookItem instanceof BookInfoItem) {
                BookInfoItem bookInfoItem = (BookInfoItem) bookItem;
                if (null == horizontal2RecommendBookItem || !horizontal2RecommendBookItem.addItem(bookInfoItem)) {
                    horizontal2RecommendBookItem = new Horizontal2RecommendBookItem(ad, refName, 2);
                    dataList.add(horizontal2RecommendBookItem);

                    horizontal2RecommendBookItem.addItem(bookInfoItem);
                }
            }
            posInAd++;
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * Collects the ad's child Advertisements into RecommendScrollBannerItem rows, each child
     * wrapped in its own AdItem. A new banner is built from the first child that the current
     * banner will not take, not from the parent ad. Entries that are not Advertisements are
     * skipped, and no position is tracked here.
     */
    private void addScrollBannerItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        GroupItem groupItem = new GroupItem(ad, refName);
        dataList.add(groupItem);
        RecommendScrollBannerItem recommendScrollBannerItem = null;

        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Advertisement) {
                Advertisement adItem = (Advertisement) data;
                // When the current banner accepts the item nothing more is needed; otherwise a
                // second AdItem for the same child is created for the new banner.
                if (null != recommendScrollBannerItem && recommendScrollBannerItem.addItem(new AdItem(adItem, refName))) {
                } else {
                    recommendScrollBannerItem = new RecommendScrollBannerItem(adItem, refName);
                    dataList.add(recommendScrollBannerItem);
                    recommendScrollBannerItem.addItem(new AdItem(adItem, refName));
                }
            }
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * One AnnounceItem stands for the whole ad, with no group header.
     */
    private void addAnnounceItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }
        dataList.add(new AnnounceItem(ad, refName));
    }

    /**
     * Builds Horizontal4PutawayBookItem rows of width 4 for store-recommend ads with layout row-4,
     * using the same rule of opening a new row on rejection as the VIP builders.
     */
    private void addHorizontal4PutawayBookItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }

        //分组标题
        GroupItem groupItem = new GroupItem(ad, refName);
        dataList.add(groupItem);

        //分组内排版
        Horizontal4PutawayBookItem horizontal4PutawayBookItem = null;
        int posInAd = 0;

        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Book) {
                BookInfoItem bookInfoItem = (BookInfoItem) createBookItem((Book) data, ad, refName, posInAd, ad);
                if (null == horizontal4PutawayBookItem || !horizontal4PutawayBookItem.addItem(bookInfoItem)) {
                    horizontal4PutawayBookItem = new Horizontal4PutawayBookItem(ad, refName, 4);
                    dataList.add(horizontal4PutawayBookItem);

                    horizontal4PutawayBookItem.addItem(bookInfoItem);
                }
            }
            posInAd++;
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }
    }

    /**
     * For parallel store-recommend ads each entry is itself an Advertisement, and only the first
     * data of each child is used, and only if it is a Book; the rest of the child's data is
     * ignored. posInAd counts the child ads, so a child at index 2 gives position 2, and the book
     * item is created with the parent ad.
     */
    private void addHorizontal2RecomendBookItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas || 0 == ad.dataInfo.datas.size()) {
            return;
        }

        //分组标题
        GroupItem groupItem = new GroupItem(ad, refName);
        dataList.add(groupItem);

        //分组内排版
        Horizontal2RecommendBookItem horizontal2RecommendBookItem = null;
        int posInAd = 0;

        for (Data data : ad.dataInfo.datas) {
            if (data instanceof Advertisement) {
                Advertisement ad1 = (Advertisement) data;
                if (null != ad1.dataInfo && null != ad1.dataInfo.datas && 0 != ad1.dataInfo.datas.size()) {
                    if (ad1.dataInfo.datas.get(0) instanceof Book) {
                        Book book = (Book) ad1.dataInfo.datas.get(0);
                        BookInfoItem bookInfoItem = (BookInfoItem) createBookItem(book, ad, refName, posInAd, ad);
                        if (null == horizontal2RecommendBookItem || !horizontal2RecommendBookItem.addItem(bookInfoItem)) {
                            horizontal2RecommendBookItem = new Horizontal2RecommendBookItem(ad, refName, 2);
                            dataList.add(horizontal2RecommendBookItem);
                            horizontal2RecommendBookItem.addItem(bookInfoItem);
                        }
                    }
                }

            }
            posInAd++;
        }

        if (dataList.size() == 1) {
            dataList.remove(0);
        }


    }

    /**
     * Needs ad.extend with a non-empty version before building anything. The subject item is added
     * only when its create(ad) returns true, and no group header goes with it.
     */
    private void addHorizontalSubjectItem(List<FeedItem> dataList, Advertisement ad, String refName) {
        if (null == ad.extend || TextUtils.isEmpty(ad.extend.version)) {
            return;
        }
        HorizontalSubjectItem horizontalSubjectItem = new HorizontalSubjectItem(ad, refName, 3);
        if (horizontalSubjectItem.create(ad)) {
            dataList.add(horizontalSubjectItem);
        }
    }

    /**
     * Book list type 1 gives one item per audio book, type 0 gives Horizontal3AudioItem rows, and
     * any other type adds nothing.
     */
    protected void addFromBookList(Advertisement ad, List<FeedItem> dataList, String localRefName) {
        int type = ad.getBookListType();
        if (type == 1) {
            addFromVerticalBookList(ad, dataList, localRefName);
        } else if (type == 0) {
            addFromBookGrid(ad, dataList, localRefName);
        }
    }

    /**
     * Only AudioBook entries become items, placed into Horizontal3AudioItem rows, with a new row
     * opened whenever the current one rejects a book. An empty datas list adds no rows, and
     * posInAd still counts other entries, so it remains each book's index.
     */
    private void addFromBookGrid(Advertisement ad, List<FeedItem> dataList, String localRefName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas) {
            return;
        }

        Horizontal3AudioItem itemAudioList = null;

        int posInAd = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof AudioBook) {
                AudioBook book = (AudioBook) data;
                AudioBookItem bookItem = (AudioBookItem) createBookItem(book, ad, localRefName, posInAd, ad);
                if (null == itemAudioList || !itemAudioList.addItem(bookItem)) {
                    itemAudioList = new Horizontal3AudioItem(ad, localRefName);
                    dataList.add(itemAudioList);
                    itemAudioList.addItem(bookItem);
                }
            }
            posInAd++;
        }
    }

    /**
     * Adds each AudioBook entry as its own item, in list order, with its index in datas as its
     * position.
     */
    private void addFromVerticalBookList(Advertisement ad, List<FeedItem> dataList, String localRefName) {
        if (null == ad.dataInfo || null == ad.dataInfo.datas) {
            return;
        }
        int posInAd = 0;
        for (Data data : ad.dataInfo.datas) {
            if (data instanceof AudioBook) {
                dataList.add(createBookItem(data, ad, localRefName, posInAd, ad));
            }
            posInAd++;
        }
    }

    @Override
    protected int getRecommendModule() {
        return 22;
    }

    @Override
    protected int getInfiniteBookType() {
        return 945;
    }

    @Override
    public boolean supportInfinite() {
        return true;
    }

    /**
     * vip-booklist ads get the VIP header and all others the plain GroupItem; addBookFeedItem goes
     * through here, so a column-layout vip-booklist also shows the VIP header.
     */
    protected GroupItem getGroupItem(Advertisement ad, String localRefName) {
        if (ad.getExtendType().equals("vip-booklist")) {
            return new VipGroupItem(ad, localRefName);
        } else {
            return new GroupItem(ad, localRefName);
        }
    }

    /**
     * Group header for VIP book lists: it swaps in the VIP title drawable and builds its more link
     * differently.
     */
    protected class VipGroupItem extends GroupItem {

        public VipGroupItem(@NonNull Advertisement ad, String localRefName) {
            super(ad, localRefName);
            mTitleRes = R.drawable.store__feed__vip_title;
        }

        /**
         * Stores the more URL in moreUrl as a side effect, even when it comes back empty. A
         * non-empty URL gets the type and the ad title appended, with Uri.encode percent-encoding
         * the title so that spaces or an & cannot break the query; the leading & expects the URL
         * to already hold a query string.
         */
        @Override
        public boolean hasMoreData(Advertisement ad) {
            moreUrl = AdMoreUrlUtils.getMoreUrl(ad, true);
            if (!TextUtils.isEmpty(moreUrl)) {
                moreUrl += "&type=android&topic_title=" + Uri.encode(ad.title);
                return true;
            } else {
                return false;
            }
        }
    }
}
