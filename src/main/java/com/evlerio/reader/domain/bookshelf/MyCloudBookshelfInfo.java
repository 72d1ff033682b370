/*
 * Copies cloud reading history and cloud bookshelf items from their managers into public lists,
 * then indexes both by cloud book id. buildList must run before buildMap, which reads only the
 * lists.
 */
package com.evlerio.reader.domain.bookshelf;

import java.util.ArrayList;
import java.util.HashMap;

public class MyCloudBookshelfInfo {
    public final ArrayList<CloudReadingHistoryItem> mReadingHistory = new ArrayList<>();
    public final ArrayList<CloudBookshelfItem> mCloudBookshelfItems = new ArrayList<>();
    public final HashMap<String, CloudReadingHistoryItem> mReadingHistoryMap = new HashMap<>();
    public final HashMap<String, CloudBookshelfItem> mCloudBookshelfItemMap = new HashMap<>();

    public void buildList() {
        mReadingHistory.addAll(CloudReadingHistoryManager.get().getReadingHistoryItems());
        mCloudBookshelfItems.addAll(CloudBookshelfManager.get().getCloudBookshelfItems());
    }

    /**
     * When mBookIdAtCloud repeats, each map keeps only the later item.
     */
    public void buildMap() {
        for (CloudReadingHistoryItem item : mReadingHistory) {
            mReadingHistoryMap.put(item.mBookIdAtCloud, item);
        }
        for (CloudBookshelfItem item : mCloudBookshelfItems) {
            mCloudBookshelfItemMap.put(item.mBookIdAtCloud, item);
        }
    }
}
