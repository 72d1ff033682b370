/*
 * Turns CMS advertisements on audio pages into feed items. An advertisement whose extend type is
 * an audio book list or an album list adds a GroupItem header, then its entries. Album entries
 * become AudioAlbumItems. Audio books become one AudioBookItem per row, or rows of
 * Horizontal3AudioItem cards, depending on the book list type. Other extend types add nothing
 * here.
 */
package com.evlerio.reader.ui.store.audio;

import com.evlerio.reader.ui.store.UIDataFactory;
import com.evlerio.reader.ui.store.audio.data.AudioAlbumItem;
import com.evlerio.reader.ui.store.audio.data.AudioBookItem;
import com.evlerio.reader.ui.store.audio.data.Horizontal3AudioItem;
import com.evlerio.reader.ui.store.data.FeedItem;
import com.evlerio.reader.ui.store.data.GroupItem;
import com.evlerio.reader.ui.store.data.cms.Advertisement;
import com.evlerio.reader.ui.store.data.cms.AudioBook;
import com.evlerio.reader.ui.store.data.cms.Data;

import java.util.List;

public class AudioDataFactory extends UIDataFactory {

    @Override
    protected void createSelfFeedItem(List<FeedItem> viewDatas, Advertisement advertisement, String pageName) {
        // getExtendType must not return null, because equals is called on its result.
        String extendType = advertisement.getExtendType();
        if (extendType.equals("book-list_audio")) {
            viewDatas.add(new GroupItem(advertisement, pageName));
            addFromBookList(advertisement, viewDatas, pageName);
            // Drops the header when nothing followed it. The check uses the size of the whole
            // list, so it only catches this when viewDatas started empty: header plus zero books
            // gives size 1, and the header is removed.
            if (viewDatas.size() == 1) {
                viewDatas.remove(0);
            }
        } else if (extendType.equals("album-list")) {
            viewDatas.add(new GroupItem(advertisement, pageName));
            addFromAlbumList(advertisement, viewDatas, pageName);
            if (viewDatas.size() == 1) {
                // Same rule as for book lists: a lone header in a list that started empty is
                // removed.
                viewDatas.remove(0);
            }
        }
    }

    private void addFromAlbumList(Advertisement advertisement, List<FeedItem> viewDatas, String pageName) {
        // A null dataInfo or datas adds no entries; entries that are not Advertisements are
        // skipped.
        if (advertisement.dataInfo != null && advertisement.dataInfo.datas != null) {
            for (Data data : advertisement.dataInfo.datas) {
                if (data instanceof Advertisement) {
                    viewDatas.add(new AudioAlbumItem((Advertisement) data, pageName));
                }
            }
        }
    }

    private void addFromBookList(Advertisement advertisement, List<FeedItem> viewDatas, String pageName) {
        // A type other than 1 or 0 adds no entries.
        int type = advertisement.getBookListType();
        // 1: vertical list, 0: grid
        if (type == 1) {
            addFromVerticalBookList(advertisement, viewDatas, pageName);
        } else if (type == 0) {
            addFromBookGrid(advertisement, viewDatas, pageName);
        }
    }

    private void addFromBookGrid(Advertisement advertisement, List<FeedItem> viewDatas, String pageName) {
        if (advertisement.dataInfo != null && advertisement.dataInfo.datas != null) {
            // index counts every entry in datas, including skipped ones that are not AudioBooks,
            // so it is the item's position in the source list, not its position among the books.
            int index = 0;
            Horizontal3AudioItem item3 = null;
            for (Data data : advertisement.dataInfo.datas) {
                if (data instanceof AudioBook) {
                    AudioBookItem item = new AudioBookItem((AudioBook) data, pageName, advertisement, index);
                    // Starts a new row when there is none yet or when addItem on the current row
                    // returns false. The new row joins viewDatas before it receives the item.
                    if (item3 == null || !item3.addItem(item)) {
                        item3 = new Horizontal3AudioItem(advertisement, pageName);
                        viewDatas.add(item3);
                        item3.addItem(item);
                    }
                }
                index++;
            }
        }
    }

    private void addFromVerticalBookList(
        Advertisement advertisement,
        List<FeedItem> viewDatas,
        String pageName
    ) {
        if (advertisement.dataInfo != null && advertisement.dataInfo.datas != null) {
            int index = 0;
            for (Data data : advertisement.dataInfo.datas) {
                if (data instanceof AudioBook) {
                    // Uses the same index rule as the grid: the position in datas, skipped entries
                    // included.
                    viewDatas.add(new AudioBookItem((AudioBook) data, pageName, advertisement, index));
                }
                index++;
            }
        }
    }

    @Override
    protected int getRecommendModule() {
        return 0;
    }
}
